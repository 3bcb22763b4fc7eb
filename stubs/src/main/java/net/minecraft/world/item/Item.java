// Stand-in for Minecraft's Item (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

/** An item kind; one instance per id (compared by identity). Its id is its key in BuiltInRegistries.ITEM. */
public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    @Override public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int max) {
            if (max < 1 || max > 99) throw new IllegalArgumentException("stack size " + max);
            this.maxStackSize = max;
            return this;
        }
    }
}
