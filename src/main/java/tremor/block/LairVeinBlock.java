package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * One vein of a lair: lit briefly on every pulse, then dark again. The pulse is driven by scheduled
 * server ticks.
 */
public final class LairVeinBlock extends Block {
    public static final MapCodec<LairVeinBlock> CODEC = simpleCodec(LairVeinBlock::new);
    public static final IntegerProperty PULSE = IntegerProperty.create("pulse", 0, 3);

    /** The pulse value of a torn vein. */
    public static final int TORN = 3;

    static final int LIT = 2;
    static final int DIM = 3;

    public LairVeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PULSE, 0));
    }

    @Override
    protected MapCodec<LairVeinBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PULSE);
    }

    /** Light emission per pulse stage: bright when torn, a flare on the first step, dimmer on the second. */
    static int light(BlockState state) {
        return switch (state.getValue(PULSE)) {
            case 1 -> 4;
            case 2 -> 2;
            case 3 -> 12;
            default -> 0;
        };
    }

    /** One heart-beat: flare, then die out a few ticks later. A no-op on a vein that is already mid-pulse. */
    public static void pulse(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof LairVeinBlock vein && state.getValue(PULSE) == 0) {
            level.setBlock(pos, state.setValue(PULSE, 1), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, vein, 2);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int pulse = state.getValue(PULSE);
        if (pulse == 1) {
            level.setBlock(pos, state.setValue(PULSE, 2), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, 3);
        } else if (pulse == 2) {
            level.setBlock(pos, state.setValue(PULSE, 0), Block.UPDATE_CLIENTS);
        }
    }
}
