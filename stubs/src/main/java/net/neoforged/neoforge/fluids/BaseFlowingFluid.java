// Stand-in for NeoForge's BaseFlowingFluid: a mod fluid built from holders of its type, source, flowing form and block.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> flowing;
    private final Supplier<? extends Fluid> still;
    private final Supplier<? extends LiquidBlock> block;
    /**
     * This field and the next two are stored but never read here; NeoForge returns them from
     * getSlopeFindDistance, getDropOff and getExplosionResistance.
     */
    private final int slopeFindDistance;
    private final int levelDecreasePerBlock;
    private final int tickRate;
    private final float explosionResistance;

    protected BaseFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.still = properties.still;
        this.flowing = properties.flowing;
        this.block = properties.block;
        this.slopeFindDistance = properties.slopeFindDistance;
        this.levelDecreasePerBlock = properties.levelDecreasePerBlock;
        this.tickRate = properties.tickRate;
        this.explosionResistance = properties.explosionResistance;
    }

    @Override
    public FluidType getFluidType() {
        return fluidType.get();
    }

    @Override
    public Fluid getFlowing() {
        return flowing.get();
    }

    @Override
    public Fluid getSource() {
        return still.get();
    }

    public int getTickDelay(net.minecraft.world.level.LevelReader level) {
        return tickRate;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        // For a flowing state of amount 3 this gives 5, or 13 when falling; a non-source amount of
        // 8 gives 1 here, where the vanilla legacy level gives 0.
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL,
                state.isSource() ? 0 : Math.max(1, 8 - state.getAmount()) + (state.isFalling() ? 8 : 0));
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override
        protected boolean isSource(FluidState state) {
            return true;
        }
    }

    /**
     * NeoForge's Flowing also adds the level property and overrides getAmount and isSource; this
     * one overrides nothing.
     */
    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends LiquidBlock> block;
        private int slopeFindDistance = 4;
        private int levelDecreasePerBlock = 1;
        private int tickRate = 5;
        private float explosionResistance = 1;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }

        public Properties slopeFindDistance(int v) {
            this.slopeFindDistance = v;
            return this;
        }

        public Properties levelDecreasePerBlock(int v) {
            this.levelDecreasePerBlock = v;
            return this;
        }

        public Properties tickRate(int v) {
            this.tickRate = v;
            return this;
        }

        public Properties explosionResistance(float v) {
            this.explosionResistance = v;
            return this;
        }
    }
}
