package me.spin.trainerquests.progress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Per-player escrow storage. No global per-quest files.
 * Player file: config/trainerquests/escrow/{playerUuid}.json
 * Structure: { "escrowByQuest": { "questUuid": [ "monUuid", ... ] } }
 */
public final class EscrowStore {

	/**
	 * Escrow is held per player; the constructor is private, so this is the only instance.
	 */
	private static final EscrowStore INSTANCE = new EscrowStore();


	public static EscrowStore get() {
		return INSTANCE;
	}

	public static class Data {
		public Map<String, List<String>> escrowByQuest = new HashMap<>();
		/** Set when the player's file could not be read; save() then leaves that file as it is. */
		transient boolean unreadable;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static Path baseDir; // config/trainerquests/escrow
	private static final Map<UUID, Data> cache = new ConcurrentHashMap<>();

	private EscrowStore() {}

	public static void init(MinecraftServer server) {
		// Runs once. baseDir is assigned before the directory is created, so a failed creation is
		// not retried by a later call. Every player file is loaded, so the per-quest views below
		// see players who have not touched escrow since the start.
		if (baseDir != null) return;
		try {
			baseDir = FMLPaths.CONFIGDIR.get().resolve("trainerquests").resolve("escrow");
			Files.createDirectories(baseDir);
			try (Stream<Path> files = Files.list(baseDir)) {
				files.forEach(f -> { try { load(UUID.fromString(f.getFileName().toString().replace(".json", ""))); } catch (Exception ignored) {} });
			}
		} catch (Exception e) {
			TrainerQuests.getLogger().error("[EscrowStore] init failed", e);
		}
	}

	/**
	 * Needs init() to have set baseDir; before that, this throws a NullPointerException.
	 */
	private static Path fileFor(UUID playerId) {
		return baseDir.resolve(playerId.toString() + ".json");
	}

	/**
	 * The file is read only on first access. Later calls return the same cached Data, so changes
	 * made by any caller are seen by all. A missing or empty file gives an empty Data. A read
	 * error is logged and an empty Data marked unreadable is cached in its place.
	 */
	private static Data load(UUID playerId) {
		return cache.computeIfAbsent(playerId, id -> {
			Path f = fileFor(id);
			if (Files.exists(f)) {
				try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
					Data d = GSON.fromJson(r, Data.class);
					if (d != null) return d;
				} catch (Exception e) {
					TrainerQuests.getLogger().error("Failed to read escrow {}", id, e);
					Data d = new Data();
					d.unreadable = true;
					return d;
				}
			}
			return new Data();
		});
	}

	/**
	 * Rewrites the whole file. A write error is logged, not thrown, and the in-memory cache keeps
	 * the changes. A file that could not be read is not written over; changes stay in memory.
	 */
	public static void save(UUID playerId, Data d) {
		if (d.unreadable) return;
		Path f = fileFor(playerId);
		try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			GSON.toJson(d, w);
			TrainerQuests.getLogger().info("[EscrowStore] Saved escrow for {} -> {}", playerId, f);
		} catch (Exception e) {
			TrainerQuests.getLogger().error("Failed to save escrow {}", playerId, e);
		}
	}

	public static Set<UUID> listPlayersForQuest(UUID questId) {
		return new HashSet<>(getAllForQuest(questId).keySet());
	}

	public static Set<UUID> listMonsForQuest(UUID questId, UUID playerId) {
		Set<UUID> mons = new HashSet<>();
		for (String s : load(playerId).escrowByQuest.getOrDefault(questId.toString(), Collections.emptyList())) {
			try { mons.add(UUID.fromString(s)); } catch (Exception ignored) {}
		}
		return mons;
	}

	/**
	 * Clears the quest from the cached entries (every player file is loaded by init), and does
	 * not save; the caller runs saveAll.
	 */
	public static void clearQuest(UUID questId) {
		for (Data d : cache.values()) d.escrowByQuest.remove(questId.toString());
	}

	public static void add(UUID questId, UUID playerId, UUID pokemonId) {
		Data d = load(playerId);
		String qid = questId.toString();
		// Duplicates are kept: adding the same id twice stores it twice. Insertion order is kept,
		// and popFirst relies on it.
		d.escrowByQuest.computeIfAbsent(qid, k -> new ArrayList<>()).add(pokemonId.toString());
		save(playerId, d);
	}

	public static int getCount(UUID questId, UUID playerId) {
		Data d = load(playerId);
		return d.escrowByQuest.getOrDefault(questId.toString(), Collections.emptyList()).size();
	}

	/**
	 * Takes the oldest entries first. For example, [a,b,c] with n=2 returns [a,b] and leaves [c].
	 * If n is zero or less, nothing is taken. A quest whose list becomes empty is dropped from the
	 * map.
	 */
	public static List<UUID> popFirst(UUID questId, UUID playerId, int n) {
		Data d = load(playerId);
		String qid = questId.toString();
		List<String> list = d.escrowByQuest.getOrDefault(qid, new ArrayList<>());
		List<UUID> out = new ArrayList<>();
		int take = Math.min(n, list.size());
		for (int i = 0; i < take; i++) {
			out.add(UUID.fromString(list.remove(0)));
		}
		if (list.isEmpty()) {
			d.escrowByQuest.remove(qid);
		}
		save(playerId, d);
		return out;
	}

	public static void clearPlayerForQuest(UUID questId, UUID playerId) {
		Data d = load(playerId);
		d.escrowByQuest.remove(questId.toString());
		save(playerId, d);
	}

	/**
	 * Return a snapshot map of all player escrows for the given questId.
	 */
	public static Map<UUID, List<UUID>> getAllForQuest(UUID questId) {
		Map<UUID, List<UUID>> result = new HashMap<>();
		for (Map.Entry<UUID, Data> entry : cache.entrySet()) {
			UUID playerId = entry.getKey();
			Data d = entry.getValue();
			List<String> raw = d.escrowByQuest.get(questId.toString());
			if (raw == null || raw.isEmpty()) continue;
			List<UUID> uuids = new ArrayList<>();
			for (String s : raw) {
				// Ids that cannot be parsed are skipped. A player with no valid ids is left out of
				// the result.
				try { uuids.add(UUID.fromString(s)); } catch (Exception ignored) {}
			}
			if (!uuids.isEmpty()) result.put(playerId, uuids);
		}
		return result;
	}

	public static void saveAll() {
		// Writes every cached player, whether or not it changed.
		for (Map.Entry<UUID, Data> e : cache.entrySet()) save(e.getKey(), e.getValue());
	}
}
