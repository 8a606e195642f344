package tremor.client.lair;

import java.util.List;

import net.minecraft.client.Minecraft;

import tremor.core.lair.LairShape;
import tremor.core.math.Vec3;
import tremor.core.shape.AwakeningField;
import tremor.core.shape.GroundField;

/**
 * The whole lair answering the shock at once.
 *
 * Once the lair has been taken, the floor and walls of the heart chamber
 * heave up together and settle back, followed by a smaller afterswell. This
 * is a {@link GroundField} that lasts a few seconds and is drawn by the same
 * renderer as the other ground fields.
 */
public final class LairHeave implements GroundField {
    /**
     * The main swell peaks at HIGH after RISE seconds and is back to zero FALL seconds later, at
     * 1.65 s.
     */
    static final double HIGH = 0.38;
    static final double RISE = 0.35;
    static final double FALL = 1.3;

    static final double AFTER = 0.14;
    static final double AFTER_AT = 1.0;
    static final double AFTER_FALL = 0.8;

    /**
     * The stage from which a lair counts as armed, so the field is built
     * even before the lair has been taken.
     */
    static final int ARM_STAGE = 3;

    private final WorldLairClient.Known known;

    /** Seconds since the lair was taken, negative when it has not been. */
    private final double seconds;

    /** Scan centre, the middle of the heart chamber. */
    private final Vec3 center;
    private final double radius;
    private final int height;

    /**
     * Finds the first lair whose heart chamber the camera is near, if any.
     *
     * @param gameTime the level's game time in ticks
     * @return the field to draw, or null when there is none
     */
    public static GroundField frame(double gameTime) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || WorldLairClient.KNOWN.isEmpty()) return null;
        net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
            LairShape.Chamber cave = (known.level == mc.level) ? known.shape().heart : null;
            // The camera must be within the chamber radius plus 8 blocks of the chamber's centre
            // column, and within its height plus 8 of its floor.
            if (cave == null
                    || Math.hypot(cam.x - known.x - cave.x - 0.5, cam.z - known.z - cave.z - 0.5) > cave.radius + 8
                    || Math.abs(cam.y - known.y - cave.y) > cave.height + 8) continue;
            // Game time runs at 20 ticks a second, so 50 ticks after the taking is 2.5 seconds.
            double since = known.takenAt == Long.MIN_VALUE ? -1 : (gameTime - known.takenAt) / 20.0;
            //A lair not yet taken only gets a field once it is armed or torn
            boolean armed = known.stage >= ARM_STAGE || !Double.isNaN(known.tornAt);
            // The afterswell ends at 1.0 + 0.25 + 0.8 = 2.05 s, and a patch can lag it by 0.12 s
            // more, so by 2.3 s every point is flat. A lair not yet taken gets a field that stays
            // zero.
            if (!(since > 2.3) && (!(since < 0) || armed)) return new LairHeave(known, since);
        }
        return null;
    }

    /**
     * The heave at one moment, zero before it starts: a main swell that
     * rises and settles back, plus a smaller afterswell.
     */
    static double heave(double t) {
        // Each swell reaches at most 1, so the sum stays within 0.38 + 0.14 = 0.52. At 1.0 s, when
        // the afterswell begins, the main swell has fallen to half, 0.19.
        return HIGH * swell(t, RISE, FALL) + AFTER * swell(t - AFTER_AT, 0.25, AFTER_FALL);
    }

    private static double swell(double t, double rise, double fall) {
        // Zero before the start, up from 0 to 1 over rise, then down to 0 over fall. smooth
        // clamps, so the value stays 0 after rise plus fall.
        return t < 0 ? 0 : t < rise ? smooth(t / rise) : 1.0 - smooth((t - rise) / fall);
    }

    private static double smooth(double x) {
        double t = Math.max(0.0, Math.min(1.0, x));
        // Smoothstep: 0 at 0 and 1 at 1, flat at both ends, so the swell starts and turns without
        // a jolt.
        return t * t * (3.0 - 2.0 * t);
    }

    private LairHeave(WorldLairClient.Known known, double seconds) {
        this.known = known;
        this.seconds = seconds;
        LairShape shape = known.shape();
        LairShape.Chamber cave = shape.heart;
        //A little slack on every side of the chamber
        radius = cave.radius + 1.5;
        // Integer halving: a chamber 7 high gives 3 + 2 = 5.
        height = cave.height / 2 + 2;
        center = new Vec3(known.x + cave.x + 0.5, known.y + cave.y + cave.height / 2.0, known.z + cave.z + 0.5);
    }

    @Override
    public double at(double x, double y, double z) {
        // Seconds is negative only before the taking, so an armed lair stays flat until then.
        if (seconds < 0) return 0;
        //Slow varied patches so the room does not swell as one balloon.
        double patch = 0.5 + 0.5
                * Math.sin(x * 0.71 + y * 1.37 + known.seed % 7) * Math.sin(z * 0.93 - y * 0.51);
        // Patch lies in 0..1, so each point lags by up to 0.12 s and reaches between 55% and 100%
        // of the heave.
        return heave(seconds - 0.12 * patch) * (0.55 + 0.45 * patch);
    }

    @Override
    public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
        return seconds >= 0;
    }

    @Override
    public double maxHeight() {
        // HIGH + AFTER, the bound worked out for heave.
        return 0.52;
    }

    @Override
    public double ahead(double x, double y, double z) {
        return HIGH;
    }

    @Override
    public Vec3 scanCenter() {
        return center;
    }

    @Override
    public double scanRadius() {
        return radius;
    }

    @Override
    public int scanHeight() {
        return height;
    }

    @Override
    public boolean scanFollows() {
        return false;
    }

    @Override
    public List<AwakeningField.Ring> rings() {
        return List.of();
    }

    @Override
    public double ringShare(double x, double y, double z) {
        return 0;
    }

    @Override
    public List<Heave> heaves() {
        // Only while the main swell climbs, at its mean rate of 0.38 / 0.35, about 1.09 a second.
        return seconds >= 0 && seconds < RISE
                ? List.of(new Heave(center, radius, HIGH / RISE))
                : List.of();
    }
}
