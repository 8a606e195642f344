// Stand-in for Minecraft's PathType: how a pathfinder rates a cell.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, WATER_BORDER, LAVA, DANGER_OTHER, DAMAGE_OTHER
}
