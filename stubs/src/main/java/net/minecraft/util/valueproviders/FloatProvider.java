// Stand-in for Minecraft's FloatProvider: a float drawn from a random source (a carver's sizes and angles).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface FloatProvider extends SampledFloat {
    @Override
    float sample(RandomSource random);
}
