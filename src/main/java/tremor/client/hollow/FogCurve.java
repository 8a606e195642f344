package tremor.client.hollow;

/**
 * The arithmetic of the Hollow's fog distances: how far the far plane opens or closes in, where the near plane sits
 * relative to it, and the reach distance.
 */
final class FogCurve {
    /** The near plane's share of the far plane. */
    static final double NEAR_SHARE = 0.09090909090909091;

    /** The share of the far plane that remains at full closeness. */
    static final double CLOSED_SHARE = 0.85;

    /** Added to the configured distance to get the reach. */
    static final double REACH_MARGIN = 3.5;

    /** The smallest reach. */
    static final double MIN_REACH = 6.0;

    /** The largest reach. */
    static final double MAX_REACH = 20.0;

    /** The far distance full opening reaches toward. */
    static final double OPEN_FAR = 14.0;

    private FogCurve() {
    }

    /** Widens {@code far} with {@code openness}, up to the factor that would take the configured distance to
     *  {@link #OPEN_FAR}; never narrows it. */
    static double open(double far, double base, double openness) {
        // Example: base 7 gives factor 2, so full openness takes far 7 to 14. A base of 14 or more
        // gives factor 1 and no widening.
        double factor = Math.max(1.0, OPEN_FAR / base);
        return far * (1.0 + (factor - 1.0) * share(openness));
    }

    /** Closes the configured distance in with {@code closeness}, down to {@link #CLOSED_SHARE} of it. */
    static double far(double open, double closeness) {
        // Example: full closeness takes 14 to 11.9.
        return open * (1.0 - (1.0 - CLOSED_SHARE) * share(closeness));
    }

    /** {@link #NEAR_SHARE} of {@code far}. */
    static double near(double far) {
        // This is far / 11. Example: far 11 gives near 1.
        return far * NEAR_SHARE;
    }

    /** As {@link #near(double)}, unless {@code authoritativeNear} is non-negative and nearer; never beyond {@code far}. */
    static double near(double far, double authoritativeNear) {
        double near = near(far);
        // A negative authoritativeNear means none was given.
        if (authoritativeNear >= 0 && authoritativeNear < near) {
            near = authoritativeNear;
        }
        return Math.min(near, far);
    }

    /** The configured distance plus {@link #REACH_MARGIN}, kept between {@link #MIN_REACH} and {@link #MAX_REACH}. */
    static double reach(double configured) {
        double reach = configured + REACH_MARGIN;
        // Examples: configured 1 gives 6, 10 gives 13.5, and 20 gives 20.
        return reach > MIN_REACH ? Math.min(reach, MAX_REACH) : MIN_REACH;
    }

    private static double share(double x) {
        // The result lies in 0..1, and NaN gives 0.
        return x > 0 ? Math.min(x, 1) : 0;
    }
}
