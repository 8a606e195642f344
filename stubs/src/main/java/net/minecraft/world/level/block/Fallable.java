// Stand-in for Minecraft's Fallable: a block that can fall.
package net.minecraft.world.level.block;

public interface Fallable {
}
