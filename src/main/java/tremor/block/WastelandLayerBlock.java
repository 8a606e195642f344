package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A layer of wasteland ground, {@link #LAYERS} eighths of a block high, as snow lies in layers. Its
 * top is where one stands: the collision is the whole shape.
 */
public final class WastelandLayerBlock extends Block {
    public static final MapCodec<WastelandLayerBlock> CODEC = simpleCodec(WastelandLayerBlock::new);
    /** Height in eighths of a block. */
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    /** Index = layers; two pixels a layer. Index 0 is never a state. */
    private static final VoxelShape[] SHAPES = new VoxelShape[8 + 1];

    static {
        for (int layers = 0; layers <= 8; layers++) {
            SHAPES[layers] = Block.box(0, 0, 0, 16, 2 * layers, 16);
        }
    }

    public WastelandLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override
    protected MapCodec<WastelandLayerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(LAYERS)];
    }
}
