// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston pushes, and those it breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.start = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    /** Walks the line from the piston face: solid blocks are pushed, replaceable ones broken. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos p = start;
        while (true) {
            var state = level.getBlockState(p);
            if (state.isAir()) {
                return true;
            }
            if (state.canBeReplaced()) {
                toDestroy.add(p);
                return true;
            }
            // Only a negative destroy time stops a push here; Minecraft also weighs each block's
            // push reaction and drags sticky neighbours along.
            if (state.getDestroySpeed(level, p) < 0 || toPush.size() >= MAX_PUSH) {
                return false;
            }
            toPush.add(p);
            p = p.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
