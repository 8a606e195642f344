// Stand-in for Minecraft's LevelChunk: a view of one loaded 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    @Override
    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return level instanceof net.minecraft.server.level.ServerLevel s ? s.structureManager().getStartForStructure(chunkPos, structure)
                : null;
    }

    @Override
    public it.unimi.dsi.fastutil.longs.LongSet getReferencesForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return level instanceof net.minecraft.server.level.ServerLevel s
                ? s.structureManager().getReferencesForStructure(chunkPos, structure)
                : it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
    }

    private boolean unsaved;

    /** The index of the 16-block section holding a y, counted from the level's lowest section. */
    public int getSectionIndex(int y) {
        return (y >> 4) - (level.getMinBuildHeight() >> 4);
    }

    /**
     * Each call builds a new section over the level's blocks, unlike Minecraft, which returns the
     * chunk's own stored section.
     */
    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos.getMinBlockX(), ((level.getMinBuildHeight() >> 4) + index) << 4,
                chunkPos.getMinBlockZ());
    }

    /**
     * Only stored; nothing in this stub reads it, unlike Minecraft, where it marks the chunk for
     * saving.
     */
    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** This chunk's scheduled fluid ticks (kept by the server level; none on the client). */
    public net.minecraft.world.ticks.TickContainerAccess<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return level instanceof net.minecraft.server.level.ServerLevel s ? s.getFluidTicks().chunk(chunkPos)
                : new net.minecraft.world.ticks.LevelChunkTicks<>();
    }
}
