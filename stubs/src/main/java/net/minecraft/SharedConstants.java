// Stand-in for Minecraft's SharedConstants: the game version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return new Version("1.21.1");
    }

    /** The running game's version. */
    public record Version(String getName) {
    }
}
