/*
 * Draws the animated lumps of hollow parts and heart nodes, each lump a block model scaled, turned
 * and placed on the part's surface. `begin` must run before any drawing in a pass: it sets the
 * shared output, the glow flag and the face shades, and looks up the block states once. `draw`
 * picks a routine by part kind and state; `lump` then writes only the lumps whose glow matches the
 * current pass. `wall`/`throat` and the static `tentacle` build lump arrays ahead of time, which
 * `draw` reads back through `PartsRenderer.Built`. The other routines rebuild their layout each
 * frame from a seeded `Random`, so shapes stay fixed while `now` animates them.
 */
package tremor.client.hollow.parts;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

import tremor.block.LairGripBlock;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.SurfacePath;

/**
 * Draws the animated lumps of hollow parts - walls, boils, knots, ears, traps and tentacles - and heart nodes, each as
 * small model blocks placed on the part's surface.
 */
final class EventLooks {
    /** Ticks a knot's captive takes to land, and the half-width of a tentacle's signal glow. */
    private static final double LANDS = 14, APART = 0.4;

    /**
     * Shared by every draw; each `lump` and `heart` pushes and pops, so the stack is back where it
     * started between lumps and nothing here is reentrant.
     */
    private static final PoseStack POSE = new PoseStack();
    /**
     * Reseeded to 42 before every `getQuads` call, so a model's random quad choice is the same
     * every frame.
     */
    private static final RandomSource RANDOM = RandomSource.create(42);
    /** Turns a lump's up axis onto each of the six sides. */
    private static final Quaternionf[] ONTO = new Quaternionf[6];

    static {
        // Rotates the unit up vector onto side `side`'s direction from `SurfacePath`, so a lump's
        // local Y becomes the height off that face.
        for (int side = 0; side < 6; side++) {
            ONTO[side] = new Quaternionf().rotationTo(0, 1, 0,
                    SurfacePath.DX[side], SurfacePath.DY[side], SurfacePath.DZ[side]);
        }
    }

    /**
     * Filled in by `begin` on first use: `flesh`, `lit` and `dim` are vein states that differ by
     * `PULSE`, and `dark` and `hot` are grip states. Only `lit` and `hot` count as glowing in
     * `lump`.
     */
    private static BlockState flesh, lit, dim, dark, hot;
    /**
     * Four teeth states, picked modulo 4 by `trap`.
     */
    private static final BlockState[] pale = new BlockState[4];

    // Where lumps go: the glow pass draws only the lit and hot lumps, the other pass only the rest.
    private static VertexConsumer out;
    /**
     * True during the glow pass; `lump` draws only `lit` and `hot` then, and only the other states
     * otherwise.
     */
    private static boolean glow;
    /**
     * Indexed by `Direction.get3DDataValue()`, so it needs at least six entries.
     */
    private static float[] shade;

    /**
     * Counts every quad written by `heart` and `lump`; nothing in this class resets it.
     */
    static int quads;

    private EventLooks() {}

    /**
     * The `lit` parameter hides the field, hence `EventLooks.lit` below. The lazy setup tests only
     * `flesh`, which works because all the states are assigned together in this block.
     */
    static void begin(VertexConsumer to, boolean lit, float[] shades) {
        out = to;
        glow = lit;
        shade = shades;
        if (flesh == null) {
            dim = TremorBlocks.LAIR_VEIN.get().defaultBlockState();
            EventLooks.lit = dim.setValue(LairVeinBlock.PULSE, 1);
            flesh = dim.setValue(LairVeinBlock.PULSE, 2);
            dark = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
            hot = dark.setValue(LairGripBlock.CRACK, 2);
            for (int i = 0; i < 4; i++) {
                pale[i] = TremorBlocks.DEPTH_TEETH.get(i).get().defaultBlockState();
            }
        }
    }

    /** Draws whatever the part is doing, and its tentacle if it has one. */
    static void draw(ClientLevel level, HollowPart part, PartsRenderer.Built built, double now, Vec3 cam) {
        // Kind 0 is a knot when `self` is set, a boil when it has a face, and otherwise draws no
        // body. Kind 1 needs prebuilt lumps, kinds 2 and 3 are ear and trap, and any other kind
        // gets only its tentacle.
        CompoundTag geom = part.geom();
        switch (part.kind()) {
            case 0 -> {
                if (geom.getBoolean("self")) {
                    knot(level, part, now, cam);
                } else if (geom.contains("face")) {
                    boil(level, part, now, cam);
                }
            }
            case 1 -> {
                if (built.lumps != null) {
                    wall(level, part, built, now, cam);
                }
            }
            case 2 -> ear(level, part, now, cam);
            case 3 -> trap(level, part, now, cam);
            default -> {
            }
        }
        // A tentacle needs a prebuilt chain, and is drawn when flagged in the geometry or when the
        // part's target is a wall part.
        if (built.chain != null && (geom.getBoolean("tentacle") || door(level, part))) {
            tentacle(level, part, built, now, cam);
        }
    }

    /**
     * False when the target id finds no entity, finds something that is not a `HollowPart`, or
     * finds a part of another kind.
     */
    static boolean door(ClientLevel level, HollowPart part) {
        return level.getEntity(part.geom().getInt("target")) instanceof HollowPart to
                && to.kind() == 1;
    }

    // ---------- the wall ----------

    /** A {@link #wall} with every lump kept, at normal size and full variation. */
    static float[][] throat(int[] cells, int way, long seed) {
        // `share` of 1 keeps every lump, since `nextDouble()` is always below 1. `even` false
        // gives the full stretch range of 0.4.
        return wall(cells, way, seed, false, 1, 1);
    }

    /**
     * Chunks of the wall, scattered across what the part covers. Each lump records its shortest way out of the covered
     * cells and how far that is, so opening the wall is just shrinking against that number.
     */
    static float[][] wall(int[] cells, int way, long seed, boolean even, double share, double size) {
        // `cells` holds x, y, z triples. `a` is the horizontal coordinate across the wall, which
        // is z when `way` runs along X and x otherwise; `b` is always y. Each (a, b) pair is
        // packed into one long, with `a` in the high half and `b` masked into the low half.
        boolean alongX = SurfacePath.DX[way] != 0;
        Set<Long> open = new HashSet<>();
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, low = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
        // A trailing part-triple is ignored. With no cells the bounds stay at their extremes, the
        // grid loops below never run, and the result is empty.
        for (int i = 0; i + 2 < cells.length; i += 3) {
            int a = alongX ? cells[i + 2] : cells[i];
            int b = cells[i + 1];
            open.add(((long) a << 32) ^ (b & 0xffffffffL));
            min = Math.min(min, a);
            max = Math.max(max, a);
            low = Math.min(low, b);
            top = Math.max(top, b);
        }
        Random random = new Random(seed ^ 0x54485254L);
        List<float[]> lumps = new ArrayList<>();
        final int[] da = {1, -1, 0, 0}, db = {0, 0, 1, -1};
        // Samples a 0.4 grid offset by 0.2, so a cell gets points at 0.2 and 0.6 on each axis,
        // about 6.25 per cell. Each point is jittered by up to ±0.13.
        for (double a = min + 0.2; a < max + 1; a += 0.4) {
            for (double b = low + 0.2; b < top + 1; b += 0.4) {
                double pa = a + (random.nextDouble() - 0.5) * 0.26;
                double pb = b + (random.nextDouble() - 0.5) * 0.26;
                int ca = (int) Math.floor(pa), cb = (int) Math.floor(pb);
                // Jitter can push a point into an uncovered cell; such points are dropped.
                if (!open.contains(((long) ca << 32) ^ (cb & 0xffffffffL))) {
                    continue;
                }
                // Shortest way out of the covered cells in the four directions, and the point where it leaves them.
                double best = 99;
                double ra = pa, rb = pb;
                for (int e = 0; e < 4; e++) {
                    // `far` starts as the distance to this cell's edge in direction `e` and gains
                    // 1 for each further covered cell. Example: pa 3.3 in cell 3, cells 4 and 5
                    // covered, cell 6 not: far = 0.7 + 2 = 2.7, and the exit point ra is 6.0.
                    double far = da[e] > 0 ? ca + 1 - pa : da[e] < 0 ? pa - ca
                            : db[e] > 0 ? cb + 1 - pb : pb - cb;
                    int k = 1;
                    while (open.contains(((long) (ca + k * da[e]) << 32) ^ ((cb + k * db[e]) & 0xffffffffL))) {
                        far += 1;
                        k++;
                    }
                    if (far < best) {
                        best = far;
                        ra = pa + da[e] * far;
                        rb = pb + db[e] * far;
                    }
                }
                // Size, stretch, turn and tone of the lump; an even wall varies less in stretch.
                float wide = even ? 0.12f : 0.4f;
                // Layout: 0–1 position; 2–3 exit point; 4 distance out; 5 size (0.5 to 0.74 times
                // `size`); 6–8 stretch per axis, centred on 1; 9 yaw; 10 tilt within ±0.55; 11
                // phase; 12 offset off the wall plane within ±0.11; 13 tone in [0, 1).
                float[] lump = {(float) pa, (float) pb, (float) ra, (float) rb, (float) best,
                        (float) (size * (0.5 + 0.24 * random.nextDouble())), 1 - wide / 2 + wide * random.nextFloat(),
                        1 - wide / 2 + wide * random.nextFloat(), 1 - wide / 2 + wide * random.nextFloat(),
                        random.nextFloat() * 6.283f, (random.nextFloat() - 0.5f) * 1.1f, random.nextFloat() * 6.283f,
                        (random.nextFloat() - 0.5f) * 0.22f, random.nextFloat()};
                // Keep the given share of the lumps, but always those close to the edge.
                if (random.nextDouble() < share || best < 0.3) {
                    lumps.add(lump);
                }
            }
        }
        return lumps.toArray(new float[0][]);
    }

    private static void wall(ClientLevel level, HollowPart part, PartsRenderer.Built built, double now, Vec3 cam) {
        CompoundTag geom = part.geom();
        // `way` must pick the same axis here as when the lumps were built, or `a` and `across`
        // would refer to different coordinates.
        boolean alongX = SurfacePath.DX[geom.getInt("way")] != 0;
        boolean squeeze = geom.getBoolean("throat");
        boolean veil = geom.getBoolean("veil");
        double ticks = part.openTicks(now);
        // Opening runs over 30 ticks; negative ticks mean still shut.
        double open = ticks < 0 ? 0 : Math.min(1, ticks / 30);
        // A throat opens from its edges inward by each lump's distance out; other walls open outward from the middle.
        double front = squeeze ? (1 - open) * (built.reach + 0.5) : open * (built.span + 0.5);
        double middle = alongX ? part.getX() : part.getZ();
        double across = alongX ? part.getZ() : part.getX();
        int light = light(level, part.getX(), part.getY(), part.getZ());
        for (float[] l : built.lumps) {
            // Distance from the part's centre within the wall plane; it drives non-throat opening
            // and the ripple.
            double far = Math.hypot(l[0] - across, l[1] - part.getY());
            double shut = squeeze ? smooth((front - l[4] + 0.25) / 0.5) : 1 - smooth((front - far + 0.25) / 0.5);
            // Lumps close to the edge never open all the way.
            shut = Math.max(shut, l[4] < 0.35 ? 0.62 - l[4] : 0);
            // Drops lumps too small to show before doing any transform work.
            if (shut < 0.02) {
                continue;
            }
            // A throat pulls its lumps out toward the edge as it opens.
            double at = squeeze ? shut : 1;
            // At `at` 1 the lump sits at its own spot; as a throat's `shut` falls it slides toward
            // its exit point.
            double a = l[2] + (l[0] - l[2]) * at, b = l[3] + (l[1] - l[3]) * at;
            // A slow 5% swell for every lump, plus a 6% ripple that runs outward by distance and
            // fades as the wall opens.
            double size = l[5] * (squeeze ? 0.3 + 0.7 * shut : shut) * (1 + 0.05 * Math.sin(now / 30 + l[11])
                    + 0.06 * (1 - open) * Math.sin(now / 9 - 3 * (squeeze ? l[4] : far) + l[11]));
            // The wall's plane sits at the part's centre on the `way` axis, with each lump's small
            // stored offset off that plane.
            double along = middle + l[12];
            // Lumps that are giving way, and a few at random, are dark.
            BlockState state = (l[13] >= 0.86 || (open > 0 && shut < 0.7))
                    ? dark : (veil ? (l[13] < 0.5 ? dim : dark) : (l[13] < 0.6 ? flesh : dim));
            // Maps (a, along) back onto world x and z by the wall's axis.
            lump(state, (alongX ? along : a) - cam.x, b - cam.y, (alongX ? a : along) - cam.z,
                    1, 0, 0, 0, size * l[6], size * l[7], size * l[8],
                    l[9] + 0.1f * (float) Math.sin(now / 40 + l[11]), l[10], light);
        }
    }

    // ---------- boil ----------

    private static void boil(ClientLevel level, HollowPart part, double now, Vec3 cam) {
        CompoundTag geom = part.geom();
        // The lumps sit on the side taken from the stored face; `size` defaults to 1.
        int side = SurfacePath.side(geom.getLong("face"));
        double scale = geom.contains("size") ? geom.getDouble("size") : 1;
        // The burst runs for 10 ticks after the part goes; once it is complete nothing is drawn.
        double burst = part.gone() ? Math.min(1, part.sinceGone(now) / 10) : 0;
        if (burst >= 1) {
            return;
        }
        // Beats every 26 ticks, shifted 7 ticks per id so neighbouring boils don't pulse together.
        // `thump` rises over 3 ticks to 1, then decays with a 6-tick constant; at beat 9 it is e⁻¹
        // ≈ 0.37.
        double beat = (now + part.getId() * 7) % 26, thump = beat < 3 ? beat / 3 : Math.exp(-(beat - 3) / 6);
        // `flinch` runs 0→1 over 7 ticks after a hit; 2 means no flinch. Growth dips to at least
        // 0.9 while flinching. During a burst it scales by (1 + 0.5b)(1 − b²), e.g. 0.94 at b 0.5
        // and 0 at b 1.
        double flinch = part.hits() > 0 ? part.sinceHit(now) / 7.0 : 2;
        double grown = (flinch < 1 ? 1 - 0.3 * Math.sin(Math.PI * flinch) * (1 - flinch) : 1)
                * (1 + 0.5 * burst) * (1 - burst * burst);
        double px = part.getX(), py = part.getY(), pz = part.getZ();
        // Seeded from the part, so layout is identical each frame. The order of random calls below
        // must stay fixed, as each call shifts all later values.
        Random random = new Random(geom.getLong("seed") ^ 0x424f494cL);
        int light = light(level, px + 0.3 * SurfacePath.DX[side], py + 0.3 * SurfacePath.DY[side],
                pz + 0.3 * SurfacePath.DZ[side]);
        // Five or six lumps around the ring.
        int count = 5 + random.nextInt(2);
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * (i + 0.7 * (random.nextDouble() - 0.5)) / count;
            double r = (0.15 + 0.05 * random.nextDouble()) * scale * (1 + 1.6 * burst);
            double size = (0.17 + 0.08 * random.nextDouble()) * scale * grown * (1 + 0.06 * Math.sin(now / 23 + i * 2.3));
            float lean = (random.nextFloat() - 0.5f) * 0.9f;
            float spin = random.nextFloat() * 6.283f;
            // One lump turns lit per hit taken, and all turn lit while bursting.
            BlockState state = i < part.hits() || burst > 0 ? lit
                    : (i % 3 == 0 ? dark : i % 3 == 1 ? dim : flesh);
            lump(state, px - cam.x, py - cam.y, pz - cam.z, side,
                    r * Math.cos(a), 0.4 * size, r * Math.sin(a), size, size, size, spin, lean, light);
        }
        // The core swells by up to 14% on the thump. It is always `hot` or `lit`, so it shows only
        // in the glow pass.
        double core = 0.21 * scale * grown * (1 + 0.14 * thump);
        lump(thump > 0.3 || part.hits() > 0 ? hot : lit, px - cam.x, py - cam.y, pz - cam.z, side,
                0, 0.55 * core, 0, core, core, core,
                random.nextFloat() * 6.283f + 0.05f * (float) Math.sin(now / 31), 0.3f, light);
    }

    // ---------- tentacle ----------

    /**
     * The tentacle's lumps along the given line, growing from {@code thin} to {@code thick}, with a bend around the
     * heart added at the end when it lies on another axis.
     */
    static float[][] tentacle(long[] faces, double[] line, CompoundTag geom, long seed,
                              double thin, double thick) {
        // `line` is a flat x, y, z point list and `faces` gives segment sides. `front` is the side
        // of the last face and `over` is the heart's side.
        Random random = new Random(seed ^ 0x54454e54L);
        int n = line.length / 3;
        int front = SurfacePath.side(faces[faces.length - 1]), over = geom.getInt("over");
        boolean holds = geom.contains("heart");
        // Two extra points bend the end onto the heart when it faces a different axis than the line's end.
        double[] points = Arrays.copyOf(line, line.length + (holds && (over >> 1) != (front >> 1) ? 6 : 0));
        int[] sides = new int[points.length / 3 - 1];
        for (int i = 0; i < sides.length; i++) {
            // Segments beyond `faces` take `front` for the one leaving the line's last point and
            // `over` for the rest.
            sides[i] = i < faces.length ? SurfacePath.side(faces[i]) : i == n - 1 ? front : over;
        }
        if (points.length > line.length) {
            // The bend runs to the heart's corner between the two faces, then down onto the heart.
            BlockPos heart = BlockPos.of(geom.getLong("heart"));
            double[] middle = {heart.getX() + 0.5, heart.getY() + 0.5, heart.getZ() + 0.5};
            int[][] d = {SurfacePath.DX, SurfacePath.DY, SurfacePath.DZ};
            double far = 0.05 + 0.3 * random.nextDouble();
            for (int a = 0; a < 3; a++) {
                // On the axis neither face points along, the bend keeps the line's offset from the heart.
                double along = d[a][front] == 0 && d[a][over] == 0 ? line[line.length - 3 + a] - middle[a] : 0;
                // The first bend point is the heart's edge between the two faces, half a block
                // along each. The second sits on the heart's `over` face, pulled back by `far`
                // (0.05 to 0.35) toward `front`, and keeps 70% of the sideways offset.
                points[line.length + a] = middle[a] + 0.5 * d[a][front] + 0.5 * d[a][over] + along;
                points[line.length + 3 + a] = middle[a] + 0.5 * d[a][over] - far * d[a][front] + 0.7 * along;
            }
        }
        // The total length lets thickness ramp from `thin` at the start to `thick` at the end.
        double total = SurfacePath.length(points);
        List<float[]> blocks = new ArrayList<>();
        // `s` is the arc position of the next lump. It starts at 0.3 times the size, so the first
        // lump doesn't sit exactly on the first point.
        double from = 0, s = 0.3 * (geom.contains("size") ? geom.getDouble("size") : 1);
        for (int i = 0; i < sides.length; i++) {
            double ax = points[3 * i], ay = points[3 * i + 1], az = points[3 * i + 2];
            double dx = points[3 * i + 3] - ax, dy = points[3 * i + 4] - ay, dz = points[3 * i + 5] - az;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A zero-length segment never enters this loop, because `s` is already at least
            // `from`, so there is no division by zero.
            while (s < from + length) {
                double t = (s - from) / length;
                // Example: thin 0.2, thick 0.5, halfway along: 0.35, then times 0.85 to 1.15.
                double size = (thin + (thick - thin) * s / total) * (0.85 + 0.3 * random.nextDouble());
                // Layout: 0–2 position; 3 side; 4–5 jitter of ±0.08 across the face; 6 size; 7
                // yaw; 8 tilt; 9 arc position; 10 phase; 11 tone.
                blocks.add(new float[]{(float) (ax + t * dx), (float) (ay + t * dy), (float) (az + t * dz),
                        sides[i], (float) ((random.nextDouble() - 0.5) * 0.16),
                        (float) ((random.nextDouble() - 0.5) * 0.16), (float) size, random.nextFloat() * 6.283f,
                        (random.nextFloat() - 0.5f) * 0.9f, (float) s, random.nextFloat() * 6.283f,
                        random.nextFloat()});
                // Steps 0.5 to 0.7 of the lump's size, so neighbouring lumps overlap.
                s += size * (0.5 + 0.2 * random.nextDouble());
            }
            from += length;
        }
        return blocks.toArray(new float[0][]);
    }

    private static void tentacle(ClientLevel level, HollowPart part, PartsRenderer.Built built, double now, Vec3 cam) {
        // When a non-trap part goes, a withering front starts 10 ticks later and moves 0.25 along
        // the arc per tick; −1 means no withering.
        double front = part.gone() && part.kind() != 3
                ? Math.max(0, part.sinceGone(now) - 10) / 20 * 5 : -1;
        double signal = PartsRenderer.signal(part, now);
        int light = light(level, part.getX(), part.getY(), part.getZ());
        for (float[] b : built.chain) {
            double size = b[6] * (1 + 0.04 * Math.sin(now / 30 + b[10]));
            // Lumps within 0.4 of the signal's arc position glow, so the signal reads as a moving
            // lit band.
            BlockState state = signal >= 0 && Math.abs(b[9] - signal) < APART ? lit
                    : (b[11] < 0.15 ? dark : b[11] < 0.45 ? dim : flesh);
            if (front >= 0 && b[9] <= front + 0.35) {
                // Converts the distance behind the front into ticks (÷0.25) over 26, so a lump
                // shrinks away within 26 ticks of being passed. Example: front 3, lump at 2 gives
                // 0.154, so size ×0.94. Lumps up to 0.35 ahead glow and grow 8%.
                double behind = (front - b[9]) / 5 * 20 / 26;
                state = behind < 0 ? lit : dark;
                size *= behind < 0 ? 1.08 : 1 - smooth(behind);
            }
            // Each lump stands on its own stored side, raised by 0.4 of its size.
            lump(state, b[0] - cam.x, b[1] - cam.y, b[2] - cam.z, (int) b[3],
                    b[4], 0.4 * size, b[5], size, size, size, b[7], b[8], light);
        }
    }

    // ---------- knot ----------

    /**
     * A ring of lips on the part's face that breathes while it waits; once the part is gone it widens, lets something
     * fall to the block below and then slackens.
     */
    private static void knot(ClientLevel level, HollowPart part, double now, Vec3 cam) {
        CompoundTag geom = part.geom();
        int side = SurfacePath.side(geom.getLong("face"));
        double px = part.getX(), py = part.getY(), pz = part.getZ();
        // Ticks since the part went, or −1 while it is still there.
        double gone = part.gone() ? part.sinceGone(now) : -1;
        Random random = new Random(geom.getLong("seed") ^ 0x4b4e4f54L);
        int light = light(level, px + 0.3 * SurfacePath.DX[side], py + 0.3 * SurfacePath.DY[side],
                pz + 0.3 * SurfacePath.DZ[side]);
        // The ring widens as the part goes and slackens only after the captive has landed.
        double wide = gone < 0 ? 0 : smooth(gone / 10);
        // Slack starts only 10 + `LANDS` = 24 ticks after going, once the captive has landed, and
        // takes 50 ticks.
        double slack = gone < 0 ? 0 : smooth((gone - 10 - LANDS) / 50);
        double ring = 0.14 + 0.07 * (0.5 + 0.5 * Math.sin(now / 34 + part.getId()));
        // The breathing radius of 0.14 to 0.21 widens to 0.34, then eases back by 0.05; fully
        // slack it ends at 0.29.
        ring += (0.34 - ring) * wide - 0.05 * slack;
        int lips = 7;
        for (int i = 0; i < lips; i++) {
            double a = 2 * Math.PI * (i + 0.5 * (random.nextDouble() - 0.5)) / lips;
            double size = 0.21 + 0.09 * random.nextDouble();
            float lean = (random.nextFloat() - 0.5f) * 0.7f;
            double breath = 1 + 0.07 * Math.sin(now / 22 + i * 1.9);
            double up = 0.06 + 0.04 * random.nextDouble();
            // Lips glow from the moment the part goes until slack reaches 0.05; past half slack
            // they turn dark and dim.
            BlockState state = (gone >= 0 && slack < 0.05) ? lit
                    : slack > 0.5 ? (i % 2 == 0 ? dark : dim) : (i % 3 == 0 ? dim : flesh);
            size *= breath * (1 - 0.35 * slack);
            // Lips are long along local x, and their yaw follows each lip's angle around the ring.
            lump(state, px - cam.x, py - cam.y, pz - cam.z, side,
                    ring * Math.cos(a), up, ring * Math.sin(a), size * 1.3, size * 0.8, size,
                    (float) -(a + Math.PI / 2) + 0.3f * lean, lean, light);
        }
        // Five outer lumps at 0.36 to 0.46 out; being dim or dark, they show only in the non-glow
        // pass.
        for (int i = 0; i < 5; i++) {
            double a = random.nextDouble() * 6.283, r = 0.36 + 0.1 * random.nextDouble();
            double size = 0.12 + 0.07 * random.nextDouble();
            lump(i % 2 == 0 ? dim : dark, px - cam.x, py - cam.y, pz - cam.z, side,
                    r * Math.cos(a), 0.03, r * Math.sin(a), size * 1.2,
                    size * 0.7 * (1 + 0.08 * Math.sin(now / 26 + i)), size,
                    random.nextFloat() * 6.283f, (random.nextFloat() - 0.5f) * 0.6f, light);
        }
        // The captive appears only after the part has gone and only when a block below is stored.
        if (gone < 0 || !geom.contains("under")) {
            return;
        }
        // The captive is pushed out of the knot, falls onto the block below, sinks in and shrinks away.
        BlockPos under = BlockPos.of(geom.getLong("under"));
        // `t` counts from the end of the 10-tick push. Below 0 the clamp holds `u` at 0, so the
        // captive waits at the pushed-out point.
        double t = gone - 10;
        double pushed = 0.45 * smooth(gone / 10);
        double sx = px + SurfacePath.DX[side] * pushed, sy = py + SurfacePath.DY[side] * pushed,
                sz = pz + SurfacePath.DZ[side] * pushed;
        double lx = under.getX() + 0.5, ly = under.getY() + 0.21, lz = under.getZ() + 0.5;
        // The fall lasts `LANDS` ticks to 0.21 above the target block's base. Horizontal motion is
        // eased, and the height follows u² so it speeds up like a drop.
        double u = Math.max(0, Math.min(1, t / LANDS)), landed = Math.max(0, t - LANDS);
        double x = sx + (lx - sx) * smooth(u), z = sz + (lz - sz) * smooth(u);
        double y = sy + (ly - sy) * u * u - 0.32 * smooth(landed / 6);
        // The captive grows in over 6 ticks and shrinks 2 to 8 ticks after landing. Example: gone
        // 30 gives landed 6, a full 0.32 sink, and top = 1 − smooth(4/6) ≈ 0.26.
        double top = smooth(gone / 6) * (1 - smooth((landed - 2) / 6));
        if (top < 0.02) {
            return;
        }
        // Turns 0.3 radians per tick as it falls; the two side lumps sit 0.22 out perpendicular to
        // this heading.
        double heading = 0.3 * t + part.getId();
        double size = 0.46 * top * (1 + 0.06 * Math.sin(now * 1.4));
        int at = light(level, x, y + 0.3, z);
        lump(lit, x - cam.x, y - cam.y, z - cam.z, 1, 0, 0, 0, size, 0.42 * top, size * 1.15,
                (float) (Math.PI / 2 - heading), 0.25f, at);
        for (int i = -1; i <= 1; i += 2) {
            lump(i < 0 ? dim : flesh, x - cam.x, y - cam.y, z - cam.z, 1,
                    -Math.sin(heading) * i * 0.22, -0.08, Math.cos(heading) * i * 0.22,
                    0.27 * top, 0.24 * top, 0.32 * top, (float) (Math.PI / 2 - heading) + i * 0.5f, 0.1f * i, at);
        }
    }

    // ---------- ear ----------

    /** A base of four lumps with four stalks that lean toward a nearby player, shiver when hit and wilt when gone. */
    private static void ear(ClientLevel level, HollowPart part, double now, Vec3 cam) {
        double px = part.getX(), py = part.getY(), pz = part.getZ();
        // Wilting takes 24 ticks; `heard` is ticks since the last hit, or a huge value when there
        // is none.
        double dead = part.gone() ? smooth(part.sinceGone(now) / 24) : 0;
        double heard = part.since() ? part.sinceHit(now) : 1e9;
        // A damped sine lasting 34 ticks; the tips glow for 30 ticks after a hit, but only while
        // not wilting at all.
        double shiver = heard < 34 ? Math.sin(heard * 1.9) * Math.exp(-heard / 12) : 0;
        boolean lights = heard < 30 && dead == 0;
        Random random = new Random(part.geom().getLong("seed") ^ 0x454152L);
        int light = light(level, px, py + 0.5, pz);
        double x = px - cam.x, y = py - cam.y, z = pz - cam.z;
        for (int i = 0; i < 4; i++) {
            double a = 2 * Math.PI * (i + 0.6 * (random.nextDouble() - 0.5)) / 4;
            double r = 0.09 + 0.05 * random.nextDouble();
            double size = (0.15 + 0.05 * random.nextDouble()) * (1 - 0.2 * dead)
                    * (1 + 0.04 * Math.sin(now / 28 + i * 2.3));
            lump(i % 2 == 0 ? dark : dim, x, y, z, 1, r * Math.cos(a), 0.32 * size, r * Math.sin(a),
                    size, size, size, random.nextFloat() * 6.283f, (random.nextFloat() - 0.5f) * 0.7f, light);
        }
        LocalPlayer player = Minecraft.getInstance().player;
        double tx = 0, tz = 0;
        if (player != null) {
            double dx = player.getX() - px, dz = player.getZ() - pz;
            // The 0.3 floor avoids dividing by zero when the player stands on the part. Pull is
            // 0.2 within 3 blocks and 0 beyond 7; at 5 blocks smooth(0.5) gives 0.1.
            double far = Math.max(0.3, Math.hypot(dx, dz));
            double pull = 0.2 * smooth((7 - far) / 4);
            tx = dx / far * pull;
            tz = dz / far * pull;
        }
        for (int f = 0; f < 4; f++) {
            double a = 2 * Math.PI * (f + 0.7 * (random.nextDouble() - 0.5)) / 4;
            double r = 0.08 + 0.06 * random.nextDouble();
            double spread = 0.18 + 0.2 * random.nextDouble();
            double rest = 0.7 + 0.35 * random.nextDouble();
            double tall = rest * (1 - 0.7 * dead);
            double sway = 0.05 * Math.sin(now / (17 + 3 * f) + f * 1.7);
            double own = random.nextDouble() * 6.283;
            int k = 0;
            double t = 0;
            // Lumps up the stalk, spaced by their size along the curve.
            while (t <= 1) {
                double bend = t * t;
                double grown = (0.115 - 0.05 * t) * (0.9 + 0.2 * random.nextDouble());
                double off = r + spread * (bend + dead * t) + 0.09 * shiver * bend * Math.sin(own + 5 * f);
                double size = grown * (1 - 0.3 * dead);
                boolean tip = t > 0.86;
                // Tips glow after a hit; a stalk more than half wilted is all dark; otherwise tips
                // are flesh and lower lumps alternate dim and flesh.
                lump(tip && lights ? lit : dead > 0.5 ? dark : tip ? flesh : k % 2 == 0 ? dim : flesh, x, y, z, 1,
                        off * Math.cos(a) + bend * (tx + sway * Math.cos(own)), 0.1 + tall * t,
                        off * Math.sin(a) + bend * (tz + sway * Math.sin(own)), size, size, size,
                        random.nextFloat() * 6.283f + (float) sway, (random.nextFloat() - 0.5f) * 0.6f, light);
                t += 0.55 * grown / Math.hypot(rest, 2 * t * spread);
                k++;
            }
        }
    }

    // ---------- trap ----------

    /** How far the trap's mouth is turned, from the part's seed. */
    static double mouthTurn(long seed) {
        // Gives a turn in [0, π), from its own seed mix so it doesn't disturb the trap's other
        // random draws.
        return new Random(seed ^ 0x4d4f5554L).nextDouble() * Math.PI;
    }

    private static void trap(ClientLevel level, HollowPart part, double now, Vec3 cam) {
        long face = part.geom().getLong("face");
        long seed = part.geom().getLong("seed");
        // Centred on the face's block and one block above its y.
        double px = SurfacePath.x(face) + 0.5, py = SurfacePath.y(face) + 1, pz = SurfacePath.z(face) + 0.5;
        // The turn comes from the seed, so every client draws the mouth the same way.
        double turn = mouthTurn(seed), cos = Math.cos(turn), sin = Math.sin(turn);
        double shut = 0, dead = 0;
        boolean bit = false;
        if (part.gone()) {
            double t = part.sinceGone(now);
            // After going, the jaws shut in 2 ticks with a fading bounce of up to 0.3 that lasts
            // 60 ticks, then go dead over the next 60.
            shut = smooth(t / 2) - (t < 60 ? 0.3 * Math.abs(Math.sin(t * 0.45)) * (1 - t / 60) : 0);
            dead = smooth((t - 60) / 60);
        } else if (part.since()) {
            double t = part.sinceHit(now);
            // After a hit, the jaws shut in 2 ticks, glow for 8, and reopen over 20 ticks from
            // tick 38.
            shut = smooth(t / 2) * (1 - smooth((t - 38) / 20));
            bit = t < 8;
        }
        Random random = new Random(seed ^ 0x54524150L);
        int light = light(level, px, py + 0.5, pz);
        // Two jaws of four lumps; `t` spans about ±1.1. The jaws are at least 0.285 apart open and
        // 0.085 shut, and taper by 1 − 0.25t² toward the ends.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 4; i++) {
                double t = (i - 1.5 + 0.3 * (random.nextDouble() - 0.5)) / 1.5;
                double along = 0.3 * t;
                double size = (0.19 + 0.04 * random.nextDouble()) * (1 + 0.04 * Math.sin(now / 26 + i * 2.1 + side))
                        * (1 - 0.15 * dead);
                double off = side * (0.085 + 0.2 * (1 - shut) + 0.03 * random.nextDouble()) * (1 - 0.25 * t * t);
                double top = 0.05 + 0.02 * random.nextDouble() + 0.07 * shut * (1 - dead);
                float lean = (random.nextFloat() - 0.5f) * 0.25f;
                BlockState state = dead > 0.5 ? dark : bit ? lit : ((i + side) % 2 == 0 ? flesh : dim);
                // Jaw-local (along, off) is rotated by `turn` into x and z.
                lump(state, px - cam.x, py - cam.y, pz - cam.z, 1,
                        along * cos - off * sin, top - size / 2, along * sin + off * cos, size, size, size,
                        (float) -turn + lean, (float) (side * 0.25 * shut) + lean, light);
                // Three teeth per jaw sit on the inner edge of each lump. Teeth states are never
                // glowing, so they show only in the non-glow pass.
                if (i < 3) {
                    double tooth = 0.1 * (1 - 0.5 * dead);
                    double ta = along + 0.1, to = off - side * (size / 2 - 0.02);
                    lump(pale[(i + (side + 1) / 2) % 4], px - cam.x, py - cam.y, pz - cam.z, 1,
                            ta * cos - to * sin, top + 0.03 - tooth / 2 - 0.05 * dead, ta * sin + to * cos,
                            tooth, tooth, tooth, (float) -turn + 2 * lean, (float) (-side * 0.5), light);
                }
            }
        }
    }

    // ---------- heart node ----------

    /** Draws the uncovered faces of a heart node block at full brightness. */
    static void heart(ClientLevel level, BlockPos at, Vec3 cam) {
        BlockState state = level.getBlockState(at);
        // Positions that no longer hold a heart node draw nothing.
        if (!state.is(TremorBlocks.HEART_NODE.get())) {
            return;
        }
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        POSE.pushPose();
        POSE.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
        PoseStack.Pose last = POSE.last();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        for (Direction side : Direction.values()) {
            // Skips faces hidden by a solid neighbour.
            if (level.getBlockState(next.setWithOffset(at, side)).isSolidRender(level, next)) {
                continue;
            }
            RANDOM.setSeed(42L);
            float tone = shade[side.get3DDataValue()];
            // Only face-culled quads are drawn here, not the unculled list. Unlike `lump`, there
            // is no glow check, so the faces go to whichever output `begin` set.
            for (BakedQuad quad : model.getQuads(state, side, RANDOM, ModelData.EMPTY, null)) {
                out.putBulkData(last, quad, tone, tone, tone, 1, 0xF000F0, OverlayTexture.NO_OVERLAY);
                quads++;
            }
        }
        POSE.popPose();
    }

    // ---------- shared ----------

    /**
     * A model block placed as a lump on one side of a part, drawn only in the pass that matches whether it glows.
     */
    private static void lump(BlockState state, double x, double y, double z, int side, double lx, double ly, double lz,
                             double w, double h, double l, float yaw, float tilt, int light) {
        // Keeps a lump only in the pass matching its glow, and drops any lump with an axis under
        // 0.02.
        if (((state == lit || state == hot) != glow) || w < 0.02 || h < 0.02 || l < 0.02) {
            return;
        }
        POSE.pushPose();
        // Moves to the part, turns up onto the side, offsets in that side's frame, yaws, tilts and
        // scales. The last translate centres the unit model so turning and scaling happen about
        // its middle.
        POSE.translate(x, y, z);
        POSE.mulPose(ONTO[side]);
        POSE.translate(lx, ly, lz);
        POSE.mulPose(Axis.YP.rotation(yaw));
        POSE.mulPose(Axis.XP.rotation(tilt));
        POSE.scale((float) w, (float) h, (float) l);
        POSE.translate(-0.5, -0.5, -0.5);
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        PoseStack.Pose last = POSE.last();
        // Indices 0–5 are the six culled faces and 6 the unculled quads; glowing lumps and
        // unculled quads get full tone, and others never drop below 55%.
        for (int f = 0; f <= 6; f++) {
            RANDOM.setSeed(42L);
            float tone = glow ? 1 : (f == 6 ? 1 : 0.55f + 0.45f * shade[f]);
            for (BakedQuad quad : model.getQuads(state, f < 6 ? Direction.from3DDataValue(f) : null,
                    RANDOM, ModelData.EMPTY, null)) {
                // The glow pass uses one fixed light value; other lumps take the light sampled for
                // their part.
                out.putBulkData(last, quad, tone, tone, tone, 1, glow ? 0xF000F0 : light, OverlayTexture.NO_OVERLAY);
                quads++;
            }
        }
        POSE.popPose();
    }

    /** The packed light at a point, with block light raised to at least 8. */
    private static int light(ClientLevel level, double x, double y, double z) {
        // Raising block light to at least 8 keeps lumps visible in dark places; sky light passes
        // through.
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
        return LightTexture.pack(Math.max(LightTexture.block(packed), 8), LightTexture.sky(packed));
    }

    static double smooth(double x) {
        // Clamps to [0, 1], then applies 3x² − 2x³: 0 → 0, 0.5 → 0.5, 1 → 1, with flat ends.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
}
