package tremor.core.shape;

/**
 * Texel frames of the six block faces, and the packer that turns a face's 16 by 16 texel mask
 * into rectangles.
 * <p>
 * Faces are indexed by side in Direction order: 0 down, 1 up, 2 north (−z), 3 south (+z),
 * 4 west (−x), 5 east (+x). Texel (u, v) of face f of block b covers
 * {@code b + ORIGIN[f] + (AXIS_U[f] * u + AXIS_V[f] * v) / 16} to u + 1, v + 1, and
 * AXIS_U × AXIS_V is the face's outward normal, so corners taken (u0,v0), (u1,v0), (u1,v1),
 * (u0,v1) wind outward.
 */
public final class SwallowBlots {

    /** The corner of each face that texel (0, 0) starts at, in blocks. */
    public static final int[][] ORIGIN = {
        {0, 0, 0}, {0, 1, 0}, {1, 0, 0}, {0, 0, 1}, {0, 0, 0}, {1, 0, 1}
    };

    /**
     * The step of one column (bit) along each face. On the top face u runs along z; the sides run
     * their columns so that north and east read reversed.
     */
    public static final int[][] AXIS_U = {
        {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** The step of one row along each face. On the top face v runs along x; on the sides row 15 is the top edge. */
    public static final int[][] AXIS_V = {
        {0, 0, 1}, {1, 0, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}
    };

    private SwallowBlots() {
    }

    /**
     * Covers the set texels of 16 row masks, {@code rows[from]} to {@code rows[from + 15]} (bit u
     * of row v is texel (u, v)), with rectangles that do not overlap. Each rectangle takes 4 ints
     * of {@code out}, {@code u0, v0, u1, v1}, ends exclusive, in texels; a 16 by 16 face needs at
     * most 256 of them, so 1024 ints always fit. The rows read are cleared.
     *
     * @return the number of rectangles written
     */
    public static int rects(int[] rows, int from, int[] out) {
        int n = 0;
        for (int v = 0; v < 16; v++) {
            int row = rows[from + v] & 0xFFFF;
            while (row != 0) {
                // The lowest run of set bits in the row, widened as far as it goes.
                int u0 = Integer.numberOfTrailingZeros(row);
                int u1 = u0 + Integer.numberOfTrailingZeros(~(row >>> u0));
                int mask = (1 << u1) - (1 << u0);
                row &= ~mask;
                // Grown down through the following rows that hold the whole run, taking it out of
                // them so no texel is covered twice.
                int v1 = v + 1;
                while (v1 < 16 && (rows[from + v1] & mask) == mask) {
                    rows[from + v1] &= ~mask;
                    v1++;
                }
                out[4 * n] = u0;
                out[4 * n + 1] = v;
                out[4 * n + 2] = u1;
                out[4 * n + 3] = v1;
                n++;
            }
            rows[from + v] = 0;
        }
        return n;
    }
}
