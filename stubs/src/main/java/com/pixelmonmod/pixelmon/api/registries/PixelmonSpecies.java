// Stand-in for Pixelmon's species registry (the real mod can't be had here): a short list with real dex numbers.
package com.pixelmonmod.pixelmon.api.registries;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import java.util.*;

/**
 * AdminWizardManager calls every public static no-arg method here (getAll) and every public static
 * method taking one String (fromName); keep other public statics off this class.
 */
public class PixelmonSpecies {
    // name|dex|ability|moves|extra forms|g (g: genderless)
    private static final String TABLE = """
            Bulbasaur|1|Overgrow|Tackle,Vine Whip||
            Ivysaur|2|Overgrow|Vine Whip,Razor Leaf||
            Venusaur|3|Overgrow|Razor Leaf,Solar Beam|mega|
            Charmander|4|Blaze|Scratch,Ember||
            Charmeleon|5|Blaze|Ember,Slash||
            Charizard|6|Blaze|Flamethrower,Air Slash|megax,megay|
            Squirtle|7|Torrent|Tackle,Water Gun||
            Wartortle|8|Torrent|Water Gun,Bite||
            Blastoise|9|Torrent|Hydro Pump,Bite|mega|
            Pidgey|16|Keen Eye|Tackle,Gust||
            Rattata|19|Run Away|Tackle,Quick Attack|alolan|
            Pikachu|25|Static|Thunder Shock,Quick Attack||
            Raichu|26|Static|Thunderbolt,Quick Attack|alolan|
            Vulpix|37|Flash Fire|Ember,Quick Attack|alolan|
            Magnemite|81|Sturdy|Thunder Shock,Tackle||g
            MrMime|122|Soundproof|Confusion,Barrier||
            Magikarp|129|Swift Swim|Splash,Tackle||
            Gyarados|130|Intimidate|Bite,Dragon Rage|mega|
            Ditto|132|Limber|Transform||g
            Eevee|133|Run Away|Tackle,Quick Attack||
            Vaporeon|134|Water Absorb|Water Gun,Bite||
            Jolteon|135|Volt Absorb|Thunder Shock,Double Kick||
            Flareon|136|Flash Fire|Ember,Bite||
            Snorlax|143|Thick Fat|Tackle,Rest||
            Dragonite|149|Inner Focus|Dragon Rage,Wing Attack||
            Mewtwo|150|Pressure|Confusion,Psychic|megax,megay|g
            Mew|151|Synchronize|Pound,Transform||g
            HoOh|250|Pressure|Gust,Sacred Fire||g
            Rayquaza|384|Air Lock|Dragon Ascent,Outrage|mega|g
            Gible|443|Sand Veil|Tackle,Sand Attack||
            Garchomp|445|Sand Veil|Dragon Claw,Earthquake|mega|
            Riolu|447|Steadfast|Quick Attack,Endure||
            Lucario|448|Steadfast|Aura Sphere,Force Palm|mega|
            """;

    private static final List<Species> ALL = new ArrayList<>();
    private static final Map<String, Species> BY_KEY = new HashMap<>();

    static {
        // Only the species listed in TABLE are registered, a few dozen, unlike Pixelmon, which
        // registers every species it ships; fromName, fromDex and getAll see only these, so any
        // other name or dex number gives an empty RegistryValue.
        for (String line : TABLE.strip().split("\n")) {
            String[] c = line.strip().split("\\|", -1);
            List<String> forms = c[4].isEmpty() ? List.of() : List.of(c[4].split(","));
            Species s = new Species(c[0], Integer.parseInt(c[1]), c[5].equals("g"), c[2], List.of(c[3].split(",")), forms);
            ALL.add(s);
            BY_KEY.put(key(c[0]), s);
        }
    }

    private PixelmonSpecies() {}

    /** Never null; case-insensitive, ignores spaces, punctuation and "_" ("mr-mime", "Mr. Mime", "ho_oh"). */
    public static RegistryValue<Species> fromName(String name) {
        return new RegistryValue<>(name == null ? "" : name, name == null ? null : BY_KEY.get(key(name)));
    }

    public static RegistryValue<Species> fromDex(int dex) {
        for (Species s : ALL) if (s.getDex() == dex) return new RegistryValue<>(s.getName(), s);
        return new RegistryValue<>("#" + dex, null);
    }

    /** Every registered species, in dex order. */
    public static List<Species> getAll() { return List.copyOf(ALL); }

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
