/*
 * Defines a lure item whose durability counts its uses. `spend` advances the damage by one per use
 * and takes one item off the stack once that step would reach the maximum damage. The tooltip
 * shows the uses left as maximum damage minus current damage.
 */
package tremor.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A lure that leads the player home; each use wears it, and the last use spends it. */
public final class BellyLureItem extends Item {
    public static final int USES = 3;

    public BellyLureItem(Properties properties) {
        super(properties);
    }

    /**
     * With a maximum of 3, a fresh lure goes 0 to 1 to 2. The third call computes next = 3, which
     * is not below the maximum, so the item is consumed instead of resting at full damage.
     */
    public static void spend(ItemStack stack) {
        int next = stack.getDamageValue() + 1;
        if (next >= stack.getMaxDamage()) {
            stack.shrink(1);
        } else {
            stack.setDamageValue(next);
        }
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar shows even at zero damage, so a fresh lure displays a full bar.
        return true;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.tremor.belly_lure.tie").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.tremor.belly_lure.home").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.tremor.belly_lure.left", stack.getMaxDamage() - stack.getDamageValue())
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
