// Stand-in for Minecraft's CommandSourceStack (the real game can't be had here): who runs a command
// (a player or the console), with which permission level, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable private final ServerPlayer player;
    private final String textName;
    private final int permissionLevel;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, String textName, int permissionLevel) {
        this(server, player, textName, permissionLevel, false);
    }

    private CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, String textName, int permissionLevel, boolean silent) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    /**
     * Minecraft's source can hold any entity, such as a mob under /execute; here it is only the
     * player or null.
     */
    public @Nullable Entity getEntity() { return player; }
    public @Nullable ServerPlayer getPlayer() { return player; }
    public String getTextName() { return textName; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw CommandSyntaxException.create("A player is required to run this command here");
        return player;
    }

    public CommandSourceStack withPermission(int level) {
        return level == permissionLevel ? this : new CommandSourceStack(server, player, textName, level, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return silent ? this : new CommandSourceStack(server, player, textName, permissionLevel, true);
    }

    /** Tells the source; with broadcast, also tells the other ops "[Name: message]" and logs it on the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        if (silent) return;
        Component c = message.get();
        sendSystemMessage(c);
        // Minecraft echoes to operators only under the sendCommandFeedback game rule and logs to
        // the console only under logAdminCommands; no game rule is checked here.
        if (!broadcast) return;
        Component admin = Component.literal("[" + textName + ": ").append(c).append("]").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != player && server.getPlayerList().getOpLevel(p.getGameProfile().getName()) > 0) p.sendSystemMessage(admin);
        }
        if (player != null) server.print(admin.getString());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else server.print(message.getString());
    }
}
