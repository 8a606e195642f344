// Stand-in for Minecraft's ItemTags: the vanilla item tags the mod reads; their members are JSON under stubs' resources.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");

    private ItemTags() {
    }

    private static TagKey<net.minecraft.world.item.Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
