/*
 * Immutable record of one rank: its id, display name, XP threshold and quest cap, with toString
 * showing the name, id and threshold.
 */
package me.spin.trainerquests.rank;

public class Rank {
    public final int id;
    public final String name;
    public final int xpRequired;
    public final int maxQuests;

    public Rank(int id, String name, int xpRequired, int maxQuests) {
        this.id = id;
        this.name = name;
        this.xpRequired = xpRequired;
        this.maxQuests = maxQuests;
    }

    @Override
    public String toString() {
        return name + " (ID=" + id + ", XP=" + xpRequired + ")";
    }
}
