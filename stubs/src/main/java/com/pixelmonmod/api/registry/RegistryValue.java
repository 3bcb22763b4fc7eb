// Stand-in for Pixelmon's RegistryValue (the real mod can't be had here): a registry key and what it names, if anything.
package com.pixelmonmod.api.registry;

import java.util.NoSuchElementException;
import java.util.Optional;

public class RegistryValue<T> {
    private final String key;
    private final T value;

    public RegistryValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    public Optional<T> getValue() { return Optional.ofNullable(value); }

    /** The value, or null when the key names nothing. */
    public T get() { return value; }

    public T getOrThrow() {
        if (value == null) throw new NoSuchElementException("Nothing registered as " + key);
        return value;
    }

    public boolean isPresent() { return value != null; }

    @Override public String toString() { return "RegistryValue[" + key + (value == null ? " (absent)]" : "]"); }
}
