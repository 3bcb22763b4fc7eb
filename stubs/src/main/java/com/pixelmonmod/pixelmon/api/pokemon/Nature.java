// Stand-in for Pixelmon's Nature (the real mod can't be had here): the 25 natures.
package com.pixelmonmod.pixelmon.api.pokemon;

import java.util.Locale;

public enum Nature {
    HARDY, LONELY, BRAVE, ADAMANT, NAUGHTY,
    BOLD, DOCILE, RELAXED, IMPISH, LAX,
    TIMID, HASTY, SERIOUS, JOLLY, NAIVE,
    MODEST, MILD, QUIET, BASHFUL, RASH,
    CALM, GENTLE, SASSY, CAREFUL, QUIRKY;

    /** Lower-case id, e.g. "adamant". */
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    /** Case-insensitive lookup; null when unknown. */
    public static Nature natureFromString(String name) {
        for (Nature n : values()) if (n.name().equalsIgnoreCase(name)) return n;
        return null;
    }
}
