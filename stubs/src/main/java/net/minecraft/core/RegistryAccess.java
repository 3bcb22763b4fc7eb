// Stand-in for Minecraft's RegistryAccess (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
        @Override public String toString() { return "RegistryAccess.EMPTY"; }
    };

    interface Frozen extends RegistryAccess {
    }
}
