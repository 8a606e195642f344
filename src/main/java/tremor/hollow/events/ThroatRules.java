package tremor.hollow.events;

/**
 * The throat event's judgment calls as pure functions, kept apart from the
 * class that needs a running level.
 */
public final class ThroatRules {

    /** Ticks without a noise near the throat before it opens again. */
    public static final int QUIET_TICKS = 60;

    /** Blocks around the throat within which a noise is heard at all. */
    public static final double HEAR = 4.5;

    private ThroatRules() {
    }

    /** Is a noise of this loudness at this distance from the throat heard? */
    public static boolean hears(double loudness, double distance) {
        // Silence is never heard, and a noise exactly HEAR blocks away still is.
        return loudness > 0 && distance <= HEAR;
    }

    /**
     * Has the throat settled: shut, and quiet for the whole window? The window
     * is measured since the last noise heard near it, not since the event began.
     */
    public static boolean opens(boolean shut, long quietSince, long now) {
        // Shut at tick 100 with no later noise, the throat opens at tick 160, not 159.
        return shut && now - quietSince >= QUIET_TICKS;
    }
}
