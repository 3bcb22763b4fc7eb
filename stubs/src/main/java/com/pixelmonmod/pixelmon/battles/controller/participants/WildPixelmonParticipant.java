// Stand-in for Pixelmon's WildPixelmonParticipant (the real mod can't be had here): the wild side of a battle.
package com.pixelmonmod.pixelmon.battles.controller.participants;

public class WildPixelmonParticipant {
    public final PixelmonWrapper[] allPokemon;

    public WildPixelmonParticipant(PixelmonWrapper... pokemon) { this.allPokemon = pokemon; }

    /** The wild Pokémon that fainted (the first one), or null. */
    public PixelmonWrapper getFaintedPokemon() { return allPokemon.length > 0 ? allPokemon[0] : null; }
}
