// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    /**
     * An unregistered type of its own, while Minecraft's version returns ParticleTypes.DUST.
     */
    public static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>(false) {
    };
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return TYPE;
    }
}
