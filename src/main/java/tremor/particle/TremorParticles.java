/*
 * Holds the mod's deferred register of particle types under the "tremor" namespace, along with its
 * dust plume entry. The register must be attached to the mod event bus before the game fills its
 * registries, and the holder can only be resolved after that.
 */
package tremor.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The particle types of the mod.
 */
public final class TremorParticles {
    private static final DeferredRegister<ParticleType<?>> PARTICLES
            = DeferredRegister.create(Registries.PARTICLE_TYPE, "tremor");

    /** The dust plume particle. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DUST_PLUME
            = PARTICLES.register("dust_plume", () -> new SimpleParticleType(false));

    private TremorParticles() {
    }

    /**
     * Must run once, during mod construction, with the mod's own event bus.
     */
    public static void register(final IEventBus modBus) {
        PARTICLES.register(modBus);
    }
}
