package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ear set beside a way of the hollow. The block is only where it stands and what a player aims at
 * and breaks; its look is drawn by the ear's hollow part, so the block itself draws nothing. It is
 * walk-through: it is registered without collision.
 */
public final class HollowEarBlock extends Block {
    public static final MapCodec<HollowEarBlock> CODEC = simpleCodec(HollowEarBlock::new);

    /** About the stalks' reach: a little narrower than a block and not quite a block high. */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 14, 13);

    public HollowEarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<HollowEarBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The ear's part draws the lumps and stalks.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
