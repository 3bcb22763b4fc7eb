// Stand-in for Minecraft's Container (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots; empty slots hold ItemStack.EMPTY, never null. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void clearContent();

    default int getMaxStackSize() { return 64; }

    default void setChanged() {}

    /** Takes up to n items out of a slot. */
    default ItemStack removeItem(int slot, int n) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || n <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(n);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }
}
