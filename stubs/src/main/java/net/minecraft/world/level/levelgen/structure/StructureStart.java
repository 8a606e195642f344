// Stand-in for Minecraft's StructureStart: one structure's pieces, found in its start chunk; it places them in each chunk
// they reach, and saves to and loads from a tag.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private BoundingBox box;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    /** A start with no pieces stands for "nothing here". */
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        if (box == null) {
            if (pieces.isEmpty()) {
                throw new IllegalStateException("An empty structure start has no box");
            }
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (StructurePiece p : pieces) {
                BoundingBox b = p.getBoundingBox();
                minX = Math.min(minX, b.minX());
                minY = Math.min(minY, b.minY());
                minZ = Math.min(minZ, b.minZ());
                maxX = Math.max(maxX, b.maxX());
                maxY = Math.max(maxY, b.maxY());
                maxZ = Math.max(maxZ, b.maxZ());
            }
            box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return box;
    }

    /**
     * Lets every piece whose box meets chunkBox place its part of this chunk. The pivot is the middle of the first
     * piece's box at its floor.
     */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBox, ChunkPos chunk) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.get(0).getBoundingBox();
        BlockPos center = first.getCenter();
        BlockPos pivot = new BlockPos(center.getX(), first.minY(), center.getZ());
        // Minecraft's placeInChunk then lets the structure run afterPlace over its pieces; this
        // stub does not.
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structures, generator, random, chunkBox, chunk, pivot);
            }
        }
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunk) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        // The context is ignored here: the id comes from the built-in registry, where Minecraft
        // asks the context's registry access.
        ResourceLocation id = BuiltInRegistries.registry(StructureLoader.STRUCTURE).getKey(structure);
        if (id == null) {
            throw new IllegalStateException("Structure " + structure + " is not registered");
        }
        tag.putString("id", id.toString());
        tag.putInt("ChunkX", chunk.x);
        tag.putInt("ChunkZ", chunk.z);
        // Minecraft also writes a references count into this tag; this stub writes none, and
        // loadStaticStart reads none.
        ListTag children = new ListTag();
        for (StructurePiece p : pieces) {
            children.add(p.createTag(context));
        }
        tag.put("Children", children);
        return tag;
    }

    /** A start read back from its tag: its structure and each piece through its registered piece type; null if unknown. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getString("id");
        if (id.equals("INVALID")) {
            return null;
        }
        Structure structure = BuiltInRegistries.registry(StructureLoader.STRUCTURE).get(ResourceLocation.parse(id));
        if (structure == null) {
            StructureLoader.LOGGER.error("Unknown structure {} in a saved structure start", id);
            return null;
        }
        List<StructurePiece> pieces = new ArrayList<>();
        ListTag children = tag.getList("Children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            CompoundTag child = children.getCompound(i);
            ResourceLocation pieceId = ResourceLocation.parse(child.getString("id"));
            StructurePieceType type = BuiltInRegistries.registry(StructureLoader.STRUCTURE_PIECE).get(pieceId);
            if (type == null) {
                StructureLoader.LOGGER.error("Unknown structure piece type {} in a saved {} start", pieceId, id);
                continue;
            }
            pieces.add(type.load(context, child));
        }
        return new StructureStart(structure, new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ")), pieces);
    }

    @Override
    public String toString() {
        return "StructureStart[" + structure + " at " + chunkPos + ", " + pieces.size() + " pieces]";
    }
}
