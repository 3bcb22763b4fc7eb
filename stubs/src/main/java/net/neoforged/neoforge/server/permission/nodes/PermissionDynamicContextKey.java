// Stand-in for NeoForge's PermissionDynamicContextKey (the real one can't be had here): names a kind
// of extra context a node may be queried with. TrainerQuests only names the type (empty key arrays).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {
}
