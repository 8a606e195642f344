package tremor.core.deform;

import tremor.core.math.Vec3;

/**
 * One surface voxel and the normal of the open face it presents. A column is raised along its
 * normal, so the two travel together.
 */
public record SurfacePoint(int x, int y, int z, Vec3 normal) {

    /** The voxel's center. */
    public Vec3 center() {
        return Vec3.voxelCenter(x, y, z);
    }
}
