// Stand-in for Minecraft's DripstoneThickness: the thickness of a pointed dripstone.
package net.minecraft.world.level.block.state.properties;

public enum DripstoneThickness {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE
}
