// Stand-in for Minecraft's PoweredBlock: a block that gives a full redstone signal to every side.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<PoweredBlock> codec() {
        return simpleCodec(PoweredBlock::new);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 15;
    }
}
