/*
 * Registers the admin command "/tq userinfo <user>", which turns the argument into a player UUID
 * and prints that player's rank and quest statistics to the sender. The command lambda tries three
 * sources for the UUID in turn: an online player with that name, the input read as a UUID, and the
 * server's profile cache. If none of them gives a UUID, the command stops with a failure message.
 * Once a UUID is found, it reads the quest progress store and the rank store and sends seven
 * colored chat lines. Access is gated by hasPermission, which checks a NeoForge permission node
 * for players and otherwise falls back to operator level 4.
 */
package me.spin.trainerquests.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class TQUserInfoCommand {

    private TQUserInfoCommand() {}

    /**
     * Boolean node tq:userinfo, whose default resolver grants it to players at operator level 4; a
     * permission handler may answer differently.
     */
    private static final PermissionNode<Boolean> TQ_USERINFO = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("tq", "userinfo"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    /**
     * Registering a "tq" literal merges with other registrations of the same literal in Brigadier,
     * so this adds the userinfo branch beside them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tq")
                .then(Commands.literal("userinfo")
                        .requires(TQUserInfoCommand::hasPermission)
                        .then(Commands.argument("user", StringArgumentType.string())
                                .executes(ctx -> {
                                    String input = StringArgumentType.getString(ctx, "user");
                                    CommandSourceStack src = ctx.getSource();

                                    MinecraftServer server = src.getServer();
                                    UUID uuid = null;

                                    // An exact online name is tried first, which needs neither a
                                    // UUID parse nor a cache lookup.
                                    ServerPlayer online = server.getPlayerList().getPlayerByName(input);
                                    if (online != null) {
                                        uuid = online.getUUID();
                                    }

                                    // Not online: the input is read as a UUID if it parses.
                                    // Otherwise it is taken as a name and looked up in the
                                    // server's profile cache, which gives the player's real UUID
                                    // if they have joined before.
                                    if (uuid == null) {
                                        try {
                                            uuid = UUID.fromString(input);
                                        } catch (IllegalArgumentException ignored) {
                                            // Not a UUID: the profile cache's UUID for this name, or null
                                            uuid = server.getProfileCache().get(input).map(GameProfile::getId).orElse(null);
                                        }
                                    }

                                    // Reached when the input is not an online name, not a parsable
                                    // UUID and not in the profile cache; returning 0 marks the
                                    // command as unsuccessful.
                                    if (uuid == null) {
                                        src.sendFailure(Component.literal("§cCould not resolve user: " + input));
                                        return 0;
                                    }

                                    // The UUID may come from a bare parse, so it need not belong
                                    // to a player the server has seen.
                                    var d = PlayerQuestProgressStore.get(uuid);
                                    String rankName = PlayerRankStore.getRankName(uuid);
                                    // Zero or a negative timestamp is shown as "Never"; a positive
                                    // value is read as epoch milliseconds and printed in the
                                    // server's default time zone as a local date-time with no
                                    // zone, so for example 0 gives "Never".
                                    String last = d.lastCompletionTime > 0
                                            ? Instant.ofEpochMilli(d.lastCompletionTime).atZone(ZoneId.systemDefault()).toLocalDateTime().toString()
                                            : "Never";

                                    // Each line is sent with broadcast off, so other operators are
                                    // not told; the player line echoes the raw input, so a typed
                                    // UUID appears as that UUID rather than a name.
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#12c2e9:#c471ed==========[ User Info ]==========") ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#36d1dc:#5b86e5◆ Player: &#C621E5:#7D7CF9:b" + input) ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#f7971e:#ffd200◆ Rank: " + rankName) ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#ff512f:#dd2476◆ Attempts: " + d.totalAttempts) ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#56ab2f:#a8e063◆ Completions: " + d.totalCompletions) ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#FFB75E:#ED8F03◆ Last Completion: " + last) ,false);
                                    src.sendSuccess(() -> ColorTranslator.translateToComponent("&#12c2e9:#c471ed===================================") ,false);

                                    // Returning 1 tells Brigadier the command succeeded.
                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * For a player, PermissionAPI asks the permission handler about the node, and if the node was
     * never registered the lookup throws and operator level 4 decides instead. For a source that
     * is not a player, such as the console, getPlayerOrException throws, so only level 4 is
     * checked.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_USERINFO);
            } catch (UnregisteredPermissionException ignored) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
