// Stand-in for Minecraft's BuiltInRegistries (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM =
            new DefaultedRegistry<>("minecraft:item", ResourceLocation.fromNamespaceAndPath("minecraft", "air"));

    static {
        Items.bootstrap(); // the vanilla items are there as soon as the registry is
    }

    private BuiltInRegistries() {}
}
