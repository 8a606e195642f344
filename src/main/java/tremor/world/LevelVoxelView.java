package tremor.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import tremor.core.VoxelView;

/**
 * A server level seen as voxels. Solid is a full collision cube. Only cells in loaded chunks are
 * known; nothing here loads a chunk, and an unknown cell reads as open, unprotected and unlit.
 * A view is meant for one thread and one pass: make a new one where it is needed.
 */
public final class LevelVoxelView implements VoxelView {
    /** Conductivity of a full block: vibrations run through ground unworn. */
    private static final float SOLID = 1.0F;
    /** Conductivity of any cell that is not a full block: air, plants, fluids, partial blocks. */
    private static final float OPEN = 0.8F;
    /** Conductivity of an insulating block, whatever its shape. */
    private static final float INSULATING = 0.05F;

    /**
     * Conductivity by block state. It depends on the block tags, so it is emptied whenever they
     * are loaded again.
     */
    private static final Map<BlockState, Float> CONDUCTIVITY = new ConcurrentHashMap<>();

    private final ServerLevel level;
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

    public LevelVoxelView(ServerLevel level) {
        this.level = level;
    }

    /** Tags were (re)loaded, on either side: the conductivity read from them is stale. */
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        CONDUCTIVITY.clear();
    }

    /** The state at the cell, or {@code null} where its chunk is not loaded. Sets {@link #at}. */
    private BlockState state(int x, int y, int z) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? null : chunk.getBlockState(at.set(x, y, z));
    }

    @Override
    public boolean isSolid(int x, int y, int z) {
        BlockState state = state(x, y, z);
        // Read in the level, so a block whose shape depends on its block entity counts as it is now.
        return state != null && state.isCollisionShapeFullBlock(level, at);
    }

    @Override
    public float conductivity(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state == null ? OPEN : CONDUCTIVITY.computeIfAbsent(state, LevelVoxelView::conductivity);
    }

    private static float conductivity(BlockState state) {
        if (state.is(TremorTags.CONDUCTIVITY_INSULATING)) return INSULATING;
        // The state's own shape, away from any level: the same for every cell it is in.
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) ? SOLID : OPEN;
    }

    @Override
    public boolean isProtected(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state != null && state.is(TremorTags.PROTECTED);
    }

    @Override
    public boolean isSkyLit(int x, int y, int z) {
        return state(x, y, z) != null && level.canSeeSky(at);
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null;
    }
}
