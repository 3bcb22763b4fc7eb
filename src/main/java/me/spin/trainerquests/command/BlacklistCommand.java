/*
 * Adds the /tq blacklist subtree for editing a list of Pokémon species kept in a config file. The
 * add and remove branches lower-case the name, load the blacklist afresh, change its species
 * collection, save it and report the outcome. add also rejects names Pixelmon does not recognise.
 * The reload branch only loads the file again. The blacklist literal is gated by the tq.admin
 * permission node, which is checked for players through the NeoForge permission API with an op
 * level 4 fallback.
 */
package me.spin.trainerquests.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.config.BlacklistConfig;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.PixelmonCompat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Command:
 *   /tq blacklist add <pokemon>    -> adds a Pokémon species to the blacklist
 *   /tq blacklist remove <pokemon> -> removes a Pokémon species from the blacklist
 *   /tq blacklist reload           -> reloads blacklist.yml from disk
 */
public final class BlacklistCommand {
    private BlacklistCommand() {}

    /**
     * Unless a permission handler decides otherwise, only players with op level 4 hold this node.
     */
    private static final PermissionNode<Boolean> TQ_ADMIN =
            new PermissionNode<>(
                    ResourceLocation.fromNamespaceAndPath("tq", "admin"),
                    PermissionTypes.BOOLEAN,
                    (player, uuid, ctx) -> player.hasPermissions(4)
            );


    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The level 2 requirement sits on the shared tq literal. Brigadier keeps the requirement
        // of whichever tq node was registered first, so this one only takes effect if this
        // registration comes first.
        dispatcher.register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("tq")
                        .requires(src -> src.hasPermission(2)) // base admin requirement
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("blacklist")
                                .requires(BlacklistCommand::hasPermission)

                                // /tq blacklist add <pokemon>
                                .then(Commands.literal("add")
                                        .then(Commands.argument("pokemon", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // Lower-casing means stored entries are lower-case,
                                                    // so Pikachu and pikachu act on the same entry.
                                                    String species = StringArgumentType.getString(ctx, "pokemon").toLowerCase();
                                                    CommandSourceStack src = ctx.getSource();

                                                    // Validate against Pixelmon species
                                                    if (!PixelmonCompat.isValidSpecies(species)) {
                                                        src.sendFailure(ColorTranslator.withPrefix("§cInvalid species: §f" + species));
                                                        return 0;
                                                    }

                                                    // Load blacklist and add if not present
                                                    BlacklistConfig config = BlacklistConfig.loadOrCreate();
                                                    // A duplicate is reported as success with return 1,
                                                    // and nothing is written.
                                                    if (config.getSpecies().contains(species)) {
                                                        src.sendSuccess(() -> ColorTranslator.withPrefix("§e" + species + " is already blacklisted."), false);
                                                        return 1;
                                                    }

                                                    config.getSpecies().add(species);
                                                    try {
                                                        config.save();
                                                        // Passing true to sendSuccess also broadcasts the
                                                        // message to other operators and to the server log.
                                                        src.sendSuccess(() -> ColorTranslator.withPrefix("§aAdded " + species + " to blacklist."), true);
                                                    } catch (Exception e) {
                                                        TrainerQuests.getLogger().error("Failed to save blacklist.yml", e);
                                                        src.sendFailure(ColorTranslator.withPrefix("§cFailed to save blacklist, check console/logs."));
                                                    }

                                                    // 1 is returned even when saving failed; the failure
                                                    // shows only as the message and the log entry.
                                                    return 1;
                                                }))
                                )

                                // /tq blacklist remove <pokemon>
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("pokemon", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    String species = StringArgumentType.getString(ctx, "pokemon").toLowerCase();
                                                    CommandSourceStack src = ctx.getSource();

                                                    BlacklistConfig config = BlacklistConfig.loadOrCreate();
                                                    // An absent species is a failure with return 0,
                                                    // unlike add's duplicate case, which counts as
                                                    // success.
                                                    if (!config.getSpecies().contains(species)) {
                                                        src.sendFailure(ColorTranslator.withPrefix("§c" + species + " is not in the blacklist."));
                                                        return 0;
                                                    }

                                                    config.getSpecies().remove(species);
                                                    try {
                                                        config.save();
                                                        src.sendSuccess(() -> ColorTranslator.withPrefix("§aRemoved " + species + " from blacklist."), true);
                                                    } catch (Exception e) {
                                                        TrainerQuests.getLogger().error("Failed to save blacklist.yml", e);
                                                        src.sendFailure(ColorTranslator.withPrefix("§cFailed to save blacklist, check console/logs."));
                                                    }

                                                    return 1;
                                                }))
                                )

                                // /tq blacklist reload
                                .then(Commands.literal("reload")
                                        .executes(ctx -> {
                                            // The loaded object is not kept here or handed to
                                            // TrainerQuests; this branch only re-reads the file
                                            // and reports success.
                                            BlacklistConfig.loadOrCreate();
                                            ctx.getSource().sendSuccess(() -> ColorTranslator.withPrefix("§aBlacklist reloaded from disk."), true);
                                            return 1;
                                        })
                                )
                        )
        );
        TrainerQuests.getLogger().info("[TrainerQuests] Registered /tq blacklist command");
    }

    /**
     * Players are checked against tq.admin through the permission API, and if the node is not
     * registered the API throws and op level 4 is used instead. For the console and other
     * non-player sources, getPlayerOrException throws, and they also fall back to op level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                return PermissionAPI.getPermission(player, TQ_ADMIN);
            } catch (UnregisteredPermissionException e) {
                return src.hasPermission(4); // fallback if the node isn't registered
            }
        } catch (CommandSyntaxException e) {
            return src.hasPermission(4); // non-player source (op level 4)
        }
    }
}
