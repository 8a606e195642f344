package tremor.core.math;

/**
 * Voxel coordinates packed into one long, with the same layout as Minecraft's
 * {@code BlockPos.asLong}: 26 bits of x at the top, 26 bits of z, 12 bits of y at the bottom.
 */
public final class VoxelPos {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final int Z_OFFSET = Y_BITS;
    private static final int X_OFFSET = Y_BITS + XZ_BITS;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    private VoxelPos() {
    }

    public static long pack(int x, int y, int z) {
        return ((x & XZ_MASK) << X_OFFSET) | ((z & XZ_MASK) << Z_OFFSET) | (y & Y_MASK);
    }

    public static int x(long packed) {
        return (int) (packed >> X_OFFSET);
    }

    public static int y(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long packed) {
        return (int) (packed << (64 - X_OFFSET) >> (64 - XZ_BITS));
    }

    public static Vec3 center(long packed) {
        return Vec3.voxelCenter(x(packed), y(packed), z(packed));
    }

    /** The voxel holding the point. */
    public static long containing(Vec3 p) {
        return pack((int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()));
    }

    public static long offset(long packed, int dx, int dy, int dz) {
        return pack(x(packed) + dx, y(packed) + dy, z(packed) + dz);
    }

    public static String toString(long packed) {
        return "(" + x(packed) + ", " + y(packed) + ", " + z(packed) + ")";
    }
}
