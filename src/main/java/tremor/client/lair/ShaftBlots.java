package tremor.client.lair;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.hollow.VeinWeb;
import tremor.client.render.DeformationRenderer;
import tremor.core.depth.ShaftOil;
import tremor.core.lair.LairOil;
import tremor.core.shape.SwallowBlots;
import tremor.network.TremorShaftPayload;

/**
 * Oil blots drawn on the walls around a shaft.
 *
 * The faces next to the shaft's cells are worked out once on a background
 * thread from the loaded blocks and the shaft's seed. Every few ticks each
 * face is read into up to three tones of rectangles, and each rectangle is
 * drawn as a quad lifted slightly off its block face along the normal.
 */
public final class ShaftBlots {
    private static final ResourceLocation OIL = ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_still");

    /** Game ticks between rereads of the faces. */
    private static final int EVERY = 2;

    private static final double FAR = 64.0;

    /** How far a quad is lifted off its block face. */
    private static final float LIFT = 0.0015f;

    /** The lift grows by {@link #LIFT} per this many blocks from the camera. */
    private static final float LIFT_DISTANCE = 16.0f;

    private static final float INSET = 1.0f / 256.0f;

    /** How far the black tone's rectangle edges are widened. */
    private static final float HAIR = 0.001f;

    /** Opacity of each tone. */
    private static final float[] STRENGTH = {1.0f, 0.84f, 0.6f};

    private static TremorShaftPayload shaft;
    private static ClientLevel level;
    private static List<Face> faces;
    private static CompletableFuture<List<ShaftOil.Face>> working;
    private static long told;

    private static final class Face {
        final ShaftOil.Face oil;
        final int[] count = new int[3];
        int[] rects = new int[0];
        int light;
        boolean shown;

        Face(ShaftOil.Face oil) {
            this.oil = oil;
        }
    }

    private static final float[] shade = new float[6];

    private ShaftBlots() {
    }

    /**
     * A fresh payload; an empty one clears the shaft.
     *
     * @param payload the cells of the shaft
     */
    public static void accept(TremorShaftPayload payload) {
        // An empty payload leaves shaft null, and nothing is drawn until a new one arrives.
        shaft = payload.cells().length == 0 ? null : payload;
        level = Minecraft.getInstance().level;
        faces = null;
        working = null;
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || shaft == null) return;
        // A change of level drops everything, including a build in progress, whose result is then
        // never taken.
        if (mc.level != level) {
            shaft = null;
            faces = null;
            working = null;
            return;
        }
        var cam = event.getCamera().getPosition();
        // Nothing is built or drawn beyond 64 blocks from the first cell. build runs only while
        // faces is null and returns false until the worker is done.
        if (cam.distanceToSqr(Vec3.atCenterOf(BlockPos.of(shaft.cells()[0]))) > FAR * FAR
                || faces == null && !build()) return;
        long now = level.getGameTime();
        // now < told covers game time going back. After a build told is Long.MIN_VALUE / 2, so now
        // - told is large and positive; Long.MIN_VALUE itself would overflow it to negative.
        if (now - told >= EVERY || now < told) {
            told = now;
            tell(now / 20.0);
        }
        draw(event, cam);
    }

    /**
     * Starts working out the faces on a background thread, or takes them
     * once that is done.
     *
     * @return whether the faces are there to draw
     */
    private static boolean build() {
        if (working != null) {
            if (!working.isDone()) return false;
            // The future is already done, so join does not block here.
            var oil = working.join();
            working = null;
            faces = new ArrayList<>(oil.size());
            oil.forEach(f -> faces.add(new Face(f)));
            // Forces a read in this same frame, so shown and rects are filled before the faces are
            // first drawn.
            told = Long.MIN_VALUE / 2;
            return true;
        }
        long[] cells = shaft.cells();
        int[] xyz = new int[3 * cells.length];
        int[] lo = new int[3], hi = new int[3];
        Arrays.fill(lo, Integer.MAX_VALUE);
        Arrays.fill(hi, Integer.MIN_VALUE);
        for (int i = 0; i < cells.length; i++) {
            BlockPos p = BlockPos.of(cells[i]);
            xyz[3 * i] = p.getX();
            xyz[3 * i + 1] = p.getY();
            xyz[3 * i + 2] = p.getZ();
            for (int axis = 0; axis < 3; axis++) {
                //Bounds of the cells with a margin round them
                lo[axis] = Math.min(lo[axis], xyz[3 * i + axis] - 3 - 2);
                hi[axis] = Math.max(hi[axis], xyz[3 * i + axis] + 3 + 2);
            }
        }
        //Wait until every chunk in the bounds is loaded
        for (int cx = lo[0] >> 4; cx <= hi[0] >> 4; cx++)
            for (int cz = lo[2] >> 4; cz <= hi[2] >> 4; cz++)
                if (!level.getChunkSource().hasChunk(cx, cz)) return false;
        long began = System.nanoTime();
        int sx = hi[0] - lo[0] + 1, sy = hi[1] - lo[1] + 1, sz = hi[2] - lo[2] + 1;
        // One flag per block, indexed (x * sy + y) * sz + z from lo.
        boolean[] open = new boolean[sx * sy * sz];
        var pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < sx; x++)
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++)
                    open[(x * sy + y) * sz + z] = !level.getBlockState(
                            pos.set(lo[0] + x, lo[1] + y, lo[2] + z)).isSolidRender(level, pos);
        //The snapshot of open blocks is read on the worker, not the level itself
        var field = new ShaftOil(xyz, (qx, qy, qz) -> qx >= lo[0] && qx <= hi[0]
                && qy >= lo[1] && qy <= hi[1] && qz >= lo[2] && qz <= hi[2]
                && open[((qx - lo[0]) * sy + qy - lo[1]) * sz + qz - lo[2]]);
        long seed = shaft.seed();
        // Runs on the background executor against the snapshot, where blocks outside the bounds
        // count as solid. This call returns false, and the faces are taken on a later frame.
        working = CompletableFuture.supplyAsync(() -> {
            var found = field.faces(seed);
            Tremor.LOGGER.info("Shaft blots: {} faces round {} cells worked out in {} ms",
                    found.size(), cells.length, (System.nanoTime() - began) / 1_000_000);
            return found;
        }, Util.backgroundExecutor());
        return false;
    }

    /**
     * Reads every shown face into rectangles of its three tones, four ints
     * a rectangle, stored one tone after another.
     */
    private static void tell(double t) {
        var pos = new BlockPos.MutableBlockPos();
        // 48 rows are three tones of 16. A face has 256 texels, so a tone has at most 256
        // rectangles, or 1024 ints, and three tones fit in 3072.
        int[] rows = new int[48], out = new int[1024], all = new int[3072];
        for (Face face : faces) {
            ShaftOil.Face f = face.oil;
            //Only faces of solid blocks that still open onto a non-solid block
            face.shown = level.getBlockState(pos.set(f.x(), f.y(), f.z())).isSolidRender(level, pos)
                    && !level.getBlockState(pos.move(Direction.from3DDataValue(f.side()))).isSolidRender(level, pos);
            if (!face.shown) continue;
            // pos has moved to the open neighbour, so this is the light on the side the face looks
            // onto.
            face.light = LevelRenderer.getLightColor(level, pos);
            Arrays.fill(rows, 0);

            for (int i = 0; i < 256; i++) {
                // i walks the 16 by 16 grid as row i >> 4 and column i & 15; i = 37 is row 2, bit
                // 5. A negative tone marks no oil.
                int tone = LairOil.tone(f.depth()[i] + ShaftOil.breath(t, f.phase()[i]));
                if (tone >= 0) rows[16 * tone + (i >> 4)] |= 1 << (i & 15);
            }

            int n = 0;
            for (int k = 0; k < 3; k++) {
                // Each call writes four ints a rectangle into out and returns the count. The tones
                // are packed one after another into all.
                face.count[k] = SwallowBlots.rects(rows, 16 * k, out);
                System.arraycopy(out, 0, all, n, 4 * face.count[k]);
                n += 4 * face.count[k];
            }
            face.rects = Arrays.copyOf(all, n);
        }
    }

    private static void draw(RenderLevelStageEvent event, Vec3 cam) {
        TextureAtlasSprite oil = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(OIL);
        for (Direction d : Direction.values()) shade[d.ordinal()] = level.getShade(d, true);
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // The event's model-view matrix replaces the top of the stack for this draw. The pop and
        // apply at the end put the previous one back.
        stack.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        //Pull the quads towards the camera so they win over the block face
        RenderSystem.enablePolygonOffset();
        // Reset at the end so other drawing is not offset.
        RenderSystem.polygonOffset(0, -2);
        //The first tone is drawn solid, the other two darkening
        for (int pass = 0; pass < 2; pass++) {
            // Tone 0 goes into the solid pass, and tones 1 and 2 into the darkening pass.
            RenderType type = pass == 0 ? RenderType.solid() : LairType.DARKENING;
            VertexConsumer out = buffers.getBuffer(type);
            for (Face face : faces) {
                if (!face.shown) continue;
                double ox = face.oil.x() - cam.x, oy = face.oil.y() - cam.y, oz = face.oil.z() - cam.z;
                //Far faces are lifted further so they do not sink into the block
                float off = LIFT * Math.max(1f, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / LIFT_DISTANCE);
                // The lift is LIFT up to 16 blocks away and grows beyond that: 48 blocks gives
                // 0.0015 × 3 = 0.0045. at advances for every rectangle, drawn or skipped, so it
                // stays in step with the packing made by tell.
                int at = 0;
                for (int t = 0; t < 3; t++) {
                    int row = 0;
                    while (row < face.count[t]) {
                        if ((pass == 0) == (t == 0)) {
                            quad(out, face, ox, oy, oz, at, off, STRENGTH[t], t == 0, oil);
                        }
                        row++;
                        at += 4;
                    }
                }
            }
            // Each type is flushed while the polygon offset is still on.
            buffers.endBatch(type);
        }
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * One rectangle of a face as a quad, lifted off the face along its
     * normal. Where the rectangle reaches an edge marked in the face's round
     * bits, it is stretched past the edge by twice the lift.
     */
    private static void quad(VertexConsumer out, Face face, double ox, double oy, double oz,
                             int i, float off, float strength, boolean black, TextureAtlasSprite sprite) {
        int side = face.oil.side(), round = face.oil.round();
        int[] rects = face.rects;
        int[] origin = SwallowBlots.ORIGIN[side], axisU = SwallowBlots.AXIS_U[side], axisV = SwallowBlots.AXIS_V[side];
        float nx = VeinWeb.DX[side], ny = VeinWeb.DY[side], nz = VeinWeb.DZ[side];
        // Shade scaled to 0..255 and capped at 255.
        int grey = Math.min(255, Math.round(255.0f * shade[side]));
        // ARGB with alpha from strength: 1.0, 0.84 and 0.6 give 255, 214 and 153.
        int colour = (Math.round(255.0f * strength) << 24) | (grey << 16) | (grey << 8) | grey;
        float hair = black ? HAIR : 0;
        // A rectangle is u0, v0, u1, v1 in texels 0..16. At an edge marked in round, the quad runs
        // 2 × off past the block edge. Elsewhere the edges of tone 0 widen by HAIR.
        float u0 = rects[i] == 0 && (round & 1) != 0 ? -2 * off : rects[i] / 16.0f - hair;
        float u1 = rects[i + 2] == 16 && (round & 2) != 0 ? 1 + 2 * off : rects[i + 2] / 16.0f + hair;
        float v0 = rects[i + 1] == 0 && (round & 4) != 0 ? -2 * off : rects[i + 1] / 16.0f - hair;
        float v1 = rects[i + 3] == 16 && (round & 8) != 0 ? 1 + 2 * off : rects[i + 3] / 16.0f + hair;
        for (int j = 0; j < 4; j++) {
            // Corners in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1).
            float u = j == 1 || j == 2 ? u1 : u0, v = j >= 2 ? v1 : v0;
            // Texture coordinates are kept 1/256 inside the sprite so stretched corners do not
            // sample past it. v is flipped.
            out.addVertex((float) (ox + origin[0] + axisU[0] * u + axisV[0] * v + nx * off),
                    (float) (oy + origin[1] + axisU[1] * u + axisV[1] * v + ny * off),
                    (float) (oz + origin[2] + axisU[2] * u + axisV[2] * v + nz * off),
                    colour,
                    sprite.getU(Mth.clamp(u, INSET, 1 - INSET)),
                    sprite.getV(1 - Mth.clamp(v, INSET, 1 - INSET)),
                    OverlayTexture.NO_OVERLAY, face.light, nx, ny, nz);
        }
    }
}
