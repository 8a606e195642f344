// Stand-in for Minecraft's GlowLichenBlock: glowing lichen on faces.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GlowLichenBlock extends MultifaceBlock {
    public GlowLichenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
            net.minecraft.world.level.block.state.BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Waterlogged is only a property here, and no water fluid state comes with it, unlike
        // Minecraft.
        builder.add(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected MapCodec<GlowLichenBlock> codec() {
        return simpleCodec(GlowLichenBlock::new);
    }
}
