// Stand-in for Pixelmon's PCStorage (the real mod can't be had here): a player's PC, boxes of 30 slots.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.UUID;

/** Get one with StorageProxy.getPCForPlayerNow(player or UUID); it is saved with the player's party. */
public class PCStorage {
    /** Boxes in a new PC (tests may lower it before a PC is first loaded). */
    public static int defaultBoxCount = 30;

    private final UUID owner;
    private final PCBox[] boxes;
    private boolean changed;

    public PCStorage(UUID owner) { this(owner, defaultBoxCount); }

    public PCStorage(UUID owner, int boxCount) {
        this.owner = owner;
        this.boxes = new PCBox[boxCount];
        for (int i = 0; i < boxes.length; i++) boxes[i] = new PCBox();
    }

    public int getBoxCount() { return boxes.length; }

    public PCBox getBox(int box) { return boxes[box]; }

    public Pokemon get(int box, int slot) { return box >= 0 && box < boxes.length ? boxes[box].get(slot) : null; }

    public Pokemon get(StoragePosition pos) { return get(pos.box, pos.order); }

    /** Puts the Pokémon (or null, to empty it) in that box and slot. */
    public void set(int box, int slot, Pokemon pokemon) {
        Pokemon[] s = boxes[box].slots;
        if (slot < 0 || slot >= s.length) throw new IndexOutOfBoundsException("PC slot " + slot);
        if (s[slot] != null && s[slot] != pokemon) s[slot].setPosition(null);
        s[slot] = pokemon;
        if (pokemon != null) pokemon.setPosition(new StoragePosition(box, slot));
        changed = true;
    }

    public void set(StoragePosition pos, Pokemon pokemon) { set(pos.box, pos.order, pokemon); }

    /** First free slot, box by box; false when the PC is full. A Pokémon with no original trainer gets this player. */
    public boolean add(Pokemon pokemon) {
        if (pokemon == null) return false;
        for (int b = 0; b < boxes.length; b++) {
            for (int i = 0; i < PCBox.SIZE; i++) {
                if (boxes[b].slots[i] == null) {
                    StorageProxy.claim(pokemon, owner);
                    set(b, i, pokemon);
                    return true;
                }
            }
        }
        return false;
    }

    public void setHasChanged(boolean changed) { this.changed = changed; }
}
