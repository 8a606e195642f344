package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import tremor.fluid.TremorFluids;

/**
 * A bed of oil over the ground: a block 13/16 high whose cell also holds oil, so whoever stands on it
 * stands in oil. The oil never spreads from it: the block schedules no fluid ticks.
 */
public final class OilBedBlock extends Block {
    public static final MapCodec<OilBedBlock> CODEC = simpleCodec(OilBedBlock::new);

    /** The bed's surface lies 13/16 of a block above its base. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 13, 16);

    public OilBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<OilBedBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A full source of oil: its surface is drawn and felt as any oil's.
        return TremorFluids.OIL.get().getSource(false);
    }
}
