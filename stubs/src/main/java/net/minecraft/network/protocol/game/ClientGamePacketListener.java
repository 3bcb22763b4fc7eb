// Stand-in for Minecraft's ClientGamePacketListener (the real game can't be had here): the client, which the stand-in lacks.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
