// Stand-in for Minecraft's Biomes: the stand-in's ground is plains everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Two biome keys plus PLAINS_HOLDER, a direct plains holder that Minecraft's Biomes does not have.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
    public static final ResourceKey<Biome> DEEP_DARK = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("deep_dark"));
    public static final Holder<Biome> PLAINS_HOLDER = Holder.direct(new Biome());

    private Biomes() {
    }
}
