// Stand-in for Minecraft's Arrow: the plain arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Unlike the game's Arrow, this one carries no potion effects or tipped-arrow colour.
 */
public class Arrow extends AbstractArrow {
    public static final EntityType<Arrow> TYPE = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("arrow"),
            EntityType.Builder.<Arrow>of(Arrow::new, net.minecraft.world.entity.MobCategory.MISC).sized(0.5F, 0.5F).build("arrow"));

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z, ItemStack pickup, ItemStack weapon) {
        super(TYPE, x, y, z, level, pickup, weapon);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        super(TYPE, owner, level, pickup, weapon);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }
}
