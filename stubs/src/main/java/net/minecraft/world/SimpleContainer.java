// Stand-in for Minecraft's SimpleContainer (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // Null becomes EMPTY here; the real SimpleContainer's NonNullList rejects null.
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    @Override public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
