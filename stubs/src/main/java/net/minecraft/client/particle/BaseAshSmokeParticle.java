// Stand-in for Minecraft's BaseAshSmokeParticle: a smoke-like speck that drifts, slows, and steps through its sprites as it ages.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class BaseAshSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected BaseAshSmokeParticle(ClientLevel level, double x, double y, double z, float xSpeedFactor, float ySpeedFactor,
            float zSpeedFactor, double xSpeed, double ySpeed, double zSpeed, float quadSizeMultiplier, SpriteSet sprites,
            float colourMultiplier, int lifetime, float gravity, boolean hasPhysics) {
        super(level, x, y, z, 0, 0, 0);
        this.friction = 0.96F;
        this.gravity = gravity;
        this.speedUpWhenYMotionIsBlocked = true;
        this.sprites = sprites;
        this.xd = xd * xSpeedFactor + xSpeed;
        this.yd = yd * ySpeedFactor + ySpeed;
        this.zd = zd * zSpeedFactor + zSpeed;
        float grey = random.nextFloat() * colourMultiplier;
        this.rCol = grey;
        this.gCol = grey;
        this.bCol = grey;
        this.quadSize *= 0.75F * quadSizeMultiplier;
        this.lifetime = Math.max(1, (int) (lifetime / (random.nextFloat() * 0.8F + 0.2F) * quadSizeMultiplier));
        this.hasPhysics = hasPhysics;
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    @Override
    public float getQuadSize(float partialTick) {
        return quadSize * Math.max(0F, Math.min(1F, (age + partialTick) / lifetime * 32F));
    }

    @Override
    public void tick() {
        super.tick();
        setSpriteFromAge(sprites);
    }
}
