// Stand-in for Pixelmon's PokeBall (the real mod can't be had here): a ball kind with its item.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import com.pixelmonmod.pixelmon.Pixelmon;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PokeBall {
    private final String name;
    private final String displayName;
    private final Item item;

    /** Registers the item pixelmon:NAME. */
    public PokeBall(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        this.item = Pixelmon.item(name);
    }

    /** Registry id, e.g. "poke_ball". */
    public String getName() { return name; }

    public Component getTranslatedName() { return Component.literal(displayName); }

    /** A fresh stack of one of this ball's item. */
    public ItemStack getBallItem() { return new ItemStack(item); }

    @Override public String toString() { return name; }
}
