// Stand-in for Pixelmon's StoragePosition (the real mod can't be had here): box and slot ("order"); box -1 is the party.
package com.pixelmonmod.pixelmon.api.storage;

public class StoragePosition {
    public static final int PARTY = -1;

    public final int box;
    public final int order;

    public StoragePosition(int box, int order) {
        this.box = box;
        this.order = order;
    }

    @Override public boolean equals(Object o) { return o instanceof StoragePosition p && p.box == box && p.order == order; }

    @Override public int hashCode() { return box * 31 + order; }

    @Override public String toString() { return box == PARTY ? "party slot " + order : "box " + box + " slot " + order; }
}
