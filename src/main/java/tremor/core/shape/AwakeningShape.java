package tremor.core.shape;

/**
 * Curves for the awakening's shapes. Pure, no state.
 */
public final class AwakeningShape {

    private AwakeningShape() {}

    /** 3t² - 2t³ of {@code t} clamped to 0..1: 0 at and below 0, 1 at and above 1, flat at both ends. */
    public static double smoothstep(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3 - 2 * c);
    }
}
