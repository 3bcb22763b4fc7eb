/*
 * Tracks the currency and Pokémon tags a player plans to put up for a quest, plus a committed
 * flag; the chat wizard writes plannedCurrency when a money reward is set.
 */
package me.spin.trainerquests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class EscrowDraft {
    public UUID ownerUuid = null;

    public long plannedCurrency = 0L;

    public final List<CompoundTag> plannedPokemon = new ArrayList<>();
    public final List<UUID> plannedPokemonUuids = new ArrayList<>();

    public boolean committed = false;

    /**
     * This is true when the currency is positive or at least one Pokémon tag is planned; the UUID
     * list is not consulted.
     */
    public boolean hasAnyReward() {
        return plannedCurrency > 0L || !plannedPokemon.isEmpty();
    }

    /**
     * Resets the plan and the committed flag but keeps ownerUuid.
     */
    public void clear() {
        plannedCurrency = 0L;
        plannedPokemon.clear();
        plannedPokemonUuids.clear();
        committed = false;
    }

    @Override
    public String toString() {
        return "EscrowDraft{uuid=" + ownerUuid +
                ", currency=" + plannedCurrency +
                ", mons=" + plannedPokemon.size() +
                ", committed=" + committed + "}";
    }
}
