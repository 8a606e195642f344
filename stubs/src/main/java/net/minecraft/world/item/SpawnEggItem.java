// Stand-in for Minecraft's SpawnEggItem: only its kind matters to the mod.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
