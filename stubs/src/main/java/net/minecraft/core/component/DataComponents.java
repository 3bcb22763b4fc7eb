// Stand-in for Minecraft's DataComponents (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.named("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.named("minecraft:custom_name");
    public static final DataComponentType<ItemLore> LORE = DataComponentType.named("minecraft:lore");
    public static final DataComponentType<ResolvableProfile> PROFILE = DataComponentType.named("minecraft:profile");

    private DataComponents() {}
}
