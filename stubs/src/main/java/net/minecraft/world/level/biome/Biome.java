// Stand-in for Minecraft's Biome: only a name is kept.
package net.minecraft.world.level.biome;

public class Biome {
}
