package tremor.client.wasteland;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.render.DeformationRenderer;
import tremor.core.shape.HillReach;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WaveHills;

/**
 * Paints the reach of the wasteland hills onto the ground around them.
 *
 * <p>There are two runs. Each stain is built into a static vertex buffer and drawn from there every frame. The
 * faces at the foot of a stain whose blocks are currently copied by the deformation renderer are drawn again each
 * frame, moved along with the copy, and vanish the moment there is no copy.
 */
public final class HillReachPaint {

    private HillReachPaint() {
    }

    private static final ResourceLocation[] TONES = {
            ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_still"),
            ResourceLocation.fromNamespaceAndPath("tremor", "block/wasteland_ground_soaked"),
            ResourceLocation.fromNamespaceAndPath("tremor", "block/wasteland_ground_soaked_dry"),
    };

    private static final double FAR = 96;
    private static final double CLIMB = 0.9;
    private static final double FOOT = 0.85;
    private static final float LIFT = 0.0015f;
    private static final float LIFT_DISTANCE = 16f;
    private static final int STEPS = 48;
    private static final int UP = 5;
    private static final int DOWN = 3;

    private static final Direction[] DIRECTIONS = Direction.values();

    private static final Map<Key, Stain> STAINS = new HashMap<>();
    private static final int[] rows = new int[16];
    private static final int[] out = new int[32 * 32];
    private static final float[] shade = new float[6];
    private static ByteBufferBuilder building;
    private static int frame;
    private static long logNanos;
    private static long logMost;
    private static long logKept;
    private static long logFoot;
    private static long logFrames;
    private static long logBuilds;

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        WaveHills.Frame now = WastelandGround.hillsNow();
        WaveHills placed = WastelandGround.placed();

        // Without hills or a level every stain is closed and forgotten.
        if (now == null || placed == null || mc.level == null) {
            STAINS.values().forEach(Stain::close);
            STAINS.clear();
            return;
        }

        long began = System.nanoTime();
        frame++;

        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[TONES.length];

        for (int t = 0; t < TONES.length; t++) {
            sprites[t] = atlas.getSprite(TONES[t]);
        }

        for (var d : DIRECTIONS) {
            shade[d.ordinal()] = mc.level.getShade(d, true);
        }

        Vec3 cam = event.getCamera().getPosition();
        long seed = WastelandGround.state().seed();
        var pos = new BlockPos.MutableBlockPos();

        List<Stain> drawn = new ArrayList<>();
        List<Double> shares = new ArrayList<>();

        for (int i = 0; i < placed.count(); i++) {
            double ring = now.ring(i);

            if (ring > 0) {
                // Mixing the hill index in with an odd multiplier gives each hill its own pattern.
                var s = stain(mc.level, new Key(0, i, placed.x(i), placed.z(i)), placed.strikeReach(i),
                        seed ^ (i * -7046029254386353131L), false, pos);

                if (seen(s, event, cam)) {
                    drawn.add(s);
                    shares.add(ring);
                }
            }

            var spot = now;
            double s = spot.spot(i);

            // The spot shows only while its aim is off the hill's own position.
            if (s > 0 && (spot.aimX(i) != placed.x(i) || spot.aimZ(i) != placed.z(i))) {
                var on = stain(mc.level, new Key(1, i, spot.aimX(i), spot.aimZ(i)), placed.bite(i),
                        seed ^ (i * -4417276706812531889L), true, pos);

                if (seen(on, event, cam)) {
                    drawn.add(on);
                    shares.add(s);
                }
            }
        }

        Stain nearest = null;
        double best = Double.MAX_VALUE;

        // A stain is rebuilt when its step changed or the atlas hands back a different sprite,
        // since the UVs are baked into the buffer. Spot stains rebuild at once; of the out-of-date
        // ring stains only the one nearest the camera rebuilds this frame, and the rest keep
        // drawing their old buffer.
        for (int k = 0; k < drawn.size(); k++) {
            var s = drawn.get(k);
            int step = step(shares.get(k));

            if (s.built == step && s.builtWith == sprites[0]) {
                continue;
            }

            if (s.key.kind == 1) {
                build(s, step, sprites);
                continue;
            }

            double far = Math.hypot(s.key.cx - cam.x, s.key.cz - cam.z);

            if (far < best) {
                best = far;
                nearest = s;
            }
        }

        if (nearest != null) {
            build(nearest, step(shares.get(drawn.indexOf(nearest))), sprites);
        }

        int kept = drawKept(drawn, event.getModelViewMatrix(), cam);
        int foot = drawFoot(drawn, event.getModelViewMatrix(), cam, sprites);

        // The && short-circuits, so close runs only on stains being dropped, and it returns true
        // so the predicate still removes them. A stain unseen for more than 200 frames, or left
        // from another level, loses its GPU buffer.
        STAINS.values().removeIf(s -> (frame - s.seen > 200 || s.level != mc.level) && close(s));

        long spent = System.nanoTime() - began;

        // Only frames that drew something are counted toward the 300.
        if (!drawn.isEmpty()) {
            logNanos += spent;
            logMost = Math.max(logMost, spent);
            logKept += kept;
            logFoot += foot;

            if (++logFrames == 300) {
                // logNanos spans 300 frames, so dividing by 3E8 gives milliseconds a frame;
                // 150,000,000 ns gives 0.500.
                Tremor.LOGGER.info("Hill reach paint: {} ms a frame on average, {} ms at most; " +
                                "{} quads a frame kept on the GPU, {} on the copies; {} stains built",
                        String.format(Locale.ROOT, "%.3f", logNanos / 3E8),
                        String.format(Locale.ROOT, "%.3f", logMost / 1E6),
                        logKept / 300,
                        logFoot / 300,
                        logBuilds);

                logNanos = logMost = logKept = logFoot = logBuilds = 0;
                logFrames = 0;
            }
        }
    }

    /**
     * The share of the reach shown this frame, quantised to one of {@link #STEPS} steps.
     */
    private static int step(double share) {
        // Share is clamped to 1 and rounded up, so any positive share is at least step 1, e.g.
        // 0.01 gives 1 and 0.5 gives 24.
        return (int) Math.ceil(Math.min(1, share) * STEPS);
    }

    private static boolean close(Stain s) {
        s.close();
        return true;
    }

    private static boolean seen(Stain s, RenderLevelStageEvent event, Vec3 cam) {
        if (s == null) {
            return false;
        }

        // getNow never blocks; a ring stain stays hidden until its background work is done, and
        // then the faces are taken once.
        if (s.faces == null && (s.working == null || (s.faces = s.working.getNow(null)) == null)) {
            return false;
        }

        // The foot is gathered once, before the first build. Ring stains keep faces whose block
        // centre lies within 85% of the reach, e.g. reach 10 gives 8.5 blocks; spot stains keep
        // every face.
        if (s.foot.isEmpty() && !s.faces.isEmpty() && s.built < 0) {
            // Distance across the ground from the stain's centre.
            double foot = s.key.kind == 0 ? FOOT * s.reach : Double.MAX_VALUE;

            for (var f : s.faces) {
                if (Math.hypot(f.x + 0.5 - s.key.cx, f.z + 0.5 - s.key.cz) <= foot) {
                    s.foot.add(f);
                }
            }
        }

        // Horizontal distance from the camera to the stain's bounds, judged as a circle rather than a square.
        double far = s.reach + 1.2 + 1.0;
        // Distance to the nearest edge of the square, e.g. camera 100 east of the centre with far
        // 10 gives 90, inside FAR of 96.
        double nx = Math.max(0, Math.abs(cam.x - s.key.cx) - far);
        double nz = Math.max(0, Math.abs(cam.z - s.key.cz) - far);

        return nx * nx + nz * nz <= FAR * FAR &&
                event.getFrustum().isVisible(new AABB(s.key.cx - far, s.oy - 4, s.key.cz - far,
                        s.key.cx + far, s.oy + 8, s.key.cz + far));
    }

    private static Stain stain(ClientLevel level, Key key, double reach, long seed, boolean now,
                               BlockPos.MutableBlockPos pos) {
        var s = STAINS.get(key);

        if (s != null) {
            s.seen = frame;
            return s;
        }

        double far = reach + 1.2 + 1.0;

        // Wait until the chunks under every corner of the stain's bounds are loaded.
        for (int c = 0; c < 4; c++) {
            // c % 2 picks the x side and c < 2 the z side; flooring before >> 4 gives the right
            // chunk for negative coordinates.
            int x = (int) Math.floor(key.cx + (c % 2 == 0 ? -far : far));
            int z = (int) Math.floor(key.cz + (c < 2 ? -far : far));

            if (!level.hasChunk(x >> 4, z >> 4)) {
                // Null means no stain yet; the next frame tries again.
                return null;
            }
        }

        // The ground is searched around the level of the hole.
        int y0 = (int) Math.floor(WastelandGround.state().holeY());

        var faces = lay(level, key.cx, key.cz, far, y0, pos);

        s = new Stain(level, key, reach, y0);
        s.seen = frame;

        if (now) {
            // Spot stains are worked on the render thread so they show the same frame; ring stains
            // are handed to the background executor.
            s.faces = work(faces, key.cx, key.cz, reach, seed);
        } else {
            s.working = CompletableFuture.supplyAsync(() ->
                    work(faces, key.cx, key.cz, reach, seed), Util.backgroundExecutor());
        }

        STAINS.put(key, s);

        return s;
    }

    /**
     * Reads the blocks around the stain into faces. This touches the level, so it runs here; the tone work on
     * the faces is the part that gets handed away.
     */
    private static List<Face> lay(ClientLevel level, double cx, double cz, double far, int y0,
                                  BlockPos.MutableBlockPos pos) {
        // One sample beyond the circle so border faces have neighbours, e.g. far 12.2 gives r 14
        // and a 29 by 29 grid.
        int r = (int) Math.ceil(far) + 1;
        int bx = (int) Math.floor(cx);
        int bz = (int) Math.floor(cz);
        int span = 2 * r + 1;
        double[] tops = new double[span * span];

        for (int i = 0; i < span; i++) {
            for (int j = 0; j < span; j++) {
                tops[i * span + j] = top(level, bx - r + i, y0, bz - r + j, pos);
            }
        }

        // The outer ring of samples only serves as neighbours; faces are laid inside the circle.
        List<Face> faces = new ArrayList<>();

        for (int i = 1; i < span - 1; i++) {
            for (int j = 1; j < span - 1; j++) {
                int x = bx - r + i;
                int z = bz - r + j;
                double top = tops[i * span + j];

                if (Double.isNaN(top) || Math.hypot(x + 0.5 - cx, z + 0.5 - cz) > far) {
                    continue;
                }

                // The block that holds the surface, e.g. top 64.5 gives 64 with height 0.5, and
                // top 65.0 gives 64 with height 1.
                int y = (int) Math.ceil(top) - 1;

                faces.add(new Face(x, y, z, Direction.UP.ordinal(), y, (float) (top - y), 0, 16));

                for (var d : Direction.Plane.HORIZONTAL) {
                    double low = tops[(i + d.getStepX()) * span + j + d.getStepZ()];
                    // A neighbour with no shape counts as one block lower, so at least one block
                    // of side shows.
                    low = Double.isNaN(low) ? top - 1 : low;

                    // Steps down from the column's top block to the neighbour's level, giving each
                    // block the slice of side it shows in sixteenths. With top 64.5 and low 63.25,
                    // block 64 gets rows 0 to 8 and block 63 gets rows 4 to 16.
                    for (int vy = y; vy >= Math.floor(low) && low < top - 1E-3; vy--) {
                        int v0 = (int) Math.round(Math.max(0, low - vy) * 16);
                        int v1 = (int) Math.round(Math.min(1, top - vy) * 16);

                        if (v1 > v0) {
                            faces.add(new Face(x, vy, z, d.ordinal(), y, 1, v0, v1));
                        }
                    }
                }
            }
        }

        // Each face is lit by the block it looks into.
        for (var f : faces) {
            var d = DIRECTIONS[f.side];

            f.light = LevelRenderer.getLightColor(level,
                    pos.set(f.x + d.getStepX(), f.y + d.getStepY(), f.z + d.getStepZ()));
        }

        return faces;
    }

    /**
     * The tone of every square the reach lands on, keeping only the faces it lands on at all. Squares outside
     * a face's own rows are cleared.
     */
    private static List<Face> work(List<Face> laid, double cx, double cz, double reach, long seed) {
        List<Face> on = new ArrayList<>();

        for (var f : laid) {
            if (!HillReach.face(f.x, f.y, f.z, f.side, cx, cz, reach, seed, f.tone, f.at)) {
                continue;
            }

            // c >> 4 is the row of the 16 by 16 grid; rows outside v0 to v1 are marked -1 so only
            // the exposed slice is toned.
            for (int c = 0; c < 256; c++) {
                if (c >> 4 < f.v0 || c >> 4 >= f.v1) {
                    f.tone[c] = -1;
                }
            }

            on.add(f);
        }

        return on;
    }

    /**
     * Where each tone runs across this face at the given step, recomputed only when the step changes.
     */
    private static void runs(Face f, int step) {
        if (f.step == step) {
            return;
        }

        f.step = step;

        for (int t = 0; t < 3; t++) {
            // rows and out are shared static scratch, so runs must only be called from the render
            // thread.
            HillReach.rows(f.tone, f.at, step / (double) STEPS, (byte) t, rows, 0);

            f.count[t] = SwallowBlots.rects(rows, 0, out);
            // Four ints per rectangle: u0, v0, u1, v1.
            f.rects[t] = Arrays.copyOf(out, 4 * f.count[t]);
        }
    }

    /**
     * Builds all faces of the stain at the given step into its static vertex buffer, relative to the stain's
     * origin.
     */
    private static void build(Stain s, int step, TextureAtlasSprite[] sprites) {
        if (building == null) {
            building = new ByteBufferBuilder(256 << 10);
        }

        var buffer = new BufferBuilder(building, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        s.quads = 0;

        for (var f : s.faces) {
            runs(f, step);

            // Positions relative to the stain's origin keep the floats small; the view translation
            // is added when drawing.
            s.quads += emit(buffer, null, f, f.x - s.ox, f.y - s.oy, f.z - s.oz, LIFT, sprites, null);
        }

        var mesh = buffer.build();

        // An empty build yields no mesh; the buffer is released and the stain draws nothing until
        // its step changes.
        if (mesh == null) {
            s.close();
        } else {
            if (s.gpu == null) {
                s.gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
            }

            s.gpu.bind();
            s.gpu.upload(mesh);
            VertexBuffer.unbind();
        }

        s.built = step;
        s.builtWith = sprites[0];

        logBuilds++;
    }

    /**
     * Draws the built buffers with the solid render type, biased toward the camera so they win over the
     * ground they lie on.
     */
    private static int drawKept(List<Stain> drawn, Matrix4f view, Vec3 cam) {
        var state = RenderType.solid();

        state.setupRenderState();

        var shader = RenderSystem.getShader();

        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0, -2);

        var at = new Matrix4f();
        int quads = 0;

        for (var s : drawn) {
            if (s.gpu == null || shader == null) {
                continue;
            }

            // The origin minus the camera is formed in doubles before the cast, to keep precision
            // far from the world origin.
            at.set(view).translate((float) (s.ox - cam.x), (float) (s.oy - cam.y), (float) (s.oz - cam.z));

            s.gpu.bind();
            s.gpu.drawWithShader(at, RenderSystem.getProjectionMatrix(), shader);
            quads += s.quads;
        }

        VertexBuffer.unbind();

        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        state.clearRenderState();

        return quads;
    }

    /**
     * Draws the foot faces of each stain again on top of the deformed copies of their blocks, moved along with
     * the copy.
     */
    private static int drawFoot(List<Stain> drawn, Matrix4f view, Vec3 cam, TextureAtlasSprite[] sprites) {

        var stack = RenderSystem.getModelViewStack();

        // emit applies the view matrix to each vertex itself, so the stack is reset to identity
        // here and restored below.
        stack.pushMatrix();
        stack.identity();
        RenderSystem.applyModelViewMatrix();

        var buffers = DeformationRenderer.buffers();
        var to = buffers.getBuffer(RenderType.solid());
        int quads = 0;

        for (var s : drawn) {
            // A non-null buffer means build ran, so runs has filled rects and count for every
            // face; the foot loop relies on that.
            if (s.gpu == null) {
                continue;
            }

            for (var f : s.foot) {
                var copy = DeformationRenderer.copy(f.x, f.topY, f.z);

                // Only blocks with a copy that has not climbed too high get the ink.
                if (copy == null || copy.h() > CLIMB) {
                    continue;
                }

                // Nothing to draw on this face.
                if (f.count[0] + f.count[1] + f.count[2] == 0) {
                    continue;
                }

                float ox = (float) (f.x - cam.x);
                float oy = (float) (f.y - cam.y);
                float oz = (float) (f.z - cam.z);

                // The lift grows with the distance of the face, so it keeps the same margin however far away
                // the face is.
                float lift = LIFT * Math.max(1, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / LIFT_DISTANCE);

                quads += emit(to, view, f, ox, oy, oz, lift, sprites, copy);
            }
        }

        // Bias toward the camera so the ink beats the surface of the copy.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0, -4);

        // Flushing the solid batch now makes the offset above apply to these quads.
        buffers.endBatch(RenderType.solid());

        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();

        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();

        return quads;
    }

    /**
     * Writes the tone rectangles of one face as quads, lifted off the face along its normal, and moved and grown
     * with the copy if there is one.
     */
    private static int emit(VertexConsumer to, Matrix4f m, Face f, float ox, float oy, float oz, float lift,
                            TextureAtlasSprite[] sprites, DeformationRenderer.Copy copy) {
        int side = f.side;
        var d = DIRECTIONS[side];
        var o = SwallowBlots.ORIGIN[side];
        var a = SwallowBlots.AXIS_U[side];
        var b = SwallowBlots.AXIS_V[side];

        // A copy is offset and grown about the block's centre; the ink follows it. A top face sits at the
        // block's own height rather than at the full block.
        float grown = 1;
        // A slab top with height 0.5 is lowered by 0.5.
        float drop = side == Direction.UP.ordinal() ? 1 - f.height : 0;

        if (copy != null) {
            ox += (float) copy.dx();
            oy += (float) copy.dy();
            oz += (float) copy.dz();
            // A grow of 0.1 scales the face by 1.2 about the block's centre.
            grown = 1 + 2 * copy.grow();
        }

        // Widens each rectangle by the lift on each side, e.g. 1.003 for a lift of 0.0015.
        float spread = 1 + 2 * lift;
        // A shade of 0.8 gives grey 204.
        int g = Math.min(255, Math.round(255 * shade[side]));
        int colour = 0xFF000000 | g << 16 | g << 8 | g;

        float nx = d.getStepX();
        float ny = d.getStepY();
        float nz = d.getStepZ();

        int quads = 0;

        for (int t = 0; t < 3; t++) {
            int[] r = f.rects[t];
            var sprite = sprites[t];

            for (int k = 0; k < f.count[t]; k++) {
                int u0 = r[4 * k],
                        v0 = r[4 * k + 1],
                        u1 = r[4 * k + 2],
                        v1 = r[4 * k + 3];

                for (int j = 0; j < 4; j++) {
                    // Corners run (u0,v0), (u1,v0), (u1,v1), (u0,v1).
                    float ca = (j == 1 || j == 2 ? u1 : u0) / 16f;
                    float cb = (j >= 2 ? v1 : v0) / 16f;

                    float sa = 0.5f + (ca - 0.5f) * spread;
                    float sb = 0.5f + (cb - 0.5f) * spread;

                    float px = ox + 0.5f + (o[0] + a[0] * sa + b[0] * sb - 0.5f) * grown + nx * lift;
                    float py = oy + 0.5f + (o[1] + a[1] * sa + b[1] * sb - drop - 0.5f) * grown + ny * lift;
                    float pz = oz + 0.5f + (o[2] + a[2] * sa + b[2] * sb - 0.5f) * grown + nz * lift;

                    float u = sprite.getU(ca);
                    // V is flipped so face row 0 meets the sprite's bottom edge.
                    float v = sprite.getV(1 - cb);

                    // Without a matrix the vertices go into a kept buffer as they stand; with one they are
                    // transformed by it.
                    if (m == null) {
                        to.addVertex(px, py, pz, colour, u, v, OverlayTexture.NO_OVERLAY, f.light, nx, ny, nz);
                    } else {
                        to.addVertex(m, px, py, pz)
                                .setColor(colour)
                                .setUv(u, v)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(f.light)
                                .setNormal(nx, ny, nz);
                    }
                }

                quads++;
            }
        }

        return quads;
    }

    /**
     * The top surface of a column, searched from {@link #UP} blocks above to {@link #DOWN} blocks below the
     * given level, or NaN if nothing there has a shape.
     */
    private static double top(ClientLevel level, int x, int y0, int z, BlockPos.MutableBlockPos pos) {
        // Searches nine blocks, from five above to three below y0, and takes the first non-air
        // block with a shape, e.g. a slab at 64 gives 64.5.
        for (int y = y0 + UP; y >= y0 - DOWN; y--) {
            var state = level.getBlockState(pos.set(x, y, z));
            var shape = state.isAir() ? null : state.getShape(level, pos);

            if (shape != null && !shape.isEmpty()) {
                return y + shape.max(Direction.Axis.Y);
            }
        }

        return Double.NaN;
    }

    private static final class Face {

        final int x;
        final int y;
        final int z;
        final int side;
        final int topY;
        final int v0;
        final int v1;
        final float height;
        /**
         * One entry per sixteenth square of the face, -1 where it is cleared.
         */
        final byte[] tone = new byte[256];
        final float[] at = new float[256];

        /**
         * -1 means the runs were never worked out.
         */
        int step = -1;
        int light;
        final int[][] rects = new int[3][];
        final int[] count = new int[3];

        Face(int x, int y, int z, int side, int topY, float height, int v0, int v1) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.topY = topY;
            this.height = height;
            this.v0 = v0;
            this.v1 = v1;
        }

    }

    /**
     * The centre is part of the key, so a moving aim makes a new stain at each spot and the old
     * ones age out.
     */
    private record Key(int kind, int hill, double cx, double cz) {
    }

    private static final class Stain {

        final ClientLevel level;
        final Key key;
        final double reach;
        final int ox;
        final int oy;
        final int oz;

        CompletableFuture<List<Face>> working;
        List<Face> faces;
        final List<Face> foot = new ArrayList<>();
        int seen;
        /**
         * -1 means never built; it also lets seen gather the foot.
         */
        int built = -1;
        int quads;
        VertexBuffer gpu;
        TextureAtlasSprite builtWith;

        Stain(ClientLevel level, Key key, double reach, int oy) {
            this.level = level;
            this.key = key;
            this.reach = reach;
            this.ox = (int) Math.floor(key.cx);
            this.oy = oy;
            this.oz = (int) Math.floor(key.cz);
        }

        /**
         * Frees only the GPU buffer; the faces stay, and a second call does nothing.
         */
        void close() {
            if (gpu != null) {
                gpu.close();
                gpu = null;
            }
        }

    }

}
