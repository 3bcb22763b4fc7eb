// Stand-in for a Pixelmon PC box (the real mod can't be had here): 30 slots.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

public class PCBox {
    public static final int SIZE = 30;

    final Pokemon[] slots = new Pokemon[SIZE];

    /** A copy of the slots; empty ones are null. */
    public Pokemon[] getAll() { return slots.clone(); }

    public Pokemon get(int slot) { return slot >= 0 && slot < SIZE ? slots[slot] : null; }
}
