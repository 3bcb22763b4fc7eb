// Stand-in for NeoForge's PermissionNode (the real one can't be had here): a named, typed permission
// with a default resolver. Two nodes are equal when name and type are equal.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.Objects;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;

    /**
     * This stub ignores the dynamics argument, while NeoForge keeps it on the node.
     */
    public PermissionNode(ResourceLocation nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
            PermissionDynamicContextKey<?>... dynamics) {
        // "namespace:path" -> "namespace.path"
        this.nodeName = nodeName.toString().replaceFirst(":", ".");
        this.type = Objects.requireNonNull(type);
        this.defaultResolver = Objects.requireNonNull(defaultResolver);
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionNode<?> other && nodeName.equals(other.nodeName) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeName, type);
    }

    @Override
    public String toString() {
        return nodeName + " (" + type + ")";
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
