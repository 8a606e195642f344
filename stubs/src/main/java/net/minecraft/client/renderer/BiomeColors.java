// Stand-in for Minecraft's BiomeColors: the resolvers a level asks for grass and foliage tints.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();

    private BiomeColors() {
    }
}
