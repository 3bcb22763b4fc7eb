// Stand-in for Minecraft's TagParser (the real game can't be had here): reads SNBT, which covers JSON
// objects too (quoted keys, plain numbers, true/false, nested objects and lists).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SNBT text into tags: parseTag reads one compound and rejects anything after it, readValue
 * picks a compound, list, quoted string or typed scalar from the next character, and each struct
 * or list loop reads comma-separated entries until the closing bracket.
 */
public class TagParser {
    private static final Pattern NUMBER = Pattern.compile("([-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?)([bslfd]?)", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw CommandSyntaxException.at(parser.reader, "Unexpected trailing data");
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        // Every '[' is read as a plain list; unlike Minecraft, whose parser also reads typed
        // arrays such as [I;1,2,3], this stub fails on the "I;" prefix with a syntax error.
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw CommandSyntaxException.at(reader, "Expected value");
        return type(s);
    }

    /** Numbers by their suffix (b s L f d; none: int, or double with a point), true/false as bytes, else text. */
    private static Tag type(String s) {
        Matcher m = NUMBER.matcher(s);
        if (m.matches()) {
            String n = m.group(1);
            boolean whole = n.matches("[-+]?(?:0|[1-9][0-9]*)");
            try {
                switch (m.group(2).toLowerCase()) {
                    case "f": return NumericTag.ofFloat(Float.parseFloat(n));
                    case "d": return NumericTag.ofDouble(Double.parseDouble(n));
                    case "b": if (whole) return NumericTag.ofByte(Byte.parseByte(n)); break;
                    case "s": if (whole) return NumericTag.ofShort(Short.parseShort(n)); break;
                    case "l": if (whole) return NumericTag.ofLong(Long.parseLong(n)); break;
                    default:
                        if (whole) return NumericTag.ofInt(Integer.parseInt(n));
                        if (n.contains(".")) return NumericTag.ofDouble(Double.parseDouble(n));
                }
            } catch (NumberFormatException ignored) {
                // out of range: kept as text, as the game does
            }
        }
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return NumericTag.ofByte((byte) (s.equalsIgnoreCase("true") ? 1 : 0));
        return StringTag.valueOf(s);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.canRead() ? reader.readString() : "";
            if (key.isEmpty()) throw CommandSyntaxException.at(reader, "Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected key");
        }
        expect('}');
        return tag;
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag t = readValue();
            if (!list.isEmpty() && t.getId() != list.getElementType()) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Can't insert tag type " + t.getId() + " into list of type " + list.getElementType());
            }
            list.add(t);
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        }
        expect(']');
        return list;
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != ',') return false;
        reader.skip();
        reader.skipWhitespace();
        return true;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
