/*
 * Counts how many submissions each player made for each quest, held as quest UUID mapped to player
 * UUID mapped to count. init reads the JSON file once. increment changes only memory, so a count
 * reaches disk only on the next save, which rewrites the whole file. Lookups for an unknown quest
 * or player give zero or an empty set.
 */
package me.spin.trainerquests.progress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Tracks, per quest, how many times each player has submitted.
 * Persisted to config/trainerquests/player_submissions.json
 */
public final class PlayerSubmissionStore {

    private static final PlayerSubmissionStore INSTANCE = new PlayerSubmissionStore();
    public static PlayerSubmissionStore get() { return INSTANCE; }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson needs the whole nested generic type (quest-UUID strings to player-UUID strings to
     * counts), which the TypeToken keeps past erasure.
     */
    private static final Type TYPE = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();

    /**
     * Both levels are ConcurrentHashMaps, because init and increment always create the inner maps
     * that way.
     */
    private final Map<UUID, Map<UUID, Integer>> byQuest = new ConcurrentHashMap<>();
    private Path storeFile;
    /**
     * Set only after a complete load, including when there is no file. While it is false, save
     * writes nothing.
     */
    private boolean initialized = false;

    public synchronized void init(MinecraftServer server) {
        if (initialized) return;
        try {
            Path base = FMLPaths.CONFIGDIR.get().resolve("trainerquests");
            Files.createDirectories(base);
            storeFile = base.resolve("player_submissions.json");
            if (Files.exists(storeFile)) {
                try (Reader r = Files.newBufferedReader(storeFile, StandardCharsets.UTF_8)) {
                    Map<String, Map<String,Integer>> raw = GSON.fromJson(r, TYPE);
                    if (raw != null) {
                        for (var e : raw.entrySet()) {
                            UUID q = UUID.fromString(e.getKey());
                            Map<UUID,Integer> inner = new ConcurrentHashMap<>();
                            // A key that is not a UUID throws, so the load stops with initialized
                            // false. Quests read before it stay in memory.
                            for (var pe : e.getValue().entrySet()) inner.put(UUID.fromString(pe.getKey()), pe.getValue());
                            byQuest.put(q, inner);
                        }
                    }
                }
            }
            initialized = true;
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Init PlayerSubmissionStore fail", e);
        }
    }

    public synchronized void save() {
        if (!initialized || storeFile == null) return;
        try (Writer w = Files.newBufferedWriter(storeFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The map is rebuilt with string keys to mirror what init reads back.
            Map<String, Map<String,Integer>> raw = new LinkedHashMap<>();
            for (var e : byQuest.entrySet()) {
                Map<String,Integer> inner = new LinkedHashMap<>();
                for (var pe : e.getValue().entrySet()) inner.put(pe.getKey().toString(), pe.getValue());
                raw.put(e.getKey().toString(), inner);
            }
            GSON.toJson(raw, w);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Save PlayerSubmissionStore fail", e);
        }
    }

    public int getPlayerCount(UUID quest, UUID player) {
        // Map.of() stands in for an absent quest, so one chained lookup gives 0 for a missing
        // quest or a missing player.
        return byQuest.getOrDefault(quest, Map.of()).getOrDefault(player, 0);
    }

    public int increment(UUID quest, UUID player) {
        // The inner map is created first, so the get below finds it. For example, the first call
        // for a new quest and player returns 1, and the next returns 2.
        byQuest.computeIfAbsent(quest, k -> new ConcurrentHashMap<>());
        Map<UUID,Integer> inner = byQuest.get(quest);
        int next = inner.getOrDefault(player, 0) + 1;
        inner.put(player, next);
        return next;
    }

    public Set<UUID> getPlayers(UUID questId) {
        Map<UUID,Integer> inner = byQuest.get(questId);
        if (inner == null) return Collections.emptySet();
        // Returns a copy of the player set, so later increments do not change it. An unknown quest
        // gives an immutable empty set.
        return new HashSet<>(inner.keySet());
    }
}
