package tremor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.LongConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4fStack;

import tremor.client.ClientTremor;
import tremor.client.ShardMounds;
import tremor.client.awakening.ThumpRing;
import tremor.client.hollow.HollowGround;
import tremor.client.hollow.WallSleepers;
import tremor.client.lair.LairHeave;
import tremor.client.lair.LairType;
import tremor.client.lair.WorldLairClient;
import tremor.client.wasteland.WastelandGround;
import tremor.config.TremorConfig;
import tremor.core.VoxelView;
import tremor.core.deform.SurfacePoint;
import tremor.core.deform.ThinSwell;
import tremor.core.math.Vec3;
import tremor.core.shape.AwakeningField;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.core.shape.BumpShape;
import tremor.core.shape.GroundField;
import tremor.core.shape.Ripple;
import tremor.core.shape.RippleParams;
import tremor.core.shape.SwallowBlots;

/**
 * Draws the moving ground. Each frame it gathers what raises the ground near the camera (the
 * tremors' bumps and the other bumps handed over as render states, and the ground fields of the
 * hollow, the wasteland's wave, a thumper's rings and a lair's heave), works out how far each
 * surface block is lifted, and draws a copy of every lifted block there, with seam copies filling
 * what a lift of a block or more leaves open under it, and fills growing where a thin structure
 * swells. The world's own blocks stay where they are, under the copies.
 *
 * <p>Whatever draws on the ground afterwards in the same frame (stains, webs, veins) asks here for
 * the copy of its block, to ride along with it, and uses the buffers here, which it flushes itself.
 */
public final class DeformationRenderer {

    /**
     * A block drawn moved this frame: by {@code (dx, dy, dz)}, grown about its centre by
     * {@code grow} on every side, lifted {@code h} along {@code axis}.
     */
    public record Copy(double dx, double dy, double dz, float grow, Direction axis, double h) {}

    /** When set, the ground under a fluid (an oil pool) keeps still. */
    public static boolean dryPools;

    /** Lifts below this are not drawn. */
    static final double LEAST = 1.0 / 64;
    /** No block is lifted further than this. */
    static final double MOST = 12.0;
    /** Columns per side of a tile asked {@link GroundField#mayRaise} at once. */
    static final int TILE = 8;
    /** How far from its centre a bump is looked at, at most. */
    static final double BUMP_REACH = 24.0;
    /** Ticks the column tops read for the ground fields are kept. */
    static final int TOPS_TICKS = 20;
    /** Columns of tops kept before the cache starts over. */
    static final int TOPS_MOST = 250_000;
    /** The blocks the chaos pool is baked from. */
    private static final Block[] CHAOS = {Blocks.STONE, Blocks.DEEPSLATE, Blocks.TUFF, Blocks.ANDESITE, Blocks.GRANITE,
            Blocks.DIORITE, Blocks.DIRT, Blocks.GRAVEL, Blocks.COBBLESTONE, Blocks.COBBLED_DEEPSLATE, Blocks.CALCITE,
            Blocks.MOSSY_COBBLESTONE};
    /** In ordinal order: down, up, north, south, west, east. */
    private static final Direction[] DIRECTIONS = Direction.values();

    private static MultiBufferSource.BufferSource buffers;

    /** Baked meshes by state; dropped when the models are baked again or the player logs out. */
    private static final Map<BlockState, VertexList> MESHES = new IdentityHashMap<>();
    @Nullable private static List<VertexList> chaos;
    @Nullable private static ClientLevel chaosFor;

    /** This frame's copies by block, their seam copies, and the fills. */
    private static final Long2ObjectOpenHashMap<Copy> COPIES = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<List<Copy>> SEAMS = new Long2ObjectOpenHashMap<>();
    private static final List<Filled> FILLS = new ArrayList<>();
    /** What each bump raised this frame, by instance, for the probe's report. */
    private static final Map<Integer, Hill> HILLS = new HashMap<>();
    /** The game time of the frame the copies are for. */
    private static long frameTick = Long.MIN_VALUE;

    /** Column tops read for the ground fields: by column, {y0, y1, top...}. */
    private static final Long2ObjectOpenHashMap<int[]> TOPS = new Long2ObjectOpenHashMap<>();
    @Nullable private static ClientLevel topsFor;
    private static long topsAt = Long.MIN_VALUE;

    private DeformationRenderer() {}

    /** How far one block is lifted, and along which axis. */
    private static final class Lift {
        Direction axis;
        double h;

        Lift(Direction axis, double h) {
            this.axis = axis;
            this.h = h;
        }
    }

    /** An open cell filled by a swelling structure: drawn with its look block's model, grown (shrunk) by grow. */
    private record Filled(int x, int y, int z, BlockState look, float grow) {}

    /** What one bump raised in a frame. */
    private static final class Hill {
        final BumpFrame frame;
        final Direction axis;
        final LongArrayList keys = new LongArrayList();
        int fills;

        Hill(BumpFrame frame, Direction axis) {
            this.frame = frame;
            this.axis = axis;
        }
    }

    // ---------- Events ----------

    public static void onModelBakingCompleted(ModelEvent.BakingCompleted event) {
        MESHES.clear();
        chaos = null;
        chaosFor = null;
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MESHES.clear();
        chaos = null;
        chaosFor = null;
        clearFrame();
        TOPS.clear();
        topsFor = null;
        topsAt = Long.MIN_VALUE;
    }

    /** Works the frame's copies out and draws them, before anything else draws after the block entities. */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        clearFrame();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            HollowGround.frame(null, 0);
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long tick = level.getGameTime();
        double ticks = tick + pt;
        frameTick = tick;
        net.minecraft.world.phys.Vec3 cam = event.getCamera().getPosition();
        double reach = TremorConfig.CLIENT.deformationDistance();

        Long2ObjectOpenHashMap<Lift> lifts = new Long2ObjectOpenHashMap<>();
        // The ground fields, each built once a frame; their builders keep them for other readers.
        List<GroundField> fields = new ArrayList<>(4);
        add(fields, HollowGround.frame(level, ticks));
        add(fields, WastelandGround.frame(ticks, pt));
        add(fields, ThumpRing.frame(ticks));
        add(fields, LairHeave.frame(ticks));

        // The bumps: the server's, then the client's own, each instance once.
        List<ClientTremor.RenderState> states = new ArrayList<>(ClientTremor.lastStates());
        states.addAll(WallSleepers.states(level, pt));
        states.addAll(ShardMounds.states(level, pt));
        states.addAll(WorldLairClient.states(level, pt));
        Set<Integer> seen = new HashSet<>();
        View view = new View(level);
        for (ClientTremor.RenderState state : states) {
            if (!seen.add(state.instance())) continue;
            Vec3 c = state.frame().center();
            if (distance(cam, c.x(), c.y(), c.z()) > reach + BUMP_REACH) continue;
            bump(level, view, state, cam, reach, lifts);
            // A running echo spreads over the ground from where it started.
            if (!Double.isNaN(state.rippleAgeSeconds())) {
                Vec3 o = state.rippleOrigin() != null ? state.rippleOrigin() : c;
                fields.add(new Echo(o, state.rippleAgeSeconds()));
            }
        }
        for (GroundField field : fields) ground(level, field, cam, reach, lifts);

        build(level, lifts);
        draw(event, level, cam);
    }

    private static void add(List<GroundField> fields, @Nullable GroundField field) {
        if (field != null) fields.add(field);
    }

    private static void clearFrame() {
        COPIES.clear();
        SEAMS.clear();
        FILLS.clear();
        HILLS.clear();
    }

    // ---------- What the others read ----------

    /** The buffers to draw on the ground with; the caller flushes what it drew. */
    public static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            // Every block layer and the lair's darkening keep their own buffer, so drawing into one
            // never flushes another; any other type shares the last.
            SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>();
            for (RenderType type : RenderType.chunkBufferLayers()) fixed.put(type, new ByteBufferBuilder(type.bufferSize()));
            fixed.put(LairType.DARKENING, new ByteBufferBuilder(LairType.DARKENING.bufferSize()));
            buffers = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(1 << 16));
        }
        return buffers;
    }

    /** The copy the block is drawn as this frame; null when it is not moved. */
    @Nullable
    public static Copy copy(int x, int y, int z) {
        return COPIES.get(BlockPos.asLong(x, y, z));
    }

    /** The seam copies under the block's copy; empty when there are none. */
    public static List<Copy> seams(int x, int y, int z) {
        List<Copy> seams = SEAMS.get(BlockPos.asLong(x, y, z));
        return seams == null ? List.of() : seams;
    }

    /** Visits every block copied this frame, as {@link BlockPos#asLong}. */
    public static void copied(LongConsumer visit) {
        COPIES.keySet().forEach(visit);
    }

    /**
     * How far the copy's face {@code side} (a Direction ordinal) stands proud of the block across
     * each of its edges: u0, u1, v0 and v1 of the face's frame, in blocks, never below 0.
     */
    public static float[] proud(int x, int y, int z, int side, Copy copy) {
        int[] n = {DIRECTIONS[side].getStepX(), DIRECTIONS[side].getStepY(), DIRECTIONS[side].getStepZ()};
        double own = out(copy, n);
        float[] proud = new float[4];
        for (int e = 0; e < 4; e++) {
            int[] axis = e < 2 ? SwallowBlots.AXIS_U[side] : SwallowBlots.AXIS_V[side];
            int sign = e % 2 == 0 ? -1 : 1;
            Copy across = copy(x + sign * axis[0], y + sign * axis[1], z + sign * axis[2]);
            proud[e] = (float) Math.max(0, own - (across == null ? 0 : out(across, n)));
        }
        return proud;
    }

    /** How far a copy's face along {@code n} stands out of where it was. */
    private static double out(Copy copy, int[] n) {
        return copy.dx() * n[0] + copy.dy() * n[1] + copy.dz() * n[2] + copy.grow();
    }

    /**
     * The side a copy's face shows over an edge where it stands proud: two quads (one each way, so
     * it shows from either side) from the edge of the grown face back down by {@code proud}, from
     * {@code from} to {@code to} along the edge, lifted off the face and out of the edge by
     * {@code lift}. Points are relative to the block's corner, before the copy's move; the texture
     * coordinates are the face's own at the edge, so the edge texels run down the side.
     *
     * @param side  the face, a Direction ordinal
     * @param edge  0 to 3: the face's u0, u1, v0 or v1 edge
     * @param grown the face's scale about the block's centre, {@code 1 + 2 * grow}
     * @param xyz   the 8 points out, 3 floats each
     * @param uv    their texture coordinates out, 0 to 1, 2 floats each
     */
    public static void skirt(int side, int edge, float from, float to, float proud, float grown, float lift,
                             float[] xyz, float[] uv) {
        int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        Direction d = DIRECTIONS[side];
        float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
        int[] across = edge < 2 ? a : b;
        float sign = edge % 2 == 0 ? -1 : 1;
        float fixed = edge % 2 == 0 ? 0 : 1;
        // Along the edge: from, to, to, from; down the side: 0, 0, proud, proud.
        float[] along = {from, to, to, from};
        float[] down = {0, 0, proud, proud};
        for (int k = 0; k < 4; k++) {
            float u = edge < 2 ? fixed : along[k];
            float v = edge < 2 ? along[k] : fixed;
            for (int c = 0; c < 3; c++) {
                float n = c == 0 ? nx : c == 1 ? ny : nz;
                float p = 0.5F + (o[c] + a[c] * u + b[c] * v - 0.5F) * grown + n * (lift - down[k]) + sign * across[c] * lift;
                // The first quad as given; the second the same points the other way round.
                xyz[3 * k + c] = p;
                xyz[3 * (7 - k) + c] = p;
            }
            uv[2 * k] = u;
            uv[2 * k + 1] = v;
            uv[2 * (7 - k)] = u;
            uv[2 * (7 - k) + 1] = v;
        }
    }

    // ---------- Meshes ----------

    /** The block's model baked into a unit cube, with its tint and face shading; empty for a block with no model. */
    public static VertexList bakeSolid(ClientLevel level, BlockState state) {
        VertexList mesh = new VertexList();
        if (state.getRenderShape() != RenderShape.MODEL) return mesh;
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        BlockPos at = mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO;
        PoseStack.Pose pose = new PoseStack().last();
        RandomSource random = RandomSource.create();
        for (int side = -1; side < DIRECTIONS.length; side++) {
            Direction d = side < 0 ? null : DIRECTIONS[side];
            // The same seed for every side, as the world's own drawing does, so variants agree.
            random.setSeed(42L);
            float shade = d == null ? 1 : level.getShade(d, true);
            for (BakedQuad quad : model.getQuads(state, d, random, ModelData.EMPTY, null)) {
                int rgb = quad.getTintIndex() < 0 ? -1 : mc.getBlockColors().getColor(state, level, at, quad.getTintIndex());
                if (rgb == -1) rgb = 0xFFFFFF;
                mesh.putBulkData(pose, quad, (rgb >> 16 & 255) / 255F * shade, (rgb >> 8 & 255) / 255F * shade,
                        (rgb & 255) / 255F * shade, 1F, 0xF000F0, OverlayTexture.NO_OVERLAY);
            }
        }
        return mesh;
    }

    /**
     * Meshes of natural stone and soil, for bodies made of the world's matter. Never empty; a mesh
     * may be, where a model has no quads.
     */
    public static List<VertexList> chaosPool(ClientLevel level) {
        if (chaos == null || chaosFor != level) {
            List<VertexList> pool = new ArrayList<>(CHAOS.length);
            for (Block block : CHAOS) pool.add(bakeSolid(level, block.defaultBlockState()));
            chaos = List.copyOf(pool);
            chaosFor = level;
        }
        return chaos;
    }

    private static VertexList mesh(ClientLevel level, BlockState state) {
        VertexList mesh = MESHES.get(state);
        if (mesh == null) {
            mesh = bakeSolid(level, state);
            MESHES.put(state, mesh);
        }
        return mesh;
    }

    // ---------- Working the lifts out ----------

    /** The world as the swell's rules see it: solid is what hides what is behind it. */
    private static final class View implements VoxelView {
        private final ClientLevel level;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        View(ClientLevel level) {
            this.level = level;
        }

        @Override
        public boolean isSolid(int x, int y, int z) {
            return solid(level, pos.set(x, y, z));
        }

        @Override
        public float conductivity(int x, int y, int z) {
            return 1;
        }

        @Override
        public boolean isProtected(int x, int y, int z) {
            return false;
        }

        @Override
        public boolean isKnown(int x, int y, int z) {
            return level.hasChunk(x >> 4, z >> 4);
        }
    }

    private static boolean solid(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.isSolidRender(level, pos);
    }

    /** The lifts one bump gives: its surface near the frame's plane, thin walls swelled by ThinSwell's rules. */
    private static void bump(ClientLevel level, View view, ClientTremor.RenderState state,
                             net.minecraft.world.phys.Vec3 cam, double reach, Long2ObjectOpenHashMap<Lift> lifts) {
        BumpFrame frame = state.frame();
        BumpParams p = state.params();
        if (!(p.amplitude() > LEAST)) return;
        Direction axis = nearest(frame.normal());
        int ax = axis.getStepX(), ay = axis.getStepY(), az = axis.getStepZ();
        double sigma = Math.max(p.sigmaFront(), Math.max(p.sigmaBack(), p.sigmaSide()));
        double tail = p.trailDepth() != 0 ? Math.abs(p.trailLag()) + 2 * p.trailSigma() : 0;
        double breadth = Math.min(BUMP_REACH, 3 * sigma + tail + 1);
        // Across the plane as wide as the bump reaches; along the normal as deep as its falloff bites.
        int across = (int) Math.ceil(breadth);
        int deep = (int) Math.min(6, Math.ceil(2 * p.sigmaSide()) + 1);
        Vec3 c = frame.center();
        int cx = (int) Math.floor(c.x()), cy = (int) Math.floor(c.y()), cz = (int) Math.floor(c.z());
        Vec3 normal = new Vec3(ax, ay, az);
        List<SurfacePoint> points = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = -across; i <= across; i++) {
            for (int j = -across; j <= across; j++) {
                for (int k = -deep; k <= deep; k++) {
                    // i and j run across the plane, k along the axis.
                    int x = cx + (ax != 0 ? k : i), y = cy + (ay != 0 ? k : ax != 0 ? i : j), z = cz + (az != 0 ? k : j);
                    if (solid(level, pos.set(x, y, z)) && !solid(level, pos.set(x + ax, y + ay, z + az))) {
                        points.add(new SurfacePoint(x, y, z, normal));
                    }
                }
            }
        }
        if (points.isEmpty()) return;
        ThinSwell.Result swell = ThinSwell.apply(view, frame, p, breadth, points);
        Hill hill = new Hill(frame, axis);
        HILLS.put(state.instance(), hill);
        // A wall sleeper pushes its wall out only as far as it is out: over it, the bump is capped.
        double[] cap = WallSleepers.cap(state.instance());
        for (SurfacePoint s : swell.points()) {
            Direction along = nearest(s.normal());
            double fx = s.x() + 0.5 + 0.5 * along.getStepX(), fy = s.y() + 0.5 + 0.5 * along.getStepY(),
                    fz = s.z() + 0.5 + 0.5 * along.getStepZ();
            double h = Math.max(0, BumpShape.height(p, frame, fx, fy, fz)) * ThinSwell.falloff(frame, p.sigmaSide(), fx, fy, fz);
            if (cap != null && within(cap, s.x() + 0.5, s.y() + 0.5, s.z() + 0.5)) h = Math.min(h, cap[6]);
            h *= RenderBudget.fade(distance(cam, fx, fy, fz), reach);
            if (h < LEAST) continue;
            long key = BlockPos.asLong(s.x(), s.y(), s.z());
            if (dry(level, s.x(), s.y(), s.z(), along)) continue;
            lift(lifts, key, along, h);
            hill.keys.add(key);
        }
        for (ThinSwell.Fill f : swell.fills()) {
            double rise = ThinSwell.SWELL * Math.max(0, BumpShape.height(p, frame, f.sourceX() + 0.5, f.sourceY() + 0.5,
                    f.sourceZ() + 0.5)) * ThinSwell.falloff(frame, p.sigmaSide(), f.sourceX() + 0.5, f.sourceY() + 0.5, f.sourceZ() + 0.5);
            double cover = ThinSwell.coverage(rise * ThinSwell.breath(state.time(), f.x(), f.y(), f.z()), f.distance())
                    * RenderBudget.fade(distance(cam, f.x() + 0.5, f.y() + 0.5, f.z() + 0.5), reach);
            if (cover < 0.05) continue;
            BlockState look = level.getBlockState(pos.set(f.lookX(), f.lookY(), f.lookZ()));
            if (look.isAir() || look.getRenderShape() != RenderShape.MODEL) continue;
            // A cell filled to a share is drawn as a cube that much of a block wide.
            FILLS.add(new Filled(f.x(), f.y(), f.z(), look, (float) ((cover - 1) / 2)));
            hill.fills++;
        }
    }

    /** The lifts one ground field gives to the tops of the ground it scans. */
    private static void ground(ClientLevel level, GroundField field, net.minecraft.world.phys.Vec3 cam, double reach,
                               Long2ObjectOpenHashMap<Lift> lifts) {
        if (!(field.maxHeight() > LEAST)) return;
        refreshTops(level);
        Vec3 c = field.scanCenter();
        double r = field.scanRadius();
        // A field that follows the viewer reaches as far as it says; any other only as far as the
        // ground is drawn moving.
        boolean follows = field.scanFollows();
        int minX = (int) Math.floor(c.x() - r), maxX = (int) Math.floor(c.x() + r);
        int minZ = (int) Math.floor(c.z() - r), maxZ = (int) Math.floor(c.z() + r);
        if (!follows) {
            minX = Math.max(minX, (int) Math.floor(cam.x - reach));
            maxX = Math.min(maxX, (int) Math.floor(cam.x + reach));
            minZ = Math.max(minZ, (int) Math.floor(cam.z - reach));
            maxZ = Math.min(maxZ, (int) Math.floor(cam.z + reach));
        }
        int y0 = (int) Math.floor(c.y()) - field.scanHeight(), y1 = (int) Math.floor(c.y()) + field.scanHeight();
        for (int tx = minX; tx <= maxX; tx += TILE) {
            for (int tz = minZ; tz <= maxZ; tz += TILE) {
                int ex = Math.min(maxX, tx + TILE - 1), ez = Math.min(maxZ, tz + TILE - 1);
                if (!field.mayRaise(tx, tz, ex + 1, ez + 1)) continue;
                for (int x = tx; x <= ex; x++) {
                    for (int z = tz; z <= ez; z++) {
                        double ox = x + 0.5 - c.x(), oz = z + 0.5 - c.z();
                        if (ox * ox + oz * oz > r * r) continue;
                        double fade = follows ? 1 : RenderBudget.fade(Math.hypot(x + 0.5 - cam.x, z + 0.5 - cam.z), reach);
                        if (fade <= 0) continue;
                        int[] tops = tops(level, x, z, y0, y1);
                        for (int t = 2; t < tops.length; t++) {
                            int y = tops[t];
                            if (y < y0 || y > y1) continue;
                            double h = field.at(x + 0.5, y + 1, z + 0.5) * fade;
                            if (h < LEAST || dry(level, x, y, z, Direction.UP)) continue;
                            lift(lifts, BlockPos.asLong(x, y, z), Direction.UP, h);
                        }
                    }
                }
            }
        }
    }

    /** Whether the block keeps still because a fluid stands over it and the pools are kept dry. */
    private static boolean dry(ClientLevel level, int x, int y, int z, Direction axis) {
        return dryPools && !level.getFluidState(new BlockPos(x + axis.getStepX(), y + axis.getStepY(),
                z + axis.getStepZ())).isEmpty();
    }

    /** Adds a lift: lifts along the same axis add up, across axes the greater stands. */
    private static void lift(Long2ObjectOpenHashMap<Lift> lifts, long key, Direction axis, double h) {
        Lift old = lifts.get(key);
        if (old == null) {
            lifts.put(key, new Lift(axis, h));
        } else if (old.axis == axis) {
            old.h += h;
        } else if (h > old.h) {
            old.axis = axis;
            old.h = h;
        }
    }

    /** The tops of the ground in a column: solid blocks with no solid block over them, y0 to y1. */
    private static int[] tops(ClientLevel level, int x, int z, int y0, int y1) {
        long key = BlockPos.asLong(x, 0, z);
        int[] known = TOPS.get(key);
        if (known != null && known[0] <= y0 && known[1] >= y1) return known;
        int lo = known == null ? y0 : Math.min(y0, known[0]), hi = known == null ? y1 : Math.max(y1, known[1]);
        int[] found = new int[8];
        found[0] = lo;
        found[1] = hi;
        int n = 2;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean above = solid(level, pos.set(x, hi + 1, z));
        for (int y = hi; y >= lo; y--) {
            boolean here = solid(level, pos.set(x, y, z));
            if (here && !above) {
                if (n == found.length) found = java.util.Arrays.copyOf(found, n * 2);
                found[n++] = y;
            }
            above = here;
        }
        int[] tops = java.util.Arrays.copyOf(found, n);
        if (TOPS.size() >= TOPS_MOST) TOPS.clear();
        TOPS.put(key, tops);
        return tops;
    }

    /** Blocks change: the tops are read afresh every so often, and for every new level. */
    private static void refreshTops(ClientLevel level) {
        long now = level.getGameTime();
        if (topsFor != level || now - topsAt >= TOPS_TICKS || now < topsAt) {
            TOPS.clear();
            topsFor = level;
            topsAt = now;
        }
    }

    /** The copies and seam copies of the lifted blocks. */
    private static void build(ClientLevel level, Long2ObjectOpenHashMap<Lift> lifts) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (var e : lifts.long2ObjectEntrySet()) {
            Lift lift = e.getValue();
            double h = Math.min(MOST, lift.h);
            if (h < LEAST) continue;
            long key = e.getLongKey();
            BlockState state = level.getBlockState(pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key)));
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
            Direction a = lift.axis;
            COPIES.put(e.getLongKey(), new Copy(a.getStepX() * h, a.getStepY() * h, a.getStepZ() * h, 0F, a, h));
            // A lift of a block or more leaves a gap under the copy: seams fill it, a block at a time.
            if (h >= 1) {
                List<Copy> seams = new ArrayList<>((int) h);
                for (int k = 1; h - k > LEAST; k++) {
                    double s = h - k;
                    seams.add(new Copy(a.getStepX() * s, a.getStepY() * s, a.getStepZ() * s, 0F, a, s));
                }
                SEAMS.put(e.getLongKey(), seams);
            }
        }
    }

    // ---------- Drawing ----------

    private static void draw(RenderLevelStageEvent event, ClientLevel level, net.minecraft.world.phys.Vec3 cam) {
        if (COPIES.isEmpty() && FILLS.isEmpty()) return;
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource source = buffers();
        VertexConsumer out = source.getBuffer(RenderType.cutout());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();
        for (var e : COPIES.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            Copy copy = e.getValue();
            pos.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
            BlockState state = level.getBlockState(pos);
            VertexList mesh = mesh(level, state);
            if (mesh.size() == 0) continue;
            int light = LevelRenderer.getLightColor(level, near.setWithOffset(pos, copy.axis()));
            emit(event, out, mesh, level, pos, copy, copy.h(), false, light, cam, near);
            for (Copy seam : seams(pos.getX(), pos.getY(), pos.getZ())) {
                emit(event, out, mesh, level, pos, seam, seam.h(), true, light, cam, near);
            }
        }
        for (Filled f : FILLS) {
            VertexList mesh = mesh(level, f.look());
            if (mesh.size() == 0) continue;
            pos.set(f.x(), f.y(), f.z());
            if (!event.getFrustum().isVisible(new AABB(pos))) continue;
            mesh.emitLitGrown(out, (float) (f.x() - cam.x), (float) (f.y() - cam.y), (float) (f.z() - cam.z), f.grow(),
                    LevelRenderer.getLightColor(level, pos), 1F);
        }
        source.endBatch(RenderType.cutout());
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** One copy, with the faces its neighbours cover left out; from inside too when the eye is in it. */
    private static void emit(RenderLevelStageEvent event, VertexConsumer out, VertexList mesh, ClientLevel level,
                             BlockPos pos, Copy copy, double h, boolean seam, int light,
                             net.minecraft.world.phys.Vec3 cam, BlockPos.MutableBlockPos near) {
        double x = pos.getX() + copy.dx(), y = pos.getY() + copy.dy(), z = pos.getZ() + copy.dz();
        if (!event.getFrustum().isVisible(new AABB(x, y, z, x + 1, y + 1, z + 1))) return;
        Direction axis = copy.axis();
        // Below it stands the block itself or a seam; above a seam stands the next.
        int hidden = 1 << axis.getOpposite().ordinal();
        if (seam) hidden |= 1 << axis.ordinal();
        for (Direction d : DIRECTIONS) {
            if (d.getAxis() == axis.getAxis()) continue;
            near.setWithOffset(pos, d);
            if (!solid(level, near)) continue;
            // A neighbour lifted as far or further covers this side.
            Copy other = COPIES.get(near.asLong());
            if (other != null && other.axis() == axis && other.h() >= h - 1e-4) hidden |= 1 << d.ordinal();
        }
        float ox = (float) (x - cam.x), oy = (float) (y - cam.y), oz = (float) (z - cam.z);
        mesh.emitLit(out, ox, oy, oz, hidden, light, 1F);
        if (ox <= 0 && ox >= -1 && oy <= 0 && oy >= -1 && oz <= 0 && oz >= -1) {
            mesh.emitInsideLit(out, ox, oy, oz, light, 1F);
        }
    }

    // ---------- Helpers ----------

    /** The grid direction nearest a vector; ties go to y, then x; a zero vector is up. */
    private static Direction nearest(Vec3 n) {
        double ax = Math.abs(n.x()), ay = Math.abs(n.y()), az = Math.abs(n.z());
        if (ay >= ax && ay >= az) return n.y() >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return n.x() >= 0 ? Direction.EAST : Direction.WEST;
        return n.z() >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Whether the point lies in the box {minX, minY, minZ, maxX, maxY, maxZ, ...}. */
    private static boolean within(double[] box, double x, double y, double z) {
        return x >= box[0] && y >= box[1] && z >= box[2] && x <= box[3] && y <= box[4] && z <= box[5];
    }

    private static double distance(net.minecraft.world.phys.Vec3 cam, double x, double y, double z) {
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A tremor's echo spreading over the ground from where it started. */
    private static final class Echo implements GroundField {
        private static final RippleParams RING = RippleParams.echo();
        /** The echo only moves ground this far above or below where it started. */
        private static final int BAND = 4;
        private final Vec3 origin;
        private final double age;

        Echo(Vec3 origin, double age) {
            this.origin = origin;
            this.age = age;
        }

        @Override
        public double at(double x, double y, double z) {
            if (Math.abs(y - origin.y()) > BAND + 1) return 0;
            return Ripple.height(RING, Math.hypot(x - origin.x(), z - origin.z()), age);
        }

        @Override
        public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
            if (!Ripple.active(RING, age)) return false;
            // Only the ring between the front and its last crest stands.
            double front = RING.speed() * age, back = front - RING.waves() * RING.wavelength();
            double dx = Math.max(0, Math.max(minX - origin.x(), origin.x() - maxX));
            double dz = Math.max(0, Math.max(minZ - origin.z(), origin.z() - maxZ));
            double fx = Math.max(Math.abs(minX - origin.x()), Math.abs(maxX - origin.x()));
            double fz = Math.max(Math.abs(minZ - origin.z()), Math.abs(maxZ - origin.z()));
            return Math.hypot(dx, dz) <= front && Math.hypot(fx, fz) >= back;
        }

        @Override
        public double maxHeight() {
            return Ripple.active(RING, age) ? RING.amplitude() : 0;
        }

        @Override
        public double ahead(double x, double y, double z) {
            return maxHeight();
        }

        @Override
        public Vec3 scanCenter() {
            return origin;
        }

        @Override
        public double scanRadius() {
            return Math.min(Ripple.maxRadius(RING), RING.speed() * Math.max(0, age) + 1);
        }

        @Override
        public int scanHeight() {
            return BAND;
        }

        @Override
        public boolean scanFollows() {
            return false;
        }

        @Override
        public List<AwakeningField.Ring> rings() {
            return List.of();
        }

        @Override
        public double ringShare(double x, double y, double z) {
            return 0;
        }

        @Override
        public List<Heave> heaves() {
            return List.of();
        }
    }

    // ---------- The probe's report ----------

    /**
     * What the bump of {@code instance} raised in the last frame: its copies and fills, the highest
     * lift, and a map of the lifts within {@code radius} of its centre, across its plane, in tenths
     * of a block ('.' for none, '#' for a block or more).
     */
    public static void report(StringBuilder out, int instance, double radius, long gameTime) {
        Hill hill = HILLS.get(instance);
        if (hill == null) {
            out.append(String.format(Locale.ROOT,
                    "nothing raised at game time %d (drawn at %d): out of reach, flat, or not drawn%n", gameTime, frameTick));
            return;
        }
        double most = 0;
        long highest = 0;
        int seams = 0;
        for (long key : hill.keys) {
            Copy copy = COPIES.get(key);
            if (copy == null) continue;
            if (copy.h() > most) {
                most = copy.h();
                highest = key;
            }
            seams += seams(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key)).size();
        }
        Vec3 c = hill.frame.center();
        out.append(String.format(Locale.ROOT,
                "drawn at game time %d (asked at %d): axis %s, %d copies, %d seam copies, %d fills, highest %.3f%s%n",
                frameTick, gameTime, hill.axis.getName(), hill.keys.size(), seams, hill.fills, most,
                most > 0 ? " at " + BlockPos.of(highest).toShortString() : ""));
        // The map lies across the axis: x and z for a bump on the ground, the wall's own two ways otherwise.
        int r = (int) Math.ceil(radius);
        Map<Long, Double> across = new HashMap<>();
        Direction a = hill.axis;
        for (long key : hill.keys) {
            Copy copy = COPIES.get(key);
            if (copy == null) continue;
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            long cell = a.getAxis() == Direction.Axis.Y ? BlockPos.asLong(x, 0, z)
                    : a.getAxis() == Direction.Axis.X ? BlockPos.asLong(0, y, z) : BlockPos.asLong(x, y, 0);
            across.merge(cell, copy.h(), Math::max);
        }
        int cx = (int) Math.floor(c.x()), cy = (int) Math.floor(c.y()), cz = (int) Math.floor(c.z());
        for (int j = -r; j <= r; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = -r; i <= r; i++) {
                long cell = a.getAxis() == Direction.Axis.Y ? BlockPos.asLong(cx + i, 0, cz + j)
                        : a.getAxis() == Direction.Axis.X ? BlockPos.asLong(0, cy - j, cz + i)
                        : BlockPos.asLong(cx + i, cy - j, 0);
                Double h = across.get(cell);
                row.append(h == null || h < 0.05 ? '.' : h >= 1 ? '#' : (char) ('0' + (int) (h * 10)));
            }
            out.append(String.format(Locale.ROOT, "%6d ", a.getAxis() == Direction.Axis.Y ? cz + j : cy - j))
                    .append(row).append('\n');
        }
    }
}
