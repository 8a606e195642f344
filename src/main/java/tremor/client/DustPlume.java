/*
 * Defines the client-side dust plume particle, a smoke-like particle that rises and slows as it
 * ages, each with a slightly darker tint of its own. The registration hook binds the dust plume
 * type to a factory that builds this particle with the sprite set the game supplies.
 */
package tremor.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BaseAshSmokeParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.FastColor;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import tremor.particle.TremorParticles;

/**
 * A rising plume of dust, drawn as a smoke-like particle that slows as it ages.
 */
public final class DustPlume extends BaseAshSmokeParticle {
    /** Base colour of the dust. */
    private static final int COLOR_RGB24 = 0xBAB1C2;

    private DustPlume(final ClientLevel level, final double x, final double y, final double z,
            final double xSpeed, final double ySpeed, final double zSpeed, final SpriteSet sprites) {
        // Adds 0.15 to the vertical speed so that the plume drifts upward even when spawned with
        // no upward motion.
        super(level, x, y, z, 0.7f, 0.6f, 0.7f, xSpeed, ySpeed + 0.15f, zSpeed, 1f, sprites, 0.5f, 7, 0.5f, false);
        // random darkening per particle
        final float blackness = (float) Math.random() * 0.2f;
        // Each channel is the base colour minus the same random amount; red 0xBA is 186/255 ≈
        // 0.73, so it ends up between about 0.53 and 0.73.
        this.rCol = FastColor.ARGB32.red(COLOR_RGB24) / 255.0f - blackness;
        this.gCol = FastColor.ARGB32.green(COLOR_RGB24) / 255.0f - blackness;
        this.bCol = FastColor.ARGB32.blue(COLOR_RGB24) / 255.0f - blackness;
    }

    @Override
    public void tick() {
        // Gravity and friction decay each tick, so that after ten ticks gravity is about 0.28 of
        // its start and friction about 0.43.
        this.gravity = 0.88f * this.gravity;
        this.friction = 0.92f * this.friction;
        super.tick();
    }

    public static void onRegisterParticles(final RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(TremorParticles.DUST_PLUME.get(),
                sprites -> (typeIn, level, x, y, z, xSpeed, ySpeed, zSpeed)
                    -> new DustPlume(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites));
    }
}
