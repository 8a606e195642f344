// Stand-in for Minecraft's BowItem: held in use it draws; let go, it fires the arrow the player carries, as strong as it was drawn.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    /** Drawn only with an arrow to fire. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.getItemInHand(hand);
        if (player.getProjectile(bow).isEmpty()) {
            return InteractionResultHolder.fail(bow);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(bow);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Let go: the arrow item makes the arrow, which flies from the eyes where the player looks; one arrow is spent. */
    @Override
    public void releaseUsing(ItemStack bow, Level level, LivingEntity entity, int remaining) {
        if (!(entity instanceof Player player)) {
            return;
        }
        ItemStack ammo = player.getProjectile(bow);
        float power = getPowerForTime(getUseDuration(bow, entity) - remaining);
        if (ammo.isEmpty() || power < 0.1F) {
            return;
        }
        if (!level.isClientSide) {
            ArrowItem item = ammo.getItem() instanceof ArrowItem a ? a : (ArrowItem) Items.ARROW;
            var arrow = item.createArrow(level, ammo, player, bow);
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0, power * 3.0F, 1.0F);
            level.addFreshEntity(arrow);
        }
        ammo.consume(1, player);
    }

    /** How strong a draw of so many ticks is: full after a second. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        return Math.min((f * f + f * 2.0F) / 3.0F, 1.0F);
    }
}
