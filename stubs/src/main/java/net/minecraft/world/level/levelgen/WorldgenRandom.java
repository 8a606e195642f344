// Stand-in for Minecraft's WorldgenRandom: a random source that world generation reseeds from the world seed and a
// chunk's (or placement region's) coordinates, so the same world always draws the same.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    /** Seeds for a chunk's large features (structure starts, carvers), from the world seed and the chunk. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(mix(seed ^ mix(chunkX * 0x9E3779B97F4A7C15L + chunkZ)));
    }

    /** Seeds for a placement region, with the structure set's salt. */
    public void setLargeFeatureWithSalt(long seed, int regionX, int regionZ, int salt) {
        setSeed(mix(seed + salt * 0xC2B2AE3D27D4EB4FL ^ mix(regionX * 0x9E3779B97F4A7C15L + regionZ)));
    }

    /** Seeds for decorating the chunk whose corner is at (minX, minZ); returns the seed for setFeatureSeed. */
    public long setDecorationSeed(long seed, int minX, int minZ) {
        long decoration = mix(seed ^ mix(minX * 0x632BE59BD9B4E019L + minZ));
        setSeed(decoration);
        return decoration;
    }

    /** Seeds for the index-th feature or structure of a decoration step. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(mix(decorationSeed + index + 10000L * step));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return source.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return source.nextFloat();
    }

    @Override
    public double nextDouble() {
        return source.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return source.nextGaussian();
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }
}
