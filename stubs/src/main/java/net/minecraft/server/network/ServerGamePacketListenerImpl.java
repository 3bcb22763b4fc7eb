// Stand-in for Minecraft's ServerGamePacketListenerImpl (the real game can't be had here): a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/** There is no client: packets sent are only counted, and the last one kept. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private int sentCount;
    @Nullable private Packet<?> lastSent;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
        sentCount++;
        lastSent = packet;
    }

    public int getSentCount() { return sentCount; }

    public @Nullable Packet<?> getLastSent() { return lastSent; }
}
