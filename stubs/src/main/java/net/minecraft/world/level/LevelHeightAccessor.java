// Stand-in for Minecraft's LevelHeightAccessor: the lowest y and the number of layers a level or chunk holds.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }
}
