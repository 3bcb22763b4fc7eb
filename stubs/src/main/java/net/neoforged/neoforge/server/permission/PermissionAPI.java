// Stand-in for NeoForge's PermissionAPI with its default handler (the real one can't be had here).
// A node counts as registered when one equal to it (name and type) was gathered; its answer is then
// what the default resolver of the node passed in says.
package net.neoforged.neoforge.server.permission;

import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static Set<PermissionNode<?>> registered; // null until the server starts, as on NeoForge

    private PermissionAPI() {
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registered.contains(node)) {
            throw new UnregisteredPermissionException(node);
        }
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Called by the host as the server starts: gathers the nodes on the game bus. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        registered = Set.copyOf(event.getNodes());
    }
}
