// Stand-in for Minecraft's FluidState: a fluid, its amount (8 for a source) and whether it falls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * States here are new objects compared by value, while Minecraft keeps one shared instance per
 * fluid state and compares by identity, so == between equal states can be false here.
 */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    /** How high the fluid stands in its block: full when the same fluid is above, else its own height. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return level.getFluidState(pos.above()).getType().isSame(fluid) ? 1.0F : getOwnHeight();
    }

    public net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return fluid.getFlow(level, pos, this);
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    public FluidType getFluidType() {
        return fluid.getFluidType();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState s && s.fluid == fluid && s.amount == amount && s.falling == falling;
    }

    @Override
    public int hashCode() {
        return (fluid.hashCode() * 31 + amount) * 2 + (falling ? 1 : 0);
    }
}
