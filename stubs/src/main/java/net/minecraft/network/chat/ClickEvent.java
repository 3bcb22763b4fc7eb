// Stand-in for Minecraft's ClickEvent (the real game can't be had here): what clicking chat text does.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action { RUN_COMMAND, COPY_TO_CLIPBOARD }

    public String getValue() { return value; }
}
