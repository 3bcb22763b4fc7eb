/*
 * Adds "/tq webhook reload", which rereads the webhook configuration and swaps it into the two
 * places that hold it: the mod instance and the static field on WebhookEvents. The reload runs
 * inside the command callback. A failure is logged with its stack trace while the sender gets a
 * short error. hasPermission gates the whole webhook branch on the tq:admin node, with operator
 * level 4 as the fallback.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.webhook.WebhookEvents;
import me.spin.trainerquests.webhook.WebhooksConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class WebhookCommand {

    private WebhookCommand() {}

    /**
     * The default resolver grants tq:admin to level 4 operators; this node gates every subcommand
     * under the webhook branch.
     */
    private static final PermissionNode<Boolean> TQ_ADMIN = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("tq", "admin"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Built as a separate tree and registered at the end; Brigadier merges this "tq" literal
        // with any other registration of it.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("tq")
                        .then(Commands.literal("webhook")
                                .requires(WebhookCommand::hasPermission)
                                .then(Commands.literal("reload")
                                        .executes(ctx -> {
                                            try {
                                                // The new config is stored only after loadOrCreate
                                                // returns, so if it throws, both references keep the
                                                // previous config.
                                                WebhooksConfig cfg = WebhooksConfig.loadOrCreate();
                                                TrainerQuests.getInstance().webhooksConfig = cfg;
                                                // Both references are replaced so code reading
                                                // either one sees the new config; updating only one
                                                // would leave them out of step.
                                                WebhookEvents.CFG = cfg;

                                                // Passing true also sends the message to other
                                                // operators and the server log.
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("§a[TrainerQuests] Reloaded webhook.yml successfully."),
                                                        true
                                                );
                                            } catch (Exception e) {
                                                TrainerQuests.getLogger().error("Failed to reload webhook.yml", e);
                                                ctx.getSource().sendFailure(
                                                        Component.literal("§c[TrainerQuests] Failed to reload webhook.yml. See console.")
                                                );
                                            }
                                            // Returns 1 on failure too, so a failed reload still
                                            // counts as a successful command run.
                                            return 1;
                                        })
                                )
                        );

        dispatcher.register(root);
    }

    /**
     * Same check as the user info command but on tq:admin: players go through PermissionAPI, with
     * level 4 when the node is unregistered; other sources are judged by level 4 alone.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_ADMIN);
            } catch (UnregisteredPermissionException ignored) {
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4);
        }
    }
}
