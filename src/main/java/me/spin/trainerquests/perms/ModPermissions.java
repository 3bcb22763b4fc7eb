/*
 * Defines five boolean permission nodes in the "tq" namespace and registers them with NeoForge
 * when it gathers permission nodes. Every node's default resolver returns false, so no player,
 * operators included, holds any of them unless a permission handler grants it.
 */
package me.spin.trainerquests.perms;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/** Central registry of all TrainerQuests permission nodes. */
@EventBusSubscriber(modid = "trainerquests", bus = EventBusSubscriber.Bus.GAME)
public final class ModPermissions {

    /**
     * Only static constants and an event handler live here, so instances are never needed.
     */
    private ModPermissions() {}

    // /tq [subcommands]
    public static final PermissionNode<Boolean> TQ_USE =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("tq", "use"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> false);
    /**
     * The default resolver ignores player, UUID and context, so the default answer is the same for
     * everyone.
     */
    public static final PermissionNode<Boolean> TQ_ADMIN =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("tq", "admin"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> false);

    // Policy and utility nodes
    public static final PermissionNode<Boolean> TQ_CREATE =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("tq", "create"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> false);
    public static final PermissionNode<Boolean> TQ_CHECKRANK =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("tq", "checkrank"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> false);
    public static final PermissionNode<Boolean> TQ_USERINFO =
            new PermissionNode<>(ResourceLocation.fromNamespaceAndPath("tq", "userinfo"), PermissionTypes.BOOLEAN, (player, uuid, ctx) -> false);

    /**
     * Runs on the game event bus through the class-level subscriber annotation; a node the
     * permission API should know must be added here.
     */
    @SubscribeEvent
    public static void onGatherPermissionNodes(PermissionGatherEvent.Nodes e) {
        e.addNodes(TQ_USE);
        e.addNodes(TQ_ADMIN);
        e.addNodes(TQ_CREATE);
        e.addNodes(TQ_CHECKRANK);
        // A new node constant needs its own matching addNodes call in this handler.
        e.addNodes(TQ_USERINFO);
    }
}
