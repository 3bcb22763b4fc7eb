// Stand-in for Pixelmon's PokemonFactory (the real mod can't be had here): new Pokémon, fresh or from NBT.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class PokemonFactory {
    private PokemonFactory() {}

    /** Level 5, random nature, gender (among the possible ones) and IVs, no EVs, Poké Ball, ordinary growth. */
    public static Pokemon create(Species species) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Pokemon p = new Pokemon(species);
        p.setNature(Nature.values()[r.nextInt(Nature.values().length)]);
        List<Gender> genders = species.getDefaultForm().getPossibleGenders();
        p.setGender(genders.get(r.nextInt(genders.size())));
        for (BattleStatsType t : BattleStatsType.values()) p.getIVs().setStat(t, r.nextInt(32));
        return p;
    }

    /** Rebuilds what Pokemon.writeToNBT wrote; null when the tag names no known species. */
    public static Pokemon create(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) return null;
        RegistryValue<Species> sp = PixelmonSpecies.fromName(tag.getString("Species"));
        if (!sp.isPresent()) return null;
        return create(sp.get()).readFromNBT(tag, registries);
    }
}
