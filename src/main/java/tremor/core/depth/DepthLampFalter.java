package tremor.core.depth;

import tremor.core.math.SeedMix;

/**
 * Lamp flicker that grows as something closes in. Deterministic from the
 * tick and a seed, with no state.
 */
public final class DepthLampFalter {

    /** Distance at which the flicker begins. */
    public static final double FAR = 2.5;

    /** Distance at which the flicker is at full strength. */
    public static final double NEAR = 1.2;

    /** Upper bound on the dim. */
    public static final double MOST = 0.82;

    private DepthLampFalter() {
    }

    /** 0 until {@link #FAR}, then linear to 1 at {@link #NEAR}, smoothstepped. */
    public static double strength(double behind) {
        // Negated test so a NaN distance also gives 0.
        if (!(behind < FAR)) {
            return 0;
        }
        // Example: 1.85 away gives s = 0.5, smoothstepped to 0.5.
        double s = Math.min(1.0, (FAR - behind) / (FAR - NEAR));
        return s * s * (3.0 - 2.0 * s);
    }

    /**
     * How far one lamp is dimmed at this tick: a slow sag interpolated every
     * 4 ticks, with occasional deep drops whose chance grows with strength.
     */
    public static double dim(double strength, long tick, long seed) {
        if (strength <= 0) {
            return 0;
        }
        long c = Math.floorDiv(tick, 4);
        double f = (tick - c * 4) / 4.0;
        double t = unit(seed, c) * (1 - f) + unit(seed, c + 1) * f;
        // A separate hash stream per tick; the drop chance runs from 4% near zero strength to 30%
        // at full.
        boolean off = unit(seed ^ 0xd80bL, tick) < 0.04 + 0.26 * strength;
        return Math.min(MOST, strength * (off ? 0.95 : 0.22 + 0.36 * t));
    }

    /** The dimmed light level, never below {@code min(full, 2)}. */
    public static int level(int full, double dim) {
        // Never below 2, or below full when full is under 2.
        return Math.max(Math.min(full, 2), (int) Math.round(full * (1.0 - dim)));
    }

    private static double unit(long seed, long i) {
        return (SeedMix.of(seed, i) >>> 11) * 0x1p-53;
    }
}
