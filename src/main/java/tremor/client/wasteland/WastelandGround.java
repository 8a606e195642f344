package tremor.client.wasteland;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.core.shape.FrontField;
import tremor.core.shape.FrontTrajectory;
import tremor.core.shape.WaveHills;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * The Wasteland's ground, whether it waves or not.
 *
 * <p>The server reports where the front is. This owns what you see of it: a
 * {@link tremor.core.shape.FrontTrajectory} follower that reconciles the reports, and one
 * {@link FrontField} rebuilt per frame. It also carries the body: once the wave has finished the
 * player is pulled down, and jumping does nothing past that.</p>
 *
 * <p>{@link #frame} gives {@code null} while no wave is running or the player is elsewhere.</p>
 */
public final class WastelandGround {

    /**
     * Holds only static state; all entry points are static event handlers and accessors.
     */
    private WastelandGround() {}

    /** The last report that arrived, or one that reads as calm before any has. */
    private static TremorWastelandPayload state = TremorWastelandPayload.INACTIVE;

    /** Where the field is anchored, moved only once the player strays far enough from it. */
    private static Vec3 anchor;

    // ---- The pull ----------------------------------------------------------------------------

    /** Once the wave has finished (phase 3) the player is eased towards this fall speed over
     *  {@link #PULL_EASE_TICKS} ticks, at most half way per tick. */
    private static final double PULL_SPEED = 0.25;
    private static final int PULL_EASE_TICKS = 10;
    /**
     * Ticks spent in phase 3; reset on every phase change, so the pull eases in afresh each time
     * the wave finishes.
     */
    private static int sinkTicks;

    // ---- Falling leaves ----------------------------------------------------------------------

    /** How much of the leaf fall is left; full while the front is forming, fading afterwards. */
    private static double calmLeft;

    /** How long the leaves take to fade out, and how far and high around the player they fall. */
    private static final int PETALS_FADE_TICKS = 100;
    private static final double PETALS_REACH = 24.0;
    private static final double PETALS_HIGH = 10.0;
    private static final double PETALS_PER_TICK = 0.25;

    // ---- The clock ---------------------------------------------------------------------------

    /** Game time in ticks, advanced smoothly by render time between ticks but never past the
     *  game time itself. NaN until the first frame. */
    private static double clock = Double.NaN;
    /**
     * Nanosecond stamp of the previous frame; 0 means none yet, so the first frame advances by
     * nothing.
     */
    private static long clockNanos;
    /** Catches up this much faster than real time, so a late report is met rather than chased. */
    private static final double CATCH_UP = 1.04;

    /** Reconciles where the front is now from the reports. */
    private static final FrontTrajectory.Follower follower = new FrontTrajectory.Follower();

    // ---- The hills ---------------------------------------------------------------------------

    private static WaveHills hills;
    /** The hills for the frame being drawn, null before a wave goes up. */
    private static WaveHills.Frame hillsNow;
    /** The seed and hole they were made for. Rebuilt when either changes. */
    private static long hillsSeed;
    /**
     * NaN until the first hills are built.
     */
    private static double hillsX = Double.NaN, hillsZ;

    /** The hills while a wave is running, null otherwise. */
    static WaveHills.Frame hillsNow() {
        return state.waving() ? hillsNow : null;
    }

    /** The hills themselves while a wave is running and a frame of them exists, otherwise
     *  {@code null}. */
    static WaveHills placed() {
        return state.waving() && hillsNow != null ? hills : null;
    }

    public static TremorWastelandPayload state() {
        return state;
    }

    // ---- Receiving ---------------------------------------------------------------------------

    public static void accept(TremorWastelandPayload next) {
        // Compared before state is replaced, since state is the only record of the previous phase.
        boolean phaseChanged = next.phase() != state.phase();

        // Each new touch ordinal is one shove.
        if (next.touched() >= 0L && next.touched() != touchSeen) {
            touchSeen = next.touched();
            shove = true;
        }

        state = next;
        // Report time is in ticks; dividing by 20 gives seconds, the same unit follower.at is
        // asked in below.
        follower.report(next.travelled(), next.speed(), next.reportTime() / 20.0);
        if (phaseChanged) {
            sinkTicks = 0;
            // Forming (phase 1) starts the leaves at full; any other phase only lets them fade.
            calmLeft = next.phase() == 1 ? 1.0 : Math.min(calmLeft, 1.0);
        }
    }

    // ---- The frame ---------------------------------------------------------------------------

    /**
     * The ground to ask about this frame, anchored near the player, or {@code null} when no wave
     * is running or the player is anywhere else.
     *
     * @param gameTime the world's game time, in ticks
     * @param partialTick the fraction of the current tick elapsed at render time
     */
    public static FrontField frame(double gameTime, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        TremorWastelandPayload s = state;
        // Clearing the clock and follower here means the next wave starts from its first report,
        // not from stale motion.
        if (!s.waving() || mc.player == null || mc.level == null
                || mc.level.dimension() != Wasteland.KEY) {
            anchor = null;
            clock = Double.NaN;
            follower.reset();
            return null;
        }

        net.minecraft.world.phys.Vec3 player = mc.player.getPosition(partialTick);
        Vec3 here = new Vec3(player.x, s.holeY(), player.z);
        // Both points share holeY, so this is a horizontal distance: the anchor moves once the
        // player is more than 24 blocks (576 squared) away.
        if (anchor == null || anchor.distanceSquared(here) > 24.0 * 24.0) {
            anchor = here;
        }

        // As far as the render settings can see, within the configured reach and never below 48.
        double reach = Math.max(48.0,
                TremorConfig.CLIENT.wastelandReach(Math.min(200.0, mc.options.getEffectiveRenderDistance() * 16 - 24.0)));

        double time = clock(gameTime);
        // Before the wave has started the field reads as calm: no age, nothing travelled, no hole.
        double age = s.waveStart() < 0L ? -1.0 : (time - s.waveStart()) / 20.0;
        double travelled = s.waveStart() < 0L ? 0.0 : follower.at(time / 20.0);
        double holeX = s.waveStart() < 0L ? Double.NaN : s.holeX();
        double holeZ = s.waveStart() < 0L ? Double.NaN : s.holeZ();
        FrontField field = new FrontField(s.originX(), s.originZ(), s.dirX(), s.dirZ(), travelled,
                s.seed(), age, holeX, holeZ, s.look() == TremorWastelandPayload.LOOK_CHAOS,
                anchor, here, reach, true, hills(s, age));
        // Kept for hillsNow(), which the shove and the pilot read between frames.
        hillsNow = field.hills();
        // The dread only follows a wave that has actually started.
        if (s.waveStart() >= 0L) {
            WaveDread.frame(field, player.x, player.z, travelled);
        }
        return field;
    }

    /**
     * The hills for this frame, rebuilt whenever the seed or the hole changes. Null before the wave
     * starts or while no hill has woken.
     */
    private static WaveHills.Frame hills(TremorWastelandPayload s, double age) {
        if (s.waveStart() < 0L || s.hillWoke().length == 0) return null;
        // Building WaveHills is skipped unless the seed or hole changed. Its centre sits 200
        // metres along the front's direction from the origin.
        if (hills == null || hillsSeed != s.seed() || hillsX != s.holeX() || hillsZ != s.holeZ()) {
            hills = new WaveHills(s.seed(), s.originX() + s.dirX() * 200.0,
                    s.originZ() + s.dirZ() * 200.0, s.holeX(), s.holeZ());
            hillsSeed = s.seed();
            hillsX = s.holeX();
            hillsZ = s.holeZ();
        }
        return hills.frame(age, s.waveStart(), s.hillWoke(), s.hillAims());
    }

    /** Time in ticks, advanced between ticks by the render clock but never past the game time,
     *  and reset outright if it falls more than 40 ticks out of step. */
    private static double clock(double gameTime) {
        long now = System.nanoTime();
        // 5.0e7 ns is 50 ms, one tick at 20 ticks per second, so elapsed is in ticks.
        double elapsed = clockNanos == 0L ? 0.0 : (now - clockNanos) / 5.0e7;
        clockNanos = now;
        // More than 40 ticks (2 seconds) apart, or no clock yet: jump straight to the game time.
        if (Double.isNaN(clock) || Math.abs(gameTime - clock) > 40.0) {
            clock = gameTime;
        } else {
            // Never backwards and never past the game time. Example: 1 tick behind after a 60 ms
            // frame gives 1.2 × 1.04 = 1.248, capped to 1.
            double advance = Math.max(0.0, Math.min(gameTime - clock, elapsed * CATCH_UP));
            clock += advance;
        }
        return clock;
    }

    // ---- The body ------------------------------------------------------------------------------

    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;

        // No jumping once the wave has finished (phase 3) or while stunned.
        if (state.phase() == 3
                || player.level().getGameTime() < stunnedUntil) {
            event.getInput().jumping = false;
        }
    }

    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player)
                || !player.level().dimension().equals(Wasteland.KEY)) return;

        // The leaves: full while the front forms, fading out once it no longer does.
        if (state.phase() != 1 && calmLeft > 0.0) {
            // One hundredth per tick: from full, the leaves are gone after 100 ticks (5 seconds).
            calmLeft = Math.max(0.0, calmLeft - 1.0 / PETALS_FADE_TICKS);
        }
        RandomSource random = player.getRandom();
        // At most one leaf per tick; at full the chance is 0.25, about one every 4 ticks.
        if (calmLeft > 0.0 && random.nextDouble() < PETALS_PER_TICK * calmLeft) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double r = Math.sqrt(random.nextDouble()) * PETALS_REACH;
            player.level().addParticle(ParticleTypes.CHERRY_LEAVES,
                    player.getX() + Math.cos(a) * r,
                    player.getY() + 1.0 + random.nextDouble() * 9.0,
                    player.getZ() + Math.sin(a) * r,
                    0.0, 0.0, 0.0);
        }

        // A touch seen in a packet is applied on the next tick that has the player in it.
        if (shove) throwOff(player);

        if (state.phase() != 3) return;

        // Smoothstep ease-in, capped at half.
        sinkTicks++;
        double ease = Math.min(1.0, sinkTicks / (double)PULL_EASE_TICKS);
        // Smoothstep scaled by 0.5: ease runs 0 to 0.5 over 10 ticks. At tick 5, 0.5 smoothsteps
        // to 0.5 and halves to 0.25.
        ease = ease * ease * (3.0 - 2.0 * ease) * 0.5;

        net.minecraft.world.phys.Vec3 v = player.getDeltaMovement();
        double target = -PULL_SPEED;
        // Only ever speeds a fall up, never slows one that is already faster.
        double blended = v.y + (target - v.y) * ease;
        // Horizontal motion loses at most 15% a tick (0.5 × 0.3) while the pull is full.
        player.setDeltaMovement(v.x * (1.0 - ease * 0.3), Math.min(v.y, blended), v.z * (1.0 - ease * 0.3));
    }

    /** Forgets the wave and any pending shove or stun when leaving the server. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = TremorWastelandPayload.INACTIVE;
        anchor = null;
        calmLeft = 0.0;
        stunnedUntil = Long.MIN_VALUE;
        touchSeen = -1L;
        shove = false;
    }

    // ---- The shove -----------------------------------------------------------------------------

    /** How hard a touched hill pushes the player away. */
    private static final double SHOVE = 0.45;
    /** And upward, at least this much. */
    private static final double HOP = 0.3;
    /** How long jumping stays blocked after a shove. */
    private static final int STUNNED_TICKS = 20;

    /** The last touch ordinal already felt, so one touch is one shove. -1 before any. */
    private static long touchSeen = -1L;
    /** Game time the stun ends at. */
    private static long stunnedUntil = Long.MIN_VALUE;
    /** A touch was seen and the push waits for the next player tick. */
    private static boolean shove;

    private static void throwOff(LocalPlayer player) {
        // Cleared first so one touch gives exactly one shove.
        shove = false;
        stunnedUntil = player.level().getGameTime() + STUNNED_TICKS;

        // Away from the hill being touched, or back against the front's direction if none is.
        WaveHills.Frame hills = hillsNow();
        int i = hills == null ? -1 : hills.touching(player.getX(), player.getZ());
        // The push runs from the hill's centre out through the player.
        double ax = i >= 0 ? player.getX() - hills.x(i) : -state.dirX();
        double az = i >= 0 ? player.getZ() - hills.z(i) : -state.dirZ();
        double len = Math.hypot(ax, az);
        // A player standing on the hill's centre has no direction away from it, so the front's
        // reverse is used.
        if (len < 1.0e-3) {
            ax = -state.dirX();
            az = -state.dirZ();
            len = Math.hypot(ax, az);
        }

        net.minecraft.world.phys.Vec3 v = player.getDeltaMovement();
        // Part of the sideways motion is kept rather than overwritten.
        player.setDeltaMovement(
                v.x * 0.3 + ax / len * SHOVE,
                Math.max(v.y, HOP),
                v.z * 0.3 + az / len * SHOVE);
    }
}
