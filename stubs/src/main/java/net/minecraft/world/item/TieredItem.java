// Stand-in for Minecraft's TieredItem: a tool or weapon of a material tier.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Item.Properties properties) {
        super(properties);
    }
}
