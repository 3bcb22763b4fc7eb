// Stand-in for Minecraft's Resource (the real game can't be had here): a file of a resource pack.
// TrainerQuests only names the type (the client-only ResourceManager never hands one out).
package net.minecraft.server.packs.resources;

public class Resource {
}
