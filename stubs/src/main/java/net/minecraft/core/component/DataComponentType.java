// Stand-in for Minecraft's DataComponentType (the real game can't be had here): only what TrainerQuests calls.
package net.minecraft.core.component;

/** A key of an item stack's data components; values of type T. */
public interface DataComponentType<T> {
    static <T> DataComponentType<T> named(String name) {
        return new DataComponentType<>() {
            @Override public String toString() { return name; }
        };
    }
}
