package tremor.core.shape;

import tremor.core.noise.PerlinNoise;

/**
 * The ragged outer rim of a pool: its radius at a polar angle, from the mean
 * {@link #OUTER} plus three noise bands of decreasing amplitude.
 */
public final class PoolEdge {

    /** Mean rim radius, in blocks. */
    public static final double OUTER = 48;
    /** Amplitude of the coarsest band, in blocks. */
    public static final double RAGGED = 4;

    private PoolEdge() {}

    /**
     * The noise phase for a seed, from its low 16 bits.
     */
    public static double phase(long seed) {
        // Range 0 to about 675.6. Seeds that differ only above bit 15 share a rim.
        return (seed & 0xFFFF) / 97.0;
    }

    /** Rim radius at {@code angle}: the mean radius plus three bands of
     *  decreasing amplitude. The bands are sampled on a circle, so the rim
     *  closes smoothly. */
    public static double outer(double angle, double phase) {
        // The bands add at most ±6.4, so the radius stays within 41.6 to 54.4.
        return OUTER
             + RAGGED * ragged(angle, phase + 11, 2.1)
             + 1.5 * ragged(angle, phase + 23, 6.3)
             + 0.9 * ragged(angle, phase + 41, 17);
    }

    /** One band: noise on a circle of radius {@code scale}, amplified and
     *  clamped to [-1, 1]. */
    public static double ragged(double angle, double phase, double scale) {
        // A larger circle passes more noise features, so the band wiggles more often around the
        // rim.
        double path = 1.4 * PerlinNoise.noise(
            Math.cos(angle) * scale + phase,
            Math.sin(angle) * scale + phase * 0.7, phase * 0.3);
        return Math.max(-1, Math.min(1, path));
    }
}
