/*
 * Turns a Pokémon's saved NBT compound, or a live Pixelmon Pokemon, into short Markdown lines for
 * a webhook message, and builds a sprite image URL from the species name. describeFromNbt appends
 * a header line, a chip line, a stats line and an optional moves line in that order, with fmtSix
 * laying out the six stat values. Exceptions are caught so callers get a partial list or an empty
 * string instead of a throw.
 */
package me.spin.trainerquests.webhook;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PokemonFormatter {
    private PokemonFormatter() {}

    /** NBT-only description (no Pixelmon API specifics). */
    public static List<String> describeFromNbt(CompoundTag tag, HolderLookup.Provider regs) {
        List<String> out = new ArrayList<>();
        // A null tag yields an empty list without logging.
        if (tag == null) return out;
        try {
            String species = tag.getString("Species");
            int level = tag.getInt("Level");

            // Nature is stored as an ordinal and shown raw
            String nature = tag.contains("Nature") ? String.valueOf(tag.getInt("Nature")) : "";
            // These defaults apply only when the key is absent; a present but empty species falls
            // back to "Unknown" in the header below.
            String ball = tag.contains("CaughtBall") ? tag.getString("CaughtBall") : "poke_ball";
            String palette = tag.contains("palette") ? tag.getString("palette") : "none";
            String ability = tag.contains("Ability") ? tag.getString("Ability") : "";

            out.add("**" + (species.isEmpty() ? "Unknown" : species) + "**  •  Lv **" + level + "**");
            List<String> chips = new ArrayList<>();
            if (!nature.isEmpty()) chips.add("Nature: " + nature);
            if (!ability.isEmpty()) chips.add("Ability: " + ability);
            chips.add("Ball: " + ball);
            // The palette chip is left out for "none" in any letter case, including the absent-key
            // default.
            if (!"none".equalsIgnoreCase(palette)) chips.add("Palette: " + palette);
            out.add(String.join(" • ", chips));

            // IVs/EVs
            Map<String, Integer> ivs = Map.of(
                "HP", tag.getInt("IVHP"), "Atk", tag.getInt("IVAttack"), "Def", tag.getInt("IVDefense"),
                "SpA", tag.getInt("IVSpAtt"), "SpD", tag.getInt("IVSpDef"), "Spe", tag.getInt("IVSpeed")
            );
            Map<String, Integer> evs = Map.of(
                "HP", tag.getInt("EVHP"), "Atk", tag.getInt("EVAttack"), "Def", tag.getInt("EVDefense"),
                "SpA", tag.getInt("EVSpecialAttack"), "SpD", tag.getInt("EVSpecialDefense"), "Spe", tag.getInt("EVSpeed")
            );
            // Absent stat keys read as 0, so both halves always show six numbers; fmtSix looks
            // values up by name because Map.of gives no iteration order.
            out.add("**IVs:** " + fmtSix(ivs) + "  |  **EVs:** " + fmtSix(evs));

            // Moves
            if (tag.contains("Moveset")) {
                ListTag mv = tag.getList("Moveset", Tag.TAG_COMPOUND);
                List<String> moveNames = new ArrayList<>();
                for (int i = 0; i < mv.size(); i++) {
                    CompoundTag m = mv.getCompound(i);
                    String id = m.getString("MoveID");
                    int pp = m.getInt("MovePP");
                    // Entries with an empty MoveID are skipped, so a move tagged "tackle" with 35
                    // PP shows as "tackle (35PP)".
                    if (!id.isEmpty()) moveNames.add(id + " (" + pp + "PP)");
                }
                // If every entry was skipped, no Moves line is added.
                if (!moveNames.isEmpty()) out.add("**Moves:** " + String.join(", ", moveNames));
            }
        } catch (Throwable t) {
            // Lines added before the failure stay in the returned list.
            TrainerQuests.getLogger().warn("[Webhooks] Failed to format Pokémon NBT", t);
        }
        return out;
    }

    /** Description built from a live Pokemon object; failures yield what was collected so far. */
    public static List<String> describePokemon(Pokemon p) {
        // A null p throws on the first call and is caught, giving an empty list.
        List<String> out = new ArrayList<>();
        try {
            String species = p.getSpecies().getName();
            int lvl = p.getPokemonLevel();
            String nat = p.getNature() != null ? p.getNature().getSerializedName() : "Unknown";
            String ability = (p.getMoveset() != null && p.getMoveset().getAbility() != null) ? p.getMoveset().getAbility().getName() : "";
            out.add("**" + species + "**  •  Lv **" + lvl + "**");
            List<String> chips = new ArrayList<>();
            chips.add("Nature: " + nat);
            if (!ability.isEmpty()) chips.add("Ability: " + ability);
            out.add(String.join(" • ", chips));
        } catch (Throwable ignored) {}
        // Failures are swallowed without logging, so the list may hold zero, one or two lines.
        return out;
    }

    private static String fmtSix(Map<String,Integer> m) {
        return "HP " + m.getOrDefault("HP",0)
            + " / Atk " + m.getOrDefault("Atk",0)
            + " / Def " + m.getOrDefault("Def",0)
            + " / SpA " + m.getOrDefault("SpA",0)
            + " / SpD " + m.getOrDefault("SpD",0)
            + " / Spe " + m.getOrDefault("Spe",0);
    }

    public static String spriteUrlFromTag(CompoundTag tag, String base) {
        // A blank or null base means no sprite.
        if (base == null || base.isBlank()) return "";
        try {
            String species = tag.getString("Species");
            if (species == null || species.isBlank()) return "";
            // The slug lowercases and strips spaces and apostrophes, so "Farfetch'd" becomes
            // "farfetchd" while dots and hyphens stay.
            String slug = species.toLowerCase(Locale.ROOT)
                                .replace(" ", "")
                                .replace("'", "");
            // A base of "sprites" gains a slash, giving "sprites/farfetchd.gif".
            if (!base.endsWith("/")) base = base + "/";
            return base + slug + ".gif";
        } catch (Throwable t) {
            // A null tag also ends up here as an empty string.
            return "";
        }
    }
}
