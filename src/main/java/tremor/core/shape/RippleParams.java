package tremor.core.shape;

/**
 * The shape of a ripple: crests {@code amplitude} high, {@code waves} of them {@code wavelength}
 * apart, behind a front travelling out at {@code speed} blocks a second. It lasts
 * {@code duration} seconds, fading as {@code (1 - age/duration)^fadePower}. See {@link Ripple}.
 */
public record RippleParams(double amplitude, double speed, double wavelength, int waves,
                           double duration, double fadePower) {

    /** A summoning tremor's call: two broad crests going out slowly. */
    private static final RippleParams CALL = new RippleParams(0.8, 6.0, 3.0, 2, 5.0, 1.5);

    /** A tremor's echo: one long, low crest going out fast. */
    private static final RippleParams ECHO = new RippleParams(0.4, 20.0, 8.0, 1, 3.0, 2.0);

    public static RippleParams call() {
        return CALL;
    }

    public static RippleParams echo() {
        return ECHO;
    }
}
