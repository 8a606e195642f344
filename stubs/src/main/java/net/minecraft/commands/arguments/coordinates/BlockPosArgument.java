// Stand-in for Minecraft's BlockPosArgument: three coordinates, absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getBlockPos(ctx.getSource());
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(ctx, name);
        if (!ctx.getSource().getLevel().isLoaded(pos)) {
            throw new CommandSyntaxException("That position is not loaded", null, -1);
        }
        if (ctx.getSource().getLevel().isOutsideBuildHeight(pos)) {
            throw new CommandSyntaxException("That position is out of the world", null, -1);
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            reader.skipWhitespace();
            if (!reader.canRead()) {
                throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
            }
            // Only absolute and ~ relative coordinates are handled in this stub, while Minecraft
            // also takes ^ local coordinates, measured from where the source faces.
            if (reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && !Character.isWhitespace(reader.peek()) ? reader.readDouble() : 0;
            } else {
                v[i] = reader.readInt();
            }
        }
        return new Coordinates(v, rel);
    }

    /** Parsed coordinates, resolved against a source. */
    public record Coordinates(double[] values, boolean[] relative) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            double x = relative[0] ? at.x + values[0] : values[0];
            double y = relative[1] ? at.y + values[1] : values[1];
            double z = relative[2] ? at.z + values[2] : values[2];
            return BlockPos.containing(x, y, z);
        }
    }
}
