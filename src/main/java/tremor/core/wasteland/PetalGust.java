package tremor.core.wasteland;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The dead leaves of the wasteland, as one wind sees them.
 *
 * <p>The gust comes off a front wider than the screen. Each leaf sits somewhere in that
 * band and starts to move after its own delay; leaves further downwind start sooner.
 *
 * <p>Unit coordinates with a small margin out past the screen: leaves blow in from beyond
 * the edge, and a pile that ends at the screen edge evacuates through it. Pure: no GL, no
 * clock, so the pile is reasoned about and tested with no Minecraft present.
 */
public final class PetalGust {

    /** How many leaves the pile holds. */
    public static final int COUNT = 2600;

    /** Reaction latency: how long after the gust starts before any leaf moves. Seconds. */
    public static final double HOLD = 0.6;

    /** The longest the gust runs. Seconds. */
    public static final double GONE = 1.6;

    /**
     * One petal. All geometry is in unit coordinates ({@code 0…1} across the screen): the
     * render picks what those fractions are in pixels.
     *
     * @param size    side, as a fraction of the screen
     * @param sprite  which of the shared alpha masks it wears
     * @param delay   seconds after {@link #HOLD} before this leaf starts to move
     * @param push    how fast the gust carries it, at the per-leaf gain already folded in
     * @param drift   screens across the gust
     * @param angle   settled orientation, degrees
     * @param spin    tumble, degrees per second
     * @param flutter phase of the small sideways wander, so leaves do not move in formation
     * @param shade   brightness, between 0.8 and 1.0: petals in a pile do not share one colour
     */
    public record Petal(double x, double y, double size, int sprite, double delay, double push,
            double drift, double angle, double spin, double flutter, double shade) {}

    private PetalGust() {}

    /**
     * The pile as it stands before the wind reaches it.
     *
     * @param seed the blow's own seed: the same seed gives the same pile
     * @param side {@code +1} when the gust runs left to right, {@code -1} when it runs back
     */
    public static List<Petal> of(long seed, int side) {
        Random r = new Random(seed);
        List<Petal> out = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) {
            // Off-screen margins both ends: what can blow in can blow out, and a bed that ends
            // at the screen edge black-holes the leaves that made it.
            double x = -0.03 + 1.06 * r.nextDouble();
            // The band reaches further past the top and bottom than past the sides: -0.04 to 1.04,
            // against -0.03 to 1.03 across.
            double y = -0.04 + 1.08 * r.nextDouble();
            // Most dead is small: cubing a uniform draw puts most of the sizes near the minimum.
            double u = r.nextDouble();
            // Sizes run from 0.015 to 0.1. A middle draw of 0.5 gives only about 0.026.
            double size = 0.015 + 0.085 * u * u * u;
            // Leaves further downwind start sooner.
            double downwind = side > 0 ? x : 1.0 - x;
            // A leaf at the far downwind edge loses 0.16 s. With a draw of 0.5 that gives 0.04 +
            // 0.19 - 0.16 = 0.07. A low draw there goes negative and is clamped to zero.
            double delay = Math.max(0.0, 0.04 + 0.38 * r.nextDouble() - 0.16 * downwind);
            // Larger leaves are pushed harder.
            double push = (1.8 + 1.6 * r.nextDouble()) * (0.85 + 1.4 * size);
            out.add(new Petal(x, y, size, r.nextInt(12), delay, push,
                    -0.14 + 0.20 * r.nextDouble(), r.nextDouble() * 360.0,
                    (r.nextBoolean() ? 1 : -1) * (15 + 40 * r.nextDouble()),
                    r.nextDouble() * 100.0, 0.8 + 0.2 * r.nextDouble()));
        }
        return out;
    }

    /**
     * Where one petal is, {@code t} seconds into the gust, and at what angle. Computed in
     * closed form rather than integrated, so any {@code t} gives the same pile as watching
     * straight through.
     *
     * <p>{@code side} is the direction the gust runs.
     */
    public static double[] at(Petal p, double t, int side) {
        // Zero until HOLD plus this leaf's delay has passed, so the leaf rests where it was
        // placed. Spin and flutter run on t, not on this, so a resting leaf still turns and
        // wanders.
        double blown = Math.max(0.0, t - HOLD - p.delay());
        // Constant acceleration once the leaf starts to move.
        double x = p.x() + side * p.push() * blown * blown / 2.0;
        double y = p.y() + p.drift() * blown
                + 0.006 * Math.sin(p.flutter() + t * 5.3);
        // The blown term adds a tumble that grows with the square of time, in the gust's
        // direction. It comes on top of the steady spin, which starts at t zero.
        double angle = p.angle() + p.spin() * t + side * 260 * blown * blown;
        return new double[] { x, y, angle };
    }

    /**
     * Whether the leaf is worth drawing this frame: one blown clear of the screen (margins
     * included) is not.
     */
    public static boolean shown(Petal p, double[] at) {
        double half = p.size() + 0.02;
        // The vertical bounds get 0.1 more slack than the horizontal ones, for drift and flutter.
        return at[0] > -half && at[0] < 1 + half && at[1] > -half - 0.1 && at[1] < 1 + half + 0.1;
    }

    /**
     * How fast the leaves play for a given speed: 1 up to a speed of 0.02, then rising
     * linearly.
     *
     * @param speed the speed driving the gust
     */
    public static double rate(double speed) {
        // A speed of 0.07 gives 1 + 20 × 0.05 = 2, twice the base rate.
        return 1.0 + 20.0 * Math.max(0.0, speed - 0.02);
    }
}
