// Stand-in for Pixelmon's move type (the real mod can't be had here): a move by name.
package com.pixelmonmod.pixelmon.battles.attacks;

import net.minecraft.network.chat.Component;

public class ImmutableAttack {
    private final String name;

    public ImmutableAttack(String name) { this.name = name; }

    public String getAttackName() { return name; }

    public Component getTranslatedName() { return Component.literal(name); }

    @Override public String toString() { return name; }
}
