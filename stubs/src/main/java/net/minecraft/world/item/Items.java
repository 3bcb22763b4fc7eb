// Stand-in for Minecraft's Items (the real game can't be had here): the items TrainerQuests names, under vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", 64);
    public static final Item BLAZE_POWDER = register("blaze_powder", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMMAND_BLOCK = register("command_block", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    public static final Item ENDER_CHEST = register("ender_chest", 64);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", 64);
    public static final Item FEATHER = register("feather", 64);
    public static final Item FISHING_ROD = register("fishing_rod", 1);
    public static final Item GLOW_BERRIES = register("glow_berries", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item GRAY_DYE = register("gray_dye", 64);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item HAY_BLOCK = register("hay_block", 64);
    public static final Item HOPPER = register("hopper", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", 64);
    public static final Item LIGHT_BLUE_STAINED_GLASS_PANE = register("light_blue_stained_glass_pane", 64);
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", 64);
    public static final Item LIGHT_GRAY_STAINED_GLASS_PANE = register("light_gray_stained_glass_pane", 64);
    public static final Item LIME_DYE = register("lime_dye", 64);
    public static final Item NAME_TAG = register("name_tag", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item PINK_DYE = register("pink_dye", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item PURPLE_STAINED_GLASS_PANE = register("purple_stained_glass_pane", 64);
    public static final Item REDSTONE_BLOCK = register("redstone_block", 64);
    public static final Item RED_DYE = register("red_dye", 64);
    public static final Item REPEATER = register("repeater", 64);
    public static final Item SPYGLASS = register("spyglass", 1);
    public static final Item STONE_SWORD = register("stone_sword", 1);
    public static final Item TURTLE_EGG = register("turtle_egg", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane", 64);

    private Items() {}

    /** Forces the constants above to be registered (called by BuiltInRegistries). */
    public static void bootstrap() {}

    /**
     * Each item here carries only a stack size; the real game's items also have names, rarity,
     * durability and other default components.
     */
    private static Item register(String path, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", path),
                new Item(new Item.Properties().stacksTo(maxStackSize)));
    }
}
