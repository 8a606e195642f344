/*
 * Paints oil stains announced by payloads onto the terrain around a point on the client, growing
 * and shrinking them over game time. accept keeps one Stain per payload id. Each frame
 * onRenderLevelStage drops finished stains, turns the clock into seconds and a share, and draws a
 * stain only after ready has its face data. draw samples surface heights and sends top faces,
 * drops down edges and climbs up walls to face, which fills the rows mask and hands it to emit for
 * quads; plant redraws small blocks above stained cells darker. The static scratch arrays are
 * shared by every call, so draw, face and emit must not run at the same time.
 */
package tremor.client.wasteland;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import tremor.block.TremorBlocks;
import tremor.client.render.DeformationRenderer;
import tremor.core.shape.StainRun;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.SwallowStain;
import tremor.network.TremorBellyStainPayload;

public final class BellyStainPaint {
    private static final ResourceLocation OIL =
            ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_still");
    /**
     * Largest stain radius in blocks; it caps the sampled grid and the distance of any painted
     * cell centre from the stain point.
     */
    private static final int REACH = 7;
    /**
     * With DOWN, the vertical window surface searches in each column: from UP blocks above the
     * origin block down to DOWN blocks below it, eight levels in all.
     */
    private static final int UP = 3;
    private static final int DOWN = 4;
    /**
     * Highest a surface may stand above the stain's ground and still be painted; the tiny excess
     * lets a surface exactly one block up pass despite rounding. A neighbour higher than this is
     * treated as a wall to climb.
     */
    private static final double STEP = 1.000001;
    /**
     * Distance each quad is pushed out along its normal. Beyond LIFT_DISTANCE blocks from the
     * camera it grows in proportion, e.g. 0.003 at 32 blocks.
     */
    private static final float LIFT = 0.0015F;
    private static final float LIFT_DISTANCE = 16.0F;
    /**
     * Distance in blocks that a redrawn plant is moved toward the camera, so it lies in front of
     * the world's own copy.
     */
    private static final double PLANT_PULL = 0.01;
    /**
     * Eye height above a plant's block top over which its dimming fades in.
     */
    private static final double EYE_CLEAR = 0.5;

    /**
     * Run-off sides are drawn only when this is set and the cell has an up-axis
     * DeformationRenderer copy.
     */
    public static boolean runOff = true;
    /**
     * When cleared, copyOf returns null, so quads and plants stay at their block instead of
     * following its copy.
     */
    public static boolean ride = true;
    private static DeformationRenderer.Copy copyOf(int x, int y, int z) {
        return ride ? DeformationRenderer.copy(x, y, z) : null;
    }

    /**
     * Most unknown faces ready accepts before sending the work to the background executor.
     */
    private static final int AT_ONCE = 16;

    /**
     * One live stain: its payload, the level it was received in, and a cache of SwallowStain.face
     * results keyed by key.
     */
    private static final class Stain {
        final TremorBellyStainPayload payload;
        final ClientLevel level;
        final Long2ObjectOpenHashMap<float[]> faces;
        /**
         * Set once ready lets the stain draw; after that, unknown faces are computed inline in
         * face as the stain grows.
         */
        boolean shown;
        /**
         * Pending background computation of unknown faces; ready merges it into faces once done.
         */
        CompletableFuture<Long2ObjectOpenHashMap<float[]>> building;

        Stain(TremorBellyStainPayload payload, ClientLevel level,
              Long2ObjectOpenHashMap<float[]> faces) {
            this.payload = payload;
            this.level = level;
            this.faces = faces;
        }
    }

    /**
     * Stains by payload id; a later payload with the same id replaces the entry.
     */
    private static final Map<Integer, Stain> STAINS = new HashMap<>();
    /**
     * Mask of the face being drawn: 16 rows with one bit per texel column.
     */
    private static final int[] rows = new int[16];
    /**
     * Output of SwallowBlots.rects, four ints per rectangle (u0, r0, u1, r1), with room for one
     * rectangle per texel.
     */
    private static final int[] rects = new int[4 * 16 * 16];
    /**
     * Copy of the last mask emitted by face, which run-off reads as the cell's top face.
     */
    private static final int[] topRows = new int[16];
    /**
     * Directional shade by Direction ordinal, refreshed every frame.
     */
    private static final float[] shade = new float[6];

    private BellyStainPaint() {
    }

    /**
     * The face cache, shown and building carry over only when x and z are unchanged, since every
     * cached face was computed for that x and z; otherwise the stain starts empty and must pass
     * ready again.
     */
    public static void accept(TremorBellyStainPayload payload) {
        Stain old = STAINS.get(payload.id());
        boolean same = old != null && old.payload.x() == payload.x()
                && old.payload.z() == payload.z();
        // The level is the one current when the payload arrives, so the stain is dropped once the
        // client changes level.
        Stain s = new Stain(payload, Minecraft.getInstance().level,
                same ? old.faces : new Long2ObjectOpenHashMap<>());
        if (same) {
            s.shown = old.shown;
            s.building = old.building;
        }
        STAINS.put(payload.id(), s);
    }

    /**
     * Clears every stain so none survives into the next connection.
     */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STAINS.clear();
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Drawn once per frame, after block entities, and only while stains exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || STAINS.isEmpty() || mc.level == null) {
            return;
        }
        // Game time in ticks, including the fraction of the current tick.
        double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Drops stains from another level and those whose recession has run its full recedeTicks;
        // a negative recede means the stain is not receding.
        STAINS.values().removeIf(s -> s.level != mc.level || s.payload.recede() >= 0
                && now >= s.payload.recede() + s.payload.recedeTicks());
        if (STAINS.isEmpty()) {
            return;
        }
        TextureAtlasSprite sprite = mc.getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(OIL);
        // Shading is looked up once per frame for each direction and read by emit.
        for (Direction d : Direction.values()) {
            shade[d.ordinal()] = mc.level.getShade(d, true);
        }
        Vec3 cam = event.getCamera().getPosition();
        // Vertices are already transformed by the event's model-view matrix, so the global
        // model-view is set to identity while drawing and restored at the end.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        for (Stain s : STAINS.values()) {
            // share is 1 until recede, then falls linearly to 0 over recedeTicks (at least one
            // tick); recede 100, recedeTicks 40 and now 120 give 0.5.
            double seconds = (now - s.payload.start()) / 20.0;
            double share = s.payload.recede() < 0 ? 1
                    : Math.max(0, 1 - (now - s.payload.recede()) / Math.max(1, s.payload.recedeTicks()));
            // With hold set, growth stops at hold seconds and recession shrinks the time instead:
            // hold 3, ten seconds in and share 0.5 give seconds 1.5 and share 1.
            if (s.payload.hold() > 0) {
                seconds = Math.min(seconds, s.payload.hold()) * share;
                share = 1;
            }
            if (seconds <= 0 || !ready(s, seconds, share, cam, sprite)) continue;
            draw(out, buffers, event.getModelViewMatrix(), mc.level, s, seconds, share, cam, sprite, null);
        }
        // A negative polygon offset while flushing lets stain quads and redrawn plants pass the
        // depth test against coplanar world faces; each chunk layer is ended because plants may
        // have written to any of them.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0, -4);
        for (RenderType layer : RenderType.chunkBufferLayers()) {
            buffers.endBatch(layer);
        }
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    // Shows the stain once its faces are known; too many unknown faces are worked out off-thread first.
    private static boolean ready(Stain s, double seconds, double share,
                                 Vec3 cam, TextureAtlasSprite sprite) {
        if (s.shown) {
            return true;
        }
        if (s.building != null) {
            if (!s.building.isDone()) {
                return false;
            }
            // After merging, the dry run below runs again, since the stain may have grown while
            // the task ran.
            s.faces.putAll(s.building.join());
            s.building = null;
        }
        List<int[]> missing = new ArrayList<>();
        // Dry run: with missing given, face only records unknown faces and draws nothing.
        draw(null, null, null, s.level, s, seconds, share, cam, sprite, missing);
        // A few unknown faces are computed inline by face on later frames.
        if (missing.size() <= AT_ONCE) {
            s.shown = true;
            return true;
        }
        double fx = s.payload.x();
        double fz = s.payload.z();
        // The task fills a separate map, which is only merged into faces on the render thread in
        // ready.
        s.building = CompletableFuture.supplyAsync(() -> {
            Long2ObjectOpenHashMap<float[]> worked = new Long2ObjectOpenHashMap<>();
            for (int[] f : missing) {
                worked.put(key(f[0], f[1], f[2], f[3]),
                        SwallowStain.face(f[0], f[1], f[2], f[3], fx, fz));
            }
            return worked;
        }, Util.backgroundExecutor());
        // Not drawn until the task finishes; later frames poll it.
        return false;
    }

    // Block position with the face index folded into the top bits.
    private static long key(int x, int y, int z, int f) {
        // Face ordinals 0 to 5 fit in three bits, which are XOR-ed into the top of
        // BlockPos.asLong.
        return BlockPos.asLong(x, y, z) ^ ((long) f << 61);
    }

    /**
     * Paints one stain. With missing given it only lists unknown faces; otherwise out, buffers and
     * m must be set.
     */
    private static void draw(VertexConsumer out, MultiBufferSource.BufferSource buffers,
                             Matrix4f m, ClientLevel level, Stain s, double seconds,
                             double share, Vec3 cam, TextureAtlasSprite sprite,
                             List<int[]> missing) {
        double fx = s.payload.x();
        double fz = s.payload.z();
        double ground = s.payload.y();
        int bx = Mth.floor(fx);
        // The small subtraction makes a point lying exactly on a block top, such as y 64.0, pick
        // block 63 beneath it.
        int by = Mth.floor(s.payload.y() - 1.0E-3);
        int bz = Mth.floor(fz);
        double reachNow = SwallowStain.reach(seconds, share) + 0.1;
        // reachNow 2.3 gives r 5 and span 13: r cells on each side plus one outer ring, so each
        // painted cell has its neighbours' heights.
        int r = Math.min(REACH, (int) Math.ceil(reachNow) + 2);
        int span = 2 * r + 3;
        double[] surface = new double[span * span];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < span; i++) {
            for (int j = 0; j < span; j++) {
                surface[i * span + j] = surface(level, bx - r - 1 + i, by,
                        bz - r - 1 + j, ground, pos);
            }
        }
        for (int i = 1; i < span - 1; i++) {
            for (int j = 1; j < span - 1; j++) {
                int x = bx - r - 1 + i;
                int z = bz - r - 1 + j;
                double top = surface[i * span + j];
                // Skips cells with no surface, raised beyond STEP, with a centre beyond REACH, or
                // whose nearest point to (fx, fz) is beyond reachNow; fx 0.5 and cell x 2 give an
                // x gap of 1.5.
                if (Double.isNaN(top) || top - ground > STEP
                        || Math.hypot(x + 0.5 - fx, z + 0.5 - fz) > REACH
                        || Math.hypot(Math.max(0, Math.max(x - fx, fx - x - 1.0)),
                        Math.max(0, Math.max(z - fz, fz - z - 1.0))) > reachNow) {
                    continue;
                }
                // The block whose top is the surface: top 64.0 gives y 63 and height 1, top 63.5
                // gives y 63 and height 0.5.
                int y = (int) Math.ceil(top) - 1;
                int covered = face(out, m, level, s, x, y, z, Direction.UP,
                        top - y, 0, 16, seconds, share, cam, sprite, pos, Double.NaN, missing);
                if (covered > 0) {
                    DeformationRenderer.Copy copy = copyOf(x, y, z);
                    // Run-off needs a full-height top face; StainRun.side derives each side mask
                    // from topRows into rows.
                    if (runOff && copy != null && copy.axis() == Direction.UP
                            && top - y > 0.999999) {
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            if (StainRun.side(topRows, 0, d.ordinal(), x, y, z, copy.h(), rows, 0) > 0) {
                                emit(out, m, level, x, y, z, d, 1, cam, sprite, pos, copy);
                            }
                        }
                    }
                    // The two blocks above are dimmed by covered/256, the inked share of the 16x16
                    // texels.
                    for (int up = 1; up <= 2; up++) {
                        plant(buffers, m, level, pos.set(x, y + up, z), cam, covered / 256.0, copy);
                    }
                    // plant asked the same BufferSource for other layers, so the solid consumer is
                    // fetched again before more solid quads.
                    out = buffers.getBuffer(RenderType.solid());
                }
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    double low = surface[(i + d.getStepX()) * span + j + d.getStepZ()];
                    int nx = x + d.getStepX();
                    int nz = z + d.getStepZ();
                    // Neighbour is no raised wall: paint this cell's own side down to the
                    // neighbour, at most two blocks. Top 64.0 and low 63.25 give only block 63,
                    // rows 4 to 15.
                    if (low - ground <= STEP
                            || !solid(level, pos.set(nx, (int) Math.floor(top), nz))) {
                        low = Double.isNaN(low) ? top - 2 : Math.max(top - 2, low);
                        for (int vy = y; vy >= Math.floor(low) && low < top; vy--) {
                            int v0 = (int) Math.round(Math.max(0, low - vy) * 16);
                            int v1 = (int) Math.round(Math.min(1, top - vy) * 16);
                            if (v1 > v0) {
                                face(out, m, level, s, x, vy, z, d, 1, v0, v1, seconds,
                                        share, cam, sprite, pos, Double.NaN, missing);
                            }
                        }
                        continue;
                    }
                    // Raised solid neighbour: paint its facing side from top up one block while it
                    // stays solid, passing top as climb. Top 63.5 gives block 63 rows 8 to 15 and
                    // block 64 rows 0 to 7.
                    for (int vy = (int) Math.floor(top); vy < top + 1
                            && solid(level, pos.set(nx, vy, nz)); vy++) {
                        int v0 = (int) Math.round(Math.max(0, top - vy) * 16);
                        int v1 = (int) Math.round(Math.min(1, top + 1 - vy) * 16);
                        if (v1 > v0) {
                            face(out, m, level, s, nx, vy, nz, d.getOpposite(), 1, v0, v1,
                                    seconds, share, cam, sprite, pos, top, missing);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up or computes one face's data, builds its mask in rows limited to rows v0 to v1, and
     * draws it. Returns the inked count from SwallowStain.mask, taken before the row limits and
     * climb trimming.
     */
    private static int face(VertexConsumer out, Matrix4f m, ClientLevel level, Stain s,
                            int x, int y, int z, Direction d, double height,
                            int v0, int v1, double seconds, double share, Vec3 cam,
                            TextureAtlasSprite sprite, BlockPos.MutableBlockPos pos,
                            double climb, List<int[]> missing) {
        int f = d.ordinal();
        long key = key(x, y, z, f);
        float[] kept = s.faces.get(key);
        // Dry run records unknown faces and reports nothing inked.
        if (missing != null) {
            if (kept == null) {
                missing.add(new int[] {x, y, z, f});
            }
            return 0;
        }
        if (kept == null) {
            kept = SwallowStain.face(x, y, z, f, s.payload.x(), s.payload.z());
            s.faces.put(key, kept);
        }
        // SwallowStain.mask fills rows for the current time and share.
        int inked = SwallowStain.mask(kept, seconds, share, rows, 0);
        if (inked == 0) {
            return 0;
        }
        for (int r = 0; r < 16; r++) {
            if (r < v0 || r >= v1) {
                rows[r] = 0;
            }
        }
        int[] origin = SwallowBlots.ORIGIN[f];
        int[] axisU = SwallowBlots.AXIS_U[f];
        int[] axisV = SwallowBlots.AXIS_V[f];
        // For climbing sides, rise is the row centre's height above climb, tx and tz are the texel
        // column in sixteenths of a block, and kept holds five floats per texel; bits that have
        // not climbed that far are cleared.
        if (!Double.isNaN(climb)) {
            for (int r = v0; r < v1; r++) {
                double rise = y + (r + 0.5) / 16 - climb;
                for (int u = 0; u < 16; u++) {
                    int tx = (int) Math.floor(16 * (x + origin[0]) + axisU[0] * (u + 0.5));
                    int tz = (int) Math.floor(16 * (z + origin[2]) + axisU[2] * (u + 0.5));
                    if ((rows[r] >> u & 1) != 0
                            && !SwallowStain.climbs(tx, tz, rise, kept[5 * (r * 16 + u)], seconds)) {
                        rows[r] &= ~(1 << u);
                    }
                }
            }
        }
        // Saved for run-off, which reads the top face's mask after this returns.
        System.arraycopy(rows, 0, topRows, 0, 16);
        emit(out, m, level, x, y, z, d, height, cam, sprite, pos, copyOf(x, y, z));
        return inked;
    }

    /**
     * Turns the rows mask into quads for one face of block (x, y, z), offset by copy when given.
     */
    private static void emit(VertexConsumer out, Matrix4f m, ClientLevel level,
                             int x, int y, int z, Direction d, double height, Vec3 cam,
                             TextureAtlasSprite sprite, BlockPos.MutableBlockPos pos,
                             DeformationRenderer.Copy copy) {
        int f = d.ordinal();
        int[] origin = SwallowBlots.ORIGIN[f];
        int[] axisU = SwallowBlots.AXIS_U[f];
        int[] axisV = SwallowBlots.AXIS_V[f];
        // Light comes from the block in front of the face.
        int light = LevelRenderer.getLightColor(level,
                pos.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()));
        float ox = (float) (x - cam.x);
        float oy = (float) (y - cam.y);
        float oz = (float) (z - cam.z);
        // Distance from the camera to the block corner sets the lift: 48 blocks give 0.0045,
        // anything within 16 blocks gives 0.0015.
        float lift = LIFT * Math.max(1, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / LIFT_DISTANCE);
        float s = 1;
        // An up face of a partial block is lowered to its real top: height 0.5 drops it by 0.5.
        float drop = f == Direction.UP.ordinal() ? (float) (1 - height) : 0;
        // A copy shifts the block by its offset and scales it by 1 + 2 × grow about the block
        // centre.
        if (copy != null) {
            ox += (float) copy.dx();
            oy += (float) copy.dy();
            oz += (float) copy.dz();
            s = 1 + 2 * copy.grow();
        }
        // Each rectangle is widened about the face centre by the lift on each side.
        float spread = 1 + 2 * lift;
        int g = Math.min(255, Math.round(255 * shade[f]));
        int colour = 255 << 24 | g << 16 | g << 8 | g;
        float nx = d.getStepX();
        float ny = d.getStepY();
        float nz = d.getStepZ();
        // SwallowBlots.rects merges the set bits of rows into rectangles.
        int count = SwallowBlots.rects(rows, 0, rects);
        for (int k = 0; k < count; k++) {
            int u0 = rects[4 * k];
            int r0 = rects[4 * k + 1];
            int u1 = rects[4 * k + 2];
            int r1 = rects[4 * k + 3];
            // Corners go (u0, r0), (u1, r0), (u1, r1), (u0, r1).
            for (int j = 0; j < 4; j++) {
                float ca = (j == 1 || j == 2 ? u1 : u0) / 16F;
                float cb = (j >= 2 ? r1 : r0) / 16F;
                float sa = 0.5F + (ca - 0.5F) * spread;
                float sb = 0.5F + (cb - 0.5F) * spread;
                float px = 0.5F + (origin[0] + axisU[0] * sa + axisV[0] * sb - 0.5F) * s + nx * lift;
                float py = 0.5F + (origin[1] + axisU[1] * sa + axisV[1] * sb - drop - 0.5F) * s + ny * lift;
                float pz = 0.5F + (origin[2] + axisU[2] * sa + axisV[2] * sb - 0.5F) * s + nz * lift;
                out.addVertex(m, px + ox, py + oy, pz + oz)
                        .setColor(colour)
                        .setUv(sprite.getU(ca), sprite.getV(1 - cb))
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(nx, ny, nz);
            }
        }
    }

    /**
     * Redraws a small model block above a stained cell, darkened by covered.
     */
    private static void plant(MultiBufferSource.BufferSource buffers, Matrix4f m,
                              ClientLevel level, BlockPos pos, Vec3 cam, double covered,
                              DeformationRenderer.Copy copy) {
        // Dimming fades in as the eye rises over the block top: cam.y 65.25 over block 64 gives
        // 0.5, and at or below the top nothing is drawn.
        double clear = Math.min(1, (cam.y - pos.getY() - 1) / EYE_CLEAR);
        if (clear <= 0) {
            return;
        }
        covered *= clear;
        BlockState state = level.getBlockState(pos);
        // Only non-opaque, fluid-free blocks drawn as models are redrawn.
        if (state.isAir() || state.isSolidRender(level, pos) || !state.getFluidState().isEmpty()
                || state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        PoseStack pose = new PoseStack();
        pose.mulPose(m);
        double dx = pos.getX() + 0.5 - cam.x;
        double dy = pos.getY() + 0.5 - cam.y;
        double dz = pos.getZ() + 0.5 - cam.z;
        if (copy != null) {
            dx += copy.dx();
            dy += copy.dy();
            dz += copy.dz();
        }
        // pull is scaled so the block moves PLANT_PULL blocks toward the camera whatever its
        // distance.
        double pull = PLANT_PULL / Math.max(1.0E-3, Math.sqrt(dx * dx + dy * dy + dz * dz));
        pose.translate(dx - 0.5 - dx * pull, dy - 0.5 - dy * pull, dz - 0.5 - dz * pull);
        RenderType type = ItemBlockRenderTypes.getChunkRenderType(state);
        VertexConsumer dark = new Dimmed(buffers.getBuffer(type), (float) (1 - covered));
        // Seeding from the block's seed picks the same random model variant the world shows.
        Minecraft.getInstance().getBlockRenderer().renderBatched(state, pos, level, pose,
                dark, false, RandomSource.create(state.getSeed(pos)), ModelData.EMPTY, type);
    }

    /**
     * Forwards vertices unchanged except for colour.
     */
    private record Dimmed(VertexConsumer to, float dim) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Colour channels are scaled by dim, alpha is kept.
            to.setColor(Math.round(r * dim), Math.round(g * dim), Math.round(b * dim), a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Finds the column's standing surface nearest in height to near; a surface counts only when
     * the block above it gives no surface. Returns NaN when there is none.
     */
    private static double surface(ClientLevel level, int x, int y, int z,
                                  double near, BlockPos.MutableBlockPos pos) {
        double best = Double.NaN;
        // Starts from the level above the window, so the top level is accepted only when the block
        // over it is open.
        boolean open = Double.isNaN(top(level, x, y + UP + 1, z, pos));
        for (int at = y + UP; at >= y - DOWN; at--) {
            double top = top(level, x, at, z, pos);
            // Strict comparison keeps the higher surface on ties.
            if (open && !Double.isNaN(top) && (Double.isNaN(best)
                    || Math.abs(top - near) < Math.abs(best - near))) {
                best = top;
            }
            open = Double.isNaN(top);
        }
        return best;
    }

    /**
     * Height of the top of block at, or NaN when it is air, a fluid other than oil bed, or has no
     * usable surface.
     */
    private static double top(ClientLevel level, int x, int at, int z,
                              BlockPos.MutableBlockPos pos) {
        BlockState state = level.getBlockState(pos.set(x, at, z));
        if (state.isAir() || !state.getFluidState().isEmpty()
                && !state.is(TremorBlocks.OIL_BED.get())) {
            return Double.NaN;
        }
        // Quicksand counts as a full block whatever its shape.
        if (state.is(TremorBlocks.QUICKSAND.get())) {
            return at + 1;
        }
        // Blocks without collision count as empty, except snow layers, which use their outline
        // shape.
        VoxelShape shape = state.getCollisionShape(level, pos).isEmpty()
                && !(state.getBlock() instanceof SnowLayerBlock)
                ? Shapes.empty() : state.getShape(level, pos);
        // Solid-render blocks and shapes lower than a full block give their top; full-height
        // shapes that are not solid-render give no surface.
        if (!shape.isEmpty() && state.isSolidRender(level, pos)
                || !shape.isEmpty() && shape.max(Direction.Axis.Y) < 1) {
            return at + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * True when the block at pos is solid-render; draw uses it to find walls and sides worth
     * painting.
     */
    private static boolean solid(ClientLevel level, BlockPos pos) {
        return level.getBlockState(pos).isSolidRender(level, pos);
    }
}
