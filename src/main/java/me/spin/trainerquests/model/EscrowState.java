/*
 * Holds the currency, Pokémon tags and item tags attached to a quest, along with its lock and
 * funds-verified flags.
 */
package me.spin.trainerquests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class EscrowState {
    public UUID ownerUuid = null;
    public long currencyLocked = 0L;
    public long currencyHeld = 0L;
    public boolean locked = false;
    public final List<CompoundTag> pokemonDeposited = new ArrayList<>();
    public final List<CompoundTag> itemsHeld = new ArrayList<>();
    public boolean fundsVerified = false;
}
