package tremor.core.math;

/**
 * Mixes two longs into one well-spread seed, so that nearby inputs give unrelated outputs.
 */
public final class SeedMix {
    private SeedMix() {
    }

    public static long of(long seed, long salt) {
        return mix(mix(seed) ^ salt * 0x9E3779B97F4A7C15L);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
