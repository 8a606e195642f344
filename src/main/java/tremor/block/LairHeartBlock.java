/*
 * Defines an invisible block whose five-valued beat state, 0 to 4, picks its light level from a
 * fixed table.
 */
package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The lair's heart: an invisible block whose light level follows its {@link #BEAT} state.
 */
public final class LairHeartBlock extends Block {
    public static final MapCodec<LairHeartBlock> CODEC = simpleCodec(LairHeartBlock::new);
    /**
     * The range 0..4 has exactly five values, one per LIGHT entry, so every beat is a valid index.
     */
    public static final IntegerProperty BEAT = IntegerProperty.create("beat", 0, 4);

    /** Light emission per beat, indexed by {@link #BEAT}. */
    private static final int[] LIGHT = {12, 14, 14, 15, 15};

    public LairHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New hearts start at beat 0, which gives light 12.
        registerDefaultState(stateDefinition.any().setValue(BEAT, 0));
    }

    /** Light emission by beat. */
    public static int light(BlockState state) {
        // Beat 0 gives 12, beats 1 and 2 give 14, and beats 3 and 4 give 15.
        return LIGHT[state.getValue(BEAT)];
    }

    @Override
    protected MapCodec<LairHeartBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block draws no model of its own.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BEAT);
    }
}
