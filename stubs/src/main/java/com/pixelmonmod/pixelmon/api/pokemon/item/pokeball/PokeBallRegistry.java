// Stand-in for Pixelmon's ball registry (the real mod can't be had here): the balls, each with a pixelmon:<name> item.
package com.pixelmonmod.pixelmon.api.pokemon.item.pokeball;

import com.pixelmonmod.api.registry.RegistryValue;
import java.util.*;

public class PokeBallRegistry {
    private static final Map<String, PokeBall> BALLS = new LinkedHashMap<>();

    public static final RegistryValue<PokeBall> POKE_BALL = register("poke_ball", "Poké Ball");
    public static final RegistryValue<PokeBall> GREAT_BALL = register("great_ball", "Great Ball");
    public static final RegistryValue<PokeBall> ULTRA_BALL = register("ultra_ball", "Ultra Ball");
    public static final RegistryValue<PokeBall> MASTER_BALL = register("master_ball", "Master Ball");
    public static final RegistryValue<PokeBall> PREMIER_BALL = register("premier_ball", "Premier Ball");

    static {
        for (String n : List.of("safari", "level", "lure", "moon", "friend", "love", "heavy", "fast", "sport", "net",
                "dive", "nest", "repeat", "timer", "luxury", "dusk", "heal", "quick", "cherish", "park", "dream", "beast",
                "strange", "feather", "wing")) { // more than 28, as in the real registry, so the picker pages
            register(n + "_ball", Character.toUpperCase(n.charAt(0)) + n.substring(1) + " Ball");
        }
    }

    private static RegistryValue<PokeBall> register(String name, String display) {
        PokeBall b = new PokeBall(name, display);
        BALLS.put(name, b);
        return new RegistryValue<>(name, b);
    }

    public static Collection<PokeBall> getAll() { return List.copyOf(BALLS.values()); }

    /** "great_ball", "Great Ball", "greatball" or "great" all give the great ball; empty when unknown. */
    public static RegistryValue<PokeBall> getPokeBall(String name) {
        String k = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (PokeBall b : BALLS.values()) {
            String id = b.getName().replace("_", "");
            if (id.equals(k) || id.equals(k + "ball")) return new RegistryValue<>(b.getName(), b);
        }
        return new RegistryValue<>(name == null ? "" : name, null);
    }
}
