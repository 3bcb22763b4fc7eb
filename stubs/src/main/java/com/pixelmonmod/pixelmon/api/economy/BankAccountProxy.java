// Stand-in for Pixelmon's BankAccountProxy (the real mod can't be had here): bank accounts per player UUID.
//
// From the host: money N -> BankAccountProxy.getBankAccountNow(player).add(new BigDecimal(N));
//                bal     -> getBankAccountNow(player).getBalance().toPlainString().
// Accounts start at 0, load on first access from <world>/bank/<uuid>.dat and are written there on every change
// (and by StorageProxy.saveAll). Offline players work by UUID.
package com.pixelmonmod.pixelmon.api.economy;

import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import java.io.*;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BankAccountProxy {
    private static final Logger LOGGER = LogManager.getLogger("Pixelmon");
    private static final Map<UUID, Entry> ACCOUNTS = new HashMap<>();

    private record Entry(MinecraftServer server, Path file, BankAccount account) {}

    private BankAccountProxy() {}

    /**
     * Fixed true in this stub, whereas Pixelmon's version reports whether a bank account manager
     * has been set.
     */
    public static boolean hasImplementation() { return true; }

    public static BankAccount getBankAccountNow(ServerPlayer player) { return getBankAccountNow(player.getUUID()); }

    public static synchronized BankAccount getBankAccountNow(UUID player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Entry e = ACCOUNTS.get(player);
        if (e != null && e.server == server) return e.account;
        if (e != null) save(e);
        Path dir = StorageProxy.dataDir(server, "bank");
        Path file = dir == null ? null : dir.resolve(player + ".dat");
        BigDecimal balance = BigDecimal.ZERO;
        if (file != null && Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                balance = new BigDecimal(NbtIo.read(in).getString("Balance"));
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Could not read bank account {}", file, ex);
            }
        }
        Entry[] self = new Entry[1];
        BankAccount account = new BankAccount(player, balance, () -> save(self[0]));
        self[0] = new Entry(server, file, account);
        ACCOUNTS.put(player, self[0]);
        return account;
    }

    /** Already completed. */
    public static CompletableFuture<BankAccount> getBankAccount(ServerPlayer player) {
        return CompletableFuture.completedFuture(getBankAccountNow(player));
    }

    public static CompletableFuture<BankAccount> getBankAccount(UUID player) {
        return CompletableFuture.completedFuture(getBankAccountNow(player));
    }

    public static synchronized void saveAll() {
        for (Entry e : ACCOUNTS.values()) save(e);
    }

    private static synchronized void save(Entry e) {
        if (e == null || e.file == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("Balance", e.account.getBalance().toPlainString());
        try {
            Files.createDirectories(e.file.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(e.file)))) {
                NbtIo.write(tag, out);
            }
        } catch (IOException ex) {
            LOGGER.error("Could not save bank account {}", e.file, ex);
        }
    }
}
