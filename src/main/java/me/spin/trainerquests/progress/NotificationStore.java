/*
 * Keeps per-player quest notifications in memory and saves them as one JSON file in the world's
 * trainerquests folder, keyed by player UUID string. init loads that file once. add and
 * markAllRead change only memory, so the file reflects them after the next save. Readers get
 * either the stored lists or copies that hold the same Entry objects.
 */
package me.spin.trainerquests.progress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class NotificationStore {

	/**
	 * One notification. Its public fields are what Gson writes and reads, and the no-arg
	 * constructor lets Gson build an instance.
	 */
	public static final class Entry {

		public UUID questId;
		public String questName;
		public int pokemonCount;
		public long ts;
		public boolean unread;

		public Entry() {}

		public Entry(UUID questId, String questName, int count) {
			this.questId = questId;
			this.questName = questName;
			this.pokemonCount = count;
			// The timestamp is in epoch milliseconds at creation time, and every entry built here
			// starts unread.
			this.ts = Instant.now()
					.toEpochMilli();
			this.unread = true;
		}
	}

	private static final NotificationStore INSTANCE = new NotificationStore();

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Generic types are erased at runtime, so the TypeToken carries the full map-of-Entry-lists
	 * type that Gson needs.
	 */
	private static final Type TYPE = new TypeToken<Map<String, List<Entry>>>() {}.getType();

	private final Map<UUID, List<Entry>> byPlayer = new ConcurrentHashMap<>();
	private Path file;
	private boolean initialized = false;

	private NotificationStore() {}

	public static NotificationStore get() {
		return INSTANCE;
	}

	/**
	 * initialized is set only after a full load (a missing file counts as one). When loading
	 * fails it stays false, so save() writes nothing over the file.
	 */
	public synchronized void init(MinecraftServer server) {
		if (initialized) return;
		try {
			Path dir = server.getWorldPath(LevelResource.ROOT).resolve("trainerquests");
			Files.createDirectories(dir);
			file = dir.resolve("notifications.json");

			if (Files.exists(file)) {
				try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					Map<String, List<Entry>> raw = GSON.fromJson(r, TYPE);
					if (raw != null) {
						for (var e : raw.entrySet()) {
							// A key that is not a UUID throws here and ends the load with
							// initialized still false. Players read before it stay in memory.
							UUID player = UUID.fromString(e.getKey());
							// The entries are copied into a fresh ArrayList, which add later
							// appends to.
							byPlayer.put(player, new ArrayList<>(e.getValue()));
						}
					}
				}
			}
			initialized = true;
		} catch (Exception ex) {
			TrainerQuests.getLogger().error("[NotificationStore] init failed", ex);
		}
	}

	public synchronized void save() {
		if (!initialized || file == null) return;
		try {
			Map<String, List<Entry>> raw = new LinkedHashMap<>();
			for (var e : byPlayer.entrySet()) {
				// Keys become strings to match the load format. The lists themselves are written,
				// not copied.
				raw.put(e.getKey().toString(), e.getValue());
			}
			try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				GSON.toJson(raw, w);
			}
		} catch (Exception ex) {
			TrainerQuests.getLogger().error("[NotificationStore] save failed", ex);
		}
	}

	// ---- API
	public List<Entry> get(UUID playerId) {
		// Returns the stored list itself, so it shares later changes. An unknown player gets an
		// immutable empty list.
		return byPlayer.getOrDefault(playerId, Collections.emptyList());
	}

	public List<Entry> getUnread(UUID playerId) {
		List<Entry> all = byPlayer.getOrDefault(playerId, Collections.emptyList());
		List<Entry> unread = new ArrayList<>();
		for (Entry e : all) if (e.unread) unread.add(e);
		return unread;
	}

	public void add(UUID playerId, Entry entry) {
		byPlayer.computeIfAbsent(playerId, k -> new ArrayList<>()).add(entry);
	}

	/**
	 * The flags change on the shared Entry objects, so lists earlier returned by get or getUnread
	 * see it too. Nothing is written until save.
	 */
	public void markAllRead(UUID playerId) {
		List<Entry> list = byPlayer.get(playerId);
		if (list != null) {
			for (Entry e : list) e.unread = false;
		}
	}
}
