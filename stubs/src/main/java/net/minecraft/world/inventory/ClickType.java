// Stand-in for Minecraft's ClickType (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
