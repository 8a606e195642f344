package tremor.core.shape;

/**
 * Streaks running down the side faces of a block below the cells set in its
 * top mask. Each streak's length comes from a stable per-position hash,
 * capped at {@link #MOST} and by how far the surface is lifted.
 */
public final class StainRun {

    /** Longest streak, in sixteenths. */
    public static final int MOST = 5;

    private StainRun() {}

    /**
     * Fills {@code rows} (16 ints starting at {@code at}) with the streaks on
     * side {@code f} (2..5) of block {@code (x, y, z)}, hanging from the cells
     * of the top mask {@code top} (16 ints starting at {@code topAt}) along
     * that side. {@code lifted} (in blocks) caps the streak length.
     *
     * @return the number of cells set
     */
    public static int side(int[] top, int topAt, int f, int x, int y, int z,
                            double lifted, int[] rows, int at) {
        // Lift in sixteenths, rounded up. The epsilon stops 0.25 blocks (4.0000…1) counting as 5.
        // For example, 0.1 gives 2.
        int bared = (int) Math.min(MOST, Math.ceil(lifted * 16 - 1e-9));
        int count = 0;
        // Rows are cleared even when nothing is drawn.
        for (int row = 0; row < 16; row++) rows[at + row] = 0;
        if (bared <= 0) return 0;
        for (int c = 0; c < 16; c++) {
            // r, bit: the top-mask cell above this column; along, plane: its
            // world position along and across the side
            int r;
            int bit;
            int along;
            int plane;
            // Faces 2 and 5 run their columns reversed. along is in world sixteenths, so streaks
            // continue across neighbouring blocks.
            switch (f) {
                case 2 -> {
                    r = 15 - c;
                    bit = 0;
                    along = 16 * x + 15 - c;
                    plane = z;
                }
                case 3 -> {
                    r = c;
                    bit = 15;
                    along = 16 * x + c;
                    plane = z + 1;
                }
                case 4 -> {
                    r = 0;
                    bit = c;
                    along = 16 * z + c;
                    plane = x;
                }
                case 5 -> {
                    r = 15;
                    bit = 15 - c;
                    along = 16 * z + 15 - c;
                    plane = x + 1;
                }
                default ->
                throw new IllegalArgumentException(
                    "not a side: " + f);
            }
            if (((top[topAt + r] >> bit) & 1) == 0) continue;
            int run = Math.min(bared, length(along, plane, y, f));
            // Row 15 is the top edge, and a streak of run cells hangs down from it.
            for (int k = 0; k < run; k++) rows[at + 15 - k] |= 1 << c;
            count += run;
        }
        return count;
    }

    /**
     * Streak length at {@code along} on the plane of side {@code f}: a value
     * shared by neighbouring pairs plus a per-cell jitter of -1..1, kept in
     * 1..{@link #MOST}.
     */
    static int length(int along, int plane, int y, int f) {
        // along >> 1 floors, so pairs stay aligned for negative positions too: -1 and -2 share a
        // base. The base is 0 to 4 and the jitter −1 to 1.
        int base = (int) (unit(along >> 1, plane, y, f) * MOST);
        // The f + 8 salt keeps the jitter independent of the base.
        int lift = (int) (unit(along, plane, y, f + 8) * 3) - 1;
        return Math.max(1, Math.min(MOST, base + lift));
    }

    /** A stable value in [0,1) for the given inputs. */
    private static double unit(int a, int b, int c, int salt) {
        long z = a * 0x9e3779b97f4a7c15L ^ b * 0xc2b2ae3d27d4eb4fL
               ^ c * 0x165667b19e3779f9L ^ salt * 0x27d4eb2f165667c5L;
        z = (z ^ (z >>> 31)) * 0xbf58476d1ce4e5b9L;
        z ^= z >>> 29;
        return (z >>> 11) * 0x1.0p-53;
    }
}
