// Stand-in for Minecraft's TickRateManager: whether the game is running or frozen.
package net.minecraft.server.level;

public class TickRateManager {
    private boolean frozen;

    public boolean runsNormally() {
        return !frozen;
    }
}
