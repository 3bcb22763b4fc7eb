// Stand-in for Pixelmon's PokemonSpecificationProxy (the real mod can't be had here): parses spec text.
package com.pixelmonmod.api.pokemon;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.Growth;
import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Spec text: a species name (or species:NAME), then words key:value — lvl/level, nature, gender (male, female, none),
 * form, palette, ball, shiny (alone, or shiny:true/false), growth, ot:NAME, ivs:hp/atk/def/spa/spd/spe,
 * evs:..., or one stat at a time as ivhp:31, evspe:252 (stats hp, atk, def, spa, spd, spe).
 * Unknown species, keys or values give a failed ParseAttempt whose getError() says why.
 */
public class PokemonSpecificationProxy {
    private static final List<String> STATS = List.of("hp", "atk", "def", "spa", "spd", "spe");

    private PokemonSpecificationProxy() {}

    public static ParseAttempt<PokemonSpecification> create(String text) {
        if (text == null || text.isBlank()) return ParseAttempt.error("Empty specification");
        PokemonSpecification spec = new PokemonSpecification(text.trim());
        try {
            for (String word : text.trim().split("\\s+")) {
                int c = word.indexOf(':');
                String key = (c < 0 ? word : word.substring(0, c)).toLowerCase(Locale.ROOT);
                String value = c < 0 ? null : word.substring(c + 1);
                String error = accept(spec, key, value, word);
                if (error != null) return ParseAttempt.error(error);
            }
        } catch (NumberFormatException e) {
            return ParseAttempt.error("Not a number: " + e.getMessage());
        }
        if (spec.species == null) return ParseAttempt.error("No species in '" + text.trim() + "'");
        if (spec.form != null && spec.species.getForm(spec.form) == null)
            return ParseAttempt.error(spec.species.getName() + " has no form '" + spec.form + "'");
        if (spec.gender != null && !spec.species.getDefaultForm().getPossibleGenders().contains(spec.gender))
            return ParseAttempt.error(spec.species.getName() + " can't be " + spec.gender.name().toLowerCase(Locale.ROOT));
        return ParseAttempt.success(spec);
    }

    private static String accept(PokemonSpecification s, String key, String v, String word) {
        if (v == null) {
            if (key.equals("shiny")) { s.shiny = true; return null; }
            if (s.species != null) return "Unknown word '" + word + "'";
            return species(s, word);
        }
        switch (key) {
            case "species" -> { return species(s, v); }
            case "lvl", "level" -> {
                s.level = Integer.parseInt(v);
                return s.level >= 1 && s.level <= 100 ? null : "Level must be 1..100: " + v;
            }
            case "nature" -> {
                s.nature = Nature.natureFromString(v);
                return s.nature != null ? null : "Unknown nature '" + v + "'";
            }
            case "gender" -> {
                String g = v.toLowerCase(Locale.ROOT);
                s.gender = g.equals("male") || g.equals("m") ? Gender.MALE : g.equals("female") || g.equals("f") ? Gender.FEMALE
                        : g.equals("none") || g.equals("genderless") ? Gender.NONE : null;
                return s.gender != null ? null : "Unknown gender '" + v + "'";
            }
            case "form" -> { s.form = v; return null; }
            case "palette" -> { s.palette = v; return null; }
            case "ball" -> {
                RegistryValue<PokeBall> b = PokeBallRegistry.getPokeBall(v);
                s.ball = b.get();
                return s.ball != null ? null : "Unknown ball '" + v + "'";
            }
            case "shiny" -> {
                String b = v.toLowerCase(Locale.ROOT);
                if (!List.of("true", "false", "yes", "no", "1", "0").contains(b)) return "shiny must be true or false: " + v;
                s.shiny = b.equals("true") || b.equals("yes") || b.equals("1");
                return null;
            }
            case "growth" -> {
                s.growth = Growth.fromName(v);
                return s.growth != null ? null : "Unknown growth '" + v + "'";
            }
            case "ot" -> {
                s.otName = v;
                s.otUuid = uuidOf(v);
                return null;
            }
            case "ivs", "evs" -> {
                String[] parts = v.split("/");
                if (parts.length != 6) return key + " needs six values hp/atk/def/spa/spd/spe: " + v;
                for (int i = 0; i < 6; i++) {
                    String e = stat(s, key.startsWith("iv"), i, parts[i]);
                    if (e != null) return e;
                }
                return null;
            }
            // Keys not matched above fail the whole parse here, while Pixelmon's spec language
            // accepts more keys, such as ability.
            default -> {
                if ((key.startsWith("iv") || key.startsWith("ev")) && STATS.contains(key.substring(2)))
                    return stat(s, key.startsWith("iv"), STATS.indexOf(key.substring(2)), v);
                return "Unknown key '" + key + "'";
            }
        }
    }

    private static String species(PokemonSpecification s, String name) {
        RegistryValue<Species> sp = PixelmonSpecies.fromName(name);
        if (!sp.isPresent()) return "Unknown species '" + name + "'";
        s.species = sp.get();
        return null;
    }

    private static String stat(PokemonSpecification s, boolean iv, int index, String value) {
        int n = Integer.parseInt(value.trim());
        int max = iv ? 31 : 252;
        if (n < 0 || n > max) return (iv ? "IV " : "EV ") + STATS.get(index) + " must be 0.." + max + ": " + n;
        (iv ? s.ivs : s.evs)[index] = n;
        return null;
    }

    /** The player's UUID if online, else the offline-mode UUID for that name. */
    private static UUID uuidOf(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayerByName(name);
        if (p != null) return p.getUUID();
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
