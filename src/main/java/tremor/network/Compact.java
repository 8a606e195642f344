package tremor.network;

/**
 * Fixed-point and zigzag helpers for compact payload fields.
 */
public final class Compact {
    public static final int STEPS = 128;

    private Compact() {}

    /** A coordinate as fixed-point steps above {@code from}. */
    public static int steps(double v, int from) {
        // 128 steps per block. For example, v = 10.25 and from = 10 give 32.
        return (int) Math.round((v - from) * STEPS);
    }

    public static double point(int steps, int from) {
        return from + steps / (double) STEPS;
    }

    public static int zig(int v) {
        // Zigzag: 0→0, -1→1, 1→2, -2→3.
        return (v << 1) ^ (v >> 31);
    }

    public static int unzig(int v) {
        return (v >>> 1) ^ -(v & 1);
    }
}
