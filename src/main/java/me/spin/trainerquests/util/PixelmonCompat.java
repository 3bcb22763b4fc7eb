/*
 * Wraps Pixelmon calls so that quest code gets plain results: species names are checked by parsing
 * and building a Pokemon, with answers remembered per name, and the player's party is read,
 * emptied slot by slot or added to through reflective calls on Pixelmon's storage proxy. Pokemon
 * go to and from NBT with the running server's registries, or an empty registry set when no server
 * is running. On the client, sprite files are found by probing candidate resource paths. Nature
 * ids come from whichever nature enum class loads, else a fixed list. Failures are caught and
 * logged or swallowed, becoming false, null, empty lists or empty tags.
 */
package me.spin.trainerquests.util;

import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * PixelmonCompat - compatibility layer for Pixelmon helpers.
 * <p>
 * Provides:
 * * Validation of species names (using {@link PokemonSpecificationProxy})
 * * Safe access to a player's party via {@code StorageProxy} (reflection)
 * * Serialization/deserialization hooks for Pixelmon NBT
 * * Helpers for sprite resource lookup and nature enumeration
 */

public final class PixelmonCompat {
	private PixelmonCompat() {
	}
	
	/**
	 * Both sets are keyed by the trimmed, lowercased input and are concurrent, so lookups from
	 * several threads are allowed; once a key is in either set the parser is not asked about it
	 * again while the class stays loaded.
	 */
	private static final Set<String> POS_CACHE = ConcurrentHashMap.newKeySet();
	private static final Set<String> NEG_CACHE = ConcurrentHashMap.newKeySet();
	
	/**
	 * Checks if a species name is valid by attempting to parse it via {@link PokemonSpecificationProxy}.
	 */
	public static boolean isValidSpecies(String input) {
		if (input == null) return false;
		String raw = input.trim();
		if (raw.isEmpty()) return false;
		
		// For example "  Mr Mime " becomes the key "mr mime", so any casing of the same name
		// shares one cache entry.
		final String cacheKey = raw.toLowerCase(Locale.ROOT);
		if (POS_CACHE.contains(cacheKey)) return true;
		if (NEG_CACHE.contains(cacheKey)) return false;
		
		// For "Mr Mime" the six candidates, in order, are "Mr Mime", "mr mime", "mr-mime",
		// "mr_mime", "species:mr mime" and "species:mr-mime"; the first one that both parses and
		// builds a Pokemon with a species wins.
		List<String> candidates = new ArrayList<>(6);
		candidates.add(raw);
		candidates.add(raw.toLowerCase(Locale.ROOT));
		candidates.add(raw.replace(' ', '-').toLowerCase(Locale.ROOT));
		candidates.add(raw.replace(' ', '_').toLowerCase(Locale.ROOT));
		candidates.add("species:" + raw.toLowerCase(Locale.ROOT));
		candidates.add("species:" + raw.replace(' ', '-').toLowerCase(Locale.ROOT));
		
		for (String specStr : candidates) {
			try {
				ParseAttempt<PokemonSpecification> proxy = PokemonSpecificationProxy.create(specStr);
				if (!proxy.wasSuccess()) {
					continue;
				}
				// A successful parse alone is not enough: the spec must also create a Pokemon with
				// a non-null species, and an exception in either step just moves on to the next
				// candidate.
				Pokemon mon = proxy.get().create();
				if (mon != null && mon.getSpecies() != null) {
					POS_CACHE.add(cacheKey);
					return true;
				}
			} catch (Throwable ignored) {
			}
		}
		// A name is cached as invalid only after all six candidates have failed.
		NEG_CACHE.add(cacheKey);
		return false;
	}
	
	/**
	 * Returns the player's Pixelmon party.
	 */
	public static List<Object> getParty(ServerPlayer sp) {
		// The proxy's getParty is static, so it is invoked with a null receiver, and size and get
		// are looked up on the party's runtime class.
		try {
			Class<?> storageProxy = Class.forName("com.pixelmonmod.pixelmon.api.storage.StorageProxy");
			Method getParty = storageProxy.getMethod("getParty", ServerPlayer.class);
			Object party = getParty.invoke(null, sp);
			int size = (Integer) party.getClass().getMethod("size").invoke(party);
			List<Object> out = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				Object pkm = party.getClass().getMethod("get", int.class).invoke(party, i);
				// Empty slots are skipped, so list positions need not match party slots: a party
				// of [A, empty, B] comes back as [A, B].
				if (pkm != null) out.add(pkm);
			}
			return out;
		} catch (Throwable t) {
			// Callers get a new empty list on any failure, which looks the same as an empty party.
			TrainerQuests.getLogger().error("[TQ] Unable to read Pixelmon party: {}", t.toString());
			return new ArrayList<>();
		}
	}
	
	/**
	 * Removes a Pokemon from a player's party reflectively
	 * @return The removed Pokemon, or null if empty/fail.
	 */
	public static Object removePartyPokemon(ServerPlayer sp, int slot) {
		try {
			Class<?> storageProxy = Class.forName("com.pixelmonmod.pixelmon.api.storage.StorageProxy");
			Object party = storageProxy.getMethod("getParty", ServerPlayer.class).invoke(null, sp);
			
			Method get = party.getClass().getMethod("get", int.class);
			Method set = party.getClass().getMethod("set", int.class, Object.class);
			
			Object current = get.invoke(party, slot);
			// A null result means either an empty slot or a failed reflective call; callers cannot
			// tell the two apart.
			if (current == null) return null;
			// The occupant is read before the slot is cleared, so the returned object is exactly
			// the one taken out.
			set.invoke(party, slot, (Object) null);
			return current;
		} catch (Throwable t) {
			TrainerQuests.getLogger().error("[TQ] removePartyPokemon failed: {}", t.toString());
			return null;
		}
	}
	
	/**
	 * Adds a Pokemon to a player's party reflectively
	 */
	public static boolean givePokemon(ServerPlayer sp, Object pokemon) {
		if (pokemon == null) return false;
		try {
			Class<?> storageProxy = Class.forName("com.pixelmonmod.pixelmon.api.storage.StorageProxy");
			Object party = storageProxy.getMethod("getParty", ServerPlayer.class).invoke(null, sp);
			
			// Class.getMethod matches parameter types exactly, so add must be declared with the
			// Pokemon's exact runtime class.
			Method add = party.getClass().getMethod("add", pokemon.getClass());
			Object ok = add.invoke(party, pokemon);
			
			// Any result that is not a Boolean, including null from a void method, counts as
			// success; only Boolean false means failure.
			return !(ok instanceof Boolean) || ((Boolean) ok);
		} catch (Throwable t) {
			TrainerQuests.getLogger().error("[TQ] givePokemon failed: {}", t.toString());
			return false;
		}
	}
	
	/**
	 * Serializes ONLY the Pixelmon-specific data (no custom wrapper keys).
	 */
	public static CompoundTag serializePokemon(Pokemon p) {
		CompoundTag tag = new CompoundTag();
		try {
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			// With no running server, RegistryAccess.EMPTY is used instead of live registries; on
			// failure the tag holds whatever was written before the throw.
			RegistryAccess.Frozen registries = (server != null) ? server.registryAccess() : RegistryAccess.EMPTY;
			p.writeToNBT(tag, registries);
		} catch (Throwable t) {
			TrainerQuests.getLogger().error("[TQ] serializePokemon failed", t);
		}
		return tag;
	}
	
	/**
	 * Rebuilds a Pokemon directly from Pixelmon NBT
	 */
	public static Pokemon deserializePokemon(CompoundTag tag) {
		try {
			// The species is read first because a Pokemon of that species must exist before
			// readFromNBT fills in the rest; an unknown name returns null without reading anything
			// else.
			String speciesName = tag.getString("Species");
			Optional<Species> opt = PixelmonSpecies.fromName(speciesName).getValue();
			if (opt.isEmpty()) return null;
			
			Pokemon pkm = PokemonFactory.create(opt.get());
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			RegistryAccess.Frozen registries = (server != null) ? server.registryAccess() : RegistryAccess.EMPTY;
			
			pkm.readFromNBT(tag, registries);
			return pkm;
		} catch (Throwable t) {
			TrainerQuests.getLogger().error("[TQ] deserializePokemon failed", t);
			return null;
		}
	}
	
	/**
	 * Searches for a valid Pixelmon sprite ResourceLocation
	 */
	public static ResourceLocation findSpriteResource(String species, String form, String palette) {
		try {
			// Sprites exist only on the client, so this needs the client instance and its resource
			// manager; where these are absent, or the client class cannot be used, the result is
			// null.
			if (Minecraft.getInstance() == null || Minecraft.getInstance().getResourceManager() == null) {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
		
		final String s = norm(species);
		final String f = normOpt(form);
		final String p = normOpt(palette);
		final String base = "pixelmon:sprites/pokemon/";
		// Example: species "Mr Mime", form "Galarian", palette null gives s="mr-mime",
		// f="galarian", p="", so "pixelmon:sprites/pokemon/mr-mime.png" is tried first, then
		// "mr-mime-galarian.png"; because the bare species path comes first, it wins whenever it
		// exists.
		final String[] paths = new String[]{base + s + ".png", base + s + "-" + f + ".png", base + s + "-" + p + ".png", base + s + "-" + f + "-" + p + ".png", base + s + "_" + f + ".png", base + s + "_" + p + ".png", base + s + "_" + f + "_" + p + ".png"};
		
		for (String path : paths) {
			ResourceLocation rl = safeRL(path);
			if (rl == null) continue;
			try {
				Optional<Resource> optRes = Minecraft.getInstance().getResourceManager().getResource(rl);
				if (optRes.isPresent()) return rl;
			} catch (Throwable ignored) {
			}
		}
		return null;
	}
	
	private static ResourceLocation safeRL(String full) {
		try {
			// The split is at the first colon; an index of 0 or less rejects strings with no
			// namespace, and characters that ResourceLocation refuses make it throw, which also
			// gives null.
			int i = full.indexOf(':');
			if (i <= 0) return null;
			String ns = full.substring(0, i);
			String p = full.substring(i + 1);
			return ResourceLocation.fromNamespaceAndPath(ns, p);
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	private static String norm(String s) {
		if (s == null) return "";
		String k = s.trim().toLowerCase(Locale.ROOT);
		// Removes the same "species:" prefix that isValidSpecies adds, and turns spaces into
		// hyphens to match sprite file names.
		if (k.startsWith("species:")) k = k.substring("species:".length());
		return k.replace(' ', '-');
	}
	
	private static String normOpt(String s) {
		if (s == null) return "";
		String k = s.trim().toLowerCase(Locale.ROOT);
		// "any", "base" and "none" mean no specific form or palette, so they become the empty
		// string.
		return (k.equals("any") || k.equals("base") || k.equals("none")) ? "" : k.replace(' ', '-');
	}
	
	/**
	 * Returns the full list of Pixelmon Nature IDs (lowercased names).
	 */
	public static List<String> getAllNatureIds() {
		List<String> out = new ArrayList<>();
		try {
			// Each constant's toString is lowercased; the first class that loads and is an enum
			// wins, while a class that is not an enum gives null constants and falls through to
			// the next source.
			Class<?> natureCls = Class.forName("com.pixelmonmod.pixelmon.api.pokemon.stats.Nature");
			Object[] constants = natureCls.getEnumConstants();
			if (constants != null) {
				for (Object c : constants) {
					out.add(c.toString().toLowerCase(Locale.ROOT));
				}
				return out;
			}
		} catch (Throwable ignored) {
		}
		
		try {
			Class<?> enumNature = Class.forName("com.pixelmonmod.pixelmon.enums.EnumNature");
			Object[] constants = enumNature.getEnumConstants();
			if (constants != null) {
				for (Object c : constants) {
					out.add(c.toString().toLowerCase(Locale.ROOT));
				}
				return out;
			}
		} catch (Throwable ignored) {
		}
		
		// Reached only when neither enum class could be loaded as an enum.
		TrainerQuests.getLogger().warn("[Trainerquests] Could not reflect Pixelmon Nature enum; using fallback list.");
		final String[] fallback = new String[]{"adamant", "modest", "timid", "jolly", "bold", "calm", "careful", "impish", "naive", "hasty", "rash", "quiet", "brave", "relaxed", "sassy", "hardy", "docile", "serious", "bashful", "quirky", "gentle", "lonely", "naughty", "lax", "mild"};
		Collections.addAll(out, fallback);
		return out;
	}
	
	// === reflection helpers ===
	
	private static Method findMethod(Class<?> c, Object... candidates) {
		// candidates encoded as [name1, paramClass1, name2, paramClass2, ...] OR [name1, null, name2, null...]
		for (int i = 0; i + 1 < candidates.length; ) {
			String name = (String) candidates[i];
			Object type = candidates[i + 1];
			try {
				if (type instanceof Class) {
					Method m = c.getMethod(name, (Class<?>) type);
					if (!m.canAccess(null)) m.setAccessible(true);
					return m;
				} else {
					Method m = c.getMethod(name);
					if (!m.canAccess(null)) m.setAccessible(true);
					return m;
				}
			} catch (Throwable ignored) {
			}
			i += 2;
		}
		return null;
	}
	
	private static Method findStatic(Class<?> c, String... names) {
		for (String n : names) {
			try {
				Method m = c.getMethod(n, CompoundTag.class);
				if (Modifier.isStatic(m.getModifiers())) {
					if (!m.canAccess(null)) m.setAccessible(true);
					return m;
				}
			} catch (Throwable ignored) {
			}
		}
		return null;
	}
}
