// Stand-in for Minecraft's BlockColors: the tints of the blocks that have one (grass and leaves from the biome, water blue); any other block is untinted (-1).
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private static final int DEFAULT_GRASS = 0x91BD59;
    private static final int DEFAULT_FOLIAGE = 0x48B518;
    private static final int WATER = 0x3F76E4;

    private final Map<Block, BlockColor> blockColors = new IdentityHashMap<>();

    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.register((state, level, pos, tint) -> level != null && pos != null
                ? level.getBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER) : DEFAULT_GRASS, Blocks.GRASS_BLOCK);
        // Water is one fixed blue in this stub, while Minecraft takes the biome's water colour
        // from the level.
        colors.register((state, level, pos, tint) -> WATER, Blocks.WATER);
        return colors;
    }

    public void register(BlockColor color, Block... blocks) {
        for (Block b : blocks) {
            blockColors.put(b, color);
        }
    }

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        if (color != null) {
            return color.getColor(state, level, pos, tintIndex);
        }
        // Every leaves-tagged block takes the biome foliage colour here, whereas Minecraft gives
        // spruce and birch leaves fixed colours.
        if (state.is(BlockTags.LEAVES)) {
            return level != null && pos != null ? level.getBlockTint(pos, BiomeColors.FOLIAGE_COLOR_RESOLVER) : DEFAULT_FOLIAGE;
        }
        return -1;
    }
}
