package tremor.hollow.level;

import tremor.core.math.VoxelPos;

/**
 * A cell of the level builder packed into one long. The layout is Minecraft's {@code BlockPos.asLong}
 * (the same as {@link VoxelPos}), so a key can be handed to {@code BlockPos.of} and a packed block
 * position read back here.
 */
public final class CellKey {

    private CellKey() {
    }

    public static long of(int x, int y, int z) {
        return VoxelPos.pack(x, y, z);
    }

    public static int x(long key) {
        return VoxelPos.x(key);
    }

    public static int y(long key) {
        return VoxelPos.y(key);
    }

    public static int z(long key) {
        return VoxelPos.z(key);
    }

    /** The cell {@code dy} above this one; a negative {@code dy} goes down. */
    public static long above(long key, int dy) {
        return VoxelPos.offset(key, 0, dy, 0);
    }
}
