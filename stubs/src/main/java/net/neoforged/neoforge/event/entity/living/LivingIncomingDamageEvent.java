// Stand-in for NeoForge's LivingIncomingDamageEvent: damage about to be taken; cancelling stops it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    /**
     * No setAmount or getSource here, unlike NeoForge's event.
     */
    public float getAmount() {
        return amount;
    }
}
