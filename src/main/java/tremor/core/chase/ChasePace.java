package tremor.core.chase;

/**
 * How a chase paces itself: the gap the chaser keeps behind its quarry, how fast it runs to hold
 * that gap against the quarry's pace, and how long it lurks while the quarry is sheltered.
 */
public final class ChasePace {

    /**
     * One chase's tuning: the gap kept behind the quarry, the band its speed may fall in against
     * the quarry's pace, the surge allowed when far behind, and the grace before it stops lurking.
     */
    public record Tuning(
            double gap, double floor, double ceiling, double surge, double grace) {

        public Tuning {
            // Speeds must rise from floor to ceiling to surge; a positive floor keeps the chaser
            // moving at any positive pace.
            if (gap <= 0.0 || floor <= 0.0 || ceiling < floor || surge < ceiling || grace < 0.0) {
                throw new IllegalArgumentException("chase tuning out of order");
            }
        }
    }

    /** Generous: far behind, slow, lurking longest. */
    public static final Tuning EASY = new Tuning(4.0, 0.55, 1.05, 1.5, 8.0);

    /** The middle tuning. */
    public static final Tuning NORMAL = new Tuning(2.5, 0.7, 1.12, 1.6, 6.0);

    /** Close behind, fast, with the shortest grace. */
    public static final Tuning HARD = new Tuning(1.6, 0.85, 1.2, 1.8, 4.0);

    /** Divisor on the gap error: the share of it made up each tick. */
    private static final double SETTLE = 2.0;

    /** Beyond this many wanted gaps behind, the chaser may surge. */
    private static final double FAR = 2.0;

    private ChasePace() {}

    /** The tuning for a numeric difficulty; anything below 2 is easy. */
    public static Tuning of(int difficulty) {
        // Any value of 3 or more is hard; 1, 0 and negatives are easy.
        return difficulty >= 3 ? HARD : difficulty == 2 ? NORMAL : EASY;
    }

    /** The gap it settles behind a quarry running at its own pace. */
    public static double wanted(Tuning tuning, double pace) {
        return tuning.gap() * pace;
    }

    /**
     * The speed to travel at, in blocks a tick: the quarry's speed plus a share of the gap error,
     * kept between the floor and the ceiling, or the surge when far behind, all scaled by pace.
     */
    public static double speed(Tuning tuning, double pace, double behind, double fleeing) {
        double wanted = wanted(tuning, pace);
        // Only a quarry moving away adds speed. Half the gap error is made up: NORMAL at pace 1, 4
        // behind, fleeing 0.6 gives 0.6 + (4 - 2.5) / 2 = 1.35, later capped to 1.12.
        double speed = Math.max(0.0, fleeing) + (behind - wanted) / SETTLE;
        // Only a gap grown far past the wanted one earns the surge.
        double most = (behind > FAR * wanted ? tuning.surge() : tuning.ceiling()) * pace;
        // Being too close gives a negative error, but the speed never drops below the floor.
        return Math.max(tuning.floor() * pace, Math.min(most, speed));
    }

    /** Whether the quarry has been sheltered for less than the grace, so the chaser still lurks. */
    public static boolean lurks(Tuning tuning, double sheltered) {
        // A grace of 0 never lurks.
        return sheltered < tuning.grace();
    }
}
