package tremor.core.surface;

import tremor.core.VoxelView;

/**
 * Local flatness test for a standing base: the columns around a block must all have a
 * standable top close to its height, and a share of them exactly at it.
 */
public final class Flatness {

    private Flatness() {
    }

    /** Whether the base {@code (x, y, z)} is solid with open space on top, and every column within
     *  {@code radius} (Euclidean, block units) has a standable top within {@code step} below or
     *  above {@code y} — at least {@code levelShare} of them at exactly {@code y}. */
    public static boolean flat(VoxelView view, int x, int y, int z, double radius, int step,
                               double levelShare) {
        if (!view.isSolid(x, y, z) || !view.isOpen(x, y + 1, z)) return false;
        // A radius of 1.5 gives r = 2, but only the 3x3 square passes the disc test, so there are
        // 9 samples.
        int r = (int) Math.ceil(radius);
        int samples = 0, level = 0;
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                int top = top(view, x + dx, y, z + dz, step);
                // A single column without a standable top fails the whole base.
                if (top == Integer.MIN_VALUE) return false;
                samples++;
                // The base column counts too; if y + 2 is closed it can report another height.
                if (top == y) level++;
            }
        }
        // With 9 samples and levelShare 0.5, at least 5 columns must be at y.
        return level >= levelShare * samples;
    }

    /** The Y of the highest standable surface within {@code step} above or below {@code y},
     *  or {@code Integer.MIN_VALUE} when there is none. A surface block is solid with 2
     *  open blocks on top. */
    private static int top(VoxelView view, int x, int y, int z, int step) {
        // Scans top-down, so the highest of the 2*step+1 heights wins.
        for (int sy = y + step; sy >= y - step; sy--) {
            if (view.isSolid(x, sy, z) && view.isOpen(x, sy + 1, z) && view.isOpen(x, sy + 2, z)) return sy;
        }
        return Integer.MIN_VALUE;
    }
}
