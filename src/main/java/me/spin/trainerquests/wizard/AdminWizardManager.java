/*
 * Runs a per-player quest-creation wizard for admins on the server. A session is opened for each
 * admin. Its menu sets the value it expects from chat, and the chat listener parses, clamps and
 * stores that value in the session's draft, then moves the stage on and redraws the menu. Sessions
 * live in a concurrent map keyed by player UUID and are removed once the draft is turned into a
 * quest and saved. Species names are checked by reflective calls into Pixelmon classes: a scan of
 * the full registry is tried once and cached, and lookups by single name are used when that scan
 * finds nothing.
 */
package me.spin.trainerquests.wizard;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.BaseStream;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.config.TrainerQuestsConfig;
import me.spin.trainerquests.gui.AdminWizardMenu;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.webhook.WebhookEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * The annotation lets the event bus find the static onChat handler; the private constructor keeps
 * the class from being instantiated.
 */
@EventBusSubscriber(modid = "trainerquests")
public final class AdminWizardManager {


	private AdminWizardManager() {}

	/**
	 * Holds at most one session per player UUID; the map is shared by open, get, close and the
	 * chat handler.
	 */
	private static final Map<UUID, AdminWizardSession> SESSIONS = new ConcurrentHashMap<>();

	public UUID targetPlayerUuid;
	public String targetPlayerName;

	// ===== Session lifecycle =====

	public static AdminWizardSession open(ServerPlayer player) {
		AdminWizardSession s = new AdminWizardSession(player);
		// Putting a new session replaces any unfinished session of the same player, and its draft
		// is discarded.
		SESSIONS.put(player.getUUID(), s);
		AdminWizardMenu.openTypeSelect(s);
		return s;
	}

	/**
	 * Returns null when the player has no wizard open; onChat relies on that to ignore ordinary
	 * chat.
	 */
	public static AdminWizardSession get(UUID id) {
		return SESSIONS.get(id);
	}

	/**
	 * Removing an id that has no session does nothing.
	 */
	public static void close(UUID id) {
		SESSIONS.remove(id);
	}

	// ===== Chat interception (consume only if waiting) =====

	@SubscribeEvent
	public static void onChat(ServerChatEvent event) {
		// getPlayer() may be null -> guard first
		ServerPlayer sp = event.getPlayer();
		if (sp == null) return;

		AdminWizardSession session = SESSIONS.get(sp.getUUID());
		// Players without a session keep normal chat; their message is left uncancelled.
		if (session == null) return;

		// If not waiting for any chat input, do not consume
		String key = session.pendingChatKey;
		// A session that is not waiting for a key also leaves the message as normal chat.
		if (key == null || key.isEmpty()) return;

		// pokemon_* inputs are not consumed here
		if (key.startsWith("pokemon_")) {
			// Keys with this prefix return here, so the message stays uncancelled and the key
			// stays pending.
			return;
		}

		// Trimming makes input of only whitespace count as empty, which several cases read as
		// keeping the current value or taking the parser default.
		String raw = event.getRawText().trim();
		// Controls the menu redraw after handling; cases that chain straight into another chat
		// prompt set it false so the player keeps typing.
		boolean reopen = true;

		try {
			switch (key) {
				// === Pokémon targets ===
				case "pokemon_species" -> {
					if (raw.equalsIgnoreCase("any")) {
						session.draft.pokemon.species = null;
					} else {
						String norm = normalizeSpeciesKey(raw);
						if (!isValidSpecies(norm)) {
							sp.displayClientMessage(Component.literal("§cUnknown Pokémon species: §f" + raw + "§c. Try internal id (e.g., 'pikachu')."), false);
							event.setCanceled(true);
							return;
						}
						session.draft.pokemon.species = norm;
					}
					session.stage = WizardStage.POKEMON_SETUP;
				}
				case "pokemon_count" -> {
					int cnt = parseInt(raw, 1, 1, 1000);
					session.draft.pokemon.count = cnt;
					session.stage = WizardStage.POKEMON_SETUP;
				}
				case "pokemon_level_min" -> {
					if (!raw.isEmpty()) {
						session.draft.pokemon.levelMin = parseInt(raw, 0, 0, 100);
					}
					session.stage = WizardStage.POKEMON_SETUP;
				}
				case "pokemon_level_max" -> {
					if (!raw.isEmpty()) {
						session.draft.pokemon.levelMax = parseInt(raw, 0, 0, 100);
					}
					session.stage = WizardStage.POKEMON_SETUP;
				}
				case "pokemon_iv_min" -> {
					if (!raw.isEmpty()) {
						fillSixTuple(raw, session.draft.pokemon.ivMin, 0, 31);
					}
					session.stage = WizardStage.POKEMON_SETUP;
				}
				case "pokemon_ev_min" -> {
					if (!raw.isEmpty()) {
						fillSixTuple(raw, session.draft.pokemon.evMin, 0, 252);
					}
					session.stage = WizardStage.POKEMON_SETUP;
				}

				// === Item targets ===
				case "item_id" -> {
					// The item id is stored as typed, with no check; the amount prompt follows.
					session.draft.item.itemId = raw;
					session.stage = WizardStage.ITEM_AMOUNT_PROMPT;
					// Since this differs from key, the clearing step after the switch keeps it as
					// the next pending input.
					session.pendingChatKey = "item_amount";
					sp.displayClientMessage(Component.literal("§aItem set. §7Type amount (int)."), false);
					reopen = false;
				}
				case "item_amount" -> {
					// Clamped to 1..6400, so "9000" becomes 6400 and "0" becomes 1.
					int amount = parseInt(raw, 1, 1, 6400);
					session.draft.item.amount = amount;
					session.stage = WizardStage.ITEM_MATCH_MODE;
				}

				// === Battle targets (chat only) ===
				case "battle_species" -> {
					session.draft.battle.anySpecies = false;
					// Each answer replaces the earlier list rather than extending it, so a retry
					// after an unknown name starts from empty.
					session.draft.battle.speciesAnyOf.clear();
					for (String s : raw.split(",")) {
						String v = s.trim();
						if (!v.isEmpty()) {
							String norm = normalizeSpeciesKey(v);
							if (!isValidSpecies(norm)) {
								sp.displayClientMessage(Component.literal("§cUnknown species in list: §f" + v + "§c."), false);
								event.setCanceled(true);
								// Returning before the clearing step keeps "battle_species"
								// pending, so the player's next message is read as a fresh list.
								return;
							}
							session.draft.battle.speciesAnyOf.add(norm);
						}
					}
					session.stage = WizardStage.BATTLE_POKEMON_COUNT_INPUT;
					session.pendingChatKey = "battle_pokemon_count";
					sp.displayClientMessage(Component.literal("§aSpecies list set. §7Type required defeats (int)."), false);
					reopen = false;
				}
				case "battle_pokemon_count" -> {
					int defeats = parseInt(raw, 1, 1, 1000);
					session.draft.battle.count = defeats;
					session.stage = WizardStage.REWARD_MENU_BATTLE;
				}
				case "battle_player_name" -> {
					String name = raw;
					MinecraftServer server = session.player.getServer();
					if (server == null) {
						session.player.displayClientMessage(Component.literal("§cServer not available."), false);
						event.setCanceled(true);
						return;
					}
					// Only names in the server's profile cache resolve; the stored name uses the
					// cache's spelling, not the typed one.
					GameProfile profile = server.getProfileCache().get(name).orElse(null);
					if (profile == null) {
						session.player.displayClientMessage(Component.literal("§cThat player has never joined this server."), false);
						event.setCanceled(true);
						return;
					}
					session.draft.battle.anyPlayer = false;
					session.draft.battle.targetPlayerName = profile.getName();
					session.draft.battle.targetPlayerUuid = profile.getId();
					session.player.displayClientMessage(Component.literal("§aTarget player set to: " + profile.getName()), false);
					session.stage = WizardStage.BATTLE_PLAYER_COUNT_INPUT;
					AdminWizardMenu.openCurrent(session);
				}
				case "battle_player_count" -> {
					int wins = parseInt(raw, 1, 1, 1000);
					session.draft.battle.playerWinCount = wins;
					session.stage = WizardStage.REWARD_MENU_BATTLE;
				}

				// === Generic limits ===
				case "max_claimants" -> {
					// Zero means no limit, as the confirmation message shows.
					int max = parseInt(raw, 0, 0, 10_000);
					session.draft.maxClaimants = max;
					sp.displayClientMessage(Component.literal("§a✔ Max claimants set to §f" + (max == 0 ? "∞ (unlimited)" : max)), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "min_rank" -> {
					if (raw.equalsIgnoreCase("none")) {
						// -1 marks no minimum rank; numeric input is also clamped up to -1 at the
						// low end.
						session.draft.minRankId = -1;
					} else {
						session.draft.minRankId = parseInt(raw, -1, -1, 999);
					}
					sp.displayClientMessage(Component.literal("§a✔ Minimum rank set."), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "repeatable" -> {
					// Any other text, including typos, sets false.
					boolean repeat = raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("yes");
					session.draft.repeatable = repeat;
					sp.displayClientMessage(Component.literal("§a✔ Repeatable set to §f" + repeat), false);
					session.stage = WizardStage.REWARD_MENU;
				}

				// === Rewards ===
				case "reward_xp" -> {
					int xp = parseInt(raw, 0, 0, 1_000_000);
					session.draft.rewardXp = xp;
					sp.displayClientMessage(Component.literal("§a✔ XP reward set to §f" + xp), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "reward_currency" -> {
					// The default applies only to empty input; "0" is clamped to 1.
					long amt = parseLong(raw, 1, 1, 9_000_000_000L);
					// Adds to the existing pool, so entering 500 twice gives 1000.
					session.draft.rewards.currency += amt;
					sp.displayClientMessage(Component.literal("§a✔ Added currency reward: §f$" + amt), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "reward_item" -> {
					// "mod:id, amount" or just "mod:id"
					String[] parts = raw.split(",", 2);
					String id = parts[0].trim();
					// "mod:id, 32" gives id mod:id and amount 32, and "mod:id" alone gives 1. The
					// split limit keeps later commas in the amount, so "mod:id, 3, x" throws and
					// lands in the catch below.
					int amt = parts.length > 1 ? parseInt(parts[1].trim(), 1, 1, 6400) : 1;
					session.draft.rewards.addItem(id, amt);
					sp.displayClientMessage(Component.literal("§a✔ Added item reward: §f" + id + " x" + amt), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "reward_command" -> {
					// Stored without a leading slash; the slash in the message is for display
					// only.
					session.draft.rewards.addCommand(raw);
					sp.displayClientMessage(Component.literal("§a✔ Added reward command: §f/" + raw), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "reward_desc" -> {
					// Blank input adds no line, but the confirmation is still sent.
					if (!raw.isEmpty()) {
						session.draft.rewardDescLines.add(raw);
					}
					sp.displayClientMessage(Component.literal("§a✔ Added reward description line."), false);
					session.stage = WizardStage.REWARD_MENU;
				}

				// === Quest meta ===
				case "quest_desc" -> {
					session.draft.description = raw;
					sp.displayClientMessage(Component.literal("§a✔ Quest description set."), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "quest_name" -> {
					session.draft.name = raw;
					sp.displayClientMessage(Component.literal("§a✔ Quest name set to §f" + raw), false);
					session.stage = WizardStage.REWARD_MENU;
				}
				case "duration_hours" -> {
					// Clamped to 0..336 hours (24 × 14), and the wizard moves on to the
					// confirmation stage.
					long hours = parseLong(raw, 0, 0, 24 * 14);
					session.draft.durationHours = hours;
					sp.displayClientMessage(Component.literal("§a✔ Duration set to §f" + hours + "h"), false);
					session.stage = WizardStage.CONFIRMATION;
				}

				// Not redrawing the menu here; the key is still cleared and the message consumed
				// below.
				default -> {
					// Unknown key: don't reopen the menu
					reopen = false;
				}
			}

		} catch (Exception ex) {
			// Never crash on bad input. Consume event, inform.
			TrainerQuests.getLogger().error("Chat parse error", ex);
			// Non-numeric text, or a number outside the int or long range, ends up here; the key
			// stays pending so the player can type it again.
			sp.displayClientMessage(Component.literal("§cInvalid input. Please try again."), false);
			event.setCanceled(true);
			return;
		}

		// Clear the handled key (a follow-up prompt set above replaces it and is kept)
		if (Objects.equals(session.pendingChatKey, key)) {
			// Cleared only when no case changed it, so a follow-up prompt set inside a case is
			// kept.
			session.pendingChatKey = null;
		}

		// Reopen the current menu UI state if appropriate
		if (reopen) {
			// Redraws whichever stage the handled case selected.
			AdminWizardMenu.openCurrent(session);
		}

		// Consume chat only while wizard waits for input
		event.setCanceled(true);
	}


	// ===== Helpers =====

	private static int parseInt(String s, int def, int min, int max) {
		// Empty input gives def, and text that is not a number throws NumberFormatException.
		// Otherwise the value is clamped, e.g. ("150", 0, 0, 100) gives 100.
		if (s == null || s.isEmpty()) return def;
		int v = Integer.parseInt(s);
		if (v < min) v = min;
		if (v > max) v = max;
		return v;
	}

	/**
	 * Same rules as parseInt, over the long range.
	 */
	private static long parseLong(String s, long def, long min, long max) {
		if (s == null || s.isEmpty()) return def;
		long v = Long.parseLong(s);
		if (v < min) v = min;
		if (v > max) v = max;
		return v;
	}

	private static void fillSixTuple(String csv, Map<String, Integer> out, int lo, int hi) {
		// supports "31,31,31,31,31,31" or partial
		String[] parts = csv.split(",");
		// Positions map to these stat keys in order. "31,,31" sets only hp and def and leaves atk
		// as it was; entries past the sixth are ignored and each value is clamped to lo..hi.
		String[] keys = {"hp","atk","def","spa","spd","spe"};
		for (int i = 0; i < Math.min(parts.length, keys.length); i++) {
			String t = parts[i].trim();
			if (!t.isEmpty()) {
				int v = parseInt(t, 0, lo, hi);
				out.put(keys[i], v);
			}
		}
	}

	/**
	 * Set only when a scan finds entries; otherwise it stays null.
	 */
	private static final AtomicReference<Set<String>> SPECIES_CACHE = new AtomicReference<>();
	/**
	 * Makes the full scan run at most once while the flag stays set, so an empty scan sends every
	 * later check to trySingleLookup.
	 */
	private static volatile boolean SPECIES_SCAN_ATTEMPTED = false;

	private static boolean isValidSpecies(String normalized) {
		// Empty or null names never validate.
		if (normalized == null || normalized.isEmpty()) return false;
		try {
			Set<String> cache = SPECIES_CACHE.get();
			if (cache == null && !SPECIES_SCAN_ATTEMPTED) {
				SPECIES_SCAN_ATTEMPTED = true;
				cache = discoverAllSpecies();
				if (cache != null && !cache.isEmpty()) {
					SPECIES_CACHE.set(cache);
					TrainerQuests.getLogger().info("[Trainerquests] Species registry discovered ({} entries).", cache.size());
				} else {
					TrainerQuests.getLogger().warn("[Trainerquests] Could not enumerate Pixelmon species; falling back to single-lookup validation.");
				}
			}
			if (cache != null && !cache.isEmpty()) {
				return cache.contains(normalized);
			} else {
				// Fallback: try single-lookup APIs
				return trySingleLookup(normalized);
			}
		} catch (Throwable t) {
			// Any Throwable during validation makes the name count as valid.
			TrainerQuests.getLogger().warn("[Trainerquests] Species validation fallback due to {}", t.toString());
			// As a last resort we don't hard-fail the user
			return true;
		}
	}

	private static String normalizeSpeciesKey(String in) {
		// Input is lowercased, the namespace is dropped and separators are removed, e.g.
		// "Pixelmon:Mr-Mime" becomes "mrmime"; scanned names pass through the same step so both
		// sides compare alike.
		String s = in.toLowerCase(Locale.ROOT).trim();
		// strip namespace if provided
		int colon = s.indexOf(':');
		if (colon >= 0) s = s.substring(colon + 1);
		// remove common separators
		s = s.replace("-", "").replace("_", "").replace(" ", "");
		return s;
	}

	// --- Discovery strategies -------------------------------------------------

	private static Set<String> discoverAllSpecies() {
		// All strategies share this set; the first one that yields entries returns it, and an
		// empty result tells isValidSpecies the scan failed.
		Set<String> out = new HashSet<>();

		// 1) Preferred: PixelmonSpecies static registry API (version-dependent)
		try {
			Class<?> reg = Class.forName("com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies");
			boolean found = false;
			for (Method m : reg.getMethods()) {
				// Every public static method without parameters is invoked, and results of any
				// collection-like or array type are merged into out.
				if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
				Object res;
				try {
					if (!m.canAccess(null)) m.setAccessible(true);
					res = m.invoke(null);
				} catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
					continue;
				}
				if (res == null) continue;
				// Iterable/Collection/Stream
				if (res instanceof Iterable<?> it) {
					for (Object e : it) extractSpeciesNameLike(e, out);
					found = true;
				} else if (res instanceof Collection<?> coll) {
					for (Object e : coll) extractSpeciesNameLike(e, out);
					found = true;
				} else if (res instanceof BaseStream<?, ?> stream) {
					Iterator<?> it2 = stream.iterator();
					while (it2.hasNext()) extractSpeciesNameLike(it2.next(), out);
					found = true;
				} else if (m.getReturnType().isArray()) {
					int len = Array.getLength(res);
					for (int i = 0; i < len; i++) extractSpeciesNameLike(Array.get(res, i), out);
					found = true;
				}
			}
			if (found && !out.isEmpty()) {
				TrainerQuests.getLogger().info("[Trainerquests] Species via PixelmonSpecies.*()");
				return out;
			}
		} catch (ClassNotFoundException ignored) { }

		// 2) Species enum .values()
		try {
			Class<?> species = Class.forName("com.pixelmonmod.pixelmon.api.pokemon.species.Species");
			boolean added = false;
			if (species.isEnum()) {
				// Enum constants are read directly when the class is an enum.
				Object[] constants = species.getEnumConstants();
				if (constants != null) {
					for (Object c : constants) extractSpeciesNameLike(c, out);
					added = !out.isEmpty();
				}
			}
			// Fallback: explicit 'values' method
			try {
				// A declared static values() method also covers classes that are not enums.
				Method values = species.getDeclaredMethod("values");
				if (!values.canAccess(null)) values.setAccessible(true);
				Object arr = null;
				try {
					arr = values.invoke(null);
				} catch (IllegalAccessException | InvocationTargetException ignored) { }
				if (arr != null && arr.getClass().isArray()) {
					int len = Array.getLength(arr);
					for (int i = 0; i < len; i++) extractSpeciesNameLike(Array.get(arr, i), out);
					added = true;
				}
			} catch (NoSuchMethodException ignored) { }
			if (added && !out.isEmpty()) {
				TrainerQuests.getLogger().info("[Trainerquests] Species via Species.values()");
				return out;
			}
		} catch (ClassNotFoundException ignored) { }

		// 3) Legacy enum: com.pixelmonmod.pixelmon.enums.Species.values()
		try {
			// Used only when the earlier classes gave no names.
			Class<?> legacy = Class.forName("com.pixelmonmod.pixelmon.enums.Species");
			if (legacy.isEnum()) {
				Object[] constants = legacy.getEnumConstants();
				if (constants != null) {
					for (Object c : constants) extractSpeciesNameLike(c, out);
				}
			}
			if (!out.isEmpty()) {
				TrainerQuests.getLogger().info("[Trainerquests] Species via legacy enum");
				return out;
			}
		} catch (ClassNotFoundException ignored) { }

		// Nothing discovered
		return out;
	}

	/**
	 * Tries getName, getSpeciesName and getBaseName in turn, then the enum constant name, then the
	 * key's getName or toString, and finally the object's own toString. Whichever result comes
	 * first is normalized before it is added.
	 */
	private static void extractSpeciesNameLike(Object obj, Set<String> out) {
		if (obj == null) return;
		// Try common accessors that might yield a "species id" or registered name
		String name = invokeStringNoArg(obj, "getName");
		if (name == null) name = invokeStringNoArg(obj, "getSpeciesName");
		if (name == null) name = invokeStringNoArg(obj, "getBaseName");
		if (name == null && obj instanceof Enum<?> e) {
			name = e.name();
		}
		if (name == null) {
			// Some APIs return a key/resource like ResourceLocation
			Object key = invokeObjNoArg(obj, "getKey");
			if (key != null) {
				String kname = invokeStringNoArg(key, "getName");
				if (kname == null) kname = key.toString();
				name = kname;
			}
		}
		if (name == null) name = obj.toString();
		if (name != null) out.add(normalizeSpeciesKey(name));
	}

	private static String invokeStringNoArg(Object target, String method) {
		try {
			// getMethod finds only public methods, inherited ones included; any failure returns
			// null so the caller tries its next accessor.
			Method m = target.getClass().getMethod(method);
			if (!m.canAccess(target)) m.setAccessible(true);
			Object res = m.invoke(target);
			return res != null ? res.toString() : null;
		} catch (Throwable ignored) { }
		return null;
	}

	/**
	 * Same lookup as invokeStringNoArg but returns the raw result.
	 */
	private static Object invokeObjNoArg(Object target, String method) {
		try {
			Method m = target.getClass().getMethod(method);
			if (!m.canAccess(target)) m.setAccessible(true);
			return m.invoke(target);
		} catch (Throwable ignored) { }
		return null;
	}

	/**
	 * Tries three groups of lookup methods in order; the first that returns a usable result
	 * accepts the key, and if none does the key is rejected.
	 */
	private static boolean trySingleLookup(String key) {
		// Lookups use the canonical internal form key (lowercase, stripped)

		// 1) PixelmonSpecies.* (static)
		try {
			Class<?> reg = Class.forName("com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies");
			for (Method m : reg.getMethods()) {
				// Only static methods that take a single String are tried.
				if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
				if (m.getParameterTypes()[0] != String.class) continue;
				try {
					if (!m.canAccess(null)) m.setAccessible(true);
					Object got = m.invoke(null, key);
					// isFalsy makes an empty Optional, false or an empty string count as a miss.
					if (got != null && !isFalsy(got)) {
						TrainerQuests.getLogger().info("[Trainerquests] Species validated via PixelmonSpecies#{}(\"{}\")", m.getName(), key);
						return true;
					}
				} catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) { }
			}
		} catch (ClassNotFoundException ignored) { }

		// 2) Species (static) get/byName(String)/valueOf
		try {
			Class<?> species = Class.forName("com.pixelmonmod.pixelmon.api.pokemon.species.Species");
			// Names are tried in this order; a missing method or a thrown exception moves on to
			// the next one.
			String[] names = {"byName", "get", "parse", "of", "from", "fromName", "getAny", "valueOf"};
			for (String mn : names) {
				try {
					Method m = species.getMethod(mn, String.class);
					if (!m.canAccess(null)) m.setAccessible(true);
					Object got = m.invoke(null, key);
					if (got != null && !isFalsy(got)) {
						TrainerQuests.getLogger().info("[Trainerquests] Species validated via Species#{}(\"{}\")", mn, key);
						return true;
					}
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException ignored) { }
			}
		} catch (ClassNotFoundException ignored) { }

		// 3) PokemonSpec/PokemonSpecification parsers (heuristic)
		String[] parsers = {
				"com.pixelmonmod.pixelmon.api.pokemon.PokemonSpec",
				"com.pixelmonmod.pixelmon.api.pokemon.PokemonSpecification"
		};
		// For these parsers any non-null result accepts the key; isFalsy is not applied.
		String[] parseMethods = {"from", "parse", "of", "create", "fromString"};
		for (String clsName : parsers) {
			try {
				Class<?> c = Class.forName(clsName);
				for (String pm : parseMethods) {
					try {
						Method m = c.getMethod(pm, String.class);
						if (!m.canAccess(null)) m.setAccessible(true);
						Object spec = m.invoke(null, key);
						if (spec != null) {
							TrainerQuests.getLogger().info("[Trainerquests] Species validated via {}#{}(\"{}\")", clsName, pm, key);
							return true;
						}
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException ignored) { }
				}
			} catch (ClassNotFoundException ignored) { }
		}

		// No lookup API accepted the key
		return false;
	}

	/**
	 * Optional.empty(), Boolean.FALSE and "" give true; any other non-null object gives false.
	 */
	private static boolean isFalsy(Object o) {
		if (o instanceof Optional<?> opt) return !opt.isPresent();
		if (o instanceof Boolean b) return !b;
		if (o instanceof CharSequence cs) return cs.isEmpty();
		// Any other non-null object is treated as truthy
		return false;
	}

	// ===== Persist =====

	public static void finalizeAndSave(AdminWizardSession s) {
		// The current epoch milliseconds are passed to toQuest as its time argument.
		long now = Instant.now().toEpochMilli();
		TrainerQuestsConfig cfg = TrainerQuests.getConfig();

		// The draft is turned into a quest with the admin's UUID, the time and the default and
		// maximum duration hours from config.
		Quest q = s.draft.toQuest(
				s.player.getUUID(),
				now,
				cfg.questDurationHoursDefault,
				cfg.questDurationHoursMax
		);

		TrainerQuests.getAdminRepo().save(q);
		// Flushed right after saving, before the webhook call and the chat confirmation.
		TrainerQuests.getAdminRepo().flush();

		if (s.player instanceof ServerPlayer sp) {
			// Passes the quest's currency pool, zero for the second amount and the pokemon reward
			// list stored in the rewards.
			WebhookEvents.adminQuestPosted(
					sp,
					q,
					q.rewards.currency,   // total currency pool
					0L,
					q.rewards.pokemon     // list of pokemon rewards stored in Rewards
			);
		}


		s.player.displayClientMessage(
				Component.literal("§a[Trainerquests] Admin quest created: §f" + q.name + " §7(" + q.id + ")"),
				false
		);

		// Closing removes the session, so the chat handler no longer intercepts this player's
		// messages.
		close(s.playerId);
	}
}
