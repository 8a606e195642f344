package tremor.core.depth;

import java.util.List;

/**
 * Procedural shapes and noise used to draw the depth body: its moving
 * surface, the funnel, the eye, and the stains it leaves.
 */
public final class DepthLook {

    public static final double BREATH_MOST = 0.36;
    public static final double FUNNEL_R = 7.5;
    public static final double THROAT_WIDE = 1.5;
    public static final double THROAT_TIGHT = 0.8;
    public static final double FUNNEL_DEEP = 14.0;
    public static final double LENS_A = 2.0;
    public static final double LENS_B = 2.5;
    public static final double LENS_UNDER = 2.5;
    private static final double LIP = 2.5;
    private static final double LIP_HIGH = 0.45;
    private static final double RAG_LEAST = 0.76;
    private static final double RAG_MOST = 1.18;

    // ---- the shell -----------------------------------------------------

    private DepthLook() {
    }

    /** Surface swell: a travelling wave warped by slow noise, plus a smaller noisy heave. */
    public static double breath(double u, double side, double t) {
        double phase = 2 * Math.PI * noise(u / 41 + 7, side / 41);
        double swell = 0.25 * Math.sin(2 * Math.PI * (u / 25 - t / 7) + 2 * phase);
        double heave = 0.22 * (noise(u / 8 + t * 0.11, side / 8 - t * 0.07) - 0.5);
        return swell + heave;
    }

    /** Brightness speckle of the surface, between 0.84 and 1.1. */
    public static double mottle(double u, double side) {
        return 0.84 + 0.26 * noise(u / 17 + 3, side / 17 + 5);
    }

    /**
     * Depth carved by the funnel at distance {@code r} from its axis: full
     * inside the throat, easing out to 7.5, with a slight raised lip beyond.
     *
     * @param r    distance from the funnel's axis
     * @param open how open the funnel is, 0..1
     * @param stem the throat radius
     */
    public static double funnelDepth(double r, double open, double stem) {
        if (open <= 0) {
            return 0;
        }
        if (r <= stem) {
            return FUNNEL_DEEP * open;
        }
        if (r < FUNNEL_R) {
            // a falls from 1 at the throat to 0 at 7.5, so depth is continuous there. Example:
            // stem 1.5, r 4.5, open 1 gives 14 * 0.5^2.4 ≈ 2.65.
            double a = (FUNNEL_R - r) / (FUNNEL_R - stem);
            return FUNNEL_DEEP * open * Math.pow(a, 2.4);
        }
        if (r < 10) {
            // Negative depth raises the lip, highest (0.45 * open) at r = 8.75 and zero at 7.5 and
            // 10.
            return -LIP_HIGH * open * Math.sin(Math.PI * (r - FUNNEL_R) / LIP);
        }
        return 0;
    }

    /**
     * Where the funnel sits for a point in body coordinates.
     *
     * @return {@code [u, theta]}, with u clamped to 73..128
     */
    public static double[] funnelTarget(double u, double g, double side) {
        return new double[]{
            Math.max(73.0, Math.min(128.0, u)),
            Math.atan2(g, side)
        };
    }

    /**
     * Where a look from (cx, cv, cw) along (eu, ev, ew) meets the cylinder of
     * radius 142 about the body's axis. Beyond {@code far} the hit is pulled
     * back toward the nearest point of the cylinder.
     *
     * @return {@code [u, theta]}, or {@code null} when the look starts inside
     *         or misses
     */
    public static double[] funnelSeen(double cx, double cv, double cw,
                                      double eu, double ev, double ew, double far) {
        // Quadratic for |c + s·e|² = 142² in the (v, w) plane, in half-B form; C <= 0 means the
        // look starts inside or on the cylinder, A near 0 that it runs parallel to the axis.
        double A = ev * ev + ew * ew;
        double B = cv * ev + cw * ew;
        double C = cv * cv + cw * cw - 142.0 * 142.0;
        double disc = B * B - A * C;
        if (A < 1e-9 || C <= 0 || disc < 0) {
            return null;
        }
        double s = (-B - Math.sqrt(disc)) / A;
        if (s <= 0) {
            return null;
        }
        double along = s * eu;
        double theta = Math.atan2(cv + s * ev, cw + s * ew);
        double near = Math.atan2(cv, cw);
        if (s > far) {
            double rv = Math.sqrt(cv * cv + cw * cw) - 142.0;
            // p is 1 at s = far and drops below 1 beyond it, so the pull-back starts without a
            // jump; rv is how far the start lies outside the cylinder.
            double p = Math.sqrt(Math.max(0, far * far - rv * rv)
                / Math.max(1e-9, s * s - rv * rv));
            along *= p;
            // IEEEremainder wraps the angle difference into [-π, π], so it shrinks the short way
            // round.
            theta = near + Math.IEEEremainder(theta - near, 2 * Math.PI) * p;
        }
        return new double[]{Math.max(73.0, Math.min(128.0, cx + along)), theta};
    }

    /** The point {@code depth} below the body's surface at (u, theta). */
    public static double[] under(double cx, double theta, double depth) {
        double r = DepthBody.radius(cx, theta) - depth;
        // Output order (u, g, side) matches funnelTarget's atan2(g, side).
        return new double[]{cx, r * Math.sin(theta), r * Math.cos(theta)};
    }

    // ---- the voids ------------------------------------------------------

    /** Wobbling radius factor of a void's edge at angle {@code round} and time {@code time}. */
    public static double voidEdge(double round, double time) {
        double cx = Math.cos(round), cz = Math.sin(round);
        double a = noise(1.3 * cx + 0.07 * time + 3, 1.3 * cz + 11);
        double b = noise(3.1 * cx + 20, 3.1 * cz - 0.11 * time + 5);
        return 0.95 + 0.38 * (a - 0.5) + 0.2 * (b - 0.5);
    }

    // ---- the eye ---------------------------------------------------------

    /** The pupil layout of the staring eye. */
    public static double[][] starePupils() {
        return pupilKnot(7, 1.6, 0.9, 0.52, 0.3, 1);
    }

    /** How far the staring eye is rolled. */
    public static double stareRoll() {
        return Math.toRadians(8);
    }

    /**
     * Lays out {@code n} pupils, each placed at the first point of a spiral
     * out from the centre that keeps clear of the ones before it.
     *
     * @param giant size of the first pupil
     * @param far   size of the second
     * @param tail  size of the last
     * @param ring  extra gap kept between pupils
     * @return {@code {x, y, depth, size}} per pupil
     */
    public static double[][] pupilKnot(int n, double giant, double far, double tail,
                                       double ring, int salt) {
        double[][] out = new double[n][];
        for (int i = 0; i < n; i++) {
            // t runs from 0 at the second pupil to 1 at the last; n <= 2 avoids dividing by zero.
            double t = n <= 2 ? 0 : (i - 1.0) / (n - 2);
            double r = i == 0 ? giant : tail + (far - tail) * Math.pow(1 - t, 1.5);
            double from = 2 * Math.PI * unit(i, 1, salt, 160);
            // The first pupil may start at the centre, the rest one step out. Each step moves 0.07
            // out and 0.61 rad round, so the spiral always clears the earlier pupils and the loop
            // ends.
            for (int step = i == 0 ? 0 : 1; out[i] == null; step++) {
                double d = 0.07 * step, a = from + 0.61 * step;
                double u = d * Math.cos(a), v = 1.15 * d * Math.sin(a);
                boolean fits = true;
                for (int j = 0; j < i && fits; j++) {
                    // Half the summed sizes, so sizes act as diameters, plus ring times 0.8 to
                    // 1.4.
                    double need = (r + out[j][3]) / 2 + ring * (0.8 + 0.6 * unit(i, j, salt, 161));
                    fits = Math.hypot(u - out[j][0], v - out[j][1]) >= need;
                }
                if (fits) {
                    out[i] = new double[]{u, v, 0.45 * unit(i, 2, salt, 160), r};
                }
            }
        }
        return out;
    }

    // ---- the corruption ------------------------------------------------

    /** Whether a vein runs through this block: a thin band around the middle of 3D noise. */
    public static boolean vein(int x, int y, int z, long posSeed) {
        // (int) keeps only the low 32 bits of posSeed. The band is noise between 0.45 and 0.55.
        return Math.abs(noise3(x * 0.27, y * 0.27, z * 0.27, (int) posSeed) - 0.5) < 0.05;
    }

    /** Delay before a vein reaches this block, between 2 and 5. */
    public static double veinLead(int x, int y, int z, long posSeed) {
        return 2.0 + 3.0 * noise3(x * 0.15 + 40, y * 0.15, z * 0.15, (int) posSeed + 7);
    }

    /** Delay before a stain shows on this block; about one block in eight waits 1 to 2 longer. */
    public static double stainDelay(int x, int y, int z, long posSeed) {
        int p = (int) posSeed;
        // 0.2 to 1.45 before the 12% of blocks that wait 1 to 2 more.
        double base = 0.2 + 1.0 * noise3(x * 0.5, y * 0.5, z * 0.5, p + 3) + 0.25 * unit(x, y, z, p + 4);
        if (unit(x, y, z, p + 5) < 0.12) {
            base += 1.0 + unit(x, y, z, p + 6);
        }
        return base;
    }

    // ---- the blot -------------------------------------------------------

    /**
     * One piece of a stain: an ellipsoid about (x, y, z) with half-length
     * {@code along} on the unit axis (ax, ay, az) and {@code across} around it.
     */
    public record Blot(double x, double y, double z, double ax, double ay, double az, double along, double across) implements DepthOil.Ink {
        @Override
        public boolean covers(double mx, double my, double mz, int face, double rag) {
            return covers(mx, my, mz, rag);
        }

        public boolean covers(double mx, double my, double mz, double rag) {
            double dx = mx - x, dy = my - y, dz = mz - z;
            double a = dx * ax + dy * ay + dz * az;
            double perp = dx * dx + dy * dy + dz * dz - a * a;
            return a * a / (along * along) + perp / (across * across) < rag * rag;
        }

        @Override
        public double reach() {
            // RAG_MOST is the largest rag, so reach bounds every point covers can accept.
            return Math.max(along, across) * RAG_MOST;
        }
    }

    /** Per-block roughness of a blot's edge, between 0.76 and 1.18. */
    public static double rag(int x, int y, int z) {
        // Noise in [0, 1] and unit in [0, 1) keep this within RAG_LEAST to RAG_MOST.
        return RAG_LEAST + 0.36 * noise3(x * 0.21, y * 0.21, z * 0.21, 9) + 0.06 * unit(x, y, z, 91);
    }

    /**
     * Appends the blots of this block's stain at progress {@code t} to
     * {@code out}: a core, a bulge facing away from (hx, hy, hz), and up to
     * five specks that appear as {@code t} grows.
     */
    public static void blots(int x, int y, int z, double t, double hx, double hy, double hz,
                             List<? super Blot> out) {
        if (t <= 0) {
            return;
        }
        double[] dir = toward(x, y, z, hx, hy, hz);
        // Core centre: block centre moved 0.3 toward (hx, hy, hz), plus up to ±0.075 jitter.
        double wx = x + 0.5 + 0.3 * dir[0] + 0.15 * (unit(x, y, z, 92) - 0.5);
        double wy = y + 0.5 + 0.3 * dir[1] + 0.15 * (unit(x, y, z, 93) - 0.5);
        double wz = z + 0.5 + 0.3 * dir[2] + 0.15 * (unit(x, y, z, 94) - 0.5);

        // sized so that a fully grown core covers every corner of the block
        // even at the smallest rag
        double far = 0;
        for (int c = 0; c < 8; c += 1) {
            double px = x + (c & 1) - wx, py = y + (c >> 1 & 1) - wy, pz = z + (c >> 2 & 1) - wz;
            far = Math.max(far, Math.sqrt(px * px + py * py + pz * pz));
        }
        // Dividing by the least rag 0.76, with 2% spare, lets rag * span reach the farthest corner
        // once t >= 1. Example: a centred core has far = 0.866 and span ≈ 1.16.
        double span = far / 0.76 * 1.02 * Math.pow(Math.min(1.0, t), 0.75);

        out.add(new Blot(wx, wy, wz, 1, 0, 0, span, span));
        double[] bulge = unitVector(
            -dir[0] + 0.8 * (unit(x, y, z, 95) - 0.5),
            -dir[1] + 0.8 * (unit(x, y, z, 96) - 0.5),
            -dir[2] + 0.8 * (unit(x, y, z, 97) - 0.5));
        // The bulge sits 0.55 span out, against dir, long and thin: 1.15 by 0.3 span.
        out.add(new Blot(wx + bulge[0] * span * 0.55, wy + bulge[1] * span * 0.55, wz + bulge[2] * span * 0.55,
            bulge[0], bulge[1], bulge[2], span * 1.15, span * 0.3));
        for (int i = 0; i < 5; i++) {
            // A speck appears once t passes born (0.15 to 0.75) and reaches full size 0.2 later.
            double born = 0.15 + 0.6 * unit(x * 7 + i, y, z, 98);
            if (t <= born) {
                continue;
            }
            double[] dir2 = unitVector(unit(x, y * 5 + i, z, 99) - 0.5, unit(x, y, z * 3 + i, 100) - 0.5, unit(x + i, y, z, 101) - 0.5);
            double dist = span * (1.1 + 0.45 * unit(x, y, z + i, 102));
            double rad = (0.05 + 0.07 * unit(i, x, y + z, 103)) * Math.min(1.0, (t - born) * 5.0);
            out.add(new Blot(wx + dir2[0] * dist, wy + dir2[1] * dist, wz + dir2[2] * dist,
                1, 0, 0, rad, rad));
        }
    }

    /** Appends a row of five blots through the block, lined up toward (hx, hy, hz). */
    public static void trail(int x, int y, int z, double speed, double hx, double hy, double hz,
                             List<? super Blot> out) {
        // Full size at speed 0.6; zero or negative speed adds nothing.
        double p = Math.max(0, Math.min(1, speed / 0.6));
        if (p <= 0) {
            return;
        }
        double[] dir = toward(x, y, z, hx, hy, hz);
        for (int i = 0; i < 5; i++) {
            double along = -0.6 + 0.3 * i + 0.1 * (unit(x, y, z * 3 + i, 104) - 0.5);
            double a = 0.12 * (unit(x * 5 + i, y, z, 105) - 0.5);
            double rad = (0.56 + 0.06 * unit(x, y + i, z, 106)) * p;
            out.add(new Blot(x + 0.5 - dir[0] * along + dir[2] * a, y + 0.5 - dir[1] * along + a,
                z + 0.5 - dir[2] * along - dir[0] * a,
                1, 0, 0, rad, rad));
        }
    }

    /**
     * Unit vector from the block's centre toward (tx, ty, tz); straight up
     * when they coincide.
     */
    private static double[] toward(int x, int y, int z, double tx, double ty, double tz) {
        double dx = tx - x - 0.5, dy = ty - y - 0.5, dz = tz - z - 0.5;
        if (dx * dx + dy * dy + dz * dz < 1e-9) {
            return new double[]{0, 1, 0};
        }
        return unitVector(dx, dy, dz);
    }

    private static double[] unitVector(double x, double y, double z) {
        double l = Math.max(1e-9, Math.sqrt(x * x + y * y + z * z));
        return new double[]{x / l, y / l, z / l};
    }

    // ---- noise ----------------------------------------------------------

    /** Smoothed 3D value noise on the integer lattice, in [0, 1]. */
    public static double noise3(double x, double y, double z, int salt) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        // Smoothstep weights give a continuous slope across lattice cells.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double sum = 0;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            double w = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
            sum += w * unit(x0 + dx, y0 + dy, z0 + dz, salt + 50);
        }
        return sum;
    }

    /** Smoothed 2D value noise on the integer lattice, in [0, 1]. */
    public static double noise(double x, double y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = unit(x0, y0, 0, 12), b = unit(x0 + 1, y0, 0, 12);
        double c = unit(x0, y0 + 1, 0, 12), d = unit(x0 + 1, y0 + 1, 0, 12);
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    /** Hashes four ints to a uniform value in [0, 1). */
    public static double unit(int x, int y, int z, int salt) {
        // Each int is widened to long before the multiply, which wraps; the shifts and multiply
        // below mix the bits.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L
            ^ salt * -2960836687051489901L;
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1p-53;
    }
}
