package tremor.core.shape;

import tremor.core.math.SeedMix;
import tremor.core.noise.PerlinNoise;

/**
 * Per-cell cover of one block face inside a hill's reach: for each of the
 * 16×16 cells of a face it picks a {@link #tone} and the share at which the
 * cell turns, from seeded noise. Pure, no state.
 */
public final class HillReach {

    /** Tone of a cell with no cover. */
    public static final byte NONE = -1;
    /** Deepest cover. */
    public static final byte OIL = 0;
    /** Middle cover. */
    public static final byte SOAKED = 1;
    /** Thinnest cover. */
    public static final byte DRY = 2;

    /** Blocks the noisy edge may bulge beyond the reach. */
    public static final double EDGE = 1.2;
    /** Fraction of the reach inside which no holes are cut, and the width of
     *  the always-covered band along the edge. */
    static final double RIM = 0.3;
    /** A fixed rotation applied to the noise coordinates. */
    private static final double[] TURN = {
        0.6161, -0.3188, 0.7202,
        0.6733, 0.6877, -0.2715,
        -0.4088, 0.6522, 0.6384
    };

    private HillReach() {}

    /**
     * Fills {@code tone} and {@code at} (both 256 long) for the face
     * {@code side} of block {@code (x, y, z)}, for a hill centred at
     * {@code (cx, cz)} with radius {@code reach}. Cells outside the edge get
     * {@link #NONE} and {@code at} 2. Returns whether any cell is covered.
     */
    public static boolean face(int x, int y, int z, int side, double cx, double cz, double reach,
                               long seed, byte[] tone, float[] at) {
        int[] origin = SwallowBlots.ORIGIN[side];
        int[] axisU = SwallowBlots.AXIS_U[side];
        int[] axisV = SwallowBlots.AXIS_V[side];
        // Per-seed shift of the noise field
        double off = Math.floorMod(seed, 4096) * 0.0613;
        double[] pos = new double[3];
        boolean any = false;
        for (int q = 0; q < 256; q++) {
            // The low four bits of q are the column (u) and the high four the row (v), offset by
            // 0.5 to the cell centre. q = 0x25 gives u 5.5, v 2.5.
            double u = (q & 0xF) + 0.5;
            double v = (q >> 4) + 0.5;
            // Cell centre in block space
            pos[0] = x + origin[0] + (axisU[0] * u + axisV[0] * v) / 16.0;
            pos[1] = y + origin[1] + (axisU[1] * u + axisV[1] * v) / 16.0;
            pos[2] = z + origin[2] + (axisU[2] * u + axisV[2] * v) / 16.0;
            // Sixteenth-block cell indices, floored so negative coordinates stay consistent. Faces
            // touching the same cell get the same hashed jitter.
            long tx = (long) Math.floor(pos[0] * 16.0);
            long ty = (long) Math.floor(pos[1] * 16.0);
            long tz = (long) Math.floor(pos[2] * 16.0);
            // Horizontal distance only. Height never moves a cell in or out of the reach.
            double far = Math.hypot(pos[0] - cx, pos[2] - cz);
            // The reach plus a noisy bulge of up to EDGE blocks
            double edge = reach + EDGE * Math.max(0.0,
                    Math.min(1.0, 0.5 + 2.0 * noise(pos, 3.5, 1, off) + 0.2 * (unit(seed, tx, ty, tz) - 0.5)));
            // Uncovered cells keep at = 2, above any share of at most 1, so rows never picks them.
            at[q] = 2.0F;
            tone[q] = NONE;
            if (!(far >= edge)) {
                double rel = far / reach;
                // Cover depth starts near 1.5 at the centre, drops 0.8 by the reach, and is
                // roughened by three noise fields.
                double d = 1.5 - 0.8 * rel + 0.55 * noise(pos, 0.9, 2, off) + 0.25 * noise(pos, 0.25, 3, off)
                        + 0.1 * (unit(seed ^ 0x51EDL, tx, ty, tz) - 0.5);
                // The band is 0.7 to 1.3 times RIM wide, about 0.21 to 0.39 blocks, measured
                // inward from the noisy edge.
                if (edge - far < RIM * (0.7 + 0.6 * unit(seed ^ 0x2B1EL, tx, ty, tz))) {
                    // A band along the edge is always covered
                    d = Math.max(d, 0.75);
                } else if (rel > RIM && noise(pos, 0.3, 4, off) < -0.36) {
                    // Holes away from the centre
                    d = -1.0;
                }
                // Depth of 0.25 or less, including every hole, stays uncovered. The edge band's
                // 0.75 is always at least SOAKED.
                if (!(d <= 0.25)) {
                    tone[q] = d > 1.0 ? OIL : d > 0.6 ? SOAKED : DRY;
                    // at rises from about 0.03 at the centre to about 0.93 at the edge, so cover
                    // grows outward as share rises. It is kept in [0.01, 1].
                    at[q] = (float) Math.max(0.01,
                            Math.min(1.0,
                            0.03 + 0.9 * far / edge + 0.05 * noise(pos, 0.6, 5, off)
                            + 0.02 * unit(seed ^ 0x7A11L, tx, ty, tz)));
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * Fills {@code rows} (16 ints starting at {@code from}) with the cells of
     * tone {@code which} whose {@code at} is no more than {@code share}, one
     * bit per column, and returns how many cells were set.
     */
    public static int rows(byte[] tone, float[] at, double share, byte which,
                            int[] rows, int from) {
        int count = 0;
        for (int row = 0; row < 16; row++) {
            int bits = 0;
            for (int col = 0; col < 16; col++) {
                int q = row * 16 + col;
                // Bit col of row row. A cell needs both the tone and an at within the share.
                if (tone[q] == which && at[q] <= share) bits |= 1 << col;
            }
            rows[from + row] = bits;
            count += Integer.bitCount(bits);
        }
        return count;
    }

    /** Perlin noise at feature size {@code size}, sampled through {@link #TURN};
     *  {@code salt} separates the fields. */
    private static double noise(double[] p, double size, int salt, double off) {
        double x = p[0] / size, y = p[1] / size, z = p[2] / size;
        // The seed shift moves only the first two coordinates. Salt offsets keep the fields apart.
        return PerlinNoise.noise(
            TURN[0] * x + TURN[1] * y + TURN[2] * z + salt * 31.7 + off,
            TURN[3] * x + TURN[4] * y + TURN[5] * z + salt * 17.3 + off,
            TURN[6] * x + TURN[7] * y + TURN[8] * z + salt * 9.1);
    }

    /** A stable value in [0,1) for one sixteenth-block cell. */
    private static double unit(long seed, long a, long b, long c) {
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (SeedMix.of(seed, a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL
            ^ c * 0x165667B19E3779F9L) >>> 11) * 0x1.0p-53;
    }
}
