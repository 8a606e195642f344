package tremor.core.depth;

/**
 * A small cube's tumble: it turns at its own seeded rate about an axis that wanders over time, so
 * no two cubes turn alike and none just spins. Also a stateless drift for nudging things about.
 */
public final class Tumble {

    /** How fast the turning axis wanders, in radians a second. */
    static final double WANDER = 0.35;

    private final int seed;
    private final double rate;
    // The orientation as a unit quaternion (w, x, y, z).
    private double qw, qx, qy, qz;

    /**
     * @param seed  picks the rate, the starting orientation and the axis's wandering
     * @param least the slowest rate it may turn at, in radians a second
     * @param most  the fastest
     */
    public Tumble(int seed, double least, double most) {
        this.seed = seed;
        this.rate = least + (most - least) * unit(seed, 1);
        // A seeded start, so cubes do not all begin square to each other.
        double w = unit(seed, 2) * 2 - 1, x = unit(seed, 3) * 2 - 1;
        double y = unit(seed, 4) * 2 - 1, z = unit(seed, 5) * 2 - 1;
        double n = Math.sqrt(w * w + x * x + y * y + z * z);
        qw = w / n;
        qx = x / n;
        qy = y / n;
        qz = z / n;
    }

    /** Turns on by {@code dt} seconds at time {@code t}; the axis is the one wandered to by {@code t}. */
    public void advance(double t, double dt) {
        double a = 2 * Math.PI * unit(seed, 6) + t * WANDER * (0.5 + unit(seed, 7));
        double b = Math.acos(2 * unit(seed, 8) - 1) + 0.8 * Math.sin(t * WANDER * (0.7 + unit(seed, 9)));
        double ax = Math.sin(b) * Math.cos(a), ay = Math.cos(b), az = Math.sin(b) * Math.sin(a);
        double half = rate * dt / 2, s = Math.sin(half), c = Math.cos(half);
        double dw = c, dx = ax * s, dy = ay * s, dz = az * s;
        // The turn is applied after the orientation so far: q = d * q.
        double w = dw * qw - dx * qx - dy * qy - dz * qz;
        double x = dw * qx + dx * qw + dy * qz - dz * qy;
        double y = dw * qy - dx * qz + dy * qw + dz * qx;
        double z = dw * qz + dx * qy - dy * qx + dz * qw;
        // Renormalised every step, so rounding never shears the cube.
        double n = Math.sqrt(w * w + x * x + y * y + z * z);
        qw = w / n;
        qx = x / n;
        qy = y / n;
        qz = z / n;
    }

    /** The orientation as a 3×3 rotation, rows by columns. */
    public double[][] matrix() {
        double w = qw, x = qx, y = qy, z = qz;
        return new double[][] {
            {1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)}
        };
    }

    /**
     * A slow wandering offset at time {@code t}, up to about {@code amp} on each of three axes, at
     * roughly {@code rate} swings a second; the same for the same {@code salt} and time.
     */
    public static double[] drift(double t, int salt, double amp, double rate) {
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) {
            // Two sines at unrelated frequencies per axis, so the path never visibly repeats.
            double f1 = rate * (0.7 + 0.6 * DepthLook.unit(salt, k, 0, 90));
            double f2 = rate * (1.6 + 0.8 * DepthLook.unit(salt, k, 0, 91));
            double p1 = 2 * Math.PI * DepthLook.unit(salt, k, 0, 92);
            double p2 = 2 * Math.PI * DepthLook.unit(salt, k, 0, 93);
            d[k] = amp * (0.6 * Math.sin(2 * Math.PI * f1 * t + p1) + 0.4 * Math.sin(2 * Math.PI * f2 * t + p2));
        }
        return d;
    }

    private static double unit(int seed, int k) {
        return DepthLook.unit(seed, k, 0, 88);
    }
}
