package me.spin.trainerquests.rank;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Rank progress per player: one JSON file for each UUID, plus an in-memory cache that is filled
 * the first time a player is read and is then used for all reads.
 */
public final class PlayerRankStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, Data> cache = new ConcurrentHashMap<>();
    private static Path baseDir;

    /** Sets up the per-player rank directory; does nothing once it is set */
    public static void init(MinecraftServer server) {
        // Only the first call sets the directory, so later calls keep the first path.
        if (baseDir != null) return;
        baseDir = FMLPaths.CONFIGDIR.get()
                .resolve("trainerquests")
                .resolve("player_ranks");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            TrainerQuests.getLogger().error("Failed to create player_ranks dir", e);
        }
    }

    /**
     * init must have run first, or baseDir is still null.
     */
    private static Path fileFor(UUID playerId) {
        return baseDir.resolve(playerId.toString() + ".json");
    }

    // POJO stored per-player
    private static class Data {
        String uuid;
        int xp;
        int rankId;
        /** Set when the player's file could not be read; save() then leaves that file as it is. */
        transient boolean unreadable;
        Data(String uuid, int xp, int rankId) {
            this.uuid = uuid; this.xp = xp; this.rankId = rankId;
        }
    }

    /**
     * A missing file, an empty file (Gson yields null), or a read or parse error all give a fresh
     * record with 0 XP and rank id 0. Errors are logged, not thrown, and mark the record
     * unreadable.
     */
    private static Data load(UUID playerId) {
        Path f = fileFor(playerId);
        if (!Files.exists(f)) {
            return new Data(playerId.toString(), 0, 0);
        }
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            Data d = GSON.fromJson(r, Data.class);
            if (d == null) d = new Data(playerId.toString(), 0, 0);
            return d;
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to load rank data for {}", playerId, e);
            Data d = new Data(playerId.toString(), 0, 0);
            d.unreadable = true;
            return d;
        }
    }

    /**
     * Rewrites the whole file. Failures are only logged, so the cache can hold values the file
     * lacks. A file that could not be read is not written over.
     */
    private static void save(UUID playerId, Data d) {
        if (d.unreadable) return;
        Path f = fileFor(playerId);
        try (Writer w = Files.newBufferedWriter(
                f, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            GSON.toJson(d, w);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("Failed to save rank data for {}", playerId, e);
        }
    }

    /** Get a player's XP */
    public static int getXp(UUID playerId) {
        // Reads the file only when the player is not cached yet.
        return cache.computeIfAbsent(playerId, PlayerRankStore::load).xp;
    }

    /** Get a player's current rank */
    public static Rank getRank(UUID playerId) {
        Data d = cache.computeIfAbsent(playerId, PlayerRankStore::load);
        // Null when the stored id is not among the ranks RankManager has loaded.
        return RankManager.getById(d.rankId);
    }

    /** Get a player's rank name */
    public static String getRankName(UUID playerId) {
        Rank rank = getRank(playerId);
        return rank != null ? rank.name : "Unranked";
    }

    /** Add XP to a player, update rankId and persist to per-player file */
    public static void addXp(UUID playerId, int amount) {
        Data d = cache.computeIfAbsent(playerId, PlayerRankStore::load);
        // The amount is added as given, so a negative amount lowers XP.
        d.xp += amount;
        // The rank is worked out again from total XP each time, so it can also drop. With the
        // default ranks, 250 XP gives id 1 and 300 gives id 2. If no ranks are loaded, the old id
        // is kept.
        Rank newRank = RankManager.getRankForXp(d.xp);
        if (newRank != null) {
            d.rankId = newRank.id;
        }
        cache.put(playerId, d);
        save(playerId, d);
        TrainerQuests.getLogger()
                .info("[Ranks] {} now has {} XP → rank {}",
                        playerId, d.xp,
                        newRank != null ? newRank.name : "Unknown");
    }

    /**
     * Acts only on an untouched record (id 0, 0 XP). It writes that record to the player's file
     * (unless that file could not be read), and does nothing when no rank with id 0 is loaded.
     */
    public static void ensureDefaultRank(UUID playerId) {
        Data d = cache.computeIfAbsent(playerId, PlayerRankStore::load);
        if (d.rankId == 0 && d.xp == 0) {
            // assign the rank with id 0 from RankManager
            Rank def = RankManager.getById(0);
            if (def != null) {
                d.rankId = def.id;
                d.xp = 0;
                save(playerId, d);
                cache.put(playerId, d);
            }
        }
    }


    /**
     * Compares ids, not XP, so it relies on higher ids meaning higher ranks. An unknown stored id
     * fails the check.
     */
    public static boolean meetsRequirement(UUID playerId, int minRankId) {
        Rank rank = getRank(playerId);
        return rank != null && rank.id >= minRankId;
    }
}
