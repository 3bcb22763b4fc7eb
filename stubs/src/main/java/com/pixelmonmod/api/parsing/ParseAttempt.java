// Stand-in for Pixelmon's ParseAttempt (the real mod can't be had here): a parse result, value or error.
package com.pixelmonmod.api.parsing;

import java.util.NoSuchElementException;

public class ParseAttempt<T> {
    private final T value;
    private final String error;

    private ParseAttempt(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ParseAttempt<T> success(T value) { return new ParseAttempt<>(value, null); }

    public static <T> ParseAttempt<T> error(String message) { return new ParseAttempt<>(null, message); }

    public boolean wasSuccess() { return error == null; }

    /** The parsed value; throws when the parse failed. */
    public T get() {
        if (error != null) throw new NoSuchElementException(error);
        return value;
    }

    /** Why the parse failed, or null. */
    public String getError() { return error; }

    @Override public String toString() { return error == null ? "Success[" + value + "]" : "Error[" + error + "]"; }
}
