// Stand-in for Minecraft's QuartPos: coordinates in quarter-chunk (4-block) cells.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int v) {
        return v >> 2;
    }
}
