package tremor.client.lair;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.client.hollow.VeinWeb;
import tremor.client.render.DeformationRenderer;
import tremor.core.lair.Knot;
import tremor.core.shape.SwallowBlots;
import tremor.lair.MiniTremor;
import tremor.lair.SleeperEntity;

/**
 * Draws the knots around lair sleepers: the vein strands on the faces around
 * each one, the lumps that breathe, beat and part when a mini tremor comes out,
 * and the mini tremor itself while it climbs out.
 * <p>
 * A knot's mesh ({@link KnotMesh}) is built on a background thread, and the
 * knot is drawn once it is ready.
 */
public final class LairKnots {

    /** Sprites for the strands: plain, dim and lit. */
    private static final ResourceLocation FLESH = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein");
    private static final ResourceLocation DIM = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_dim");
    private static final ResourceLocation LIT = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_lit");

    /** Seconds per breath of a lump; each sleeper breathes in its own phase. */
    private static final double BREATH_SECONDS = 3.6;

    /** How far a core lump swells with its breath. */
    private static final double BREATH = 0.22;
    private static final double STIR_CORE = 0.5;
    private static final double STIR_BODY = 0.35;
    private static final double STIR_CORD = 0.15;
    private static final double THROB = 0.12;

    /** Knots nearer than this get their lumps drawn. */
    private static final double LUMP_FAR = 48.0;
    private static final double SMALL_FAR = 24.0;
    private static final double FAR = 72.0;

    /**
     * Faces nearer than this are drawn at rest; further off, only while a
     * pulse may be on the strands.
     */
    private static final double REST_FAR = 20.0;

    /** The dim rim is drawn only nearer than this. */
    private static final double RIM_FAR = 12.0;

    /**
     * How far the strands sit off the face, growing with distance past
     * {@link #LIFT_DISTANCE}.
     */
    private static final float LIFT = 0.0045F;
    private static final float LIFT_DISTANCE = 16.0F;
    private static final float TAIL = 2.4F;
    private static final float RIM = 0.55F;

    /** Frames between looks at what a face's block and its neighbour hold. */
    private static final int LOOK_EVERY = 20;

    /** Ticks past its landing that a mini tremor is still drawn here. */
    private static final int BIRTH = 26;

    private static final class Placed {
        final WorldLairClient.Known known;
        final Knot knot;

        /**
         * Built on a background thread; the mesh is null until it is done.
         */
        final CompletableFuture<KnotMesh> working;

        Placed(WorldLairClient.Known known, Knot knot, CompletableFuture<KnotMesh> working) {
            this.known = known;
            this.knot = knot;
            this.working = working;
        }

        KnotMesh mesh() {
            return working.getNow(null);
        }
    }

    /**
     * A sleeper close enough for its lumps to be drawn this frame.
     */
    private record Shown(SleeperEntity sleeper, WorldLairClient.Known known, KnotMesh knot) {
    }

    /**
     * Sleepers and mini tremors near the camera, gathered once a tick by
     * {@link #scan} in one entity query.
     */
    private static final List<SleeperEntity> SLEEPERS = new ArrayList<>();
    private static final List<MiniTremor> MINIS = new ArrayList<>();

    private static final Map<Integer, Placed> PLACED = new HashMap<>();

    /**
     * The knots rolled for each lair, one per sleeper.
     */
    private static final Map<WorldLairClient.Known, Knot[]> KNOTS = new WeakHashMap<>();

    /**
     * Knot meshes, built or being built, per lair and sleeper index.
     */
    private static final Map<WorldLairClient.Known, Map<Integer, CompletableFuture<KnotMesh>>> MESHES = new WeakHashMap<>();
    /**
     * Mini tremor id to the id of the sleeper it came out of, or -1 if none was matched.
     */
    private static final Map<Integer, Integer> BORN = new HashMap<>();
    private static long scanned = Long.MIN_VALUE;
    private static ClientLevel scannedLevel;
    private static int frame;

    /** Timing totals, logged every 300 frames that drew something. */
    private static long logNanos;
    private static long logMost;
    private static long logQuads;
    private static long logFrames;
    private static long logKnots;
    private static final float[] shade = new float[6];
    private static BlockState flesh;
    private static BlockState dim;
    private static BlockState lit;
    private static BlockState dark;

    /**
     * A model's quads per face, with the unculled ones last, cached by state
     * and fetched again when the state's model changes.
     */
    private record Quads(BakedModel model, List<BakedQuad>[] faces) {
    }

    private static final Map<BlockState, Quads> QUADS = new HashMap<>();
    /**
     * Scratch vectors, overwritten for each face.
     */
    private static final Vector3f MIDDLE = new Vector3f();
    private static final Vector3f FACING = new Vector3f();

    /**
     * Onto a side's own axes: Y out of the side, X along the side's V axis and
     * Z along its U axis.
     */
    private static final Quaternionf[] ONTO = new Quaternionf[6];

    static {
        for (int s = 0; s < 6; s++) {
            int[] axisU = SwallowBlots.AXIS_U[s];
            int[] axisV = SwallowBlots.AXIS_V[s];
            ONTO[s] = new Quaternionf().setFromNormalized(new Matrix3f(
                axisV[0], axisV[1], axisV[2],
                Knot.DX[s], Knot.DY[s], Knot.DZ[s],
                axisU[0], axisU[1], axisU[2]
            ));
        }
    }

    private LairKnots() {
    }

    /**
     * Gathers the sleepers and mini tremors near the camera, once a tick, and
     * forgets those that are gone.
     */
    private static void scan(ClientLevel level, Vec3 cam) {
        long tick = level.getGameTime();
        // Once per game tick. The level check makes a world change rescan even if the tick number
        // matches.
        if (tick == scanned && level == scannedLevel) {
            return;
        }
        scanned = tick;
        scannedLevel = level;
        SLEEPERS.clear();
        MINIS.clear();
        for (Entity e : level.getEntitiesOfClass(Entity.class,
            AABB.ofSize(cam, 160, 96, 160),
            candidate -> candidate instanceof SleeperEntity || candidate instanceof MiniTremor)) {
            if (e instanceof SleeperEntity s) {
                SLEEPERS.add(s);
            } else {
                MINIS.add((MiniTremor) e);
            }
        }
        // PLACED and BORN are keyed by entity id, and ids not seen this scan are dropped.
        PLACED.keySet().removeIf(id -> SLEEPERS.stream().noneMatch(s -> s.getId() == id));
        BORN.keySet().removeIf(id -> MINIS.stream().noneMatch(m -> m.getId() == id));

        /*
         * Ties each mini tremor to its sleeper while it is still young enough
         * to be matched.
         */
        for (MiniTremor m : MINIS) {
            born(m);
        }
    }

    /**
     * The sleeper a mini tremor came out of: matched once, in its first ticks,
     * by how near it stands to a knot's landing spot. Null if there is none or
     * it is gone.
     */
    private static SleeperEntity born(MiniTremor m) {
        Integer id = BORN.get(m.getId());
        if (id == null) {
            id = -1;
            for (SleeperEntity s : SLEEPERS) {
                // Matching is only tried in a mini tremor's first 4 ticks. Otherwise -1 is stored
                // and never looked at again. If several sleepers fit, the last one in the list
                // wins.
                Placed placed = m.tickCount <= 4 && !s.isRemoved() ? placed(s) : null;
                if (placed != null) {
                    WorldLairClient.Known known = placed.known;
                    Knot k = placed.knot;
                    // Within 0.75 blocks across and 1.5 blocks up or down of the knot's landing
                    // spot.
                    if (Math.hypot(m.getX() - known.x - k.lx, m.getZ() - known.z - k.lz) < 0.75
                        && Math.abs(m.getY() - known.y - k.ly) < 1.5) {
                        id = s.getId();
                    }
                }
            }
            BORN.put(m.getId(), id);
        }
        for (SleeperEntity s : SLEEPERS) {
            if (s.getId() == id) {
                return s.isRemoved() ? null : s;
            }
        }
        return null;
    }

    /**
     * The lair and knot a sleeper belongs to, found by the block it stands on
     * among the {@link WorldLairClient#KNOWN known} lairs' sleepers, and found
     * again once its lair is no longer known. The knot's mesh is started on a
     * background thread.
     */
    private static Placed placed(SleeperEntity s) {
        Placed placed = PLACED.get(s.getId());
        // A cached placing only holds while its lair is still known. If the lair is gone, the
        // search below runs again.
        if (placed != null && WorldLairClient.KNOWN.containsValue(placed.known)) {
            return placed;
        }
        for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
            if (known.level == s.level() && known.near(s.getX(), s.getY(), s.getZ(), 2)) {
                Knot[] knots = KNOTS.computeIfAbsent(known, k -> {
                    Knot[] all = new Knot[k.shape().sleepers.size()];
                    for (int i = 0; i < all.length; i++) {
                        all[i] = Knot.of(k.shape(), k.seed, i);
                    }
                    return all;
                });
                List<int[]> sleepers = known.shape().sleepers;
                int bx = (int) Math.floor(s.getX());
                // Y is rounded rather than floored, so a sleeper standing a little below a whole
                // block, say at 64.9, still matches block 65.
                int by = (int) Math.round(s.getY());
                int bz = (int) Math.floor(s.getZ());
                for (int i = 0; i < knots.length; i++) {
                    int[] c = sleepers.get(i);
                    if (known.x + c[0] == bx && known.y + c[1] == by && known.z + c[2] == bz) {
                        int index = i;
                        Knot knot = knots[i];
                        // One build per lair and sleeper index, shared by every entity that lands
                        // on that spot. It is kept even after PLACED forgets the sleeper.
                        CompletableFuture<KnotMesh> working = MESHES.computeIfAbsent(known, k -> new HashMap<>())
                            .computeIfAbsent(i, k -> CompletableFuture.supplyAsync(() -> {
                                KnotMesh mesh = KnotMesh.build(known.shape(), index, known.seed);
                                Tremor.LOGGER.info(
                                    "Lair knot: sleeper {} on the {} at {} {} {}, {} strands, {} faces, {} lumps",
                                    index, knot.kind == 0 ? "floor" : knot.kind == 1 ? "wall" : "roof",
                                    known.x + knot.x, known.y + knot.y, known.z + knot.z,
                                    mesh.strands.size(), mesh.faces.size(), mesh.lumps.size()
                                );
                                return mesh;
                            }, Util.backgroundExecutor()));
                        placed = new Placed(known, knot, working);
                        PLACED.put(s.getId(), placed);
                        return placed;
                    }
                }
            }
        }
        return null;
    }

    static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
            || WorldLairClient.KNOWN.isEmpty() || mc.level == null) {
            return;
        }
        ClientLevel level = mc.level;
        Vec3 cam = event.getCamera().getPosition();
        scan(level, cam);
        if (SLEEPERS.isEmpty()) {
            return;
        }
        frame++;
        long began = System.nanoTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = level.getGameTime() + partial;
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite fleshTex = atlas.getSprite(FLESH);
        TextureAtlasSprite dimTex = atlas.getSprite(DIM);
        TextureAtlasSprite litTex = atlas.getSprite(LIT);
        for (Direction d : Direction.values()) {
            shade[d.ordinal()] = level.getShade(d, true);
        }
        // Fetched lazily, on the first frame that draws, from the registered blocks.
        if (flesh == null) {
            flesh = TremorBlocks.LAIR_VEIN.get().defaultBlockState();
            dim = flesh.setValue(LairVeinBlock.PULSE, 2);
            lit = flesh.setValue(LairVeinBlock.PULSE, 1);
            dark = TremorBlocks.LAIR_GRIP.get().defaultBlockState();
        }

        Frustum frustum = event.getFrustum();
        Matrix4fStack view = RenderSystem.getModelViewStack();
        // The event's model-view is put on the stack for this drawing and popped again at the end.
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Shown> shown = new ArrayList<>();
        int quads = 0;
        for (SleeperEntity s : SLEEPERS) {
            Placed placed = s.isRemoved() ? null : placed(s);
            KnotMesh knot = placed == null ? null : placed.mesh();
            /*
             * Nothing is drawn until the sleeper has begun to grow.
             */
            double grown = Math.max(0, Math.min(1, s.shownMass));
            // A sleeper without a placed lair or a finished mesh is passed over this frame and
            // tried again on the next.
            if (knot == null || grown < 0.01) {
                continue;
            }
            // Arcs are filled in once, as soon as the lair's vein web is there.
            if (!knot.arcs) {
                VeinMesh web = placed.known.veins();
                if (web != null) {
                    knot.arcs(web);
                }
            }
            WorldLairClient.Known known = placed.known;
            double mx = known.x + knot.knot.mx;
            double my = known.y + knot.knot.my;
            double mz = known.z + knot.knot.mz;
            double far = Math.sqrt((mx - cam.x) * (mx - cam.x) + (my - cam.y) * (my - cam.y) + (mz - cam.z) * (mz - cam.z));
            // Culled by distance from the knot's middle plus its reach, and by a cube of that
            // reach against the frustum.
            if (far > FAR + knot.reach
                || !frustum.isVisible(new AABB(mx - knot.reach, my - knot.reach, mz - knot.reach, mx + knot.reach, my + knot.reach, mz + knot.reach))) {
                continue;
            }
            quads += strands(out, level, known, knot, now, cam, grown, fleshTex, dimTex, litTex, pos);
            if (far <= LUMP_FAR) {
                shown.add(new Shown(s, known, knot));
            }
        }
        BlockRenderDispatcher blocks = mc.getBlockRenderer();
        PoseStack pose = new PoseStack();
        for (Shown k : shown) {
            quads += lumps(out, pose, blocks, level, k.sleeper(), k.known(), k.knot(), now, partial, cam, pos);
        }
        for (MiniTremor m : MINIS) {
            SleeperEntity from = m.isRemoved() ? null : born(m);
            Placed placed = from == null ? null : PLACED.get(from.getId());
            KnotMesh knot = placed == null ? null : placed.mesh();
            if (knot != null && m.tickCount <= BIRTH + knot.knot.lands()) {
                quads += coming(out, pose, blocks, level, m, placed.known, knot, now, partial, cam, pos);
            }
        }
        // Draws the whole solid batch, strands and lumps, pulled 4 units toward the camera so the
        // strands don't flicker against the faces they lie on. The offset is reset right after.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0, -4);
        buffers.endBatch(RenderType.solid());
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
        long spent = System.nanoTime() - began;
        if (quads > 0) {
            logNanos += spent;
            logMost = Math.max(logMost, spent);
            logQuads += quads;
            logKnots += shown.size();
            if (++logFrames == 300) {
                Tremor.LOGGER.info(
                    "Lair knots: {} ms a frame on average, {} ms at most, {} quads and {} knots close a frame",
                    String.format(Locale.ROOT, "%.3f", logNanos / 3e8),
                    String.format(Locale.ROOT, "%.3f", logMost / 1e6),
                    logQuads / 300, String.format(Locale.ROOT, "%.1f", logKnots / 300.0)
                );
                logNanos = logMost = logQuads = logFrames = logKnots = 0;
            }
        }
    }

    /**
     * The strands, face by face, lifted off the faces they lie on.
     *
     * @return quads drawn
     */
    private static int strands(VertexConsumer out, ClientLevel level, WorldLairClient.Known known, KnotMesh knot,
                               double now, Vec3 cam, double grown,
                               TextureAtlasSprite fleshTex,
                               TextureAtlasSprite dimTex,
                               TextureAtlasSprite litTex, BlockPos.MutableBlockPos pos) {
        double perBlock = 2.5;

        /*
         * Whether a pulse may be anywhere on the strands now: between the
         * nearest strand's start and the furthest one's end, plus its tail.
         */
        double least = Double.MAX_VALUE;
        double most = -Double.MAX_VALUE;
        for (KnotMesh.Strand s : knot.strands) {
            if (!Double.isNaN(s.base)) {
                least = Math.min(least, s.base);
                most = Math.max(most, s.arrives());
            }
        }
        // Converts ticks since the beat into blocks travelled: 8 / 20 = 0.4 blocks a tick, the
        // inverse of perBlock. For example, 10 ticks after the beat reaches the nearest strand
        // start, the pulse is 4 blocks along. With no strand that has a base, least stays above
        // most and there is no beat.
        boolean beat = least <= most && known.sinceBeat(now - least * perBlock)
            * 8.0 / 20.0 <= TAIL + most - least;
        int n = 0;
        int[] one = new int[4];
        for (KnotMesh.Face face : knot.faces) {
            int side = face.side;
            int wx = known.x + face.x;
            int wy = known.y + face.y;
            int wz = known.z + face.z;
            double cx = wx + 0.5 + 0.5 * VeinWeb.DX[side] - cam.x;
            double cy = wy + 0.5 + 0.5 * VeinWeb.DY[side] - cam.y;
            double cz = wz + 0.5 + 0.5 * VeinWeb.DZ[side] - cam.z;
            double far = cx * cx + cy * cy + cz * cz;
            boolean rest = far <= REST_FAR * REST_FAR;
            // Faces past REST_FAR only show while a pulse may be on the strands. Faces past FAR
            // never show.
            if ((!rest && !beat) || far > FAR * FAR) {
                continue;
            }
            // The camera is behind the face's plane, so the face cannot be seen.
            if (cx * VeinWeb.DX[side] + cy * VeinWeb.DY[side] + cz * VeinWeb.DZ[side] > 0.01) {
                continue;
            }

            /*
             * Whether a face shows, and its light, is looked at once every
             * LOOK_EVERY frames, staggered by position so that faces are not
             * all looked at on the same frame.
             */
            if (frame - face.looked >= LOOK_EVERY) {
                // The offset comes only from the block position, so faces keep their own place in
                // the cycle instead of all being looked at together. face.looked is set back by
                // that offset, and the next look comes LOOK_EVERY minus the offset frames later.
                face.looked = frame - Math.floorMod(BlockPos.asLong(wx, wy, wz) * 31L, LOOK_EVERY);
                boolean solid = level.getBlockState(pos.set(wx, wy, wz)).isSolidRender(level, pos);
                pos.set(wx + VeinWeb.DX[side], wy + VeinWeb.DY[side], wz + VeinWeb.DZ[side]);
                face.shown = solid && !level.getBlockState(pos).isSolidRender(level, pos);
                face.light = LevelRenderer.getLightColor(level, pos);
            }
            if (!face.shown) {
                continue;
            }
            DeformationRenderer.Copy copy = DeformationRenderer.copy(wx, wy, wz);
            // The lift grows linearly past LIFT_DISTANCE. At 32 blocks it is 0.009.
            float off = LIFT * Math.max(1, (float) Math.sqrt(far) / LIFT_DISTANCE);
            double ox = wx - cam.x;
            double oy = wy - cam.y;
            double oz = wz - cam.z;

            /*
             * Fully grown, the face is drawn as whole rectangles; while still
             * growing, texel by texel, only as far as it has grown.
             */
            if (rest && grown > 0.98) {
                for (int i = 0; i < face.middle.length; i += 4) {
                    quad(out, side, ox, oy, oz, face.middle, i, off, face.light, 1, fleshTex, copy);
                }
                n += face.middle.length / 4;
                // REST_FAR * 0.6 is 12 blocks. Only nearer than that is the dim rim drawn.
                if (far <= REST_FAR * 0.6 * (REST_FAR * 0.6)) {
                    for (int i = 0; i < face.rim.length; i += 4) {
                        quad(out, side, ox, oy, oz, face.rim, i, off, face.light, RIM, fleshTex, copy);
                    }
                    n += face.rim.length / 4;
                }
            } else if (rest) {
                for (int t : face.texels) {
                    boolean bright = KnotMesh.shade(t) >= 2;
                    // !(n < grown) also skips texels whose n is NaN. Dim texels, with shade under
                    // 2, are dropped beyond 12 blocks.
                    if (!(KnotMesh.n(t) < grown) || !bright && far > REST_FAR * 0.6 * (REST_FAR * 0.6)) {
                        continue;
                    }
                    one[0] = KnotMesh.u(t);
                    one[1] = KnotMesh.v(t);
                    one[2] = one[0] + 1;
                    one[3] = one[1] + 1;
                    quad(out, side, ox, oy, oz, one, 0, off, face.light, bright ? 1 : RIM, fleshTex, copy);
                    n++;
                }
            }

            /*
             * The pulse sits a little further off the face than the strands.
             */
            if (beat) {
                n += lit(out, known, knot, face, now, perBlock, grown, side, ox, oy, oz, 2 * off,
                    fleshTex, dimTex, litTex, copy
                );
            }
        }
        return n;
    }

    /**
     * The pulse over one face: its lit texels, sorted into three bands by
     * brightness, merged into rectangles and drawn full bright.
     *
     * @return quads drawn
     */
    private static int lit(VertexConsumer out, WorldLairClient.Known known, KnotMesh knot, KnotMesh.Face face,
                           double now, double perBlock, double grown, int side, double ox, double oy, double oz,
                           float off, TextureAtlasSprite fleshTex, TextureAtlasSprite dimTex, TextureAtlasSprite litTex,
                           DeformationRenderer.Copy copy) {
        Arrays.fill(LIT_ROWS, 0);
        // LIT_ROWS is shared, so it is cleared on every call.
        boolean any = false;
        for (int i = 0; i < face.texels.length; i++) {
            int t = face.texels[i];
            // strand and inward run parallel to texels. A strand without a base gives NaN here and
            // is skipped.
            double arc = knot.strands.get(face.strand[i]).base + face.inward[i];
            if (Double.isNaN(arc) || KnotMesh.n(t) >= grown) {
                continue;
            }
            double behind = known.sinceBeat(now - arc * perBlock) * 8.0 / 20.0;
            int glow = VeinWeb.level(behind / TAIL, KnotMesh.n(t), VeinWeb.strength(arc));
            if (glow > 0) {
                // LIT_ROWS holds three bands of 16 rows, one bit per U column in each row. Glow 5
                // and up goes in band 0, 3 to 4 in band 1, and 1 to 2 in band 2. U and V must be
                // in 0..15.
                LIT_ROWS[(glow >= 5 ? 0 : glow >= 3 ? 16 : 32) + KnotMesh.v(t)] |= 1 << KnotMesh.u(t);
                any = true;
            }
        }
        if (!any) {
            return 0;
        }
        int n = 0;

        /*
         * Three bands, brightest first and faintest last.
         */
        for (int look = 0; look < 3; look++) {
            int rects = SwallowBlots.rects(LIT_ROWS, 16 * look, LIT_RECTS);
            for (int r = 0; r < rects; r++) {
                quad(out, side, ox, oy, oz, LIT_RECTS, 4 * r, off, LightTexture.FULL_BRIGHT,
                    look == 2 ? RIM : 1, look == 0 ? litTex : look == 1 ? dimTex : fleshTex, copy
                );
            }
            n += rects;
        }
        return n;
    }

    private static final int[] LIT_ROWS = new int[3 * 16];
    /**
     * Room for 256 rectangles of four ints each, as many as a 16 by 16 band has texels.
     */
    private static final int[] LIT_RECTS = new int[1024];

    /**
     * How far a mini tremor has come out of its knot, from 0 to 1.
     */
    public static double out(MiniTremor m, float partial) {
        // Used when no sleeper was matched: from 0 to 1 over 10 ticks.
        double ramp = Math.min(1, (m.tickCount + partial) / 10.0);
        SleeperEntity from = born(m);
        Placed placed = from == null ? null : PLACED.get(from.getId());
        if (placed == null) {
            return ramp;
        }
        Knot k = placed.knot;
        double t = m.tickCount + partial;
        if (k.kind != 0) {
            // Off the floor, it comes out from 2 ticks past the landing, over 8 ticks.
            return SleeperEntity.smooth((t - k.lands() - 2.0) / 8.0);
        }
        KnotMesh knot = placed.mesh();
        // 1.3 stands in for the radius until the mesh is built.
        double radius = knot == null ? 1.3 : knot.radius;
        Vec3 at = m.getPosition(partial);
        double r = Math.hypot(at.x - placed.known.x - k.mx, at.z - placed.known.z - k.mz);
        // On a floor it counts as out only once it is both past 0.8 of the radius, ramping over
        // 0.8 blocks, and more than 6 ticks old.
        return Math.min(
            SleeperEntity.smooth((r - 0.8 * radius) / (0.8)),
            SleeperEntity.smooth((t - 6.0) / 8.0)
        );
    }

    /**
     * The lumps, as posed and scaled block models.
     *
     * @return quads drawn
     */
    private static int lumps(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level, SleeperEntity s,
                             WorldLairClient.Known known, KnotMesh knot, double now, float partial, Vec3 cam, BlockPos.MutableBlockPos pos) {
        Knot k = knot.knot;

        /*
         * The light of the block beside the knot.
         */
        int light = LevelRenderer.getLightColor(level, pos.set(
            known.x + k.x + knot.N[0], known.y + k.y + knot.N[1], known.z + k.z + knot.N[2]
        ));
        boolean small = cam.distanceToSqr(known.x + k.mx, known.y + k.my, known.z + k.mz) > SMALL_FAR * SMALL_FAR;
        double grown = Math.max(0, Math.min(1, s.shownMass));
        double stir = s.stirred(now);
        // now is in ticks, so dividing by 20 gives seconds and one full turn takes BREATH_SECONDS.
        // The id * 1.7 gives each sleeper its own phase.
        double breath = 2 * Math.PI * now / 20.0 / BREATH_SECONDS + s.getId() * 1.7;

        /*
         * Strongest halfway through a stir, still at either end.
         */
        double shudder = THROB * stir * (1 - stir);
        double perBlock = 2.5;
        double first = Double.NaN;
        for (KnotMesh.Strand strand : knot.strands) {
            if (!strand.twig && !Double.isNaN(strand.base)
                && !(strand.arrives() >= first)) {
                first = strand.arrives();
            }
        }
        // One shared swell for all lumps, timed to when the beat reaches the earliest strand end.
        // It is 0 if there is none.
        double middle = Double.isNaN(first) ? 0
            : thump(known.sinceBeat(now - first * perBlock)) * VeinWeb.strength(first);

        /*
         * How far the lumps part for a mini tremor coming out of this
         * sleeper, and the way it is heading.
         */
        double open = 0;
        double heading = 0;
        boolean round = false;
        for (MiniTremor m : MINIS) {
            // Only mini tremors from this sleeper, and only until 12 ticks past BIRTH plus the
            // landing tick.
            if (m.isRemoved() || m.tickCount > BIRTH + 12 + k.lands() || born(m) != s) {
                continue;
            }
            double t = m.tickCount + partial;

            /*
             * Opens over five ticks and closes again after it lands.
             */
            double o = SleeperEntity.smooth(t / 5)
                * (1 - SleeperEntity.smooth((t - 14 - k.lands() / 2.0) / 10));
            // Where several come out at once, the widest opening sets the parting.
            if (o <= open) {
                continue;
            }
            Vec3 at = m.getPosition(partial);
            double dx = at.x - known.x - k.mx;
            double dy = at.y - known.y - k.my;
            double dz = at.z - known.z - k.mz;
            double across = dx * knot.B[0] + dy * knot.B[1] + dz * knot.B[2];
            double along = dx * knot.A[0] + dy * knot.A[1] + dz * knot.A[2];
            open = o;
            // Heading is measured in the knot's own A and B plane. Within 0.05 blocks of the
            // middle, the entity's yaw is used instead.
            heading = Math.hypot(across, along) > 0.05 ? Math.atan2(along, across)
                : Math.toRadians(m.getYRot() + 90);
            // Off the floor the opening is always round. On a floor it is round once the mini
            // tremor has left state 0 and is within 0.6 blocks of the middle.
            round = k.kind != 0 || m.state() != 0 && Math.hypot(across, along) < 0.6;
        }
        double px = -Math.sin(heading);
        double pz = Math.cos(heading);
        int n = 0;
        int c = 0;
        for (KnotMesh.Lump lump : knot.lumps) {
            // Beyond SMALL_FAR, cords and lumps narrower than half a block are dropped.
            if (small && (lump.kind == 2 || lump.w < 0.5)) {
                continue;
            }

            double own = middle;

            /*
             * Breath and stir by lump kind: cores most, cords least.
             */
            double swing = lump.kind == 0 ? BREATH : lump.kind == 1 ? 0.154 : 0.077;
            double swell = lump.kind == 0 ? STIR_CORE : lump.kind == 1 ? STIR_BODY : STIR_CORD;
            double h = lump.h * (1 + swing * Math.sin(breath + lump.phase * 1.3) + swell * stir + THROB * own);

            double foot = lump.floor + lump.top - lump.h;
            double x = lump.x;
            double z = lump.z;

            /*
             * Parting: around a round opening every lump is pushed outward;
             * otherwise core lumps go to either side of the heading, and the
             * others near the heading are pushed aside.
             */
            double lean = 0;
            if (open > 0) {
                if (round) {
                    x += Math.cos(lump.bearing) * 0.26 * open;
                    z += Math.sin(lump.bearing) * 0.26 * open;
                    lean = 0.3 * open;
                } else if (lump.kind == 0) {
                    // Core lumps alternate sides by count: on even counts a lump moves toward the
                    // side of the heading it already sits on, and on odd counts toward the other
                    // side. c only counts core lumps under a non-round opening.
                    double side = ((x * px + z * pz >= 0) == (c++ % 2 == 0)) ? 1 : -1;
                    x += px * side * 0.32 * open;
                    z += pz * side * 0.32 * open;
                    foot -= 0.08 * open;
                    lean = 0.35 * open;
                } else {
                    // The angle between lump and heading, wrapped into -pi..pi.
                    double off = Math.IEEEremainder(lump.bearing - heading, 2 * Math.PI);
                    double wide = Math.toRadians(70);
                    if (Math.abs(off) < wide) {
                        // The push falls off linearly, from full at the heading to nothing at 70
                        // degrees.
                        double push = 0.3 * open * (1 - Math.abs(off) / wide) * (off >= 0 ? 1 : -1);
                        x += px * push;
                        z += pz * push;
                        lean = 0.3 * open * (1 - Math.abs(off) / wide);
                    }
                }
            }

            /*
             * A shudder each body does in its own phase, so a wall does not
             * move as one thing.
             */
            x += shudder * Math.sin(now * 2.1 + lump.phase * 9);
            z += shudder * Math.cos(now * 2.3 + lump.phase * 7);

            /*
             * Sunk below the face while the sleeper is not fully grown.
             */
            double top = foot + h;
            // At grown 0 the centre drops by top + 0.06, so the lump's top ends at foot + h - top
            // - 0.06 = -0.06, just under the face. At grown 1 it sits unsunk.
            double[] at = knot.point(x, foot + h / 2 - (1 - grown) * (Math.max(0, top) + 0.06), z);
            // Glowing lumps take the lit or dim vein state. Otherwise lumps with phase under 0.3
            // use the grip block.
            BlockState state = own > 0.55 ? lit
                : own > 0.3 ? dim : lump.phase < 0.3 ? dark : flesh;
            pose.pushPose();
            pose.translate(
                known.x + at[0] - cam.x,
                known.y + at[1] - cam.y,
                known.z + at[2] - cam.z
            );
            pose.mulPose(ONTO[k.side]);
            // Block light is raised by the glow but never lowered. For example, own 0.3 gives 15 *
            // 0.5 = 7.5, rounded to 8.
            int glowing = Math.max(LightTexture.block(light), (int) Math.round(15.0 * Math.min(1, own / 0.6)));
            lump(out, pose, blocks, state, lump.w, h, lump.l, lump.yaw, lump.tilt + (float) lean, LightTexture.pack(
                glowing, LightTexture.sky(light)));
            pose.popPose();
            n += 6;
        }
        return n;
    }

    /**
     * A mini tremor coming out of its knot: on a floor it rises from the
     * middle and follows the entity out; elsewhere it is thrown from the knot
     * to where it lands.
     *
     * @return quads drawn
     */
    private static int coming(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, ClientLevel level,
                              MiniTremor m, WorldLairClient.Known known, KnotMesh knot, double now, float partial, Vec3 cam,
                              BlockPos.MutableBlockPos pos) {
        int state = m.state();
        if (state != 0 && state != 1) {
            return 0;
        }
        Knot k = knot.knot;
        double t = m.tickCount + partial;

        double mx = known.x + k.mx;
        double my = known.y + k.my;
        double mz = known.z + k.mz;
        Vec3 at = m.getPosition(partial);
        double x, y, z, heading, top;
        boolean inside;
        if (k.kind == 0) {
            double follow = SleeperEntity.smooth((t - 2) / 8);
            x = mx + (at.x - mx) * follow;
            z = mz + (at.z - mz) * follow;
            double r = Math.hypot(x - mx, z - mz);
            // Rises 0.62 blocks over 4 ticks and flattens as it moves out past 0.4 of the knot
            // radius, down to nothing by 1.15 radius.
            top = 0.62 * SleeperEntity.smooth(t / 4)
                * (1 - SleeperEntity.smooth((r - 0.4 * knot.radius) / (0.75 * knot.radius)));
            y = my + top;
            // Heading points out from the middle. Within 0.05 blocks of it, the entity's yaw is
            // used instead.
            heading = r > 0.05 ? Math.atan2(z - mz, x - mx) : Math.toRadians(m.getYRot() + 90);
            inside = r < knot.radius;
        } else {
            // The flight runs from tick 5 to the landing tick. Math.max(1, fall) keeps u finite
            // and in step when the knot lands within 6 ticks.
            int fall = k.lands() - 5;
            double[] o = knot.point(0, 0.45 * SleeperEntity.smooth(t / 5), 0);
            double sx = known.x + o[0];
            double sy = known.y + o[1];
            double sz = known.z + o[2];
            double lx = known.x + k.lx;
            double ly = known.y + k.ly + 0.21;
            double lz = known.z + k.lz;
            double u = Math.max(0, Math.min(1, (t - 5) / Math.max(1, fall)));
            double landed = Math.max(0, t - k.lands());
            double follow = SleeperEntity.smooth(landed / 8);
            x = sx + (lx - sx) * SleeperEntity.smooth(u) + (at.x - lx) * follow;
            z = sz + (lz - sz) * SleeperEntity.smooth(u) + (at.z - lz) * follow;
            // u * u starts slow and speeds up toward the landing spot. After landing the lump
            // sinks 0.32 blocks over about 6 ticks.
            y = sy + (ly - sy) * u * u - 0.32 * SleeperEntity.smooth(landed / 6);
            top = 1 - SleeperEntity.smooth((landed - 2) / 6);
            // Spins 0.3 radians a tick while thrown.
            heading = Math.atan2(lz - sz, lx - sx) + 0.3 * t;
            inside = t < 6;
        }
        if (state == 1) {
            // Leaving state 0 or 1 shrinks the lump to nothing over 5 ticks.
            top *= 1 - SleeperEntity.smooth((m.stateAge() + partial) / 5.0F);
        }
        if (top <= 0.005) {
            return 0;
        }
        double qx = -Math.sin(heading);
        double qz = Math.cos(heading);
        double size = 0.46 * (1 + 0.06 * Math.sin(now * 1.4 + m.getId()));
        // Inside the knot it glows full bright; outside, it takes the light of the block it is in.
        int light = inside ? LightTexture.FULL_BRIGHT
            : LevelRenderer.getLightColor(level, pos.set(Math.floor(x), Math.floor(y + 0.3), Math.floor(z)));
        float yaw = (float) (Math.PI / 2 - heading + 0.2 * Math.sin(now * 0.5 + m.getId()));
        double low = k.kind == 0 ? 0.21 : 0;
        draw(out, pose, blocks, inside ? lit : dim, x, y - low, z, size, 0.42, size * 1.15, yaw, 0.25f, light, cam);
        for (int i = -1; i <= 1; i += 2) {
            draw(out, pose, blocks, i < 0 ? dim : flesh,
                x + qx * i * 0.22 - Math.cos(heading) * 0.1,
                y - low - 0.08,
                z + qz * i * 0.22 - Math.sin(heading) * 0.1,
                0.27, 0.24, 0.32, yaw + i * 0.5f, 0.1f * i, light, cam
            );
        }
        // Three lumps of six faces each, counted whether or not a face was culled.
        return 18;
    }

    /**
     * A lump placed at a point in the world.
     */
    private static void draw(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, BlockState state,
                             double x, double y, double z, double w, double h, double l, float yaw, float tilt,
                             int light, Vec3 cam) {
        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        lump(out, pose, blocks, state, w, h, l, yaw, tilt, light);
        pose.popPose();
    }

    /**
     * A block model centred on the pose, turned by yaw about Y, then tilted
     * about X, and scaled to w, h and l.
     */
    private static void lump(VertexConsumer out, PoseStack pose, BlockRenderDispatcher blocks, BlockState state,
                             double w, double h, double l, float yaw, float tilt, int light) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(tilt));
        pose.scale((float) w, (float) h, (float) l);
        pose.translate(-0.5, -0.5, -0.5);

        BakedModel model = blocks.getBlockModel(state);
        Quads cached = QUADS.get(state);
        // The model is compared by identity, so a resource reload that replaces it fetches the
        // quads again.
        if (cached == null || cached.model() != model) {
            RandomSource random = RandomSource.create(42L);
            @SuppressWarnings("unchecked")
            List<BakedQuad>[] all = new List[7];
            for (int f = 0; f <= 6; f++) {
                // Each face's quads are asked for with the same seed, 42.
                random.setSeed(42L);
                all[f] = model.getQuads(state, f < 6 ? Direction.from3DDataValue(f) : null,
                    random, ModelData.EMPTY, RenderType.solid());
            }
            cached = new Quads(model, all);
            QUADS.put(state, cached);
        }
        /*
         * Faces turned away from the camera are skipped: the middle of the
         * face against its normal, both as posed.
         */
        PoseStack.Pose last = pose.last();
        for (int f = 0; f <= 6; f++) {
            if (f < 6) {
                Direction d = Direction.from3DDataValue(f);
                last.pose().transformPosition(0.5f + 0.5f * d.getStepX(), 0.5f + 0.5f * d.getStepY(),
                    0.5f + 0.5f * d.getStepZ(), MIDDLE);
                last.normal().transform(d.getStepX(), d.getStepY(), d.getStepZ(), FACING);
                // MIDDLE is relative to the camera, because the pose was translated by -cam. A
                // non-negative dot with the posed normal means the face points away. The unculled
                // list (f == 6) is never skipped.
                if (MIDDLE.dot(FACING) >= 0) {
                    continue;
                }
            }
            // Unculled quads get no directional shade.
            float tone = f == 6 ? 1 : shade[f];
            for (BakedQuad quad : cached.faces()[f]) {
                out.putBulkData(last, quad, tone, tone, tone, 1, light, OverlayTexture.NO_OVERLAY);
            }
        }
        pose.popPose();
    }

    /**
     * One rectangle of texels on a side of a block, lifted off the face and
     * moved and grown along with the block's deformed copy, if it has one.
     */
    private static void quad(VertexConsumer out, int side, double ox, double oy, double oz, int[] r, int i, float off,
                             int light, float tone, TextureAtlasSprite sprite, DeformationRenderer.Copy copy) {
        int[] o = SwallowBlots.ORIGIN[side];
        int[] axisU = SwallowBlots.AXIS_U[side];
        int[] axisV = SwallowBlots.AXIS_V[side];
        float nx = VeinWeb.DX[side];
        float ny = VeinWeb.DY[side];
        float nz = VeinWeb.DZ[side];
        float grown = 1;
        if (copy != null) {
            ox += copy.dx();
            oy += copy.dy();
            oz += copy.dz();
            // copy.grow() scales the rectangle about the block's centre. Grow 0.5 doubles its
            // size.
            grown = 1 + 2 * copy.grow();
        }
        // Clamped, since shade times tone can go above 1.
        int g = Math.min(255, Math.round(255 * shade[side] * tone));
        int colour = 0xff000000 | g << 16 | g << 8 | g;
        for (int j = 0; j < 4; j++) {
            // r holds u0, v0, u1, v1 in sixteenths of a block. Corners 1 and 2 take u1, and
            // corners 2 and 3 take v1.
            float u = (j != 1 && j != 2 ? r[i] : r[i + 2]) / 16.0f;
            float v = (j >= 2 ? r[i + 3] : r[i + 1]) / 16.0f;
            double x = 0.5 + (o[0] + axisU[0] * u + axisV[0] * v - 0.5) * grown + nx * off;
            double y = 0.5 + (o[1] + axisU[1] * u + axisV[1] * v - 0.5) * grown + ny * off;
            double z = 0.5 + (o[2] + axisU[2] * u + axisV[2] * v - 0.5) * grown + nz * off;
            out.addVertex((float) (ox + x), (float) (oy + y), (float) (oz + z), colour, sprite.getU(u), sprite.getV(v),
                OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
        }
    }

    /**
     * A beat's swell: rising over five ticks, then dying away.
     */
    private static double thump(double ticks) {
        // Nothing before the beat arrives. After the rise it decays with a 7 tick scale, so 12
        // ticks in it is about 0.37.
        return ticks < 0 ? 0 : ticks < 5 ? SleeperEntity.smooth(ticks / 5.0)
            : Math.exp(-(ticks - 5.0) / 7.0);
    }

}
