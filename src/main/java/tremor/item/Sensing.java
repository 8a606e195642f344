package tremor.item;

import tremor.core.behavior.Stage;

/**
 * The shared sensing model: power rises as the distance closes, and each stage maps to a signal level and a
 * tremble.
 */
public final class Sensing {
    private Sensing() {}

    /** 0 at {@code range} and beyond, 15 at 0 distance. */
    public static int power(double distance, double range) {
        // Written as a negation so a NaN distance or range also gives 0; a range of 0 or less
        // gives 0 before any division by it.
        if (!(distance < range && range > 0)) {
            return 0;
        }
        double fall = 1.0 - Math.max(0.0, distance) / range;
        // Range 10 and distance 5 give fall 0.5, and ceil(7.5) = 8. The floor of 1 keeps any
        // distance inside range above 0; a negative distance counts as 0 and gives 15.
        return Math.max(1, Math.min(15, (int) Math.ceil(15 * fall)));
    }

    /** The signal level announcing a stage; 0 for no stage. */
    public static int stageSignal(Stage stage) {
        if (stage == null) {
            return 0;
        }
        return switch (stage) {
            case DORMANT -> 4;
            case ALERT -> 8;
            case HUNTING -> 12;
            case AWAKENING -> 15;
        };
    }

    /** The tremble a stage gives; 0 for no stage. */
    public static double tremble(Stage stage) {
        if (stage == null) {
            return 0.0;
        }
        return switch (stage) {
            case DORMANT -> 0.005;
            case ALERT -> 0.020;
            case HUNTING -> 0.050;
            case AWAKENING -> 0.090;
        };
    }
}
