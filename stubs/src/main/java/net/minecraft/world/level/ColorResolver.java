// Stand-in for Minecraft's ColorResolver: a tint (grass, foliage, water) worked out from a biome and a place.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
