package tremor.hollow.level;

import tremor.core.noise.PerlinNoise;

/**
 * Coherent noise for the level builder, keyed by a channel mixed into the seed.
 */
public final class LevelNoise {

    private LevelNoise() {
    }

    /**
     * Coherent noise keyed by {@code channel}: each channel gets its own offset in noise
     * space, so two uses of the same seed don't line up.
     */
    public static double at(long seed, int channel, double x, double y, double z) {
        // The seed is multiplied before the channel is added, so neighbouring seeds and channels
        // don't hash alike.
        long h = mix(seed * 0x9E3779B97F4A7C15L + channel);
        // Three separate 16-bit slices of the hash, each divided by 256, give an offset from 0 to
        // just under 256 on each axis.
        double ox = (h >>> 8 & 0xFFFF) / 256.0;
        double oy = (h >>> 24 & 0xFFFF) / 256.0;
        double oz = (h >>> 40 & 0xFFFF) / 256.0;
        return PerlinNoise.noise(x + ox, y + oy, z + oz);
    }

    /** The MurmurHash3 finalizer — cheap avalanche, used to derive decorrelated seeds. */
    static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }
}
