// Stand-in for Pixelmon's PlayerPartyStorage (the real mod can't be had here): a player's six party slots.
package com.pixelmonmod.pixelmon.api.storage;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.UUID;

/** Get one with StorageProxy.getPartyNow(player); it is saved with the player's PC. */
public class PlayerPartyStorage {
    public static final int SIZE = 6;

    private final UUID owner;
    private final Pokemon[] slots = new Pokemon[SIZE];
    private boolean changed;

    public PlayerPartyStorage(UUID owner) { this.owner = owner; }

    public UUID getPlayerUUID() { return owner; }

    /** The Pokémon in slot 0..5, or null. */
    public Pokemon get(int slot) { return slot >= 0 && slot < SIZE ? slots[slot] : null; }

    public Pokemon get(StoragePosition pos) { return get(pos.order); }

    /** A copy of the six slots; empty ones are null. */
    public Pokemon[] getAll() { return slots.clone(); }

    /** Puts the Pokémon (or null, to empty it) in party slot pos.order; the box number is not looked at. */
    public void set(StoragePosition pos, Pokemon pokemon) { set(pos.order, pokemon); }

    public void set(int slot, Pokemon pokemon) {
        if (slot < 0 || slot >= SIZE) throw new IndexOutOfBoundsException("party slot " + slot);
        if (slots[slot] != null && slots[slot] != pokemon) slots[slot].setPosition(null);
        slots[slot] = pokemon;
        if (pokemon != null) pokemon.setPosition(new StoragePosition(StoragePosition.PARTY, slot));
        changed = true;
    }

    /**
     * Puts it in the first free slot; with a full party it goes to the player's PC instead. False only when both are
     * full. A Pokémon with no original trainer gets this player as one.
     */
    public boolean add(Pokemon pokemon) {
        if (pokemon == null) return false;
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] == null) {
                StorageProxy.claim(pokemon, owner);
                set(i, pokemon);
                return true;
            }
        }
        return StorageProxy.getPCForPlayerNow(owner).add(pokemon);
    }

    /** Pixelmon recalls sent-out Pokémon here; nothing is ever sent out in the stand-in. */
    public void retrieveAll(String reason) {}

    public void updatePartyCache() {}

    public void setHasChanged(boolean changed) { this.changed = changed; }

    /** There is no client to update. */
    public void sendClientUpdatePacket() {}

    public void updatePlayer() {}
}
