package me.spin.trainerquests.rank;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;
import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.constructor.Constructor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;

/**
 * Keeps ranks sorted by id. The XP lookups walk that order and stop at the first threshold above
 * the XP, so thresholds must rise with id.
 */
public final class RankManager {
    private static final String FILE_NAME = "ranks.yml";
    private static Path configPath;
    private static List<Rank> ranks = new ArrayList<>();

    /** Initialize the RankManager with the config folder path */
    public static void init(Path configDir) {
        configPath = configDir.resolve(FILE_NAME);
        // An existing ranks.yml is never overwritten. Defaults are written only when the file is
        // missing.
        if (!Files.exists(configPath)) {
            generateDefaultFile();
        }
        load();
    }

    /** Reload ranks.yml from disk */
    public static void reload() {
        if (configPath == null) {
            // defensive fallback
            TrainerQuests.getLogger().warn("[Ranks] reload() called before init(), using default config path");
            // This path is relative to the working directory, not the loader's config dir.
            configPath = Paths.get("config", "trainerquests", FILE_NAME);
        }
        load();
    }

    /** Generate a default ranks.yml if missing */
    private static void generateDefaultFile() {
        try {
            Files.createDirectories(configPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                writer.write("ranks:\n");
                writer.write("  - id: 0\n");
                writer.write("    name: \"&#b87333:#d35400:#f39c12:bCopper\"\n");
                writer.write("    xp_required: 0\n");
                writer.write("    max_quests: 2\n");

                writer.write("  - id: 1\n");
                writer.write("    name: \"&#7f8c8d:#95a5a6:#bdc3c7:bIron\"\n");
                writer.write("    xp_required: 100\n");
                writer.write("    max_quests: 3\n");

                writer.write("  - id: 2\n");
                writer.write("    name: \"&#c0c0c0:#e0e0e0:#f5f5f5:bSilver\"\n");
                writer.write("    xp_required: 300\n");
                writer.write("    max_quests: 4\n");

                writer.write("  - id: 3\n");
                writer.write("    name: \"&#f5af19:#f12711:#ffcc00:bGold\"\n");
                writer.write("    xp_required: 700\n");
                writer.write("    max_quests: 5\n");

                writer.write("  - id: 4\n");
                writer.write("    name: \"&#00c6ff:#0072ff:#c0c0c0:bPlatinum\"\n");
                writer.write("    xp_required: 1500\n");
                writer.write("    max_quests: 6\n");

                writer.write("  - id: 5\n");
                writer.write("    name: \"&#0f9b8e:#00e6e6:#3498db:bMythril\"\n");
                writer.write("    xp_required: 3000\n");
                writer.write("    max_quests: 7\n");

                writer.write("  - id: 6\n");
                writer.write("    name: \"&#8e2de2:#c71585:#ff0080:bOrichalcum\"\n");
                writer.write("    xp_required: 6000\n");
                writer.write("    max_quests: 8\n");
            }
            TrainerQuests.getLogger().info("[Ranks] Generated default ranks.yml at {}", configPath);
        } catch (IOException e) {
            TrainerQuests.getLogger().error("[Ranks] Failed to generate default ranks.yml", e);
        }
    }

    /** Load ranks from the YAML config */
    private static void load() {
        // Any failure is logged. A failure before the loop (unreadable file, empty document) keeps
        // the previous ranks. A reload reads the entries into a new list that replaces the live one
        // only after a full read; the first load fills the live list, so a failure inside its loop
        // leaves the entries read so far.
        try (InputStream in = Files.newInputStream(configPath)) {
            Yaml yaml = new Yaml(new Constructor(Map.class));
            Map<String, Object> root = yaml.load(in);
            List<Map<String, Object>> rankList = (List<Map<String, Object>>) root.get("ranks");

            List<Rank> loaded = ranks.isEmpty() ? ranks : new ArrayList<>();
            for (Map<String, Object> entry : rankList) {
                // The int casts need whole numbers in the YAML. A quoted or decimal value throws
                // and ends the load.
                int id = (int) entry.get("id");
                String name = entry.get("name").toString();
                int xp = (int) entry.get("xp_required");

                // max_quests is optional and defaults to 1.
                int maxQuests = entry.containsKey("max_quests")
                        ? (int) entry.get("max_quests")
                        : 1;

                loaded.add(new Rank(id, name, xp, maxQuests));
            }
            if (loaded != ranks) {
                ranks.clear();
                ranks.addAll(loaded);
            }

            // Sorted by id, not by xp_required.
            ranks.sort(Comparator.comparingInt(r -> r.id));
            TrainerQuests.getLogger().info("[Ranks] Loaded {} ranks", ranks.size());
        } catch (Exception e) {
            TrainerQuests.getLogger().error("[Ranks] Failed to load ranks.yml", e);
        }
    }

    /** Returns an unmodifiable list of all ranks */
    public static List<Rank> getRanks() {
        // A read-only view of the live list, so it shows later reloads.
        return Collections.unmodifiableList(ranks);
    }

    /** Returns the rank with the given ID, or null */
    public static Rank getById(int id) {
        // Linear search. With duplicate ids, the first one in sorted order wins.
        return ranks.stream()
                .filter(r -> r.id == id)
                .findFirst()
                .orElse(null);
    }

    /** Get the current rank for a given XP (same logic as getRankForXp) */
    public static Rank getCurrentRank(int xp) {
        // XP below the first rank's threshold still gets the first rank. Null comes back only when
        // no ranks are loaded. With the defaults, 699 gives Silver and 700 gives Gold.
        Rank last = ranks.isEmpty() ? null : ranks.get(0);
        for (Rank r : ranks) {
            if (xp < r.xpRequired) break;
            last = r;
        }
        return last;
    }

    /**
     * Returns the id of the current rank for the given XP, or -1 if there is none.
     */
    public static int getCurrentRankId(int xp) {
        // -1 only when no ranks are loaded.
        Rank current = getCurrentRank(xp);
        return current != null ? current.id : -1;
    }

    /**
     * Returns the highest Rank the player qualifies for at the given XP.
     */
    public static Rank getRankForXp(int xp) {
        Rank current = ranks.isEmpty() ? null : ranks.get(0); // fallback
        for (Rank r : ranks) {
            if (xp < r.xpRequired) break;
            current = r;
        }
        return current;
    }

    /**
     * Returns the next Rank after the player’s XP, or null if at max.
     */
    public static Rank getNextRank(int xp) {
        // The first rank whose threshold is above the XP. With the defaults, 300 gives Gold (700).
        // At 6000 or more it gives null.
        for (Rank r : ranks) {
            if (xp < r.xpRequired) return r;
        }
        return null;
    }
}
