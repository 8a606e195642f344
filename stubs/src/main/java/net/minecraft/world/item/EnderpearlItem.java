// Stand-in for Minecraft's EnderpearlItem: used, it throws a pearl where the player looks.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlike Minecraft's EnderpearlItem, this stub plays no throw sound and sets no use
        // cooldown.
        if (!level.isClientSide) {
            ThrownEnderpearl pearl = new ThrownEnderpearl(level, player);
            pearl.shootFromRotation(player, player.getXRot(), player.getYRot(), 0, 1.5F, 1.0F);
            level.addFreshEntity(pearl);
        }
        stack.consume(1, player);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
