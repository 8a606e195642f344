package tremor.core.depth;

import tremor.core.math.SeedMix;

/** A ragged patch of oil that spreads in from the edges of a cols x rows grid as its
    coverage grows, with a few columns running further down and a glint on the advancing
    edge. */
public final class OilEdge {
    private OilEdge() {}

    public static final int CLEAR = 0, DARK = 1, MID = 2, GLINT = 3;

    /** How much noise roughens the edge. */
    static final double RAGGED = 0.16;

    /** How fast the noise flows down the grid. */
    static final double RUN = 1.6;

    public static final double HALF = 0.5;

    public static final int CLOSE_TICKS = 60;

    public static final int FINISH_TICKS = 40;

    /** How many of the last steps the climb is spread over. */
    public static final int RISE = 3;

    /** Rises from 0 to HALF over the last RISE steps. */
    public static double climb(int stood, int steps) {
        // With 10 steps, from is 6 and span is 3, so stood 6 gives 0 and stood 9 gives HALF. span
        // is at least 1, so short runs never divide by zero.
        int from = Math.max(0, steps - 1 - RISE);
        int span = Math.max(1, steps - 1 - from);
        return HALF * Math.max(0, Math.min(1, (double) (stood - from) / span));
    }

    /** The shade of cell (x, y) at coverage c and time t. */
    public static int at(int x, int y, int cols, int rows, double c, double t) {
        if (c <= 0) return CLEAR;
        double tone = unit(x, y, 7);
        // Full coverage skips the edge noise and paints everything.
        if (c >= 1) return tone < 0.25 ? MID : DARK;
        double e = depth(x, y, cols, rows, t);
        // depth never exceeds 1 + 0.16 + 0.015 = 1.175, so scaling by 1.18 covers every cell once
        // c reaches about 0.996.
        double toward = c * 1.18;
        if (e >= toward) return CLEAR;
        // A flickering glint right at the advancing edge.
        else if (toward - e < 0.035 && unit(x, y, 31 + (long) Math.floor(t * 5)) < 0.4)
            return GLINT;
        return tone < 0.25 ? MID : DARK;
    }

    /** How far in from the edge a cell lies, roughened by flowing noise; the oil covers it once
        this falls below the reach of the coverage. */
    static double depth(int x, int y, int cols, int rows, double t) {
        // u and v are cell centres mapped into (-1, 1).
        double u = 2 * (x + 0.5) / cols - 1, v = 2 * (y + 0.5) / rows - 1;
        // Some columns run further down from the top edge, wavering slowly.
        double run = unit(x, 0, 3) < 0.18 ? 0.35 + 0.4 * unit(x, 0, 5) : 0;
        if (run > 0 && v < 0) {
            run *= 0.85 + 0.15 * Math.sin(t * 1.7 + 6.3 * unit(x, 0, 11));
            // Pulls the upper half toward the top edge. That raises r and lowers depth there, so
            // the oil reaches further down. With run 0.5, v = -0.5 becomes -0.75.
            v = -1 + (v + 1) * (1 - run);
        }
        // Dividing by 2 makes the corners reach r = 1 and depth 0. The corners fill first and the
        // centre fills last.
        double r = Math.sqrt((u * u + v * v) / 2);
        double n = 0.65 * noise(x / 4.0, (y - t * RUN) / 4.0) + 0.35 * noise(x / 1.7 + 17, (y - t * RUN * 1.3) / 1.7);
        return 1 - r + RAGGED * (n - 0.5) * 2 + 0.03 * (unit(x, y, 13) - 0.5);
    }

    /** Smoothed value noise in [0, 1]. */
    static double noise(double x, double y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // Smoothstep easing keeps the noise free of creases at cell borders.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        double a = unit(x0, y0, 1), b = unit(x0 + 1, y0, 1), c = unit(x0, y0 + 1, 1), d = unit(x0 + 1, y0 + 1, 1);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    static double unit(int x, int y, long salt) {
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (SeedMix.of(salt, ((long) x << 32) ^ (y & 0xFFFFFFFFL)) >>> 11) * 0x1P-53;
    }
}
