// Stand-in for FML's FMLPaths: the game's folders, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("run");

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
