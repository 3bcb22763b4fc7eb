/*
 * Holds a battle objective: either defeating Pokémon a set number of times, optionally limited to
 * listed species, or winning against players, optionally one named target.
 */
package me.spin.trainerquests.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BattleRequirement {
    public enum Kind { DEFEAT_POKEMON, DEFEAT_PLAYER }
    public Kind kind = Kind.DEFEAT_POKEMON;
    public boolean anySpecies = true;
    public List<String> speciesAnyOf = new ArrayList<>();
    public int count = 1;
    public boolean anyPlayer = true;
    public String targetPlayerName = "";
    public int playerWinCount = 1;
    public UUID targetPlayerUuid;
}
