// Stand-in for Minecraft's DamageTypeTags: the vanilla damage_type tags the mod reads; their members are JSON under stubs' resources.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FALL = create("is_fall");

    private DamageTypeTags() {
    }

    private static TagKey<net.minecraft.world.damagesource.DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
