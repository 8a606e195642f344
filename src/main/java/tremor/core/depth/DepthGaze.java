package tremor.core.depth;

/**
 * The staring eye's pupils as a living cluster in the black: they lean toward where the camera
 * is, each turns to face it with its own lag, they narrow and rise in the light, and the opening
 * around them widens as the eye opens. Everything is in the eye's own frame: x and y across the
 * black, z out of it.
 */
public final class DepthGaze {

    /** Seconds the gaze takes to open, to about two thirds. */
    static final double OPENS = 0.6;
    /** Seconds a pupil takes to follow the camera, to about two thirds, before its own lag. */
    static final double FOLLOW = 0.35;
    /** Seconds the light at a pupil takes to settle, to about two thirds. */
    static final double SETTLES = 0.4;
    /** Share of the room left in the black that the cluster leans toward the camera. */
    static final double LEAN = 0.5;
    /** How far each pupil wanders about its place. */
    static final double WANDER = 0.08;
    /** How far a fully lit pupil rises out of the black. */
    static final double RISE = 0.25;
    /** How much a pupil narrows from dark to full light, as a share of its size. */
    static final double NARROW = 0.3;
    /** The gap kept between the pupils and the rim of the opening. */
    static final double RIM = 0.3;

    private final double[][] rest;
    private final double width;
    private final double height;
    private final double roll;
    private final int salt;
    /** How far the cluster's resting place reaches across and up, pupils' own halves included. */
    private final double reachX;
    private final double reachY;

    private final double[][] at;
    private final double[] size;
    private final double[] light;
    private final double[][] aim;
    private double open;
    private double lit;

    /**
     * @param pupils {@code {x, y, depth, size}} per pupil, as laid out unrolled
     * @param width  the black's half width, across x
     * @param height the black's half height, across y
     * @param roll   how far the eye is rolled, in radians
     * @param salt   picks each pupil's lag, wander and twist
     */
    public DepthGaze(double[][] pupils, double width, double height, double roll, int salt) {
        this.width = width;
        this.height = height;
        this.roll = roll;
        this.salt = salt;
        int n = pupils.length;
        rest = new double[n][];
        at = new double[n][];
        size = new double[n];
        light = new double[n];
        aim = new double[n][];
        double c = Math.cos(roll), s = Math.sin(roll);
        double rx = 0, ry = 0;
        for (int i = 0; i < n; i++) {
            double[] p = pupils[i];
            rest[i] = new double[] {p[0] * c - p[1] * s, p[0] * s + p[1] * c, p[2], p[3]};
            rx = Math.max(rx, Math.abs(rest[i][0]) + p[3] / 2);
            ry = Math.max(ry, Math.abs(rest[i][1]) + p[3] / 2);
        }
        reachX = rx;
        reachY = ry;
        shut();
    }

    /** How many pupils there are. */
    public int count() {
        return rest.length;
    }

    /** Where pupil {@code n} is: {@code {x, y, out}}, out being how far it stands out of the black. */
    public double[] at(int n) {
        return at[n];
    }

    /** Pupil {@code n}'s size now. */
    public double size(int n) {
        return size[n];
    }

    /**
     * Pupil {@code n}'s turn as a 3×3 rotation, rows by columns: its own z faces the camera, and its
     * x keeps to the eye's roll with a twist of its own.
     */
    public double[][] matrix(int n) {
        double[] w = aim[n];
        double twist = roll + (DepthLook.unit(n, 2, salt, 95) - 0.5) * 0.6;
        double rx = Math.cos(twist), ry = Math.sin(twist);
        // The roll's direction, with the part along the aim taken out.
        double along = rx * w[0] + ry * w[1];
        double ux = rx - along * w[0], uy = ry - along * w[1], uz = -along * w[2];
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-6) {
            // Looking straight along the roll's direction, which lies across the black: straight
            // out of the black is square to the aim then.
            ux = 0;
            uy = 0;
            uz = 1;
            ul = 1;
        }
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // y = z × x, so the three columns make a right-handed turn.
        double vx = w[1] * uz - w[2] * uy, vy = w[2] * ux - w[0] * uz, vz = w[0] * uy - w[1] * ux;
        return new double[][] {
            {ux, vx, w[0]},
            {uy, vy, w[1]},
            {uz, vz, w[2]}
        };
    }

    /**
     * The opening's half axes {@code {a, b}}: the ellipse of the black's shape that holds the
     * pupils where they are now, with a rim, grown by how far the gaze has opened.
     */
    public double[] opening() {
        double e = 0;
        for (int n = 0; n < rest.length; n++) {
            double r = size[n] / 2;
            e = Math.max(e, Math.hypot((Math.abs(at[n][0]) + r) / width, (Math.abs(at[n][1]) + r) / height));
        }
        return new double[] {(width * e + RIM) * open, (height * e + RIM) * open};
    }

    /** How lit the pupils are, on the whole, 0..1. */
    public double lit() {
        return lit;
    }

    /** Closes the gaze: the pupils go back to rest, dark and facing straight out, and it opens again from nothing. */
    public void shut() {
        for (int n = 0; n < rest.length; n++) {
            at[n] = new double[] {rest[n][0], rest[n][1], rest[n][2]};
            size[n] = rest[n][3] * (1 + NARROW / 2);
            light[n] = 0;
            aim[n] = new double[] {0, 0, 1};
        }
        open = 0;
        lit = 0;
    }

    /**
     * Moves the gaze on by {@code dt} seconds at time {@code t}, toward the camera at
     * {@code (cx, cy, cz)} in the eye's frame, with {@code lightPerPupil} (0..1) the light where
     * each pupil sits.
     */
    public void advance(double t, double dt, double cx, double cy, double cz, double[] lightPerPupil) {
        open += (1 - open) * (1 - Math.exp(-dt / OPENS));
        double settle = 1 - Math.exp(-dt / SETTLES);
        // The cluster leans toward the camera's side, never past the room the black has left.
        double far = Math.max(1e-6, Math.sqrt(cx * cx + cy * cy + cz * cz));
        double sx = cx / far * Math.max(0, width - reachX) * LEAN;
        double sy = cy / far * Math.max(0, height - reachY) * LEAN;
        double sum = 0;
        for (int n = 0; n < rest.length; n++) {
            // Each pupil follows with its own lag, 0.6 to 1.4 times FOLLOW.
            double follow = 1 - Math.exp(-dt / (FOLLOW * (0.6 + 0.8 * DepthLook.unit(n, 1, salt, 95))));
            double[] w = Tumble.drift(t, salt * 97 + n, WANDER, 0.25);
            double[] p = at[n];
            p[0] += (rest[n][0] + sx + w[0] - p[0]) * follow;
            p[1] += (rest[n][1] + sy + w[1] - p[1]) * follow;
            light[n] += (lightPerPupil[n] - light[n]) * settle;
            p[2] = rest[n][2] + RISE * light[n];
            size[n] = rest[n][3] * (1 + NARROW * (0.5 - light[n]));
            sum += light[n];
            // The aim swings toward the camera as seen from this pupil.
            double dx = cx - p[0], dy = cy - p[1], dz = cz - p[2];
            double d = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double[] a = aim[n];
            a[0] += (dx / d - a[0]) * follow;
            a[1] += (dy / d - a[1]) * follow;
            a[2] += (dz / d - a[2]) * follow;
            double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
        lit += (sum / rest.length - lit) * settle;
    }
}
