/*
 * Defines a helmet built on the iron armor material with its own durability. It is drawn with one
 * fixed texture whatever the slot or layer. A static check lets other code test whether an
 * entity's head slot holds this exact registered item.
 */
package tremor.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** The resonant helmet; worn, it grants the resonant sight. */
public final class ResonantHelmetItem extends ArmorItem {
    private static final ResourceLocation WORN =
            ResourceLocation.fromNamespaceAndPath("tremor", "textures/models/armor/resonant_helmet_layer_1.png");

    public ResonantHelmetItem(Properties properties) {
        // Durability is the helmet type's base durability multiplied by 15, replacing whatever
        // durability the passed properties carried.
        super(ArmorMaterials.IRON, ArmorItem.Type.HELMET, properties.durability(Type.HELMET.getDurability(15)));
    }

    public static boolean worn(LivingEntity entity) {
        // Compares against the registered item held by TremorItems, so an empty head slot or any
        // other helmet yields false.
        return entity.getItemBySlot(EquipmentSlot.HEAD).is(TremorItems.RESONANT_HELMET.get());
    }

    @Override
    public ResourceLocation getArmorTexture(
            ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        // Inner and outer layers alike get the layer-1 texture, so every request resolves to the
        // same image.
        return WORN;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.tremor.resonant_helmet.sight").withStyle(ChatFormatting.GRAY));
    }
}
