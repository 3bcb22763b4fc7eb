// Stand-in for Minecraft's StringTag (the real game can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String toString() { return quoteAndEscape(value); }

    /** Double quotes (single when the text holds only double ones), escaping the quote and '\'. */
    public static String quoteAndEscape(String s) {
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder().append(q);
        for (char c : s.toCharArray()) sb.append(c == '\\' || c == q ? "\\" : "").append(c);
        return sb.append(q).toString();
    }
}
