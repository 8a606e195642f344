package tremor.core.shape;

import tremor.core.math.SeedMix;
import tremor.core.noise.PerlinNoise;

/**
 * Flesh draining off a block face, baked per 16×16 pixel grid: each pixel gets a tone and
 * the step at which it drains away, later with distance from the drain point and with noise.
 */
public final class FleshDrain {

    public static final byte NONE = -1;
    public static final byte DARK = 0, FLESH = 1, LIGHT = 2;
    /** Number of drain steps; a pixel's step lies in [0, STEPS). */
    public static final int STEPS = 60;
    /** Styles: strands linger along noise strands; pixels scatter more per pixel. */
    public static final int STRANDS = 0, PIXELS = 1;

    /** Pixels within this many steps of the shown step draw as {@link #DARK}. */
    private static final int FRINGE = 2;
    // per-style weights: distance, noise, per-pixel lot, strand linger
    private static final double[] RUN = {30.0, 30.0};
    private static final double[] RAG = {10.0, 10.0};
    private static final double[] LOT = {5.0, 19.0};
    private static final double[] LINGER = {14.0, 0.0};
    /** Width of a strand in noise units. */
    private static final double STRAND = 0.11;
    /** Noise frequency of the strands. */
    private static final double STRAND_PITCH = 0.83;
    /** Rotation applied to world coordinates before sampling noise. */
    private static final double[] TURN = {0.6161, -0.3188, 0.7202, 0.6733, 0.6877, -0.2715, -0.4088, 0.6522, 0.6384};

    private FleshDrain() {}

    /**
     * Bakes one face: per-pixel tone and drain step for the first {@code rows} rows; pixels
     * beyond get {@link #NONE}. Returns the earliest step shifted left by 8, or'd with the
     * latest step.
     */
    public static int face(int x, int y, int z, int side, int rows,
                           double px, double py, double pz, double reach, long seed, int style,
                           byte[] tone, byte[] at) {
        int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        // Each block face gets its own stream: the side is mixed in with a factor of 6.
        long mine = SeedMix.of(seed, (x * 73856093L ^ y * 19349663L ^ z * 83492791L) * 6 + side);
        // Three 10-bit fields of the seed, each an offset of up to 1023 · 0.37 ≈ 378.5.
        double sx = (seed & 0x3ff) * 0.37, sy = ((seed >>> 10) & 0x3ff) * 0.37, sz = ((seed >>> 20) & 0x3ff) * 0.37;
        int first = STEPS, last = 0;
        // u is the low four bits of c and v the high four, so tone and at must hold 256 entries.
        for (int c = 0; c < 256; c++) {
            int u = c & 15, v = c >> 4;
            // Rows at or past rows are blanked with tone NONE and step 0, and they take no part in
            // first or last.
            if (v >= rows) { tone[c] = NONE; at[c] = 0; continue; }
            // Samples pixel centres: u = 0 sits at 1/32 of the face.
            double fu = (u + 0.5) / 16, fv = (v + 0.5) / 16;
            double wx = x + o[0] + a[0] * fu + b[0] * fv, wy = y + o[1] + a[1] * fu + b[1] * fv, wz = z + o[2] + a[2] * fu + b[2] * fv;
            // rotated and seed-shifted coordinates, so the noise doesn't line up with the block grid
            double tx = TURN[0] * wx + TURN[1] * wy + TURN[2] * wz + sx;
            double ty = TURN[3] * wx + TURN[4] * wy + TURN[5] * wz + sy;
            double tz = TURN[6] * wx + TURN[7] * wy + TURN[8] * wz + sz;
            // per-pixel random lot
            long lot = SeedMix.of(mine, c);
            // Two 20-bit fields from separate bit ranges, each in [0,1).
            double lot1 = ((lot >>> 11) & 0xfffffL) / (double) (1L << 20);
            double lot2 = ((lot >>> 33) & 0xfffffL) / (double) (1L << 20);
            double blot = PerlinNoise.noise(tx * 0.43 + 31.7, ty * 0.43 + 4.1, tz * 0.43 + 77.3)
                    + 0.05 * (lot2 - 0.5);
            tone[c] = blot < -0.3 ? DARK : blot > 0.36 ? LIGHT : FLESH;
            double far = Math.sqrt((wx-px)*(wx-px) + (wy-py)*(wy-py) + (wz-pz)*(wz-pz));
            // later with distance from the drain point, with noise and with the pixel's lot
            double step = 1.0 + RUN[style] * Math.min(1.0, far / reach)
                    + RAG[style] * (0.5 + 0.5 * PerlinNoise.noise(tx * 0.19 + 9.3, ty * 0.19 + 58.9, tz * 0.19 + 23.1))
                    + LOT[style] * lot1;
            if (LINGER[style] > 0.0) {
                // pixels near a zero crossing of either noise field form strands that linger
                double one = Math.abs(PerlinNoise.noise(tx * STRAND_PITCH, ty * STRAND_PITCH, tz * STRAND_PITCH));
                double two = Math.abs(PerlinNoise.noise(tx * STRAND_PITCH + 41.3, ty * STRAND_PITCH + 17.9, tz * STRAND_PITCH + 5.7));
                // strand is 1 on a zero crossing and falls to 0 once the nearer field's magnitude
                // reaches STRAND.
                double strand = Math.max(0.0, 1.0 - Math.min(one, two) / STRAND);
                step += LINGER[style] * strand * (0.75 + 0.25 * lot2);
            }
            // Truncated and clamped to [0, 59]. A step of 23.5 becomes 23; that value comes from
            // the strands style with far = reach/2, noise 0, lot1 0.5 and no strand.
            int s = Math.max(0, Math.min(STEPS - 1, (int) step));
            at[c] = (byte) s;
            first = Math.min(first, s);
            last = Math.max(last, s);
        }
        // Both steps fit in 8 bits. With rows ≤ 0 nothing is baked, and the result is 60 << 8.
        return (first << 8) | last;
    }

    /**
     * Fills {@code rows} with one bit mask per pixel row: the pixels still present after
     * step {@code shown} that draw with tone {@code t}. Returns how many pixels were set.
     */
    public static int rows(byte[] tone, byte[] at, int shown, byte t, int[] rows) {
        int n = 0;
        for (int v = 0; v < 16; v++) {
            int row = 0;
            for (int u = 0; u < 16; u++) {
                int c = v * 16 + u;
                // pixels about to drain draw dark
                if (tone[c] != NONE && at[c] > shown && (at[c] - shown <= FRINGE && shown >= 0 ? DARK : tone[c]) == t) { row |= 1 << u; n++; }
            }
            // Bit u of rows[v] is pixel (u, v).
            rows[v] = row;
        }
        return n;
    }
}
