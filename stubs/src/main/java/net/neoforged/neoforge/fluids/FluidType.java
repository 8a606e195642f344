// Stand-in for NeoForge's FluidType: the physical settings of a fluid, read where entities fall, breathe and drift in it.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.pathfinder.PathType;

public class FluidType {
    /**
     * Only the description id is set, so this EMPTY keeps the defaults below: swimming and
     * drowning on, fall modifier 0.5 and motion scale 0.014. NeoForge's EMPTY turns swimming and
     * drowning off and sets the fall modifier and motion scale to 1.
     */
    public static final FluidType EMPTY = new FluidType(Properties.create().descriptionId("block.minecraft.air"));
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    /** How much of a fall counts once in the fluid (0: none). */
    public float getFallDistanceModifier(net.minecraft.world.entity.Entity entity) {
        return properties.fallDistanceModifier;
    }

    /** Whether eyes in the fluid run out of air. */
    public boolean canDrownIn(net.minecraft.world.entity.LivingEntity entity) {
        return properties.canDrown;
    }

    /** How strongly the fluid's flow pushes an entity in it. */
    public double motionScale(net.minecraft.world.entity.Entity entity) {
        return properties.motionScale;
    }

    public static final class Properties {
        String descriptionId = "fluid";
        boolean canSwim = true;
        boolean canDrown = true;
        boolean canExtinguish;
        boolean canConvertToSource;
        boolean supportsBoating;
        float fallDistanceModifier = 0.5F;
        double motionScale = 0.014;
        int density = 1000;
        int viscosity = 1000;
        PathType pathType = PathType.WATER;
        PathType adjacentPathType = PathType.WATER_BORDER;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String id) {
            this.descriptionId = id;
            return this;
        }

        public Properties canSwim(boolean v) {
            this.canSwim = v;
            return this;
        }

        public Properties canDrown(boolean v) {
            this.canDrown = v;
            return this;
        }

        public Properties canExtinguish(boolean v) {
            this.canExtinguish = v;
            return this;
        }

        public Properties canConvertToSource(boolean v) {
            this.canConvertToSource = v;
            return this;
        }

        public Properties supportsBoating(boolean v) {
            this.supportsBoating = v;
            return this;
        }

        public Properties fallDistanceModifier(float v) {
            this.fallDistanceModifier = v;
            return this;
        }

        public Properties motionScale(double v) {
            this.motionScale = v;
            return this;
        }

        public Properties density(int v) {
            this.density = v;
            return this;
        }

        public Properties viscosity(int v) {
            this.viscosity = v;
            return this;
        }

        public Properties pathType(PathType v) {
            this.pathType = v;
            return this;
        }

        public Properties adjacentPathType(PathType v) {
            this.adjacentPathType = v;
            return this;
        }
    }
}
