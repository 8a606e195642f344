package tremor.client.hollow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.render.DeformationRenderer;
import tremor.config.TremorConfig;
import tremor.core.path.PathMap;
import tremor.core.shape.HollowField;
import tremor.core.shape.SwallowBlots;
import tremor.hollow.HollowCommands;
import tremor.network.TremorHollowStatePayload;

/**
 * Draws the vein: the cells {@link VeinTrace} traces from the living hearts to the
 * arrival point, as dim strands on the block faces, with bright runs where a
 * pulse front is passing or a dead heart is draining.
 */
public final class HollowVein {

    /**
     * Resting strands use the dim sprite and strands under a front or drain use the lit one. Both
     * are looked up in the block atlas every frame.
     */
    static final ResourceLocation DIM = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_dim");
    static final ResourceLocation LIT = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_lit");
    /** Sprite-relative U and V of the speck origin of each strand shade. */
    static final float[][] SHADES = {{15.5f, 1.5f}, {0.5f, 0.5f}, {2.5f, 0.5f}, {15.5f, 2.5f}};
    /** Maps each bright level to the lit shade it is drawn with; levels come in pairs. */
    static final int[] LIT_SHADE = {0, 1, 1, 2, 2, 3};
    /** Ticks over which a cell's texels appear, and over which a leaving cell's texels vanish. */
    static final double FADE_TICKS = 25;
    /** Ticks a dead heart takes to drain back along its cells. */
    static final double DRAIN_TICKS = 20;
    /** The lowest block light a vein cell is drawn with. */
    static final int LIGHT_FLOOR = 2;
    /** The vein's lift off the surface. */
    private static final float LIFT = 0.0025f;
    /** Beyond this distance the lift grows in proportion to the distance. */
    private static final float LIFT_DISTANCE = 16f;
    /** Blocks a cell's visibility box extends past its block. */
    private static final double SIGHT_MARGIN = 1.5;
    /** Cells whose drawing may be built in one frame. */
    private static final int NEW_DRAWINGS = 6;

    /** Texels drawn a frame before the remaining cells are skipped. */
    static final int BUDGET = 40000;
    /** Squared distance past which only a few strands of a cell remain. */
    private static final double THIN_SQ = 64.0;
    /** Strands below this index are kept where the vein thins. */
    private static final int THIN_STRANDS = 2;
    /** The farthest flow front built ahead of the newest beat. */
    private static final double FARTHEST = 150.0;

    private HollowVein() {}

    /**
     * Any of these being false makes the next tick drop every cell, drain and fade.
     */
    static boolean on() {
        return HollowPaths.on() && TremorConfig.CLIENT.hollowVein.get() && HollowCommands.veinTrail();
    }

    // ── what is true, right now ───────────────────────────────────────────────

    /** The world and event these cells are known from. */
    private static ClientLevel owner;
    /**
     * A different event id from the server resets all vein state, as a change of world does.
     */
    private static int event;

    /** Squared distance from the camera to the cell's centre. */
    private static double sq(VeinTrace.Cell c, Vec3 cam) {
        double ex = c.x + 0.5 - cam.x, ey = c.y + 0.5 - cam.y, ez = c.z + 0.5 - cam.z;
        return ex * ex + ey * ey + ez * ez;
    }

    /**
     * Setting this to MIN_VALUE forces a retrace on the first tick that has cells and an arrival
     * point.
     */
    private static int seenVersion = Integer.MIN_VALUE;
    /** The living hearts the vein mirrors, as last sent by the server. */
    private static List<BlockPos> living = List.of();
    /** The cells on the wall, keyed by cell position. */
    private static Map<Long, VeinTrace.Cell> shown = Map.of();
    /** Cells being unmade — gone from the trace, still playing out. */
    private static final List<VeinTrace.Cell> leaving = new ArrayList<>();
    /** Hearts gone from the server, with the moment they died and how far to their root. */
    private static final Map<Long, double[]> dying = new HashMap<>();

    /**
     * These are per-shade texel masks for one face. Row v is one int, with bit u set per texel, so
     * a 16 by 16 face fits in 16 ints.
     */
    private static final int[][] rest = new int[4][16], lit = new int[6][16];
    /**
     * This holds one u1, v1, u2, v2 rectangle per texel at most.
     */
    private static final int[] rects = new int[16 * 16 * 4];
    /**
     * Each lit run takes 9 ints: x, y, z, face, shade, then u1, v1, u2, v2.
     */
    private static final IntArrayList litQuads = new IntArrayList();
    /** Frame timing, summed over LOG_FRAMES frames. */
    private static long frameNanos, frameMost, frameCount, cellsDrawn, texelsDrawn;
    private static final int LOG_FRAMES = 300;

    public static void onClientTick(ClientTickEvent.Post tick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        TremorHollowStatePayload state = ClientHollow.state();
        // A world or event change, a missing state, or the vein being off clears everything at
        // once, with no fade. Tracing waits for a later tick.
        if (level != owner || state == null || !on() || state.event() != event) {
            owner = level;
            event = state == null ? 0 : state.event();
            shown = Map.of();
            leaving.clear();
            dying.clear();
            // Taking the hearts now keeps them from looking like leavers on the next tick.
            living = state == null ? List.of() : state.nodes();
            seenVersion = Integer.MIN_VALUE;
            return;
        }
        // Whole game ticks, the same clock that born and gone are stamped in and that drawing
        // reads with its partial tick.
        double now = level.getGameTime();

        // Hearts that left the server's list start draining.
        for (BlockPos n : living) if (!state.nodes().contains(n))
            dying.put(VeinTrace.key(n.getX(), n.getY(), n.getZ()), new double[]{now, length(n)});
        // This must come after the loop above, which compares the old list with the new one. That
        // loop's length() also reads shown before it is replaced.
        living = state.nodes();
        // Drop hearts and cells that have fully played out.
        dying.values().removeIf(d -> now - d[0] > DRAIN_TICKS * 2.5);
        // Dead hearts last 2.5 × 20 = 50 ticks from death, and leaving cells last 26 ticks past
        // gone. A cell held by go for a death at t is dropped by t + 46, so its heart is still in
        // dying while it fades.
        leaving.removeIf(c -> now - c.gone > FADE_TICKS + 1);

        PathMap.Cells cells = HollowPaths.cells();
        int[] at = HollowPaths.arrival();
        // Drains and fades above advance every tick, but retracing happens only when the path
        // version moves.
        if (HollowPaths.version() == seenVersion || cells == null || at == null) return;
        // The version is marked seen even when no heart has a map, so an empty trace is not
        // rebuilt each tick.
        seenVersion = HollowPaths.version();

        // Only the path maps behind currently-living hearts.
        List<PathMap> maps = new ArrayList<>();
        // This list stays index-aligned with maps, and a heart without a path map is left out of
        // both.
        List<int[]> nodes = new ArrayList<>();
        for (BlockPos n : living) {
            PathMap m = HollowPaths.map(n);
            if (m != null) {
                maps.add(m);
                nodes.add(new int[]{n.getX(), n.getY(), n.getZ()});
            }
        }
        long t = System.nanoTime();
        Map<Long, VeinTrace.Cell> next = VeinTrace.trace(cells, maps, nodes, at[0], at[1], at[2], HollowPaths.caches());

        // A cell of the same shape is kept, so it does not fade in again; a cell
        // whose shape changed fades in anew while the old one plays out.
        for (var e : next.entrySet()) {
            VeinTrace.Cell old = shown.get(e.getKey()), fresh = e.getValue();
            // Reusing the old object keeps its born time, so it does not fade in again.
            if (old != null && old.sameShape(fresh)) {
                old.take(fresh);
                e.setValue(old);
            } else {
                // A new or reshaped cell starts fading in now, and the cell it replaces leaves
                // alongside it.
                fresh.born = now;
                if (old != null) go(old, now);
            }
        }
        for (var e : shown.entrySet()) if (!next.containsKey(e.getKey())) go(e.getValue(), now);
        // The first tree is worth a line: how many cells, of what, from where.
        if (shown.isEmpty()) {
            // Twigs are cells with twig edges and no heart bit on any side. Ups are edges with
            // width that climb.
            int twigs = 0, ups = 0;
            for (VeinTrace.Cell c : next.values()) {
                for (int d = 0; d < 4; d++) ups += c.dy[d] > 0 && c.width[d] > 0 ? 1 : 0;
                twigs += c.twigs != 0
                        && c.hearts[0] == 0 && c.hearts[1] == 0 && c.hearts[2] == 0 && c.hearts[3] == 0 ? 1 : 0;
            }
            Tremor.LOGGER.info("Hollow vein traced: {} cells ({} of twigs, {} steps up) from {} heart(s),"
                    + " {} cache(s), arrived at {} {} {}, in {} ms", next.size(), twigs, ups, maps.size(),
                    HollowPaths.caches().size(), at[0], at[1], at[2],
                    String.format(Locale.ROOT, "%.2f", (System.nanoTime() - t) / 1e6));
        }
        shown = next;
    }

    /** Moves a cell to the leaving list, held until every dead heart it answers to has drained. */
    private static void go(VeinTrace.Cell cell, double now) {
        double gone = now;
        // The cell waits for the drain of every dying heart on any of its edges. The gone time is
        // never earlier than now.
        for (int d = 0; d < 4; d++) for (int h = 0; h < cell.nodes.size(); h++) {
            // Bit h of an edge's heart mask stands for cell.nodes index h.
            double[] root = (cell.hearts[d] >> h & 1) != 0 ? dying.get(key(cell.nodes.get(h))) : null;
            if (root != null) gone = Math.max(gone, root[0] + DRAIN_TICKS);
        }
        cell.gone = gone;
        leaving.add(cell);
    }

    private static long key(int[] node) {
        return VeinTrace.key(node[0], node[1], node[2]);
    }

    /** The farthest path distance any shown cell has from the node, or 0 if none reaches it. */
    private static double length(BlockPos node) {
        // This value is the drain's starting reach. A heart that no cell reaches drains from 0,
        // and a NaN distance never wins the comparison.
        double s = 0;
        for (VeinTrace.Cell c : shown.values())
            for (int i = 0; i < c.nodes.size(); i++) {
                int[] n = c.nodes.get(i);
                if (n[0] == node.getX() && n[1] == node.getY() && n[2] == node.getZ() && c.s[i] > s) s = c.s[i];
            }
        return s;
    }

    // ── drawing ───────────────────────────────────────────────────────────────

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || mc.level == null || mc.player == null) return;
        // The grouping is (both empty) or off.
        if (shown.isEmpty() && leaving.isEmpty() || !on()) return;
        long t0 = System.nanoTime();
        TremorHollowStatePayload state = ClientHollow.state();
        int beat = state == null ? 0 : state.beatTicks();
        double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        // The length of a front's lit tail, in flow units.
        double flowTicks = Math.min(3.5, 2.75 * Math.max(beat, 10) / 20.0);
        boolean out = HollowCommands.veinFlowsOut();
        // The fronts, built once a frame rather than per texel.
        Map<Long, double[]> fronts = fronts(now, beat, out);

        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite dim = atlas.getSprite(DIM), bright = atlas.getSprite(LIT);
        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        HollowField field = HollowGround.lastFrame();
        // These are saved so the fog can be restored after the lit pass widens it.
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        // Past the fog no dim texel is drawn.
        double reachSq = Math.pow(fogEnd + 1f, 2);
        // Lit texels reach further, as their fog is widened below.
        double litSq = Math.pow(fogEnd * 1.3f * 0.92 + 0.9, 2);
        // The event's model-view is pushed for the draw and popped at the end. Vertices are given
        // relative to the camera.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out_ = buffers.getBuffer(RenderType.solid());

        litQuads.clear();
        // made counts the drawings built this frame.
        int cellsOut = 0, texelsOut = 0, made = 0;
        BlockPos.MutableBlockPos host = new BlockPos.MutableBlockPos();
        PathMap.Cells cave = HollowPaths.cells();
        // Leaving cells are drawn too, so they can fade out.
        List<VeinTrace.Cell> all = new ArrayList<>(shown.values());
        all.addAll(leaving);
        // Nearest first, so when the budget runs out it is the far cells that are skipped.
        all.sort(Comparator.comparingDouble(c -> sq(c, cam)));
        for (VeinTrace.Cell c : all) {
            double d = sq(c, cam);
            // The budget is checked per cell, so the last cell drawn can run past BUDGET. With no
            // cave cells, the loop stops at the first cell that has no drawing.
            if (texelsOut > BUDGET || cave == null && c.drawing == null) break;
            // Past both the dim and the lit reach nothing of the cell is drawn.
            if (d > Math.max(reachSq, litSq)) continue;
            // The box reaches one block below the cell as well as SIGHT_MARGIN all round.
            AABB box = new AABB(c.x - SIGHT_MARGIN, c.y - 1 - SIGHT_MARGIN, c.z - SIGHT_MARGIN,
                    c.x + 1 + SIGHT_MARGIN, c.y + 1 + SIGHT_MARGIN, c.z + 1 + SIGHT_MARGIN);
            if (!frustum.isVisible(box)) continue;

            if (c.drawing == null) {
                // At most NEW_DRAWINGS drawings are built per frame, nearest first. made keeps
                // counting, so later undrawn cells wait for another frame.
                if (made++ >= NEW_DRAWINGS) continue;
                c.drawing = VeinTrace.draw(c, cave);
            }
            cellsOut++;
            // Block light never drops below LIGHT_FLOOR.
            int packed = LevelRenderer.getLightColor(mc.level, host.set(c.x, c.y, c.z));
            // A packed block light of 0 is drawn as 2. Sky light is kept as it is.
            int light = LightTexture.pack(Math.max(LightTexture.block(packed), LIGHT_FLOOR), LightTexture.sky(packed));
            // The cell's own hearts and deaths, looked up once per cell rather than per texel.
            double[][] care = new double[c.nodes.size()][], died = new double[c.nodes.size()][];
            // The looked-up slots line up with c.nodes, the same indices as the heart bits.
            for (int h = 0; h < c.nodes.size(); h++) {
                care[h] = fronts.get(key(c.nodes.get(h)));
                died[h] = dying.get(key(c.nodes.get(h)));
            }
            VeinTrace.Drawing drawing = c.drawing;
            // The faces array holds 4 ints per face: x, y, z, then the face direction.
            for (int fi = 0; 4 * fi < drawing.faces.length; fi++) {
                boolean dimLive = false, brightLive = false;
                for (int g = 0; g < drawing.count; g++) if (drawing.face[g] == fi) {
                    float n = drawing.n[g];
                    // Stagger is per texel, so a cell never appears or vanishes in one stroke.
                    double stagger = FADE_TICKS * ((n * 7919f) % 1f);
                    // The stagger is the fractional part of n × 7919, times 25 ticks. For example,
                    // n = 0.5 gives 3959.5, so 0.5 of 25 = 12.5 ticks.
                    if (now - c.born < stagger) continue;
                    // A NaN gone means the cell is still shown. Texels with a small stagger appear
                    // first and also vanish first.
                    if (!Double.isNaN(c.gone) && now - c.gone >= stagger) continue;
                    // Far away only the first strands are drawn.
                    if (drawing.strand[g] >= THIN_STRANDS && d > THIN_SQ) continue;
                    // A texel is counted even when it lies past reachSq and ends up drawn in
                    // neither pass.
                    texelsOut++;
                    // The side picks both the heart mask and the twig bit used below.
                    int edge = drawing.side[g];
                    int shade = d > litSq ? 0
                            : level(c, edge, drawing.along[g], drawing.lag[g], n, now, flowTicks, out, care, died);
                    // A front passing over this texel draws it lit instead of dim.
                    if (shade > 0) {
                        // Levels 1 to 6 map to lit rows 0 to 3, with levels 2 and 3 sharing a row,
                        // as do 4 and 5.
                        lit[LIT_SHADE[shade - 1]][drawing.v[g]] |= 1 << drawing.u[g];
                        brightLive = true;
                    } else if (d <= reachSq) {
                        boolean branch = (c.twigs >> edge & 1) != 0;
                        // Twig edges split their texels over two dim shades at n = 0.5. Other
                        // edges split over four, at 0.12, 0.56 and 0.93.
                        int s = branch ? (n < 0.5 ? 0 : 1) : (n < 0.12 ? 0 : n < 0.56 ? 1 : n < 0.93 ? 2 : 3);
                        rest[s][drawing.v[g]] |= 1 << drawing.u[g];
                        dimLive = true;
                    }
                }
                int fb = 4 * fi;
                int x = drawing.faces[fb], y = drawing.faces[fb + 1], z = drawing.faces[fb + 2], face = drawing.faces[fb + 3];
                if (dimLive) for (int s = 0; s < 4; s++) emit(out_, dim, s, light, cam, field,
                        x, y, z, face, rects, SwallowBlots.rects(rest[s], 0, rects));
                if (brightLive) for (int s = 0; s < 4; s++) {
                    int rc = SwallowBlots.rects(lit[s], 0, rects);
                    // Lit runs are held for a second pass drawn with widened fog.
                    for (int k = 0; k < rc; k++) {
                        // The run is deferred so all lit runs share one batch under the widened
                        // fog.
                        litQuads.add(x); litQuads.add(y); litQuads.add(z); litQuads.add(face); litQuads.add(s);
                        for (int j = 0; j < 4; j++) litQuads.add(rects[4 * k + j]);
                    }
                }
            }
        }
        // Flush the dim vein before the lit pass.
        buffers.endBatch(RenderType.solid());
        if (!litQuads.isEmpty()) {
            // The lit vein is drawn at full brightness with the fog pushed back.
            RenderSystem.setShaderFogStart(fogStart * 1.3f);
            RenderSystem.setShaderFogEnd(fogEnd * 1.3f);
            out_ = buffers.getBuffer(RenderType.solid());
            int[] one = new int[4];
            for (int g = 0; g < litQuads.size(); g += 9) {
                for (int j = 0; j < 4; j++) one[j] = litQuads.getInt(g + 5 + j);
                // Each held run is emitted on its own, with a count of 1.
                emit(out_, bright, litQuads.getInt(g + 4), 0xF000F0, cam, field,
                        litQuads.getInt(g), litQuads.getInt(g + 1), litQuads.getInt(g + 2),
                        litQuads.getInt(g + 3), one, 1);
            }
            buffers.endBatch(RenderType.solid());
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        // Timing, logged every LOG_FRAMES frames.
        long spent = System.nanoTime() - t0;
        frameNanos += spent;
        frameMost = Math.max(frameMost, spent);
        cellsDrawn += cellsOut;
        texelsDrawn += texelsOut;
        // The sums reset after each log, while frameCount keeps running.
        if (++frameCount % LOG_FRAMES == 0) {
            Tremor.LOGGER.info("Hollow vein: {} ms a frame on average, {} ms at most, {} cells drawn of {} ({} leaving), {} texels a frame, flow {}, at {}",
                    ms(frameNanos / LOG_FRAMES), ms(frameMost), cellsDrawn / LOG_FRAMES, shown.size(),
                    leaving.size(), texelsDrawn / LOG_FRAMES, out ? "out" : "in", mc.player.blockPosition().toShortString());
            frameNanos = frameMost = cellsDrawn = texelsDrawn = 0;
        }
    }

    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }

    /**
     * Where each node's flow fronts are right now, in flow units. Flowing out, each
     * pulse's front travels away from its node; flowing in, fronts are laid out from
     * the node's newest beat at the beat period, up to {@link #FARTHEST}.
     */
    private static Map<Long, double[]> fronts(double now, int beatTicks, boolean out) {
        Map<Long, double[]> fronts = new HashMap<>();
        // With no beat period, living hearts show no fronts. Drains are still shown.
        if (beatTicks <= 0) return fronts;
        Map<Long, List<Double>> outward = new HashMap<>();
        Map<Long, Double> newest = new HashMap<>(); // node -> the newest beat's server time
        for (HollowPulse.Beat beat : HollowPulse.pulses()) {
            long key = VeinTrace.key(beat.node().getX(), beat.node().getY(), beat.node().getZ());
            // Flowing in, only the last beat listed for a node is kept.
            if (out) {
                // at is seconds since the beat. The front moves 5 flow units a second and is kept
                // for 24 s, which is up to 120 units.
                double at = (now - beat.time()) / 20.0;
                if (at >= 0 && at < 24.0)
                    outward.computeIfAbsent(key, k -> new ArrayList<>()).add(5.0 * at);
            } else newest.put(key, (double) beat.time());
        }
        // The newest beat seen, then every beat after it at the clock's cadence.
        for (var e : newest.entrySet()) {
            List<Double> fs = new ArrayList<>();
            for (int k = 0; ; k++) {
                // For a beat at now − 10 with a period of 40, fronts are at −2.5 + 10k, up to
                // 147.5. The loop ends because the period is positive.
                double f = 5.0 * (e.getValue() + (double) k * beatTicks - now) / 20.0;
                if (f > FARTHEST) break;
                fs.add(f);
            }
            outward.put(e.getKey(), fs);
        }
        for (var e : outward.entrySet()) fronts.put(e.getKey(),
                e.getValue().stream().mapToDouble(Double::doubleValue).toArray());
        return fronts;
    }

    /**
     * The brightest lit level any of the texel's hearts gives it: from the drain of
     * a dead heart, or from the passing fronts of a living one. 0 when unlit.
     */
    private static int level(VeinTrace.Cell c, int edge, float along, float lag, float strength,
                             double now, double flowTicks, boolean out, double[][] care, double[][] died) {
        // The loop stops once no higher heart bit is left in the mask.
        int best = 0, mask = c.hearts[edge];
        for (int h = 0; mask >> h != 0; h++) if ((mask >> h & 1) != 0) {
            double end = c.edge[edge][h];
            // Distance is interpolated from the edge's end to the cell's heart distance by along.
            // A NaN heart distance uses the end alone.
            double s = Double.isNaN(c.s[h]) ? end : end + (c.s[h] - end) * along;
            if (Double.isNaN(s)) continue;
            s += lag;
            // The drain front falls from the reach at death to 0 over DRAIN_TICKS, so a reach of
            // 40 is at 20 after 10 ticks. The tail fraction is capped at 0.99 so deep texels still
            // pass shade's t < 1 check.
            if (died[h] != null) {
                // A dead heart's drain pulls back from its farthest reach towards
                // the heart over DRAIN_TICKS; texels behind it are lit.
                double front = died[h][1] * (1 - (now - died[h][0]) / DRAIN_TICKS);
                if (s < front) best = Math.max(best, PulseShade.shade(
                        Math.min(0.99, (front - s) / (2.0 * flowTicks)), strength, 1, false));
            } else if (care[h] != null) for (double f : care[h]) {
                // Flowing out, the lit tail trails behind the front. Flowing in, it runs the other
                // way.
                double t = (out ? f - s : s - f) / flowTicks;
                if (t >= 0 && t < 1) best = Math.max(best, PulseShade.shade(t, strength, 1, false));
            }
        }
        return best;
    }

    private static void emit(VertexConsumer out, TextureAtlasSprite sprite, int level, int light, Vec3 cam,
                             HollowField field,
                             int x, int y, int z, int face, int[] rects, int count) {
        if (count == 0) return;
        int[] o = SwallowBlots.ORIGIN[face], a = SwallowBlots.AXIS_U[face], b = SwallowBlots.AXIS_V[face];
        Direction dir = Direction.from3DDataValue(face);
        // The lift rides on the ground's deformation and grows with distance past
        // LIFT_DISTANCE, so far strands stay above the surface they lie on.
        float rx = (float) (x - cam.x), ry = (float) (y - cam.y), rz = (float) (z - cam.z);
        double surface = field == null ? 0 : field.at(x + 0.5, y + 0.5, z + 0.5);
        // At 32 blocks the lift is 0.0025 × 2 = 0.005 above the deformed surface. Within 16 blocks
        // it stays 0.0025.
        float lift = (float) surface
                + LIFT * Math.max(1f, (float) Math.sqrt(rx * rx + ry * ry + rz * rz) / LIFT_DISTANCE);
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        // Each quad samples a single point, offset half a texel so it sits inside one speck, so
        // the whole run is one colour.
        float u0 = sprite.getU(SHADES[level][0] / 16f), v0 = sprite.getV(SHADES[level][1] / 16f);
        for (int i = 0; i < count; i++) {
            int u1 = rects[4 * i], v1 = rects[4 * i + 1], u2 = rects[4 * i + 2], v2 = rects[4 * i + 3];
            float[] cs = {u1, v1, u2, v1, u2, v2, u1, v2};
            for (int k = 0; k < 4; k++) {
                float ca = cs[2 * k] / 16f, cb = cs[2 * k + 1] / 16f;
                float ex = o[0] + a[0] * ca + b[0] * cb + nx * lift;
                float ey = o[1] + a[1] * ca + b[1] * cb + ny * lift;
                float ez = o[2] + a[2] * ca + b[2] * cb + nz * lift;
                // -1 is opaque white, leaving the sprite colour unchanged.
                out.addVertex(ex + rx, ey + ry, ez + rz, -1, u0, v0,
                        OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
            }
        }
    }
}
