package tremor.core.behavior;

/**
 * The smooth start: until {@link #GROWN_DAYS}, tendrils stay under a ceiling that starts
 * {@link #START_HEIGHT} above the bottom and rises {@link #RISE_PER_DAY} each day, and a sign
 * tells how deep that ceiling lies below the player.
 */
public final class SmoothStart {
    private SmoothStart() {
    }

    /** Height of the ceiling above the bottom on day zero. */
    public static final double START_HEIGHT = 16;
    /** How far the ceiling rises each day. */
    public static final double RISE_PER_DAY = 16;
    /** Days after which there is no ceiling. */
    public static final double GROWN_DAYS = 7;

    /**
     * The ceiling on day {@code days} above {@code bottomY}; {@code +∞} once grown.
     */
    public static double ceiling(double days, int bottomY) {
        // Written as a negation so NaN days also give no ceiling. Negative days count as day zero.
        if (!(days < GROWN_DAYS)) return Double.POSITIVE_INFINITY;
        // Day 2 with bottomY -64 gives -64 + 16 + 32 = -16.
        return bottomY + START_HEIGHT + RISE_PER_DAY * Math.max(0, days);
    }

    /** Bounds of the depth the sign reports; past {@link #SIGN_DEEPEST} there is no sign. */
    public static final double SIGN_NEAREST = 8;
    public static final double SIGN_DEEPEST = 40;
    /** Volume and pitch of the sign. */
    public static final float SIGN_VOLUME = 4f;
    public static final float SIGN_PITCH = 0.6f;

    public static final double RELUCTANCE = 1d / 3;

    /** The depth of the ceiling below the feet, clamped to the sign's bounds. */
    public static double signDepth(double feetY, double ceiling) {
        // Feet at 100 over a ceiling at 30 give 70, reported as 40; ceilings closer than 8 below
        // report 8.
        return Math.max(SIGN_NEAREST, Math.min(SIGN_DEEPEST, feetY - ceiling));
    }

    /** Whether the feet are at most {@link #SIGN_DEEPEST} above the ceiling. */
    public static boolean trembles(double feetY, double floorY) {
        return feetY - floorY <= SIGN_DEEPEST;
    }
}
