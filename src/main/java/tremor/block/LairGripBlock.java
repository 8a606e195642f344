package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The flesh of a lair's grip. Its {@link #CRACK} state is how a knuckle of the grip looks, numbered as
 * the grip's looks are: 0 whole, 1 marked (dim), 2 lit, 3 burst (a dark hole).
 */
public final class LairGripBlock extends Block {
    public static final MapCodec<LairGripBlock> CODEC = simpleCodec(LairGripBlock::new);
    public static final IntegerProperty CRACK = IntegerProperty.create("crack", 0, 3);

    public LairGripBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(CRACK, 0));
    }

    @Override
    protected MapCodec<LairGripBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CRACK);
    }
}
