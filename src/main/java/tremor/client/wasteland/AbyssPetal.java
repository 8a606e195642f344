package tremor.client.wasteland;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * A single cherry petal drifting in towards the hole: it swirls around it, sinks faster as it
 * nears it, and dissolves once it lands or sinks below the hole.
 */
final class AbyssPetal extends TextureSheetParticle {

    /** The pull towards the hole. */
    static final double INWARD = 0.08;
    /** The swirl around the hole, scaled by 1/r and capped. */
    static final double AROUND = 0.9;
    static final double AROUND_MAX = 0.14;
    /** Radius inside which the pull towards the hole fades out. */
    static final double CORE = 3;
    /** How quickly the velocity follows the wanted velocity. */
    static final double EASE = 0.015;
    /** Fall speed away from the hole. */
    static final double FALL = 0.004;
    static final double SINK = 0.05;
    static final double SINK_REACH = 5;
    static final double SINK_EASE = 3;
    /** Beyond this radius the petal collides with the world. */
    static final double OVER_OIL = 42;
    /** How far below the hole the petal fades out before it is removed. */
    static final double UNDER = 4;
    static final int LIFE = 30 * 60;
    /** Ticks over which a petal fades in, fades out, and dissolves once lying. */
    static final int FADE = 30;

    private final double holeX, holeY, holeZ;
    /** Turn rate, radians per second; its sign is random per petal. */
    private final float rotSpeed;
    /** Phase offset of the petal's sway. */
    private final float sway;
    /** The tick the ground was met, or -1 while aloft. */
    private int lying = -1;

    AbyssPetal(ClientLevel level, double x, double y, double z, double holeX, double holeY, double holeZ) {
        super(level, x, y, z);
        this.holeX = holeX;
        this.holeY = holeY;
        this.holeZ = holeZ;
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance()
                .getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        setSprite(atlas.getSprite(
                ResourceLocation.withDefaultNamespace("cherry_" + random.nextInt(12))));
        this.rotSpeed = (float) Math.toRadians(random.nextBoolean() ? -30 : 30);
        this.sway = random.nextFloat() * 100;
        // Between 1201 and 1800 ticks.
        this.lifetime = LIFE - random.nextInt(600);
        float size = random.nextBoolean() ? 0.05F : 0.075F;
        this.quadSize = size;
        setSize(size, size);
        this.friction = 1; // The velocity is steered in tick(); no drag.
        this.gravity = 0;
        this.hasPhysics = true;
        this.xd = this.yd = this.zd = 0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }
        // Fades out as it sinks below the hole.
        double under = Math.min(1, (this.y - this.holeY + UNDER) / UNDER);
        // under is 1 at or above the hole's height and 0.5 two blocks below. At four blocks below,
        // the petal is removed.
        if (under <= 0) {
            remove();
            return;
        }
        // Fade-in, fade-out, and the dissolve once it lies.
        this.alpha = (float) Math.max(0, Math.min(under,
                Math.min(Math.min(this.age, this.lifetime - this.age),
                        this.lying < 0 ? FADE : FADE - (this.age - this.lying)) / (double) FADE));

        // The alpha above is the least of under, age/30, the remaining life/30, and the dissolve
        // after landing. Once lying, the petal stops moving and is removed 30 ticks after it
        // landed.
        if (this.lying >= 0) {
            if (this.age - this.lying >= FADE) {
                remove();
            }
            return;
        }
        this.oRoll = this.roll;
        this.roll += this.rotSpeed / 20;

        double dx = this.holeX - this.x, dz = this.holeZ - this.z;
        // Floored so the 1/r terms stay finite.
        double r = Math.max(0.5, Math.hypot(dx, dz));
        // No pull within 3 blocks, full pull from 6.
        double core = Math.max(0, Math.min(1, (r - 3) / 3));
        // Example: r 48 gives 0.08 * 0.7 = 0.056. At r 12 or less the factor is 1.
        double in = INWARD * (0.6 + 0.4 * Math.min(1, 12 / r)) * core * core * (3 - 2 * core);
        // The cap applies below r of about 6.4. At r 20 the swirl is 0.045.
        double round = Math.min(AROUND_MAX, AROUND / r);
        double t = (this.age + this.sway) * 0.07;
        double wantX = dx / r * in - dz / r * round + Math.sin(t) * 0.006;
        double wantZ = dz / r * in + dx / r * round + Math.cos(t * 1.3) * 0.006;
        // Sinks faster close to the hole.
        double near = Math.max(0, Math.min(1, (8 - r) / 3));
        // Fall speed is 0.004 from 8 blocks out, rising to 0.05 within 5 blocks.
        double wantY = -FALL - 0.046 * near * near * (3 - 2 * near);
        // Inside 42 blocks the petal passes through blocks, so it can only land outside that
        // radius.
        this.hasPhysics = r > OVER_OIL;

        // Velocity closes 1.5% of the gap each tick horizontally and 3% vertically.
        this.xd += (wantX - this.xd) * EASE;
        this.zd += (wantZ - this.zd) * EASE;
        this.yd += (wantY - this.yd) * EASE * 2;
        move(this.xd, this.yd, this.zd);
        if (this.onGround) {
            this.lying = this.age;
        }
    }
}
