/*
 * Registers a create subcommand that starts the quest-creation wizard for a player and opens its
 * current menu page. The same builder is attached under three roots, quest, tq and trainerquests,
 * so each spelling runs the same handler behind the same tq.create permission check.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.spin.trainerquests.gui.PlayerWizardMenu;
import me.spin.trainerquests.player.PlayerWizardManager;
import me.spin.trainerquests.player.PlayerWizardSession;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class PlayerQuestCommand {

    private PlayerQuestCommand() {}

    private static final PermissionNode<Boolean> TQ_CREATE =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("tq", "create"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> player.hasPermissions(4)
            );

    /**
     * then() builds the argument into a node, so each root gets its own node from createSub, with
     * the same requirement and handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // shared builder
        LiteralArgumentBuilder<CommandSourceStack> createSub =
                Commands.literal("create")
                        .requires(PlayerQuestCommand::hasPermission)
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Only a ServerPlayer entity can run this; the console and command
                            // blocks receive the Players only failure.
                            if (src.getEntity() instanceof ServerPlayer sp) {
                                PlayerWizardSession s = PlayerWizardManager.start(sp);
                                // A null result means no session was made, so no menu is opened
                                // and 0 is returned.
                                if (s == null) {
                                    sp.displayClientMessage(Component.literal("§c✖ Could not start quest wizard."), false);
                                    return 0;
                                }
                                PlayerWizardMenu.openCurrent(s);
                                sp.displayClientMessage(Component.literal("§a✔ Quest creation started."), false);
                                return 1;
                            }
                            src.sendFailure(Component.literal("§cPlayers only."));
                            return 0;
                        });

        // Register roots: /quest create, /tq create, /trainerquests create
        var questRoot = Commands.literal("quest").then(createSub);
        var tqRoot    = Commands.literal("tq").then(createSub);
        var trainerRoot = Commands.literal("trainerquests").then(createSub);

        dispatcher.register(questRoot);
        dispatcher.register(tqRoot);
        dispatcher.register(trainerRoot);
    }

    /**
     * Players resolve tq.create through the permission API. When the node is unregistered or the
     * source is not a player, op level 4 is required instead.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_CREATE);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
