// Stand-in for a Pixelmon ability (the real mod can't be had here): just its name.
package com.pixelmonmod.pixelmon.api.pokemon;

public class Ability {
    private final String name;

    public Ability(String name) { this.name = name; }

    public String getName() { return name; }

    public String getLocalizedName() { return name; }

    @Override public String toString() { return name; }
}
