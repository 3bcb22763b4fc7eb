// Stand-in for NeoForge's PermissionDynamicContext (the real one can't be had here): a key and its value.
// TrainerQuests only names the type (no context is ever passed).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
}
