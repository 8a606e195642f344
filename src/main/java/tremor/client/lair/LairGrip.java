package tremor.client.lair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import tremor.block.LairGripBlock;
import tremor.block.TremorBlocks;
import tremor.core.lair.Grip;
import tremor.lair.MiniTremor;
import tremor.sound.TremorSounds;

/** The lair's grip: fingers of flesh around the heart, with their cracks, and how a torn-off finger ends — recoiling, withering or turning to stone. */
public final class LairGrip {
    /** Base lump count of a finger; each of its points adds three more. */
    static final int LUMPS = 5;
    /** Ticks a torn-off finger is drawn while it recoils. */
    private static final double RECOIL = 70;
    /** Ticks a torn-off finger is drawn while it withers. */
    private static final double WITHER = 130;
    /** Ticks after a withering finger went before its first piece falls. */
    private static final double FALL = 62;
    /** Ticks between one withering piece falling and the next, tip first. */
    private static final double NEXT_PIECE = 4;
    /** Fall acceleration, blocks per tick squared. */
    private static final double GRAVITY = 0.045;
    /** Blocks per tick a landed piece sinks into the floor. */
    private static final double SINK = 0.02;
    /** Ticks over which a dying finger's light dims. */
    private static final double DIM = 16;
    /** Ticks after a finger went before its root end starts turning to stone. */
    private static final double STONE_FROM = 6;
    /** Ticks the stone takes to spread from root to tip. */
    private static final double STONE_SPREAD = 30;
    /** Ticks a lump flickers through the dying materials before it settles on stone. */
    private static final double HUNT = 16;
    /** Ticks after a finger went to stone before its tip snaps off. */
    private static final double SNAP = 54;
    /** Share of a finger's length, from the root, beyond which the tip breaks off. */
    static final double TIP = 0.78;
    /** Materials a lump flickers through while it turns to stone. */
    private static final BlockState[] DYING = {
        TremorBlocks.LAIR_GRIP.get().defaultBlockState().setValue(LairGripBlock.CRACK, 3),
        Blocks.TUFF.defaultBlockState(),
        Blocks.DEEPSLATE.defaultBlockState(),
        Blocks.BLACKSTONE.defaultBlockState(),
        Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
        Blocks.ANDESITE.defaultBlockState(),
        TremorBlocks.OILED_STONE.get().defaultBlockState(),
        Blocks.STONE.defaultBlockState()};
    /** The dried skin drawn over withering flesh. */
    private static final BlockState DRIED = Blocks.DEAD_BRAIN_CORAL_BLOCK.defaultBlockState();
    /** Texels in a point's crack line. */
    private static final int TEXELS = 7;
    /** Size of one crack texel, in blocks. */
    private static final double TEXEL = 0.11;
    /** How far each texel of a crack line zigzags off the line. */
    private static final double ZIG = 0.07;
    /** Blocks the heart leans outward toward each torn-off finger. */
    private static final double SAG = 0.09;
    /** Blocks the heart sinks for each torn-off finger. */
    private static final double SAG_DOWN = 0.035;
    /** Ticks the heart takes to settle into its sag. */
    private static final double SAG_TICKS = 20;

    /** A cracking stage to draw over one lump, with that lump's pose. */
    private record Cracked(PoseStack.Pose pose, int stage) {}
    /**
     * Shared by every lair and finger drawn this frame. Each pose is copied because popPose reuses
     * the stack entry; drawCracking() empties the list.
     */
    private static final java.util.List<Cracked> CRACKED = new java.util.ArrayList<>();
    /**
     * The last cracking stage logged. It is shared by all fingers, so it logs only when the stage
     * changes.
     */
    private static int shownCracking;
    /** Ticks a crumbling finger's lumps are drawn. */
    private static final double CRUMBLE = 80;

    private LairGrip() {
    }

    /** Draws the cracking stages the lumps collected, fully lit, and forgets them. */
    static void drawCracking() {
        if (CRACKED.isEmpty()) {
            return;
        }
        var buffers = tremor.client.render.DeformationRenderer.buffers();
        var out = buffers.getBuffer(RenderType.cutout());
        for (var c : CRACKED) {
            ResonantSight.cracks(out, c.pose, c.stage, 0xF000F0);
        }
        // Ends only the cutout batch, so the cracks are flushed before the list is cleared.
        buffers.endBatch(RenderType.cutout());
        CRACKED.clear();
    }

    /** What this client keeps about each finger of one lair's grip. */
    static final class Held {
        /** The grip's fingers. */
        final java.util.List<Grip.Finger> fingers;
        /** Which fingers this client has seen standing — a finger never seen is not drawn torn. */
        final boolean[] seen;
        /** Which stone fingers have already played their snap sound. */
        final boolean[] snapped;
        /** When each finger went; NaN while it stands. */
        final double[] goneAt;
        /** How far each stone finger has been fed back to flesh, 0..1. */
        final double[] revive;
        /** When each finger's revive was last updated. */
        final double[] reviveAt;
        /** The stone each petrified finger turns to. */
        final BlockState[] stone;
        /** When each finger started crumbling; NaN until then. */
        final double[] crumbledAt;
        /** Each crumbling finger's lumps: x, y, z, size, height, yaw, tilt, drop start, floor, landed. */
        final double[][][] falling;

        /**
         * Every array is indexed by finger. NaN in goneAt and crumbledAt means not yet, and 0 in
         * reviveAt means never updated.
         */
        Held(java.util.List<Grip.Finger> fingers) {
            this.fingers = fingers;
            seen = new boolean[fingers.size()];
            snapped = new boolean[fingers.size()];
            goneAt = new double[fingers.size()];
            revive = new double[fingers.size()];
            reviveAt = new double[fingers.size()];
            stone = new BlockState[fingers.size()];
            crumbledAt = new double[fingers.size()];
            falling = new double[fingers.size()][][];
            java.util.Arrays.fill(goneAt, Double.NaN);
            java.util.Arrays.fill(crumbledAt, Double.NaN);
        }
    }

    static Held grip(tremor.client.lair.WorldLairClient.Known known) {
        if (known.grip == null) {
            // Built only the first time. Later changes to the shape, seed or more are not picked
            // up.
            known.grip = new Held(Grip.fingers(known.shape(), known.seed, known.more));
        }
        return known.grip;
    }

    /**
     * How far the heart sags toward its torn-off fingers, as an x, y, z
     * offset. Zero while every finger stands.
     */
    static double[] sag(tremor.client.lair.WorldLairClient.Known known, double now) {
        Held held = known.grip;
        double[] sag = new double[3];
        if (held == null) {
            return sag;
        }
        for (int f = 0; f < held.fingers.size(); f++) {
            if (Double.isNaN(held.goneAt[f])) {
                continue;
            }
            double s = smooth((now - held.goneAt[f]) / SAG_TICKS);
            int[] out = held.fingers.get(f).out();
            // With out components of ±1, the √2 makes the lean one SAG long. For out (1, 1) fully
            // settled that is about 0.064 in x and z, and 0.035 down.
            sag[0] += out[0] * SAG * s / Math.sqrt(2);
            sag[2] += out[1] * SAG * s / Math.sqrt(2);
            sag[1] -= SAG_DOWN * s;
        }
        return sag;
    }

    /** Draws a lair's grip while its heart is loaded and within 48 blocks of the camera. */
    static void draw(VertexConsumer out, Matrix4f m, ClientLevel level, tremor.client.lair.WorldLairClient.Known known, double now, Vec3 cam) {
        int[] heart = known.shape().heartAt;
        BlockPos at = new BlockPos(known.x + heart[0], known.y + heart[1], known.z + heart[2]);
        // Squared distance to the heart block's corner, compared with 48².
        if (!level.isLoaded(at) || cam.distanceToSqr(at.getX(), at.getY(), at.getZ()) > 48 * 48) {
            return;
        }
        Held held = grip(known);
        int[] world = { known.x + heart[0], known.y + heart[1], known.z + heart[2] };
        java.util.List<MiniTremor> menders = level.getEntitiesOfClass(MiniTremor.class, new AABB(at).inflate(4),
                mini -> mini.state() == 4);
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        PoseStack pose = new PoseStack();
        pose.mulPose(m);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int f = 0; f < held.fingers.size(); f++) {
            Grip.Finger finger = held.fingers.get(f);
            int n = finger.points().size();
            int[] looks = new int[n];
            boolean standing = !Grip.gone(known.gripState, f);
            for (int i = 0; i < n; i++) {
                // A torn finger draws every point as dark.
                looks[i] = standing ? Grip.look(known.gripState, f, i) : 3;
            }
            // Nothing is drawn for a finger whose root is not loaded.
            int[] foot = finger.points().get(n - 1);
            if (!level.isLoaded(cell.set(known.x + foot[0], known.y + foot[1], known.z + foot[2]))) {
                continue;
            }
            if (standing) {
                held.seen[f] = true;
                // Standing clears the time it went, so a finger that stands again starts its
                // ending afresh.
                held.goneAt[f] = Double.NaN;
            } else if (held.seen[f] && Double.isNaN(held.goneAt[f])) {
                // Set once, and only for a finger seen standing. An unseen torn finger keeps NaN.
                held.goneAt[f] = now;
            }
            tremor.config.TremorConfig.GripEnding ending = tremor.config.TremorConfig.CLIENT.gripEnding.get();
            // Petrifying follows the published crumble state; the other endings run on the time the finger went.
            if (ending == tremor.config.TremorConfig.GripEnding.PETRIFY) {
                if (standing) {
                    // Resets the petrify state so a finger that stands again petrifies afresh. Its
                    // chosen stone is kept.
                    held.snapped[f] = false;
                    held.revive[f] = 0;
                    held.crumbledAt[f] = Double.NaN;
                    held.falling[f] = null;
                    finger(out, pose, blocks, level, known, finger, world, looks, Double.NaN, false, now, cam, cell, menders);
                } else if (Grip.crumbled(known.gripState, f)) {
                    if (Double.isNaN(held.crumbledAt[f])) {
                        // A stone already chosen means this client drew the finger petrifying, so
                        // the crumble starts now. Otherwise the start is negative infinity, the
                        // crumble's age is infinite, and the finger is treated as long gone and
                        // draws nothing.
                        held.crumbledAt[f] = held.stone[f] != null ? now : Double.NEGATIVE_INFINITY;
                    }
                    crumbling(out, pose, blocks, level, known, held, f, world, now - held.crumbledAt[f], cam, cell);
                } else {
                    // A finger torn before this client ever saw it gets an age of a million ticks.
                    // It shows fully stone with the tip already down, and its snap sound stays
                    // silent because the age is past SNAP + 40.
                    petrified(out, pose, blocks, level, known, held, f, world, held.seen[f] ? now - held.goneAt[f] : 1e6, now, cam, cell);
                }
                continue;
            }
            if (!held.seen[f]) {
                continue;
            }
            double a = now - held.goneAt[f];
            boolean wither = ending == tremor.config.TremorConfig.GripEnding.WITHER;
            if (a >= 0 && !wither) {
                // Only the recoil ending leaves a wound. It is drawn before the cut-off below, so
                // the hole stays after the finger is gone.
                wound(out, pose, blocks, level, known, finger, a, now, cam, cell);
            }
            if (a >= (wither ? WITHER : RECOIL)) {
                continue;
            }
            finger(out, pose, blocks, level, known, finger, world, looks, a, wither, now, cam, cell, menders);
        }
    }

    /** One finger: whole and beating while {@code a} is NaN, otherwise {@code a} ticks after it was torn off. */
    private static void finger(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level, tremor.client.lair.WorldLairClient.Known known, Grip.Finger finger, int[] heart, int[] looks, double a, boolean wither, double now, Vec3 cam, BlockPos.MutableBlockPos cell, java.util.List<MiniTremor> menders) {
        int n = finger.points().size();
        // Three lumps per point on top of LUMPS, so 3 points give 14 lumps. lumps − 1 is at least
        // 5, never zero.
        int lumps = LUMPS + 3 * n;
        // The draw order from this generator fixes every lump's size, yaw and tilt, and
        // petrified() and falling() draw from the same seed in the same order so their lumps line
        // up with these. Adding, removing or reordering a draw here or there moves every later
        // lump.
        Random random = new Random(known.seed * 31L + finger.corner());
        BlockState flesh = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
        boolean whole = Double.isNaN(a);
        double beat = whole ? thump(known.sinceBeat(now)) : 0;
        double dim = !whole && wither ? smooth(a / DIM) : 0;
        double[] foot = finger.at(0, heart);
        // The last lit point carries the cracking stage.
        int lit = -1;
        for (int i = 0; i < n; i++) {
            if (looks[i] == 2) {
                lit = i;
            }
        }
        // Maps 0..6 cracks onto the game's 0..9 cracking stages with integer division: 1 gives 1,
        // 4 gives 6, 6 gives 9. Stage 0 records no cracking.
        int cracking = whole && lit >= 0 ? Grip.cracked(known.gripState, held(known, finger)) * 9 / 6 : 0;
        if (cracking != shownCracking && lit >= 0) {
            shownCracking = cracking;
            tremor.Tremor.LOGGER.info("Lair grip: a lit point cracked {} of {}, drawn at the game's cracking stage {}",
                    Grip.cracked(known.gripState, held(known, finger)), 6, cracking);
        }
        for (int k = 0; k < lumps; k++) {
            double t = (double) k / (lumps - 1);
            double size = Grip.thickness(t);
            size *= 0.88 + 0.24 * random.nextDouble();
            // The beat swells the whole finger a little.
            size *= 1 + 0.05 * beat;
            // Lumps at the middle of a dark point are pinched in.
            int point = Math.min(n - 1, (int) ((1 - t) * n));
            if (looks[point] == 3 && Math.abs(t - finger.pointT(point)) < 0.5 / n) {
                size *= 0.82;
            }
            float yaw = random.nextFloat() * 6.283F;
            float tilt = (random.nextFloat() - 0.5F) * 0.7F;
            if (wither && !whole) {
                withered(out, pose, blocks, level, finger, heart, foot, k, lumps, size, yaw, tilt, a, dim, cam, cell);
                continue;
            }
            double[] p = whole ? finger.at(t, heart) : recoil(finger, heart, foot, t, a);
            // Skips lumps sunk wholly below the foot.
            if (p[1] + size / 2 <= foot[1]) {
                continue;
            }
            lump(out, pose, blocks, flesh, p, size, size, yaw, tilt, light(level, p, cell), cam,
                    point == lit ? cracking : 0);
        }
        // Two flat lumps on each root; a torn finger's roots sink, and withering ones dry first.
        for (int[] r : finger.roots()) {
            for (int j = 0; j < 2; j++) {
                double[] p = {
                    known.x + r[0] + 0.3 + 0.4 * random.nextDouble(),
                    known.y + r[1] + 0.12,
                    known.z + r[2] + 0.3 + 0.4 * random.nextDouble()
                };
                double size = 0.55 + 0.2 * random.nextDouble();
                float yaw = random.nextFloat() * 6.283F;
                double dry = 0;
                if (!whole) {
                    // Withering roots sink 0.60 from FALL + 24 = 86 ticks; recoiling ones sink
                    // 0.70 from tick 14. Both take 40 ticks.
                    p[1] -= wither ? 0.60 * smooth((a - FALL - 24) / 40)
                            : 0.70 * smooth((a - 14) / 40);
                    // Dry reaches 1 at FALL, just as the first piece falls.
                    dry = wither ? smooth((a - FALL + 6) / 6) : 0;
                }
                int light = dimmed(light(level, p, cell), dim);
                // At full dryness the flesh shrinks 12% and the skin grows to 1.12, so the skin
                // covers it.
                double own = 1 - 0.12 * dry;
                double skin = 0.82 + 0.3 * dry;
                lump(out, pose, blocks, flesh, p, size * own, size * 0.4 * own, yaw, 0, light, cam);
                if (dry > 0) {
                    lump(out, pose, blocks, DRIED, p, size * skin, size * 0.4 * skin, yaw + 0.3F, 0, light, cam);
                }
            }
        }
        if (whole) {
            crack(out, pose, blocks, level, known, finger, heart, looks, cracking, now, cam, cell, menders);
        } else if (wither) {
            cracks(out, pose, blocks, level, finger, heart, foot, lumps, a, dim, cam, cell);
        }
    }

    /**
     * One finger turning to stone from the root up, {@code a} ticks after
     * it went; its tip breaks off and falls. A feeding mini tremor turns
     * it back to flesh and regrows the tip.
     */
    private static void petrified(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level,
            tremor.client.lair.WorldLairClient.Known known, Held held, int f, int[] heart, double a, double now,
            Vec3 cam, BlockPos.MutableBlockPos cell) {
        Grip.Finger finger = held.fingers.get(f);
        double r = fed(level, known, held, f, heart, now);
        int n = finger.points().size();
        int lumps = LUMPS + 3 * n;
        Random random = new Random(known.seed * 31L + finger.corner());
        BlockState flesh = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
        double[] foot = finger.at(0, heart);
        BlockState stone = held.stone[f];
        // Chosen the first time and kept. Its presence tells draw() this finger was drawn
        // petrifying.
        if (stone == null) {
            stone = TremorBlocks.OILED_STONE.get().defaultBlockState();
            held.stone[f] = stone;
        }
        // Flesh left on the finger darkens unless it is fed.
        double dim = smooth(a / DIM);
        int[] o = finger.out();
        double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
        for (int k = 0; k < lumps; k++) {
            double t = (double) k / (lumps - 1);
            double size = Grip.thickness(t) * (0.88 + 0.24 * random.nextDouble());
            int point = Math.min(n - 1, (int) ((1 - t) * n));
            // All points are pinched, matching a torn finger whose points are all dark.
            if (Math.abs(t - finger.pointT(point)) < 0.5 / n) {
                size *= 0.82;
            }
            float yaw = random.nextFloat() * 6.283F;
            float tilt = (random.nextFloat() - 0.5F) * 0.7F;
            double[] p = finger.at(t, heart);
            if (t > TIP && a > SNAP) {
                // The broken tip falls outward and comes to rest on the floor.
                double fall = a - SNAP;
                double top = p[1];
                p[0] += ox * 0.35 * Math.min(1, fall / 8);
                p[2] += oz * 0.35 * Math.min(1, fall / 8);
                double floor = surface(level, p, cell) + size * 0.42;
                // Falls by gravity until it rests 0.42 of its size above the floor: after 10
                // ticks, 2.25 blocks.
                p[1] = Math.max(floor, top - GRAVITY / 2 * fall * fall);
                tilt += (float) (Math.min(1, fall / 10) * 0.9);
            }
            // Feeding turns the finger below the tip back to flesh; otherwise it turns to stone.
            BlockState look = r <= 0 || t > TIP ? dying(k, a - STONE_FROM - STONE_SPREAD * t, flesh, stone, known.seed)
                    : dying(k, (r - 0.25 - 0.45 * (1 - t)) * 60, stone, flesh, known.seed);
            if (t > TIP && a > SNAP) {
                // Feeding sinks the fallen tip and regrows a new one in its place.
                p[1] -= 0.8 * smooth(r / 0.5);
                if (r > 0.10) {
                    double[] q = finger.at(t, heart);
                    double grown = size * smooth((r - 0.10) / 0.45);
                    lump(out, pose, blocks, flesh, q, grown, grown, yaw,
                            tilt - (float) ((t - TIP) * 0.9), dimmed(light(level, q, cell), dim * (1 - r)), cam);
                }
                if (p[1] + size / 2 < foot[1]) {
                    continue;
                }
            }
            int light = light(level, p, cell);
            // Only flesh dims; stone and flickering lumps take the plain light.
            lump(out, pose, blocks, look, p, size, size, yaw, tilt,
                    look == flesh ? dimmed(light, dim * (1 - r)) : light, cam);
        }
        int j = 0;
        for (int[] root : finger.roots()) {
            for (int i = 0; i < 2; i++, j++) {
                double[] p = {
                    known.x + root[0] + 0.3 + 0.4 * random.nextDouble(),
                    known.y + root[1] + 0.12,
                    known.z + root[2] + 0.3 + 0.4 * random.nextDouble()
                };
                double size = 0.55 + 0.2 * random.nextDouble();
                float yaw = random.nextFloat() * 6.283F;
                // j runs across all roots. Root lumps turn to stone from tick 2, 2 ticks apart,
                // and turn back only above r = 0.62 + j/30.
                BlockState look = r > 0 ? dying(100 + j, (r - 0.62) * 60 - 2 * j, stone, flesh, known.seed)
                        : dying(100 + j, a - 2 - 2 * j, flesh, stone, known.seed);
                int light = light(level, p, cell);
                lump(out, pose, blocks, look, p, size, size * 0.4, yaw, 0,
                        look == flesh ? dimmed(light, dim * (1 - r)) : light, cam);
            }
        }
        // The tip snaps off once, with a sound.
        if (a >= SNAP && a < SNAP + 40 && !held.snapped[f]) {
            held.snapped[f] = true;
            double[] tip = finger.at(1, heart);
            level.playLocalSound(tip[0], tip[1], tip[2], TremorSounds.CRACK.get(), SoundSource.HOSTILE, 1.3F, 0.8F, false);
        }
    }

    /** A stone finger crumbling, {@code a} ticks in: its lumps drop one after another and vanish into the floor. */
    private static void crumbling(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level,
            WorldLairClient.Known known, Held held, int f, int[] heart, double a, Vec3 cam,
            BlockPos.MutableBlockPos cell) {
        // A finger whose stone was never chosen was never drawn petrifying and has nothing to
        // crumble.
        if (a >= CRUMBLE || held.stone[f] == null) {
            return;
        }
        // The layout, floors included, is read once on the first crumbling frame and kept until
        // the finger stands again.
        if (held.falling[f] == null) {
            held.falling[f] = falling(level, known, held, f, heart, cell);
        }
        for (double[] l : held.falling[f]) {
            double y = fallen(l, a);
            double drop = Math.max(0, a - l[7]);
            if (Double.isNaN(y)) {
                continue;
            }
            double[] p = {l[0], y, l[2]};
            lump(out, pose, blocks, held.stone[f], p, l[3], l[4], (float) l[5],
                    (float) (l[6] + Math.min(1, drop / 10) * 0.9), light(level, p, cell), cam);
        }
    }

    /**
     * The lumps of a crumbling stone finger, laid out as they stood, with
     * the tip already fallen: x, y, z, size, height, yaw, tilt, the tick its
     * drop starts, the floor under it, and whether it has landed.
     */
    private static double[][] falling(ClientLevel level, WorldLairClient.Known known, Held held, int f, int[] heart,
            BlockPos.MutableBlockPos cell) {
        Grip.Finger finger = held.fingers.get(f);
        int n = finger.points().size();
        int lumps = LUMPS + 3 * n;
        Random random = new Random(known.seed * 31L + finger.corner());
        // Its own seed keeps the drop times from shifting the layout's draw order.
        Random late = new Random(known.seed * 53L + finger.corner());
        int[] o = finger.out();
        double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
        List<double[]> all = new ArrayList<>();
        for (int k = 0; k < lumps; k++) {
            double t = (double) k / (lumps - 1);
            double size = Grip.thickness(t) * (0.88 + 0.24 * random.nextDouble());
            int point = Math.min(n - 1, (int) ((1 - t) * n));
            if (Math.abs(t - finger.pointT(point)) < 0.5 / n) {
                size *= 0.82;
            }
            float yaw = random.nextFloat() * 6.283F;
            float tilt = (random.nextFloat() - 0.5F) * 0.7F;
            double[] p = finger.at(t, heart);
            if (t > TIP) {
                // The tip already lies on the floor where it fell.
                p[0] += ox * 0.35;
                p[2] += oz * 0.35;
                p[1] = surface(level, p, cell) + size * 0.42;
                tilt += 0.9F;
            }
            // Lumps drop root first; the tip goes last.
            all.add(new double[] {p[0], p[1], p[2], size, size, yaw, tilt,
                    t > TIP ? 1.2 * lumps + 4 * late.nextDouble() : 1.2 * k + 2 * late.nextDouble(),
                    t > TIP ? p[1] - size * 0.42 : surface(level, p, cell), 0});
        }
        for (int[] root : finger.roots()) {
            for (int i = 0; i < 2; i++) {
                double[] p = {
                    known.x + root[0] + 0.3 + 0.4 * random.nextDouble(),
                    known.y + root[1] + 0.12,
                    known.z + root[2] + 0.3 + 0.4 * random.nextDouble()
                };
                double size = 0.55 + 0.2 * random.nextDouble();
                all.add(new double[] {p[0], p[1], p[2], size, size * 0.4, random.nextFloat() * 6.283F, 0,
                        2 + 3 * late.nextDouble(), surface(level, p, cell), 0});
            }
        }
        return all.toArray(new double[0][]);
    }

    /** A crumbling lump's height {@code a} ticks in, or NaN once it has sunk below its floor. */
    private static double fallen(double[] l, double a) {
        double drop = a - l[7];
        if (drop <= 0) {
            return l[1];
        }
        double y = l[1] - GRAVITY / 2 * drop * drop;
        // The lump is gone once its bottom, y minus half its height, is more than 0.02 below its
        // floor. Dropping from a rest 1 block up with height 0.5, that takes about 5.9 ticks,
        // since 0.0225·drop² must exceed 0.77.
        return y - l[4] / 2 < l[8] - 0.02 ? Double.NaN : y;
    }

    /** Dust, and for every third lump a break sound, as each crumbling lump hits the floor. */
    static void tick(ClientLevel level, WorldLairClient.Known known, double now) {
        Held held = known.grip;
        if (held == null) {
            return;
        }
        for (int f = 0; f < held.fingers.size(); f++) {
            double[][] lumps = held.falling[f];
            BlockState stone = held.stone[f];
            if (lumps == null || stone == null) {
                continue;
            }
            for (int i = 0; i < lumps.length; i++) {
                double[] l = lumps[i];
                // A lump counts as landed the first tick fallen() reports it gone. l[9] keeps its
                // dust and sound from repeating. This uses the same clock as crumbling(), and does
                // nothing until draw has built the layout.
                if (l[9] != 0 || !Double.isNaN(fallen(l, now - held.crumbledAt[f]))) {
                    continue;
                }
                l[9] = 1;
                RandomSource r = level.random;
                for (int c = 0; c < 5; c++) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, stone),
                            l[0] + (r.nextDouble() - 0.5) * l[3], l[8] + 0.1, l[2] + (r.nextDouble() - 0.5) * l[3],
                            (r.nextDouble() - 0.5) * 0.15, 0.1 * r.nextDouble(), (r.nextDouble() - 0.5) * 0.15);
                }
                // A break sound only for lumps 0, 3, 6 and so on keeps the number of sounds down.
                if (i % 3 == 0) {
                    level.playLocalSound(l[0], l[8], l[2], stone.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                            0.45F, 0.85F + 0.3F * r.nextFloat(), false);
                }
            }
        }
    }

    /**
     * How far this stone finger has been fed back to flesh, 0..1. It grows
     * while a mini tremor feeds on it and no player stands by the heart,
     * and fades back otherwise.
     */
    private static double fed(ClientLevel level, WorldLairClient.Known known, Held held, int f, int[] heart, double now) {
        double[] mid = held.fingers.get(f).at(0.45, heart);
        MiniTremor feeder = null;
        for (MiniTremor m : level.getEntitiesOfClass(MiniTremor.class,
                new AABB(mid[0] - 2, mid[1] - 3, mid[2] - 2, mid[0] + 2, mid[1] + 2, mid[2] + 2),
                mini -> mini.state() == 5)) {
            feeder = m;
        }
        Player me = Minecraft.getInstance().player;
        double floor = known.y + known.shape().heart.y;
        // Here heart is the heart's world position. A player within 6 blocks of the heart block's
        // centre, between 2 below and 2.5 above its floor, keeps the target at 0.
        boolean here = me != null && Math.hypot(me.getX() - heart[0] - 0.5, me.getZ() - heart[2] - 0.5) <= 6
                && me.getY() - floor <= 2.5 && me.getY() > floor - 2;
        // Feeding from stateAge 10 to 70 maps the target from 0 to 1. Only the last feeder in the
        // list counts.
        double target = feeder != null && !here ? Math.max(0, Math.min(1, (feeder.stateAge() - 10) / 60.0)) : 0;
        double r = held.revive[f];
        // A reviveAt of 0 means not yet updated, so the first call moves nothing. After that, r
        // rises 1.5/60 per tick, reaching full in 40 ticks, and falls 1/40 per tick. Both
        // directions stop at the target.
        double dt = held.reviveAt[f] == 0 ? 0 : Math.max(0, now - held.reviveAt[f]);
        held.reviveAt[f] = now;
        r = target > r ? Math.min(target, r + dt * 1.5 / 60) : Math.max(target, r - dt / 40);
        held.revive[f] = r;
        return r;
    }

    /**
     * The look of lump {@code k}, {@code into} ticks into turning from
     * {@code flesh} to {@code stone}: it flickers through {@link #DYING},
     * slower and slower, before it settles.
     */
    private static BlockState dying(int k, double into, BlockState flesh, BlockState stone, long seed) {
        if (into < 0) {
            return flesh;
        }
        if (into >= HUNT) {
            return stone;
        }
        int step = 0;
        // The gaps between material changes grow as 1 + at²/40, about 1, 1.03, 1.10, 1.25 and 1.48
        // ticks, so the flicker slows down. Roughly nine changes fit before HUNT.
        for (double at = 0; at <= into; at += 1 + at * at / 40) {
            step++;
        }
        // floorMod stays non-negative for a negative seed. Since 5 and DYING's length 8 share no
        // factor, successive steps reach all eight materials.
        return DYING[Math.floorMod(seed * 7L + k * 13L + step * 5L, DYING.length)];
    }

    /** The height of the first solid floor at or below {@code p}, looking at most six blocks down. */
    private static double surface(ClientLevel level, double[] p, BlockPos.MutableBlockPos cell) {
        int x = (int) Math.floor(p[0]);
        int z = (int) Math.floor(p[2]);
        int y = (int) Math.floor(p[1]);
        // Returns the top of the first block with a collision shape. After six misses it returns
        // six below the start.
        for (int d = 0; d < 6; d++, y--) {
            cell.set(x, y - 1, z);
            if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) {
                return y;
            }
        }
        return y;
    }

    /**
     * Where a torn-off finger's lump at {@code t} is, {@code a} ticks after
     * it went: it shudders, opens outward, whips over and is drawn down
     * into the ground through its foot.
     */
    private static double[] recoil(Grip.Finger finger, int[] heart, double[] foot, double t, double a) {
        // From tick 18 to 66 the finger slides 1.25 of its length through its foot, more than all
        // of it. A lump with u < 0 sits 2.5·u below the foot.
        double u = t - 1.25 * smooth((a - 18) / 48);
        if (u < 0) {
            return new double[] {foot[0], foot[1] + u * 2.5, foot[2]};
        }
        double[] p = finger.at(u, heart);
        int[] o = finger.out();
        double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
        double shudder = 0.09 * smooth(a / 3) * (1 - smooth((a - 10) / 8));
        double s1 = Math.sin(a * 2.7 + u * 11);
        double s2 = Math.sin(a * 3.3 + u * 7 + 1.3);
        p[0] += ox * shudder * s1;
        p[2] += oz * shudder * s1;
        p[1] += 0.6 * shudder * s2;
        double open = smooth((a - 6) / 8) * Math.max(0, u - 0.5) / 0.5;
        p[0] += ox * 0.5 * open;
        p[2] += oz * 0.5 * open;
        p[1] += 0.3 * open;
        // Turn the finger about its foot, outward and over, with a small bounce.
        double whip = 1.1 * smooth((a - 12 - 3 * u) / 4)
                + 0.25 * Math.sin(Math.PI * smooth((a - 15 - 3 * u) / 8));
        double along = (p[0] - foot[0]) * ox + (p[2] - foot[2]) * oz;
        double up = p[1] - foot[1];
        double c = Math.cos(whip), s = Math.sin(whip);
        double turned = along * c + up * s;
        p[0] += (turned - along) * ox;
        p[2] += (turned - along) * oz;
        // Keeps each turned lump at least 0.1 above the foot.
        p[1] = foot[1] + Math.max(0.1, up * c - along * s);
        return p;
    }

    /**
     * The wound a torn-off finger leaves: the floor under its root and
     * rootings heaves up and settles, then an oily hole opens where it stood.
     */
    private static void wound(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks,
            ClientLevel level, tremor.client.lair.WorldLairClient.Known known, Grip.Finger finger,
            double a, double now, Vec3 cam, BlockPos.MutableBlockPos cell) {
        int[] f = finger.points().get(finger.points().size() - 1);
        // A copy, so putting the root point first leaves finger.roots() untouched. Cell i heaves
        // 1.5·i ticks after the root.
        java.util.List<int[]> torn = new java.util.ArrayList<>(finger.roots());
        torn.add(0, f);
        Random random = new Random(known.seed * 41L + finger.corner());
        for (int i = 0; i < torn.size(); i++) {
            int[] c = torn.get(i);
            // Both draws come before the heave check, so the sequence stays the same whichever
            // cells actually heave.
            float tilt = (random.nextBoolean() ? 1 : -1) * (0.7F + 0.4F * random.nextFloat());
            float yaw = random.nextInt(4) * 1.5707964F;
            double rise = 0.3 * smooth((a - 13 - 1.5 * i) / 4) * (1 - smooth((a - 19 - 1.5 * i) / 22));
            BlockPos under = new BlockPos(known.x + c[0], known.y + c[1] - 1, known.z + c[2]);
            BlockState floor = level.getBlockState(under);
            // Only a solid floor block heaves.
            if (rise <= 0.004 || !floor.isSolidRender(level, under)) {
                continue;
            }
            double[] p = {under.getX() + 0.5, under.getY() + 0.5 + rise, under.getZ() + 0.5};
            lump(out, pose, blocks, floor, p, 1, 1, yaw, tilt * (float) rise,
                    LevelRenderer.getLightColor(level, under.above()), cam);
        }
        double open = smooth((a - 22) / 40);
        if (open <= 0) {
            return;
        }
        double[] mid = {known.x + f[0] + 0.5, known.y + f[1], known.z + f[2] + 0.5};
        int light = light(level, new double[] { mid[0], mid[1] + 0.3, mid[2] }, cell);
        BlockState raw = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
        BlockState oil = TremorBlocks.OIL_MASS.get().defaultBlockState();
        BlockState hole = raw.setValue(LairGripBlock.CRACK, 3);
        // A pool of oil that slowly breathes.
        for (int i = 0; i < 6; i++) {
            double ang = random.nextDouble() * 6.283, r = (0.25 + 0.5 * random.nextDouble()) * open;
            double ooze = 1 + 0.10 * Math.sin(now * 0.09 + i * 1.7);
            // Each pool lump sits 0.003 higher than the last so overlapping flat lumps don't
            // flicker.
            double[] q = {mid[0] + Math.cos(ang) * r, mid[1] + 0.004 + 0.003 * i, mid[2] + Math.sin(ang) * r};
            double size = (0.24 + 0.24 * random.nextDouble()) * open * ooze;
            lump(out, pose, blocks, oil, q, size, 0.04, (float) ang, 0, light, cam);
        }
        lump(out, pose, blocks, hole, new double[] { mid[0], mid[1] + 0.012, mid[2] }, 0.42 * open, 0.03, 0.3F, 0, light, cam);
        // A ring of raw flesh around the hole.
        for (int i = 0; i < 6; i++) {
            double ang = i * Math.PI / 3.0 + 0.5 * random.nextDouble();
            double r = 0.22 + 0.10 * random.nextDouble();
            double[] q = {mid[0] + Math.cos(ang) * r, mid[1] + 0.04, mid[2] + Math.sin(ang) * r};
            double size = (0.16 + 0.10 * random.nextDouble()) * open;
            lump(out, pose, blocks, raw, q, size, (0.10 + 0.08 * random.nextDouble()) * open, (float) ang, 0.35F, light, cam);
        }
        // A bead of oil wells up in the hole and sinks again.
        double well = (now * 0.03 + (known.seed % 7)) % 1;
        double bead = 0.12 * open * Math.sin(Math.PI * well);
        lump(out, pose, blocks, oil, new double[] { mid[0], mid[1] + 0.02 + bead * 0.4, mid[2] },
                (0.16 + 0.20 * Math.sin(Math.PI * well)) * open, 0.02 + bead, 0.6F, 0, light, cam);
    }

    /**
     * One lump of a withering finger: it dries from the tip down, then the
     * finger falls in pieces of three lumps, tip first, each turning as it
     * falls and sinking into the floor once landed.
     */
    private static void withered(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks,
            ClientLevel level, Grip.Finger finger, int[] heart, double[] foot,
            int k, int lumps, double size, float yaw, float tilt, double a, double dim,
            Vec3 cam, BlockPos.MutableBlockPos cell) {
        double t = (double) k / (lumps - 1);
        double[] p = finger.at(t, heart);
        // Pieces are three lumps counted from the tip. With 14 lumps, k = 13, 12 and 11 form piece
        // 0 and k = 0 is piece 4, falling FALL + 4·4 = 78 ticks in.
        int piece = (lumps - 1 - k) / 3;
        double fall = a - FALL - NEXT_PIECE * piece;
        if (fall > 0) {
            // The piece turns about its lowest lump and falls until it lands on the floor.
            int top = lumps - 1 - 3 * piece;
            double[] c = finger.at((double) Math.max(0, top - 1) / (lumps - 1), heart);
            // Free-fall time to within 0.25 of the foot is √(2h/GRAVITY): from h = 2 that is about
            // 9.4 ticks. After landing, the piece sinks SINK per tick.
            double land = Math.sqrt(2 * Math.max(0, c[1] - foot[1] - 0.25) / GRAVITY);
            double in = Math.min(fall, land);
            // Up to 1.1 rad, in opposite directions for alternate pieces.
            double turn = Math.min(1.1, 0.09 * in) * ((piece & 1) == 0 ? 1 : -1);
            double drift = 0.15 * in / Math.max(1, land);
            int[] o = finger.out();
            double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
            double along = (p[0] - c[0]) * ox + (p[2] - c[2]) * oz;
            double up = p[1] - c[1];
            double cs = Math.cos(turn), sn = Math.sin(turn);
            double turned = along * cs + up * sn;
            p[0] += (turned - along + drift) * ox;
            p[2] += (turned - along + drift) * oz;
            p[1] = c[1] - GRAVITY / 2 * in * in + up * cs - along * sn - Math.max(0, fall - land) * SINK;
        }
        if (p[1] + size / 2 < foot[1]) {
            return;
        }
        int light = dimmed(light(level, p, cell), dim);
        // Drying runs from the tip down: t = 1 dries over ticks 10 to 16 and the root over ticks
        // 56 to 62.
        double dry = smooth((a - 10 - 46 * (1 - t)) / 6);
        double own = size * (1 - 0.12 * dry);
        lump(out, pose, blocks, TremorBlocks.LAIR_GRIP.get().defaultBlockState(), p, own, own, yaw, tilt, light, cam);
        if (dry > 0) {
            double skin = size * (0.82 + 0.3 * dry);
            lump(out, pose, blocks, DRIED, p, skin, skin, yaw + 0.3F, tilt, light, cam);
        }
    }

    /**
     * A withering finger's cracks: dark rings open between its pieces just
     * before each falls, and oil wells up where a landed piece sinks.
     */
    private static void cracks(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks,
            ClientLevel level, Grip.Finger finger, int[] heart, double[] foot,
            int lumps, double a, double dim, Vec3 cam, BlockPos.MutableBlockPos cell) {
        BlockState dark = TremorBlocks.LAIR_GRIP.get().defaultBlockState().setValue(LairGripBlock.CRACK, 3);
        BlockState oil = TremorBlocks.OIL_MASS.get().defaultBlockState();
        int[] o = finger.out();
        double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
        double px = -oz, pz = ox;
        // Rounds up, so a last piece of one or two lumps still counts.
        int pieces = (lumps + 2) / 3;
        for (int j = 0; j < pieces; j++) {
            int top = lumps - 1 - 3 * j;
            int low = top - 2;
            double fall = a - FALL - NEXT_PIECE * j;
            if (low > 0) {
                double tj = (low - 0.5) / (lumps - 1);
                // A ring opens 48 + 2j ticks in and closes within 3 ticks of its piece starting to
                // fall.
                double open = smooth((a - 48 - 2 * j) / 8) * (1 - smooth(fall / 3));
                if (open > 0) {
                    double[] q = finger.at(tj, heart);
                    double r = Grip.thickness(tj) * 0.42;
                    int light = dimmed(light(level, q, cell), dim);
                    for (int i = 0; i < 4; i++) {
                        double ang = i * Math.PI / 2 + 0.4 * j;
                        double[] e = {
                            q[0] + (ox * Math.cos(ang) + px * Math.sin(ang)) * r,
                            q[1] + 0.03 * (i - 1.5),
                            q[2] + (oz * Math.cos(ang) + pz * Math.sin(ang)) * r
                        };
                        lump(out, pose, blocks, dark, e, 0.165 * open, 0.099 * open, (float) ang, 0, light, cam);
                    }
                }
            }
            if (fall > 0) {
                double[] c = finger.at((double) Math.max(0, top - 1) / (lumps - 1), heart);
                double land = Math.sqrt(2 * Math.max(0, c[1] - foot[1] - 0.25) / GRAVITY);
                double sunk = Math.max(0, fall - land) * SINK;
                // Oil wells up over 0.9 blocks of sinking, peaking at 0.45, about 22 ticks after
                // landing at SINK 0.02.
                double well = Math.sin(Math.PI * Math.min(1, sunk / 0.9));
                if (sunk <= 0 || well <= 0.02) {
                    continue;
                }
                double[] m = {c[0] + ox * 0.15, foot[1], c[2] + oz * 0.15};
                int light = light(level, new double[]{m[0], m[1] + 0.3, m[2]}, cell);
                for (int i = 0; i < 3; i++) {
                    double ang = i * 2.1 + j, ro = 0.22;
                    double[] q = {m[0] + Math.cos(ang) * ro, m[1] + 0.004 + 0.003 * i, m[2] + Math.sin(ang) * ro};
                    lump(out, pose, blocks, oil, q, 0.42 * well, 0.04, (float) ang, 0, light, cam);
                }
            }
        }
    }

    /** Dims a packed light by {@code f}, 0..1; at 1 it keeps 15%. */
    private static int dimmed(int light, double f) {
        if (f <= 0) {
            return light;
        }
        // At f = 1 a light level of 15 keeps round(2.25) = 2.
        double keep = 1 - 0.85 * f;
        return LightTexture.pack((int) Math.round(LightTexture.block(light) * keep),
                (int) Math.round(LightTexture.sky(light) * keep));
    }

    /**
     * A standing finger's cracks: a line of texels along each point that has
     * a look, and a gash at its middle. A mending mini tremor closes them
     * texel by texel.
     */
    private static void crack(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks,
            ClientLevel level, tremor.client.lair.WorldLairClient.Known known, Grip.Finger finger, int[] heart,
            int[] looks,
            int cracking, double now, Vec3 cam, BlockPos.MutableBlockPos cell, java.util.List<MiniTremor> menders) {
        int n = finger.points().size();
        BlockState grip = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
        BlockState lit = grip.setValue(LairGripBlock.CRACK, 2);
        BlockState dim = grip.setValue(LairGripBlock.CRACK, 1);
        BlockState dark = grip.setValue(LairGripBlock.CRACK, 3);
        int[] o = finger.out();
        double ox = o[0] / Math.sqrt(2), oz = o[1] / Math.sqrt(2);
        double px = -oz, pz = ox;
        Random random = new Random(known.seed * 17L + finger.corner());
        for (int i = 0; i < n; i++) {
            int look = looks[i];
            if (look == 0) {
                continue;
            }
            // Point i covers the stretch from (n-i-1)/n to (n-i)/n along the finger.
            double lo = (double) (n - i - 1) / n, hi = (double) (n - i) / n, mid = finger.pointT(i);
            double mendedAt = 0;
            MiniTremor mender = null;
            double[] gash = finger.side(mid, heart, 0);
            for (var mini : menders) {
                // The last mender in the list within 1.4 blocks of the gash decides the mending.
                if (mini.distanceToSqr(gash[0], gash[1], gash[2]) < 1.4 * 1.4) {
                    mender = mini;
                    mendedAt = Math.max(0, Math.min(1, (mini.stateAge() - 10) / 30.0));
                }
            }
            for (int c = 0; c < TEXELS; c++) {
                double t = lo + (c + 0.5) / TEXELS * (hi - lo);
                double zig = (random.nextDouble() * 2 - 1) * ZIG;
                double[] s = finger.side(t, heart, 0.01);
                double[] q = {s[0] + px * zig, s[1], s[2] + pz * zig};
                // Texels close from the root end of the stretch, the lowest t first. Both branches
                // draw one more number, so the positions of open texels stay put while mending
                // goes on.
                if (c < mendedAt * TEXELS) {
                    lump(out, pose, blocks, TremorBlocks.LAIR_GRIP.get().defaultBlockState(), q,
                            TEXEL * 1.5, TEXEL * 2.2, (float) random.nextDouble() * 6.283F, 0, light(level, q, cell), cam);
                    continue;
                }
                // Each beat flashes along the line from the root out.
                boolean flash = known.sinceBeat(now - (1 - t) * 6) < 3;
                BlockState texel = look == 3 ? dark : look == 2 || flash ? lit : dim;
                int light = look == 3 ? light(level, q, cell) : 0xF000F0; // dark texels take the world's light, the rest glow
                double size = TEXEL * (look == 2 ? 1.25 : 1);
                lump(out, pose, blocks, texel, q, size, size * 1.6, (float) random.nextDouble() * 6.283F, 0, light, cam);
                if (mender != null) {
                    strand(out, pose, blocks, dim, mender, q, now, cam);
                }
            }
            gash(out, pose, blocks, level, known, finger, heart, look, gash, ox, oz, px, pz, 1 - mendedAt, now, cam, cell, lit, dim, dark, cracking);
        }
    }

    /**
     * A point's gash: a lit point glows and swells with the beat, a dim one
     * shows a glowing knot, a dark one a cluster of dark lumps. {@code left}
     * shrinks it as it is mended.
     */
    private static void gash(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level,
            tremor.client.lair.WorldLairClient.Known known, Grip.Finger finger, int[] heart, int look,
            double[] at, double ox, double oz, double px, double pz, double left, double now, Vec3 cam,
            BlockPos.MutableBlockPos cell, BlockState lit, BlockState dim, BlockState dark, int cracking) {
        if (left <= 0.02) {
            return;
        }
        double beat = thump(known.sinceBeat(now));
        if (look == 2) {
            double core = (0.24 + 0.10 * beat) * left;
            lump(out, pose, blocks, lit, at, core, core * 1.4, 0.4F, 0, 0xF000F0, cam, cracking);
            for (int r = 0; r < 6; r++) { // a ring around the core
                double a = r * Math.PI / 3 + 0.3, w = (0.17 + 0.07 * beat) * left;
                double[] q = {at[0] + px * Math.cos(a) * w, at[1] + Math.sin(a) * w * 1.6, at[2] + pz * Math.cos(a) * w};
                lump(out, pose, blocks, lit, q, 0.12 * left, 0.15 * left, (float) a, 0, 0xF000F0, cam);
            }
        } else if (look == 1) {
            double knot = 0.15 * left;
            lump(out, pose, blocks, dim, at, knot, knot * 1.3, 0.8F, 0, 0xF000F0, cam);
        } else if (look == 3) {
            int light = light(level, at, cell);
            for (int r = 0; r < 3; r++) {
                double[] q = {at[0] - ox * 0.04 + px * (r - 1) * 0.07, at[1] + (r - 1) * 0.05, at[2] - oz * 0.04 + pz * (r - 1) * 0.07};
                lump(out, pose, blocks, dark, q, 0.18, 0.24, r, 0, light, cam);
            }
            for (int r = 0; r < 4; r++) {
                double a = r * Math.PI / 2 + 0.7, w = 0.17;
                double[] q = {at[0] + px * Math.cos(a) * w, at[1] + Math.sin(a) * 0.22, at[2] + pz * Math.cos(a) * w};
                lump(out, pose, blocks, dim, q, 0.09, 0.09, (float) a, 0, light, cam);
            }
        }
    }

    /** A strand of small glowing lumps from a mending mini tremor to the texel it mends, growing out over six ticks. */
    private static void strand(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, BlockState flesh,
            MiniTremor mender, double[] to, double now, Vec3 cam) {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 from = mender.getPosition(pt).add(0, 0.3, 0);
        // The strand grows from stateAge 6 to 12. It reaches 6/7 of the way, stopping short of the
        // texel.
        double grow = Math.max(0, Math.min(1, (mender.stateAge() + pt - 6) / 6.0));
        for (int s = 1; s <= 6; s++) {
            double f = s / 7.0 * grow;
            double[] q = {from.x + (to[0] - from.x) * f, from.y + (to[1] - from.y) * f + 0.04 * Math.sin(now * 0.7 + s), from.z + (to[2] - from.z) * f};
            lump(out, pose, blocks, flesh, q, 0.10, 0.10, s, 0, 0xF000F0, cam);
        }
    }

    /** One lump: the block model centred on {@code p}, turned by {@code yaw} then {@code tilt}, scaled to its size. */
    private static void lump(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, BlockState state, double[] p,
            double size, double high, float yaw, float tilt, int light, Vec3 cam) {
        lump(out, pose, blocks, state, p, size, high, yaw, tilt, light, cam, 0);
    }

    /** {@link #lump(VertexConsumer, PoseStack, BlockRenderDispatcher, BlockState, double[], double, double, float, float, int, Vec3)}, keeping the cracking stage with its pose for {@link #drawCracking()}. */
    private static void lump(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, BlockState state, double[] p,
            double size, double high, float yaw, float tilt, int light, Vec3 cam, int cracking) {
        pose.pushPose();
        // Camera-relative, and the −0.5 shift after scaling centres the unit model on p.
        pose.translate(p[0] - cam.x, p[1] - cam.y, p[2] - cam.z);
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(tilt));
        pose.scale((float) size, (float) high, (float) size);
        pose.translate(-0.5, -0.5, -0.5);
        BakedModel model = blocks.getBlockModel(state);
        LairVeins.cube(out, pose.last(), model, state, light);
        if (cracking > 0) {
            CRACKED.add(new Cracked(pose.last().copy(), cracking));
        }
        pose.popPose();
    }

    /** This finger's index in the grip. */
    private static int held(tremor.client.lair.WorldLairClient.Known known, Grip.Finger finger) {
        // Index of the finger in the cached grip, or −1 when it is not there. 0 while no grip is
        // cached.
        return known.grip == null ? 0 : known.grip.fingers.indexOf(finger);
    }

    private static int light(ClientLevel level, double[] p, BlockPos.MutableBlockPos cell) {
        return LevelRenderer.getLightColor(level, cell.set(p[0], p[1], p[2]));
    }

    /** One heartbeat envelope, 0..1: a quick rise, then a slow fade. */
    private static double thump(double ticks) {
        // Rises over 1.5 ticks, then decays to 1/e by about 4.1 ticks.
        return ticks < 0 ? 0 : ticks < 1.5 ? ticks / 1.5 : Math.exp(-(ticks - 1.5) / 2.6);
    }

    private static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        // Clamped smoothstep: 0.25 gives about 0.156, 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }
}
