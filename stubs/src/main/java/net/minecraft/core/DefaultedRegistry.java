// Stand-in for Minecraft's DefaultedRegistry (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** A registry of ids to values; unknown or null ids give the value under the default id. */
public class DefaultedRegistry<T> implements Iterable<T> {
    private final String name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keyOf = new IdentityHashMap<>();

    public DefaultedRegistry(String name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /**
     * Unlike Minecraft's registries, this one is never frozen, so values can still be added after
     * startup.
     */
    public synchronized T register(ResourceLocation id, T value) {
        if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + name);
        if (keyOf.containsKey(value)) throw new IllegalStateException("Value registered twice in " + name + ": " + id);
        byKey.put(id, value);
        keyOf.put(value, id);
        return value;
    }

    public synchronized T get(@Nullable ResourceLocation id) {
        T v = id == null ? null : byKey.get(id);
        return v != null ? v : byKey.get(defaultKey);
    }

    public synchronized ResourceLocation getKey(T value) {
        ResourceLocation k = keyOf.get(value);
        return k != null ? k : defaultKey;
    }

    public synchronized boolean containsKey(ResourceLocation id) { return byKey.containsKey(id); }

    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byKey.values()).iterator(); }

    @Override public String toString() { return "Registry[" + name + "]"; }
}
