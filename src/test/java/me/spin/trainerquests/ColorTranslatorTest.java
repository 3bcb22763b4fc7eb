/*
 * Checks that ColorTranslator turns text with '&' codes, '#RRGGBB' markers and '&#' gradient
 * headers into a component tree whose leaf parts carry the expected text, colour and style. It
 * also checks the plain text that withPrefix and stripColor give. Each test flattens the tree with
 * parts and reads colours back through rgb, so the assertions compare leaf strings and six-digit
 * hex strings by index.
 */
package me.spin.trainerquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.spin.trainerquests.util.ColorTranslator;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** ColorTranslator: '&' codes, '#RRGGBB' runs and '&#' gradients into styled components. */
class ColorTranslatorTest {

    /** The leaf parts of a component, in order. */
    static List<Component> parts(Component c) {
        List<Component> out = new ArrayList<>();
        // Only leaves with no siblings are kept, so a parent that just groups its children never
        // shows up as an extra part; the depth-first walk keeps the left-to-right reading order
        // that the indexes below rely on.
        if (c.getSiblings().isEmpty()) out.add(c);
        for (Component s : c.getSiblings()) out.addAll(parts(s));
        return out;
    }

    static String rgb(Component c) {
        // Six upper-case hex digits match the literals in the asserts; null means no colour was
        // set on that part, which is how uncoloured text is told apart.
        return c.getStyle().getColor() == null ? null : String.format("%06X", c.getStyle().getColor().getValue());
    }

    @Test
    void legacyCodesAndHexRunsStyleOnlyTheirOwnText() {
        List<Component> p = parts(ColorTranslator.translateToComponent("Hi #FF0000Red&aGreen #1&lBold"));
        assertEquals("Hi ", p.get(0).getString());
        assertNull(p.get(0).getStyle().getColor());
        assertEquals("Red", p.get(1).getString());
        assertEquals("FF0000", rgb(p.get(1)));
        // '#1' is not a full six-digit marker, so it stays as text inside the green run.
        assertEquals("Green #1", p.get(2).getString());
        assertEquals("55FF55", rgb(p.get(2)));
        assertEquals("Bold", p.get(3).getString());
        assertTrue(p.get(3).getStyle().isBold());
        // &l adds bold without a colour, so this part has no colour.
        assertNull(p.get(3).getStyle().getColor());

        // issue 16: a hex marker after an '&' run, with no '&' between, starts its own colour
        List<Component> mixed = parts(ColorTranslator.translateToComponent("&aGo#FF0000Stop"));
        assertEquals("Go", mixed.get(0).getString());
        assertEquals("55FF55", rgb(mixed.get(0)));
        assertEquals("Stop", mixed.get(1).getString());
        assertEquals("FF0000", rgb(mixed.get(1)));

        // an unknown code and a single-colour "&#" stay as text; the hex part still colours the rest
        assertEquals("&zx", ColorTranslator.translateToComponent("&zx").getString());
        List<Component> single = parts(ColorTranslator.translateToComponent("&#00FF00:b Go"));
        // The '&' in front of a one-colour header is left as its own plain part, while the
        // '#00FF00' after it still works as a hex marker for ':b Go'.
        assertEquals("&", single.get(0).getString());
        assertEquals(":b Go", single.get(1).getString());
        assertEquals("00FF00", rgb(single.get(1)));
    }

    @Test
    void gradientColoursEachCharacterAndAppliesStyles() {
        List<Component> p = parts(ColorTranslator.translateToComponent("&#FF0000:#0000FF:bu abc&7tail"));
        assertEquals("abctail", p.stream().map(Component::getString).reduce("", String::concat));
        assertEquals("FF0000", rgb(p.get(0)));
        // Three characters over two stops put index 1 halfway: red goes from 255 to 0 and blue
        // from 0 to 255, so each lands on 128, which is 0x80, giving 800080.
        assertEquals("800080", rgb(p.get(1)));
        assertEquals("0000FF", rgb(p.get(2)));
        assertTrue(p.get(1).getStyle().isBold() && p.get(1).getStyle().isUnderlined());
        // The &7 after the gradient ends it, and 'tail' takes that code's grey.
        assertEquals("AAAAAA", rgb(p.get(3)));

        // three stops: the middle character takes the middle colour
        List<Component> three = parts(ColorTranslator.translateToComponent("&#FF0000:#00FF00:#0000FF xyz"));
        assertEquals("00FF00", rgb(three.get(1)));
        assertEquals("0000FF", rgb(three.get(2)));

        assertEquals("[TrainerQuests] Done", ColorTranslator.withPrefix("&aDone").getString());
        // The whole gradient header, including its ':b' style suffix, and the '&a' code are
        // removed, leaving only the visible text.
        assertEquals("Copper x", ColorTranslator.stripColor("&#b87333:#d35400:#f39c12:bCopper &ax"));
    }
}
