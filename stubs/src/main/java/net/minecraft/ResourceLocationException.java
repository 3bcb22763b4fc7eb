// Stand-in for Minecraft's ResourceLocationException (the real game can't be had here): a bad id.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
