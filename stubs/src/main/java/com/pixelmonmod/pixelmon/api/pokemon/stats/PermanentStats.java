// Stand-in for Pixelmon's IV/EV holders (the real mod can't be had here): six stat values with a cap.
package com.pixelmonmod.pixelmon.api.pokemon.stats;

public class PermanentStats {
    private final int max;
    private final int[] values = new int[6];

    public PermanentStats(int max) { this.max = max; }

    public int getStat(BattleStatsType type) { return values[type.ordinal()]; }

    public void setStat(BattleStatsType type, int value) {
        if (value < 0 || value > max) throw new IllegalArgumentException(type + " must be 0.." + max + ", got " + value);
        values[type.ordinal()] = value;
    }

    /** hp/atk/def/spa/spd/spe */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        for (int v : values) b.append(b.length() == 0 ? "" : "/").append(v);
        return b.toString();
    }
}
