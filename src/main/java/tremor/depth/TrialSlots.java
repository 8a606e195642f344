package tremor.depth;

import tremor.hollow.SlotLayout;

/**
 * Where each trial slot lies and the area its box covers.
 */
public final class TrialSlots {

    /** Chunks between neighbouring slot origins. */
    public static final int SPACING_CHUNKS = 256;

    /**
     * Three rings around the centre slot give a 7 by 7 grid.
     */
    public static final int RINGS = 3;

    /**
     * (2 * 3 + 1)² = 49 slots.
     */
    public static final int MAX_SLOTS = (2 * RINGS + 1) * (2 * RINGS + 1);

    /** Blocks a slot's box reaches from its origin at least, on every side. */
    public static final int REACH = 800;

    /** Centre of a square, relative to a slot's origin, that every slot's box also covers. */
    public static final int POOL_X = -1600;
    public static final int POOL_Z = 1600;
    /** Half the side of that square. */
    public static final int POOL_REACH = 220;

    public static final int VIEW = 512;

    private TrialSlots() {
    }

    /** Block X of a slot's origin. */
    public static int dx(int slot) {
        // << 4 turns chunks into blocks; 256 chunks of spacing is 4096 blocks.
        return SlotLayout.chunkX(slot, SPACING_CHUNKS) << 4;
    }

    /** Block Z of a slot's origin. */
    public static int dz(int slot) {
        return SlotLayout.chunkZ(slot, SPACING_CHUNKS) << 4;
    }

    /** A slot's box in block coordinates, {@code minX, minZ, maxX, maxZ}. */
    public static double[] box(int slot) {
        int x = TrialSlots.dx(slot), z = TrialSlots.dz(slot);
        // Works out to x from -1820 to +800 and z from -800 to +1820 around the origin, so the
        // pool square at (-1600, 1600) ± 220 lies inside.
        return new double[]{x + Math.min(-REACH, POOL_X - POOL_REACH),
                z + Math.min(-REACH, POOL_Z - POOL_REACH), x + Math.max(REACH, POOL_X + POOL_REACH),
                z + Math.max(REACH, POOL_Z + POOL_REACH)};
    }
}
