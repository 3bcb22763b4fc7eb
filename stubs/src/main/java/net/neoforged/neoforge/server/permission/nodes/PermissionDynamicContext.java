// Stand-in for NeoForge's PermissionDynamicContext (the real one can't be had here): a key and its value.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private final PermissionDynamicContextKey<T> key;
    private final T value;

    public PermissionDynamicContext(PermissionDynamicContextKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public PermissionDynamicContextKey<T> getDynamic() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
