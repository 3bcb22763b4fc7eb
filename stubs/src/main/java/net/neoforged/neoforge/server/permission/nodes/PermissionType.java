// Stand-in for NeoForge's PermissionType (the real one can't be had here): the value type of a node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final Class<T> typeClass;
    private final String typeName;

    PermissionType(Class<T> typeClass, String typeName) {
        this.typeClass = typeClass;
        this.typeName = typeName;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public String typeName() {
        return typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
