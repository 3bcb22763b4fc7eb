// Stand-in for Pixelmon's StorageProxy (the real mod can't be had here): each player's party and PC, kept on disk.
//
// From the host:
//   pokegive: ParseAttempt<PokemonSpecification> a = PokemonSpecificationProxy.create(spec);
//             if (!a.wasSuccess()) print(a.getError()); else StorageProxy.getPartyNow(player).add(a.get().create());
//             (add fills the party, then the PC; false only when both are full)
//   party:    PlayerPartyStorage party = StorageProxy.getPartyNow(player); party.get(0..5), null for an empty slot
//   pc:       StorageProxy.getPCForPlayerNow(player).getAll(): each Pokémon's getPosition() says box and slot
//   Pokemon.toString() is a one-line summary (species, level, nature, gender, form, palette, shiny, ball, growth, OT,
//   IVs, EVs); each getter is there too.
//   stop:     StorageProxy.saveAll() writes every loaded party/PC (and bank account) to <world>/pokemon/<uuid>.dat.
// Stores load on first access from the current server's world folder; with no server they live in memory only.
// A store loaded under another server instance is saved and reloaded, so in-process tests can boot again.
package com.pixelmonmod.pixelmon.api.storage;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageProxy {
    private static final Logger LOGGER = LogManager.getLogger("Pixelmon");
    private static final Map<UUID, Store> STORES = new HashMap<>();

    private static final class Store {
        MinecraftServer server;
        Path file;
        PlayerPartyStorage party;
        PCStorage pc;
    }

    private StorageProxy() {}

    /** Already completed. */
    public static CompletableFuture<PlayerPartyStorage> getParty(ServerPlayer player) {
        return CompletableFuture.completedFuture(getPartyNow(player));
    }

    public static PlayerPartyStorage getPartyNow(ServerPlayer player) { return getPartyNow(player.getUUID()); }

    public static synchronized PlayerPartyStorage getPartyNow(UUID player) { return store(player).party; }

    /** The player's PC (pcUuid is ignored: a player has one PC). Already completed. */
    public static CompletableFuture<PCStorage> getPC(ServerPlayer player, UUID pcUuid) {
        return CompletableFuture.completedFuture(getPCForPlayerNow(player));
    }

    public static PCStorage getPCForPlayerNow(ServerPlayer player) { return getPCForPlayerNow(player.getUUID()); }

    public static synchronized PCStorage getPCForPlayerNow(UUID player) { return store(player).pc; }

    /** Writes every loaded party and PC, and every bank account. */
    public static synchronized void saveAll() {
        for (Map.Entry<UUID, Store> e : STORES.entrySet()) save(e.getKey(), e.getValue());
        BankAccountProxy.saveAll();
    }

    /** The folder <world>/SUB of the running server, or null when there is none. */
    public static Path dataDir(MinecraftServer server, String sub) {
        return server == null ? null : server.getWorldPath(LevelResource.ROOT).resolve(sub);
    }

    /** Gives a Pokémon with no original trainer this player as one (name from the online player or profile cache). */
    static void claim(Pokemon pokemon, UUID owner) {
        if (pokemon.getOriginalTrainerUUID() != null) return;
        String name = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            name = p != null ? p.getScoreboardName() : server.getProfileCache().get(owner).map(GameProfile::getName).orElse(null);
        }
        pokemon.setOriginalTrainer(owner, name);
    }

    private static Store store(UUID player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Store s = STORES.get(player);
        if (s != null && s.server == server) return s;
        if (s != null) save(player, s);
        s = new Store();
        s.server = server;
        Path dir = dataDir(server, "pokemon");
        s.file = dir == null ? null : dir.resolve(player + ".dat");
        s.party = new PlayerPartyStorage(player);
        s.pc = new PCStorage(player);
        if (s.file != null && Files.exists(s.file)) load(s);
        STORES.put(player, s);
        return s;
    }

    private static void load(Store s) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(s.file)))) {
            CompoundTag root = NbtIo.read(in);
            if (root.getInt("Boxes") > s.pc.getBoxCount()) s.pc = new PCStorage(s.party.getPlayerUUID(), root.getInt("Boxes"));
            ListTag party = root.getList("Party", Tag.TAG_COMPOUND);
            for (int i = 0; i < party.size(); i++) {
                Pokemon p = PokemonFactory.create(party.getCompound(i), RegistryAccess.EMPTY);
                if (p != null) s.party.set(party.getCompound(i).getInt("Slot"), p);
            }
            ListTag pc = root.getList("PC", Tag.TAG_COMPOUND);
            for (int i = 0; i < pc.size(); i++) {
                Pokemon p = PokemonFactory.create(pc.getCompound(i), RegistryAccess.EMPTY);
                if (p != null) s.pc.set(pc.getCompound(i).getInt("Box"), pc.getCompound(i).getInt("Slot"), p);
            }
            s.party.setHasChanged(false);
            s.pc.setHasChanged(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read Pokémon storage {}", s.file, e);
        }
    }

    private static void save(UUID player, Store s) {
        if (s.file == null) return;
        CompoundTag root = new CompoundTag();
        root.putInt("Boxes", s.pc.getBoxCount());
        ListTag party = new ListTag();
        for (int i = 0; i < PlayerPartyStorage.SIZE; i++) {
            Pokemon p = s.party.get(i);
            if (p == null) continue;
            CompoundTag t = p.writeToNBT(new CompoundTag(), RegistryAccess.EMPTY);
            t.putInt("Slot", i);
            party.add(t);
        }
        root.put("Party", party);
        ListTag pc = new ListTag();
        for (int b = 0; b < s.pc.getBoxCount(); b++) {
            for (int i = 0; i < PCBox.SIZE; i++) {
                Pokemon p = s.pc.get(b, i);
                if (p == null) continue;
                CompoundTag t = p.writeToNBT(new CompoundTag(), RegistryAccess.EMPTY);
                t.putInt("Box", b);
                t.putInt("Slot", i);
                pc.add(t);
            }
        }
        root.put("PC", pc);
        try {
            Files.createDirectories(s.file.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(s.file)))) {
                NbtIo.write(root, out);
            }
            s.party.setHasChanged(false);
            s.pc.setHasChanged(false);
        } catch (IOException e) {
            LOGGER.error("Could not save Pokémon storage of {}", player, e);
        }
    }
}
