package tremor.core.depth;

/**
 * The lunge math, nothing Minecraft in it.
 *
 * <p>It works in one dimension, how far below the feet it is, and
 * {@link #pose} turns that into where the head sits.
 */
public final class DepthLunge {

    public static final double OUT_FOR = 4.0;
    /** Farther than this from the route, or from the anchor, counts as out. */
    public static final double FAR = 64;

    /** Below this height anyone counts as out. */
    public static final double FLOOR_Y = 70;
    /** This far above the top of the route counts as out too. */
    public static final double CEILING = 30;
    /** The warning before the rise, and how long the rise takes. */
    public static final double WARN = 2;
    public static final double RISE = 2;
    /** How far below the feet it starts the rise. */
    public static final double FROM = 90;
    public static final double OVER = 9;
    /** The seam, where the rise meets the drop. */
    public static final double BRAKE = 26;
    private static final double TOP = 40;
    /** How long the drop lasts. */
    private static final double GULP = 1.75;

    /** How long the dread takes to build. */
    public static final double SHUT_FROM = 3;
    /**
     * 5.75 seconds, the same moment WARN + RISE + GULP ends the drop.
     */
    public static final double STOP = 4.25 + 1.5;
    public static final double HOLD = 0.6;

    private DepthLunge() {}

    /** Whether whoever it is counts as out. */
    public static boolean out(double px, double py, double pz,
            DepthRoute r, double ax, double az) {
        if (py < FLOOR_Y) return true;
        // With no route only the horizontal distance to the anchor counts.
        if (r == null) return Math.hypot(px - ax, pz - az) > FAR;

        // Either too far above the route or too far from every
        // segment of it.
        if (py > DepthBends.top(r) + CEILING) return true;
        // A route of fewer than two points leaves this at MAX_VALUE, so whoever it is counts as
        // out.
        double mins = Double.MAX_VALUE;
        for (int i = 0; i + 1 < r.count(); i++) {
            mins = Math.min(mins, toSegment(px, py, pz, r, i));
        }
        return mins > FAR;
    }

    private static double toSegment(double px, double py, double pz,
            DepthRoute r, int i) {
        double ax = r.x(i), ay = r.y(i), az = r.z(i);
        double dx = r.x(i + 1) - ax;
        double dy = r.y(i + 1) - ay;
        double dz = r.z(i + 1) - az;
        double l2 = dx * dx + dy * dy + dz * dz;
        // How far along the segment the nearest point lies, clamped to its ends; a segment of
        // almost no length is taken as its first point.
        double f = l2 < 1e-9 ? 0
            : Math.max(0, Math.min(1,
                ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / l2));
        double ex = ax + dx * f - px;
        double ey = ay + dy * f - py;
        double ez = az + dz * f - pz;
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    /** Below the feet, the whole drop, rise and all. */
    public static double below(double since) {
        double rise = Math.max(0, (since - WARN) / RISE);
        // Rise runs 0 to 1 over RISE seconds after WARN: 90 below at 2 s, reaching BRAKE, 26
        // below, at 4 s.
        if (rise <= 1) return FROM - (FROM - BRAKE) * Math.pow(rise, 1.25);
        // The drop, eased so it comes to rest with no slope.
        double g = Math.min(GULP, since - WARN - RISE);
        // At the full g = 1.75 this is 26 - 70 + 35 = -9, nine above the feet, and the slope -40 +
        // (40 / 1.75) x 1.75 is zero there.
        return BRAKE - TOP * g + (TOP / (2 * GULP)) * g * g;
    }

    /** How open the maw is, 0 nothing 1 wide. */
    public static double maw(double since) {
        // One half opens between 1 and 2 seconds, the other between 2 and 3.
        double open = 0.5 * smooth(since - 1)
            + 0.5 * smooth((since - WARN) / 1.0);
        // And it shuts again at the end of the drop.
        double in = -below(since);
        // It starts shutting once the head is 3 above the feet and is shut by about 9 above, where
        // the drop ends.
        return open * (1 - smooth((in - 3) / 5.949999999999999));
    }

    /** The dread, 0 to 1 over the first {@link #SHUT_FROM} seconds. */
    public static double dread(double since) {
        return smooth(since / SHUT_FROM);
    }

    /** Whether there is anything left to show. */
    public static boolean done(double since) {
        return since >= STOP + HOLD;
    }

    private static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /**
     * The head, and the way it points. The facing only leans a little
     * toward the look direction.
     */
    public static DepthChase.Pose pose(double since,
            double px, double py, double pz, double lx, double lz) {
        // Guards a look vector with no horizontal part; the facing then has no lean.
        double l = Math.max(1e-9, Math.hypot(lx, lz));
        double[] f = { lx * 0.08 / l, 1, lz * 0.08 / l };
        double n = Math.sqrt(f[0] * f[0] + 1 + f[2] * f[2]);
        f[0] /= n;
        f[1] /= n;
        f[2] /= n;

        // Dividing by the upright part keeps the head exactly below(since) under py, whatever the
        // lean.
        double behind = below(since) / f[1];
        return DepthChase.Pose.facing(
            px - f[0] * behind, py - f[1] * behind, pz - f[2] * behind, f);
    }

}
