package tremor.core.depth;

import java.util.Random;

/**
 * The motion of the big thing: where the head and the body's axis
 * sit over time, and how open the eye is.
 */
public final class DepthMotion {

    /** The void, then the drift, then the wall. */
    public static final double VOID_END = 20;
    public static final double DRIFT_END = 30;
    /** The slide. */
    public static final double SLIDE_START = 36;
    public static final double SLIDE_END = 50;
    /** The still, and then the eye opening. */
    public static final double OPEN_AT = 51;
    /** Then the leaving. */
    public static final double LEAVE_AT = 56.5;
    /** How far the lid opens. */
    public static final double LID_OPEN = 3.5;
    /** The lid's quiver before it opens, and how long that lasts. */
    public static final double QUIVER = 0.1;
    public static final double QUIVER_SECONDS = 0.5;

    private static final double[] OPENING = { 0, 0.38, 0.78, 1 };
    private static final double BLINK_SHUT = 6, BLINK_OPEN = 3;
    private static final double[] BLINKS;
    static {
        // A fixed seed, so the blinks fall at the same times every run: 16 of them, 3 to 6 seconds
        // apart.
        var r = new Random(45340);
        double[] at = new double[16];
        double t = 0;
        for (int i = 0; i < at.length; i++) {
            t += 3 + r.nextDouble() * 3;
            at[i] = t;
        }
        BLINKS = at;
    }

    /** Then it is over. */
    public static final double END = 77;
    public static final double WALL_GAP = 12, BEYOND = 12;

    private DepthMotion() {}

    /** How far back the head starts its slide. */
    public static final double SLIDE = 90;
    /** The leave's top speed, and how long it takes to reach it. */
    public static final double LEAVE_SPEED = 54;
    public static final double LEAVE_RAMP = 6;
    /** The approach, when it rises. */
    public static final double APPROACH_START = 30;
    public static final double APPROACH = 110;
    public static final double APPROACH_GAP = 14;
    public static final double APPROACH_CLOSED = 37;
    public static final double WAY_AT = 36;

    /** Where the head sits along the route. */
    public static double along(double since, boolean rise) {
        // With px 0 this is headX's own offset from the gate: 90 before the slide, 0 from
        // SLIDE_END until the leave.
        if (!rise || since >= LEAVE_AT) return headX(since, 0) - 75;
        // Rising, it comes in from {@link #APPROACH} back.
        double f = smooth((since - APPROACH_START) / 20);
        // From -110 at 30 s to 0 at 50 s, so switching to headX at LEAVE_AT does not jump.
        return -APPROACH * (1 - f);
    }

    public static double gap(double since, double vis, boolean rise) {
        if (!rise || since >= LEAVE_AT) return gap(since, vis);
        // 26 before 30 s, closing to WALL_GAP by 37 s.
        return WALL_GAP + APPROACH_GAP * (1 - smooth((since - APPROACH_START) / (APPROACH_CLOSED - APPROACH_START)));
    }

    public static String phase(double since, boolean rise) {
        return rise && since < SLIDE_END ? (since < DRIFT_END ? "VOID" : "APPROACH")
            : phase(since);
    }

    private static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /** Where the head is along x. */
    public static double headX(double since, double px) {
        double atGate = px + 75;
        if (since < LEAVE_AT) {
            // Slides in from {@link #SLIDE} back.
            return atGate + SLIDE * (1 - smooth((since - 36) / 14));
        }
        // The leave, easing up to its speed over LEAVE_RAMP and then
        // holding it.
        double t = since - LEAVE_AT;
        double s = Math.min(1, t / LEAVE_RAMP);
        // Its slope is LEAVE_SPEED x (3s² - 2s³), which reaches 54 at s = 1 with 162 covered, so
        // the steady part joins on without a kink.
        double eased = LEAVE_SPEED * LEAVE_RAMP * (s * s * s - s * s * s * s / 2);
        return atGate + eased + LEAVE_SPEED * Math.max(0, t - LEAVE_RAMP);
    }

    /** The gap to the axis, closing in over the drift. */
    public static double gap(double since, double vis) {
        if (since < DRIFT_END) {
            double start = vis + WALL_GAP;
            // From vis + 12 at 20 s down to 12 at 30 s.
            return start + (WALL_GAP - start) * smooth((since - 20) / 10);
        }
        return WALL_GAP;
    }

    /** The depth of the body's axis, swaying slowly. */
    public static double axisZ(double since, double pz, double vis) {
        return pz + 142 + gap(since, vis) + 0.8 * Math.sin(since * Math.PI * 2f / 13 + 0.4);
    }

    /** The whole pole slowly rolling, a body that breathes. */
    public static double axisY(double since, double py) {
        return py + 1.1 * Math.sin(since * Math.PI * 2f / 11)
            + 0.5 * Math.sin(since * Math.PI * 2f / 7.3 + 1.0);
    }

    /**
     * How open the eye is. A small quiver just before it opens, then the
     * opening over a few ticks, with blinks after.
     */
    public static double eyeLid(double since) {
        // The quiver plays over the last half second before OPEN_AT and never passes 0.1; it is
        // not scaled by LID_OPEN.
        double b = since - (OPEN_AT - 0.5);
        if (since < OPEN_AT) {
            if (b < 0) return 0;
            double wake = bump(b, 0.04, 0.18);
            double open = 0.7 * bump(b, 0.27, 0.43);
            return QUIVER * Math.max(wake, open);
        }
        // The opening, in ticks.
        double u = (since - OPEN_AT) * 20;
        double shut = u >= OPENING.length - 1
            ? 1
            : OPENING[(int) u]
                + (OPENING[(int) u + 1] - OPENING[(int) u])
                * (u - (int) u);
        // The blinks, multiplied in.
        double shut2 = shut;
        for (double at : BLINKS) {
            // Each blink starts 4 ticks past its time after the opening, shuts linearly over 6
            // ticks and reopens over 3; overlapping blinks multiply.
            double bApart = u - (at * 20 + OPENING.length);
            if (bApart >= 0 && bApart < BLINK_SHUT + BLINK_OPEN) {
                double k = bApart < BLINK_SHUT
                    ? 1 - bApart / BLINK_SHUT
                    : (bApart - BLINK_SHUT) / BLINK_OPEN;
                shut2 *= k;
            }
        }
        return LID_OPEN * shut2;
    }

    /** A soft bump between two times, zero outside them. */
    private static double bump(double x, double a, double b) {
        if (x <= a || x >= b) return 0;
        double k = Math.sin(Math.PI * (x - a) / (b - a));
        return k * k;
    }

    public static String phase(double since) {
        if (since < VOID_END) return "VOID";
        if (since < DRIFT_END) return "DRIFT";
        if (since < SLIDE_START) return "WALL";
        if (since < SLIDE_END) return "SLIDE";
        if (since < OPEN_AT) return "STILL";
        if (since < LEAVE_AT) return "EYE";
        if (since < END) return "LEAVE";
        return "END";
    }
}
