/*
 * Builds display items for menus by creating a stack and giving it a custom name, either of a
 * chosen item or of paper.
 */
package me.spin.trainerquests.gui;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MenuUtils {
    private MenuUtils() {}

    /**
     * The name is a literal string, so formatting codes in it style the displayed text.
     */
    public static ItemStack icon(Item item, String name, List<String> loreIgnored) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    public static ItemStack label(String name) {
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return paper;
    }
}
