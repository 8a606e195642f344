// Stand-in for Minecraft's FlowingFluid: a fluid with a source and a flowing form, and which way it runs (the stand-in does not spread it).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    /** Which way the fluid runs at a place: toward its lower neighbours (down over an edge), and down where it falls by a wall. */
    @Override
    public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        double x = 0, z = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(d);
            FluidState there = level.getFluidState(next);
            if (!there.isEmpty() && !isSame(there.getType())) {
                continue;
            }
            float drop = 0;
            if (there.getOwnHeight() > 0) {
                drop = state.getOwnHeight() - there.getOwnHeight();
            } else if (!level.getBlockState(next).blocksMotion()) {
                FluidState below = level.getFluidState(next.below());
                if (isSame(below.getType()) && below.getOwnHeight() > 0) {
                    drop = state.getOwnHeight() - (below.getOwnHeight() - 0.8888889F);
                }
            }
            x += d.getStepX() * drop;
            z += d.getStepZ() * drop;
        }
        Vec3 flow = new Vec3(x, 0, z);
        if (state.isFalling()) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (level.getBlockState(pos.relative(d)).blocksMotion() || level.getBlockState(pos.relative(d).above()).blocksMotion()) {
                    flow = flow.normalize().add(0, -6, 0);
                    break;
                }
            }
        }
        return flow.normalize();
    }
}
