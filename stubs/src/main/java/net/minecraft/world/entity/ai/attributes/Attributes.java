// Stand-in for Minecraft's Attributes: the vanilla attributes the mod reads, with their defaults.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = of("knockback_resistance", 0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("movement_speed", 0.7);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("attack_damage", 2);
    public static final Holder<Attribute> FOLLOW_RANGE = of("follow_range", 32);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("player.block_interaction_range", 4.5);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("player.entity_interaction_range", 3);
    public static final Holder<Attribute> ARMOR = of("armor", 0);
    public static final Holder<Attribute> GRAVITY = of("gravity", 0.08);
    public static final Holder<Attribute> JUMP_STRENGTH = of("jump_strength", 0.42);

    private Attributes() {
    }

    private static Holder<Attribute> of(String name, double defaultValue) {
        // These are unbounded plain attributes; Minecraft's are ranged, for example max health is
        // clamped between 1 and 1024.
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue));
    }
}
