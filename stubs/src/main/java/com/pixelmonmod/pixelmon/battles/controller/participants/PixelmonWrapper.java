// Stand-in for Pixelmon's PixelmonWrapper (the real mod can't be had here): a Pokémon taking part in a battle.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;

public class PixelmonWrapper {
    public final Pokemon pokemon;

    public PixelmonWrapper(Pokemon pokemon) { this.pokemon = pokemon; }

    public Species getSpecies() { return pokemon.getSpecies(); }

    public int getPokemonLevel() { return pokemon.getPokemonLevel(); }
}
