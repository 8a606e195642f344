// Stand-in for Minecraft's BucketItem: only its kind matters to the mod.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
