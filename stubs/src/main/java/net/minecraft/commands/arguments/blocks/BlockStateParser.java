// Stand-in for Minecraft's BlockStateParser: writes a block state as a command would read it: id[property=value,...].
package net.minecraft.commands.arguments.blocks;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only serialize is given in this stub, while Minecraft's BlockStateParser also parses block
 * states and block tags from command text.
 */
public class BlockStateParser {
    private BlockStateParser() {
    }

    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
