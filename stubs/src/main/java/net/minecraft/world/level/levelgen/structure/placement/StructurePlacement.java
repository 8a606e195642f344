// Stand-in for Minecraft's StructurePlacement: which chunks of a world a structure set may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public abstract class StructurePlacement {
    private final int salt;
    private final float frequency;

    protected StructurePlacement(int salt, float frequency) {
        this.salt = salt;
        this.frequency = frequency;
    }

    public int salt() {
        return salt;
    }

    /** Whether a structure of the set starts in this chunk of a world with this seed. */
    public boolean isStructureChunk(long seed, int chunkX, int chunkZ) {
        if (!isPlacementChunk(seed, chunkX, chunkZ)) {
            return false;
        }
        if (frequency >= 1.0F) {
            return true;
        }
        WorldgenRandom roll = new WorldgenRandom(new LegacyRandomSource(0L));
        roll.setLargeFeatureWithSalt(seed, chunkX, chunkZ, salt);
        return roll.nextFloat() < frequency;
    }

    protected abstract boolean isPlacementChunk(long seed, int chunkX, int chunkZ);
}
