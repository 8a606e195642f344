// Stand-in for Minecraft's ChunkAccess: a column of blocks at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moving);
}
