// Stand-in for Minecraft's HolderLookup (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core;

public interface HolderLookup {
    /** What serialisation code is handed to look registries up; the stand-in's registries need no lookup. */
    interface Provider {
    }
}
