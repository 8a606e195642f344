package tremor.core.depth;

import java.util.function.DoubleFunction;

/** Pieces that come loose behind a moving pose and drift, sink, sway and tumble over their
    life. Everything about a piece is worked out from its index, so any moment can be asked
    for directly. */
public final class DepthTail {
    private DepthTail() {}

    public static final double RATE = 8.0;
    public static final double LIFE = 20;
    public static final double FROM = 728.0;
    public static final double TO = 772.0;
    public static final double INSIDE = 1.6;

    static final double WAKE_MIN = 0.12, WAKE_MAX = 0.32, DRAG_MIN = 0.35, DRAG_MAX = 0.8, DRIFT_MIN = 0.15, DRIFT_MAX = 0.7,
        SINK_MIN = 0.1, SINK_MAX = 0.45, SWAY_MIN = 0.4, SWAY_MAX = 1.6, SWAY_PERIOD = 5, SWAY_WAVE = 3,
        SPIN_MIN = 0.25, SPIN_MAX = 1.0, PUSH_MIN = 1.5, PUSH_MAX = 3.5, PUSH_FADE = 0.8, EASE = 2,
        SHED_STILL = 0.3, SHED_FULL = 8, STEP = 0.05, MOST = 40;

    public static final double CLEAR = 1.8;

    /** When a piece was broken off, jittered around its even spacing. */
    public static double born(long n, double rate) { return (n + 0.9 * (unit(n, 1) - 0.5)) / rate; }

    /** The earliest and latest pieces that can still be alive at time t. */
    public static long first(double t, double rate) { return (long) Math.floor((t - LIFE) * rate) - 1; }
    /**
     * The extra piece at each end of first and last covers born's jitter of up to 0.45/rate, so
     * every living piece falls inside [first, last].
     */
    public static long last(double t, double rate) { return (long) Math.ceil(t * rate) + 1; }

    /** Which kind of thing a piece is. */
    public static double kind(long n) { return unit(n, 20); }

    /** Where on the body a piece was left: a place along its length, bunched toward TO, and a
        random point across the section, kept INSIDE clear of the wall. */
    public static double[] loose(long n) {
        double x = unit(n, 12);
        // Squaring x bunches places toward TO. For example, x = 0.5 gives 772 - 44 * 0.25 = 761.
        double w = TO - (TO - FROM) * x * x;
        double a = 2 * Math.PI * unit(n, 13);
        // The square root spreads points evenly over the section's area rather than crowding the
        // centre. Where the radius is under INSIDE, the point sits on the centre line.
        double clear = Math.max(0, DepthBody.radius(w, a) - INSIDE) * Math.sqrt(unit(n, 14));
        return new double[] {w, clear * Math.sin(a), DepthBody.centerW(w) + clear * Math.cos(a)};
    }

    /** One piece's place at time t. into[0..2] gets its world position and into[3..11] its
        turned forward, up and side axes. False if the piece is not alive at t or never came
        loose. pose replays the body along its own road. */
    public static boolean at(long n, double rate, double t, DoubleFunction<DepthChase.Pose> pose,
            double deep, double[] into) {
        double born = born(n, rate), c = t - born;
        if (c < 0 || c > LIFE) return false;
        double[] b = loose(n);
        DepthChase.Pose P = pose.apply(born);
        // Central difference over ±STEP around birth gives the body point's velocity when the
        // piece came loose.
        double[] at0 = world(P, b), before = world(pose.apply(born - STEP), b), after = world(pose.apply(born + STEP), b);
        double vx = (after[0] - before[0]) / (2 * STEP), vy = (after[1] - before[1]) / (2 * STEP), vz = (after[2] - before[2]) / (2 * STEP);
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // The faster the body was moving when the piece was born, the likelier it comes loose at all.
        if (unit(n, 2) >= SHED_STILL + (1 - SHED_STILL) * Math.min(1, speed / SHED_FULL)) return false;
        // Caps the inherited velocity at MOST so that fwd * coast stays bounded. A speed of 80 is
        // halved.
        if (speed > MOST) { double s = MOST / speed; vx *= s; vy *= s; vz *= s; }
        double wake = lerp(WAKE_MIN, WAKE_MAX, unit(n, 3));
        double drag = lerp(DRAG_MIN, DRAG_MAX, unit(n, 4));
        // How far the piece's own momentum has carried it against drag.
        double coast = (1 - Math.exp(-drag * c)) / drag;
        // Since coast never exceeds c, this samples the pose between birth and t. wake pulls the
        // piece part way toward that spot.
        double[] past = world(pose.apply(born + c - coast), b);
        // easeCurve grows like c²/(2 * EASE) at first and like c - EASE later. gain rises from 0
        // toward 1, reaching about 0.63 at c = 2.
        double easeCurve = c - EASE * (1 - Math.exp(-c / EASE)), gain = 1 - Math.exp(-c / EASE);
        double heading = 2 * Math.PI * unit(n, 5);
        double dirx = Math.cos(heading), diry = 0.3 * (2 * unit(n, 6) - 1), dirz = Math.sin(heading);
        double drifted = lerp(DRIFT_MIN, DRIFT_MAX, unit(n, 8)), dipped = lerp(SINK_MIN, SINK_MAX, unit(n, 9));
        // Sinks steadily, then drops the rest of the way to deep near the end of its life.
        double gone = c / LIFE, dip = dipped * easeCurve + Math.max(0, deep - dipped * 18) * gone * gone * gone;
        // Squaring gain makes the sway start at zero when the piece breaks off.
        double wander = lerp(SWAY_MIN, SWAY_MAX, unit(n, 10)) * gain * gain;
        // The born term puts neighbouring pieces out of step. The per-piece period ranges from
        // 0.85 to 1.15 of SWAY_PERIOD.
        double phase = 2 * Math.PI * (t / (SWAY_PERIOD * (0.85 + 0.3 * unit(n, 11))) + born / SWAY_WAVE);
        double over = wander * Math.sin(phase);
        double up = 0.35 * wander * Math.sin(0.8 * phase + 1.3);
        double[] rgt = P.side(), upv = P.up(), fwd = {vx, vy, vz}, d = {dirx, diry, dirz};
        // An outward push from where the piece sat, fading in after it breaks off.
        double a = 2 * Math.PI * unit(n, 13);
        // Salt 13 repeats the angle loose used, so the push points outward from the spot where the
        // piece sat. The push levels off at PUSH * PUSH_FADE, for example 2.5 * 0.8 = 2.0.
        double out = lerp(PUSH_MIN, PUSH_MAX, unit(n, 19)) * PUSH_FADE * (1 - Math.exp(-c / PUSH_FADE));
        double outV = out * Math.sin(a), outW = out * Math.cos(a);
        for (int i = 0; i < 3; i++) {
            into[i] = at0[i] + wake * (past[i] - at0[i]) + fwd[i] * coast + d[i] * drifted * easeCurve + over * rgt[i]
                + up * upv[i] + outV * upv[i] + outW * rgt[i];
        }
        into[1] -= dip;
        double ax = 2 * unit(n, 15) - 1, ay = 2 * unit(n, 16) - 1, az = 2 * unit(n, 17) - 1;
        // The floor avoids dividing by zero when all three axis draws land near zero.
        double al = Math.max(1e-6, Math.sqrt(ax * ax + ay * ay + az * az));
        double spin = lerp(SPIN_MIN, SPIN_MAX, unit(n, 18)) * easeCurve;
        // All three axes turn by the same axis and angle, so the frame stays orthonormal.
        turn(P.f(), ax / al, ay / al, az / al, spin, into, 3);
        turn(upv, ax / al, ay / al, az / al, spin, into, 6);
        turn(rgt, ax / al, ay / al, az / al, spin, into, 9);
        return true;
    }

    private static double lerp(double a, double b, double k) { return a + (b - a) * k; }

    static double unit(long n, int salt) {
        // The high 32 bits take part too, so indices beyond int range still get distinct values.
        return DepthLook.unit((int) n, (int) (n >>> 32), 0x7A11, salt);
    }

    /** Pushes a piece away from a point closer than 3.6, harder the closer it is. */
    public static void aside(double[] mine, double sx, double sy, double sz) {
        double ox = mine[0] - sx, oy = mine[1] - sy, oz = mine[2] - sz, hit = 3.6;
        double d = Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (d >= hit) return;
        double k = 1 - d / hit;
        if (d < 1e-6) { ox = 0; oy = 1; oz = 0; d = 1; }
        k = 1.8 * k * k / d;
        mine[0] += ox * k; mine[1] += oy * k; mine[2] += oz * k;
    }

    /** A point in the body's frame placed in the world at pose p. */
    static double[] world(DepthChase.Pose p, double[] b) {
        // Positive b[0] places the point behind the pose, against its forward axis.
        double[] q = p.f(), u = p.up(), s = p.side();
        return new double[] {
            p.x() - b[0] * q[0] + b[1] * u[0] + b[2] * s[0],
            p.y() - b[0] * q[1] + b[1] * u[1] + b[2] * s[1],
            p.z() - b[0] * q[2] + b[1] * u[2] + b[2] * s[2]};
    }

    /** Rodrigues: rotate v about the unit axis. */
    private static void turn(double[] v, double ux, double uy, double uz, double a, double[] out, int at) {
        double c = Math.cos(a), s = Math.sin(a), dot = ux * v[0] + uy * v[1] + uz * v[2];
        out[at] = v[0] * c + (uy * v[2] - uz * v[1]) * s + dot * ux * (1 - c);
        out[at + 1] = v[1] * c + (uz * v[0] - ux * v[2]) * s + dot * uy * (1 - c);
        out[at + 2] = v[2] * c + (ux * v[1] - uy * v[0]) * s + dot * uz * (1 - c);
    }
}
