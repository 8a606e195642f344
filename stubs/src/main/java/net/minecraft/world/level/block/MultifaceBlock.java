// Stand-in for Minecraft's MultifaceBlock: a block that grows on any of its faces (lichen, sculk vein).
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * No per-face shape is given, so each state is a full cube here; Minecraft gives a thin plate for
 * each covered face.
 */
public abstract class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) {
            FACES.put(d, BooleanProperty.create(d.getName()));
        }
    }

    protected MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends MultifaceBlock> codec();

    public static BooleanProperty getFaceProperty(Direction face) {
        return FACES.get(face);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) {
            builder.add(getFaceProperty(d));
        }
    }
}
