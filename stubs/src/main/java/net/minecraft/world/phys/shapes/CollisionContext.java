// Stand-in for Minecraft's CollisionContext: who a collision shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity asking, or null. */
    Entity entity();

    default boolean isHoldingItem(net.minecraft.world.item.Item item) {
        return entity() instanceof net.minecraft.world.entity.LivingEntity l && l.getMainHandItem().is(item);
    }
}
