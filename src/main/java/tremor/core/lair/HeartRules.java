package tremor.core.lair;

public final class HeartRules {
    private HeartRules() {
    }

    public static final int OPEN_FROM = 5, OPEN_UNTIL = 13;

    // Open from OPEN_FROM through OPEN_UNTIL, inclusive.
    public static boolean open(double age) {
        return age >= OPEN_FROM && age <= OPEN_UNTIL;
    }

    /**
     * The amount that kills.
     */
    public static final double KILLING = 4.0;

    // Settled amounts carry rounding error, never exact: a whisker of slack or the bar is never
    // reached.
    public static boolean kills(double amount) {
        // Example: 3.99995 kills, 3.9998 does not.
        return amount >= KILLING - 1.0E-4;
    }

    // Eases open over the two ages before OPEN_FROM and shut over the two ages after OPEN_UNTIL.
    public static double drawnOpen(double age) {
        // Rises from 0 at age 3 to 1 at age 5, and falls from 1 at 13 to 0 at 15. Ages 4 and 14
        // both give 0.5.
        return smooth((age - OPEN_FROM + 2.0) / 2.0) * (1.0 - smooth((age - OPEN_UNTIL) / 2.0));
    }

    private static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }
}
