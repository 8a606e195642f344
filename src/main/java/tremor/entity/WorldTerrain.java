package tremor.entity;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import tremor.core.VoxelView;
import tremor.core.math.VoxelPos;
import tremor.world.LevelVoxelView;

/**
 * A level's terrain as the creatures crawl it: one voxel view per level that keeps what it read of
 * each cell until {@link TremorManager}'s block hooks say the cell changed. A graph built over it
 * sees the terrain as it is when it is built; {@link #version()} tells whether anything changed
 * since, so a creature knows when to build its graph anew.
 *
 * <p>Cells whose chunk is not loaded are never kept: they are read again, as unknown, until the
 * chunk comes.
 */
public final class WorldTerrain {
    /** Past this many kept cells the whole cache is dropped and filled again as it is read. */
    static final int MOST_CELLS = 1 << 20;
    /**
     * Ticks a kept cell is trusted at most: blocks set without telling their neighbours (as the
     * craters and the quicksand set theirs) reach no hook, so everything is read again this often.
     */
    static final int FRESH_TICKS = 200;

    /** Marks a cell not kept. No kept cell reads so: only its low 34 bits are ever set. */
    private static final long NONE = Long.MIN_VALUE;
    private static final long SOLID = 1L << 32;
    private static final long PROTECTED = 1L << 33;

    private static final Map<ServerLevel, WorldTerrain> ALL = new HashMap<>();

    private final LevelVoxelView live;
    /** Per cell: the solid and protected bits over the bits of its conductivity. */
    private final Long2LongOpenHashMap cells = new Long2LongOpenHashMap();
    private final VoxelView cache = new Cache();
    private long version;

    private WorldTerrain(ServerLevel level) {
        this.live = new LevelVoxelView(level);
        cells.defaultReturnValue(NONE);
    }

    /** The level's terrain, made on first use. */
    static WorldTerrain of(ServerLevel level) {
        return ALL.computeIfAbsent(level, WorldTerrain::new);
    }

    /** The kept view: read through, cell by cell, and forgotten where the level changed. */
    VoxelView cache() {
        return cache;
    }

    /** Goes up whenever a cell changed or a chunk came, so graphs older than it are stale. */
    long version() {
        return version;
    }

    /** A block changed (or is about to): its cell is read again. */
    void changed(BlockPos pos) {
        cells.remove(pos.asLong());
        version++;
    }

    /** A chunk came: cells that read as unknown are known now. */
    void loaded() {
        version++;
    }

    /** Once every {@link #FRESH_TICKS}, every kept cell is dropped. */
    void tick(long now) {
        if (now % FRESH_TICKS != 0) return;
        cells.clear();
        version++;
    }

    /** The level is gone. */
    static void forget(ServerLevel level) {
        ALL.remove(level);
    }

    static void clear() {
        ALL.clear();
    }

    private long cell(int x, int y, int z) {
        long key = VoxelPos.pack(x, y, z);
        long kept = cells.get(key);
        if (kept != NONE) return kept;
        // An unloaded cell is not kept, so it is read again once its chunk is there.
        if (!live.isKnown(x, y, z)) return NONE;
        long cell = (live.isSolid(x, y, z) ? SOLID : 0) | (live.isProtected(x, y, z) ? PROTECTED : 0)
                | (Float.floatToIntBits(live.conductivity(x, y, z)) & 0xFFFFFFFFL);
        if (cells.size() >= MOST_CELLS) cells.clear();
        cells.put(key, cell);
        return cell;
    }

    private final class Cache implements VoxelView {
        @Override
        public boolean isSolid(int x, int y, int z) {
            long cell = cell(x, y, z);
            return cell != NONE && (cell & SOLID) != 0;
        }

        @Override
        public float conductivity(int x, int y, int z) {
            long cell = cell(x, y, z);
            return cell == NONE ? live.conductivity(x, y, z) : Float.intBitsToFloat((int) cell);
        }

        @Override
        public boolean isProtected(int x, int y, int z) {
            long cell = cell(x, y, z);
            return cell != NONE && (cell & PROTECTED) != 0;
        }

        @Override
        public boolean isSkyLit(int x, int y, int z) {
            // Light changes without a block hook, so it is never kept.
            return live.isSkyLit(x, y, z);
        }

        @Override
        public boolean isKnown(int x, int y, int z) {
            return live.isKnown(x, y, z);
        }
    }
}
