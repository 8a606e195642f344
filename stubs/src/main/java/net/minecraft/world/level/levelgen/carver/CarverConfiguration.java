// Stand-in for Minecraft's CarverConfiguration: how often a carver starts in a chunk, at what height, how flattened.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class CarverConfiguration {
    public final float probability;
    public final HeightProvider y;
    public final FloatProvider yScale;

    public CarverConfiguration(float probability, HeightProvider y, FloatProvider yScale) {
        this.probability = probability;
        this.y = y;
        this.yScale = yScale;
    }
}
