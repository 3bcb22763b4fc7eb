// Stand-in for Minecraft's TextColor (the real game can't be had here): an RGB colour, named when it
// is one of the sixteen legacy colours.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import net.minecraft.ChatFormatting;

public record TextColor(int value, String name) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f != null && f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** "#RRGGBB", or a legacy colour name such as "red". */
    public static DataResult<TextColor> parseColor(String s) {
        if (!s.startsWith("#")) {
            for (ChatFormatting f : ChatFormatting.values()) if (f.isColor() && f.getName().equals(s)) return DataResult.success(fromLegacyFormat(f));
            return DataResult.error(() -> "Invalid color name: " + s);
        }
        try {
            int v = Integer.parseInt(s.substring(1), 16);
            return v >= 0 && v <= 0xFFFFFF ? DataResult.success(fromRgb(v)) : DataResult.error(() -> "Color value out of range: " + s);
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Invalid color value: " + s);
        }
    }

    public int getValue() { return value; }

    @Override public String toString() { return name != null ? name : String.format("#%06X", value); }
}
