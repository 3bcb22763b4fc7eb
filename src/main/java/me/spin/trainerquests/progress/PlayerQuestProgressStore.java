package me.spin.trainerquests.progress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.Quest;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-player file storage for battle-progress and simple stats.
 * Player file: config/trainerquests/player_progress/{playerUuid}.json
 */
public final class PlayerQuestProgressStore {

    /**
     * One per player. Serialized to that player's file exactly as these fields stand, except the
     * transient one.
     */
    public static class Data {
        public int totalAttempts = 0;
        public int totalCompletions = 0;

        public Map<String,Integer> attemptsByType = new HashMap<>();
        public Map<String,Integer> completionsByType = new HashMap<>();



        /**
         * battleProgress and playerBattleProgress are separate per-quest counters. Each has its
         * own increment and clear methods.
         */
        public Map<UUID,Integer> battleProgress = new HashMap<>();
        public Map<UUID,Integer> playerBattleProgress = new HashMap<>();
        public Map<UUID,Integer> attemptsByQuest = new HashMap<>();
        /**
         * Epoch milliseconds. It is compared against a 24-hour window in isDailyEligible.
         */
        public long lastCompletionTime = 0L;
        /** Set when the player's file could not be read; save() then leaves that file as it is. */
        transient boolean unreadable;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path baseDir; // config/trainerquests/player_progress
    private static final Map<UUID, Data> cache = new ConcurrentHashMap<>();

    public static void initIfNeeded(MinecraftServer server) {
        // Runs once. baseDir is assigned before the directory is created, so a failed creation is
        // not retried by a later call. Every player file is loaded, so getPlayersForQuest sees
        // players who have not been read since the start.
        if (baseDir != null) return;
        try {
            baseDir = FMLPaths.CONFIGDIR.get().resolve("trainerquests").resolve("player_progress");
            Files.createDirectories(baseDir);
            try (Stream<Path> files = Files.list(baseDir)) {
                files.forEach(f -> { try { load(UUID.fromString(f.getFileName().toString().replace(".json", ""))); } catch (Exception ignored) {} });
            }
        } catch (Exception e) {
            TrainerQuests.getLogger().error("[PlayerQuestProgressStore] initIfNeeded failed", e);
        }
    }

    private static Path fileFor(UUID id) { return baseDir.resolve(id.toString() + ".json"); }

    /**
     * The file is read only on first access; the cached Data is shared by all callers. A missing
     * or empty file gives an empty Data. A read error is logged and an empty Data marked
     * unreadable is cached instead.
     */
    private static Data load(UUID id) {
        return cache.computeIfAbsent(id, key -> {
            Path f = fileFor(key);
            if (Files.exists(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    Data d = GSON.fromJson(r, Data.class);
                    if (d != null) return d;
                } catch (Exception e) {
                    TrainerQuests.getLogger().error("Failed to read player progress {}", key, e);
                    Data d = new Data();
                    d.unreadable = true;
                    return d;
                }
            }
            return new Data();
        });
    }

    private static void save(UUID id, Data d) {
        if (d.unreadable) return;
        Path f = fileFor(id);
        // Rewrites the whole file. Errors are logged, not thrown. A file that could not be read
        // is not written over; changes stay in memory.
        try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            GSON.toJson(d, w);

			TrainerQuests.getLogger().info("[PlayerQuestProgressStore] Saved player progress for {} -> {}", id, f);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to save player progress {}", id, e);
        }
    }

    // --- simple recording helpers ---
    public static void recordAttempt(UUID player, Quest quest) {
        // Bumps the total, the per-type and the per-quest counters. For example, two attempts at
        // one quest give totalAttempts 2 and attemptsByQuest[quest] 2. quest.type must be
        // non-null.
        Data d = load(player);
        d.totalAttempts++;
        String t = quest.type.name();
        d.attemptsByType.put(t, d.attemptsByType.getOrDefault(t,0)+1);
		d.attemptsByQuest.put(quest.id, d.attemptsByQuest.getOrDefault(quest.id,0)+1);
        save(player, d);
    }

    public static void recordCompletion(UUID player, Quest quest) {
        // Changes only the total and per-type counters. Completion time is recorded separately by
        // recordCompletionTime.
        Data d = load(player);
        d.totalCompletions++;
        String t = quest.type.name();
        d.completionsByType.put(t, d.completionsByType.getOrDefault(t,0)+1);

        save(player, d);
    }

    // Battle-specific progress helpers (quest-scoped)
    public static int getBattleProgress(UUID playerId, UUID questId) {
        Data d = load(playerId);
        return d.battleProgress.getOrDefault(questId, 0);
    }

    public static int incrementBattleProgress(UUID playerId, UUID questId, String speciesName) {
        Data d = load(playerId);
        // Returns the new count, so the first call for a quest returns 1.
        int next = d.battleProgress.getOrDefault(questId, 0) + 1;
        d.battleProgress.put(questId, next);
        save(playerId, d);
        return next;
    }

    public static void clearBattleProgress(UUID playerId, UUID questId) {
        Data d = load(playerId);
        d.battleProgress.remove(questId);
        save(playerId, d);
    }

    // Player battle progress helpers
    public static int getPlayerBattleProgress(UUID playerId, UUID questId) {
        Data d = load(playerId);
        return d.playerBattleProgress.getOrDefault(questId, 0);
    }

    public static int incrementPlayerBattleProgress(UUID playerId, UUID questId) {
        Data d = load(playerId);
        int next = d.playerBattleProgress.getOrDefault(questId, 0) + 1;
        d.playerBattleProgress.put(questId, next);
        save(playerId, d);
        return next;
    }

    public static void clearPlayerBattleProgress(UUID playerId, UUID questId) {
        Data d = load(playerId);
        d.playerBattleProgress.remove(questId);
        save(playerId, d);
    }

	/**
	 * Returns the live cached Data. Edits made to it are written only by a later save of that
	 * player or by saveAll().
	 */
	public static Data get(UUID playerId) { return load(playerId); }

	public static void saveAll() { for (Map.Entry<UUID, Data> e : cache.entrySet()) save(e.getKey(), e.getValue()); }

	public static int getAttempts(UUID player, UUID questId) {
		Data d = load(player);
		return d.attemptsByQuest.getOrDefault(questId, 0);
	}

	public static Set<UUID> getPlayersForQuest(UUID questId) {
		Set<UUID> out = new HashSet<>();
		// Every player file is loaded into the cache by initIfNeeded.
		for (Map.Entry<UUID, Data> e : cache.entrySet()) {
			Data d = e.getValue();
			if (d.attemptsByQuest.containsKey(questId) || d.battleProgress.containsKey(questId)
					|| d.playerBattleProgress.containsKey(questId)) out.add(e.getKey());
		}
		return out;
	}

	public static boolean isEligibleForDaily(UUID player, long now) {
		Data d = load(player);
		// 86400000 ms is 24 hours. For example, a last completion at 1000 makes the player
		// eligible from now = 86401000. The default of 0 makes any now of at least 86400000
		// eligible.
		return now - d.lastCompletionTime >= 86400000L;
	}
	public static void recordCompletionTime(UUID player, long now) {
		Data d = load(player);
		d.lastCompletionTime=now;
		save(player, d);
	}
}
