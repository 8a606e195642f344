/*
 * Defines a lamp that is held in use rather than clicked, carrying a charge stored as a float in
 * the stack's custom data. The static charge getter and setter are the read and write path for
 * that value. The bar methods read the same value: they hide the bar near full and scale its width
 * over 13 pixels. The re-equip override lets the stored charge change without replaying the equip
 * animation.
 */
package tremor.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * The UV lamp. Held in use, it carries a charge stored on the stack and shown on the item bar.
 */
public final class UvLampItem extends Item {
    private static final String CHARGE = "uv_charge";

    public UvLampItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Held until released
        player.startUsingItem(hand);
        // Consuming the interaction keeps the same stack in hand while use continues.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second.
        return 72000; // effectively until released, not timed
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Charge updates change the stack; that must not swing the held arm
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** The carried charge, 0-1. A lamp with no recorded charge reads as full. */
    public static float charge(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The key is checked first, so a lamp never written to reports 1.0 rather than the tag's
        // default of 0.
        return data != null && data.contains(CHARGE) ? data.copyTag().getFloat(CHARGE) : 1.0F;
    }

    public static void charge(ItemStack stack, float charge) {
        // Stores the value as given, without clamping; the bar width clamps it when read.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putFloat(CHARGE, charge));
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The threshold sits just under 1, so a full lamp and one with no recorded charge both
        // hide the bar.
        return charge(stack) < 0.999F;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // A charge of 0.5 gives round(6.5) = 7 pixels. Values outside 0..1 are clamped first, so
        // the width stays within 0..13.
        return Math.round(13.0F * Math.max(0.0F, Math.min(1.0F, charge(stack))));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x9E62F2;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.tremor.uv_lamp.switch", Component.keybind("key.attack"))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.tremor.uv_lamp.crank", Component.keybind("key.use"))
                .withStyle(ChatFormatting.GRAY));
    }
}
