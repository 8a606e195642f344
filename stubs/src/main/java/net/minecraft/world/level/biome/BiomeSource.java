// Stand-in for Minecraft's BiomeSource: which biome lies at a quarter-block cell of a level.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** The biome at quarter-block coordinates (block >> 2). */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /** Every biome this source can give, for deciding which structures a level may hold. */
    public abstract Set<Holder<Biome>> possibleBiomes();
}
