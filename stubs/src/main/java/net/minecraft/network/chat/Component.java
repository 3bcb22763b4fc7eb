// Stand-in for Minecraft's Component (the real game can't be had here): chat text made of a styled
// part and its siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this part and all siblings, depth first; styles and events dropped. */
    @Override String getString();
}
