// Stand-in for Minecraft's Biome: only a name is kept.
package net.minecraft.world.level.biome;

public class Biome {
    public int getGrassColor(double x, double z) {
        return 0x91BD59;
    }

    public int getFoliageColor() {
        return 0x77AB2F;
    }
}
