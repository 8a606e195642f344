package tremor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import tremor.Tremor;
import tremor.client.depth.DepthClient;
import tremor.client.sound.TrialSoundscape;
import tremor.core.depth.DepthQuiet;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthShelter;

/**
 * Drawing and sound for the quiet passages that happen near the swimmer: the
 * lights of the first shelter hidden behind a veil (hidden), darts swimming
 * past along a heading (flee), a stream carrying along a heading (current) and
 * a small thing coming to a light (visitor). {@link DepthQuiet} decides which
 * passage runs and for how long.
 */
final class DepthQuietNear {

    private static final int HIDDEN = DepthQuiet.Kind.HIDDEN.ordinal();
    private static final int FLEE = DepthQuiet.Kind.FLEE.ordinal();
    private static final int CURRENT = DepthQuiet.Kind.CURRENT.ordinal();
    private static final int VISITOR = DepthQuiet.Kind.VISITOR.ordinal();

    private static final Random random = new Random();
    // The passage's heading frame: forward, horizontal side, and the third axis.
    private static final double[] way = {1.0, 0.0, 0.0};
    /**
     * These three arrays are shared. Begin rewrites them only for current and flee, because hidden
     * and visitor return earlier and leave the frame as the last passage set it. Place and tick
     * read them live, so a new begin moves darts still in flight.
     */
    private static final double[] across = {0.0, 0.0, 1.0};
    private static final double[] over = {0.0, 1.0, 0.0};

    private DepthQuietNear() {}

    /**
     * Starts a passage of the given kind. Hidden and visitor passages need
     * something to work with and return false without it; the others pick a
     * heading (along the shown route when not asked for, otherwise across the
     * view, turned a little at random) and, for flee, set out the darts.
     */
    static boolean begin(int kind, Vec3 eyes, Vec3 look, double t, boolean asked) {
        if (kind == HIDDEN) {
            if (!farLights(eyes, look, t, asked)) {
                Tremor.LOGGER.info("depth quiet: no far lights before the swimmer to hide");
                return false;
            }
            veil(eyes, t);
            return true;
        }
        if (kind == VISITOR) {
            // The visitor only comes where there is a light in front of the eyes.
            if (!lamp(eyes, look)) {
                Tremor.LOGGER.info("depth quiet: no light before the swimmer for a small thing to come to");
                return false;
            }
            visit(eyes, look, t, asked);
            return true;
        }
        // x, z is the horizontal normal to the view; the max only keeps the divide finite for a
        // vertical view.
        double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
        double x = -look.z / flat;
        double z = look.x / flat;
        double turn = Math.toRadians(25.0 * random.nextDouble());
        DepthRoute r = DepthClient.route();
        if (!asked && r != null && DepthClient.routeShown()) {
            // Unasked, the heading follows the route's first leg.
            x = r.x(1) - r.x(0);
            z = r.z(1) - r.z(0);
            double l = Math.max(1e-6, Math.hypot(x, z));
            x /= l;
            z /= l;
            // Along the route the turn is 10 to 35 degrees, so the heading never lies on the leg
            // itself; otherwise it is 0 to 25.
            turn = Math.toRadians(10.0 + 25.0 * random.nextDouble());
        } else if (random.nextBoolean()) {
            x = -x;
            z = -z;
        }
        if (random.nextBoolean()) {
            turn = -turn;
        }
        // A small random pitch on the heading.
        double y = (random.nextDouble() - 0.5) * 0.24;
        double c = Math.cos(turn);
        double s = Math.sin(turn);
        double wx = x * c - z * s;
        double wz = x * s + z * c;
        // x, z is unit and the turn keeps it so, which makes way unit; y = 0.12 gives l ≈ 1.0072.
        double l = Math.sqrt(1.0 + y * y);
        way[0] = wx / l;
        way[1] = y / l;
        way[2] = wz / l;
        // across is the horizontal normal of the new heading
        across[0] = -wz;
        across[1] = 0.0;
        across[2] = wx;
        // over is way x across, completing the frame
        over[0] = way[1] * across[2] - way[2] * across[1];
        over[1] = way[2] * across[0] - way[0] * across[2];
        over[2] = way[0] * across[1] - way[1] * across[0];
        if (kind == FLEE) {
            flee(eyes, look, t);
        }
        return true;
    }

    /**
     * Per-tick stream and sound of the running passage. {@code tau} is the time
     * since it began, read against {@link DepthQuiet#LASTS}; {@code hush} fades
     * it out.
     */
    static void tick(int kind, double tau, double hush, Vec3 ear, Vec3 look) {
        // LASTS is indexed by kind, so kind must be one of the ordinals above.
        double lasts = DepthQuiet.LASTS[kind];
        if (kind == CURRENT) {
            double s = flow(tau) * hush;
            double speed = 0.26 * s;
            // The push fades in from tau 0.3 over 2 s and out toward tau 6.0 over 1.6 s, apart
            // from flow's own ramps.
            DepthClient.stream(way[0] * speed, way[1] * speed, way[2] * speed,
                    DepthRenderer.smooth((tau - 0.3) / 2.0) * DepthRenderer.smooth((6.0 - tau) / 1.6) * hush);
            // The sound travels along the heading, below the listener.
            double along = -30.0 + 60.0 * tau / lasts;
            TrialSoundscape.mass(ear.add(way[0] * along, way[1] * along - 8.0, way[2] * along),
                    0.7 * swell(tau, lasts, 1.5) * hush, 0.9);
        } else if (kind == FLEE) {
            // Heard far behind along the heading, and low.
            TrialSoundscape.mass(ear.add(-way[0] * 34.0, -way[1] * 34.0 - 6.0, -way[2] * 34.0),
                    0.5 * swell(tau - FLEE_HEARD, lasts - FLEE_HEARD, 1.5) * hush, 0.85);
        } else if (kind == VISITOR) {
            if (hush < 1.0 && !visitHurried) {
                // Once the hush begins, skip what is left of the approach, once.
                visitHurried = true;
                // Pulling the start back by what is left of the hover makes swim see tau at
                // VISIT_STILL on its next call. For example, a hush at tau 2.0 moves the start
                // back 3.6 s. The flag keeps this to once per visit, and visit clears it.
                visitBegan -= Math.max(0.0, VISIT_STILL - tau);
            }
            // Heard far off toward its side, below the listener.
            double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
            double fx = visitFrom != null ? visitFrom[0] : look.x / flat;
            double fz = visitFrom != null ? visitFrom[1] : look.z / flat;
            TrialSoundscape.mass(ear.add(fx * 34.0, -8.0, fz * 34.0),
                    0.5 * swell(tau - VISIT_HEARD, lasts - VISIT_HEARD, 1.5) * hush, 0.85);
        } else if (kind == HIDDEN && veilAt != null) {
            // The veil ends itself in its drawing once the hush starts.
            if (hush < 1.0) {
                // Set on every tick of the hush; the veil drawing takes it and clears it.
                veilEnds = true;
            }
            TrialSoundscape.mass(new Vec3(veilAt[0], veilAt[1], veilAt[2]),
                    0.55 * swell(tau, lasts, 2.0) * hush, 0.85);
        }
    }

    static boolean live() {
        return veilAt != null || !darts.isEmpty() || visitor != null;
    }

    static void clear() {
        // Drops everything at once, without the hush's fade.
        veilAt = null;
        visitor = null;
        darts.clear();
    }

    /**
     * Draws the veil, the darts and the visitor; returns whether anything is
     * still alive.
     */
    static boolean draw(Minecraft mc, MultiBufferSource.BufferSource buffers, Vec3 cam, Vector3f look, double t) {
        if (veilAt != null) {
            // The veil and darts get time since their own start; the visitor gets absolute t to
            // find its tick fraction.
            veil(buffers, cam, t - veilBegan);
        }
        if (!darts.isEmpty() || visitor != null) {
            VertexConsumer out = buffers.getBuffer(RenderType.solid());
            darts(mc.level, out, cam, look, t - fleeBegan);
            visitor(mc.level, out, cam, t);
            buffers.endBatch(RenderType.solid());
        }
        return live();
    }

    /**
     * Smoothstep in and mirrored out, over {@code ease} at both ends of
     * {@code lasts}.
     */
    private static double swell(double tau, double lasts, double ease) {
        // If lasts is shorter than two eases, the ramps overlap and the peak stays below one.
        return DepthRenderer.smooth(tau / ease) * DepthRenderer.smooth((lasts - tau) / ease);
    }

    // ---- hidden: the far lights swallowed by a wall --------------------

    private static final int VEIL_ROWS = 96; // one-block rows of the veil
    private static final double VEIL_SPAN = 90.0; // farthest the veil reaches across
    private static final double VEIL_CLEAR = 2.2; // gap between the shelter's cells and the veil
    private static final double VEIL_FAR = 15.5;
    private static final double VEIL_NEAR = 11.0; // closer than this, the veil packs up
    private static final double SHELL_MOST = 8.0; // most the shelter's cells are counted out
    private static final double VEIL_WAITS = 1.0; // seconds before the head starts to run
    private static final double VEIL_PAST = 30.0; // how far past its end the tail runs before the veil goes
    private static final int RAGGED = 4;

    private static double[] veilAt, veilToward, veilAcross;
    private static double veilFrom, veilTo, veilBegan, veilSpeed, veilLength;
    private static int veilY;
    private static boolean veilEnds;
    private static final int[] veilHead = new int[VEIL_ROWS], veilTail = new int[VEIL_ROWS];

    /**
     * The block corner of the route's first shelter, or null while the route is
     * not shown or the shelter does not qualify yet.
     */
    private static double[] shelter(double t) {
        DepthRoute r = DepthClient.route();
        if (r == null || !DepthClient.routeShown() || t < 80.0
                || DepthClient.state().tunnels() >= 0
                || DepthClient.shelterLeft(1, 0f) < 1.0) {
            return null;
        }
        return new double[]{Math.floor(r.x(1)) + 1.0, Math.floor(r.y(1)) + 1.0, Math.floor(r.z(1)) + 1.0};
    }

    /**
     * Whether the shelter is far enough off, within the fog, and in front of the
     * view; asking widens the cone.
     */
    static boolean farLights(Vec3 eyes, Vec3 look, double t, boolean asked) {
        double[] s = shelter(t);
        // Not used under a shader pack.
        if (s == null || ShaderPack.active()) {
            return false;
        }
        double dx = s[0] - eyes.x, dy = s[1] - eyes.y, dz = s[2] - eyes.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // At least 25.7 blocks off horizontally, no more than 6 past the fog distance, and within
        // 35 degrees of the view (75 when asked). The cone test reads look as a unit vector.
        return Math.hypot(dx, dz) >= 25.7
                && d <= DepthClient.fog() + 6.0
                && dx * look.x + dy * look.y + dz * look.z
                >= d * Math.cos(Math.toRadians(asked ? 75.0 : 35.0));
    }

    private static void veil(Vec3 eyes, double t) {
        // This is called only after farLights passed with the same t, so shelter and route are
        // present. The route needs a third point for the leg past the shelter.
        double[] s = shelter(t);
        DepthRoute r = DepthClient.route();
        // Facing from the shelter toward the swimmer.
        double nx = eyes.x - s[0], nz = eyes.z - s[2];
        double nl = Math.max(1e-6, Math.hypot(nx, nz));
        nx /= nl;
        nz /= nl;
        // Across runs the way the route goes on past the shelter, or a random
        // side when it barely moves across.
        double ax = -nz, az = nx;
        double on = (r.x(2) - r.x(1)) * ax + (r.z(2) - r.z(1)) * az;
        if (Math.abs(on) < 1.0 ? random.nextBoolean() : on < 0) {
            ax = -ax;
            az = -az;
        }
        // Measure the shelter's cells toward the swimmer and across, so the
        // veil stands clear in front of them and covers their width.
        double front = 0.0;
        double from = 0.0, to = 0.0;
        for (int[] c : DepthShelter.cells(DepthClient.state().seed(), 1,
                r.x(2) - r.x(0), r.z(2) - r.z(0))) {
            // Cells whose fourth value is 3 or more are left out of the measure.
            if (c[3] >= 3) {
                continue;
            }
            // The cell centre is shifted by one to measure from the corner that shelter() returns.
            double x = c[0] + 0.5 - 1.0, z = c[2] + 0.5 - 1.0;
            front = Math.max(front, x * nx + z * nz);
            from = Math.min(from, x * ax + z * az);
            to = Math.max(to, x * ax + z * az);
        }
        // For example, a front of 3 gives 3.75 + 2.2 = 5.95, and any front past 7.25 gives 10.2.
        front = Math.min(SHELL_MOST, front + 0.75) + VEIL_CLEAR;
        veilAt = new double[]{s[0] + nx * front, s[1], s[2] + nz * front};
        veilToward = new double[]{nx, 0.0, nz};
        veilAcross = new double[]{ax, 0.0, az};
        // The 96 rows run from 48 below the shelter's corner to 48 above.
        veilY = (int) Math.floor(s[1]) - VEIL_ROWS / 2;
        veilBegan = t;
        veilEnds = false;
        // A small slope shared by the ragged head and tail edges.
        double lean = (random.nextDouble() - 0.5) * 0.4;
        ragged(veilHead, lean);
        ragged(veilTail, lean);
        // The head starts 4.5 blocks before the nearest cell, plus room for the lean: up to 2
        // blocks at the largest lean of 0.2.
        veilFrom = from - 0.5 - 4.0 - Math.abs(lean) * 10.0;
        veilTo = to + 1.0;
        veilSpeed = 5.0 + 1.5 * random.nextDouble();
        // The length covers the width plus 2.6 to 3.6 s of travel. Cells from -3 to 4 at speed 6
        // with 3.1 s give 7 + 18.6 = 25.6.
        veilLength = to - from + veilSpeed * (2.6 + random.nextDouble());
        Tremor.LOGGER.info("depth quiet: the lights of the first shelter hidden from {} blocks off",
                String.format(Locale.ROOT, "%.1f", nl - front));
    }

    /**
     * Fills the rows with a ragged edge: two sine waves, the lean and a small
     * walk, each value held for runs of two to four rows.
     */
    private static void ragged(int[] rows, double lean) {
        double a = random.nextDouble() * 6.3;
        double b = random.nextDouble() * 6.3;
        int walk = 0;
        for (int n = 0; n < rows.length; ) {
            // The walk moves by at most one per run and stays within one.
            walk = Math.max(-1, Math.min(1, walk + random.nextInt(3) - 1));
            // The two sines give up to ±2.8, the lean up to ±9.6 at the ends of the rows, and the
            // walk ±1.
            int lead = (int) Math.round(1.6 * Math.sin(n * 0.23 + a) + 1.2 * Math.sin(n * 0.61 + b)
                    + lean * (n - rows.length / 2)) + walk;
            for (int run = 2 + random.nextInt(3); run > 0 && n < rows.length; run--) {
                rows[n++] = lead;
            }
        }
    }

    /**
     * The veil as fog-coloured quads, one per row, between the ragged tail and
     * head as the head sweeps across; dropped once the tail has passed its end.
     */
    private static void veil(MultiBufferSource.BufferSource buffers, Vec3 cam, double tau) {
        double head = veilFrom + veilSpeed * Math.max(0.0, tau - VEIL_WAITS);
        if (veilEnds || (cam.x - veilAt[0]) * veilToward[0] + (cam.z - veilAt[2]) * veilToward[2]
                < VEIL_NEAR) {
            // Ending, or the camera came near: shorten to what is shown so the
            // tail follows the head off.
            veilLength = Math.min(veilLength, head - veilFrom);
            veilEnds = false;
        }
        double tail = head - veilLength;
        if (tail > veilTo + VEIL_PAST) {
            veilAt = null;
            return;
        }
        // The fog colour is read each frame, so the opaque veil keeps matching it.
        float[] fog = RenderSystem.getShaderFogColor();
        int red = Math.round(fog[0] * 255.0F), green = Math.round(fog[1] * 255.0F), blue = Math.round(fog[2] * 255.0F);
        VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
        double ox = veilAt[0] - cam.x, oz = veilAt[2] - cam.z;
        for (int row = 0; row < VEIL_ROWS; row++) {
            // A row runs from the later of the tail's edge and the head's ragged start to the
            // head's edge, capped at VEIL_SPAN. Nothing shows until the head has moved off
            // veilFrom, which is after VEIL_WAITS.
            double from = Math.max(tail + veilTail[row], veilFrom + veilHead[row]);
            double to = Math.min(VEIL_SPAN, head + veilHead[row]);
            if (to <= from) {
                // Not this row's yet, or the veil has passed it.
                continue;
            }
            float y0 = (float) (veilY + row - cam.y);
            float y1 = y0 + 1.0F;
            float x0 = (float) (ox + veilAcross[0] * from), z0 = (float) (oz + veilAcross[2] * from);
            float x1 = (float) (ox + veilAcross[0] * to), z1 = (float) (oz + veilAcross[2] * to);
            out.addVertex(x0, y0, z0).setColor(red, green, blue, 255);
            out.addVertex(x1, y0, z1).setColor(red, green, blue, 255);
            out.addVertex(x1, y1, z1).setColor(red, green, blue, 255);
            out.addVertex(x0, y1, z0).setColor(red, green, blue, 255);
        }
        buffers.endBatch(RenderType.debugQuads());
    }

    // ---- flee: darts swimming past along the heading --------------------

    private static final double FLEE_FROM = 22.0; // how far behind a dart is still drawn
    private static final double FLEE_TO = 28.0; // how far along a dart is done
    private static final double SWERVE = 3.6; // closer than this a body is pushed out
    private static final double SWERVE_NEAR = 2.0; // nearest a body is drawn
    private static final double FLEE_HEARD = 1.6; // when the flee sound starts

    // Snout, torso, tail: length and the two cross-section sizes, in texels.
    private static final double[][] PIECE = {{2, 2, 1.5}, {3, 2, 1.5}, {2, 3, 0.25}};
    // How far each piece swings sideways, as a fraction of the body length.
    private static final double[] PIECE_SWAY = {0.03, 0.08, 0.18};
    private static final int LONG = 7; // the body's length in texels
    private static final double[] EYE = {0.9, 0.9, 1.75}; // a small box on the snout
    private static final float EYE_DARK = 0.1F;

    private static final double WAG_RATE = 40.840704496667314; // radians per second of the wag
    private static final double WAG_TURNS = 5.026548245743669; // wag phase along the body
    // Block light at which a body is fully lit.
    private static final double DARK_BELOW = 5.0;

    // Shading of the negative and positive face on each axis.
    private static final float[][] SHADE = {{0.70F, 0.70F}, {0.80F, 0.50F}, {0.95F, 0.95F}};
    private static final Block[] SKINS = {Blocks.DIORITE, Blocks.DIORITE, Blocks.CALCITE, Blocks.DEAD_BRAIN_CORAL_BLOCK};

    /** One dart: where and when it starts, and how it swims. */
    private static final class Dart {
        double x, y, z, at, speed;
        // a speed pulse (amplitude, rad/s, phase) and two weaves on the two
        // crosswise axes, then the size of one texel
        double pulse, pulseRate, pulsePhase;
        double weaveA, rateA, phaseA, weaveB, rateB, phaseB;
        double texel;
        double wag;                     // wag phase
        TextureAtlasSprite skin;
        int u, v;
    }

    private static final List<Dart> darts = new ArrayList<>();
    private static double fleeBegan;

    // Scratch space for drawing one body at a time.
    private static final double[] HEAD = new double[3], NEXT = new double[3];
    private static final double[][] AXES = new double[3][3];
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Sets out the darts: a few early ones, several shoals sharing a skin (the
     * last of them around the swimmer), and a few late stragglers, all placed
     * off the eyes in the across/over plane, nearer where the view points.
     */
    private static void flee(Vec3 eyes, Vec3 look, double t) {
        darts.clear();
        fleeBegan = t;
        // the view in the across/over plane
        double la = look.x * across[0] + look.y * across[1] + look.z * across[2];
        double lb = look.x * over[0] + look.y * over[1] + look.z * over[2];
        double first = 2.4444444444444446;
        for (int n = 2 + random.nextInt(2); n > 0; n--) {
            double reach = 3.0 + 6.0 * random.nextDouble();
            darts.add(dart(eyes, la * reach + random.nextGaussian() * 1.5,
                    lb * reach + random.nextGaussian() * 1.2, first + 0.5 * random.nextDouble()));
        }
        // The shoals, staggered in time, each from one point.
        int shoals = 4 + random.nextInt(3);
        for (int s = 0; s < shoals; s++) {
            // Shoal s starts in its own equal slot over 2.4 s from first + 0.6; with five shoals
            // each slot is 0.48 s.
            double when = first + 0.6 + 2.4 * (s + random.nextDouble()) / shoals;
            double reach = 4.5 + 6.0 * random.nextDouble();
            double a = la * reach + random.nextGaussian() * 1.6;
            double b = lb * reach + random.nextGaussian() * 1.3;
            if (s == shoals - 1) {
                // the last shoal comes from any side around the swimmer
                double turn = random.nextDouble() * 2.0 * Math.PI;
                double far = 4.0 + 6.0 * random.nextDouble();
                a = far * Math.cos(turn);
                b = far * Math.sin(turn);
            }
            // One shoal, one skin.
            TextureAtlasSprite skin = skin();
            for (int n = 7 + random.nextInt(9); n > 0; n--) {
                Dart d = dart(eyes, a + random.nextGaussian() * 1.4, b + random.nextGaussian() * 1.0,
                        when + random.nextGaussian() * 0.25);
                d.skin = skin;
                darts.add(d);
            }
        }
        // The stragglers, one after another.
        double late = first + 2.9;
        for (int n = 2 + random.nextInt(3); n > 0; n--) {
            late += 0.2 + 0.45 * random.nextDouble();
            double reach = 3.0 + 8.0 * random.nextDouble();
            darts.add(dart(eyes, la * reach + random.nextGaussian() * 3.0,
                    lb * reach + random.nextGaussian() * 2.0, late));
        }
    }

    private static Dart dart(Vec3 eyes, double a, double b, double at) {
        Dart d = new Dart();
        // The start point lies in the across/over plane through the eyes. Near time at the dart
        // crosses it; before that, along is negative and the dart is still behind.
        d.x = eyes.x + across[0] * a + over[0] * b;
        d.y = eyes.y + across[1] * a + over[1] * b;
        d.z = eyes.z + across[2] * a + over[2] * b;
        d.at = at;
        d.speed = 8.5 + 3.0 * random.nextDouble();
        d.pulse = 0.2 + 0.25 * random.nextDouble();
        d.pulseRate = Math.PI * 2.0 * (1.5 + 1.5 * random.nextDouble());
        d.pulsePhase = random.nextDouble() * 6.3;
        d.weaveA = 0.2 + 0.5 * random.nextDouble();
        d.rateA = Math.PI * 2.0 * (0.45 + 0.6 * random.nextDouble());
        d.phaseA = random.nextDouble() * 6.3;
        d.weaveB = 0.12 + 0.3 * random.nextDouble();
        d.rateB = Math.PI * 2.0 * (0.4 + 0.7 * random.nextDouble());
        d.phaseB = random.nextDouble() * 6.3;
        // The 7-texel body is about 0.28 to 0.44 blocks long.
        d.texel = (0.65 + 0.35 * random.nextDouble()) / 16.0;
        d.wag = random.nextDouble() * 6.3;
        // Shoal darts have this skin overwritten by their shoal's.
        d.skin = skin();
        // Texel offsets stay inside the sprite's 16. Piece columns reach at most 10 plus a width
        // of 3, the eye at most 4 plus 2, and rows at most 11 plus 3.
        d.u = random.nextInt(5);  // texel offsets into the skin
        d.v = random.nextInt(12);
        return d;
    }

    /** The particle texture of a random skin block. */
    private static TextureAtlasSprite skin() {
        return Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(SKINS[random.nextInt(SKINS.length)].defaultBlockState()).getParticleIcon();
    }

    /**
     * A dart's head {@code a} seconds after it starts: along the heading with
     * the speed pulse, weaving across and over. Returns the distance along.
     */
    private static double place(Dart d, double a, double[] into) {
        // This integrates a speed of speed times (1 + pulse·cos). With pulse at most 0.45, a dart
        // speeds up and slows by up to 45% but never swims backward.
        double along = d.speed * (a + (d.pulse / d.pulseRate) * Math.sin(d.pulseRate * a + d.pulsePhase));
        double sa = d.weaveA * Math.sin(d.rateA * a + d.phaseA);
        double sb = d.weaveB * Math.sin(d.rateB * a + d.phaseB);
        into[0] = d.x + way[0] * along + across[0] * sa + over[0] * sb;
        into[1] = d.y + way[1] * along + across[1] * sa + over[1] * sb;
        into[2] = d.z + way[2] * along + across[2] * sa + over[2] * sb;
        return along;
    }

    /**
     * Draws the darts in range, within the fog and not behind the view; clears
     * them once all have gone past.
     */
    private static void darts(ClientLevel level, VertexConsumer out, Vec3 cam, Vector3f look, double tau) {
        double sight = DepthClient.fog();
        boolean left = false;
        for (Dart d : darts) {
            double a = tau - d.at;
            double along = place(d, a, HEAD);
            if (along > FLEE_TO) {
                continue; // gone past
            }
            left = true;
            // A dart not yet near still counts as left, so the list is kept until every dart is
            // past FLEE_TO. At 8.5 to 11.5 blocks a second, a dart comes into range about 2 to 2.6
            // s before its start time.
            if (along < -FLEE_FROM) {
                continue; // not near yet
            }
            // The heading is the chord to 0.04 s ahead, so it follows the weave and the pulse.
            place(d, a + 0.04, NEXT);
            double fx = NEXT[0] - HEAD[0], fy = NEXT[1] - HEAD[1], fz = NEXT[2] - HEAD[2];
            double fl = Math.max(1e-9, Math.sqrt(fx * fx + fy * fy + fz * fz));
            double dx = HEAD[0] - cam.x, dy = HEAD[1] - cam.y, dz = HEAD[2] - cam.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Darts up to 1.5 blocks behind the camera's plane are still drawn.
            if (dist <= sight && dx * look.x() + dy * look.y() + dz * look.z() >= -1.5) {
                body(level, out, d, cam, dx, dy, dz, fx / fl, fy / fl, fz / fl, d.wag + WAG_RATE * tau, 1.0);
            }
        }
        if (!left) {
            darts.clear();
        }
    }

    /**
     * One body: three boxes along its heading, swaying with the wag, plus an
     * eye. Very close bodies are pushed out; bodies in near-darkness are not
     * drawn.
     */
    private static void body(ClientLevel level, VertexConsumer out, Dart d, Vec3 cam,
            double x, double y, double z, double fx, double fy, double fz, double wave, double sway) {
        double dist = Math.sqrt(x * x + y * y + z * z);
        if (dist < SWERVE) {
            // Inside 3.6 blocks the distance d becomes 2 + 1.6·d/3.6, so 0 goes to 2.0, 1.8 to
            // 2.8, and 3.6 stays 3.6 with no jump. The max guards a body at the camera.
            double k = (SWERVE_NEAR + 1.6 * dist / SWERVE) / Math.max(0.001, dist);
            x *= k;
            y *= k;
            z *= k;
        }
        double lit = light(level, cam.x + x, cam.y + y, cam.z + z);
        if (lit < 0.05) {
            return;
        }
        float dim = (float) Math.min(1.0, lit / DARK_BELOW);
        // Block light level times 16 is the block part of packed light with no sky light; level
        // 7.5 gives 120.
        int light = (int) Math.round(lit * 16.0);
        // the horizontal side axis, and up from it and the heading
        double sl = Math.max(1e-6, Math.hypot(fx, fz));
        double sx = -fz / sl, sz = fx / sl;
        // Up is side × forward. Both are unit and at right angles, so up needs no normalising, and
        // the yaw below leaves it unturned.
        AXES[1][0] = -sz * fy;
        AXES[1][1] = sz * fx - sx * fz;
        AXES[1][2] = sx * fy;
        double behind = 0.0; // start of this piece, back from the snout
        double length = LONG * d.texel;
        for (int n = 0; n < PIECE.length; n++) {
            double[] p = PIECE[n];
            double mid = behind + p[0] * d.texel / 2.0;
            behind += p[0] * d.texel;
            // The wag travels down the body.
            double turn = wave - WAG_TURNS * mid / length;
            // The phase falls by WAG_TURNS over the body, so the swing runs from snout to tail.
            double off = length * PIECE_SWAY[n] * sway * Math.sin(turn);
            // Each piece turns to the slope of the sway at its middle.
            double yaw = Math.atan(PIECE_SWAY[n] * sway * WAG_TURNS * Math.cos(turn));
            double c = Math.cos(yaw), s = Math.sin(yaw);
            // forward and side axes, turned by the yaw
            AXES[0][0] = fx * c + sx * s;
            AXES[0][1] = fy * c;
            AXES[0][2] = fz * c + sz * s;
            AXES[2][0] = sx * c - fx * s;
            AXES[2][1] = -fy * s;
            AXES[2][2] = sz * c - fz * s;
            double px = x - fx * mid + sx * off, py = y - fy * mid, pz = z - fz * mid + sz * off;
            piece(out, d, p, (d.u + 3 * n) % 11, px, py, pz, dim, light);
            if (n == 0) {
                double f = 0.45 * d.texel, h = 0.30 * d.texel;
                // The eye box is 1.75 texels across against the snout's 1.5, so it shows 0.125
                // texel past each side.
                piece(out, d, EYE, d.u, px + AXES[0][0] * f + AXES[1][0] * h,
                        py + AXES[0][1] * f + AXES[1][1] * h, pz + AXES[0][2] * f + AXES[1][2] * h,
                        dim * EYE_DARK, light);
            }
        }
    }

    /**
     * One box on the current axes: two faces per axis, four vertices each,
     * shaded per face and skinned from the dart's sprite.
     */
    private static void piece(VertexConsumer out, Dart d, double[] p, int u,
            double x, double y, double z, float dim, int light) {
        for (int axis = 0; axis < 3; axis++) {
            int one = (axis + 1) % 3, two = (axis + 2) % 3;
            double[] n = AXES[axis], a = AXES[one], b = AXES[two];
            // p[axis] lies along AXES[axis]: index 0 is length, 1 up, 2 side.
            double hn = p[axis] * d.texel / 2.0, ha = p[one] * d.texel / 2.0, hb = p[two] * d.texel / 2.0;
            // texels of skin covered by this face
            int wide = (int) Math.ceil(p[one]), tall = (int) Math.ceil(p[two]);
            for (int side = 0; side < 2; side++) {
                int sign = side == 0 ? -1 : 1;
                int shade = Math.round(255.0F * dim * SHADE[axis][side]);
                for (int corner = 0; corner < 4; corner++) {
                    // corner order reversed on the negative face so both wind outward
                    int k = sign > 0 ? corner : 3 - corner;
                    // Corners 0 to 3 are (-,-), (+,-), (+,+), (-,+) on the face's two axes.
                    int ca = (k == 1 || k == 2) ? 1 : -1, cb = k >= 2 ? 1 : -1;
                    out.addVertex((float) (x + n[0] * hn * sign + a[0] * ha * ca + b[0] * hb * cb),
                            (float) (y + n[1] * hn * sign + a[1] * ha * ca + b[1] * hb * cb),
                            (float) (z + n[2] * hn * sign + a[2] * ha * ca + b[2] * hb * cb))
                            .setColor(shade, shade, shade, 255)
                            .setUv(d.skin.getU((u + (ca > 0 ? wide : 0)) / 16.0f),
                                    d.skin.getV((d.v + (cb > 0 ? tall : 0)) / 16.0f))
                            .setLight(light)
                            .setNormal((float) (n[0] * sign), (float) (n[1] * sign), (float) (n[2] * sign));
                }
            }
        }
    }

    /**
     * The block light at a point, trilinear between the eight surrounding
     * block centres.
     */
    private static double light(ClientLevel level, double x, double y, double z) {
        // block centres sit at .5
        double fx = x - 0.5, fy = y - 0.5, fz = z - 0.5;
        // A point on a block's centre takes that block alone; halfway between two centres takes
        // half of each.
        int bx = (int) Math.floor(fx), by = (int) Math.floor(fy), bz = (int) Math.floor(fz);
        double tx = fx - bx, ty = fy - by, tz = fz - bz;
        double sum = 0.0;
        for (int c = 0; c < 8; c++) {
            int ax = c & 1, ay = (c >> 1) & 1, az = (c >> 2) & 1;
            double w = (ax == 1 ? tx : 1 - tx) * (ay == 1 ? ty : 1 - ty) * (az == 1 ? tz : 1 - tz);
            sum += w * level.getBrightness(LightLayer.BLOCK, POS.set(bx + ax, by + ay, bz + az));
        }
        return sum;
    }

    // ---- visitor: a small thing that comes to the light -----------------

    private static final double VISIT_OFF = 3.4; // how far in front of the eyes it comes to
    private static final double VISIT_STILL = 5.6; // when it stops approaching
    private static final double VISIT_GONE = 5.95; // when it turns away
    private static final double VISIT_HEARD = 1.8; // when its sound starts
    private static final double VISIT_BEAT = 1.3; // blocks swum per wag
    private static Dart visitor;
    private static double visitBegan;
    // position this tick and last, velocity, facing and the direction it leaves in
    private static final double[] visitAt = new double[3], visitWas = new double[3],
            visitPace = new double[3], visitHeads = new double[3], visitFlees = new double[3];
    // distance swum, this tick and last
    private static double visitSwum, visitSwumWas;
    private static final double STREAM = 0.26;

    /** Whether the light in front of the eyes is bright enough for the visitor. */
    static boolean lamp(Vec3 eyes, Vec3 look) {
        // The visitor needs block light of at least 6 at the point it comes to.
        return light(Minecraft.getInstance().level,
                eyes.x + look.x * VISIT_OFF, eyes.y + look.y * VISIT_OFF, eyes.z + look.z * VISIT_OFF)
                >= 6.0;
    }

    private static boolean visitHurried;
    private static double[] visitFrom;

    private static void visit(Vec3 eyes, Vec3 look, double t, boolean asked) {
        // The dart supplies only its look and phases; the visitor's place is held in visitAt.
        visitor = dart(eyes, 0.0, 0.0, 0.0);
        visitBegan = t;
        visitHurried = false;
        // Unasked, its side is back along the route's first leg; asked, it has
        // none and the view is used instead.
        DepthRoute r = DepthClient.route();
        visitFrom = null;
        if (!asked && r != null && DepthClient.routeShown()) {
            double l = Math.max(1e-6, Math.hypot(r.x(0) - r.x(1), r.z(0) - r.z(1)));
            visitFrom = new double[]{(r.x(0) - r.x(1)) / l, (r.z(0) - r.z(1)) / l};
        }
        // start it 45-80 degrees off her aim, to either side
        double turn = Math.toRadians(45.0 + 35.0 * random.nextDouble()) * (random.nextBoolean() ? 1 : -1);
        double c = Math.cos(turn), s = Math.sin(turn);
        double x = look.x * c - look.z * s, z = look.x * s + look.z * c;
        visitAt[0] = eyes.x + x * 11.0;
        visitAt[1] = eyes.y + look.y * 11.0 + 3.0 * (random.nextDouble() - 0.3);
        visitAt[2] = eyes.z + z * 11.0;
        for (int a = 0; a < 3; a++) {
            visitWas[a] = visitAt[a];
            visitFlees[a] = visitPace[a] = 0.0; // starts at rest
        }
        // first facing, back toward the swimmer
        visitHeads[0] = -x;
        visitHeads[1] = 0.0;
        visitHeads[2] = -z;
        visitSwum = visitSwumWas = 0.0;
    }

    /**
     * Moves the visitor one tick: first it hovers toward a point in front of
     * the eyes, then it swims off away from its side, and it is dropped once
     * far enough off.
     */
    static void swim(Vec3 eyes, Vec3 look, double t) {
        if (visitor == null) {
            return;
        }
        double tau = t - visitBegan;
        // Between VISIT_STILL and VISIT_GONE neither branch runs, so the wanted velocity stays
        // zero and the visitor brakes with tune 0.5.
        double wx = 0, wy = 0, wz = 0, tune = 0.5; // tune: how fast its velocity follows the wanted one
        if (tau < VISIT_STILL) {
            // drift about a point in front of the eyes
            double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
            double rx = -look.z / flat, rz = look.x / flat;
            double side = Math.sin(0.9 * tau + visitor.phaseA);
            double tx = eyes.x + look.x * VISIT_OFF + rx * side;
            double ty = eyes.y + look.y * VISIT_OFF - 0.3 + 0.3 * Math.sin(1.3 * tau + visitor.phaseB);
            double tz = eyes.z + look.z * VISIT_OFF + rz * side;
            // The wanted velocity is 1.8 times the offset to the drifting target. It is capped at
            // 4.6 times a pulsing 0.55 to 1, so between about 2.5 and 4.6 blocks a second.
            wx = 1.8 * (tx - visitAt[0]);
            wy = 1.8 * (ty - visitAt[1]);
            wz = 1.8 * (tz - visitAt[2]);
            // capped, with the cap pulsing
            double pace = Math.sqrt(wx * wx + wy * wy + wz * wz);
            double most = 4.6 * (0.55 + 0.45 * Math.abs(Math.sin(3.455751918948773 * tau + visitor.pulsePhase)));
            if (pace > most) {
                wx *= most / pace;
                wy *= most / pace;
                wz *= most / pace;
            }
            tune = 0.22;
        } else if (tau >= VISIT_GONE) {
            // swim off away from its side, turned a little to either hand
            if (visitFlees[0] == 0 && visitFlees[2] == 0) {
                double turn = Math.toRadians(25.0 + 25.0 * random.nextDouble()) * (random.nextBoolean() ? 1 : -1);
                double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
                double c = Math.cos(turn), s = Math.sin(turn);
                double fx = visitFrom != null ? visitFrom[0] : look.x / flat;
                double fz = visitFrom != null ? visitFrom[1] : look.z / flat;
                visitFlees[0] = -(fx * c - fz * s);
                visitFlees[1] = 0.3 * (random.nextDouble() - 0.5);
                visitFlees[2] = -(fx * s + fz * c);
            }
            wx = visitFlees[0] * 12.5;
            wy = visitFlees[1] * 12.5;
            wz = visitFlees[2] * 12.5;
            tune = 0.4;
        }
        visitSwumWas = visitSwum;
        double pace = 0.0;
        for (int a = 0; a < 3; a++) {
            visitWas[a] = visitAt[a];
            // Each tick, velocity closes a tune fraction of the gap to the wanted one, and
            // position moves by a twentieth of it.
            visitPace[a] += ((a == 0 ? wx : a == 1 ? wy : wz) - visitPace[a]) * tune;
            visitAt[a] += visitPace[a] / 20.0;
            pace += visitPace[a] * visitPace[a];
        }
        pace = Math.sqrt(pace);
        visitSwum += pace / 20.0;
        // Below 0.4 blocks a second the facing is held, so a visitor at rest keeps its last
        // heading.
        if (pace > 0.4) {
            // the facing eases toward the way it moves
            double l = 0.0;
            for (int a = 0; a < 3; a++) {
                visitHeads[a] += (visitPace[a] / pace - visitHeads[a]) * 0.45;
                l += visitHeads[a] * visitHeads[a];
            }
            l = Math.max(1e-6, Math.sqrt(l));
            for (int a = 0; a < 3; a++) {
                visitHeads[a] /= l;
            }
        }
        // dropped once it has turned away and is 30 blocks off
        if (tau > VISIT_GONE && eyes.distanceToSqr(visitAt[0], visitAt[1], visitAt[2]) > 30.0 * 30.0) {
            visitor = null;
        }
    }

    private static void visitor(ClientLevel level, VertexConsumer out, Vec3 cam, double t) {
        if (visitor == null) {
            return;
        }
        // interpolated between the last two ticks
        double k = t * 20.0 - Math.floor(t * 20.0);
        double swum = visitSwumWas + (visitSwum - visitSwumWas) * k;
        double pace = (visitSwum - visitSwumWas) * 20.0;
        body(level, out, visitor, cam,
                visitWas[0] + (visitAt[0] - visitWas[0]) * k - cam.x,
                visitWas[1] + (visitAt[1] - visitWas[1]) * k - cam.y,
                visitWas[2] + (visitAt[2] - visitWas[2]) * k - cam.z,
                visitHeads[0], visitHeads[1], visitHeads[2],
                Math.PI * 2.0 * (swum / VISIT_BEAT + 0.6 * (t - visitBegan)),
                // the sway grows with its pace
                0.3 + 0.7 * Math.min(1.0, pace / 6.0));
    }

    // ---- the current's strength -----------------------------------------

    /**
     * The current's strength over its life: smooth in and out, with a short
     * backflow after it has died down.
     */
    private static double flow(double tau) {
        // Once the main flow has died at 7.4, the backflow pulls the other way for 1.4 s. It is
        // deepest at tau 8.3 with -0.2, a stream speed of -0.052 before hush.
        double back = tau > 7.6 && tau < 9.0 ? Math.sin(Math.PI * (tau - 7.6) / 1.4) : 0.0;
        return DepthRenderer.smooth((tau - 0.8) / 2.4) * DepthRenderer.smooth((7.4 - tau) / 2.4) - 0.2 * back * back;
    }
}
