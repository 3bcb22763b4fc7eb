// Stand-in for Pixelmon's growth type (the real mod can't be had here): a Pokémon's size class.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.Locale;

public enum Growth {
    MICROSCOPIC, PYGMY, RUNT, SMALL, ORDINARY, HUGE, GIANT, ENORMOUS, GINORMOUS;

    /** Case-insensitive lookup; null when unknown. */
    public static Growth fromName(String name) {
        for (Growth g : values()) if (g.name().equalsIgnoreCase(name)) return g;
        return null;
    }

    @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
}
