// Stand-in for Pixelmon's Moveset (the real mod can't be had here): up to four attacks and the owner's ability.
package com.pixelmonmod.pixelmon.battles.attacks;

import com.pixelmonmod.pixelmon.api.pokemon.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;

public class Moveset {
    private final Pokemon owner;
    private final List<Attack> attacks = new ArrayList<>();

    public Moveset(Pokemon owner) { this.owner = owner; }

    public Ability getAbility() { return owner.getAbility(); }

    public int size() { return attacks.size(); }

    public Attack get(int i) { return i >= 0 && i < attacks.size() ? attacks.get(i) : null; }

    /** False when four moves are already known. */
    public boolean add(Attack a) {
        if (attacks.size() >= 4) return false;
        return attacks.add(a);
    }

    public void clear() { attacks.clear(); }

    @Override public String toString() { return attacks.toString(); }
}
