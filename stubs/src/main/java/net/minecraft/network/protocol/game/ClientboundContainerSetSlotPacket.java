// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Sets one slot on the client (containerId -1 is the cursor); there is no client to read it. */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {}
}
