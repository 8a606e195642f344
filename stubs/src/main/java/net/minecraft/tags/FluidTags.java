// Stand-in for Minecraft's FluidTags: the vanilla fluid tags the mod reads; their members are JSON under stubs' resources.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");

    private FluidTags() {
    }

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) {
        return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name));
    }
}
