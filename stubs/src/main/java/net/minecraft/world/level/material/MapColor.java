// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft.world.level.material;

/**
 * Only an RGB col, no id, and few of Minecraft's colours.
 */
public final class MapColor {
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor COLOR_PINK = new MapColor(0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(0xD1B1A1);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
