// Stand-in for Minecraft's RandomState: the per-world noise state a generator samples; the stand-in's flat ground and
// fixed biomes need no noise, so it keeps the world seed and the climate sampler made from it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
