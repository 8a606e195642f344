// Stand-in for Minecraft's WorldGenerationContext: the y range a generator works in, for height providers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = Math.max(level.getMinBuildHeight(), generator.getMinY());
        this.height = Math.min(level.getHeight(), generator.getGenDepth());
    }

    public int getGenDepth() {
        return height;
    }
}
