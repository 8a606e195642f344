// Stand-in for Minecraft's LevelRenderer: only the packed light a block is drawn with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    private LevelRenderer() {
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    /** Sky light in the high half, block light (at least what the block gives off) in the low, each times 16. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission(level, pos));
        return sky << 20 | block << 4;
    }
}
