/*
 * Registers the bare /tq command, which opens the main quest menu for the player running it. The
 * tq literal is gated by the tq.use permission node, which by default needs op level 4.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.spin.trainerquests.gui.MainQuestMenu;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * /tq
 *  - Opens the main quest GUI for players
 */
public final class TQCommand {
    private TQCommand() {}

    /**
     * The default resolver grants this node only to op level 4 players. When this registration
     * runs first, the merged tq node carries this requirement over to the subcommands added by the
     * other command classes.
     */
    private static final PermissionNode<Boolean> TQ_USE =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("tq", "use"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> player.hasPermissions(4)
            );



    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        dispatcher.register(
                Commands.literal("tq")
                        .requires(TQCommand::hasPermission) // <-- gate the whole tree

                        // No subcommand: open GUI
                        .executes(ctx -> {
                            // Throws a command exception for non-player sources such as the
                            // console.
                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                            // Reached only for players, since getPlayerOrException throws for
                            // other sources before this line.
                            MainQuestMenu.open(sp);
                            return 1;
                        })
        );


    }

    /**
     * Players resolve tq.use through the permission API. Unregistered nodes and non-player sources
     * fall back to op level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_USE);
            } catch (UnregisteredPermissionException e) {
                // Node not registered → fallback to OP
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            // Non-player source → needs OP level 4
            return src.hasPermission(4);
        }
    }



}
