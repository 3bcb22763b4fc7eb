/*
 * Describes an item stack by id, count, meta and NBT given as JSON text.
 */
package me.spin.trainerquests.model;

public record ItemStackSpec(String id, int count, int meta, String nbtJson) {}
