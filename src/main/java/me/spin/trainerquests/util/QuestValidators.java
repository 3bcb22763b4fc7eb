/*
 * Decides whether a Pokémon satisfies a quest's ConstraintSet and returns a Result holding either
 * "ok" or the message of the first failed check. matchesPokemon checks, in a fixed order, species,
 * form, palette, level, nature, gender, IV minimums and EV minimums, and stops at the first
 * mismatch. Each property reader calls the typed API first and falls back to reflection, so an API
 * mismatch yields a default value instead of an exception. Form and palette text from the quest is
 * normalized into tokens before it is compared.
 */
package me.spin.trainerquests.util;

import com.pixelmonmod.pixelmon.api.pokemon.Nature;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import me.spin.trainerquests.model.ConstraintSet;
import me.spin.trainerquests.model.Quest;

public final class QuestValidators {
    private QuestValidators() {
    }

    /**
     * Immutable outcome that can only be created through ok(), whose reason is "ok", or fail(why).
     */
    public static final class Result {
        public final boolean ok;
        public final String reason;

        private Result(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason;
        }

        public static Result ok() {
            return new Result(true, "ok");
        }

        public static Result fail(String why) {
            return new Result(false, why);
        }
    }

    /**
     * A non-POKEMON quest, a null quest or null constraints fail at once. mon must be non-null,
     * because its species is read directly.
     */
    public static Result matchesPokemon(Quest q, Pokemon mon) {
        if (q == null || q.type != Quest.Type.POKEMON || q.constraints == null)
            return Result.fail("Not a Pokémon quest.");
        ConstraintSet c = q.constraints;

        // A blank or "any" species matches every Pokémon; otherwise the lowercased names must be
        // equal.
        String wantSpecies = safeLower(c.species);
        String haveSpecies = mon.getSpecies().getName().toLowerCase(Locale.ROOT);
        if (!isAny(wantSpecies) && !wantSpecies.equals(haveSpecies))
            return Result.fail("Species mismatch (" + haveSpecies + " vs " + wantSpecies + ")");

        // FORM compare
        String wantForm = normalizeFormToken(wantSpecies, c.form);
        String haveForm = readFormId(mon, normalizeDefault(mon.getSpecies().getDefaultForm().getName()));
        if (!isAny(wantForm) && !equalsOrBaseSynonym(haveForm, wantForm))
            return Result.fail("Form mismatch (" + haveForm + " vs " + wantForm + ")");

        // PALETTE
        String wantPal = normalizePaletteToken(c.palette);
        // A blank or "default" palette constraint becomes "none", so only an explicit "any" skips
        // this check. The Pokémon's palette defaults to "none" when it can't be read.
        String havePal = readPaletteId(mon, "none");
        if (!isAny(wantPal) && !havePal.equalsIgnoreCase(wantPal))
            return Result.fail("Palette mismatch (" + havePal + " vs " + wantPal + ")");

        // An unreadable level skips both bounds. The bounds are inclusive, so a level of 10 passes
        // when levelMin is 10.
        Integer lvl = readLevel(mon);
        if (lvl != null) {
            if (c.levelMin != null && lvl < c.levelMin)
                return Result.fail("Level too low (" + lvl + " < " + c.levelMin + ")");
            if (c.levelMax != null && lvl > c.levelMax)
                return Result.fail("Level too high (" + lvl + " > " + c.levelMax + ")");
        }

        String wantNature = safeLower(c.nature);
        String haveNature = readNatureId(mon, null);
        // A nature or gender that can't be read makes its check pass rather than fail.
        if (!isAny(wantNature) && haveNature != null && !wantNature.equals(haveNature))
            return Result.fail("Nature mismatch (" + haveNature + " vs " + wantNature + ")");

        String wantGender = safeLower(c.gender);
        String haveGenderRaw = readGenderName(mon, null);
        String haveGender = haveGenderRaw == null ? null : haveGenderRaw.toLowerCase(Locale.ROOT);
        if (!isAny(wantGender) && haveGender != null && !wantGender.equals(haveGender))
            return Result.fail("Gender mismatch (" + haveGender + " vs " + wantGender + ")");

        // Minimums are clamped to 0–31, so 40 requires 31. An unknown stat key is checked against
        // HP, and a null map value throws when it is unboxed.
        if (c.ivMin != null && !c.ivMin.isEmpty()) {
            for (Map.Entry<String, Integer> e : c.ivMin.entrySet()) {
                int need = clamp(e.getValue(), 0, 31);
                int have = readIv(mon, e.getKey());
                if (have < need)
                    return Result.fail("IV " + e.getKey() + " too low (" + have + " < " + need + ")");
            }
        }
        // EV minimums are clamped to 0–252, so 300 requires 252.
        if (c.evMin != null && !c.evMin.isEmpty()) {
            for (Map.Entry<String, Integer> e : c.evMin.entrySet()) {
                int need = clamp(e.getValue(), 0, 252);
                int have = readEv(mon, e.getKey());
                if (have < need)
                    return Result.fail("EV " + e.getKey() + " too low (" + have + " < " + need + ")");
            }
        }

        return Result.ok();
    }

    // ---- Property readers (typed first, reflection fallback) ----

    public static Integer readLevel(Pokemon m) {
        // The typed call is tried first, then the same getter by reflection, then "getLevel". A
        // non-Integer return fails the cast and moves on to the next attempt; null is returned
        // when all three fail.
        try {
            return m.getPokemonLevel();
        } catch (Throwable ignored) {
        }
        try {
            Method meth = m.getClass().getMethod("getPokemonLevel");
            return (Integer) meth.invoke(m);
        } catch (Throwable ignored) {
        }
        try {
            Method meth = m.getClass().getMethod("getLevel");
            return (Integer) meth.invoke(m);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The typed path lowercases the nature's serialized name, while the reflective path lowercases
     * its toString. A null nature returns def.
     */
    public static String readNatureId(Pokemon m, String def) {
        try {
            Nature n = m.getNature();
            return n == null ? def : n.getSerializedName().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
        }
        try {
            Method meth = m.getClass().getMethod("getNature");
            Object n = meth.invoke(m);
            return n == null ? def : n.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
        }
        return def;
    }

    /**
     * The name is returned in its original case; matchesPokemon lowercases it.
     */
    public static String readGenderName(Pokemon m, String def) {
        try {
            Gender g = m.getGender();
            return g == null ? def : g.toString();
        } catch (Throwable ignored) {
        }
        try {
            Method meth = m.getClass().getMethod("getGender");
            Object g = meth.invoke(m);
            return g == null ? def : g.toString();
        } catch (Throwable ignored) {
        }
        return def;
    }

    /**
     * Prefers the current form's name, then its toString, then the species default form's name.
     * Only the def fallback passes through normalizeDefault.
     */
    public static String readFormId(Pokemon m, String def) {
        try {
            Object form = m.getForm();
            if (form != null) {
                try {
                    return (String) form.getClass().getMethod("getName").invoke(form);
                } catch (Throwable t) {
                    return form.toString();
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Object sp = m.getSpecies();
            if (sp != null) {
                try {
                    Object f = sp.getClass().getMethod("getDefaultForm").invoke(sp);
                    if (f != null)
                        return (String) f.getClass().getMethod("getName").invoke(f);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return normalizeDefault(def);
    }

    /**
     * Resolved only by reflection. A missing getPalette or a null palette returns def.
     */
    public static String readPaletteId(Pokemon m, String def) {
        try {
            Object pal = m.getClass().getMethod("getPalette").invoke(m);
            if (pal == null)
                return def;
            try {
                return (String) pal.getClass().getMethod("getName").invoke(pal);
            } catch (Throwable t) {
                return pal.toString();
            }
        } catch (Throwable ignored) {
        }
        return def;
    }

    /**
     * The key is mapped to a stat first. When both attempts fail the result is 0, so any positive
     * minimum fails.
     */
    public static int readIv(Pokemon m, String key) {
        BattleStatsType t = mapKeyToStat(key);
        try {
            return m.getIVs().getStat(t);
        } catch (Throwable ignored) {
        }
        try {
            Object ivs = m.getClass().getMethod("getIVs").invoke(m);
            Method meth = ivs.getClass().getMethod("getStat", t.getClass());
            return (Integer) meth.invoke(ivs, t);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Mirrors readIv for effort values and also returns 0 on failure.
     */
    public static int readEv(Pokemon m, String key) {
        BattleStatsType t = mapKeyToStat(key);
        try {
            return m.getEVs().getStat(t);
        } catch (Throwable ignored) {
        }
        try {
            Object evs = m.getClass().getMethod("getEVs").invoke(m);
            Method meth = evs.getClass().getMethod("getStat", t.getClass());
            return (Integer) meth.invoke(evs, t);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Aliases are matched case-insensitively. Null or unknown keys fall back to HP, so "sp_atk"
     * reads HP.
     */
    private static BattleStatsType mapKeyToStat(String k) {
        switch (safeLower(k)) {
            case "hp":
                return BattleStatsType.HP;
            case "atk":
            case "attack":
                return BattleStatsType.ATTACK;
            case "def":
            case "defense":
            case "defence":
                return BattleStatsType.DEFENSE;
            case "spa":
            case "spatk":
            case "spattack":
            case "specialattack":
            case "special_attack":
                return BattleStatsType.SPECIAL_ATTACK;
            case "spd":
            case "spdef":
            case "spdefense":
            case "specialdefense":
            case "special_defense":
                return BattleStatsType.SPECIAL_DEFENSE;
            case "spe":
            case "speed":
                return BattleStatsType.SPEED;
        }
        return BattleStatsType.HP;
    }

    /**
     * The trim and the Locale.ROOT lowercasing keep comparisons independent of padding and of the
     * JVM locale.
     */
    private static String safeLower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isAny(String s) {
        return s == null || s.isBlank() || "any".equalsIgnoreCase(s);
    }

    /**
     * Whitespace becomes underscores, and "default", "normal", "standard", "none" or empty become
     * "base". The final filter removes hyphens and apostrophes, so "Galar-Zen" becomes "galarzen".
     * For Unown, "Unown Letter A" loses its prefixes to give "a", and "unown !" becomes
     * "exclamation".
     */
    public static String normalizeFormToken(String species, String formIn) {
        String s = safeLower(formIn)
                .replace('’', '\'').replaceAll("\\s+", "_");
        if (s.isEmpty() || s.equals("default") || s.equals("normal") || s.equals("standard") || s.equals("none"))
            s = "base";

        if ("unown".equalsIgnoreCase(species)) {
            s = s.replaceAll("^unown[_-]?", "").replaceAll("^letter[_-]?", "").replaceAll("^form[_-]?", "");
            if (s.equals("!"))
                s = "exclamation";
            if (s.equals("?"))
                s = "question";
        }
        return s.replaceAll("[^a-z0-9_!?]", "");
    }

    /**
     * "Shiny Gold" becomes "shiny_gold"; blank or "default" becomes "none". The token "any" passes
     * through unchanged.
     */
    public static String normalizePaletteToken(String pal) {
        String s = safeLower(pal).replaceAll("\\s+", "_");
        if (s.isEmpty() || s.equals("default"))
            s = "none";
        return s.replaceAll("[^a-z0-9_]", "");
    }

    /**
     * The comparison ignores case, and any two base synonyms count as equal, such as "" and
     * "base". a must be non-null.
     */
    private static boolean equalsOrBaseSynonym(String a, String b) {
        if (a.equalsIgnoreCase(b))
            return true;
        return isBaseSyn(a) && isBaseSyn(b);
    }

    private static boolean isBaseSyn(String s) {
        switch (safeLower(s)) {
            case "base":
            case "none":
            case "default":
            case "normal":
            case "standard":
            case "":
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike normalizeFormToken, this leaves "none" as it is; isBaseSyn still treats "none" as
     * base.
     */
    public static String normalizeDefault(String s) {
        String v = safeLower(s);
        return (v.isEmpty() || v.equals("default") || v.equals("normal") || v.equals("standard")) ? "base" : v;
    }

    /**
     * For example, clamp(-3, 0, 31) gives 0 and clamp(300, 0, 252) gives 252.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
