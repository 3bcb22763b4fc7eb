// Stand-in for Minecraft's ResourceManager (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);
}
