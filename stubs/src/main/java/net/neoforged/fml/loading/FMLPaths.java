// Stand-in for FML's FMLPaths (the real loader can't be had here): the config folder, under the game folder the host sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private static Path gameDir = Path.of("").toAbsolutePath();

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Set by the host before the mod loads (default: the working directory). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
