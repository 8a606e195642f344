// Stand-in for Minecraft's StructurePiece: one part of a structure start, with its box; it places its blocks chunk by
// chunk as the chunks its box touches generate, and saves to and loads from a tag (id, box, depth, then its own data).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    private final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Rebuilds the common part of a piece from the tag {@link #createTag} wrote. */
    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        this.type = type;
        this.genDepth = tag.getInt("GD");
        int[] box = tag.getIntArray("BB");
        if (box.length != 6) {
            throw new IllegalArgumentException("A structure piece's tag has no box: " + tag);
        }
        this.boundingBox = new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        ResourceLocation id = BuiltInRegistries.registry(StructureLoader.STRUCTURE_PIECE).getKey(type);
        if (id == null) {
            throw new IllegalStateException("Structure piece type of " + getClass().getName() + " is not registered");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putIntArray("BB", new int[] {boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(), boundingBox.maxX(),
                boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** Places this piece's blocks that fall inside chunkBox, the chunk being generated. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
