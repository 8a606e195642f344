// Stand-in for Minecraft's FlatLevelSource: a generator whose ground is the same layers everywhere, by y.
package net.minecraft.world.level.levelgen;

import java.util.function.IntFunction;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Ground comes from a y-to-block function passed in, not from Minecraft's flat-world settings with
 * their layer list.
 */
public class FlatLevelSource extends ChunkGenerator {
    private final IntFunction<BlockState> ground;
    private final int minY;
    private final int height;

    /** Layers by y (the level's own ground function), over minY and height layers, with biomes from the source. */
    public FlatLevelSource(IntFunction<BlockState> ground, BiomeSource biomeSource, int minY, int height) {
        super(biomeSource);
        this.ground = ground;
        this.minY = minY;
        this.height = height;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getGenDepth() {
        return height;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque(ground.apply(y))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            column[i] = ground.apply(level.getMinBuildHeight() + i);
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }
}
