// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        // Clock seed alone, unlike Minecraft's unique-seed mix.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        return new net.minecraft.world.level.levelgen.LegacyRandomSource(seed);
    }

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    void setSeed(long seed);
}
