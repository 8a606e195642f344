/*
 * Runs the client side of the depth's quiet events. Each client tick, a seeded clock decides
 * whether an event is due; begin() aims it roughly ahead of the view and sets up its state, and
 * step() plays its sounds and bubbles while sink() moves falling debris. Each level render then
 * draws the running event: a far body on an arc scaled in to the drawn distance, the eye's texels,
 * or the debris blocks. Kinds from NEAR up are passed to DepthQuietNear. All state is static and
 * shared by both handlers: kind and began mark the running event, hush fades it out, and frame
 * timings gather until end() logs them.
 */
package tremor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.client.Subject;
import tremor.client.depth.DepthClient;
import tremor.client.sound.TrialSounds;
import tremor.client.sound.TrialSoundscape;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthQuiet;
import tremor.core.depth.DepthSpine;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorHuntPayload;
import tremor.sound.TrialCue;

/** The client side of the depth's quiet events: the far creatures, the
 *  eye, the bubbles, the falling debris and the lantern that falters.
 *  The near ones are handed on to DepthQuietNear. */
public final class DepthQuietRenderer {

    /**
     * Ordinals are cached so kind can be held and compared as a plain int. NEAR is the HIDDEN
     * ordinal, and begin() and step() send every kind at or above it to DepthQuietNear, so this
     * depends on the enum's order.
     */
    private static final int CALL = DepthQuiet.Kind.CALL.ordinal();
    private static final int MASS = DepthQuiet.Kind.MASS.ordinal();
    private static final int BUBBLES = DepthQuiet.Kind.BUBBLES.ordinal();
    private static final int FALTER = DepthQuiet.Kind.FALTER.ordinal();
    private static final int DEBRIS = DepthQuiet.Kind.DEBRIS.ordinal();
    private static final int EYE = DepthQuiet.Kind.EYE.ordinal();
    private static final int SILHOUETTE = DepthQuiet.Kind.SILHOUETTE.ordinal();
    private static final int NEAR = DepthQuiet.Kind.HIDDEN.ordinal();

    /**
     * lantern() returns this for every position that is not the faltering lantern.
     */
    private static final int FULL = LightTexture.FULL_BRIGHT;

    /** The most distance the far things are drawn at. */
    private static final double FAR = 150.0;
    /**
     * At the swell's peak with hush 1, the mass dims the fog colour to 1 - 0.75 = 0.25 of itself.
     * MID_U is the arc length the head reaches at midAt.
     */
    private static final double MASS_DARK = 0.75;
    private static final double MID_U = 380.0;

    /** The plankton's colour, and the brighter one at a cloud's core. */
    private static final float[] PLANKTON = {0.18F, 0.66F, 0.92F};
    /**
     * A mote's colour moves from PLANKTON toward this in proportion to its core fraction.
     */
    private static final float[] PLANKTON_CORE = {0.66F, 0.95F, 1.0F};

    /** The eye's amber. */
    private static final float[] EYE_COLOUR = {0.86F, 0.72F, 0.38F};
    /** How dim the eye is drawn, the angle one texel of it spans in
     *  degrees, and the half width of each row from the middle out. */
    private static final double EYE_DIM = 0.55;
    /**
     * One texel's side is drawn * tan(0.42°), so at a drawn distance of 150 it is about 1.1
     * blocks. The middle row has 2 * 7 + 1 = 15 columns and the outermost rows have 7.
     */
    private static final double EYE_TEXEL = 0.42;
    private static final int[] EYE_HALF = {7, 6, 5, 3};

    /** The four corners of a face in each of the six directions, as
     *  offsets within its cell. */
    private static final int[][][] CORNER = new int[6][4][3];

    static {
        // For direction d, axis a is the face's normal: y for d 0–1, z for d 2–3, x for d 4–5. The
        // corner sits at 1 on that axis when STEP points the positive way, which is the cell's far
        // side, and at 0 otherwise. The other two axes walk the unit square in order, so the four
        // corners make one quad. For example, d = 0 gives a = 1, b = 2 and c = 0.
        int[][] square = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int d = 0; d < 6; d++) {
            int a = d < 2 ? 1 : d < 4 ? 2 : 0;
            int b = (a + 1) % 3;
            int c = (a + 2) % 3;
            for (int n = 0; n < 4; n++) {
                CORNER[d][n][a] = DepthQuiet.STEP[d][a] > 0 ? 1 : 0;
                CORNER[d][n][b] = square[n][0];
                CORNER[d][n][c] = square[n][1];
            }
        }
    }

    /** The stone the debris is made of. */
    private static final BlockState[] DEBRIS_BLOCKS = {
            Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(),
            Blocks.GRAVEL.defaultBlockState(),
            Blocks.DEEPSLATE.defaultBlockState(),
            Blocks.BASALT.defaultBlockState(),
            Blocks.BONE_BLOCK.defaultBlockState()
    };

    /**
     * One unseeded generator is shared by begin, step, far and cloud. It is kept separate from the
     * seeded clock, so event timing is repeatable while the details differ each time.
     */
    private static final Random random = new Random();

    /**
     * clockFor holds the descent start the clock was made for. lastT stays NaN until the first
     * tick; a comparison with NaN is false, so only the null check matters on that tick.
     */
    private static DepthQuiet.Clock clock;
    private static long clockFor = Long.MIN_VALUE;
    private static double lastT = Double.NaN;

    private static int kind = -1;     // -1 = nothing on, else a Kind's ordinal
    private static double began;      // the depth time it began at
    private static boolean forced;    // asked for rather than due

    /** Fades toward 0 while the depth is not quiet; 1 otherwise, or when
     *  the event was asked for. */
    private static double hush = 1.0;

    /** The direction the event shows in, and its right hand. */
    private static double[] dir = new double[] {1, 0, 0};
    /**
     * begin() sets right to the horizontal unit vector perpendicular to dir's flat part.
     */
    private static double[] right = new double[] {0, 0, 1};

    /** Frame timings, logged when an event ends. */
    private static int frames;
    /**
     * Both values are in nanoseconds, and end() resets them.
     */
    private static long nanos;
    private static long most;

    /** The far creature's faces, built once off the main thread. */
    private static CompletableFuture<int[]> coarse;

    // the far creature's body
    private static final DepthSpine SPINE = new DepthSpine();
    /**
     * These hold bend offsets for each of the body's 800 slices. SPINE.offsets refills them every
     * drawn frame, and farCreature clamps its lookups to 0..799.
     */
    private static final double[] BEND_V = new double[800];
    private static final double[] BEND_W = new double[800];

    /** The arc the far creature travels along. */
    private static double[] arcO, arcA, arcB, viewUp;
    /**
     * The arc is a circle of radius arcR around arcO that passes through dir * farR at s = 0.
     * farSpeed is arc length per second of tau. midAt is the tau at which the head is at MID_U,
     * and flashAt is the tau of the silhouette's flash.
     */
    private static double arcR, farR, farSpeed, midAt, flashAt;
    private static float[] cloud = new float[0];

    /** The column the eye's pupil starts in before it centres. */
    private static int pupilFrom;

    /** The lantern that falters once picked, and the best candidate seen
     *  since the last frame. */
    private static double[] lantern;
    /**
     * bestAhead starts as the cosine of the cone's half angle and rises with each better
     * candidate, so a later candidate must be more nearly straight ahead to replace best.
     */
    private static double[] best;
    private static double bestAhead;
    /** The faltering light level, one value a tick. */
    private static final int[] FLAME = new int[44];

    /** Where the bubbles rise. */
    private static final List<double[]> springs = new ArrayList<>();

    /** One falling piece of debris. */
    private static final class Piece {
        /**
         * o* holds the position from the previous tick for interpolation, and a* is a unit
         * rotation axis. Velocities are in blocks per second and spin in radians per second. age
         * and delay are in seconds, and bottom is the y at which the piece is dropped.
         */
        BlockState state;
        double x, y, z, ox, oy, oz, vx, vy, vz, ax, ay, az, spin, turn, size, delay, age, bottom;
    }

    /**
     * Pieces outlive their event. sink() keeps moving them after end(), and they are only cleared
     * when the depth time stops being valid.
     */
    private static final List<Piece> pieces = new ArrayList<>();

    private DepthQuietRenderer() {}

    /**
     * The order is fixed. Pending events are started before hush is updated, and step() runs in
     * the same tick, so a new event gets its tau 0 step straight away. Debris and the near
     * swimmers are advanced whether or not an event is on.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        double t = DepthClient.time(0);
        // Written as !(t >= 0) so that a NaN time also clears everything.
        if (!(t >= 0)) {
            end();
            pieces.clear();
            DepthQuietNear.clear();
            lastT = Double.NaN;
            return;
        }
        // The face job is started at most once per session. farCreature draws nothing until it has
        // completed.
        if (coarse == null) {
            coarse = CompletableFuture.supplyAsync(DepthQuiet::coarse);
        }

        TremorDepthPayload s = DepthClient.state();

        // a fresh clock for a fresh descent, or when time went backwards
        if (clock == null || clockFor != s.start() || t < lastT - 1.0) {
            // The seed mixes the descent's seed and start with the current time. A jump back of
            // more than a second counts as a new descent, and the running event is ended along
            // with the near state.
            clock = new DepthQuiet.Clock(s.seed() ^ s.start() ^ Double.doubleToLongBits(t));
            clockFor = s.start();
            end();
            DepthQuietNear.clear();
        }
        lastT = t;

        TremorHuntPayload h = DepthClient.hunt();
        // up and busy are passed unchanged to both clock.tick and DepthQuiet.quiet, so both judge
        // from the same inputs.
        boolean up = h.opening() == 1;
        boolean busy = s.chase() >= 0 || h.on() || s.tunnels() >= 0;
        Player who = Subject.of(mc);
        Camera camera = mc.gameRenderer.getMainCamera();
        // Falls back to the camera when Subject.of gives no player.
        Vec3 eyes = who != null ? who.getEyePosition() : camera.getPosition();
        Vec3 look = who != null ? who.getViewVector(1) : new Vec3(camera.getLookVector());
        int due = clock.tick(t, up, s.play(), busy, DepthClient.routeShown(), DepthQuietNear.farLights(eyes, look, t, false), DepthQuietNear.lamp(eyes, look));

        // an asked-for event starts at once, even over one already on
        int asked = DepthQuiet.forced;
        // DepthQuiet.forced is a one-shot handoff: it is reset to -1 here so it starts only once.
        // A request flagged natural is begun with asked false, so it gets the wide turn and the
        // hush fade like a due event.
        if (asked >= 0) {
            DepthQuiet.forced = -1;
            begin(mc, asked, t, !DepthQuiet.forcedNatural, eyes, look);
        } else if (due >= 0 && kind < 0) {
            begin(mc, due, t, false, eyes, look);
        }

        // When the event is not forced and the depth is not quiet, hush drops 0.05 a tick, so from
        // 1 to 0 in 20 ticks. In every other case it snaps back to 1.
        hush = !forced && !DepthQuiet.quiet(t, up, s.play(), busy) ? Math.max(0, hush - 0.05) : 1.0;

        if (kind >= 0) {
            step(mc, t - began, look);
        }
        DepthQuietNear.swim(eyes, look, t);
        // This runs with no event on as well, so debris left over from an ended event keeps
        // falling.
        sink();
    }

    /**
     * end() runs first, so timings and lantern picks never carry into the new event. If
     * DepthQuietNear declines a near kind, kind stays -1 and nothing is on.
     */
    private static void begin(Minecraft mc, int k, double t, boolean asked, Vec3 eyes, Vec3 look) {
        end();
        if (k >= NEAR && !DepthQuietNear.begin(k, eyes, look, t, asked)) {
            return;
        }
        kind = k;
        began = t;
        forced = asked;
        hush = 1.0;

        // roughly ahead of the view, turned a little to one side
        double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
        // flat is floored so that looking straight up or down does not divide by zero. The turn is
        // within ±0.15 rad when asked for and ±0.8 otherwise. The pitch depends on kind: the mass
        // is 14–24° below, the eye −10° to +4°, the silhouette −12° to +6°, and any other kind
        // level.
        double fx = look.x / flat;
        double fz = look.z / flat;
        double turn = (random.nextDouble() * 2 - 1) * (asked ? 0.15 : 0.8);
        double pitch = Math.toRadians(
                k == MASS ? -14 - 10 * random.nextDouble()
                        : k == EYE ? -10 + 14 * random.nextDouble()
                        : k == SILHOUETTE ? -12 + 18 * random.nextDouble()
                        : 0);
        // (fx, fz) is rotated by turn in the horizontal plane, then tilted by pitch. dir stays
        // unit length, and right = (-dz, 0, dx) is horizontal and perpendicular to it.
        double dx = fx * Math.cos(turn) - fz * Math.sin(turn);
        double dz = fx * Math.sin(turn) + fz * Math.cos(turn);
        dir = new double[] {dx * Math.cos(pitch), Math.sin(pitch), dz * Math.cos(pitch)};
        right = new double[] {-dz, 0, dx};

        Tremor.LOGGER.info("depth quiet: {} at {} s{}", DepthQuiet.Kind.values()[k], String.format(Locale.ROOT, "%.1f", t), asked ? " (asked for)" : "");

        if (k == CALL) {
            double a = random.nextDouble() * 2 * Math.PI;
            // The moan comes from 80 blocks out in a random horizontal direction and 18 below the
            // eyes, at volume 0.22–0.34 and pitch 0.84–0.94.
            TrialSounds.at(TrialCue.LEVIATHAN_MOAN, eyes.add(80 * Math.cos(a), -18, 80 * Math.sin(a)), 0.22F + 0.12F * random.nextFloat(), 0.84F + 0.1F * random.nextFloat());
        } else if (k == MASS || k == SILHOUETTE) {
            far(k == MASS, asked);
        } else if (k == BUBBLES) {
            springs.clear();
            // one to three places a little ahead and below
            for (int n = 1 + random.nextInt(3); n > 0; n--) {
                // Each spring lies 3.5–6.5 blocks ahead, within 2.5 to either side and 5–7 blocks
                // below the eyes.
                double ahead = 3.5 + 3 * random.nextDouble();
                double across = (random.nextDouble() * 2 - 1) * 2.5;
                springs.add(new double[] {eyes.x + fx * ahead - fz * across, eyes.y - 5 - 2 * random.nextDouble(), eyes.z + fz * ahead + fx * across});
            }
        } else if (k == FALTER) {
            best = null;
            lantern = null;
            // The cone's half angle is 70° when asked for, cos ≈ 0.34, and 40° otherwise, cos ≈
            // 0.77, so an asked-for falter accepts lanterns further off centre.
            bestAhead = Math.cos(Math.toRadians(asked ? 70 : 40));
            // the light dips across the event and comes back to full
            for (int n = 0; n < FLAME.length; n++) {
                // deep = sin(πn/43) is 0 at both ends and 1 in the middle, so entries 0 and 43
                // stay 15. With a random value of 0.5, the middle entry is 15 - (5 + 5) = 5. Each
                // entry draws its own random value, so the dip is ragged.
                double deep = Math.sin(Math.PI * n / (FLAME.length - 1));
                FLAME[n] = (int) Math.max(0, Math.round(15 - deep * (5 + 10 * random.nextDouble())));
            }
        } else if (k == DEBRIS) {
            // Five to eight pieces start 3.5–8.5 ahead, within 4 to either side and 14–18 above
            // the eyes. Each falls 1–1.6 blocks a second with 0.05–0.15 of sideways drift, so
            // reaching 16 below the eyes takes at most 34 s plus a 3 s delay, within the 40 s age
            // limit.
            for (int n = 5 + random.nextInt(4); n > 0; n--) {
                Piece p = new Piece();
                p.state = DEBRIS_BLOCKS[random.nextInt(DEBRIS_BLOCKS.length)];
                double ahead = 3.5 + 5 * random.nextDouble();
                double across = (random.nextDouble() * 2 - 1) * 4.0;
                p.x = p.ox = eyes.x + fx * ahead - fz * across;
                p.y = p.oy = eyes.y + 14 + 4 * random.nextDouble();
                p.z = p.oz = eyes.z + fz * ahead + fx * across;
                // it is gone once it has fallen sixteen blocks below the eyes
                p.bottom = eyes.y - 16;
                double drift = random.nextDouble() * 2 * Math.PI;
                double sway = 0.05 + 0.1 * random.nextDouble();
                p.vx = sway * Math.cos(drift);
                p.vz = sway * Math.sin(drift);
                p.vy = -(1 + 0.6 * random.nextDouble());
                // Three Gaussian draws, normalised, give a rotation axis pointing any way with
                // equal chance. The 1e-6 floor guards the rare near-zero draw.
                double ax = random.nextGaussian();
                double ay = random.nextGaussian();
                double az = random.nextGaussian();
                double al = Math.max(1e-6, Math.sqrt(ax * ax + ay * ay + az * az));
                p.ax = ax / al;
                p.ay = ay / al;
                p.az = az / al;
                p.spin = Math.toRadians(25 + 45 * random.nextDouble()) * (random.nextBoolean() ? 1 : -1);
                p.turn = random.nextDouble() * 2 * Math.PI;
                p.size = 0.18 + 0.24 * random.nextDouble();
                p.delay = 3.0 * random.nextDouble();
                pieces.add(p);
            }
        } else if (k == EYE) {
            // The pupil's gap starts two columns to the left or right.
            pupilFrom = random.nextBoolean() ? 2 : -2;
        }
    }

    private static void step(Minecraft mc, double tau, Vec3 look) {
        // Once tau passes the kind's length, or is negative, the event ends. CALL, SILHOUETTE,
        // FALTER and DEBRIS have no other work here.
        if (tau < 0 || tau > DepthQuiet.LASTS[kind]) {
            end();
            return;
        }
        Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();

        if (kind >= NEAR) {
            DepthQuietNear.tick(kind, tau, hush, ear, look);
        } else if (kind == MASS) {
            // The mass's sound sits 40 blocks along dir from the camera. Its loudness is 0.55 × a
            // swell with 4 s edges × hush.
            double loud = 0.55 * swell(tau, DepthQuiet.LASTS[MASS], 4) * hush;
            TrialSoundscape.mass(ear.add(dir[0] * 40, dir[1] * 40, dir[2] * 40), loud, 0.72);
        } else if (kind == BUBBLES) {
            // This swell ends 0.6 s early. The bubble count per tick is floor(strength * 2.4 +
            // random), so each spring gives two or three bubbles at full strength and none at
            // zero.
            double strength = swell(tau, DepthQuiet.LASTS[BUBBLES] - 0.6, 1.4) * hush;
            for (int n = 0; n < springs.size(); n++) {
                double[] at = springs.get(n);
                // only the first of them is heard, twice
                if (n == 0 && (Math.abs(tau - 0.3) < 0.026 || Math.abs(tau - 2.6) < 0.026)) {
                    mc.level.playLocalSound(at[0], at[1], at[2], SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.AMBIENT, 0.8F, 0.72F + 0.16F * random.nextFloat(), false);
                }
                for (int m = (int) (strength * 2.4 + random.nextDouble()); m > 0; m--) {
                    double x = at[0] + (random.nextDouble() - 0.5) * 0.5;
                    double y = at[1] + random.nextDouble() * 0.5;
                    double z = at[2] + (random.nextDouble() - 0.5) * 0.5;
                    // bubbles only where there is fluid
                    if (mc.level.getFluidState(BlockPos.containing(x, y, z)).isEmpty()) {
                        continue;
                    }
                    Particle bubble = mc.particleEngine.createParticle(ParticleTypes.BUBBLE_COLUMN_UP, x, y, z, 0, 0, 0);
                    if (bubble != null) {
                        // Lifetime is in ticks, so 240 keeps the bubble for up to 12 seconds.
                        bubble.setLifetime(240);
                    }
                }
            }
        } else if (kind == EYE && Math.abs(tau - 0.7) < 0.026) {
            // the lid opening
            TrialSounds.at(TrialCue.EYE_OPEN, ear.add(dir[0] * 60, dir[1] * 60, dir[2] * 60), 0.14F, 0.72F);
        }
    }

    private static void sink() {
        // Walks backwards so that removing by index does not skip the next piece. The old position
        // is copied before moving so that debris() can interpolate. A piece that is still waiting
        // stays put, with old and new positions equal.
        for (int n = pieces.size() - 1; n >= 0; n--) {
            Piece p = pieces.get(n);
            p.age += 0.05;
            p.ox = p.x;
            p.oy = p.y;
            p.oz = p.z;
            if (p.age < p.delay) {
                continue;
            }
            p.x += p.vx / 20;
            p.y += p.vy / 20;
            p.z += p.vz / 20;
            if (p.y < p.bottom || p.age > 40) {
                pieces.remove(n);
            }
        }
    }

    /**
     * Logs only when an event was on and drew at least one frame. It does not clear pieces or
     * springs or tell DepthQuietNear anything.
     */
    private static void end() {
        if (kind >= 0 && frames > 0) {
            Tremor.LOGGER.info("depth quiet: {} over, drawn in {} frames, {} ms a frame, {} ms the most", DepthQuiet.Kind.values()[kind], frames, String.format(Locale.ROOT, "%.3f", nanos / 1e6 / frames), String.format(Locale.ROOT, "%.3f", most / 1e6));
        }
        kind = -1;
        frames = 0;
        most = 0;
        nanos = 0;
        best = null;
        lantern = null;
    }

    /** A bell over [0, lasts] with eased edges. */
    private static double swell(double tau, double lasts, double ease) {
        // The product of a rising edge at tau / ease and a falling edge at (lasts - tau) / ease.
        // For the mass, ease 4 shapes the first and last four seconds.
        return DepthRenderer.smooth(tau / ease) * DepthRenderer.smooth((lasts - tau) / ease);
    }

    private static void far(boolean mass, boolean asked) {
        // The mass gets farR 750–1000, arcR 2600–4200 and speed 42. The silhouette gets farR
        // 1300–1900, arcR 750–1400 and speed 26. The silhouette's midAt equals its flash time, so
        // its head passes MID_U at the moment it flashes.
        farR = mass ? 750 + 250 * random.nextDouble() : 1300 + 600 * random.nextDouble();
        // a great arc across the view
        arcR = mass ? 2600 + 1600 * random.nextDouble() : 750 + 650 * random.nextDouble();
        farSpeed = mass ? 42 : 26;
        flashAt = asked ? 1.5 : 1.2 + 1.6 * random.nextDouble();
        midAt = mass ? DepthQuiet.LASTS[MASS] / 2 : flashAt;

        double way = random.nextBoolean() ? 1 : -1;
        double tilt = random.nextDouble() - 0.5;
        // which way the arc bends
        double bend = random.nextBoolean() ? 1 : -1;

        // arcB is right, possibly flipped and made unit length. It is perpendicular to dir, so
        // viewUp, inward and arcA are unit vectors perpendicular to arcB. This makes the arc a
        // true circle. arcO is chosen so that arc(0) = arcO - arcR * inward = dir * farR.
        arcB = new double[] {right[0] * way, 0, right[2] * way};
        double rl = Math.max(1e-6, Math.sqrt(arcB[0] * arcB[0] + arcB[2] * arcB[2]));
        arcB[0] /= rl;
        arcB[2] /= rl;
        viewUp = cross(arcB, dir);
        double[] inward = new double[3];
        for (int c = 0; c < 3; c++) {
            inward[c] = bend * (Math.cos(tilt) * viewUp[c] + Math.sin(tilt) * dir[c]);
        }
        arcA = new double[] {-inward[0], -inward[1], -inward[2]};
        arcO = new double[] {dir[0] * farR + arcR * inward[0], dir[1] * farR + arcR * inward[1], dir[2] * farR + arcR * inward[2]};

        // lay the body out along the arc behind the head
        SPINE.clear();
        // Points are recorded every 4 units from 860 behind the head at tau 0, giving 215 points,
        // so the body already has a trail on the first frame.
        double head = headArc(0);
        for (double s = head - 800 - 60; s < head; s += 4) {
            double[] p = arc(s);
            SPINE.record(p[0], p[1], p[2]);
        }
        cloud = mass ? new float[0] : cloud();
    }

    /** The plankton cloud behind the arc, eight floats a mote: position,
     *  size, delay, phase, brightness and how near the core it is. */
    private static float[] cloud() {
        // part is picked between MID_U - 520 and MID_U; raising the random value to 1.5 leans it
        // toward MID_U. back scales it along its line from the viewer, so its distance grows by
        // exactly 700. It is then raised or lowered by up to 120 along viewUp.
        int count = 3400;
        float[] c = new float[count * 8];
        double[] part = arc(MID_U - 520 * Math.pow(random.nextDouble(), 1.5));
        double pl = Math.sqrt(part[0] * part[0] + part[1] * part[1] + part[2] * part[2]);
        double back = (pl + 700) / pl;
        double cy = (random.nextDouble() * 2 - 1) * 120;
        double[] middle = new double[3];
        for (int a = 0; a < 3; a++) {
            middle[a] = part[a] * back + viewUp[a] * cy;
        }
        for (int n = 0; n < count; n++) {
            double gx;
            double gy;
            // Each coordinate is a sum of two uniforms minus one, so it is triangular on [-1, 1].
            // Points outside the unit disc are redrawn, which leaves the density highest at the
            // centre.
            do {
                gx = random.nextDouble() + random.nextDouble() - 1;
                gy = random.nextDouble() + random.nextDouble() - 1;
            } while (gx * gx + gy * gy > 1);
            double off = Math.sqrt(gx * gx + gy * gy);
            double core = 1 - off;
            double deep = (random.nextDouble() - 0.5) * 200;
            for (int a = 0; a < 3; a++) {
                c[8 * n + a] = (float) (middle[a] + arcB[a] * gx * 820 + viewUp[a] * gy * 430 + dir[a] * deep);
            }
            // Size is 9–18, growing up to 1.6× at the core. The delay grows with distance from the
            // core, so the light sweeps outward over about 0.19 s. The phase is in 0..1.
            c[8 * n + 3] = (float) ((9 + 9 * random.nextDouble()) * (1 + core * 0.6));
            c[8 * n + 4] = (float) (0.16 * off + 0.03 * random.nextDouble()); // how long after the flash it lights
            c[8 * n + 5] = random.nextFloat();
            c[8 * n + 6] = (float) ((0.75 + core * 0.6) * (0.8 + 0.4 * random.nextDouble()));
            c[8 * n + 7] = (float) core;
        }
        return c;
    }

    /** Where along the arc the head is at tau. */
    private static double headArc(double tau) {
        // For example, 10 s after midAt the mass's head is at MID_U + 42 × 10 = 800.
        return MID_U + farSpeed * (tau - midAt);
    }

    private static double[] arc(double s) {
        // The angle is arc length over radius, and the point moves in the plane spanned by arcA
        // and arcB.
        double a = s / arcR;
        double c = Math.cos(a);
        double sn = Math.sin(a);
        return new double[] {arcO[0] + arcR * (c * arcA[0] + sn * arcB[0]), arcO[1] + arcR * (c * arcA[1] + sn * arcB[1]), arcO[2] + arcR * (c * arcA[2] + sn * arcB[2])};
    }

    /** The direction of travel at an arc length: the derivative of arc(). */
    private static double[] arcWay(double s) {
        double a = s / arcR;
        double c = Math.cos(a);
        double sn = Math.sin(a);
        // This is unit length because arcA and arcB are perpendicular unit vectors.
        return new double[] {c * arcB[0] - sn * arcA[0], c * arcB[1] - sn * arcA[1], c * arcB[2] - sn * arcA[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        double[] c = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        // The 1e-9 floor means parallel inputs give a zero vector instead of dividing by zero.
        double l = Math.max(1e-9, Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]));
        return new double[] {c[0] / l, c[1] / l, c[2] / l};
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws only at this stage, and skips the frame when there is no event, no debris and
        // nothing near live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || (kind < 0 && pieces.isEmpty() && !DepthQuietNear.live()) || !DepthClient.here()) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = DepthClient.time(partialTick);
        if (!(t >= 0)) {
            return;
        }
        long start = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        double tau = t - began;
        // For example, a far plane of 256 gives min(150, 115.2) = 115.2.
        double drawn = Math.min(FAR, 0.45 * mc.gameRenderer.getDepthFar());
        // Debris alone counts as drawing, so its frames are timed while an event is on.
        boolean drew = !pieces.isEmpty();
        if (kind == MASS || kind == SILHOUETTE) {
            drew |= farCreature(buffers, tau, t, drawn);
        } else if (kind == EYE) {
            drew |= eye(buffers, tau, drawn);
        } else if (kind == FALTER && lantern == null && best != null) {
            // the best candidate of the last frame becomes the lantern
            lantern = best;
            Tremor.LOGGER.info("depth quiet: the lantern at {} falters", String.format(Locale.ROOT, "%.1f %.1f %.1f", best[0], best[1], best[2]));
        }
        // best is cleared every frame, but bestAhead keeps its raised value, so a later candidate
        // must beat the best seen so far.
        best = null;
        debris(mc, buffers, event.getCamera().getPosition(), partialTick);
        drew |= DepthQuietNear.draw(mc, buffers, event.getCamera().getPosition(), event.getCamera().getLookVector(), t);
        if (kind >= 0 && drew) {
            long took = System.nanoTime() - start;
            frames++;
            nanos += took;
            most = Math.max(most, took);
        }
    }

    /**
     * Returns packed light for a position, full unless a falter is running. Before a lantern is
     * picked, it notes candidates that are 5 blocks away up to 2 short of the fog, inside the
     * cone, and not above a LANTERN block. After the pick, it follows positions within 2 blocks
     * (squared distance 4) and dims only those.
     */
    public static int lantern(double x, double y, double z) {
        if (kind != FALTER) {
            return FULL;
        }
        // until one is picked, note the one most straight ahead within the fog
        if (lantern == null) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            double dx = x - camera.getPosition().x;
            double dy = y - camera.getPosition().y;
            double dz = z - camera.getPosition().z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            Vector3f look = camera.getLookVector();
            double ahead = (dx * look.x() + dy * look.y() + dz * look.z()) / Math.max(1e-6, d);
            if (d > 5 && d < DepthClient.fog() - 2 && ahead > bestAhead && !Minecraft.getInstance().level.getBlockState(BlockPos.containing(x, y - 0.5, z)).is(Blocks.LANTERN)) {
                bestAhead = ahead;
                best = new double[] {x, y, z};
            }
            return FULL;
        }
        // follow it if it moved only a little; anything else stays lit
        double dx = x - lantern[0];
        double dy = y - lantern[1];
        double dz = z - lantern[2];
        if (dx * dx + dy * dy + dz * dz > 4) {
            return FULL;
        }
        lantern = new double[] {x, y, z};
        // the light level between ticks, in game ticks since it began
        double ticks = (lastT - began) * 20 + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        int n = (int) Math.floor(ticks);
        double a = flame(n);
        double b = flame(n + 1);
        double level = a + (b - a) * (ticks - n);
        // The level is packed as block light, with sky light 0.
        return LightTexture.pack((int) Math.round(level), 0);
    }

    private static int flame(int n) {
        return n >= 0 && n < FLAME.length ? FLAME[n] : 15;
    }

    /** The mass and the silhouette: the same body along the far arc,
     *  scaled in to the drawn distance and coloured off the fog. */
    private static boolean farCreature(MultiBufferSource.BufferSource buffers, double tau, double t, double drawn) {
        // The head is recorded before any early return, so the body's trail stays continuous while
        // it is hidden. The mass shows while dark is at least 0.003; the silhouette shows only for
        // the two seconds after flashAt.
        boolean mass = kind == MASS;
        double s = headArc(tau);
        double[] head = arc(s);
        SPINE.record(head[0], head[1], head[2]);

        double dark = mass ? MASS_DARK * swell(tau, DepthQuiet.LASTS[MASS], 4) * hush : 0;
        double since = tau - flashAt;
        int[] faces = coarse == null ? null : coarse.getNow(null);
        if (faces == null || (mass ? dark < 0.003 : since < 0 || since > 2)) {
            return false;
        }

        DepthChase.Pose pose = DepthChase.Pose.facing(head[0], head[1], head[2], arcWay(s));
        SPINE.offsets(pose, t, BEND_V, BEND_W);
        // k shrinks everything so the arc's near point lands at the drawn distance. For example,
        // farR 1000 and drawn 150 give k = 0.15.
        double k = drawn / farR;
        // The silhouette takes the fog colour undimmed, while the mass takes fog × (1 - dark).
        double dim = kind == SILHOUETTE ? 1 : 1 - dark;
        var fog = RenderSystem.getShaderFogColor();
        int colour = FastColor.ARGB32.colorFromFloat(1, (float) (fog[0] * dim), (float) (fog[1] * dim), (float) (fog[2] * dim));

        double[] f = pose.f();
        double[] up = pose.up();
        double[] side = pose.side();
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        int cell = 24;
        int span = 12;
        for (int p : faces) {
            // a face packs its cell's three coordinates and its direction
            int i = p & 63;
            int j = ((p >> 6) & 63) - span;
            int w = ((p >> 12) & 63) - span;
            for (int[] c : CORNER[p >> 18]) {
                double u = (i + c[0]) * cell;
                double v = (j + c[1]) * cell;
                double x = (w + c[2]) * cell;
                // u runs back from the head along -f. For example, i = 3 with a corner offset of 1
                // gives u = 96, which reads slice 96 of the bend.
                int slice = Math.max(0, Math.min(799, (int) u));
                v += BEND_V[slice];
                x += BEND_W[slice];
                out.addVertex((float) ((head[0] - u * f[0] + v * up[0] + x * side[0]) * k), (float) ((head[1] - u * f[1] + v * up[1] + x * side[1]) * k), (float) ((head[2] - u * f[2] + v * up[2] + x * side[2]) * k)).setColor(colour);
            }
        }
        buffers.endBatch(RenderType.debugQuads());
        if (!mass) {
            plankton(buffers, since, k, fog);
        }
        return true;
    }

    /** The plankton cloud, lit for a moment after the flash. */
    private static void plankton(MultiBufferSource.BufferSource buffers, double since, double k, float[] fog) {
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        for (int n = 0; n < cloud.length; n += 8) {
            double a = since - cloud[n + 4];
            if (a <= 0) {
                continue;
            }
            double sparkle = Math.min(1, a / 0.06) * Math.exp(-a / 0.32);
            double b = sparkle * cloud[n + 6] * (0.72 + 0.28 * Math.sin(Math.PI * 2 * (a * 6.5 + cloud[n + 5]))) * hush;
            if (b < 0.02) {
                continue;
            }
            b = Math.min(1, b);
            float core = cloud[n + 7];
            int colour = FastColor.ARGB32.colorFromFloat(1,
                    mix(fog[0], PLANKTON[0] + (PLANKTON_CORE[0] - PLANKTON[0]) * core, b),
                    mix(fog[1], PLANKTON[1] + (PLANKTON_CORE[1] - PLANKTON[1]) * core, b),
                    mix(fog[2], PLANKTON[2] + (PLANKTON_CORE[2] - PLANKTON[2]) * core, b));
            // Each mote is a square half its size across, lying in the plane of arcB and viewUp.
            texel(out, cloud[n] * k, cloud[n + 1] * k, cloud[n + 2] * k, cloud[n + 3] * k / 2, arcB, viewUp, colour);
        }
        buffers.endBatch(RenderType.debugQuads());
    }

    /** The eye, drawn as rows of texels at the drawn distance, with a gap
     *  for the pupil. */
    private static boolean eye(MultiBufferSource.BufferSource buffers, double tau, double drawn) {
        // opens from 0.7 s and closes from 3.7 s
        double open = (DepthRenderer.smooth((tau - 0.7) / 0.6) - DepthRenderer.smooth((tau - 3.7) / 0.6)) * hush;
        // Each of the two edges is shifted by 0.6 s, and hush can close the eye early.
        if (open <= 0.002) {
            return false;
        }
        var fog = RenderSystem.getShaderFogColor();
        double texel = drawn * Math.tan(Math.toRadians(EYE_TEXEL));
        // up is a unit vector perpendicular to both right and dir, so the grid faces the viewer
        // along dir.
        double[] up = cross(right, dir);
        // the pupil starts off to one side, then centres
        int pupil = tau < 1.75 ? pupilFrom : 0;
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        int rows = EYE_HALF.length - 1;
        for (int row = -rows; row <= rows; row++) {
            // the rows open from the middle out
            double shown = Math.max(0, Math.min(1, open * (rows + 1) - Math.abs(row)));
            if (shown <= 0) {
                continue;
            }
            int half = EYE_HALF[Math.abs(row)];
            for (int col = -half; col <= half; col++) {
                if (col == pupil) {
                    continue;
                }
                // a fixed grain per texel
                double grain = 0.88 + 0.24 * (((col * 73856093) ^ (row * 19349663)) & 255) / 255.0;
                // dimmer at the rim
                double b = EYE_DIM * grain * (Math.abs(col) == half || Math.abs(row) == rows ? 0.72 : 1);
                int colour = FastColor.ARGB32.colorFromFloat(1,
                    mix(fog[0], EYE_COLOUR[0] * b, shown),
                    mix(fog[1], EYE_COLOUR[1] * b, shown),
                    mix(fog[2], EYE_COLOUR[2] * b, shown));
                // Each texel's centre is drawn blocks along dir, moved by col texels along right
                // and row texels along up. Its half width is texel / 2, so neighbouring texels
                // touch.
                texel(out, dir[0] * drawn + (right[0] * col + up[0] * row) * texel, dir[1] * drawn + (right[1] * col + up[1] * row) * texel, dir[2] * drawn + (right[2] * col + up[2] * row) * texel, texel / 2, right, up, colour);
            }
        }
        buffers.endBatch(RenderType.debugQuads());
        return true;
    }

    /** The falling debris, drawn as real blocks. */
    private static void debris(Minecraft mc, MultiBufferSource.BufferSource buffers, Vec3 cam, float partialTick) {
        if (pieces.isEmpty()) {
            return;
        }
        // Pieces still waiting are not drawn. The position is interpolated between the previous
        // and current ticks, and light is sampled there.
        PoseStack pose = new PoseStack();
        for (Piece p : pieces) {
            if (p.age < p.delay) {
                continue;
            }
            double x = p.ox + (p.x - p.ox) * partialTick;
            double y = p.oy + (p.y - p.oy) * partialTick;
            double z = p.oz + (p.z - p.oz) * partialTick;
            // lit where it is now
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y, z));

            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            // Rotates about the piece's own axis by turn plus spin × seconds since it began
            // falling. The final shift of -0.5 puts the centre of the unit block model on the
            // point after scaling.
            pose.mulPose(new Quaternionf().rotationAxis((float) (p.turn + p.spin * (p.age - p.delay + partialTick / 20.0)), (float) p.ax, (float) p.ay, (float) p.az));
            pose.scale((float) p.size, (float) p.size, (float) p.size);
            pose.translate(-0.5, -0.5, -0.5);
            mc.getBlockRenderer().renderSingleBlock(p.state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Flushes every buffer the block renderer wrote to.
        buffers.endBatch();
    }

    private static void texel(VertexConsumer out, double x, double y, double z, double half, double[] across, double[] up, int colour) {
        double ax = across[0] * half;
        double ay = across[1] * half;
        double az = across[2] * half;
        double ux = up[0] * half;
        double uy = up[1] * half;
        double uz = up[2] * half;
        // Corners go -a+u, -a-u, +a-u, +a+u, so each quad is wound in one direction around its
        // centre.
        out.addVertex((float) (x - ax + ux), (float) (y - ay + uy), (float) (z - az + uz)).setColor(colour);
        out.addVertex((float) (x - ax - ux), (float) (y - ay - uy), (float) (z - az - uz)).setColor(colour);
        out.addVertex((float) (x + ax - ux), (float) (y + ay - uy), (float) (z + az - uz)).setColor(colour);
        out.addVertex((float) (x + ax + ux), (float) (y + ay + uy), (float) (z + az + uz)).setColor(colour);
    }

    private static float mix(float from, double to, double k) {
        // Linear blend: k = 0 gives from and k = 1 gives to.
        return (float) (from + (to - from) * k);
    }
}
