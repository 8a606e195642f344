// Stand-in for Minecraft's Fluids: empty, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidType getFluidType() {
            return FluidType.EMPTY;
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla("water", false));
    public static final FlowingFluid WATER = register("water", new Vanilla("water", true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla("lava", false));
    public static final FlowingFluid LAVA = register("lava", new Vanilla("lava", true));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), fluid);
    }

    private static final class Vanilla extends FlowingFluid {
        private final String kind;
        private final boolean source;
        private final FluidType type;

        Vanilla(String kind, boolean source) {
            this.kind = kind;
            this.source = source;
            // Only three properties are set here; NeoForge's water and lava types set more, such
            // as lava's light level.
            this.type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + kind)
                    .fallDistanceModifier(kind.equals("water") ? 0 : 0.5F).motionScale(kind.equals("water") ? 0.014 : 0.0023));
        }

        @Override
        public Fluid getFlowing() {
            return kind.equals("water") ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Fluid getSource() {
            return kind.equals("water") ? WATER : LAVA;
        }

        @Override
        protected boolean isSource(FluidState state) {
            return source;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            BlockState block = (kind.equals("water") ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
            // Falling is ignored: Minecraft adds 8 to the level of a falling flowing state, so
            // amount 3 falling gives 13 there but 5 here.
            return block.setValue(LiquidBlock.LEVEL, state.isSource() ? 0 : Math.max(1, 8 - state.getAmount()));
        }

        @Override
        public FluidType getFluidType() {
            return getSource() == this ? type : ((Vanilla) getSource()).type;
        }
    }
}
