package tremor.core.surface;

import tremor.core.VoxelView;

/**
 * Surface test: a surface voxel is solid and presents at least one face to open space.
 */
public final class Surface {

    /** The six face neighbours. */
    private static final int[] DX = {0, 0, 0, 0, -1, 1}, DY = {-1, 1, 0, 0, 0, 0}, DZ = {0, 0, -1, 1, 0, 0};

    private Surface() {
    }

    /** Whether {@code (x, y, z)} is solid with an open cell on at least one of its six faces. */
    public static boolean isSurface(VoxelView view, int x, int y, int z) {
        if (!view.isSolid(x, y, z)) return false;
        for (int d = 0; d < 6; d++) {
            if (view.isOpen(x + DX[d], y + DY[d], z + DZ[d])) return true;
        }
        return false;
    }
}
