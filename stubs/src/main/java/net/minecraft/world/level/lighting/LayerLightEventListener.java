// Stand-in for Minecraft's LayerLightEventListener: one light layer's level at a place.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

@FunctionalInterface
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
