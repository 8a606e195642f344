// Stand-in for Minecraft's LevelLightEngine: a level's sky and block light, read from the level's own light reckoning.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final LevelReader level;

    public LevelLightEngine(LevelReader level) {
        this.level = level;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return pos -> level.getBrightness(layer, pos);
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(level.getBrightness(LightLayer.SKY, pos) - amount, level.getBrightness(LightLayer.BLOCK, pos));
    }
}
