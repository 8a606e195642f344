package tremor.client.hollow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.render.DeformationRenderer;
import tremor.config.TremorConfig;
import tremor.core.path.PathMap;
import tremor.core.shape.SwallowBlots;
import tremor.hollow.HollowCommands;
import tremor.network.TremorHollowStatePayload;

/**
 * Draws the hollow vein's faces on the client: their resting shades near the
 * camera, and the texels the fronts of passing pulses light.
 */
public final class HollowWeb {

    /** The farthest a face's resting shade is drawn, capped further by the fog. */
    private static final double REST_MOST = 10.0;

    /**
     * How far a face is lifted off its block, scaled up with distance past
     * {@link #LIFT_DISTANCE} blocks.
     */
    private static final float LIFT = 0.0025F;
    private static final float LIFT_DISTANCE = 16;

    /** Faces are grouped in sections of 1 << SECTION blocks a side. */
    private static final int SECTION = 3;
    /** Faces a worker hands back in one piece. */
    private static final int BATCH = 256;
    /** Batches a tick takes in at most. */
    private static final int BATCHES_A_TICK = 8;

    /**
     * The size of the walk round the player, and how much longer than the
     * straight line to a face its walked way may be before the face is hidden.
     */
    private static final int SEE_XZ = 19;
    private static final int SEE_Y = 10;
    private static final double SEE_RATIO = 1.45;
    private static final double SEE_SLACK = 2.5;

    /** How far a front is followed. */
    private static final double FARTHEST = 150.0;

    /** How often a frame says how it spent its time. */
    private static final int LOG_FRAMES = 300;

    private static ClientLevel owner;
    private static int event;
    private static int round;

    /** Faces a worker made or dropped, waiting for a tick to take them in. */
    private record Handed(int round, long[] gone, VeinWeb.Face[] made) { }

    private static final Map<Long, VeinWeb.Face> faces = new HashMap<>();
    /** Faces by section, so a frame only looks at those near the camera. */
    private static final Map<Long, List<VeinWeb.Face>> sections = new HashMap<>();
    /** Faces that left and are fading out, drawn until they are dropped. */
    private static final List<VeinWeb.Face> leaving = new ArrayList<>();
    private static final ConcurrentLinkedQueue<Handed> handed = new ConcurrentLinkedQueue<>();
    private static CompletableFuture<Void> job;
    private static AtomicBoolean stop = new AtomicBoolean();
    private static int builtVersion = Integer.MIN_VALUE;
    /** The cells the present faces were made against. */
    private static PathMap.Cells builtCells;
    /** Each heart seen this event, with its map (null until it has one). */
    private static final List<BlockPos> hearts = new ArrayList<>();
    private static final List<PathMap> heartMaps = new ArrayList<>();
    /** The game time each heart broke, NaN while it is whole. */
    private static final List<Double> brokenAt = new ArrayList<>();
    /** The ways walked round the player, for hiding faces cut off from them. */
    private static PathMap seen;
    private static CompletableFuture<PathMap> seeing;
    private static int seenX;
    private static int seenY;
    private static int seenZ;
    private static int seenVersion;

    /** Per heart, where each front stands this frame and when its beat was. */
    private static double[][] frontAt = new double[0][];
    private static double[][] frontBorn = new double[0][];
    private static int[] frontCount = new int[0];
    /** Per heart, how much of its strength is left after it broke. */
    private static double[] frontShare = new double[0];
    /** One face's lit level by texel, 0 being dark. */
    private static final byte[] lit = new byte[16 * 16];
    /**
     * Shade s, row v is rows[s * 16 + v], with bit u set per texel. The shade must be 0 to 3.
     */
    private static final int[] rows = new int[4 * 16];
    /** Rectangles packed from {@link #rows}. */
    private static final int[] restRects = new int[16 * 16];
    /**
     * What is drawn lit: each lit face's rectangles one after another in
     * {@link #litRects}, and in {@link #litSpans} where they start, how many
     * they are, and the face's lift.
     */
    private static final IntArrayList litRects = new IntArrayList();
    private static final IntArrayList litSpans = new IntArrayList();
    /** The faces behind {@link #litSpans}, in order. */
    private static final List<VeinWeb.Face> litFaces = new ArrayList<>();

    /** The faces a frame looks at, gathered from the sections in view. */
    private static final List<VeinWeb.Face> NEAR = new ArrayList<>();
    /** The copy each lit face is drawn with. */
    private static final List<DeformationRenderer.Copy> litCopies = new ArrayList<>();

    /** The atlas UVs of the four resting shades, as u, v pairs. */
    private static final float[] restUv = new float[8];
    /** The atlas UVs of the four lit shades, as u, v pairs. */
    private static final float[] litUv = new float[8];

    private static long frameNanos;
    private static long frameMost;
    /** The longest frame no collection ran in. */
    private static long cleanMost;
    private static long collected;
    private static long frameCount;
    private static long facesDrawn;
    private static long restDrawn;
    private static long litDrawn;
    /** The longest walk round the player, nanos. */
    private static volatile long seenNanos;
    /** The garbage collectors, whose counts tell a frame whether one ran while it worked. */
    private static final List<GarbageCollectorMXBean> COLLECTORS = ManagementFactory.getGarbageCollectorMXBeans();

    private HollowWeb() {
    }

    // === field ===============================================================

    /** Whether the web is shown: hollow paths on, the vein enabled, and no vein trail. */
    static boolean on() {
        return HollowPaths.on() && TremorConfig.CLIENT.hollowVein.get()
                && !HollowCommands.veinTrail();
    }

    // === simulation ==========================================================

    /** What a tick does for the web. */
    public static void onClientTick(ClientTickEvent.Post ignored) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        TremorHollowStatePayload state = ClientHollow.state();

        // Any change of level, event or player, a missing state, or the web being off starts the
        // web afresh.
        if (level != owner || state == null || !on() || state.event() != event
                || mc.player == null) {
            reset(level, state);
            return;
        }
        double now = level.getGameTime();
        // New hearts are tracked; one gone from the state is marked broken.
        for (BlockPos node : state.nodes()) {
            // Hearts are only appended within an event, never removed. Index h ties hearts,
            // heartMaps, brokenAt, the front arrays and the ways in a face's w[3 * h] together.
            if (!hearts.contains(node)) {
                hearts.add(node);
                heartMaps.add(null);
                brokenAt.add(Double.NaN);
            }
        }
        for (int h = 0; h < hearts.size(); h++) {
            PathMap map = HollowPaths.map(hearts.get(h));
            if (map != null) {
                heartMaps.set(h, map);
            }
            // Once set, brokenAt is never cleared. A heart that reappears in the state stays
            // broken until the next reset.
            if (Double.isNaN(brokenAt.get(h)) && !state.nodes().contains(hearts.get(h))) {
                brokenAt.set(h, now);
            }
        }

        // Take in what the workers handed back, a few batches a tick; batches
        // of an earlier round are dropped.
        for (int batches = 0; batches < BATCHES_A_TICK; batches++) {
            Handed hand = handed.poll();
            if (hand == null) {
                break;
            }
            if (hand.round() != round) {
                continue;
            }
            if (hand.gone() != null) {
                for (long key : hand.gone()) {
                    leave(faces.remove(key), now);
                }
            } else {
                for (VeinWeb.Face face : hand.made()) {
                    // A face replaced by a newer one with the same key fades out from leaving
                    // while the new one fades in.
                    leave(faces.put(face.key, face), now);
                    face.born = now;
                    // A face with no texels is kept in faces but put in no section, so it is never
                    // drawn.
                    if (face.texels.length > 0) {
                        sections.computeIfAbsent(section(face), k -> new ArrayList<>()).add(face);
                    }
                }
            }
        }
        // Faces that left are dropped once they have faded out.
        leaving.removeIf(face -> now - face.gone > 26.0);

        PathMap.Cells cells = HollowPaths.cells();
        int[] box = HollowPaths.box();
        // A new job waits until the last one is done and all its batches are taken in. This is
        // because work snapshots faces.keySet() as the faces it had, and pending batches would be
        // missing from it.
        if (cells != null && box != null && (job == null || job.isDone())
                && handed.isEmpty() && HollowPaths.version() != builtVersion
                && heartMaps.stream().anyMatch(m -> m != null)) {
            work(cells, box, mc.player);
        }
        LocalPlayer player = mc.player;
        int fx = player.getBlockX();
        int fy = player.getBlockY();
        int fz = player.getBlockZ();

        // The ways round the player are walked in the background whenever the
        // player moved or the paths changed, and kept until the next walk is done.
        if (seeing != null && seeing.isDone()) {
            seen = seeing.join();
            seeing = null;
        }
        // The walk covers 39 by 21 by 39 blocks centred on the player's block.
        if (cells != null && seeing == null && (seen == null
                || fx != seenX || fy != seenY || fz != seenZ || seenVersion != HollowPaths.version())) {
            seenX = fx;
            seenY = fy;
            seenZ = fz;
            seenVersion = HollowPaths.version();
            seeing = CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                PathMap walked = PathMap.walk(cells,
                        fx - SEE_XZ, fy - SEE_Y, fz - SEE_XZ,
                        fx + SEE_XZ, fy + SEE_Y, fz + SEE_XZ, fx, fy, fz);
                seenNanos = Math.max(seenNanos, System.nanoTime() - started);
                return walked;
            }, Util.backgroundExecutor());
        }
    }

    /** Works out on a worker which faces changed, and hands them back in batches. */
    private static void work(PathMap.Cells cells, int[] box, LocalPlayer player) {
        builtVersion = HollowPaths.version();
        PathMap.Cells before = builtCells;
        builtCells = cells;
        // Snapshots are taken here so the worker never reads the tick's maps or lists.
        Set<Long> had = new HashSet<>(faces.keySet());
        List<PathMap> maps = new ArrayList<>(heartMaps);
        // The positions of the hearts still whole, and of the caches.
        Set<Long> bare = new HashSet<>();
        for (int h = 0; h < hearts.size(); h++) {
            if (Double.isNaN(brokenAt.get(h))) {
                bare.add(VeinTrace.key(hearts.get(h).getX(), hearts.get(h).getY(), hearts.get(h).getZ()));
            }
        }
        for (int[] cache : HollowPaths.caches()) {
            bare.add(VeinTrace.key(cache[0], cache[1], cache[2]));
        }
        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();
        // Captured now, so a later reset halts this job without touching the next one's flag.
        AtomicBoolean halt = stop;
        int mine = round;
        boolean first = before == null;
        job = CompletableFuture.runAsync(() -> {
            long started = System.nanoTime();
            VeinWeb.Change change = VeinWeb.change(cells, box, before, had, maps, bare, px, py, pz);
            long found = System.nanoTime();
            if (change.gone().length > 0) {
                // The gone keys are queued before the made batches. The queue is taken in order,
                // so removals land before additions.
                handed.add(new Handed(mine, change.gone(), null));
            }
            VeinWeb.Face[] batch = new VeinWeb.Face[BATCH];
            int n = 0;
            int texels = 0;

            for (long key : change.make()) {
                // A halted job stops between faces, and its round no longer matches, so anything
                // it already queued is dropped.
                if (halt.get()) {
                    return;
                }
                VeinWeb.Face face = VeinWeb.face(cells, key, maps);
                texels += face.texels.length;
                batch[n++] = face;
                if (n == batch.length) {
                    handed.add(new Handed(mine, null, batch));
                    // The handed array now belongs to the tick, so the worker starts a fresh one
                    // rather than reusing it.
                    batch = new VeinWeb.Face[BATCH];
                    n = 0;
                }
            }
            if (n > 0) {
                // Trimmed so made never holds nulls.
                handed.add(new Handed(mine, null, Arrays.copyOf(batch, n)));
            }
            if (first || change.make().length > 0 || change.gone().length > 0) {
                Tremor.LOGGER.info("Hollow web: {} faces made ({} texels), {} gone, of {} before; "
                                + "found in {} ms, made in {} ms on a worker",
                        change.make().length, texels, change.gone().length, had.size(),
                        ms(found - started), ms(System.nanoTime() - found));
            }
        }, Util.backgroundExecutor());
    }

    private static void reset(ClientLevel level, TremorHollowStatePayload state) {
        owner = level;
        event = state == null ? 0 : state.event();
        if (job != null || !faces.isEmpty() || !hearts.isEmpty()) {
            stop.set(true);
            stop = new AtomicBoolean();
            // Bumping the round makes every batch a stale worker still adds after handed.clear()
            // get dropped at line 215. The old flag is set to stop that worker, and a fresh one is
            // made for the next job.
            round++;
            job = null;
            handed.clear();
            faces.clear();
            sections.clear();
            leaving.clear();
            hearts.clear();
            heartMaps.clear();
            brokenAt.clear();
            builtVersion = Integer.MIN_VALUE;
            builtCells = null;
        }
        seen = null;
        seeing = null;
    }

    /** Moves a face out of its section into the leaving list. */
    private static void leave(VeinWeb.Face face, double now) {
        if (face == null) {
            return;
        }
        List<VeinWeb.Face> in = sections.get(section(face));
        if (in != null) {
            in.remove(face);
        }
        face.gone = now;
        leaving.add(face);
    }

    /** The section a face's block is in. */
    private static long section(VeinWeb.Face face) {
        // The arithmetic shift floors negatives, so -1 >> SECTION is
        // -1, matching the section bounds at line 419.
        return VeinTrace.key(face.bx >> SECTION, face.by >> SECTION, face.bz >> SECTION);
    }

    // === drawing =============================================================

    /** Draws the faces after the block entities. */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || mc.level == null || mc.player == null
                || (faces.isEmpty() && leaving.isEmpty()) || !on()) {
            return;
        }

        long started = System.nanoTime();
        long collections = collections();
        TremorHollowStatePayload state = ClientHollow.state();
        int period = state == null ? 0 : state.beatTicks();
        double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // For example, a period of 20 gives a tail of 2.75 blocks. Periods of 10 or less give
        // 1.375. The cap of 3.5 applies from about 25.5 ticks up.
        double tail = Math.min(3.5, 2.75 * Math.max(period, 10) / 20.0);
        boolean out = HollowCommands.veinFlowsOut();
        fronts(now, period, out, tail);

        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        uvs(atlas.getSprite(HollowVein.DIM), restUv);
        uvs(atlas.getSprite(HollowVein.LIT), litUv);
        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Resting shades reach as far as the fog, capped; lit ones reach past it
        // with the fog pushed back. Faces past both are not looked at.
        double restSq = Math.pow(Math.min(fogEnd + 1.0F, REST_MOST), 2);
        double litSq = Math.pow(fogEnd * 1.3F * 0.92 + 0.9, 2);
        double far = Math.sqrt(Math.max(restSq, litSq));

        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer buffer = buffers.getBuffer(RenderType.solid());

        litRects.clear();
        litSpans.clear();
        litFaces.clear();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        PathMap.Cells cells = HollowPaths.cells();
        int version = HollowPaths.version();
        int drawn = 0;
        int rest = 0;

        // Only the sections within reach and in view are looked at.
        int s0x = (int) Math.floor(cam.x - far) >> SECTION;
        int s1x = (int) Math.floor(cam.x + far) >> SECTION;
        int s0y = (int) Math.floor(cam.y - far) >> SECTION;
        int s1y = (int) Math.floor(cam.y + far) >> SECTION;
        int s0z = (int) Math.floor(cam.z - far) >> SECTION;
        int s1z = (int) Math.floor(cam.z + far) >> SECTION;
        List<VeinWeb.Face> near = NEAR;
        near.clear();
        litCopies.clear();
        for (int sx = s0x; sx <= s1x; sx++) {
            for (int sy = s0y; sy <= s1y; sy++) {
                for (int sz = s0z; sz <= s1z; sz++) {
                    List<VeinWeb.Face> in = sections.get(VeinTrace.key(sx, sy, sz));
                    if (in == null || in.isEmpty()) {
                        continue;
                    }
                    if (!frustum.isVisible(new AABB((sx << SECTION) - 1, (sy << SECTION) - 1, (sz << SECTION) - 1,
                            (sx + 1 << SECTION) + 1, (sy + 1 << SECTION) + 1, (sz + 1 << SECTION) + 1))) {
                        continue;
                    }
                    near.addAll(in);
                }
            }
        }
        // Leaving faces are in no section, so they skip the section and frustum tests and are only
        // distance-checked below.
        near.addAll(leaving);
        for (VeinWeb.Face face : near) {
            int dir = face.dir;
            int ax = face.ax();
            int ay = face.ay();
            int az = face.az();
            double cx = face.bx + 0.5 + 0.5 * VeinWeb.DX[dir] - cam.x;
            double cy = face.by + 0.5 + 0.5 * VeinWeb.DY[dir] - cam.y;
            double cz = face.bz + 0.5 + 0.5 * VeinWeb.DZ[dir] - cam.z;
            double sq = cx * cx + cy * cy + cz * cz;
            // Too far, or facing away from the camera.
            if (sq > far * far || cx * VeinWeb.DX[dir] + cy * VeinWeb.DY[dir] + cz * VeinWeb.DZ[dir] > 0.01) {
                continue;
            }
            double line = Math.sqrt(sq);

            // A face whose walked way from the player is much longer than the
            // straight line to it is cut off from the player, so hidden.
            if (seen != null && line > 2.0
                    && !(seen.at(ax + 0.5, ay + 0.5, az + 0.5) <= SEE_RATIO * line + SEE_SLACK)) {
                continue;
            }

            // A face on a block that is now air is not drawn.
            if (mc.level.getBlockState(pos.set(face.bx, face.by, face.bz)).isAir()) {
                continue;
            }
            drawn++;

            int packed = LevelRenderer.getLightColor(mc.level, pos.set(ax, ay, az));
            // Block light is raised to at least 2, and sky light is kept.
            int light = LightTexture.pack(Math.max(LightTexture.block(packed), 2), LightTexture.sky(packed));

            DeformationRenderer.Copy copy = DeformationRenderer.copy(face.bx, face.by, face.bz);

            // For example, the lift is 0.0025 out to 16 blocks, and 0.005 at 32.
            float lift = LIFT * Math.max(1.0F, (float) line / LIFT_DISTANCE);

            // A face still fading in or out draws only the texels that are in.
            boolean whole = now - face.born >= 25.0 && Double.isNaN(face.gone);
            if (sq <= restSq) {
                int count = whole ? face.rects.length : fading(face, now);

                emit(buffer, whole ? face.rects : restRects, 0, count, face, cam, lift, copy, restUv, light);
                if (copy != null) {
                    skirts(buffer, whole ? face.rects : restRects, count, face,
                            cam, lift, copy, restUv, light);
                    for (DeformationRenderer.Copy seam : DeformationRenderer.seams(
                            face.bx, face.by, face.bz)) {
                        emit(buffer, whole ? face.rects : restRects, 0, count, face,
                                cam, lift, seam, restUv, light);
                    }
                }
                rest += count;
            }
            if (sq <= litSq && cells != null && Double.isNaN(face.gone)
                    && light(face, cells, version, now, tail, out, lift + LIFT, whole)) {
                litCopies.add(copy);
            }
        }
        // The offset must be set before endBatch, which draws now. It pulls both passes toward the
        // camera over the block surface.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0.0F, -4.0F);
        buffers.endBatch(RenderType.solid());
        // The lit faces draw over the resting ones, full bright, with the fog
        // pushed back.
        if (!litFaces.isEmpty()) {
            // The same 1.3 scale is used in litSq, so lit faces reach as far as this pushed-back
            // fog. Both values are restored after the pass.
            RenderSystem.setShaderFogStart(fogStart * 1.3F);
            RenderSystem.setShaderFogEnd(fogEnd * 1.3F);
            buffer = buffers.getBuffer(RenderType.solid());
            int[] all = litRects.elements();
            for (int i = 0; i < litFaces.size(); i++) {
                // litSpans holds three ints per lit face: start in litRects, rectangle count, and
                // the lift's float bits. elements() may be longer than size(), so only these spans
                // are read.
                emit(buffer, all, litSpans.getInt(3 * i), litSpans.getInt(3 * i + 1),
                        litFaces.get(i), cam, Float.intBitsToFloat(litSpans.getInt(3 * i + 2)),
                        litCopies.get(i), litUv, LightTexture.FULL_BRIGHT);
            }
            buffers.endBatch(RenderType.solid());
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();

        view.popMatrix();
        RenderSystem.applyModelViewMatrix();

        long spent = System.nanoTime() - started;
        frameNanos += spent;
        frameMost = Math.max(frameMost, spent);
        // Frames a collection ran in are counted apart from the clean ones.
        if (collections() == collections) {
            cleanMost = Math.max(cleanMost, spent);
        } else {
            collected++;
        }
        facesDrawn += drawn;
        restDrawn += rest;
        litDrawn += litRects.size();
        if (++frameCount % LOG_FRAMES == 0) {
            Tremor.LOGGER.info("Hollow web: {} ms a frame on average, {} ms at most ({} ms at most in the "
                            + "frames no collection stopped, {} frames it did), {} faces drawn of {} ({} leaving), "
                            + "{} rectangles at rest and {} lit a frame, the ways round the player walked in "
                            + "{} ms at most on a worker, flow {}, at {}",
                    ms(frameNanos / LOG_FRAMES), ms(frameMost), ms(cleanMost), collected,
                    facesDrawn / LOG_FRAMES, faces.size(), leaving.size(),
                    restDrawn / LOG_FRAMES, litDrawn / LOG_FRAMES, ms(seenNanos),
                    out ? "out" : "in", mc.player.blockPosition().toShortString());
            frameNanos = 0;
            frameMost = 0;
            cleanMost = 0;
            collected = 0;
            facesDrawn = 0;
            restDrawn = 0;
            litDrawn = 0;
            seenNanos = 0;
        }
    }

    /** The collectors' running total, so a frame can tell whether one ran inside it. */
    private static long collections() {
        long n = 0;
        for (GarbageCollectorMXBean c : COLLECTORS) {
            n += c.getCollectionCount();
        }
        return n;
    }

    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }

    /** The atlas UVs of each shade, as (u, v) pairs. */
    private static void uvs(TextureAtlasSprite sprite, float[] uv) {
        for (int s = 0; s < 4; s++) {
            uv[2 * s] = sprite.getU(HollowVein.SHADES[s][0] / 16.0F);
            uv[2 * s + 1] = sprite.getV(HollowVein.SHADES[s][1] / 16.0F);
        }
    }

    /**
     * Packs the texels of a fading face that are in by now into
     * {@link #restRects}: each texel comes in, and leaves, at its own time
     * within 25 ticks.
     */
    private static int fading(VeinWeb.Face face, double now) {
        for (int t : face.texels) {
            // Each texel gets its own delay in [0, 25) ticks from the fractional part of n(t) *
            // 7919. For example, n = 0.3 gives 2375.7, fraction 0.7, so 17.5 ticks. Line 732 must
            // use the same formula, or lit and resting texels would fade at different times.
            double late = VeinWeb.n(t) * 7919f % 1f * 25.0;
            if (now - face.born >= late && (Double.isNaN(face.gone) || now - face.gone < late)) {
                rows[VeinWeb.shade(t) * 16 + VeinWeb.v(t)] |= 1 << VeinWeb.u(t);
            }
        }
        return rects(restRects);
    }

    /** Packs {@link #rows} into rectangles in out, and clears the rows. */
    private static int rects(int[] out) {
        int n = 0;
        for (int s = 0; s < 4; s++) {
            int c = SwallowBlots.rects(rows, s * 16, tmp);
            for (int k = 0; k < c && n < out.length; k++) {
                // Bits 0-3 hold u0, 4-7 v0, 8-11 u1 - 1, 12-15 v1 - 1, and 16-17 the shade. The
                // ends are stored less one so an end of 16 fits in four bits. emit and skirts add
                // the one back.
                out[n++] = tmp[4 * k] | tmp[4 * k + 1] << 4 | (tmp[4 * k + 2] - 1) << 8
                        | (tmp[4 * k + 3] - 1) << 12 | s << 16;
            }
        }
        Arrays.fill(rows, 0);
        return n;
    }

    /**
     * 4 ints per rectangle, enough for 256 rectangles, one per texel.
     */
    private static final int[] tmp = new int[1024];

    // === fronts ==============================================================

    /**
     * Where each heart's fronts stand this frame: flowing out, one per beat,
     * spreading from the heart; flowing in, one per coming beat, arriving at
     * it. A broken heart's fronts stop where they stood and fade over a second.
     */
    private static void fronts(double now, int period, boolean out, double tail) {
        int n = hearts.size();
        // The arrays are only reallocated when the heart count changes, and are refilled every
        // frame. add drops fronts beyond 64 per heart.
        if (frontAt.length != n) {
            frontAt = new double[n][64];
            frontBorn = new double[n][64];
            frontCount = new int[n];
            frontShare = new double[n];
        }
        List<HollowPulse.Beat> beats = HollowPulse.pulses();
        for (int h = 0; h < n; h++) {
            double broke = brokenAt.get(h);
            double at = Double.isNaN(broke) ? now : broke;
            // The share falls from 1 to 0 over the 20 ticks after the break.
            double share = Double.isNaN(broke) ? 1.0 : 1.0 - (now - broke) / 20.0;
            frontCount[h] = 0;
            frontShare[h] = share;
            if (share <= 0.0 || period <= 0) {
                continue;
            }
            BlockPos node = hearts.get(h);
            double last = Double.NaN;

            for (HollowPulse.Beat beat : beats) {
                if (!beat.node().equals(node) || beat.time() > at) {
                    continue;
                }
                last = beat.time();
                if (out) {
                    // Fronts move 5 blocks a second: a beat 40 ticks ago stands 10 blocks out. The
                    // distance is also scaled by share, so a broken heart's fronts draw back as
                    // they fade.
                    add(h, 5.0 * (at - beat.time()) / 20.0 * share, beat.time());
                }
            }
            // Flowing in, the beats to come are lined up a period apart from
            // the last one.
            if (!out && !Double.isNaN(last)) {
                // Arrivals are a period apart, so f grows each step and the loop ends past
                // FARTHEST. Line 632 ensures period is positive.
                for (int k = 0; ; k++) {
                    double arrives = last + (double) k * period;
                    double f = 5.0 * (arrives - at) / 20.0;
                    if (f > FARTHEST) {
                        break;
                    }
                    // Fronts that already arrived are kept while less than a tail past the heart.
                    if (f > -tail) {
                        add(h, f * share, arrives - 600.0);
                    }
                }
            }
        }
    }

    private static void add(int h, double at, double born) {
        if (at > FARTHEST || frontCount[h] == frontAt[h].length) {
            return;
        }
        frontAt[h][frontCount[h]] = at;
        frontBorn[h][frontCount[h]++] = born;
    }

    // === lighting ============================================================

    /**
     * Lights the texels of a face the fronts reach and queues its lit
     * rectangles; false if none were lit.
     */
    private static boolean light(VeinWeb.Face face, PathMap.Cells cells, int version,
                              double now, double tail, boolean out, float lift,
                              boolean ground) {
        // Ways are cached on the face and recomputed only when the path version changes.
        if (face.waysVersion != version) {
            face.ways = VeinWeb.ways(cells, heartMaps, face.ax(), face.ay(), face.az());
            face.waysVersion = version;
        }
        float[] w = face.ways;
        // The face's ways may have been computed for a different number of hearts than there are
        // fronts.
        int hearts = Math.min(w.length / 3, frontCount.length);
        boolean any = false;
        for (int h = 0; h < hearts; h++) {
            double s = w[3 * h];
            if (Double.isNaN(s) || frontCount[h] == 0) {
                continue;
            }
            double reach = 0.5 * (Math.abs(w[3 * h + 1]) + Math.abs(w[3 * h + 2])) + 0.7 + 0.1;
            double strength = VeinWeb.strength(s) * frontShare[h];

            for (int j = 0; j < frontCount[h]; j++) {
                double front = frontAt[h][j];
                // Skip the fronts the face's way does not overlap.
                if (out ? s + reach <= front - tail || s - reach > front
                        : s + reach < front || s - reach >= front + tail) {
                    continue;
                }
                // A heart together with this one and nearer leaves the face to
                // itself; the nearest other heart bounds this one's share.
                double other = Double.NaN;
                boolean nearer = false;
                for (int g = 0; g < hearts; g++) {
                    double broke = brokenAt.get(g);
                    double there = w[3 * g];
                    // A heart that broke by the time this front was born does not compete for the
                    // face.
                    if (g == h || (!Double.isNaN(broke) && broke <= frontBorn[h][j]) || Double.isNaN(there)) {
                        continue;
                    }
                    if (VeinWeb.together(w, h, g)) {
                        // On equal distance, the lower index wins, so exactly one of two together
                        // hearts draws the face.
                        nearer |= there < s || (there == s && g < h);
                        continue;
                    }
                    // Written this way so the first value replaces the starting NaN. The nearest
                    // other heart is kept.
                    if (!(there >= other)) {
                        other = there;
                    }
                }
                if (nearer) {
                    continue;
                }
                double share = strength * VeinWeb.border(s, other);
                if (share < 0.05) {
                    continue;
                }
                for (int i = 0; i < face.texels.length; i++) {
                    int t = face.texels[i];
                    // A face still fading in lights only the texels that are in.
                    if (!ground) {
                        double late = VeinWeb.n(t) * 7919f % 1f * 25.0;
                        if (now - face.born < late) {
                            continue;
                        }
                    }
                    double way = VeinWeb.way(face, h, t);
                    int got = VeinWeb.level((out ? front - way : way - front) / tail, VeinWeb.n(t), share);
                    int at = VeinWeb.v(t) * 16 + VeinWeb.u(t);
                    if (got > lit[at]) {
                        lit[at] = (byte) got;
                        any = true;
                    }
                }
            }
        }
        // Nothing was raised above zero, so lit is still all zero for the next face.
        if (!any) {
            return false;
        }
        // The lit texels go into the rows by shade, are packed, and their
        // rectangles queued for the lit pass.
        for (int t : face.texels) {
            int at = VeinWeb.v(t) * 16 + VeinWeb.u(t);
            if (lit[at] > 0) {
                rows[HollowVein.LIT_SHADE[lit[at] - 1] * 16 + VeinWeb.v(t)] |= 1 << VeinWeb.u(t);
                // Only touched texels are cleared, so lit stays all zero between faces.
                lit[at] = 0;
            }
        }
        // rects also clears rows, so the next face starts from empty rows.
        int count = rects(restRects);
        litFaces.add(face);
        litSpans.add(litRects.size());
        litSpans.add(count);
        litSpans.add(Float.floatToIntBits(lift));
        litRects.addElements(litRects.size(), restRects, 0, count);
        return true;
    }

    // === swell skirts ========================================================

    /** Scratch for one skirt's vertices and UVs. */
    private static final float[] SKIRT = new float[24];
    private static final float[] SKIRT_UV = new float[16];

    /**
     * Draws the sides of a swelled face's rectangles that lie on the face's
     * edges, where the copy stands proud of its neighbours.
     */
    private static void skirts(VertexConsumer out, int[] rects, int count, VeinWeb.Face face,
                            Vec3 cam, float lift, DeformationRenderer.Copy copy, float[] uv,
                            int light) {
        float[] proud = DeformationRenderer.proud(face.bx, face.by, face.bz, face.dir, copy);
        float grown = 1.0F + 2.0F * copy.grow();
        double bx = face.bx - cam.x + copy.dx();
        double by = face.by - cam.y + copy.dy();
        double bz = face.bz - cam.z + copy.dz();
        for (int k = 0; k < count; k++) {
            int r = rects[k];
            int u0 = r & 15;
            int v0 = r >> 4 & 15;
            int u1 = (r >> 8 & 15) + 1;
            int v1 = (r >> 12 & 15) + 1;
            int s = r >> 16 & 3;
            for (int e = 0; e < 4; e++) {
                // Edge 0 is u0, 1 is u1, 2 is v0 and 3 is v1. Only rectangle sides on the face's
                // border get a side.
                boolean on = e == 0 ? u0 == 0 : e == 1 ? u1 == 16 : e == 2 ? v0 == 0 : v1 == 16;
                if (!on || proud[e] < 0.002F) {
                    continue;
                }
                DeformationRenderer.skirt(face.dir, e, (e < 2 ? v0 : u0) / 16.0F,
                        (e < 2 ? v1 : u1) / 16.0F, proud[e], grown, lift, SKIRT, SKIRT_UV);
                int[] axis = e < 2 ? SwallowBlots.AXIS_U[face.dir] : SwallowBlots.AXIS_V[face.dir];
                // The side faces out along the face's u or v axis.
                int sign = e % 2 == 0 ? -1 : 1;
                // Eight vertices, two quads per side.
                for (int j = 0; j < 8; j++) {
                    out.addVertex((float) (bx + SKIRT[3 * j]), (float) (by + SKIRT[3 * j + 1]),
                            (float) (bz + SKIRT[3 * j + 2]), -1,
                            uv[2 * s], uv[2 * s + 1], OverlayTexture.NO_OVERLAY, light,
                            sign * axis[0], sign * axis[1], sign * axis[2]);
                }
            }
        }
    }

    // === emission ============================================================

    /**
     * Writes a run of a face's rectangles as quads, moved and grown with the
     * face's copy if it has one, and lifted along the face's normal.
     */
    private static void emit(VertexConsumer out, int[] rects, int from, int count, VeinWeb.Face face,
                          Vec3 cam, float lift, DeformationRenderer.Copy copy, float[] uv,
                          int light) {
        int dir = face.dir;
        int[] o = SwallowBlots.ORIGIN[dir];
        int[] a = SwallowBlots.AXIS_U[dir];
        int[] b = SwallowBlots.AXIS_V[dir];
        float nx = VeinWeb.DX[dir];
        float ny = VeinWeb.DY[dir];
        float nz = VeinWeb.DZ[dir];
        float bx = (float) (face.bx - cam.x);
        float by = (float) (face.by - cam.y);
        float bz = (float) (face.bz - cam.z);
        float grown = 1.0f;
        if (copy != null) {
            bx += (float) copy.dx();
            by += (float) copy.dy();
            bz += (float) copy.dz();
            grown = 1.0f + 2.0f * copy.grow();
        }
        // The face is grown about the block centre: a grow of 0.05 makes the block 1.1 wide. It is
        // then lifted along the normal.
        float ox = bx + 0.5f + (o[0] - 0.5f) * grown + nx * lift;
        float oy = by + 0.5f + (o[1] - 0.5f) * grown + ny * lift;
        float oz = bz + 0.5f + (o[2] - 0.5f) * grown + nz * lift;
        for (int k = from; k < from + count; k++) {
            int r = rects[k];
            int u0 = r & 15;
            int v0 = r >> 4 & 15;
            int u1 = (r >> 8 & 15) + 1;
            int v1 = (r >> 12 & 15) + 1;
            int s = r >> 16 & 3;
            float cu = uv[2 * s];
            float cv = uv[2 * s + 1];
            for (int j = 0; j < 4; j++) {
                // Corners go (u0, v0), (u1, v0), (u1, v1), (u0, v1). Each rectangle is drawn in
                // one flat colour from its shade's single UV point.
                float ca = (j == 1 || j == 2 ? u1 : u0) / 16.0f * grown;
                float cb = (j >= 2 ? v1 : v0) / 16.0f * grown;
                out.addVertex(ox + a[0] * ca + b[0] * cb, oy + a[1] * ca + b[1] * cb,
                        oz + a[2] * ca + b[2] * cb, -1, cu, cv, OverlayTexture.NO_OVERLAY, light,
                        nx, ny, nz);
            }
        }
    }
}
