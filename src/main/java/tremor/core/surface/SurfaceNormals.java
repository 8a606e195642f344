package tremor.core.surface;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;

/**
 * Normals of the voxel surface, smoothed over the open cells around a voxel so that steps and
 * corners give a slanted normal rather than a single face's.
 */
public final class SurfaceNormals {

    /** How far around the voxel open cells are counted, in blocks. */
    static final int RADIUS = 2;

    private SurfaceNormals() {
    }

    /**
     * The unit normal at {@code (x, y, z)}: the sum of the directions to every open cell within
     * {@link #RADIUS}, nearer cells weighing more, normalized. Open space on opposite sides
     * cancels, and a voxel with no open cell near it gives the zero vector.
     */
    public static Vec3 smoothNormal(VoxelView view, int x, int y, int z) {
        double nx = 0, ny = 0, nz = 0;
        for (int dy = -RADIUS; dy <= RADIUS; dy++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    // A sphere, so the cube's corners do not pull the normal toward the diagonals.
                    if (d2 == 0 || d2 > RADIUS * RADIUS) continue;
                    if (!view.isOpen(x + dx, y + dy, z + dz)) continue;
                    // The unit direction over the distance: a face neighbour counts 1, one two
                    // blocks off counts a half.
                    double w = 1.0 / d2;
                    nx += dx * w;
                    ny += dy * w;
                    nz += dz * w;
                }
            }
        }
        return new Vec3(nx, ny, nz).normalize();
    }
}
