package tremor.client.wasteland;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.client.render.DeformationRenderer;
import tremor.client.render.ShaderPack;
import tremor.core.noise.PerlinNoise;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * The warm light column that rises from the Wasteland's hole while the wave runs, and the
 * cherry petals drawn in around it.
 */
public final class AbyssLight {

    /** Height above the hole of the beam's lowest point. */
    private static final double FOOT = 5;
    /** Height over which the beam fades in from its foot. */
    private static final double FADE_IN = 8;
    /** Height above the hole up to which the beam stays at full strength. */
    private static final double PEAK = 40;
    /** Height above the hole of the beam's top. */
    private static final double TOP = 220;
    /** How many nested shells soften the beam's edges. */
    private static final int SHELLS = 7;
    /** Rungs per shell. */
    private static final int SEGMENTS = 72;
    /** Half-width of the innermost shell. */
    private static final double HALF_WIDTH_MIN = 0.5;
    /** Half-width of the outermost shell. */
    private static final double HALF_WIDTH_MAX = 2.0;
    /** The column's base alpha, shared out over the shells. */
    private static final double CORE_ALPHA = 0.32;
    /** The column's colour: warm candlelight. */
    private static final float RED = 1.0F;
    private static final float GREEN = 0.9F;
    private static final float BLUE = 0.72F;
    /** Seconds over which the beam eases in once the wave has started. */
    private static final double GROW_SECONDS = 2.0;
    /** Period of the breathing, in seconds. */
    private static final double BREATH_SECONDS = 4;
    /** Fraction of alpha the breathing moves either way. */
    private static final double BREATH = 0.10;
    private static final double MIN_CORE_SHARE = 0.011111111111111112;
    /** Camera distance range over which the beam brightens. */
    private static final double BRIGHT_NEAR = 60;
    private static final double BRIGHT_FAR = 170;
    /** The beam's extra gain at and beyond {@code BRIGHT_FAR}. */
    private static final double FAR_BRIGHTNESS = 0.6;
    /**
     * Point inside the fog, as a share of the distance from its start to its end, that the
     * beam's distance is measured against when pushing the fog out.
     */
    private static final double HAZE_INTO = 0.25;
    /** Upper bound on how far the fog is pushed out for the beam. */
    private static final double HAZE_PUSH = 3.0;

    /** Fog captured at {@code AFTER_WEATHER} while a shader pack is active. */
    private static float hazeStart;
    private static float hazeEnd;
    /** Captured with the rest. */
    private static FogShape hazeShape = FogShape.SPHERE;

    private AbyssLight() {
    }

    /** The payload driving the light: the belly ending's if it has one, otherwise the Wasteland's. */
    private static TremorWastelandPayload state() {
        // The belly ending's light takes precedence over the Wasteland's.
        TremorWastelandPayload ending = BellyEndingClient.light();
        return ending != null ? ending : WastelandGround.state();
    }

    /** Seconds since the wave began, or NaN when it isn't running. */
    private static double age(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        TremorWastelandPayload s = state();
        // NaN outside the Wasteland, when not waving, or when waveStart is negative.
        if (mc.level == null || mc.level.dimension() != Wasteland.KEY
                || !s.waving() || s.waveStart() < 0) return Double.NaN;
        // Game ticks to seconds, with partialTick for frames between ticks. Example: waveStart
        // 1000, game time 1040, partialTick 0.5 gives 2.025 s.
        return (mc.level.getGameTime() + partialTick - s.waveStart()) / 20.0;
    }

    /** Petal emission around the hole: count per tick, radius and height bands, and the camera distance beyond which none spawn. */
    static final double PETALS_PER_TICK = 3;
    static final double PETALS_NEAR = 8;
    static final double PETALS_FAR = 72;
    static final double PETALS_LOW = 1.5;
    static final double PETALS_HIGH = 7;
    static final double PETALS_SEEN = 160;
    /** How many streams the petals gather into. */
    static final int STREAMS = 3;
    /** The share of the petals that join a stream; the rest are scattered evenly. */
    static final double STREAM_SHARE = 0.85;
    /** How far a stream's bearing drifts with the noise, in radians. */
    static final double STREAM_WANDER = Math.PI;
    /** The angular spread around a stream's bearing, in radians. */
    static final double STREAM_SPREAD = 0.08;
    /** How strongly a stream's bearing winds with radius. */
    static final double SPIRAL = 15.000000000000002;

    /** Draws the light column, after the weather, or after the level under a shader pack. */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        boolean pack = ShaderPack.active();
        if (pack && event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // Keep the fog as it stands here; the column itself is drawn later, after the level.
            hazeStart = RenderSystem.getShaderFogStart();
            hazeEnd = RenderSystem.getShaderFogEnd();
            hazeShape = RenderSystem.getShaderFogShape();
            return;
        }
        // With a shader pack the column is drawn at AFTER_LEVEL; without one, at AFTER_WEATHER.
        // Every other stage is ignored.
        if (event.getStage() != (pack ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_WEATHER)) return;
        double age = age(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Also rejects NaN, which age returns whenever the wave isn't running.
        if (!(age > 0)) return;

        // Ease in over the first seconds of the wave, then breathe.
        double g = Math.min(1, age / GROW_SECONDS);
        // Smoothstep: g 0.25 gives 0.156, 0.5 gives 0.5, and from 2 s on it stays 1.
        double grow = g * g * (3 - 2 * g);
        // Alpha swings between 0.9 and 1.1 times its base once every 4 s.
        double breath = 1 + BREATH * Math.sin(2 * Math.PI * age / BREATH_SECONDS);

        TremorWastelandPayload s = state();
        Vec3 cam = event.getCamera().getPosition();
        double x = s.holeX() - cam.x;
        double z = s.holeZ() - cam.z;
        double len = Math.hypot(x, z);

        // The quad lies in the vertical plane across the line of sight, so it always faces the camera.
        float rx = (float) (len < 0.001 ? 1.0 : -z / len);
        float rz = (float) (len < 0.001 ? 0.0 : x / len);
        // Vertices are relative to the camera, which is why the event's model-view is loaded
        // below. The foot sits 5 blocks above the hole.
        float bottom = (float) (s.holeY() + FOOT - cam.y);
        // Widen with distance so the column does not thin to nothing on screen.
        double widen = Math.max(1.0, 0.022222222222222223 * len / event.getProjectionMatrix().m11() / 1.0);

        // Brighter from afar.
        double far = Math.max(0, Math.min(1, (len - BRIGHT_NEAR) / (BRIGHT_FAR - BRIGHT_NEAR)));
        // len 60 or less gives 0 and 170 or more gives 1. At 115: 0.5 stays 0.5 after smoothing,
        // so bright is 1.3.
        far = far * far * (3 - 2 * far);
        double bright = 1 + FAR_BRIGHTNESS * far;

        // Restored after the batch is drawn, so later rendering keeps the level's own fog.
        float wasStart = RenderSystem.getShaderFogStart();
        float wasEnd = RenderSystem.getShaderFogEnd();
        FogShape wasShape = RenderSystem.getShaderFogShape();
        // Under a shader pack the fog captured at AFTER_WEATHER is used instead of the current one.
        float fogStart = pack ? hazeStart : wasStart;
        float fogEnd = pack ? hazeEnd : wasEnd;
        // Push the fog out with the camera's distance to the hole, up to HAZE_PUSH.
        double into = fogStart + HAZE_INTO * (fogEnd - fogStart);
        // Example: fog 10 to 90 gives into 30. len 60 scales the fog by 2, len 120 by the cap of
        // 3. The fog is never pulled in, and a non-positive into leaves it unchanged.
        double push = into > 0 ? Math.min(HAZE_PUSH, Math.max(1, len / into)) : 1;
        RenderSystem.setShaderFogStart((float) (fogStart * push));
        RenderSystem.setShaderFogEnd((float) (fogEnd * push));
        RenderSystem.setShaderFogShape(pack ? hazeShape : wasShape);

        if (pack) {
            // Draw into the main target, keeping its depth, with the level's projection.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
            // Paired with restoreProjectionMatrix, which likewise runs only under a pack.
            RenderSystem.backupProjectionMatrix();
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
        }

        float height = (float) (TOP - FOOT);
        Matrix4fStack view = RenderSystem.getModelViewStack();
        // Paired with the popMatrix and applyModelViewMatrix at the end.
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out = buffers.getBuffer(RenderType.lightning());
        for (int i = 0; i < SHELLS; i++) {
            // Runs 0 to 1 from inner to outer shell. SHELLS must stay above 1, or this divides by
            // zero.
            double share = i / (double) (SHELLS - 1);
            // Half-width 0.5 for the innermost shell and 2.0 for the outermost, both times widen.
            float w = (float) ((HALF_WIDTH_MIN + (HALF_WIDTH_MAX - HALF_WIDTH_MIN) * share) * widen);
            // Outer shells are wider and fainter.
            double alpha = CORE_ALPHA * Math.pow(1 - share * 0.85, 2) / SHELLS * 2.2 * breath * grow * bright;
            // Before breath, grow and bright, the alpha above is about 0.1006 for the innermost
            // shell and about 0.0023 for the outermost.
            for (int j = 0; j < SEGMENTS; j++) {
                // Each rung covers 1/72 of the 215-block height, about 3 blocks.
                float f0 = j / (float) SEGMENTS, f1 = (j + 1) / (float) SEGMENTS;
                float y0 = bottom + height * f0, y1 = bottom + height * f1;
                // Each rung end gets its own alpha, so the fade is interpolated along the rung.
                float a0 = (float) (alpha * fade(f0)), a1 = (float) (alpha * fade(f1));
                float x0 = (float) x - rx * w, z0 = (float) z - rz * w;
                float x1 = (float) x + rx * w, z1 = (float) z + rz * w;
                // Double-sided.
                out.addVertex(x0, y0, z0).setColor(RED, GREEN, BLUE, a0); out.addVertex(x1, y0, z1).setColor(RED, GREEN, BLUE, a0);
                out.addVertex(x1, y1, z1).setColor(RED, GREEN, BLUE, a1); out.addVertex(x0, y1, z0).setColor(RED, GREEN, BLUE, a1);
                // The same corners in reverse order, so the face also shows from behind.
                out.addVertex(x0, y1, z0).setColor(RED, GREEN, BLUE, a1); out.addVertex(x1, y1, z1).setColor(RED, GREEN, BLUE, a1);
                out.addVertex(x1, y0, z1).setColor(RED, GREEN, BLUE, a0); out.addVertex(x0, y0, z0).setColor(RED, GREEN, BLUE, a0);
            }
        }
        // Must draw now, while the pushed fog and matrices are still set; they are restored just
        // after.
        buffers.endBatch(RenderType.lightning());
        RenderSystem.setShaderFogStart(wasStart);
        RenderSystem.setShaderFogEnd(wasEnd);
        RenderSystem.setShaderFogShape(wasShape);
        if (pack) RenderSystem.restoreProjectionMatrix();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Alpha along the column, {@code f} running from its foot to its top: eased in at the foot,
     * full up to {@code PEAK}, dissolving towards {@code TOP}.
     */
    private static double fade(float f) {
        // h runs 0 to 215 blocks above the foot.
        double h = f * (TOP - FOOT);
        // Full from 8 blocks up.
        double in = Math.min(1, h / FADE_IN);
        in = in * in * (3 - 2 * in);
        // Full up to 35 blocks, then falls to exactly 0 at the top. Example: h 125 gives 0.5^1.6,
        // about 0.33.
        double out = h <= PEAK - FOOT ? 1 : Math.pow(1 - (h - (PEAK - FOOT)) / (TOP - PEAK), 1.6);
        return in * out;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        double age = age(0);
        // Petals start only once the beam has fully grown in. The NaN age also fails this test.
        if (!(age > GROW_SECONDS) || mc.player == null || mc.isPaused()) return;
        TremorWastelandPayload s = state();
        RandomSource random = mc.player.getRandom();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double camDistance = Math.hypot(cam.x - s.holeX(), cam.z - s.holeZ());
        // No petals when the camera is too far away to see them.
        int born = camDistance >= PETALS_SEEN ? 0
                : (int) PETALS_PER_TICK + (random.nextDouble() < PETALS_PER_TICK % 1 ? 1 : 0);
        for (int i = 0; i < born; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = PETALS_NEAR + random.nextDouble() * (PETALS_FAR - PETALS_NEAR);
            // Most petals join one of the streams, whose bearing drifts with time and winds with radius.
            if (random.nextDouble() < STREAM_SHARE) {
                int k = random.nextInt(STREAMS);
                // Stream bearings start about 120 degrees apart. The spiral term is 0 at r 72 and
                // about 1.67 rad at r 8.
                a = k * 2.1
                        + STREAM_WANDER * PerlinNoise.noise(age * 0.02, k * 5.3, 0.5)
                        - SPIRAL * (1 / r - 1 / PETALS_FAR)
                        + random.nextGaussian() * STREAM_SPREAD;
            }
            mc.particleEngine.add(new AbyssPetal(mc.level,
                    s.holeX() + Math.cos(a) * r,
                    s.holeY() + PETALS_LOW + random.nextDouble() * (PETALS_HIGH - PETALS_LOW),
                    s.holeZ() + Math.sin(a) * r, s.holeX(), s.holeY(), s.holeZ()));
        }

        // A few warm motes rising from the beam's foot.
        if (random.nextFloat() < 0.03f) {
            // Reached on about 3% of ticks.
            double a = random.nextDouble() * Math.PI * 2;
            double r = random.nextDouble() * 2.2;
            mc.level.addParticle(ParticleTypes.END_ROD,
                    s.holeX() + Math.cos(a) * r, s.holeY() + FOOT,
                    s.holeZ() + Math.sin(a) * r,
                    0, 0.04 + random.nextDouble() * 0.03, 0);
        }
    }
}
