// Stand-in for Minecraft's ArmorMaterial: defence per armour type, and the texture layers.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, List<Layer> layers, float toughness,
        float knockbackResistance) {
    /** One texture layer of the armour model. */
    public static final class Layer {
        private final ResourceLocation assetName;

        public Layer(ResourceLocation assetName) {
            this.assetName = assetName;
        }

        public ResourceLocation texture(boolean inner) {
            return assetName.withPath("textures/models/armor/" + assetName.getPath() + "_layer_" + (inner ? 2 : 1) + ".png");
        }
    }
}
