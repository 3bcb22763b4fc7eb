// Stand-in for Minecraft's ItemEntity (the real game can't be had here): an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, ItemStack item) {
        super(level, UUID.randomUUID());
        this.item = item;
    }

    @Override public Component getName() { return item.getHoverName(); }

    @Override public String toString() { return "ItemEntity[" + item + "]"; }
}
