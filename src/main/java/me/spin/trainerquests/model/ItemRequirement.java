/*
 * Names an item, the amount needed, and whether NBT must match exactly.
 */
package me.spin.trainerquests.model;

public final class ItemRequirement {
    public String itemId;
    public int amount;
    public boolean matchExactNbt;
}
