package tremor.hollow.level;

/**
 * Extra time granted by hearts, poured in over a short ramp rather than at once, and the
 * pace of the walk measured against the base span plus what has been poured so far.
 * Several grants add up rather than restart.
 */
public final class HeartClock {

    /** The most hearts one take is worth. */
    public static final int MAX_HEARTS = 4;
    /** The least radius once three or more hearts are in play. */
    public static final int MOST_HEARTS_RADIUS = 40;
    /** Ticks over which a grant pours in. */
    public static final int RAMP_TICKS = 20;

    /**
     * granted and taken are in ticks. closing is the total pace handed out so far.
     */
    private double granted, taken, rate, closing;

    /** The hearts one take is worth: by mass, clamped to one through {@link #MAX_HEARTS}, or one. */
    public static int hearts(int mass, boolean byMass) {
        return byMass ? Math.max(1, Math.min(MAX_HEARTS, mass)) : 1;
    }

    /** The radius, raised to at least {@link #MOST_HEARTS_RADIUS} from three hearts on. */
    public static int radius(int radius, int hearts) {
        return hearts >= 3 ? Math.max(radius, MOST_HEARTS_RADIUS) : radius;
    }

    /**
     * Reads 1 before pace(ticks, baseSeconds) is first called.
     */
    private double pace = 1;

    /** Grant more seconds, to pour in over {@link #RAMP_TICKS}. */
    public void grant(double seconds) {
        if (seconds <= 0) return;
        // 20 ticks per second.
        granted += seconds * 20.0;
        // Never slower than the ramp already running.
        rate = Math.max(rate, (granted - taken) / RAMP_TICKS);
    }

    /** Pour one tick's worth of the grant in. */
    public void tick() {
        if (taken < granted) {
            // Clamped so the last tick never overshoots the grant.
            taken = Math.min(granted, taken + rate);
        }
        if (taken >= granted) {
            rate = 0;
        }
    }

    /** True while a grant is still pouring in. */
    public boolean ramping() {
        return taken < granted;
    }

    /** Seconds gained so far. */
    public double addedSeconds() {
        return taken / 20.0;
    }

    /**
     * The share of the base span, plus what has been poured, that remains after
     * {@code ticks}; 1 when there is no base span.
     */
    public double breath(long ticks, double baseSeconds) {
        // For example, a base of 60 s (1200 ticks) with 200 poured after 700 ticks gives (1400 -
        // 700) / 1200 ≈ 0.58. This can exceed 1 while poured time outruns elapsed time.
        return baseSeconds <= 0 ? 1 : Math.max(0, (baseSeconds * 20.0 + taken - ticks)
                / (baseSeconds * 20.0));
    }

    /**
     * How far the walk may advance this time: the elapsed ticks scaled by the base span
     * against the span with what has been poured, less what was already advanced, clamped
     * to 0..1.
     */
    public double pace(long ticks, double baseSeconds) {
        // due is the total advance owed so far. For example, base 1200 ticks with 300 poured after
        // 500 ticks gives 400.
        double due = baseSeconds <= 0 ? ticks
                : ticks * baseSeconds * 20.0 / (baseSeconds * 20.0 + taken);
        // At most 1 per call, so a backlog is paid out over several calls. A grant that lowers due
        // gives 0 until due passes closing again.
        pace = Math.max(0, Math.min(1, due - closing));
        closing += pace;
        return pace;
    }

    /** The pace last computed. */
    public double pace() {
        return pace;
    }
}
