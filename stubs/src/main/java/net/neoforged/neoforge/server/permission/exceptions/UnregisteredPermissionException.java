// Stand-in for NeoForge's UnregisteredPermissionException (the real one can't be had here): thrown
// when a node was not registered through PermissionGatherEvent.Nodes. Unchecked.
package net.neoforged.neoforge.server.permission.exceptions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public class UnregisteredPermissionException extends RuntimeException {
    public UnregisteredPermissionException(PermissionNode<?> node) {
        super("Permission node " + node.getNodeName() + " was not registered");
    }
}
