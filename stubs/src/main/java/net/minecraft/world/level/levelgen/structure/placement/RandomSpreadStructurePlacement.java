// Stand-in for Minecraft's RandomSpreadStructurePlacement: the world cut into square regions of `spacing` chunks, one
// candidate chunk in each, drawn from the seed, the region and the salt, kept `separation` chunks from the next region's.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt, float frequency) {
        super(salt, frequency);
        if (spacing <= separation || separation < 0) {
            throw new IllegalArgumentException("Spacing " + spacing + " must be more than separation " + separation);
        }
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    /** The candidate chunk of the region that holds the given chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, salt());
        int range = spacing - separation;
        int x = spreadType.evaluate(random, range);
        int z = spreadType.evaluate(random, range);
        return new ChunkPos(regionX * spacing + x, regionZ * spacing + z);
    }

    @Override
    protected boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos at = getPotentialStructureChunk(seed, chunkX, chunkZ);
        return at.x == chunkX && at.z == chunkZ;
    }

    /** Every candidate chunk within radius chunks (square distance) of center that the frequency lets through. */
    public List<ChunkPos> candidatesWithin(long seed, ChunkPos center, int radius) {
        List<ChunkPos> out = new ArrayList<>();
        for (int rx = Math.floorDiv(center.x - radius, spacing); rx <= Math.floorDiv(center.x + radius, spacing); rx++) {
            for (int rz = Math.floorDiv(center.z - radius, spacing); rz <= Math.floorDiv(center.z + radius, spacing); rz++) {
                ChunkPos at = getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                if (at.getChessboardDistance(center) <= radius && isStructureChunk(seed, at.x, at.z)) {
                    out.add(at);
                }
            }
        }
        return out;
    }
}
