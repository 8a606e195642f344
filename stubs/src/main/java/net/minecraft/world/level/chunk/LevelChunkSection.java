// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of a chunk, by local coordinates, over the level's block
// storage; a write sets the block without telling neighbours or clients.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int minX;
    private final int minY;
    private final int minZ;

    /** The section of a level whose lowest corner block is (minX, minY, minZ). */
    public LevelChunkSection(Level level, int minX, int minY, int minZ) {
        this.level = level;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(minX + (x & 15), minY + (y & 15), minZ + (z & 15)));
    }

    /** Sets a block and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockPos pos = new BlockPos(minX + (x & 15), minY + (y & 15), minZ + (z & 15));
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_NONE | Block.UPDATE_KNOWN_SHAPE);
        return old;
    }
}
