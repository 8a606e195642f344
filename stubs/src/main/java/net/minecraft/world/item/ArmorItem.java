// Stand-in for Minecraft's ArmorItem: an item worn in one armour slot, put on when used from the hand.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    /** Used from the hand it is put on; what was worn there comes into the hand. */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(type.slot);
        if (ItemStack.matches(held, worn)) {
            return net.minecraft.world.InteractionResultHolder.fail(held);
        }
        ItemStack back = worn.isEmpty() ? held : worn.copyAndClear();
        player.setItemSlot(type.slot, player.isCreative() ? held.copy() : held.copyAndClear());
        return net.minecraft.world.InteractionResultHolder.sidedSuccess(back, level.isClientSide);
    }

    /** NeoForge's hook for the armour's texture; by default the material's layer. */
    public ResourceLocation getArmorTexture(net.minecraft.world.item.ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean inner) {
        return layer.texture(inner);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13), BODY(EquipmentSlot.BODY, 16);

        private final EquipmentSlot slot;
        private final int unitDurability;

        Type(EquipmentSlot slot, int unitDurability) {
            this.slot = slot;
            this.unitDurability = unitDurability;
        }

        public int getDurability(int multiplier) {
            return unitDurability * multiplier;
        }
    }
}
