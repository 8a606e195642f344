// Stand-in for Minecraft's WorldGenLevel: the view of a server level that world generation writes through.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();
}
