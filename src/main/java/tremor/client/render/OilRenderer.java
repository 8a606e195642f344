package tremor.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import tremor.block.TremorBlocks;
import tremor.client.Subject;
import tremor.client.depth.DepthClient;
import tremor.client.sound.TrialSoundscape;
import tremor.core.depth.DepthLook;
import tremor.core.depth.DepthOil;
import tremor.network.TremorOilPayload;

/**
 * Client rendering for the oil: its body of cells growing in and shrinking out, the blobs swarming
 * around the head, and the stains it leaves on the faces of nearby blocks.
 */
public final class OilRenderer {

    private OilRenderer() {}

    /** Recent head positions, newest last. Cleared when the oil is not on. */
    private static final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    /** The cube mesh the cells and blobs are drawn from, baked from the oil block. */
    private static VertexList mass;
    /** When each cell of the body was first seen, so a cell fades in rather than popping into
     *  existence. */
    private static final Long2DoubleOpenHashMap cellSeen = new Long2DoubleOpenHashMap();
    /** When each cell left the body — it doesn't vanish the moment that happens either. */
    private static final Long2DoubleOpenHashMap cellLeft = new Long2DoubleOpenHashMap();

    /** How long a cell takes to grow in or shrink out, in seconds. */
    private static final double CELL_GROW = 0.35;

    /** The most a cell's growth is delayed by its hash, in seconds. */
    private static final double CELL_DELAY = 0.5;
    /** The level and bake count the mass was baked for; it is rebaked when either changes. */
    private static ClientLevel bakedFor;
    private static int bakedAt;

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        TremorOilPayload oil = DepthClient.oil();
        // Stain state is dropped whenever there is no level or the player is not here.
        if (mc.level == null || !DepthClient.here()) { stainDue.clear(); stainSeen.clear(); }
        // When the oil is on and held, the sear further down handles it, so a tick sears at most
        // once.
        if (mc.level != null && !mc.isPaused() && DepthClient.here() && oil.searAt() != Long.MIN_VALUE
                && !(oil.on() && oil.held())) {
            BlockPos p = BlockPos.of(oil.searAt());
            sear(mc, Vec3.atCenterOf(p), oil.body());
        }
        // Pausing clears the trail too, so way() starts from nothing afterwards.
        if (mc.level == null || mc.isPaused() || !oil.on() || !DepthClient.here()) { trail.clear(); return; }
        Vec3 head = new Vec3(oil.x(), oil.y(), oil.z());
        // Only a move of more than 0.001 blocks adds a point, and only the newest 12 are kept, so
        // a still head leaves the trail unchanged.
        if (trail.isEmpty() || trail.peekLast().distanceToSqr(head) > 1.0e-6) {
            trail.addLast(head);
            while (trail.size() > 12) trail.removeFirst();
        }
        // Sear while held, unless the head is inside rock.
        if (oil.held() && !oil.inRock())
            sear(mc, oil.searAt() != Long.MIN_VALUE ? Vec3.atCenterOf(BlockPos.of(oil.searAt())) : head, oil.body());
    }

    /** The sizzle, louder the more of the body lies in the beam. */
    public static void sear(Minecraft mc, Vec3 at, long[] body) {
        Player who = Subject.of(mc);
        Vec3 eye = who.getEyePosition();
        Vec3 look = who.getLookAngle();
        int inBeam = 0;
        for (long c : body) if (inBeam(Vec3.atCenterOf(BlockPos.of(c)), eye, look)) inBeam++;
        // 0.3 with nothing in the beam, plus 0.1 per cell; the 1.0 cap is reached at seven cells.
        TrialSoundscape.sear(at, (float) Math.min(1.0, 0.3 + 0.1 * inBeam));
    }

    /** Whether a point is in front of the eye, within reach, and close enough to the line of sight.
     *  Crude on purpose: a cube either is being struck or it is not. */
    private static boolean inBeam(Vec3 p, Vec3 eye, Vec3 look) {
        Vec3 to = p.subtract(eye);
        double along = to.dot(look);
        // Reach ends 11.5 blocks along the look. The allowed miss is 0.9 blocks up to 3.6 blocks
        // out, then a quarter of the distance, e.g. 2.5 at 10 blocks.
        if (along <= 0.0 || along >= 11.5) return false;
        double off = to.subtract(look.scale(along)).length();
        return off < Math.max(0.9, along * 0.25);
    }

    private static double hash(long n) {
        long h = n * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        // Keeping the top 53 bits and scaling by 2^−53 gives a double in [0, 1), the same for the
        // same n on every frame.
        return ((h ^ (h >>> 29)) >>> 11) * 0x1.0p-53;
    }

    /** A cell grows in after its own delay and shrinks out when it leaves, so the body never
     *  changes shape with a pop. */
    private static void cells(VertexConsumer out, long[] cells, Vec3 cam, double time) {
        // A set, so each entry of cellSeen is tested for membership without scanning the body.
        LongOpenHashSet inBody = new LongOpenHashSet(cells);
        for (long c : cells) {
            // putIfAbsent keeps the first-seen time. A cell that rejoins before it is forgotten
            // keeps that time, so its in factor is already 1.
            cellSeen.putIfAbsent(c, time);
            cellLeft.remove(c);
        }
        ObjectIterator<Long2DoubleMap.Entry> it = cellSeen.long2DoubleEntrySet().iterator();
        while (it.hasNext()) {
            Long2DoubleMap.Entry e = it.next();
            long c = e.getLongKey();
            if (!inBody.contains(c)) {
                cellLeft.putIfAbsent(c, time);
                // Forget cells that have finished shrinking out, or these maps only ever grow.
                if (time - cellLeft.get(c) > CELL_GROW) {
                    // Removal waits CELL_GROW after leaving, the moment out2 reaches 0, so nothing
                    // still visible is dropped.
                    it.remove();
                    cellLeft.remove(c);
                    continue;
                }
            }
            // Each cell starts growing after its own hashed delay, eased by smoothstep, and
            // shrinks back once it has left the body.
            double in = Math.max(0.0, Math.min(1.0, (time - e.getDoubleValue() - CELL_DELAY * hash(c)) / CELL_GROW));
            double out2 = cellLeft.containsKey(c)
                    ? Math.max(0.0, 1.0 - (time - cellLeft.get(c)) / CELL_GROW) : 1.0;
            double size = in * in * (3.0 - 2.0 * in) * out2;
            // Cells under 1% of full size are skipped rather than drawn.
            if (size <= 0.01) continue;
            BlockPos p = BlockPos.of(c);
            // grow runs from −0.5 at size 0 to 0.012 at size 1.
            black(out, p.getX() + 0.5 - cam.x, p.getY() + 0.5 - cam.y, p.getZ() + 0.5 - cam.z,
                    (float) (-0.5 + 0.512 * size), c);
        }
    }

    /** The direction the head last moved: from the newest trail point that is more than 0.2 blocks
     *  away to the newest one. */
    private static Vec3 way() {
        if (trail.size() < 2) return Vec3.ZERO;
        Vec3 last = trail.peekLast();
        Vec3 before = null;
        for (Iterator<Vec3> it = trail.descendingIterator(); it.hasNext(); ) {
            Vec3 p = it.next();
            // 0.04 is 0.2 squared. If every point lies within 0.2 of the newest, the direction is
            // zero.
            if (p.distanceToSqr(last) > 0.04) { before = p; break; }
        }
        return before == null ? Vec3.ZERO : last.subtract(before).normalize();
    }

    /** The point {@code back} along the trail behind the head, following the path rather than the
     *  straight chord. */
    private static Vec3 behind(Vec3 head, double back) {
        Vec3 p = head;
        for (Iterator<Vec3> it = trail.descendingIterator(); it.hasNext(); ) {
            Vec3 q = it.next();
            double d = p.distanceTo(q);
            // The d > 0 test steps over repeated points without dividing by zero. If the trail
            // runs out, the oldest point is returned, or the head itself on an empty trail.
            if (d >= back && d > 0.0) return p.add(q.subtract(p).scale(back / d));
            back -= d;
            p = q;
        }
        return p;
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        TremorOilPayload oil = DepthClient.oil();
        TremorOilPayload before = DepthClient.oilBefore();
        Minecraft mc = Minecraft.getInstance();
        if (!DepthClient.here() || mc.level == null) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Game ticks plus the partial tick, over 20 ticks a second, gives a smooth time in
        // seconds.
        double time = (mc.level.getGameTime() + pt) / 20.0;

        if (!oil.on() && oil.body().length > 0) {
            // Off, but the body is still there: draw its cells and the stains.
            if (bakedFor != mc.level || mass == null || bakedAt != DepthClient.bakes()) {
                bakedFor = mc.level;
                bakedAt = DepthClient.bakes();
                mass = DeformationRenderer.bakeSolid(mc.level,
                        TremorBlocks.OIL_MASS.get().defaultBlockState());
            }
            MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
            VertexConsumer out = buffers.getBuffer(RenderType.solid());
            cells(out, oil.body(), cam, time);
            // With the oil off, the camera stands in for the head.
            dabs(out, oil.stains(), cam, cam, mc.level.getGameTime() + pt);
            buffers.endBatch(RenderType.solid());
            return;
        }
        if (!oil.on()) {
            // Off with no body: only the stains are left to draw, and any cells still shrinking out.
            if (oil.stains().length > 0 || !stainDue.isEmpty() || !cellSeen.isEmpty()) {
                MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
                if (!cellSeen.isEmpty()) cells(buffers.getBuffer(RenderType.solid()), new long[0], cam, time);
                if (oil.stains().length > 0 || !stainDue.isEmpty())
                    dabs(buffers.getBuffer(RenderType.solid()), oil.stains(), cam,
                            new Vec3(oil.x(), oil.y(), oil.z()), mc.level.getGameTime() + pt);
                buffers.endBatch(RenderType.solid());
            }
            return;
        }
        if (bakedFor != mc.level || mass == null || bakedAt != DepthClient.bakes()) {
            bakedFor = mc.level;
            bakedAt = DepthClient.bakes();
            mass = DeformationRenderer.bakeSolid(mc.level,
                    TremorBlocks.OIL_MASS.get().defaultBlockState());
        }
        // Lerp between the previous and current payload by the partial tick, so the head moves
        // smoothly between ticks.
        Vec3 head = new Vec3(before.x() + (oil.x() - before.x()) * pt,
                before.y() + (oil.y() - before.y()) * pt,
                before.z() + (oil.z() - before.z()) * pt);

        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        cells(out, oil.body(), cam, time);

        // A frame around the direction of travel for placing the swarm.
        Vec3 way = way();
        Vec3 across = way.cross(new Vec3(0, 1, 0));
        // A vertical or zero direction has no cross product with up, so fall back to the x axis.
        // The same guard keeps over defined, giving an upright frame when the head is still.
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        Vec3 over = across.cross(way).lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : across.cross(way).normalize();

        for (int n = 0; n < 3; n++) {
            // The three trailing blobs sit 0, 0.33 and 0.66 blocks back along the path.
            Vec3 at = behind(head, n * 0.33);
            // The two sines multiply to within ±1, so grow stays between −0.03 and 0.07.
            float grow = (float) (0.02 + 0.05 * Math.sin(time * 5.3 + n * 1.9) * Math.sin(time * 2.1 + n));
            black(out, at.x - cam.x, at.y - cam.y, at.z - cam.z, grow, n);
        }

        // The blobs ahead of the head turn around it together, easing from one hashed angle to the
        // next every 1.3 seconds instead of jumping.
        double slot = time / 1.3;
        double f = slot - Math.floor(slot);
        double a = Math.PI * 2 * hash((long) Math.floor(slot) * 7 + 3);
        double b = Math.PI * 2 * hash((long) Math.floor(slot + 1) * 7 + 3);
        // The remainder folds b − a into [−π, π], so the swarm turns the short way: from a = 350°
        // to b = 10° it turns +20°, not −340°. Smoothstep is flat at f = 0 and f = 1, and b is the
        // next slot's a, so the turn never jumps at a slot boundary.
        double turn = a + Math.IEEEremainder(b - a, Math.PI * 2) * f * f * (3.0 - 2.0 * f);
        for (int n = 0; n < 3; n++) {
            // Leads of 0.95, 0.6 and 0.3 blocks, each wobbling by ±0.12.
            double lead = (n == 0 ? 0.95 : n == 1 ? 0.6 : 0.3)
                    + 0.12 * Math.sin(time * 3.1 + n * 2);
            double phi = turn + n * 0.5;
            double off = 0.33 - 0.06 * n;
            Vec3 at = head.add(way.scale(lead))
                    .add(across.scale(off * Math.cos(phi)))
                    .add(over.scale(off * Math.sin(phi)));
            float grow = (float) ((n == 0 ? -0.25 : n == 1 ? -0.17 : -0.10) + 0.04 * Math.sin(time * 4.4 + n * 3));
            black(out, at.x - cam.x, at.y - cam.y, at.z - cam.z, grow, 8 + n);
        }

        // The stains, painted onto the faces around them.
        dabs(out, oil.stains(), cam, head, mc.level.getGameTime() + pt);

        buffers.endBatch(RenderType.solid());
    }

    /** The tick each stain is due to finish landing, by cell. */
    private static final Long2LongOpenHashMap stainDue = new Long2LongOpenHashMap();
    /** When each stain was first known, so it fades in from then. */
    private static final Long2DoubleOpenHashMap stainSeen = new Long2DoubleOpenHashMap();
    /** How many ticks past its due time a stain is kept before it may be forgotten. */
    private static final double DAB_KEEP = 8.0;

    private static final double DAB_WINDOW = 1.2;
    /** The farthest a stained cell can be from the camera and still be drawn. */
    private static final double DAB_NEAR = 14.0;
    /** Six faces, and for each a basis spanning it. */
    private static final int[][][] FACE_AXES = {
            {{1, 0, 0}, {0, 0, 1}}, {{0, 0, 1}, {1, 0, 0}},   // DOWN, UP
            {{0, 1, 0}, {1, 0, 0}}, {{1, 0, 0}, {0, 1, 0}},   // NORTH, SOUTH
            {{0, 0, 1}, {0, 1, 0}}, {{0, 1, 0}, {0, 0, 1}},   // WEST, EAST
    };

    /** Per-texel rag thresholds of each face's 16×16 grid, keyed by block and face. Cleared when no
     *  stains are drawn. */
    private static final Long2ObjectOpenHashMap<float[]> ragged = new Long2ObjectOpenHashMap<>();

    /** The sprite, light and colour the next dab is drawn with. */
    private static TextureAtlasSprite inkSprite;
    private static int inkLight;
    private static int inkColour = 0xFF000000;

    /** One dab: the rect (a0..a1, b0..b1) spanned along the face, each corner given the sprite's
     *  coordinates and the current ink light and colour. */
    private static void dab(VertexConsumer out, double ox, double oy, double oz,
                            int[] a, int[] b, double a0, double a1, double b0, double b1, Direction d) {
        // Corners run (a0,b0), (a1,b0), (a1,b1), (a0,b1); with FACE_AXES that makes each quad face
        // outward.
        double[][] c = {{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}};
        float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
        for (double[] q : c) {
            float x = (float) (ox + a[0] * q[0] + b[0] * q[1]);
            float y = (float) (oy + a[1] * q[0] + b[1] * q[1]);
            float z = (float) (oz + a[2] * q[0] + b[2] * q[1]);
            // Sprite coordinates in each face's own orientation.
            double lx = a[0] * q[0] + b[0] * q[1];
            double ly = a[1] * q[0] + b[1] * q[1];
            double lz = a[2] * q[0] + b[2] * q[1];
            double[] uv = switch (d) {
                case DOWN -> new double[]{lx, 1.0 - lz};
                case UP -> new double[]{lx, lz};
                case NORTH -> new double[]{1.0 - lx, 1.0 - ly};
                case SOUTH -> new double[]{lx, 1.0 - ly};
                case WEST -> new double[]{lz, 1.0 - ly};
                case EAST -> new double[]{1.0 - lz, 1.0 - ly};
            };
            // Without a sprite, every corner gets u and v of 0 and full light.
            float u = inkSprite == null ? 0.0F : inkSprite.getU((float) uv[0]);
            float v = inkSprite == null ? 0.0F : inkSprite.getV((float) uv[1]);
            out.addVertex(x, y, z, inkColour, u, v, OverlayTexture.NO_OVERLAY,
                    inkSprite == null ? 0xF000F0 : inkLight, nx, ny, nz);
        }
    }

    private static final RandomSource TURNED_RANDOM = RandomSource.create();

    /** Draws the oil block's own model at the cell, positioned by a pose relative to the camera. */
    private static void turned(VertexConsumer out, ClientLevel level, BlockPos p, Vec3 cam) {
        PoseStack pose = new PoseStack();
        pose.translate(p.getX() + 0.5 - cam.x, p.getY() + 0.5 - cam.y, p.getZ() + 0.5 - cam.z);
        // A hair over full size, so it isn't coplanar with the block already there.
        pose.scale(1.004F, 1.004F, 1.004F);
        // Scaling is about the cell centre, then the origin moves back to the block corner, so the
        // model grows by 0.002 on every side.
        pose.translate(-0.5, -0.5, -0.5);
        Minecraft.getInstance().getBlockRenderer().renderBatched(
                TremorBlocks.OIL_MASS.get().defaultBlockState(), p, level, pose, out,
                true, TURNED_RANDOM, ModelData.EMPTY,
                RenderType.solid());
    }

    private static void black(VertexConsumer out, double x, double y, double z, float grow, long id) {
        // x, y, z give the cell's centre; the mesh is emitted from half a block back on each axis.
        mass.emitShaded(out, (float) x - 0.5f, (float) y - 0.5f, (float) z - 0.5f, grow, 0f);
    }

    /** Paints the stains onto the faces of the solid blocks around them. The stains come in pairs
     *  of cell and due tick; a negative due marks a trail stain. A stain whose block is no longer
     *  oil, or has nothing solid around it, is forgotten a little after it is due. */
    private static void dabs(VertexConsumer out, long[] stains, Vec3 cam, Vec3 head, double ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        List<DepthOil.Ink> blots = new ArrayList<>();
        LongOpenHashSet near = new LongOpenHashSet();
        // The stains that have not finished landing yet.
        LongOpenHashSet live = new LongOpenHashSet();
        Player who = Subject.of(Minecraft.getInstance());
        Vec3 eye = who.getEyePosition();
        Vec3 look = who.getLookAngle();
        boolean uv = DepthClient.oil().uv();
        // Entries come in pairs; a trailing odd entry is ignored.
        for (int n = 0; n + 1 < stains.length; n += 2) {
            if (stains[n + 1] < 0) {
                // A trail stain: ticks plus the negative value gives its age.
                BlockPos p = BlockPos.of(stains[n]);
                // A value of −100 read at tick 150 gives an age of 50 ticks, 2.5 seconds.
                DepthLook.trail(p.getX(), p.getY(), p.getZ(), (ticks + stains[n + 1]) / 20.0,
                        head.x, head.y, head.z, blots);
                near.add(stains[n]);
                continue;
            }
            // A due time that moved by more than 40 ticks is a fresh stain: restart its fade-in.
            if (Math.abs(stainDue.getOrDefault(stains[n], -4611686018427387904L) - stains[n + 1]) > 40) {
                stainSeen.put(stains[n], ticks);
            }
            stainDue.put(stains[n], stains[n + 1]);
        }
        for (Iterator<Long2LongMap.Entry> it = stainDue.long2LongEntrySet().iterator(); it.hasNext(); ) {
            Long2LongMap.Entry stain = it.next();
            long key = stain.getLongKey();
            long due = stain.getLongValue();
            // Once past its keep time, forget a stain whose block is no longer oil or has nothing
            // solid around it.
            if (ticks > due + DAB_KEEP && (bareRound(level, BlockPos.of(key), at)
                    || !level.getBlockState(BlockPos.of(key)).is(TremorBlocks.OIL_MASS.get()))) {
                it.remove();
                stainSeen.remove(key);
                continue;
            }
            // While it is still within its keep time, draw the oil block itself over the cell.
            BlockPos p = BlockPos.of(key);
            if (ticks <= due + DAB_KEEP && level.getBlockState(p).is(TremorBlocks.OIL_MASS.get())
                    && cam.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) < DAB_NEAR * DAB_NEAR)
                turned(out, level, p, cam);
            // Progress runs from when the stain was first seen to when it is due, over at most
            // 24 ticks.
            double span = Math.min(24.0, due - stainSeen.get(key));
            // With seen at tick 100 and due at 130, span is 24. Progress is then 0 at tick 106,
            // about 0.17 at 110 and 1 at 130. A stain first seen at or after its due shows fully
            // at once. Progress keeps rising past 1 after the due, hence the clamp and the live
            // test below.
            double progress = span <= 0 ? 1.0 : 1.0 - (due - ticks) / span;
            if (progress <= 0
                    || cam.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) >= DAB_NEAR * DAB_NEAR)
                continue;
            DepthLook.blots(p.getX(), p.getY(), p.getZ(), Math.min(1.0, progress), head.x, head.y, head.z, blots);
            near.add(key);
            if (progress < 1.0) live.add(key);
        }
        // The rag cache is dropped too, so it only ever holds faces near stains still being drawn.
        if (blots.isEmpty()) { ragged.clear(); return; }
        // Every block within one of a stained cell may carry ink on its faces.
        LongOpenHashSet faces = new LongOpenHashSet();
        for (LongIterator it = near.iterator(); it.hasNext(); ) {
            long key = it.next();
            BlockPos p = BlockPos.of(key);
            // 27 blocks per stain; the set visits overlapping neighbourhoods once.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++)
                        faces.add(BlockPos.asLong(p.getX() + dx, p.getY() + dy, p.getZ() + dz));
        }
        List<DepthOil.Ink> here = new ArrayList<>();
        List<DepthOil.Ink> round = new ArrayList<>();
        // Texel t is u·16 + v, with u = t >> 4 and v = t & 15, so t ± 16 steps along u and t ± 1
        // along v.
        boolean[] inked = new boolean[256];
        // Dabs are drawn with the oil block's particle sprite.
        inkSprite = Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(TremorBlocks.OIL_MASS.get().defaultBlockState()).getParticleIcon();
        for (LongIterator it = faces.iterator(); it.hasNext(); ) {
            long key = it.next();
            BlockPos p = BlockPos.of(key);
            BlockState state = level.getBlockState(p);
            // Only solid blocks other than the oil take ink.
            if (!state.isSolid() || state.is(TremorBlocks.OIL_MASS.get())) continue;
            for (Direction d : Direction.values()) {
                if (level.getBlockState(at.setWithOffset(p, d)).isSolid()) continue; // covered face
                double fx = p.getX() + 0.5 + d.getStepX() * 0.5;
                double fy = p.getY() + 0.5 + d.getStepY() * 0.5;
                double fz = p.getZ() + 0.5 + d.getStepZ() * 0.5;
                // Skip faces turned away from the camera.
                double cx = cam.x - fx, cy = cam.y - fy, cz = cam.z - fz;
                // A face whose outward normal points away from the camera (dot product ≤ 0) can't
                // be seen.
                if (cx * d.getStepX() + cy * d.getStepY() + cz * d.getStepZ() <= 0) continue;
                here.clear();
                for (DepthOil.Ink b : blots) {
                    double dx = fx - b.x(), dy = fy - b.y(), dz = fz - b.z();
                    double reach = b.reach() + 0.71; // plus half the face's diagonal
                    if (dx * dx + dy * dy + dz * dz < reach * reach) here.add(b);
                }
                if (here.isEmpty()) continue;
                int[] a = FACE_AXES[d.ordinal()][0];
                int[] b = FACE_AXES[d.ordinal()][1];
                // The face's origin corner: the block's corner, moved by one on positive faces.
                double gx = p.getX() + (d.getStepX() > 0 ? 1 : 0);
                double gy = p.getY() + (d.getStepY() > 0 ? 1 : 0);
                double gz = p.getZ() + (d.getStepZ() > 0 ? 1 : 0);
                // Rag thresholds per texel, computed once per block face.
                float[] rag = ragged.computeIfAbsent(key * 6 + d.ordinal(), k -> {
                    float[] table = new float[256];
                    for (int i = 0; i < 256; i++) {
                        double cu = (i >> 4) + 0.5, cv = (i & 15) + 0.5;
                        table[i] = (float) DepthLook.rag(
                                (int) Math.floor((gx + (a[0] * cu + b[0] * cv) / 16) * 16),
                                (int) Math.floor((gy + (a[1] * cu + b[1] * cv) / 16) * 16),
                                (int) Math.floor((gz + (a[2] * cu + b[2] * cv) / 16) * 16));
                    }
                    return table;
                });
                // Mark every texel some nearby blob covers.
                Arrays.fill(inked, false);
                int axis = d.getAxis().ordinal();
                round.clear();
                round.addAll(here);
                int count = 0;
                for (int t = 0; t < 256; t++) {
                    if (!inked[t] && !round.isEmpty()) {
                        double u = ((t >> 4) + 0.5) / 16, v = ((t & 15) + 0.5) / 16;
                        double qx = gx + a[0] * u + b[0] * v;
                        double qy = gy + a[1] * u + b[1] * v;
                        double qz = gz + a[2] * u + b[2] * v;
                        for (int n = 0; n < round.size() && !inked[t]; n++)
                            inked[t] = round.get(n).covers(qx, qy, qz, axis, rag[t]);
                    }
                    count += inked[t] ? 1 : 0;
                }
                if (count == 0) continue;
                // Lift the dab just off the face so it doesn't z-fight it.
                double ox = gx + d.getStepX() * 0.002 - cam.x;
                double oy = gy + d.getStepY() * 0.002 - cam.y;
                double oz = gz + d.getStepZ() * 0.002 - cam.z;
                // Lit and shaded like the face it lies on.
                inkLight = LevelRenderer.getLightColor(level, at.setWithOffset(p, d));
                // The face's directional dimming, turned into an opaque grey.
                int shade = Math.round(255 * level.getShade(d, true));
                inkColour = 0xFF000000 | shade << 16 | shade << 8 | shade;
                // Sparks need the uv flag, a stain still landing within one block, and the face
                // centre in the beam.
                if (uv && liveRound(live, p) && inBeam(new Vec3(fx, fy, fz), eye, look))
                    sparks(out, ox, oy, oz, a, b, d, inked, key * 6 + d.ordinal(),
                            (long) Math.floor(ticks));
                // A fully inked face is a single quad.
                if (count == 256) dab(out, ox, oy, oz, a, b, 0, 1, 0, 1, d);
                else for (int v = 0; v < 16; v++)
                    for (int u = 0; u < 16; u++)
                        if (inked[u * 16 + v]) {
                            // Merge a run of inked texels along u into one quad.
                            int end = u;
                            while (end + 1 < 16 && inked[(end + 1) * 16 + v]) end++;
                            dab(out, ox, oy, oz, a, b, u / 16.0, (end + 1) / 16.0, v / 16.0, (v + 1) / 16.0, d);
                            // Jump to the run's end; the loop's u++ then steps past it.
                            u = end;
                        }
            }
        }
    }

    /** Whether a stain that is still landing lies within one block of {@code p}. */
    private static boolean liveRound(LongOpenHashSet live, BlockPos p) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    if (live.contains(BlockPos.asLong(p.getX() + dx, p.getY() + dy, p.getZ() + dz)))
                        return true;
        return false;
    }

    private static TextureAtlasSprite sparkSprite;

    /** Bright texels scattered along the edge of the ink, drawn with a white sprite at full light. */
    private static void sparks(VertexConsumer out, double ox, double oy, double oz,
                               int[] a, int[] b, Direction d, boolean[] inked, long face, long tick) {
        if (sparkSprite == null)
            sparkSprite = Minecraft.getInstance().getBlockRenderer()
                    .getBlockModel(Blocks.WHITE_CONCRETE
                            .defaultBlockState()).getParticleIcon();
        // Sprite, light and colour are shared state read by dab. Sparks runs before the face's own
        // dabs, so without restoring them the ink would be drawn with the spark sprite at full
        // light.
        TextureAtlasSprite keepSprite = inkSprite;
        int keepLight = inkLight;
        int keepColour = inkColour;
        inkSprite = sparkSprite;
        inkLight = 0xF000F0; // full bright
        double lift = 0.001; // clear of the ink it is on, or it flickers between the two
        for (int t = 0; t < 256; t++) {
            if (!inked[t]) continue;
            int u = t >> 4, v = t & 15;
            // An edge texel is inked and has an uninked neighbour inside the face. The face's own
            // border does not count as uninked.
            if (!(u > 0 && !inked[t - 16] || u < 15 && !inked[t + 16]
                    || v > 0 && !inked[t - 1] || v < 15 && !inked[t + 1])) continue; // edge only
            // Each edge texel rolls anew every two ticks; about one in five lights up.
            double h = hash(face * 7919 + t * 31 + tick / 2 * 104729);
            if (h > 0.20) continue;
            // Two tints of spark.
            inkColour = h < 0.08 ? 0xFFF4ECFF : 0xFFC9A8FF;
            dab(out, ox + d.getStepX() * lift, oy + d.getStepY() * lift, oz + d.getStepZ() * lift,
                    a, b, u / 16.0, (u + 1) / 16.0, v / 16.0, (v + 1) / 16.0, d);
        }
        inkSprite = keepSprite;
        inkLight = keepLight;
        inkColour = keepColour;
    }

    /** True when nothing solid other than the oil lies in the 3×3×3 around {@code p}. */
    private static boolean bareRound(ClientLevel level, BlockPos p, BlockPos.MutableBlockPos at) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockState state = level.getBlockState(at.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz));
                    if (state.isSolid() && !state.is(TremorBlocks.OIL_MASS.get())) return false;
                }
        return true;
    }
}
