/*
 * Holds a list of blacklisted species names backed by config/trainerquests/blacklist.yml, resolved
 * against the working directory. loadOrCreate writes and returns a two-entry default list when the
 * file is missing, and otherwise parses the YAML into a lowercased list. On any error it falls
 * back to the same defaults in memory. save writes the current list back under the species key.
 */
package me.spin.trainerquests.config;

import info.pixelmon.repack.org.spongepowered.yaml.internal.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.spin.trainerquests.TrainerQuests;

public class BlacklistConfig {

    private static final Path CONFIG_DIR = Paths.get("config", "trainerquests");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("blacklist.yml");

    private final List<String> species = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it are what save writes.
     */
    public List<String> getSpecies() {
        return species;
    }

    public static BlacklistConfig loadOrCreate() {
        try {
            if (!Files.exists(CONFIG_FILE)) {
                Files.createDirectories(CONFIG_DIR);
                BlacklistConfig def = new BlacklistConfig();
                def.species.add("rayquaza");
                def.species.add("charizard");
                def.save();
                TrainerQuests.getLogger().info("[Trainerquests] Wrote default blacklist.yml to {}", CONFIG_FILE);
                return def;
            }

            try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                Yaml yaml = new Yaml();
                Object rootObj = yaml.load(in);

                BlacklistConfig cfg = new BlacklistConfig();
                // A root that is not a map, or a species key that is missing or not a list, gives
                // an empty blacklist rather than the defaults; for example "species: rayquaza"
                // gives no entries.
                if (rootObj instanceof Map<?, ?> root) {
                    Object sp = root.get("species");
                    if (sp instanceof Collection<?> col) {
                        for (Object o : col) {
                            if (o != null) {
                                // Null entries are skipped and the rest lowercased with
                                // Locale.ROOT, so "Rayquaza" is stored as "rayquaza"; duplicates
                                // are kept.
                                cfg.species.add(o.toString().toLowerCase(Locale.ROOT));
                            }
                        }
                    }
                }
                return cfg;
            }
        } catch (Exception e) {
            TrainerQuests.getLogger().error("[Trainerquests] Failed to load blacklist.yml; using defaults.", e);
            BlacklistConfig def = new BlacklistConfig();
            def.species.add("rayquaza");
            def.species.add("charizard");
            return def;
        }
    }

    public void save() throws IOException {
        Yaml yaml = new Yaml();
        Map<String, Object> root = new LinkedHashMap<>();
        // Entries are dumped as stored and in list order, without lowercasing.
        root.put("species", new ArrayList<>(species));

        Files.createDirectories(CONFIG_DIR);
        // TRUNCATE_EXISTING drops the old contents, so a shorter list leaves no leftover text in
        // the file.
        try (Writer w = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            yaml.dump(root, w);
        }
    }
}
