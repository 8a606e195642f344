package tremor.core.surface;

import tremor.core.VoxelView;

/**
 * Headroom test: whether a block has open space of a given extent next to it.
 */
public final class Room {

    public static final int HUGE = 3;

    /**
     * This direction order differs from WebTexels.DX.
     */
    private static final int[] DX = {-1, 1, 0, 0, 0, 0}, DY = {0, 0, -1, 1, 0, 0}, DZ = {0, 0, 0, 0, -1, 1};

    private Room() {
    }

    /** Whether, in one of the six directions from {@code (x, y, z)}, there are at least
     *  {@code need} open steps, and the first open cell is at least {@code need} open cells wide
     *  along both perpendicular axes. */
    public static boolean roomy(VoxelView view, int x, int y, int z, int need) {
        for (int d = 0; d < 6; d++) {
            int bx = x + DX[d], by = y + DY[d], bz = z + DZ[d];
            // The run starts at the neighbour itself, so a need of 1 or less accepts any open
            // neighbour.
            if (!view.isOpen(bx, by, bz) || run(view, bx, by, bz, DX[d], DY[d], DZ[d], need) < need) continue;
            // Width across: the cell itself plus the open runs to either side.
            boolean wide = true;
            for (int a = 0; a < 3 && wide; a++) {
                int px = a == 0 ? 1 : 0, py = a == 1 ? 1 : 0, pz = a == 2 ? 1 : 0;
                // Skips the axis of d, leaving the two perpendicular axes.
                if (px * DX[d] + py * DY[d] + pz * DZ[d] != 0) continue;
                // Each side counts at most need - 1. For need 3, one open cell on each side is
                // enough, or two on one side.
                wide = 1 + run(view, bx + px, by + py, bz + pz, px, py, pz, need - 1)
                    + run(view, bx - px, by - py, bz - pz, -px, -py, -pz, need - 1) >= need;
            }
            if (wide) return true;
        }
        return false;
    }

    /**
     * Counts open cells in a row starting with (x, y, z) itself, at most max.
     */
    private static int run(VoxelView view, int x, int y, int z, int dx, int dy, int dz, int max) {
        int n = 0;
        while (n < max && view.isOpen(x + n * dx, y + n * dy, z + n * dz)) n++;
        return n;
    }
}
