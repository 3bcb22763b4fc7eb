// Stand-in for Brigadier's CommandSyntaxException (the real library can't be had here): a checked
// exception with a message and, when it came from parsing, the input and cursor.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** An error without parse context. */
    public static CommandSyntaxException create(String message) { return new CommandSyntaxException(() -> message, null, -1); }

    /** An error at the reader's cursor. */
    public static CommandSyntaxException at(StringReader r, String message) {
        return new CommandSyntaxException(() -> message, r.getString(), r.getCursor());
    }

    @Override public String getMessage() {
        String context = getContext();
        return message.getString() + (context == null ? "" : " at position " + cursor + ": " + context);
    }

    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** Up to ten characters before the cursor, then "<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
