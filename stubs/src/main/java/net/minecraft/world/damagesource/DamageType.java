// Stand-in for Minecraft's DamageType: a registered kind of damage, from data/<ns>/damage_type/*.json.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
