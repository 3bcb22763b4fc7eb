// Stand-in for Minecraft's Packet (the real game can't be had here): a message to the other side (T = its handler).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
