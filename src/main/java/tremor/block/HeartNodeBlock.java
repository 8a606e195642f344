package tremor.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A heart node of the hollow: the block a way leads to and the player breaks. Twins set a second one
 * and grow a broken one back; breaking them is watched by the hollow's events.
 */
public final class HeartNodeBlock extends Block {
    public static final MapCodec<HeartNodeBlock> CODEC = simpleCodec(HeartNodeBlock::new);

    public HeartNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<HeartNodeBlock> codec() {
        return CODEC;
    }
}
