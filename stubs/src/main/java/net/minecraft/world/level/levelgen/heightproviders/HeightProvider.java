// Stand-in for Minecraft's HeightProvider: a y drawn from a random source within a generator's height range.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

@FunctionalInterface
public interface HeightProvider {
    int sample(RandomSource random, WorldGenerationContext context);
}
