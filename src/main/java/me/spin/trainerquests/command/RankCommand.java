/*
 * Shows the calling player their quest rank. It reads XP from PlayerRankStore and looks up the
 * current and next rank for that XP in RankManager. It then sends chat lines with a header, the
 * current rank, progress toward the next rank with a 20-cell bar, and the current rank's quest
 * limit. Access is gated by the tq.checkrank node.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.Rank;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class RankCommand {

    private static final PermissionNode<Boolean> TQ_CHECKRANK =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("tq", "checkrank"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> player.hasPermissions(4) // <-- default = OP level 4
            );
    /**
     * This tq literal has no requirement of its own and is merged with the other tq registrations.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("tq")
                        .then(Commands.literal("rank")
                                .requires(RankCommand::hasPermission)
                                .executes(RankCommand::execute))
        );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer sp) {
            UUID playerId = sp.getUUID();
            int xp = PlayerRankStore.getXp(playerId);
            // current is dereferenced below without a null check, so RankManager must return a
            // rank for every XP value, including 0.
            Rank current = RankManager.getCurrentRank(xp);
            Rank next = RankManager.getNextRank(xp);

            // Header
            sp.displayClientMessage(ColorTranslator.withPrefix("&#f5af19:#f12711:b⚔ Your Quest Rank"), false);
            sp.displayClientMessage(Component.literal(""), false);

            // Current rank
            sp.displayClientMessage(ColorTranslator.translateToComponent("&#36d1dc:#5b86e5◆ Current Rank: " + current.name), false);

            // A null next rank means the player is at the top, so only the raw XP is shown and no
            // bar is drawn.
            if (next == null) {
                sp.displayClientMessage(ColorTranslator.translateToComponent("&#12c2e9:#c471ed◆ XP: " + xp + " (Max Rank Achieved)"), false);
            } else {
                int needed = next.xpRequired;
                // Progress is measured from the current rank's threshold. Example: if current
                // needs 100, next needs 250 and xp is 175, then progress is 75 and total is 150,
                // shown as 75/150.
                int progress = xp - current.xpRequired;
                int total = needed - current.xpRequired;

                sp.displayClientMessage(
                        ColorTranslator.translateToComponent("&#11998e:#38ef7d◆ XP: " + progress + "/" + total + " towards " + next.name),
                        false
                );

                // Progress bar
                sp.displayClientMessage(makeProgressBar(progress, total), false);
            }

            // Max quests
            sp.displayClientMessage(ColorTranslator.translateToComponent("&#EEB86D:#9946B2◆ Max Quests: " + current.maxQuests), false);

            // Footer
            sp.displayClientMessage(Component.literal(""), false);
            return 1;
        }

        ctx.getSource().sendFailure(Component.literal("This command can only be used in-game."));
        return 0;
    }

    private static Component makeProgressBar(int progress, int total) {
        int bars = 20;
        // The ratio is computed in double and then truncated: 75/150 gives 0.5 × 20 = 10 filled
        // cells. Progress above total fills all 20, since the loop stops at bars, and a negative
        // value fills none. With total 0, a progress of 0 gives NaN, which casts to 0, while a
        // positive progress gives infinity, which casts to Integer.MAX_VALUE and fills every cell.
        int filled = (int) (((double) progress / total) * bars);

        StringBuilder sb = new StringBuilder();
        sb.append("§7[");
        for (int i = 0; i < bars; i++) {
            if (i < filled) sb.append("§b█");
            else sb.append("§8█");
        }
        sb.append("§7]");

        return Component.literal(sb.toString());
    }

    /**
     * Players resolve tq.checkrank through the permission API. Unregistered nodes and non-player
     * sources fall back to op level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_CHECKRANK);
            } catch (UnregisteredPermissionException e) {
                // If the node isn't registered, fall back to default OP level
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            // Non-player source needs OP level 4
            return src.hasPermission(4);
        }
    }
}
