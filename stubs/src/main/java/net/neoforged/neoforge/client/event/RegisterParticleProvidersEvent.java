// Stand-in for NeoForge's RegisterParticleProvidersEvent: mod bus; sprite-set particle providers are kept by particle type in RegisterParticleProvidersEvent.SPRITE_SETS for the launcher's particle engine.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    /** Registrations by particle type, as last registered (a later one replaces an earlier); a new event starts it empty. */
    public static final Map<ParticleType<?>, ParticleEngine.SpriteParticleRegistration<?>> SPRITE_SETS =
            new LinkedHashMap<>();

    public RegisterParticleProvidersEvent() {
        SPRITE_SETS.clear();
    }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
        SPRITE_SETS.put(type, registration);
    }
}
