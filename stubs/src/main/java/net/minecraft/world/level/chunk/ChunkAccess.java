// Stand-in for Minecraft's ChunkAccess: a column of blocks at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The y of the highest block the kind counts, in the column at chunk-local x, z. */
    public abstract int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);

    /** The start of a structure in this chunk, or null. */
    public abstract net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure);

    /** The start chunks (packed) of a structure's starts that reach this chunk. */
    public abstract it.unimi.dsi.fastutil.longs.LongSet getReferencesForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure);
}
