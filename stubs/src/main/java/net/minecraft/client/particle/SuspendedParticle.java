// Stand-in for Minecraft's SuspendedParticle: a tiny speck hanging in water or air, drifting slowly until it fades.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Only the underwater provider is defined here; Minecraft's SuspendedParticle also has crimson
 * spore, warped spore and spore blossom providers, and a constructor that takes speeds.
 */
public class SuspendedParticle extends TextureSheetParticle {
    SuspendedParticle(ClientLevel level, SpriteSet sprites, double x, double y, double z) {
        super(level, x, y - 0.125, z);
        setSize(0.01F, 0.01F);
        pickSprite(sprites);
        this.quadSize *= random.nextFloat() * 0.6F + 0.2F;
        this.lifetime = (int) (16.0 / (Math.random() * 0.8 + 0.2));
        this.hasPhysics = false;
        this.friction = 1.0F;
        this.gravity = 0.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    /** The specks seen under water: a little blue-grey, barely moving. */
    public static class UnderwaterProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public UnderwaterProvider(SpriteSet sprites) {
            this.sprite = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd,
                double yd, double zd) {
            SuspendedParticle p = new SuspendedParticle(level, sprite, x, y, z);
            p.setColor(0.4F, 0.4F, 0.7F);
            return p;
        }
    }
}
