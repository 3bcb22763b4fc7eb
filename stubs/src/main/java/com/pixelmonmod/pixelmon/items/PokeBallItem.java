// Stand-in for Pixelmon's PokeBallItem (the real mod can't be had here): stacks of a ball's item.
package com.pixelmonmod.pixelmon.items;

import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import net.minecraft.world.item.ItemStack;

public class PokeBallItem {
    private PokeBallItem() {}

    public static ItemStack of(PokeBall ball) { return ball.getBallItem(); }
}
