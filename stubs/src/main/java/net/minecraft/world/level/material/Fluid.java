// Stand-in for Minecraft's Fluid: a kind of fluid, with its states and NeoForge fluid type.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    public FluidState defaultFluidState() {
        return new FluidState(this, isSource(null) ? 8 : 0, false);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(this);
    }

    protected boolean isSource(FluidState state) {
        return false;
    }

    /** Which way the fluid runs at a place; a fluid that does not flow runs nowhere. */
    public net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, FluidState state) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);

    public abstract FluidType getFluidType();

    @Override
    public String toString() {
        var id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
