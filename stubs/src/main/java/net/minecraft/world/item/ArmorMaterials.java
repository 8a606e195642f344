// Stand-in for Minecraft's ArmorMaterials: the vanilla armour materials the mod names.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class ArmorMaterials {
    /**
     * Leather's defence differs from the game's, which gives boots 1, leggings 2, chestplate 3 and
     * helmet 1.
     */
    public static final Holder<ArmorMaterial> LEATHER = of("leather", 1, 1, 2, 3, 15, 0);
    public static final Holder<ArmorMaterial> IRON = of("iron", 2, 5, 6, 2, 9, 0);
    public static final Holder<ArmorMaterial> GOLD = of("gold", 1, 3, 5, 2, 25, 0);
    public static final Holder<ArmorMaterial> DIAMOND = of("diamond", 3, 6, 8, 3, 10, 2);
    /**
     * Netherite's knockback resistance is 0 here, while the game's is 0.1.
     */
    public static final Holder<ArmorMaterial> NETHERITE = of("netherite", 3, 6, 8, 3, 15, 3);

    private ArmorMaterials() {
    }

    private static Holder<ArmorMaterial> of(String name, int boots, int legs, int chest, int helmet, int enchant, float toughness) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet), enchant,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, 0));
    }
}
