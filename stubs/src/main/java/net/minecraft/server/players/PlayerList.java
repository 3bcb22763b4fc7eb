// Stand-in for Minecraft's PlayerList (the real game can't be had here): who is online and who is op.
package net.minecraft.server.players;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** A copy of the online players, in join order. */
    public synchronized List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    public synchronized @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public synchronized @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs a player in (and remembers the profile in the server's cache). */
    public synchronized void add(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) throw new IllegalStateException(player.getScoreboardName() + " is already online");
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
    }

    /** Logs a player out, closing any open menu first. */
    public void remove(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        synchronized (this) {
            players.remove(player);
        }
    }

    public synchronized void setOpLevel(String name, int level) {
        if (level <= 0) opLevels.remove(name.toLowerCase(Locale.ROOT));
        else opLevels.put(name.toLowerCase(Locale.ROOT), level);
    }

    public synchronized int getOpLevel(String name) { return opLevels.getOrDefault(name.toLowerCase(Locale.ROOT), 0); }

    /** Shows a message on the console and to every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.print(message.getString());
        for (ServerPlayer p : getPlayers()) p.displayClientMessage(message, overlay);
    }
}
