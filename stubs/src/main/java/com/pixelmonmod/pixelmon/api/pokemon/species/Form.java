// Stand-in for a Pixelmon species form (the real mod can't be had here): name and possible genders.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import java.util.List;

public class Form {
    private final Species species;
    private final String name;
    private final List<Gender> genders;

    public Form(Species species, String name, List<Gender> genders) {
        this.species = species;
        this.name = name;
        this.genders = List.copyOf(genders);
    }

    /** "" for the ordinary form. */
    public String getName() { return name; }

    public Species getSpecies() { return species; }

    public List<Gender> getPossibleGenders() { return genders; }

    @Override public String toString() { return name.isEmpty() ? "base" : name; }
}
