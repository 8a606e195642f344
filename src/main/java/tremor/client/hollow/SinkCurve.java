package tremor.client.hollow;

/**
 * How the shown sink follows the measured one: eased, going down quicker than coming back up,
 * and never faster than the floor itself can take a player.
 */
final class SinkCurve {

    /** Easing time going down, and coming back up, in seconds. */
    static final double DOWN_SECONDS = 0.25, UP_SECONDS = 0.6;

    /** The most the shown sink moves in a second, as a share of the whole. */
    static final double MOST_PER_SECOND = 1.5;

    /** Closer than this, the shown sink lands on the target. */
    static final double SNAP = 1.0E-4;

    private SinkCurve() {}

    /** {@code current} moved toward {@code target} over {@code seconds}. */
    static double approach(double current, double target, double seconds) {
        // A NaN target is read as no sink at all.
        if (!(target == target)) target = 0;
        double gap = target - current;
        if (Math.abs(gap) < SNAP || seconds <= 0) return Math.abs(gap) < SNAP ? target : current;
        double tau = gap > 0 ? DOWN_SECONDS : UP_SECONDS;
        double step = gap * (1 - Math.exp(-seconds / tau));
        // Example: one tick (0.05 s) from 0 toward 1 would ease by 0.18; the cap holds it to 0.075.
        double most = MOST_PER_SECOND * seconds;
        step = Math.max(-most, Math.min(most, step));
        return current + step;
    }
}
