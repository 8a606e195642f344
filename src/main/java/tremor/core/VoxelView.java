package tremor.core;

/**
 * Read-only access to the voxel world, handed to brains so they can carve a path.
 * Coordinates are ordered {@code (x, y, z)}.
 */
public interface VoxelView {
    /** Whether the cell is solid terrain. */
    boolean isSolid(int x, int y, int z);

    /** The conductivity of the cell. */
    float conductivity(int x, int y, int z);

    /** Whether the cell is protected. */
    boolean isProtected(int x, int y, int z);

    /** A cell a body can stand in. Default: anything not solid. */
    default boolean isOpen(int x, int y, int z) {
        // Open means only not solid. A view that also has to bar other cells, protected ones
        // included, must override this.
        return !isSolid(x, y, z);
    }

    /**
     * Whether the cell opens to the sky and so should read as lit. Default {@code false}:
     * a view without sky data calls no cell lit.
     */
    default boolean isSkyLit(int x, int y, int z) {
        return false;
    }

    /**
     * Whether this view has examined the cell. Default {@code true}: every cell counts
     * as known.
     */
    default boolean isKnown(int x, int y, int z) {
        // With this default a caller never meets an unexamined cell, so anything gated on
        // discovery proceeds at once.
        return true;
    }
}
