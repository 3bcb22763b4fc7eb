// Stand-in for a Pixelmon palette (the real mod can't be had here): a named texture variant, "none" when ordinary.
package com.pixelmonmod.pixelmon.api.pokemon.species;

import java.util.Locale;

public class Palette {
    public static final Palette NONE = new Palette("none");

    private final String name;

    public Palette(String name) { this.name = name.toLowerCase(Locale.ROOT); }

    public static Palette of(String name) {
        return name == null || name.isBlank() || name.equalsIgnoreCase("none") ? NONE : new Palette(name);
    }

    public String getName() { return name; }

    @Override public boolean equals(Object o) { return o instanceof Palette p && p.name.equals(name); }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return name; }
}
