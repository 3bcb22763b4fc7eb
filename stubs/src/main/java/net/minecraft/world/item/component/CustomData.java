// Stand-in for Minecraft's CustomData (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** An item's free-form NBT; holds its own copy of the tag. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && tag.equals(c.tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}
