// Stand-in for Minecraft's CanyonCarverConfiguration: a ravine carver's pitch and the shape of its walk.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class CanyonCarverConfiguration extends CarverConfiguration {
    public final FloatProvider verticalRotation;
    public final CanyonShapeConfiguration shape;

    /**
     * Unlike Minecraft, it takes no lava level, debug settings or replaceable-block set, since the
     * parent here keeps only probability, height and y scale.
     */
    public CanyonCarverConfiguration(float probability, HeightProvider y, FloatProvider yScale, FloatProvider verticalRotation,
            CanyonShapeConfiguration shape) {
        super(probability, y, yScale);
        this.verticalRotation = verticalRotation;
        this.shape = shape;
    }

    public static class CanyonShapeConfiguration {
        public final FloatProvider distanceFactor;
        public final FloatProvider thickness;
        public final int widthSmoothness;
        public final FloatProvider horizontalRadiusFactor;
        public final float verticalRadiusDefaultFactor;
        public final float verticalRadiusCenterFactor;

        public CanyonShapeConfiguration(FloatProvider distanceFactor, FloatProvider thickness, int widthSmoothness,
                FloatProvider horizontalRadiusFactor, float verticalRadiusDefaultFactor, float verticalRadiusCenterFactor) {
            this.distanceFactor = distanceFactor;
            this.thickness = thickness;
            this.widthSmoothness = widthSmoothness;
            this.horizontalRadiusFactor = horizontalRadiusFactor;
            this.verticalRadiusDefaultFactor = verticalRadiusDefaultFactor;
            this.verticalRadiusCenterFactor = verticalRadiusCenterFactor;
        }
    }
}
