// Stand-in for Minecraft's Heightmap: which top block a height query looks for.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    /** Heights are read from the blocks when asked, so there is nothing to work out ahead. */
    public static void primeHeightmaps(net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.Set<Types> types) {
    }

    public enum Types {
        WORLD_SURFACE, WORLD_SURFACE_WG, OCEAN_FLOOR, OCEAN_FLOOR_WG, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts as the top for this kind of height. */
        public boolean isOpaque(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> state.blocksMotion();
                default -> state.blocksMotion() || !state.getFluidState().isEmpty();
            };
        }
    }
}
