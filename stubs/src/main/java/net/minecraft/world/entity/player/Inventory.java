// Stand-in for Minecraft's player Inventory (the real game can't be had here): 36 slots, 0-8 the hotbar.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;

    public final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return SIZE; }

    /** The live stack in the slot (changing it changes the inventory). */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY; }

    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    /**
     * Adds the stack, first onto equal stacks then into empty slots; the stack keeps what did not fit.
     * True when all of it fitted.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            ItemStack in = items[i];
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int n = Math.min(stack.getCount(), Math.min(getMaxStackSize(), in.getMaxStackSize()) - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    stack.shrink(n);
                }
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) items[i] = stack.split(Math.min(getMaxStackSize(), stack.getMaxStackSize()));
        }
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack.copy(), false);
        stack.setCount(0);
    }

}
