// Stand-in for Minecraft's DamageSource: a damage type with who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public DamageType type() {
        return type.value();
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public String getMsgId() {
        return type().msgId();
    }

    /**
     * "death.attack.&lt;msgId&gt;" with the killed one's name and who caused it; with no one, the ".player" form names
     * the one credited with the kill, where there is one.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        // Plain names and no ".item" form for a named weapon, unlike Minecraft's display names and
        // item variant.
        Entity by = causingEntity != null ? causingEntity : directEntity;
        if (by != null) {
            return Component.translatable(key, killed.getName(), by.getName());
        }
        LivingEntity credit = killed.getKillCredit();
        return credit != null ? Component.translatable(key + ".player", killed.getName(), credit.getName())
                : Component.translatable(key, killed.getName());
    }

    public boolean is(TagKey<DamageType> tag) {
        return tag.contains(type.value());
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player p && p.getAbilities().instabuild;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
