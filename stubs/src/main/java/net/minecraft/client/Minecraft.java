// Stand-in for Minecraft's client class (the real game can't be had here). A dedicated server has no
// client, so getInstance() fails as the missing class would; TrainerQuests only reaches it in dead,
// guarded code.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private Minecraft() {}

    public static Minecraft getInstance() {
        throw new NoClassDefFoundError("net/minecraft/client/Minecraft (no client on a dedicated server)");
    }

    public ResourceManager getResourceManager() {
        throw new IllegalStateException("no client on a dedicated server");
    }
}
