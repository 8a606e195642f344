package tremor.core.depth;

/** Culling helpers: which sides a point lies toward, planes carried into another frame, and a
    sphere test against them. */
public final class DepthUnseen {
    private DepthUnseen() {}

    public static final double OUT = 1.4;
    public static final double BEHIND = 0.25;

    /** Two bits per axis (y, z, x), set from the point's position with BEHIND of slack. */
    public static int away(double x, double y, double z) {
        // For each axis, the low bit is set below -BEHIND and the high bit above BEHIND - 1. A
        // value between -0.75 and -0.25 therefore sets both.
        return (y < -BEHIND ? 1 : 0) | (y + 1 > BEHIND ? 2 : 0) | (z < -BEHIND ? 4 : 0) | (z + 1 > BEHIND ? 8 : 0)
            | (x < -BEHIND ? 16 : 0) | (x + 1 > BEHIND ? 32 : 0);
    }

    /** Re-expresses each plane (a, b, c, d) in the f, up, side frame; d is kept as it is. */
    public static void turned(double[] world, double[] f, double[] up, double[] side, double[] into) {
        // Only whole planes of four values are read; a trailing partial group is ignored.
        for (int n = 0; n + 3 < world.length; n += 4) {
            double x = world[n], y = world[n + 1], z = world[n + 2];
            // Only the normal is re-expressed. The offset d stays the same, so points tested must
            // share the original origin.
            into[n] = x * f[0] + y * f[1] + z * f[2];
            into[n + 1] = x * up[0] + y * up[1] + z * up[2];
            into[n + 2] = x * side[0] + y * side[1] + z * side[2];
            into[n + 3] = world[n + 3];
        }
    }

    /** True if the ball of radius r at (x, y, z) lies wholly on the outside of any plane. */
    public static boolean outside(double[] sides, double x, double y, double z, double r) {
        for (int n = 0; n + 3 < sides.length; n += 4) {
            // The plane value is treated as a signed distance, so r is in matching units only when
            // (a, b, c) has unit length.
            if (sides[n] * x + sides[n + 1] * y + sides[n + 2] * z + sides[n + 3] < -r) return true;
        }
        return false;
    }
}
