// Stand-in for Minecraft's LevelReader: a BlockGetter that also knows chunks, light and the sky.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                if (!hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    boolean canSeeSky(BlockPos pos);

    @Override
    int getBrightness(LightLayer layer, BlockPos pos);

    /**
     * Ignores sky darkening, unlike Minecraft, which first lowers sky light by the level's
     * darkening, so night here reads like day.
     */
    default int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);

    net.minecraft.world.level.dimension.DimensionType dimensionType();

    net.minecraft.core.RegistryAccess registryAccess();
}
