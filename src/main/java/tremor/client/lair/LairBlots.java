package tremor.client.lair;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.client.hollow.VeinWeb;
import tremor.client.render.DeformationRenderer;
import tremor.core.lair.Grip;
import tremor.core.lair.LairOil;
import tremor.core.lair.LairShape;
import tremor.core.shape.SwallowBlots;

/**
 * Oil painted on the walls of a lair.
 *
 * The walls keep their own texture; what we do instead is lay a dark quad
 * over the rock:
 *
 * - worked out once per lair from its shape, on a background worker;
 * - the solid quads, and the translucent bands per face, kept apart;
 * - baked in the lair's own co-ordinates and moved with one translate, so
 *   a whole cell of quads costs one matrix to keep right;
 * - drawn on top of the walls with a polygon offset;
 * - visibility is tested against the frustum our own way, per cell.
 */
public final class LairBlots {

    /** The oil's still texture.  Nothing of it is ever written - we only read its UVs. */
    private static final ResourceLocation OIL = ResourceLocation.fromNamespaceAndPath(
            "tremor", "block/oil_still");

    /** At which distance everything disappears, and at which the wet bands start. */
    private static final double FAR = 48.0;
    private static final double NEAR = 24.0;
    private static final double FADE = 8.0;

    /**
     * How far above the rock to lay a quad.  It grows with distance past
     * LIFT_DISTANCE, and on top sits a polygon offset for whatever the depth
     * buffer can still decide.
     */
    private static final float LIFT = 0.0015F;
    private static final float LIFT_DISTANCE = 16.0F;

    /** The bands: how much of the texture shows on each layer. */
    private static final float[] STRENGTH = { 1.0F, 0.84F, 0.6F };
    /** How much of the sprite the quads walk inside from its edges, so bilinear sampling does not bleed a transparent neighbour in. */
    private static final float INSET = 1.0F / 256.0F;
    /**
     * How far the solid band's rectangles grow past their edges, so no sliver
     * of rock shows between neighbouring rectangles.
     */
    private static final float HAIR = 0.001F;

    /** Ticks a newly built cell takes to fade in. */
    private static final double COME_IN = 20.0;

    /** How far beyond FAR cells are already built, so they are ready before they come into sight. */
    private static final double BUILD_AHEAD = 12.0;

    /** A cell holds at most this many faces, so every buffer costs about the same. */
    private static final int PART = 96;

    /** How many faces are looked at, in all, each frame - spread over the cells seen. */
    private static final int LOOKS = 160;

    /** How many non-air probes it takes to call a lair painted. */
    private static final int PLAIN = 24;

    /** How many probes are read per frame while a lair is judged. */
    private static final int PROBES = 128;

    /** "Not judged yet", "painted" and "keeps its oiled stone". */
    private static final int UNSURE = 0;
    private static final int PAINTED = 1;
    private static final int STONE = -1;

    /** One painted block face: its block, side, the rectangles per band, and how it was last seen. */
    static final class Face {
        final int x, y, z, side;
        final int[] rects;
        final int[] count;
        int round;
        /** The light and visibility it was last looked at with. */
        int light;
        boolean shown;
        /** Its place along the lair, compared against the front. */
        float point;
        /** The lair it was laid from. */
        WorldLairClient.Known in;
        /** The frame it last rode on a deformed block, so the cell's buffer skips it. */
        int rode = -1;
        /**
         * The copy, proud edges and seams are filled again each frame for riding and laid faces.
         */
        DeformationRenderer.Copy copy;
        float[] proud;
        List<DeformationRenderer.Copy> seams = List.of();
        /**
         * This is set when the lair is cut into cells and is null before.
         */
        Cell cell;

        Face(int x, int y, int z, int side, int[] rects, int[] count) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.rects = rects;
            this.count = count;
        }
    }

    /** One lair, understood once: its faces, and by which blocks they are found again. */
    static final class Mesh {
        /** The faces, one list per 16³ chunk. */
        final Map<Long, List<Face>> cells = new HashMap<>();
        /** The faces by the block they cover, for finding the ones under a deformed block. */
        final Long2ObjectOpenHashMap<Face[]> blocks = new Long2ObjectOpenHashMap<>();
        /** The oiled blocks to probe, shuffled. */
        long[] probes = new long[0];
        int faces, rects;
        /** The faces inside the air cells, by the air cell. */
        final Long2ObjectOpenHashMap<Face[]> laid = new Long2ObjectOpenHashMap<>();
        /** The same faces ordered by their point, and those points. */
        Face[] laidOrder = new Face[0];
        float[] laidAt = new float[0];
    }

    /** A lair as the client sees it: its mesh being worked out, then its cells. */
    private static final class Lair {
        final WorldLairClient.Known known;
        final CompletableFuture<Mesh> working;
        Mesh mesh;
        /** How the chunks were cut, once they were. */
        Cell[] cells;
        /** What the lair's own blocks say of it: unknown, painted (draw), oiled stone (never drawn). */
        int verdict = UNSURE;
        /** The non-air probes seen so far. */
        int plain;
        /** Where in the shuffled probes the reading stands. */
        int probed;

        Lair(WorldLairClient.Known known) {
            this.known = known;
            working = CompletableFuture.supplyAsync(() -> {
                long began = System.nanoTime();
                Mesh mesh = build(known.shape(), known.seed);
                Tremor.LOGGER.info("Lair blots: {} rectangles on {} faces, {} faces of its closing's blocks, worked out in {} ms",
                        mesh.rects, mesh.faces, mesh.laidOrder.length, (System.nanoTime() - began) / 1_000_000);
                return mesh;
            }, Util.backgroundExecutor());
        }
    }

    /** Up to PART faces of one 16³ chunk - the unit of building and drawing. */
    private static final class Cell {
        final Lair lair;
        final int x, y, z;
        final List<Face> faces;
        VertexBuffer gpu;
        boolean built, stale;
        /** When the cell was first built, for fading it in. */
        double builtAt = Double.NaN;
        float black, wet;
        /** Where each band of every face starts in the buffer, in quads. */
        final int[][] starts = new int[3][];
        /** The face looked at last, so looking walks round the cell. */
        int looking;
        /** The frame a face of it last rode on a deformed block. */
        int rode = -1;
        /** The frame it was last collected in. */
        int seen = -1;
        /** The runs of quads to draw this frame. */
        final IntArrayList solid = new IntArrayList(), wetRuns = new IntArrayList();

        Cell(Lair lair, int x, int y, int z, List<Face> faces) {
            this.lair = lair;
            this.x = x;
            this.y = y;
            this.z = z;
            this.faces = faces;
            // Each array has one entry more than there are faces, so starts[t][i + 1] ends face i
            // and starts[t][n] ends the band.
            for (int t = 0; t < 3; t++) starts[t] = new int[faces.size() + 1];
        }

        /** The squared distance from the camera to the cell's cube. */
        double far(Vec3 cam) {
            WorldLairClient.Known k = lair.known;
            // Per axis this is the gap from the camera to the cube, zero within its span, so the
            // distance is 0 inside the cube.
            double dx = Math.max(0, Math.max(k.x + 16 * x - cam.x, cam.x - (k.x + 16 * x + 16)));
            double dy = Math.max(0, Math.max(k.y + 16 * y - cam.y, cam.y - (k.y + 16 * y + 16)));
            double dz = Math.max(0, Math.max(k.z + 16 * z - cam.z, cam.z - (k.z + 16 * z + 16)));
            return dx * dx + dy * dy + dz * dz;
        }

        /** Collects the runs to draw: everything, or all but the faces riding this frame. */
        void runs(int frame, boolean wet) {
            int n = faces.size();
            // With no face riding this frame, each band is one run over the whole cell. Otherwise
            // each face's share is added one by one, so the riding faces can be left out.
            if (rode != frame) {
                add(solid, starts[0][0], starts[0][n]);
                // Bands 1 and 2 are baked back to back, so starts[1][n] equals starts[2][0], and
                // one run from starts[1][0] to starts[2][n] covers both wet bands.
                if (wet) add(wetRuns, starts[1][0], starts[2][n]);
                return;
            }
            for (int t = 0; t < (wet ? 3 : 1); t++) {
                for (int i = 0; i < n; i++) {
                    if (faces.get(i).rode != frame) add(t == 0 ? solid : wetRuns, starts[t][i], starts[t][i + 1]);
                }
            }
        }

        private static void add(IntArrayList runs, int from, int to) {
            int n = runs.size();
            // Runs that meet are merged: with [0, 5] kept, adding 5 to 9 gives [0, 9], one draw
            // call instead of two. An empty run (from == to) adds nothing.
            if (from == to) {
            } else if (n > 0 && runs.getInt(n - 1) == from) {
                runs.set(n - 1, to);
            } else {
                runs.add(from);
                runs.add(to);
            }
        }
    }

    /**
     * Keyed by the identity of each Known, not by equality.
     */
    private static final Map<WorldLairClient.Known, Lair> LAIRS = new IdentityHashMap<>();

    /** The cells that have something to draw this frame - filled, drawn, then cleared. */
    private static final List<Cell> KEPT = new ArrayList<>();

    /** The faces on a deformed block this frame, drawn with it rather than from the cell's buffer. */
    private static final List<Face> RIDING = new ArrayList<>();
    /** Every side's shade, read once a frame. */
    private static final float[] shade = new float[6];
    private static int frame;

    /** Hides the blots while set. */
    public static boolean hidden;
    private static ByteBufferBuilder building;
    private static TextureAtlasSprite builtWith;

    private static long logNanos, logMost, logQuads;
    private static long logFrames;

    private LairBlots() {
    }

    /** How far from the camera cells are built. */
    private static final double BUILD_DISTANCE = BUILD_AHEAD + 48.0;

    /** Roughly how many laid faces are looked at per frame. */
    private static final int LAID_LOOKS = 1500;

    /**
     * Works out a lair's blots: a face for each block beside its air that the
     * oil paints, the faces inside the air, and the probes that judge the lair.
     */
    static Mesh build(LairShape shape, long seed) {
        Mesh mesh = new Mesh();
        // This scratch is reused for every face: rows holds 16 entries for each of the three
        // bands.
        int[] rows = new int[48];
        int[] out = new int[1024];
        int[] all = new int[3 * 1024];
        Map<Long, List<Face>> byBlock = new HashMap<>();
        List<Long> probes = new ArrayList<>();
        Set<Long> probed = new HashSet<>();
        Set<Long> socket = Grip.socket(shape, seed);
        for (long cell : shape.air.keySet()) {
            if (socket.contains(cell)) continue;
            int[] c = LairShape.cell(cell);
            for (int k = 0; k < 6; k++) {
                int x = c[0] + VeinWeb.DX[k];
                int y = c[1] + VeinWeb.DY[k];
                int z = c[2] + VeinWeb.DZ[k];
                long key = LairShape.key(x, y, z);
                // Air neighbours are skipped unless they are in the socket, whose cells count as
                // wall here.
                if (shape.air(x, y, z) && !socket.contains(key)) continue;
                int zone = LairOil.zone(shape, x, y, z);
                // A block is probed at most once, however many air cells touch it, and only if it
                // is oiled and not in the socket.
                if (!socket.contains(key) && probed.add(key)
                        && LairOil.oiled(shape, seed, x, y, z, zone, shape.air(x, y + 1, z))) {
                    probes.add(key);
                }
                // k ^ 1 is the side of the neighbouring block that faces back toward this air
                // cell.
                if (!LairOil.face(shape, seed, socket, x, y, z, k ^ 1, zone, rows)) continue;
                Face face = face(shape, x, y, z, k ^ 1, rows, out, all);
                // Faces are grouped by the 16³ chunk of their lair-relative block, with >> 4
                // rounding down for negatives too.
                mesh.cells.computeIfAbsent(
                        LairShape.key(x >> 4, y >> 4, z >> 4), on -> new ArrayList<>()).add(face);
                byBlock.computeIfAbsent(key, on -> new ArrayList<>()).add(face);
                mesh.faces++;
                mesh.rects += face.rects.length / 4;
            }
        }
        byBlock.forEach((key, faces) -> mesh.blocks.put(key, faces.toArray(new Face[0])));
        /* The faces inside the air cells, ordered by their point. */
        List<Face> laid = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
            if (socket.contains(e.getKey())) continue;
            int[] c = LairShape.cell(e.getKey());
            int zone = LairOil.zone(shape, c[0], c[1], c[2]);
            List<Face> mine = new ArrayList<>(2);
            for (int k = 0; k < 6; k++) {
                if (shape.air(c[0] + VeinWeb.DX[k], c[1] + VeinWeb.DY[k], c[2] + VeinWeb.DZ[k])
                        && LairOil.face(shape, seed, socket, c[0], c[1], c[2], k, zone, rows)) {
                    Face face = face(shape, c[0], c[1], c[2], k, rows, out, all);
                    // A point of -1 is placed at foot - 3.
                    face.point = e.getValue() == -1 ? shape.foot - 3 : e.getValue();
                    mine.add(face);
                    laid.add(face);
                }
            }
            if (!mine.isEmpty()) mesh.laid.put((long)e.getKey(), mine.toArray(new Face[0]));
        }
        laid.sort(Comparator.comparingDouble(f -> f.point));
        mesh.laidOrder = laid.toArray(new Face[0]);
        mesh.laidAt = new float[laid.size()];
        for (int i = 0; i < laid.size(); i++) mesh.laidAt[i] = laid.get(i).point;
        /* The probes are read in a shuffled order. */
        Collections.shuffle(probes, new Random(seed));
        mesh.probes = probes.stream().mapToLong(Long::longValue).toArray();
        return mesh;
    }

    private static Face face(LairShape shape, int x, int y, int z, int side, int[] rows, int[] out, int[] all) {
        int[] count = new int[3];
        int n = 0;
        for (int t = 0; t < 3; t++) {
            // Each band's rows start 16 entries further into rows. out is scratch for one band,
            // all for all three.
            count[t] = SwallowBlots.rects(rows, 16 * t, out);
            System.arraycopy(out, 0, all, n, 4 * count[t]);
            n += 4 * count[t];
        }
        // rects holds four ints per rectangle (u0, v0, u1, v1 in sixteenths), band 0 first, then
        // bands 1 and 2. count holds each band's number of rectangles.
        Face face = new Face(x, y, z, side, Arrays.copyOf(all, n), count);
        for (int e = 0; e < 4; e++) {
            int[] axis = e < 2 ? SwallowBlots.AXIS_U[side] : SwallowBlots.AXIS_V[side];
            int sign = e % 2 == 0 ? -1 : 1;
            // round gets one bit per edge (-u, +u, -v, +v), set when the block beside the face's
            // block on that edge is air.
            face.round |= shape.air(x + sign * axis[0], y + sign * axis[1], z + sign * axis[2]) ? 1 << e : 0;
        }
        return face;
    }

    static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        /* A lair left this world's knowledge: give its GPU buffers back. */
        LAIRS.entrySet().removeIf(e -> !WorldLairClient.KNOWN.containsValue(e.getKey()) && close(e.getValue()));
        if (WorldLairClient.KNOWN.isEmpty() || mc.level == null || hidden) return;

        frame++;
        long began = System.nanoTime();
        double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        TextureAtlasSprite oil = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(OIL);
        // UVs are baked into the cell buffers. A different oil sprite therefore frees every
        // buffer, and the cells are rebuilt with the new one.
        if (oil != builtWith) {
            LAIRS.values().forEach(LairBlots::close);
            builtWith = oil;
        }
        for (Direction d : Direction.values()) shade[d.ordinal()] = mc.level.getShade(d, true);

        Vec3 cam = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /* The cells near and in view, collected as they pass. */
        List<Cell> seen = new ArrayList<>();
        for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
            if (known.level != mc.level) continue;
            // The entry, and with it the background build, is made for every known lair of this
            // level before the distance test, so the mesh can be ready before the camera comes
            // near.
            Lair lair = LAIRS.computeIfAbsent(known, Lair::new);
            if (!known.near(cam.x, cam.y, cam.z, BUILD_DISTANCE)) continue;
            // getNow does not block: until the worker finishes, this lair is skipped for the
            // frame.
            if (lair.mesh == null && (lair.mesh = lair.working.getNow(null)) == null) continue;

            if (lair.verdict == UNSURE) judge(mc.level, lair, pos);
            // Only painted lairs go on. STONE is never reset, so such a lair is never drawn.
            if (lair.verdict != PAINTED) continue;
            if (lair.cells == null) lair.cells = cells(lair);

            /* Only the cells around the camera are tested. */
            int cx = (int)Math.floor(cam.x - known.x) >> 4;
            int cy = (int)Math.floor(cam.y - known.y) >> 4;
            int cz = (int)Math.floor(cam.z - known.z) >> 4;
            // ceil(48 / 16) + 1 = 4 cells each way. Cells outside this box are skipped before the
            // distance and frustum tests.
            int reach = (int)Math.ceil(FAR / 16) + 1;
            for (Cell cell : lair.cells) {
                if (!cell.built) continue;
                if (Math.abs(cell.x - cx) > reach || Math.abs(cell.y - cy) > reach || Math.abs(cell.z - cz) > reach) continue;
                double away = Math.sqrt(cell.far(cam));
                // The box is one block wider on each side than the cell, so quads on the cell's
                // outer faces, lifted off the rock, still count as in view.
                if (away > FAR || !frustum.isVisible(new AABB(
                        known.x + 16 * cell.x - 1, known.y + 16 * cell.y - 1, known.z + 16 * cell.z - 1,
                        known.x + 16 * cell.x + 17, known.y + 16 * cell.y + 17, known.z + 16 * cell.z + 17))) continue;
                // A cell built in sight ramps from 0 to 1 over COME_IN ticks. One built out of
                // sight has builtAt set COME_IN back, so it starts at 1.
                float in = (float)Math.min(1.0, (now - cell.builtAt) / COME_IN);
                /* The solid band fades in below FAR, the wet bands below NEAR. */
                cell.black = in * (float)Math.min(1.0, (FAR - away) / FADE);
                cell.wet = in * (float)Math.max(0.0, Math.min(1.0, (NEAR - away) / FADE));
                cell.seen = frame;
                seen.add(cell);
            }
        }

        /* Look at a few faces of every seen cell. */
        look(mc.level, seen, pos);
        /* The faces riding deformed blocks first: the cells' buffers skip them. */
        ride();
        /* The faces inside the lairs near their front. */
        laid(mc.level, cam, pos);
        /* Collect the runs each seen cell draws. */
        for (Cell cell : seen) {
            cell.runs(frame, cell.wet > 0);
            if (cell.solid.isEmpty() && cell.wetRuns.isEmpty()) continue;
            KEPT.add(cell);
        }
        int quads = drawKept(event.getModelViewMatrix(), cam) + drawRiding(event.getModelViewMatrix(), cam);
        buildNearest(mc.level, cam, oil, now, pos);

        long spent = System.nanoTime() - began;
        /* Logged only while something is drawn. */
        if (quads > 0) {
            logNanos += spent;
            logMost = Math.max(logMost, spent);
            logQuads += quads;
            logFrames++;
            if (logFrames == 300) {
                // 3.0e8 is 300 frames times 1e6 nanoseconds a millisecond, so the first figure is
                // the mean in ms.
                Tremor.LOGGER.info("Lair blots: {} ms a frame on average, {} ms at most, {} quads a frame",
                        String.format(Locale.ROOT, "%.3f", logNanos / 3.0e8), String.format(Locale.ROOT, "%.3f", logMost / 1.0e6), logQuads / 300);
                logFrames = logQuads = logMost = logNanos = 0;
            }
        }
    }

    /**
     * Reads this lair's own blocks at its probes: oiled stone means it is not
     * painted, enough other non-air blocks mean it is, and until then it stays
     * undecided.
     */
    private static void judge(ClientLevel level, Lair lair, BlockPos.MutableBlockPos pos) {
        long[] probes = lair.mesh.probes;
        // With no oiled probe to check, the lair is painted at once.
        if (probes.length == 0) {
            lair.verdict = PAINTED;
            return;
        }
        WorldLairClient.Known k = lair.known;
        // A frame makes at most PROBES reads and at most one pass over the probes. The index
        // wraps, so later frames read the same probes again while the verdict stays unsure.
        for (int n = 0, max = Math.min(PROBES, probes.length); n < max; n++) {
            // Each pass over the probes counts its non-air answers afresh, so no probe counts twice.
            if (lair.probed % probes.length == 0) lair.plain = 0;
            int[] c = LairShape.cell(probes[lair.probed++ % probes.length]);
            BlockState state = level.getBlockState(pos.set(k.x + c[0], k.y + c[1], k.z + c[2]));
            // One oiled-stone probe settles it for good, however many non-air ones came before.
            if (state.is(TremorBlocks.OILED_STONE.get())) {
                lair.verdict = STONE;
                Tremor.LOGGER.info("Lair blots: lair at {} {} {} keeps its oiled stone, not painted", k.x, k.y, k.z);
                return;
            }
            // Air answers count for nothing. A lair with fewer than PLAIN probes needs every one
            // of them to read non-air: with 10 probes, all 10.
            if (!state.isAir() && ++lair.plain >= Math.min(PLAIN, probes.length)) {
                lair.verdict = PAINTED;
                return;
            }
        }
    }

    /** Cuts a lair's faces into cells of at most PART faces per chunk - one buffer, one offset and one cull test a piece. */
    private static Cell[] cells(Lair lair) {
        List<Cell> cells = new ArrayList<>(lair.mesh.cells.size());
        lair.mesh.cells.forEach((key, faces) -> {
            int[] c = LairShape.cell(key);
            for (int from = 0; from < faces.size(); from += PART) {
                // The cells share sub-lists of the mesh's per-chunk lists. A chunk of 200 faces
                // gives cells of 96, 96 and 8.
                Cell cell = new Cell(lair, c[0], c[1], c[2], faces.subList(from, Math.min(faces.size(), from + PART)));
                cell.faces.forEach(face -> face.cell = cell);
                cells.add(cell);
            }
        });
        // Sorting by cell co-ordinates makes the cell order independent of the hash map's
        // iteration order.
        cells.sort(Comparator.comparingInt((Cell c) -> c.x).thenComparingInt(c -> c.y).thenComparingInt(c -> c.z));
        return cells.toArray(new Cell[0]);
    }

    /**
     * Looks at a few faces of each seen cell, LOOKS in all, walking round each
     * cell; a cell with a changed face is marked stale.
     */
    private static void look(ClientLevel level, List<Cell> seen, BlockPos.MutableBlockPos pos) {
        if (seen.isEmpty()) return;
        // Each seen cell gets LOOKS divided by the seen count, at least one. Ten cells get 16
        // faces each, but 300 cells still get one each, so the total can pass LOOKS.
        int each = Math.max(1, LOOKS / seen.size());
        for (Cell cell : seen) {
            for (int n = 0, num = Math.min(each, cell.faces.size()); n < num; n++) {
                // The index moves before the read and wraps, so successive frames walk round the
                // whole cell.
                cell.looking = (cell.looking + 1) % cell.faces.size();
                if (look(level, cell.lair.known, cell.faces.get(cell.looking), pos)) cell.stale = true;
            }
        }
    }

    /**
     * Reads one face's state: whether its block is still solid rock with an
     * open block in front of it, and the light in front.
     *
     * @return whether the face changed - what a built cell must be rebuilt for
     */
    private static boolean look(ClientLevel level, WorldLairClient.Known known, Face face, BlockPos.MutableBlockPos pos) {
        int wx = known.x + face.x, wy = known.y + face.y, wz = known.z + face.z;
        int light = face.light;
        boolean shown = face.shown;
        BlockState state = level.getBlockState(pos.set(wx, wy, wz));
        // Oiled stone and lair veins are not painted, even though they render solid.
        boolean solid = state.isSolidRender(level, pos) && !state.is(TremorBlocks.OILED_STONE.get())
                && !state.is(TremorBlocks.LAIR_VEIN.get());
        // pos moves to the block in front of the face. The light is read there, since the face's
        // own block is solid.
        pos.set(wx + VeinWeb.DX[face.side], wy + VeinWeb.DY[face.side], wz + VeinWeb.DZ[face.side]);
        face.shown = solid && !level.getBlockState(pos).isSolidRender(level, pos);
        face.light = LevelRenderer.getLightColor(level, pos);
        // A light change only counts while the face is shown. A hidden face's light is still
        // updated but never marks the cell stale.
        return face.shown != shown || face.shown && face.light != light;
    }

    /** Collects the faces on deformed blocks this frame, with the copies they are drawn on. */
    private static void ride() {
        RIDING.clear();
        DeformationRenderer.copied(packed -> {
            int bx = BlockPos.getX(packed), by = BlockPos.getY(packed), bz = BlockPos.getZ(packed);
            for (Lair lair : LAIRS.values()) {
                WorldLairClient.Known k = lair.known;
                // A lair without cells has no Face.cell set yet, so it is skipped.
                Face[] faces = lair.cells == null
                        ? null : lair.mesh.blocks.get(LairShape.key(bx - k.x, by - k.y, bz - k.z));
                if (faces == null) continue;
                DeformationRenderer.Copy copy = DeformationRenderer.copy(bx, by, bz);
                for (Face face : faces) {
                    // Only faces of cells collected this frame ride. A face not shown, or on a
                    // block without a copy, stays in its cell's buffer.
                    if (copy == null || !face.shown || face.cell.seen != frame) continue;
                    face.rode = frame;
                    face.copy = copy;
                    face.proud = DeformationRenderer.proud(bx, by, bz, face.side, copy);
                    face.seams = DeformationRenderer.seams(bx, by, bz);
                    // Marking the cell makes runs() split it per face this frame, leaving this
                    // face out of the buffer's draw.
                    face.cell.rode = frame;
                    RIDING.add(face);
                }
            }
        });
    }

    /**
     * Draws the kept cells from their buffers, shifted to each lair with one
     * matrix.
     *
     * @return the quads drawn (a sample for the log)
     */
    private static int drawKept(Matrix4f view, Vec3 cam) {
        if (KEPT.isEmpty()) return 0;
        int quads = 0;
        VertexFormat.IndexType type = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS).type();
        RenderSystem.enablePolygonOffset();
        /* Pull the blots in front of the rock's own faces. */
        RenderSystem.polygonOffset(0.0F, -2.0F);
        for (int pass = 0; pass < 2; pass++) {
            /* Solid first, then the darkening pass. */
            RenderType state = pass == 0 ? RenderType.solid() : LairType.DARKENING;
            state.setupRenderState();
            ShaderInstance shader = RenderSystem.getShader();
            Matrix4f lair = new Matrix4f();
            for (Cell cell : KEPT) {
                boolean whole = cell.black >= 1.0F;
                // This reads as (pass == 0) == whole. A fully faded-in solid band is drawn in the
                // solid pass, one still fading in the darkening pass, and never in both.
                IntArrayList black = pass == 0 == whole ? cell.solid : null;
                IntArrayList wet = pass == 1 ? cell.wetRuns : null;
                if (shader == null || cell.gpu == null || black == null && wet == null) continue;
                WorldLairClient.Known at = cell.lair.known;
                // The buffer holds lair-relative positions. The lair's origin minus the camera is
                // worked out in double before the float cast, so large world co-ordinates do not
                // lose precision.
                lair.set(view).translate((float)(at.x - cam.x), (float)(at.y - cam.y), (float)(at.z - cam.z));
                cell.gpu.bind();
                /*
                 * A fully faded-in solid band goes in the solid pass at alpha 1;
                 * one still fading goes in the darkening pass with its alpha.
                 */
                if (black != null && !black.isEmpty()) {
                    // Pass 0 draws at full alpha. In pass 1 the solid band takes the cell's fade,
                    // which scales the strength baked into each vertex.
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, pass == 0 ? 1.0F : cell.black);
                    shader.setDefaultUniforms(VertexFormat.Mode.QUADS, lair, RenderSystem.getProjectionMatrix(),
                            Minecraft.getInstance().getWindow());
                    shader.apply();
                    quads += runs(black, type);
                }
                if (wet != null && !wet.isEmpty()) {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, cell.wet);
                    shader.setDefaultUniforms(VertexFormat.Mode.QUADS, lair, RenderSystem.getProjectionMatrix(),
                            Minecraft.getInstance().getWindow());
                    shader.apply();
                    quads += runs(wet, type);
                }
            }
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            if (shader != null) shader.clear();
            VertexBuffer.unbind();
            state.clearRenderState();
        }
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        /* The runs are collected anew each frame. */
        for (Cell cell : KEPT) {
            cell.solid.clear();
            cell.wetRuns.clear();
        }
        KEPT.clear();
        return quads;
    }

    /** Draws coalesced runs of quads of the sequential index buffer (six indices each). */
    private static int runs(IntArrayList runs, VertexFormat.IndexType type) {
        int quads = 0;
        for (int k = 0; k < runs.size(); k += 2) {
            int from = runs.getInt(k), to = runs.getInt(k + 1);
            // Each quad is six indices of the sequential quad index buffer. A run from 10 to 14
            // draws 24 indices starting 60 indices in, which with 2-byte indices is byte offset
            // 120.
            GlStateManager._drawElements(GL11.GL_TRIANGLES, 6 * (to - from), type.asGLType, 6L * from * type.bytes);
            quads += to - from;
        }
        return quads;
    }

    /** The laid faces drawn this frame. */
    private static final List<Face> LAID = new ArrayList<>();

    /**
     * Collects the faces inside the lairs near their front and within FAR,
     * looking at a share of them each frame.
     */
    private static void laid(ClientLevel level, Vec3 cam, BlockPos.MutableBlockPos pos) {
        LAID.clear();
        for (Lair lair : LAIRS.values()) {
            WorldLairClient.Known k = lair.known;
            // A lair whose front is zero or less has nothing laid to draw.
            if (lair.mesh == null || lair.verdict != PAINTED || k.level != level || k.front <= 0) continue;
            float[] at = lair.mesh.laidAt;
            // laidAt is sorted, so faces with points in [front - 8, front + 16) form one slice. A
            // negative result is an insertion point, turned back with -r - 1.
            int from = Arrays.binarySearch(at, (float)k.front - 8);
            int to = Arrays.binarySearch(at, (float)k.front + 16);
            from = from < 0 ? -from - 1 : from;
            to = to < 0 ? -to - 1 : to;
            // Among equal points the search may land anywhere, so step back to the first of them.
            while (from > 0 && at[from - 1] == (float)k.front - 8) from--;
            while (to > 0 && at[to - 1] == (float)k.front + 16) to--;
            // With 4000 faces in the slice, every is 3. (i + frame) % every staggers them, so each
            // face is looked at every third frame.
            int every = Math.max(1, (to - from + LAID_LOOKS - 1) / LAID_LOOKS);
            for (int i = from; i < to; i++) {
                Face face = lair.mesh.laidOrder[i];
                double dx = k.x + face.x + .5 - cam.x, dy = k.y + face.y + .5 - cam.y, dz = k.z + face.z + .5 - cam.z;
                // Only faces whose block centre is within 48 blocks (FAR) are kept.
                if (dx * dx + dy * dy + dz * dz > 48.0 * 48.0) continue;
                if ((i + frame) % every == 0) look(level, k, face, pos);
                if (!face.shown) continue;
                int bx = k.x + face.x, by = k.y + face.y, bz = k.z + face.z;
                face.copy = DeformationRenderer.copy(bx, by, bz);
                face.proud = face.copy == null ? null : DeformationRenderer.proud(bx, by, bz, face.side, face.copy);
                face.seams = face.copy == null ? List.of() : DeformationRenderer.seams(bx, by, bz);
                face.in = k;
                LAID.add(face);
            }
        }
    }

    /** Opacity at a distance: full until FADE short of reach, nothing from reach on. */
    private static float fade(double far, double reach) {
        // With reach 48 the result is full up to 40 blocks, 0.5 at 44, and 0 from 48 on.
        return (float)Math.max(0.0, Math.min(1.0, (reach - far) / FADE));
    }

    /** Draws the faces inside one air cell of a lair into the given buffers. */
    static void drawOn(WorldLairClient.Known known, int x, int y, int z, PoseStack.Pose pose,
                       MultiBufferSource buffers, int light, double far) {
        Lair lair = LAIRS.get(known);
        Face[] faces = lair == null || lair.mesh == null || lair.verdict != PAINTED
                || builtWith == null || hidden ? null : lair.mesh.laid.get(LairShape.key(x, y, z));
        if (faces == null) return;
        float black = fade(far, FAR), wet = fade(far, NEAR);
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer out = buffers.getBuffer(pass == 0 ? RenderType.solid() : LairType.DARKENING);
            for (Face face : faces) {
                int at = 0;
                for (int t = 0; t < 3; t++) {
                    float strength = t == 0 ? black : STRENGTH[t] * wet;
                    // This follows the cell passes: the solid band goes in pass 0 only when fully
                    // faded in, otherwise in pass 1 with the wet bands. Bands at zero strength are
                    // skipped.
                    boolean here = pass == 0 == (t == 0 && black >= 1.0F) && strength > 0;
                    for (int r = 0; r < face.count[t]; r++, at += 4) {
                        // The lift grows with distance past LIFT_DISTANCE: 0.002 up to 16 blocks,
                        // 0.004 at 32.
                        if (here) on(out, face, at, strength, t == 0, pose, light,
                                (float)(0.002 * Math.max(1.0, far / LIFT_DISTANCE)));
                    }
                }
            }
        }
    }

    private static void on(VertexConsumer out, Face face, int i, float strength, boolean black,
                           PoseStack.Pose pose, int light, float lift) {
        int side = face.side;
        int[] r = face.rects;
        int[] o = SwallowBlots.ORIGIN[side];
        int[] a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        float nx = VeinWeb.DX[side], ny = VeinWeb.DY[side], nz = VeinWeb.DZ[side];
        float hair = black ? HAIR : 0;
        int g = Math.min(255, Math.round(255 * shade[side]));
        // Alpha carries the strength and the grey carries the side's shade: strength 0.6 gives
        // alpha 153.
        int colour = Math.round(255 * strength) << 24 | g << 16 | g << 8 | g;
        float u0 = r[i] / 16F - hair, u1 = r[i + 2] / 16F + hair;
        float v0 = r[i + 1] / 16F - hair, v1 = r[i + 3] / 16F + hair;
        for (int j = 0; j < 4; j++) {
            // Corners go (u0, v0), (u1, v0), (u1, v1), (u0, v1), round the rectangle.
            float u = j == 1 || j == 2 ? u1 : u0;
            float v = j >= 2 ? v1 : v0;
            // UVs are clamped INSET inside the sprite even where HAIR pushes the quad past 0 or 1,
            // and v is flipped as 1 - v.
            out.addVertex(pose, o[0] + a[0] * u + b[0] * v + nx * lift, o[1] + a[1] * u + b[1] * v + ny * lift,
                    o[2] + a[2] * u + b[2] * v + nz * lift)
                    .setColor(colour)
                    .setUv(builtWith.getU(Mth.clamp(u, INSET, 1 - INSET)), builtWith.getV(1 - Mth.clamp(v, INSET, 1 - INSET)))
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    /** Draws the riding and laid faces, moved with their deformed blocks. */
    private static int drawRiding(Matrix4f view, Vec3 cam) {
        if (RIDING.isEmpty() && LAID.isEmpty()) return 0;
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        // The model-view stack is set to the level's view and restored afterwards, because these
        // vertices are given relative to the camera, not baked per lair.
        stack.pushMatrix();
        stack.set(view);
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        int quads = 0;
        RenderSystem.enablePolygonOffset();
        // This pulls further forward than the cell passes' -2.
        RenderSystem.polygonOffset(0.0F, -4.0F);
        for (int pass = 0; pass < 2; pass++) {
            RenderType type = pass == 0 ? RenderType.solid() : LairType.DARKENING;
            VertexConsumer out = buffers.getBuffer(type);
            int n = RIDING.size() + LAID.size();
            for (int f = 0; f < n; f++) {
                Face face = f < RIDING.size() ? RIDING.get(f) : LAID.get(f - RIDING.size());
                Cell cell = f < RIDING.size() ? face.cell : null;
                WorldLairClient.Known k = cell != null ? cell.lair.known : face.in;
                double ox = k.x + face.x - cam.x, oy = k.y + face.y - cam.y, oz = k.z + face.z - cam.z;
                double far = Math.sqrt(ox * ox + oy * oy + oz * oz);
                // The lift matches the baked cells up to 16 blocks, then grows: 0.0015 at 16,
                // 0.00375 at 40.
                float off = LIFT * Math.max(1, (float)far / LIFT_DISTANCE);
                // Riding faces take their cell's fades. Laid faces have no cell and fade by their
                // own distance.
                float black = cell != null ? cell.black : fade(far, FAR);
                float wet = cell != null ? cell.wet : fade(far, NEAR);
                int at = 0;
                for (int t = 0; t < 3; t++) {
                    // A fully faded solid band is drawn at strength 1 in pass 0; otherwise its
                    // fade becomes the alpha.
                    float strength = t == 0 ? black >= 1.0F ? 1.0F : black : STRENGTH[t] * wet;
                    boolean here = pass == 0 == (t == 0 && black >= 1.0F) && strength > 0;
                    for (int r = 0; r < face.count[t]; r++, at += 4) {
                        if (!here) continue;
                        quad(out, face, ox, oy, oz, at, off, strength, t == 0, builtWith, face.copy);
                        // skirts returns two quads for each proud edge it draws.
                        quads += 1 + skirts(out, face, ox, oy, oz, at, off, strength, builtWith, face.copy, face.proud);
                        for (DeformationRenderer.Copy seam : face.seams) {
                            quad(out, face, ox, oy, oz, at, off, strength, t == 0, builtWith, seam);
                            quads++;
                        }
                    }
                }
            }
            // Each pass is flushed before the next, so the solid quads land before the darkening
            // ones.
            buffers.endBatch(type);
        }
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();
        return quads;
    }

    /** Rebuilds the nearest unbuilt or stale cell within reach - one per frame. */
    private static void buildNearest(ClientLevel level, Vec3 cam, TextureAtlasSprite oil, double now,
                                     BlockPos.MutableBlockPos pos) {
        Cell nearest = null;
        // The search starts at BUILD_DISTANCE squared (60² = 3600), so only cells within 60 blocks
        // are built, one cell per frame.
        double best = BUILD_DISTANCE * BUILD_DISTANCE;
        for (Lair lair : LAIRS.values()) {
            if (lair.cells == null || lair.verdict != PAINTED || lair.known.level != level) continue;
            for (Cell cell : lair.cells) {
                double far;
                if ((!cell.built || cell.stale) && (far = cell.far(cam)) < best) {
                    best = far;
                    nearest = cell;
                }
            }
        }
        if (nearest == null) return;

        // One 256 KiB scratch buffer is kept across frames and reused by every build.
        if (building == null) building = new ByteBufferBuilder(256 * 1024);
        BufferBuilder buffer = new BufferBuilder(building, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        List<Face> faces = nearest.faces;
        int n = faces.size(), quads = 0;
        // Every face is looked at first, so shown and light are current in what is baked.
        for (Face face : faces) look(level, nearest.lair.known, face, pos);
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < n; i++) {
                Face face = faces.get(i);
                // starts[t][i] is the face's first quad in band t. A face not shown adds none, so
                // its start equals the next face's.
                nearest.starts[t][i] = quads;
                /* A band's rectangles follow the earlier bands'. */
                int at = 4 * (t == 0 ? 0 : t == 1 ? face.count[0] : face.count[0] + face.count[1]);
                for (int r = 0; face.shown && r < face.count[t]; r++, quads++, at += 4) {
                    // Quads are baked at the face's lair-relative block, with the plain LIFT and
                    // the band's strength in the vertex alpha. Distance fading comes from the
                    // shader colour.
                    quad(buffer, face, face.x, face.y, face.z, at, LIFT, STRENGTH[t], t == 0, oil, null);
                }
            }
            nearest.starts[t][n] = quads;
        }
        MeshData mesh = buffer.build();
        // build() gives null when nothing was written, for example when every face is hidden.
        if (mesh == null) {
            /* A cell with nothing showable drops its old buffer. */
            if (nearest.gpu != null) {
                nearest.gpu.close();
                nearest.gpu = null;
            }
        } else {
            if (nearest.gpu == null) nearest.gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
            nearest.gpu.bind();
            nearest.gpu.upload(mesh);
            VertexBuffer.unbind();
        }
        /* Built out of sight it shows at once; built in sight it fades in. */
        if (Double.isNaN(nearest.builtAt)) nearest.builtAt = Math.sqrt(best) > FAR ? now - COME_IN : now;
        nearest.built = true;
        nearest.stale = false;
    }

    private static void quad(VertexConsumer out, Face face, double ox, double oy, double oz, int i, float off,
                             float strength, boolean black, TextureAtlasSprite sprite, DeformationRenderer.Copy copy) {
        int side = face.side;
        int light = face.light;
        int[] r = face.rects;
        int[] o = SwallowBlots.ORIGIN[side];
        int[] a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        float nx = VeinWeb.DX[side], ny = VeinWeb.DY[side], nz = VeinWeb.DZ[side];
        float grown = 1;
        if (copy != null) {
            ox += copy.dx();
            oy += copy.dy();
            oz += copy.dz();
            // The copy moves the quad with its block and scales it about the block's centre by 1 +
            // 2 * grow: grow 0.05 gives 1.1.
            grown = 1 + 2 * copy.grow();
        }
        int g = Math.min(255, Math.round(255 * shade[side]));
        int colour = Math.round(255 * strength) << 24 | g << 16 | g << 8 | g;
        float hair = black ? HAIR : 0;
        // Where a rectangle reaches the block's edge and the block beside that edge is air, the
        // quad runs past the edge by twice the lift. This covers the gap the lift leaves at the
        // outer corner. The bits of round are -u, +u, -v, +v.
        float u0 = r[i] == 0 && (face.round & 1) != 0 ? -2 * off : r[i] / 16F - hair;
        float u1 = r[i + 2] == 16 && (face.round & 2) != 0 ? 1 + 2 * off : r[i + 2] / 16F + hair;
        float v0 = r[i + 1] == 0 && (face.round & 4) != 0 ? -2 * off : r[i + 1] / 16F - hair;
        float v1 = r[i + 3] == 16 && (face.round & 8) != 0 ? 1 + 2 * off : r[i + 3] / 16F + hair;
        for (int j = 0; j < 4; j++) {
            float u = j == 1 || j == 2 ? u1 : u0;
            float v = j >= 2 ? v1 : v0;
            // Positions are scaled about the block centre (0.5), and the lift is added after
            // scaling, so it does not grow with the block.
            double x = .5 + (o[0] + a[0] * u + b[0] * v - .5) * grown + nx * off;
            double y = .5 + (o[1] + a[1] * u + b[1] * v - .5) * grown + ny * off;
            double z = .5 + (o[2] + a[2] * u + b[2] * v - .5) * grown + nz * off;
            out.addVertex((float)(ox + x), (float)(oy + y), (float)(oz + z), colour,
                    sprite.getU(Mth.clamp(u, INSET, 1 - INSET)),
                    sprite.getV(1 - Mth.clamp(v, INSET, 1 - INSET)),
                    OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
        }
    }

    /**
     * Draws the strips along the rectangle's edges where a deformed block
     * stands proud, shaded as the side they face and shifted with the quad.
     *
     * @return the quads drawn
     */
    private static int skirts(VertexConsumer out, Face face, double ox, double oy, double oz, int i, float off,
                              float strength, TextureAtlasSprite sprite, DeformationRenderer.Copy copy, float[] proud) {
        int[] r = face.rects;
        int quads = 0;
        if (copy == null) return 0;
        for (int e = 0; e < 4; e++) {
            // Edges 0 to 3 are -u, +u, -v, +v, the same order as the bits of round. Only edges the
            // rectangle reaches can get a skirt.
            boolean on = e == 0 ? r[i] == 0 : e == 1 ? r[i + 2] == 16 : e == 2 ? r[i + 1] == 0 : r[i + 3] == 16;
            // Edges standing less than 0.002 proud get no skirt.
            if (!on || proud == null || proud[e] < 0.002F) continue;
            // A skirt along a u edge runs along v, and the other way round.
            float from = (e < 2 ? r[i + 1] : r[i]) / 16F;
            float to = (e < 2 ? r[i + 3] : r[i + 2]) / 16F;
            DeformationRenderer.skirt(face.side, e, from, to, proud[e], 1 + 2 * copy.grow(), off, SKIRT, SKIRT_UV);
            int[] axis = e < 2 ? SwallowBlots.AXIS_U[face.side] : SwallowBlots.AXIS_V[face.side];
            int sign = e % 2 == 0 ? -1 : 1;
            // The skirt faces outward from its edge, so it takes that side's shade and normal.
            int way = side(sign * axis[0], sign * axis[1], sign * axis[2]);
            int g = Math.min(255, Math.round(255 * shade[way]));
            int colour = Math.round(255 * strength) << 24 | g << 16 | g << 8 | g;
            double bx = ox + copy.dx(), by = oy + copy.dy(), bz = oz + copy.dz();
            for (int k = 0; k < 8; k++) {
                out.addVertex((float)(bx + SKIRT[3 * k]), (float)(by + SKIRT[3 * k + 1]), (float)(bz + SKIRT[3 * k + 2]), colour,
                        sprite.getU(Mth.clamp(SKIRT_UV[2 * k], INSET, 1 - INSET)),
                        sprite.getV(1 - Mth.clamp(SKIRT_UV[2 * k + 1], INSET, 1 - INSET)),
                        OverlayTexture.NO_OVERLAY, face.light, sign * axis[0], sign * axis[1], sign * axis[2]);
            }
            // Eight points are written, which makes two quads.
            quads += 2;
        }
        return quads;
    }

    /** Scratch for one skirt: its 8 points and their UVs. */
    private static final float[] SKIRT = new float[24], SKIRT_UV = new float[16];

    /** Direction index for a unit offset. */
    static int side(int dx, int dy, int dz) {
        for (int k = 0; k < 6; k++) {
            if (VeinWeb.DX[k] == dx && VeinWeb.DY[k] == dy && VeinWeb.DZ[k] == dz) return k;
        }
        // An offset that is not a unit direction falls back to side 0.
        return 0;
    }

    /** Frees every cell buffer of a lair; its cells are rebuilt when needed. */
    private static boolean close(Lair lair) {
        for (Cell cell : lair.cells == null ? new Cell[0] : lair.cells) {
            if (cell.gpu != null) {
                cell.gpu.close();
                cell.gpu = null;
            }
            // Marked unbuilt, so buildNearest makes them again when in reach. builtAt is kept, so
            // they show without fading in.
            cell.built = false;
        }
        return true;
    }
}
