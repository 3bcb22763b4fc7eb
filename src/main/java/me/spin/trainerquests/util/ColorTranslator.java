/*
 * Turns strings with color markup into Minecraft chat Components. translateToComponent scans the
 * text with one combined pattern, tried in the order gradient, hex, then legacy '&' code. It
 * copies unmatched text through as plain literals and styles each matched run. Gradients pass
 * through handleGradient, which keeps the valid colors, and then createGradientComponent, which
 * colors each character through interpolateColors and lerp. stripColor removes the same markers
 * from plain strings, and withPrefix puts a bold gradient "[TrainerQuests]" before a translated
 * message.
 */
package me.spin.trainerquests.util;

import com.mojang.serialization.DataResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

public class ColorTranslator {

    /**
     * Group 1 is the six-digit color and group 2 the text it colors, which runs up to the next '#'
     * or '&'.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("#([\\da-fA-F]{6})([^#&]*)");
    /**
     * Two to four colors follow "&#", then an optional style suffix of ':' plus the letters b, i
     * or u, then the text up to the next '&' or '#'. For example, "&#FF0000:#0000FF:bu Hi" gives
     * colors FF0000 and 0000FF, styles ":bu" and text "Hi".
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("&#([\\da-fA-F]{6}):#([\\da-fA-F]{6})(?::#([\\da-fA-F]{6}))?(?::#([\\da-fA-F]{6}))?\\s*(:[biu]*)?\\s*([^&#]*)");
    /**
     * Covers 0-9 and a-f colors, the k-o formats and r, in either case. The text runs up to the
     * next '&' or '#RRGGBB' marker; a '#' not followed by six hex digits stays in the text.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("&([0-9a-fA-Fk-oK-OrR])((?:[^&#]|#(?![\\da-fA-F]{6}))*)");

    /**
     * The gradient alternative comes first, so "&#" followed by a color list is read as a gradient
     * before the hex alternative can claim its '#' part.
     */
    private static final Pattern MASTER = Pattern.compile(
            "(" + GRADIENT_PATTERN.pattern() + ")|(" + HEX_PATTERN.pattern() + ")|(" + COLOR_PATTERN.pattern() + ")"
    );

    private static TextColor parseHex(String hex) {
        DataResult<TextColor> result = TextColor.parseColor(hex);
        // Returns null instead of throwing when the color does not parse; callers then fall back
        // to unstyled text.
        return result.result().orElse(null);
    }

    public static Component translateToComponent(@Nullable String text) {
        if (text == null || text.isEmpty()) return Component.literal("");

        MutableComponent out = Component.literal("");
        Matcher m = MASTER.matcher(text);
        // last marks the end of the previous match, and the gap before each new match is copied as
        // plain text.
        int last = 0;

        while (m.find()) {
            if (m.start() > last) {
                out.append(Component.literal(text.substring(last, m.start())));
            }

            String token = m.group();
            // Each token is matched again against its own pattern to read its groups, because
            // MASTER's wrapping groups shift the group numbers.
            if (token.startsWith("&#")) {
                Matcher gm = GRADIENT_PATTERN.matcher(token);
                if (gm.matches()) {
                    out.append(handleGradient(gm));
                } else {
                    out.append(Component.literal(token));
                }
            } else if (token.startsWith("#")) {
                Matcher hm = HEX_PATTERN.matcher(token);
                if (hm.matches()) {
                    String hex = hm.group(1);
                    String coloredText = hm.group(2);

                    TextColor color = parseHex("#" + hex);
                    if (color != null) {
                        out.append(Component.literal(coloredText)
                                .setStyle(Style.EMPTY.withColor(color)));
                    } else {
                        out.append(Component.literal(coloredText));
                    }
                } else {
                    out.append(Component.literal(token));
                }
            } else if (token.startsWith("&")) {
                Matcher cm = COLOR_PATTERN.matcher(token);
                if (cm.matches()) {
                    // Each code styles only its own text, starting from Style.EMPTY, so codes do
                    // not stack. "&l&cHi" yields an empty bold run and then a red "Hi" that is not
                    // bold.
                    char code = cm.group(1).charAt(0);
                    String coloredText = cm.group(2);
                    ChatFormatting fmt = ChatFormatting.getByCode(code);
                    if (fmt != null) {
                        out.append(Component.literal(coloredText)
                                .setStyle(Style.EMPTY.applyFormat(fmt)));
                    } else {
                        out.append(Component.literal(coloredText));
                    }
                } else {
                    out.append(Component.literal(token));
                }
            } else {
                out.append(Component.literal(token));
            }

            last = m.end();
        }

        // The text after the last match is appended plain; when nothing matched, this is the whole
        // string.
        if (last < text.length()) {
            out.append(Component.literal(text.substring(last)));
        }

        return out;
    }

    private static Component handleGradient(Matcher gradientMatcher) {
        String colorStart = gradientMatcher.group(1);
        String colorMid1 = gradientMatcher.group(2);
        String colorMid2 = gradientMatcher.group(3);
        String colorEnd = gradientMatcher.group(4);
        // The leading ':' is dropped, leaving letters such as "bu".
        String styles = gradientMatcher.group(5) != null ? gradientMatcher.group(5).replace(":", "") : "";
        String gradientText = gradientMatcher.group(6) != null ? gradientMatcher.group(6) : "";

        // Build array of non-null colors
        TextColor[] tmp = new TextColor[4];
        int n = 0;
        if (colorStart != null) tmp[n++] = parseHex("#" + colorStart);
        if (colorMid1  != null) tmp[n++] = parseHex("#" + colorMid1);
        if (colorMid2  != null) tmp[n++] = parseHex("#" + colorMid2);
        if (colorEnd   != null) tmp[n++] = parseHex("#" + colorEnd);

        // Colors that failed to parse are removed and the rest are packed in order. If none
        // remain, white is used so that the text still renders.
        int count = 0; for (int i = 0; i < n; i++) if (tmp[i] != null) count++;
        TextColor[] colors = new TextColor[Math.max(1, count)];
        if (count == 0) {
            colors[0] = TextColor.fromRgb(0xFFFFFF);
        } else {
            int j = 0; for (int i = 0; i < n; i++) if (tmp[i] != null) colors[j++] = tmp[i];
        }

        return createGradientComponent(gradientText, colors, styles);
    }

    public static Component createGradientComponent(String text, TextColor[] colors, String styles) {
        if (text == null || text.isEmpty()) return Component.literal("");

        final int len = text.length();
        MutableComponent out = Component.literal("");

        for (int i = 0; i < len; i++) {
            // Each character gets a position from 0 to 1. For "Hello" the ratios are 0, 0.25, 0.5,
            // 0.75 and 1, so the first and last characters take the first and last colors exactly.
            // A single character gets 0.
            float ratio = (len == 1) ? 0f : (float) i / (len - 1);
            TextColor c = interpolateColors(colors, ratio);

            Style style = Style.EMPTY.withColor(c);
            // Styles are found by the presence of each letter, so their order and any repeats make
            // no difference.
            if (styles != null) {
                if (styles.contains("b")) style = style.withBold(true);
                if (styles.contains("i")) style = style.withItalic(true);
                if (styles.contains("u")) style = style.withUnderlined(true);
            }

            out.append(Component.literal(String.valueOf(text.charAt(i))).setStyle(style));
        }

        return out;
    }

    private static TextColor interpolateColors(TextColor[] colors, float ratio) {
        if (colors == null || colors.length == 0) return TextColor.fromRgb(0xFFFFFF);
        if (colors.length == 1 || ratio <= 0) return colors[0];
        if (ratio >= 1) return colors[colors.length - 1];

        // The range 0 to 1 is cut into equal segments, one for each pair of adjacent colors. With
        // three colors the segment is 0.5, and ratio 0.75 gives idx 1 and local 0.5, halfway
        // between colors[1] and colors[2]. The min keeps idx+1 inside the array.
        float segment = 1f / (colors.length - 1);
        int idx = Math.min(colors.length - 2, (int)(ratio / segment));
        float local = (ratio - segment * idx) / segment;

        int start = colors[idx].getValue();
        int end   = colors[idx + 1].getValue();

        int rs = (start >> 16) & 0xFF;
        int gs = (start >> 8) & 0xFF;
        int bs = start & 0xFF;

        int re = (end >> 16) & 0xFF;
        int ge = (end >> 8) & 0xFF;
        int be = end & 0xFF;

        int r = lerp(rs, re, local);
        int g = lerp(gs, ge, local);
        int b = lerp(bs, be, local);

        return TextColor.fromRgb((r << 16) | (g << 8) | b);
    }

    private static int lerp(int a, int b, float t) {
        // The step is rounded, so lerp(0, 255, 0.5) is 0 + round(127.5) = 128. A t between 0 and 1
        // keeps the result between a and b.
        return a + Math.round((b - a) * t);
    }

    public static String stripColor(String input) {
        // Only the markers are removed and gradient text is kept. "&#FF0000:#00FF00 Hi" becomes
        // "Hi", because the header pattern also consumes the whitespace after it.
        if (input == null || input.isEmpty()) return "";
        // Gradient headers first, so the plain hex rule doesn't break them apart
        return input.replaceAll("&#([\\da-fA-F]{6})(?::#[\\da-fA-F]{6}){1,3}\\s*(:[biu]*)?", "")
                .replaceAll("&[0-9a-fA-Fk-oK-OrR]", "")
                .replaceAll("#[0-9a-fA-F]{6}", "");
    }

    public static Component withPrefix(String msg) {
        // The first and last colors are the same, so the prefix fades from the outer color to the
        // middle one and back.
        TextColor[] gradient = new TextColor[]{
                TextColor.fromRgb(0xFF512F),
                TextColor.fromRgb(0xDD2476),
                TextColor.fromRgb(0xFF512F)
        };
        Component prefix = createGradientComponent("[TrainerQuests]", gradient, "b");
        // Append a literal space + translated content
        return Component.literal("").append(prefix)
                .append(Component.literal(" "))
                .append(translateToComponent(msg));
    }
}
