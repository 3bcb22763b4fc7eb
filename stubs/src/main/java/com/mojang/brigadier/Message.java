// Stand-in for Brigadier's Message (the real library can't be had here): a text that an error carries.
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
