package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A rubble cache: a heap of rubble holding the stacks of its {@link RubbleCacheBlockEntity}. However
 * it goes - mined, pulled or blown up - what it holds spills where it stood.
 */
public final class RubbleCacheBlock extends Block implements EntityBlock {
    public static final MapCodec<RubbleCacheBlock> CODEC = simpleCodec(RubbleCacheBlock::new);

    public RubbleCacheBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<RubbleCacheBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RubbleCacheBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof RubbleCacheBlockEntity cache) {
            // A cache emptied first (clearContent) spills nothing.
            for (ItemStack stack : cache.stacks()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
            cache.clearContent();
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
