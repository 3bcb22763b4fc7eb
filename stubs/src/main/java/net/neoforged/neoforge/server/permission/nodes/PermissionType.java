// Stand-in for NeoForge's PermissionType (the real one can't be had here): the value type of a node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final String typeName;

    PermissionType(Class<T> typeClass, String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
