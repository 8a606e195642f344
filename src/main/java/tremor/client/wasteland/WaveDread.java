package tremor.client.wasteland;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import tremor.block.TremorBlocks;
import tremor.client.OilClient;
import tremor.client.sound.TrialSoundscape;
import tremor.core.shape.FrontField;
import tremor.fluid.TremorFluids;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * What a running wave does to the view: a rose haze that thickens as the front nears, a camera
 * shiver near the ridge, wind-blown leaves and ash, ground thrown up ahead of the front, and a dark
 * veil once the finished wave's oil closes over the camera.
 */
public final class WaveDread {

    private WaveDread() {}

    // ---- Tuning ----------------------------------------------------------------------------------

    /** Metres ahead of the front at which the dread is full. */
    static final double DREAD_NEAR = 60.0;
    /** And none once it is this far out. */
    static final double DREAD_FAR = 200.0;

    /** Terrain fog distances in calm and at full dread. */
    static final float HAZE_NEAR_CALM = 80f, HAZE_FAR_CALM = 220f;
    static final float HAZE_NEAR_DREAD = 50f, HAZE_FAR_DREAD = 130f;
    /** The fog colour the dread tints towards. */
    static final float ROSE_R = 0.55f, ROSE_G = 0.45f, ROSE_B = 0.48f;

    /** Degrees of sway at full shiver. Small: this is a shiver, not a tilt. */
    static final double SHAKE_DEGREES = 1.0;
    /** The shiver is full within {@link #SHAKE_NEAR} of the front and gone past {@link #SHAKE_FAR}. */
    static final double SHAKE_NEAR = 15.0, SHAKE_FAR = 70.0;
    /** How far ahead of the front the wind reaches. */
    static final double WIND_FAR = 120.0;
    /** How far from the player ground is thrown up. */
    static final double FOOT_REACH = 70.0;
    /** Eye height over the oil surface at which the veil starts, and at which it is full. */
    static final double VEIL_FROM = 1.2, VEIL_FULL = 0.06;

    /**
     * Infinity stands for no front to measure; ahead is also the distance the wind and shiver
     * grade on.
     */
    private static double ahead = Double.POSITIVE_INFINITY, ridge;

    private static FrontField field;
    private static double travelled;

    /**
     * Dread is the target, which only rises during a wave; shown is what the fog and colour use,
     * easing towards it.
     */
    private static double dread, shown;
    private static long lastNanos;

    // ---- The field, sampled once per frame ------------------------------------------------------

    static void frame(FrontField f, double px, double pz, double travelledNow) {
        field = f;
        travelled = travelledNow;
        ahead = f.ahead(px, pz);
        ridge = f.ridge();
        TrialSoundscape.wave(ahead, ridge);

        // Dread only rises during a wave; what is shown follows it over about a second and a half.
        double aim = smooth((DREAD_FAR - Math.max(0.0, ahead)) / (DREAD_FAR - DREAD_NEAR));
        // Scaled by ridge until dread passes 0.7; after that the factor is at least 1. The max
        // keeps dread from falling mid-wave.
        dread = Math.max(dread, aim * Math.max(ridge, dread > 0.7 ? 1.0 : 0.0));

        long now = System.nanoTime();
        // Zero on the first frame, and capped at 0.1 s so a stall does not jump shown ahead.
        double dt = lastNanos == 0L ? 0.0 : Math.min(0.1, (now - lastNanos) / 1.0e9);
        lastNanos = now;
        // Moves dt / 1.5 of the gap per frame; at 60 frames a second, about 1.1%.
        shown += (dread - shown) * Math.min(1.0, dt / 1.5);
    }

    private static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        TremorWastelandPayload s = WastelandGround.state();
        boolean on = mc.level != null
                && mc.level.dimension().equals(Wasteland.KEY)
                && s.waving()
                && s.waveStart() >= 0L;
        // Everything returns to calm here, so the next wave starts without dread.
        if (!on) {
            shown = 0.0;
            dread = 0.0;
            ahead = Double.POSITIVE_INFINITY;
            field = null;
        }
        return on;
    }

    private static double smooth(double v) {
        v = Math.max(0.0, Math.min(1.0, v));
        return v * v * (3.0 - 2.0 * v);
    }

    // ---- Fog ------------------------------------------------------------------------------------

    /**
     * Pulls the fog in as the dread rises, and closes it almost to the eye under the veil.
     */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Called before the fluid check so the reset in active() runs every frame.
        boolean on = active();
        // Inside a fluid or in oil, that fog wins.
        if (event.getCamera().getFluidInCamera() != FogType.NONE
                || OilClient.cameraInOil(event.getCamera())) return;

        if (on && shown > 0.0) {
            float v = (float) shown;
            if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
                event.setNearPlaneDistance(Mth.lerp(v, HAZE_NEAR_CALM, HAZE_NEAR_DREAD));
                event.setFarPlaneDistance(Mth.lerp(v, HAZE_FAR_CALM, HAZE_FAR_DREAD));
            } else {
                event.setNearPlaneDistance(0f);
                // Sky and other fog close towards 6 blocks on the square of the dread, lagging the
                // terrain fog.
                event.setFarPlaneDistance(Mth.lerp(v * v, event.getFarPlaneDistance(), 6f));
            }
            // NeoForge applies changed fog distances only when the event is cancelled.
            event.setCanceled(true);
        }

        float veil = veil(event.getCamera());
        if (veil > 0f) {
            // Applied after the haze, so the veil overrides it: near -0.5 and far 1 is nearly
            // opaque.
            event.setNearPlaneDistance(Mth.lerp(veil, event.getNearPlaneDistance(), -0.5f));
            event.setFarPlaneDistance(Mth.lerp(veil, event.getFarPlaneDistance(), 1f));
            event.setCanceled(true);
        }
    }

    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        boolean on = active();
        if (event.getCamera().getFluidInCamera() != FogType.NONE
                || OilClient.cameraInOil(event.getCamera())) return;

        if (on && shown > 0.0) {
            float v = (float) shown;
            event.setRed(Mth.lerp(v, event.getRed(), ROSE_R));
            event.setGreen(Mth.lerp(v, event.getGreen(), ROSE_G));
            event.setBlue(Mth.lerp(v, event.getBlue(), ROSE_B));
        }

        float veil = veil(event.getCamera());
        if (veil > 0f) {
            event.setRed(Mth.lerp(veil, event.getRed(), 0.01f));
            event.setGreen(Mth.lerp(veil, event.getGreen(), 0.01f));
            event.setBlue(Mth.lerp(veil, event.getBlue(), 0.012f));
        }
    }

    /** 0 with the eye well above the oil below the hole, rising to full as the eye comes within
     *  {@link #VEIL_FULL} of its surface; only once the wave has finished (phase 3). */
    private static float veil(Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        TremorWastelandPayload s = WastelandGround.state();
        if (mc.level == null || !mc.level.dimension().equals(Wasteland.KEY)
                || s.phase() != 3) return 0f;

        Vec3 eye = camera.getPosition();
        // The block one below hole level, straight under the eye.
        BlockPos oil = BlockPos.containing(eye.x, s.holeY() - 1.0, eye.z);
        FluidState fluid = mc.level.getFluidState(oil);
        if (!fluid.is(TremorFluids.OIL_TAG)) return 0f;

        // Fluid height is a fraction of the block, so this is the eye's height over the oil's
        // surface.
        double over = eye.y - (oil.getY() + fluid.getHeight(mc.level, oil));
        // 0 at 1.2 blocks above the surface, full at 0.06. An eye below the surface clamps to
        // full.
        return (float) smooth((VEIL_FROM - over) / (VEIL_FROM - VEIL_FULL));
    }

    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active() || ridge <= 0.0) return;
        // Grows as the front comes near, scaled by the ridge.
        double near = smooth((SHAKE_FAR - Math.abs(ahead)) / (SHAKE_FAR - SHAKE_NEAR)) * ridge;

        // The screen shake slider governs: this is a screen effect.
        double scale = Minecraft.getInstance().options.screenEffectScale().get();
        double a = SHAKE_DEGREES * near * scale;
        if (a <= 0.0) return;

        // Unrelated frequencies keep the sway from visibly repeating. Yaw stays within 0.6a, pitch
        // within a, roll within 0.5a.
        double t = System.nanoTime() / 1.0e9;
        event.setYaw(event.getYaw() + (float)(a * 0.6
                * (Math.sin(t * 7.3) * 0.6 + Math.sin(t * 11.9 + 1.3) * 0.4)));
        event.setPitch(event.getPitch() + (float)(a
                * (Math.sin(t * 9.1 + 0.4) * 0.6 + Math.sin(t * 14.7 + 2.1) * 0.4)));
        event.setRoll(event.getRoll() + (float)(a * 0.5 * Math.sin(t * 5.3 + 0.9)));
    }

    // ---- Wind and thrown ground -----------------------------------------------------------------

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.player == null || mc.isPaused() || field == null) return;

        TremorWastelandPayload s = WastelandGround.state();
        double dx = s.dirX(), dz = s.dirZ();
        double len = Math.hypot(dx, dz);
        // Normalised so back and side below are in metres.
        dx /= len;
        dz /= len;

        RandomSource r = mc.player.getRandom();
        // Graded by the distance to the front, so the wind builds as it nears.
        double wind = smooth((120.0 - Math.max(0.0, ahead)) / 120.0) * ridge;
        // Floor of a fraction plus a random number gives a whole count averaging wind × 10: at
        // wind 0.35, 3 or 4 gusts.
        int gusts = (int)Math.floor(wind * 10.0 + r.nextDouble());
        for (int i = 0; i < gusts; i++) {
            double side = (r.nextDouble() - 0.5) * 30.0;
            // Spawned 8 to 18 metres behind the player and up to 15 to either side, so they blow
            // past.
            double back = 8.0 + r.nextDouble() * 10.0;
            double x = mc.player.getX() - dx * back - dz * side;
            double z = mc.player.getZ() - dz * back + dx * side;
            double y = mc.player.getY() + r.nextDouble() * 6.0;

            // Blown along the front's direction, faster as the wind rises.
            double speed = 0.25 + 0.6 * wind;
            SimpleParticleType kind = r.nextDouble() < 0.4 ? ParticleTypes.CHERRY_LEAVES : ParticleTypes.WHITE_ASH;
            Particle p = mc.particleEngine.createParticle(kind, x, y, z, 0, 0, 0);
            // A null particle is skipped.
            if (p != null) p.setParticleSpeed(dx * speed, 0.02, dz * speed);
        }

        if (ridge <= 0.0) return;

        // Ground thrown up just ahead of the front, near the player.
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK,
                TremorBlocks.WASTELAND_GROUND.get().defaultBlockState());

        // The same rounding: on average 40 × ridge drops a tick.
        int drops = (int)Math.floor(40.0 * ridge + r.nextDouble());
        double footAhead = 14.0;
        double px = mc.player.getX(), pz = mc.player.getZ();
        // The player's position in front coordinates: distance along the direction and offset
        // across it.
        double along = (px - s.originX()) * dx + (pz - s.originZ()) * dz;
        double across = (px - s.originX()) * -dz + (pz - s.originZ()) * dx;

        for (int i = 0; i < drops; i++) {
            // A random point across the front, placed a little ahead of where it has reached.
            double sAt = across + (r.nextDouble() - 0.5) * 2.0 * FOOT_REACH;
            double dAt = travelled + field.lead(sAt) + footAhead + (r.nextDouble() - 0.5) * 6.0;
            // The inverse of the mapping above, back to world coordinates.
            double x = s.originX() + dx * dAt - dz * sAt;
            double z = s.originZ() + dz * dAt + dx * sAt;
            if (Math.hypot(x - px, z - pz) > FOOT_REACH) continue;
            // Points more than 140 metres along from the player are dropped.
            if (Math.abs(along - dAt) > FOOT_REACH * 2.0) continue;

            // Only where the ground there stands at least a block above the hole level.
            double h = field.at(x, s.holeY(), z);
            if (h < 1.0) continue;

            double up = 0.25 + r.nextDouble() * 0.45;
            // A local speed that shadows the field ahead; inside this loop, ahead means the speed.
            double ahead = 0.2 + r.nextDouble() * 0.5;
            // Spawned halfway up the raised ground.
            mc.level.addParticle(dust, x, s.holeY() + h * 0.5, z, dx * ahead, up, dz * ahead);
        }
    }
}
