// Stand-in for Pixelmon's PokemonSpecification (the real mod can't be had here): a parsed spec that makes Pokémon.
package com.pixelmonmod.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.Growth;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import java.util.UUID;

/** Built by PokemonSpecificationProxy.create; fields left null keep the factory's (random) defaults. */
public class PokemonSpecification {
    final String text;
    Species species;
    Integer level;
    Nature nature;
    Gender gender;
    String form;
    String palette;
    PokeBall ball;
    Boolean shiny;
    Growth growth;
    String otName;
    UUID otUuid;
    final Integer[] ivs = new Integer[6];
    final Integer[] evs = new Integer[6];

    PokemonSpecification(String text) { this.text = text; }

    public Species getSpecies() { return species; }

    /** A new Pokémon of this spec. */
    public Pokemon create() {
        Pokemon p = PokemonFactory.create(species);
        apply(p);
        return p;
    }

    /** Sets on the Pokémon everything the spec names (species too). */
    public void apply(Pokemon p) {
        if (p.getSpecies() != species) p.setSpecies(species);
        if (form != null) p.setForm(form);
        if (palette != null) p.setPalette(palette);
        if (level != null) p.setLevel(level);
        if (nature != null) p.setNature(nature);
        if (gender != null) p.setGender(gender);
        if (ball != null) p.setBall(ball);
        if (shiny != null) p.setShiny(shiny);
        if (growth != null) p.setGrowth(growth);
        if (otName != null) p.setOriginalTrainer(otUuid, otName);
        for (BattleStatsType t : BattleStatsType.values()) {
            if (ivs[t.ordinal()] != null) p.getIVs().setStat(t, ivs[t.ordinal()]);
            if (evs[t.ordinal()] != null) p.getEVs().setStat(t, evs[t.ordinal()]);
        }
    }

    @Override public String toString() { return text; }
}
