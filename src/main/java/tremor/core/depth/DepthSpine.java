package tremor.core.depth;

/**
 * A trail of recorded head positions. The body is laid out behind the head along that
 * trail: straight near the head, following the trail's bends further back, and swaying
 * with travelling waves toward the tail.
 */
public final class DepthSpine {

    /** Up to this distance along the body, the trail's bend is not applied. */
    public static final double RIGID = 100;
    /** From this distance on, the trail's bend is applied in full. */
    public static final double BEND_FULL = 200;
    /** Largest change in offset between neighbouring segments. */
    public static final double MAX_SLOPE = 1.0;
    /** A move longer than this clears the trail. */
    public static final double JUMP = 16;

    private static final double SPACING = 0.5;
    private static final int CAP = 4096;

    /**
     * Sway waves, each as {amplitude, wavelength, period, phase}; sideways in ACROSS,
     * vertical in UP.
     */
    static final double[][] ACROSS = {{7, 233, 13.1, 0.3}, {4, 151, 8.3, 2.1}, {1.6, 89, 5.3, 4.4}};
    private static final double[][] UP = {{3, 197, 11.7, 1.2}, {1.3, 113, 7.1, 3.0}};

    private final double[] xs = new double[CAP];
    private final double[] ys = new double[CAP];
    private final double[] zs = new double[CAP];
    /**
     * Ring buffer: newest is the latest slot, count stops at CAP and the oldest points are
     * overwritten.
     */
    private int newest = -1;
    private int count;

    /** Forget the whole trail. */
    public void clear() {
        newest = -1;
        count = 0;
    }

    public int size() {
        return count;
    }

    /**
     * Feed the head's position. Moves shorter than [SPACING] are skipped; a move longer
     * than [JUMP] starts the trail over.
     */
    public void record(double x, double y, double z) {
        if (count > 0) {
            double dx = x - xs[newest], dy = y - ys[newest], dz = z - zs[newest];
            double d2 = dx * dx + dy * dy + dz * dz;
            // After a jump the new point is still recorded, as the trail's first.
            if (d2 > JUMP * JUMP) {
                clear();
            } else if (d2 < SPACING * SPACING) {
                // Kept points are thus at least SPACING apart, and at most JUMP apart from the one
                // before.
                return;
            }
        }
        newest = (newest + 1) % CAP;
        xs[newest] = x;
        ys[newest] = y;
        zs[newest] = z;
        count = Math.min(CAP, count + 1);
    }

    /**
     * Fills dv and dw with each segment's vertical and sideways offset: the trail behind
     * the head, seen in the pose's body frame, blended in past [RIGID], plus the sway.
     */
    public void offsets(DepthChase.Pose pose, double phase, double[] dv, double[] dw) {
        double[] f = pose.f();
        double cx = pose.x(), cy = pose.y(), cz = pose.z();
        // Walk back along the recorded trail from the head; past its oldest point the
        // line carries on along its last heading.
        double ox = -f[0], oy = -f[1], oz = -f[2]; // straight back from the facing until the trail gives a heading
        // c is the last point passed and a the next older one; axLen and curLen are their
        // distances along the path from the head.
        double ax = cx - f[0], ay = cy - f[1], az = cz - f[2];
        int left = count;
        int at = newest;
        double axLen = 0, curLen = 1;
        // With no trail the body runs straight back along -f from the pose, scaled by f's length.
        boolean chord = count == 0;
        if (!chord) {
            ax = xs[at];
            ay = ys[at];
            az = zs[at];
            curLen = Math.sqrt(sq(ax - cx) + sq(ay - cy) + sq(az - cz));
        }
        // Entries past the shorter array are left untouched.
        int n = Math.min(dv.length, dw.length);
        for (int i = 0; i < n; i++) {
            double u = i + 0.5; // the middle of segment i
            while (!chord && curLen < u) {
                double len = curLen - axLen;
                // A zero-length step, such as the newest point sitting on the head, keeps the
                // previous heading.
                if (len > 1e-9) {
                    ox = (ax - cx) / len;
                    oy = (ay - cy) / len;
                    oz = (az - cz) / len;
                }
                cx = ax;
                cy = ay;
                cz = az;
                axLen = curLen;
                // Out of points: from the oldest one the line carries straight on.
                if (--left <= 0) {
                    chord = true;
                    break;
                }
                at = (at - 1 + CAP) % CAP;
                ax = xs[at];
                ay = ys[at];
                az = zs[at];
                curLen = axLen + Math.sqrt(sq(ax - cx) + sq(ay - cy) + sq(az - cz));
            }
            // The point u along the trail, or past its end along the last heading.
            double px, py, pz;
            if (chord) {
                px = cx + ox * (u - axLen);
                py = cy + oy * (u - axLen);
                pz = cz + oz * (u - axLen);
            } else {
                double t = curLen - axLen > 1e-9 ? (u - axLen) / (curLen - axLen) : 0;
                px = cx + (ax - cx) * t;
                py = cy + (ay - cy) * t;
                pz = cz + (az - cz) * t;
            }
            double[] b = pose.body(px, py, pz);
            // Smoothstep: 0 up to u = 100, 0.5 at 150, 1 from 200.
            double trust = smooth((u - RIGID) / (BEND_FULL - RIGID));
            double y = trust * b[1] + wave(UP, u, phase);
            double z = trust * b[2] + wave(ACROSS, u, phase);
            // Neighbouring segments differ by at most MAX_SLOPE.
            if (i > 0) {
                // Segments are one unit apart in u, so this caps the change at 1 per unit. It runs
                // after the sway is added, so large waves are capped too.
                y = Math.max(dv[i - 1] - MAX_SLOPE, Math.min(dv[i - 1] + MAX_SLOPE, y));
                z = Math.max(dw[i - 1] - MAX_SLOPE, Math.min(dw[i - 1] + MAX_SLOPE, z));
            }
            dv[i] = y;
            dw[i] = z;
        }
    }

    /**
     * The sum of the travelling waves at u, faded in from [RIGID] over 700 units with an
     * exponent of 1.4.
     */
    static double wave(double[][] legs, double u, double phase) {
        // take runs from 0 at u = 100 to 1 at 800; at u = 450 it is 0.5, and 0.5^1.4 is about
        // 0.38.
        double take = Math.max(0, Math.min(1, (u - RIGID) / 700));
        if (take <= 0) return 0;
        double sum = 0;
        // Amplitudes add to at most 12.6 sideways and 4.3 up. A growing phase moves each crest
        // toward larger u, one wavelength per period.
        for (double[] k : legs) sum += k[0] * Math.sin(2 * Math.PI * (u / k[1] - phase / k[2]) + k[3]);
        return sum * Math.pow(take, 1.4);
    }

    private static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    private static double sq(double x) {
        return x * x;
    }
}
