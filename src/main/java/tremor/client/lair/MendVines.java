/*
 * Grows tissue over the faces around a block position after a lair payload arrives, then drains it
 * away once a real block is seen there. accept builds a Mend through lay and appends it to the
 * shared MENDS list; forget empties that list. lay works out each cell's appear and drain times on
 * 16×16 face grids, plus spills, specks and oil faces taken from a known lair. Each frame
 * onRenderLevelStage advances every mend's clock in ticks, drops expired mends with a log line
 * from told, and draws the rest relative to the camera through draw, speck and oiled. Drawing
 * packs visible cells into per-look row bitmasks in the shared ROWS array and merges them into
 * rectangles with SwallowBlots.rects before emitting quads.
 */
package tremor.client.lair;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.client.hollow.VeinWeb;
import tremor.client.render.DeformationRenderer;
import tremor.core.lair.Grip;
import tremor.core.lair.LairOil;
import tremor.core.lair.LairShape;
import tremor.core.math.SeedMix;
import tremor.core.shape.FleshDrain;
import tremor.core.shape.SwallowBlots;
import tremor.network.TremorLairPayload;

final class MendVines {

    /**
     * Ticks after birth before the earliest wall cell can show; wall cells then fill in over about
     * 16 more ticks with distance from the seed point.
     */
    private static final float PAUSE = 8f;
    private static final float WALLS = 24f;
    private static final float SHUT = 38f;
    /**
     * Ticks over which open-face cells drain once draining starts; a vine mend is dropped one tick
     * after this span ends.
     */
    private static final float DRAIN = 22f;
    /**
     * Delay in ticks between the block being seen laid and the drain starting; also the largest
     * random jitter added to open-cell appear times.
     */
    private static final float AFTER_LAID = 2f;
    /**
     * For this many ticks after a cell appears, and again just before it vanishes, it is drawn
     * with the OPEN look whatever its own look.
     */
    private static final float FRINGE = 1f;
    /**
     * Hard lifetime in ticks; a sixteenth of it, 10 ticks, is also when a mend becomes held
     * regardless of the block.
     */
    private static final float MOST = 160f;
    /**
     * Mends farther than this many blocks from the camera are not drawn.
     */
    private static final double FAR = 48.0;

    /**
     * Base distance a quad is lifted off its face, scaled up linearly beyond 16 blocks from the
     * camera.
     */
    private static final float LIFT = 0.0055f;

    /**
     * Indexed by look: looks 0 to 2 use the vein sprite and look 3 the oil sprite, which oiled
     * takes as the last entry.
     */
    private static final ResourceLocation[] TEXTURES = {
        tex("lair_vein"),
        tex("lair_vein"),
        tex("lair_vein"),
        tex("oil_still")
    };

    /**
     * Brightness per look, multiplied by the side's shade to give a grey vertex colour.
     */
    private static final float[] TONES = {0.55f, 1.0f, 0.8f, 1.0f};

    private static final byte OIL = 3;

    /**
     * Alpha for oil bands 0 to 2, band 0 being the black cells.
     */
    private static final float[] OIL_STRENGTH = {1.0f, 0.84f, 0.6f};

    /**
     * Socket cells are computed once per known lair; the WeakHashMap lets an entry go once its
     * Known is no longer strongly referenced.
     */
    private static final Map<WorldLairClient.Known, Set<Long>> SOCKETS = new WeakHashMap<>();

    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Face kinds; OPEN and WALL also serve as look values 0 and 1, that is, texture indices.
     */
    private static final int OPEN = 0;
    private static final int WALL = 1;
    private static final int SPILL = 2;
    private static final int OILED = 3;

    /**
     * One 16×16 grid of cells on a block face, cell c at column c & 15 and row c >> 4. look holds
     * a texture index or -1, on the tick after birth the cell appears, off the ticks after the
     * drain starts at which it vanishes. A cell given no on time never shows, and one given no off
     * time vanishes as the drain starts.
     */
    private static final class Face {
        final int x;
        final int y;
        final int z;
        final int side;
        final int light;
        final int kind;
        final byte[] look = new byte[256];
        final float[] on = new float[256];
        final float[] off = new float[256];

        Face(int x, int y, int z, int side, int light, int kind) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.light = light;
            this.kind = kind;
            Arrays.fill(on, Float.POSITIVE_INFINITY);
        }
    }

    /**
     * A loose square: middle is its world centre, a and b its half-edge vectors in the face plane,
     * on and off timed like Face cells, and u, v a single texel of the look's sprite.
     */
    private record Speck(Vector3f middle, Vector3f a, Vector3f b, int side, float on,
                        float off, float u, float v, byte look, int light, float raise) {}

    /**
     * One laid effect. from is the side index holding the wall seed, light the packed brightest
     * light of the open sides, used for back faces and oil, and drain the tick draining starts,
     * NaN until the block is seen laid; the counters feed told.
     */
    private static final class Mend {
        final ClientLevel level;
        final BlockPos pos;
        final long born;
        final List<Face> faces = new ArrayList<>();
        final List<Speck> specks = new ArrayList<>();
        int from;
        int light;
        float drain = Float.NaN;
        boolean held;
        boolean vine;
        long layNanos;
        long nanos;
        long most;
        int frames;
        int quads;
        int quadsMost;

        Mend(ClientLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
            this.born = level.getGameTime();
        }
    }

    private static final List<Mend> MENDS = new ArrayList<>();
    /**
     * Per-frame scratch shared by all mends and refilled for each face or frame: side shades and
     * sprites by look.
     */
    private static final float[] SHADE = new float[6];
    private static final TextureAtlasSprite[] SPRITES = new TextureAtlasSprite[TEXTURES.length];
    /**
     * Sixteen row bitmasks per look, bit u of row v set for a visible cell.
     */
    private static final int[] ROWS = new int[TEXTURES.length * 16];
    /**
     * Rectangles from SwallowBlots.rects, read by the drawing code as four ints each (low u, low
     * v, high u, high v in sixteenths); room for 256, one per cell.
     */
    private static final int[] RECTS = new int[1024];

    private MendVines() {
    }

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("tremor", "block/" + name);
    }

    /** Lays a new mend at the payload's position; id 1 makes it a vine. */
    static void accept(TremorLairPayload p) {
        // The camera position at arrival picks which solid side holds the wall seed;
        // BlockPos.containing floors the payload's coordinates.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        MENDS.add(lay(mc.level, BlockPos.containing(p.x(), p.y(), p.z()),
            mc.gameRenderer.getMainCamera().getPosition(), p.id() == 1));
    }

    /** Drops every mend. */
    static void forget() {
        MENDS.clear();
    }

    /**
     * Reads the six blocks around the point. For a vine, each open side gets a vein growing out
     * over it plus spills and specks on the solid faces beside it, and each solid side gets a
     * wall face growing out from a seed point on the side facing away from the eye. Oil faces
     * from a bordering lair are added last.
     */
    private static Mend lay(ClientLevel level, BlockPos pos, Vec3 eye, boolean vine) {
        // Timed so told can report the cost of laying.
        long began = System.nanoTime();
        Mend m = new Mend(level, pos);
        m.vine = vine;
        // The random stream depends only on the birth tick and position through SeedMix.
        long seed = SeedMix.of(m.born, pos.asLong());
        RandomSource random = RandomSource.create(seed);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        /* The solid side pointing most away from the eye; down if there is none. */
        Vec3 away = Vec3.atCenterOf(pos).subtract(eye).normalize();
        // Below any dot product of unit vectors, so the first solid side always beats it.
        double best = -2.0;
        boolean[] open = new boolean[6];
        int[] light = new int[6];
        m.from = Direction.DOWN.ordinal();
        for (Direction d : DIRECTIONS) {
            int s = d.ordinal();
            // Light is read from the neighbour on each side, not the block itself, and
            // setWithOffset leaves at on that neighbour for the solid check.
            light[s] = LevelRenderer.getLightColor(level, at.setWithOffset(pos, d));
            open[s] = !level.getBlockState(at).isSolidRender(level, at);
            // Dot of the side's unit step with the eye-to-block direction; looking straight down
            // gives DOWN 1 and UP -1, so a solid floor is picked.
            double along = d.getStepX() * away.x + d.getStepY() * away.y + d.getStepZ() * away.z;
            if (!open[s] && along > best) {
                best = along;
                m.from = s;
            }
        }
        int[] fo = SwallowBlots.ORIGIN[m.from];
        int[] fu = SwallowBlots.AXIS_U[m.from];
        int[] fv = SwallowBlots.AXIS_V[m.from];
        // Seed point on face from, kept 0.2 to 0.8 across so it never sits on an edge, in
        // block-local coordinates.
        float pu = 0.2f + 0.6f * random.nextFloat();
        float pv = 0.2f + 0.6f * random.nextFloat();
        float sx = fo[0] + fu[0] * pu + fv[0] * pv;
        float sy = fo[1] + fu[1] * pu + fv[1] * pv;
        float sz = fo[2] + fu[2] * pu + fv[2] * pv;
        /* The brightest block and sky light among the open sides, used for back faces and oil. */
        int block = 0;
        int sky = 0;
        // Filled by FleshDrain with the step at which each cell is reached; reused for every open
        // side.
        byte[] going = new byte[256];
        for (Direction d : DIRECTIONS) {
            int s = d.ordinal();
            if (open[s]) {
                block = Math.max(block, LightTexture.block(light[s]));
                sky = Math.max(sky, LightTexture.sky(light[s]));
            }
            // Non-vine mends get no vine faces, only the back light above and oil faces
            // afterwards.
            if (!vine) continue;
            Face f = new Face(pos.getX(), pos.getY(), pos.getZ(), s, light[s], open[s] ? OPEN : WALL);
            int[] o = SwallowBlots.ORIGIN[s];
            int[] a = SwallowBlots.AXIS_U[s];
            int[] b = SwallowBlots.AXIS_V[s];
            for (int c = 0; c < 256; c++) {
                float u = ((c & 15) + 0.5f) / 16f;
                float v = ((c >> 4) + 0.5f) / 16f;
                if (open[s]) {
                    /* Growing in from the rim, after the walls have mostly grown. */
                    float rim = Math.min(Math.min(u, 1f - u), Math.min(v, 1f - v)) / 0.5f;
                    // rim runs from 0 at the edge to about 0.94 at the centre cells, so an edge
                    // cell (u 0.5/16) appears at about 25.5 to 25.7 ticks plus jitter and a centre
                    // cell at 32.2 to 35.3 plus up to 2.
                    f.on[c] = 25f + 11f * rim * (0.7f + 0.3f * random.nextFloat())
                        + AFTER_LAID * random.nextFloat();
                } else {
                    // Offset from the seed point in block units; cells within 1.6 blocks scale
                    // their delay with distance, farther ones get the full 14.5.
                    float x = o[0] + a[0] * u + b[0] * v - sx;
                    float y = o[1] + a[1] * u + b[1] * v - sy;
                    float z = o[2] + a[2] * u + b[2] * v - sz;
                    // A cell 0.8 from the seed appears at 8 + 7.25 × (0.8 to 1) + up to 1.5, that
                    // is, 13.8 to 16.75 ticks.
                    f.on[c] = PAUSE + 14.5f * Math.min(1f, (float) Math.sqrt(x * x + y * y + z * z) / 1.6f)
                        * (0.8f + 0.2f * random.nextFloat()) + 1.5f * random.nextFloat();
                }
            }
            if (open[s]) {
                /* Drains from a point near the face's centre; the step at which each cell is
                   reached sets its drain time. */
                double qa = 0.8 * random.nextDouble() - 0.4;
                double qb = 0.8 * random.nextDouble() - 0.4;
                int go = FleshDrain.face(pos.getX(), pos.getY(), pos.getZ(), s, 16,
                    pos.getX() + 0.5 * (1 + d.getStepX()) + qa * a[0] + qb * b[0],
                    pos.getY() + 0.5 * (1 + d.getStepY()) + qa * a[1] + qb * b[1],
                    pos.getZ() + 0.5 * (1 + d.getStepZ()) + qa * a[2] + qb * b[2],
                    1.0, seed, 0, f.look, going);
                // The code treats go's upper bits as the first step and its low byte as the last;
                // the span is at least 1 so a one-step drain does not divide by zero. With first 3
                // and last 19, a cell reached at step 11 drains 22 × 8 / 16 = 11 ticks into the
                // drain.
                float steps = Math.max(1, (go & 255) - (go >> 8));
                for (int c = 0; c < 256; c++) {
                    f.off[c] = DRAIN * (going[c] - (go >> 8)) / steps;
                }
                // Spill and specks draw from the same random stream, so reordering them changes
                // the look of everything after.
                spill(m, level, pos, s, random, at);
                specks(m, level, pos, s, random, at);
            } else {
                // Wall cells all take the WALL look; they need no drain times because draw skips
                // walls once laid.
                Arrays.fill(f.look, (byte) WALL);
            }
            m.faces.add(f);
        }
        // Set before oil runs, since oil lights its faces with this value.
        m.light = LightTexture.pack(block, sky);
        oil(m, level, pos);
        m.layNanos = System.nanoTime() - began;
        return m;
    }

    /**
     * Adds oil faces from the first known lair in this level that has air beside this block.
     */
    private static void oil(Mend m, ClientLevel level, BlockPos pos) {
        // Only the first lair in this level that borders the block contributes; lairs in other
        // levels get a null shape and are skipped.
        for (WorldLairClient.Known k : WorldLairClient.KNOWN.values()) {
            LairShape shape = k.level == level ? k.shape() : null;
            // Block position relative to the lair's origin, the coordinate space of its shape.
            int x = pos.getX() - k.x;
            int y = pos.getY() - k.y;
            int z = pos.getZ() - k.z;
            boolean by = false;
            // by becomes true if any of the six neighbours is air in the shape.
            for (int d = 0; shape != null && d < 6; d++) {
                by |= shape.air(x + VeinWeb.DX[d], y + VeinWeb.DY[d], z + VeinWeb.DZ[d]);
            }
            if (!by) continue;
            Set<Long> socket = SOCKETS.computeIfAbsent(k, known -> Grip.socket(shape, known.seed));
            long hole = LairShape.key(x, y, z);
            int zone = LairOil.zone(shape, x, y, z);
            // LairOil.face fills three bands of 16 row bitmasks here, band t at rows 16t to 16t +
            // 15.
            int[] rows = new int[48];
            for (int d = 0; d < 6; d++) {
                int nx = x + VeinWeb.DX[d];
                int ny = y + VeinWeb.DY[d];
                int nz = z + VeinWeb.DZ[d];
                // Faces go on neighbours that are not air in the shape, or are socket cells, each
                // facing back toward the block through d ^ 1, the opposite side.
                if (shape.air(nx, ny, nz) && !socket.contains(LairShape.key(nx, ny, nz))) continue;
                if (!LairOil.face(shape, k.seed, socket, nx, ny, nz, d ^ 1,
                    zone, rows, hole)) continue;
                /* Lit with the mend's own light rather than the lair's. */
                Face f = new Face(pos.getX() + VeinWeb.DX[d],pos.getY() + VeinWeb.DY[d],
                    pos.getZ() + VeinWeb.DZ[d], d ^ 1, m.light, OILED);
                // Cells start empty; bands are applied from 2 down to 0, so where bands overlap
                // the lower band wins, band 0 being the black cells.
                Arrays.fill(f.look, (byte) -1);
                for (int t = 2; t >= 0; t--) {
                    for (int c = 0; c < 256; c++) {
                        if ((rows[16 * t + (c >> 4)] & (1 << (c & 15))) != 0) f.look[c] = (byte) t;
                    }
                }
                m.faces.add(f);
            }
            return;
        }
    }

    /**
     * Spills tissue over the solid faces beside an open side, in ragged tongues reaching out
     * from the block's edge and a few round clumps.
     */
    private static void spill(Mend m, ClientLevel level, BlockPos pos, int s, RandomSource random,
                              BlockPos.MutableBlockPos at) {
        int[] a = SwallowBlots.AXIS_U[s];
        int[] b = SwallowBlots.AXIS_V[s];
        // Normal of side s; the block in front of each neighbour along it must be open.
        int nx = VeinWeb.DX[s];
        int ny = VeinWeb.DY[s];
        int nz = VeinWeb.DZ[s];
        /* Tongues: place round the rim, half width, reach. Clumps: centre u, v and radius. */
        float[][] tongues = new float[3 + random.nextInt(4)][];
        for (int k = 0; k < tongues.length; k++) {
            tongues[k] = new float[]{64f * random.nextFloat(),
                1.5f + 4.5f * random.nextFloat(), 2f + 7f * random.nextFloat()};
        }
        // Clumps sit 3 to 11 pixels out from a random rim point along its outward normal, with a
        // radius of 0.8 to 2.2 pixels.
        float[][] clumps = new float[2 + random.nextInt(3)][];
        for (int k = 0; k < clumps.length; k++) {
            float round = 64f * random.nextFloat();
            float off = 3f + 8f * random.nextFloat();
            float[] rim = rim(round);
            clumps[k] = new float[]{rim[0] + rim[2] * off, rim[1] + rim[3] * off,
                0.8f + 1.4f * random.nextFloat()};
        }
        // The eight blocks beside this one in the face's plane, i and j along its u and v axes.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int bx = pos.getX() + i * a[0] + j * b[0];
                int by = pos.getY() + i * a[1] + j * b[1];
                int bz = pos.getZ() + i * a[2] + j * b[2];
                /* Only solid neighbours with open air in front of them, never the block itself. */
                if (i == 0 && j == 0) continue;
                if (!level.getBlockState(at.set(bx, by, bz)).isSolidRender(level, at)) continue;
                if (level.getBlockState(at.set(bx + nx, by + ny, bz + nz)).isSolidRender(level, at)) continue;
                // at still points at the block in front, so the spill is lit by the air it faces.
                Face f = new Face(bx, by, bz, s, LevelRenderer.getLightColor(level, at), SPILL);
                boolean any = false;
                for (int c = 0; c < 256; c++) {
                    // Pixel coordinates centred on the block's own face, which spans -8 to 8; a
                    // neighbour at i = 1 covers u 8.5 to 23.5.
                    float u = 16 * i + (c & 15) + 0.5f - 8f;
                    float v = 16 * j + (c >> 4) + 0.5f - 8f;
                    // Chebyshev distance in pixels beyond the block's face edge.
                    float out = Math.max(Math.abs(u), Math.abs(v)) - 8f;
                    // Clamping to the square and reading its perimeter position gives round in 0
                    // to 64, laid out as in rim: left edge 0 to 16, top 16 to 32, right 32 to 48,
                    // bottom 48 to 64.
                    float ru = Math.max(-8f, Math.min(8f, u));
                    float rv = Math.max(-8f, Math.min(8f, v));
                    float round = ru <= -8f ? 8f + rv : rv >= 8f ? 24f + ru
                        : ru >= 8f ? 40f - rv : 56f - ru;
                    float reach = 0f;
                    for (float[] t : tongues) {
                        // Distance along the perimeter wraps at 64, and each tongue's reach falls
                        // off as a parabola to zero at its half width; with half width 4 and reach
                        // 6, a cell 2 round from the tongue gets 6 × (1 − 0.25) = 4.5 pixels.
                        float d = Math.abs(round - t[0]);
                        d = Math.min(d, 64f - d) / t[1];
                        reach = Math.max(reach, t[2] * (1f - d * d));
                    }
                    /* Ragged up to the tongue's reach, with loose cells thinning out further off. */
                    boolean in = out < reach * (0.55f + 0.45f * random.nextFloat())
                        || random.nextFloat() < 0.07f * (1f - out / 14f);
                    // The clump test scales the radius by the square root of 0.5 to 1.2 per cell,
                    // roughening its edge.
                    for (float[] k : clumps) {
                        float du = u - k[0];
                        float dv = v - k[1];
                        in |= du * du + dv * dv < k[2] * k[2] * (0.5f + 0.7f * random.nextFloat());
                    }
                    if (!in || out <= 0f) continue;
                    /* Cells further out appear later and drain sooner. */
                    float far = Math.min(1f, out / 11f);
                    // About 35 percent of cells take the OPEN look, the rest WALL.
                    f.look[c] = random.nextFloat() < 0.35f ? (byte) OPEN : (byte) WALL;
                    // At out 5.5 pixels far is 0.5, so the cell appears at 16.8 to 21.6 ticks and
                    // drains 6.3 to 10.5 ticks after the drain starts.
                    f.on[c] = 14.4f + 9.6f * (0.5f * far + 0.5f * random.nextFloat());
                    f.off[c] = 21f * (1f - far) * (0.6f + 0.4f * random.nextFloat());
                    any = true;
                }
                // Neighbour faces with no cells are not kept.
                if (any) m.faces.add(f);
            }
        }
    }

    /**
     * Walks the perimeter of a 16×16 field at position round, 0-64, with a unit outward normal.
     */
    private static float[] rim(float round) {
        // Wrapped into 0 to 64 even for negative input; returns the edge point u, v, then the
        // outward normal. Round 20 lands on the top edge at u −4, v 8 with normal (0, 1).
        float r = ((round % 64f) + 64f) % 64f;
        float t = r % 16f;
        return r < 16f ? new float[]{-8f, t - 8f, -1f, 0f}
            : r < 32f ? new float[]{t - 8f, 8f, 0f, 1f}
            : r < 48f ? new float[]{8f, 8f - t, 1f, 0f} : new float[]{8f - t, -8f, 0f, -1f};
    }

    /**
     * Scatters small specks over the neighbouring faces, thinning with distance from the block,
     * then a ring of larger ones close along the block's rim.
     */
    private static void specks(Mend m, ClientLevel level, BlockPos pos, int s, RandomSource random,
                               BlockPos.MutableBlockPos at) {
        // Aims for 10 to 26 specks but stops after 120 tries, since speck refuses spots over the
        // block itself or over neighbours that are open or covered.
        int k = 10 + random.nextInt(17);
        for (int tries = 0; k > 0 && tries < 120; tries++) {
            // Centres lie within 1.45 blocks of the block's centre in the face plane; out is the
            // distance beyond the block's face edge, and near falls from 1 at the edge to 0 at
            // 0.95.
            float pu = 2.9f * random.nextFloat() - 1.45f;
            float pv = 2.9f * random.nextFloat() - 1.45f;
            float out = Math.max(Math.abs(pu), Math.abs(pv)) - 0.5f;
            float near = 1f - out / 0.95f;
            // Accepted with probability near^1.5, so a spot 0.475 out (near 0.5) passes about 35
            // percent of the time; half sizes are 1/32 to 2.6/32 of a block.
            if (out > 0f && random.nextFloat() <= near * (float) Math.sqrt(near)
                && speck(m, level, pos, s, random, at, pu, pv, out,
                (1f + 1.6f * random.nextFloat()) / 32f, 1f)) k--;
        }
        // Then 28 to 43 larger specks hugging the rim, lifted by 1.3 times the usual raise.
        int k1 = 28 + random.nextInt(16);
        for (int tries = 0; k1 > 0 && tries < 120; tries++) {
            float[] rim = rim(64f * random.nextFloat());
            /* At most 1.8 pixels out from the rim. */
            float off = 1.8f * random.nextFloat() * random.nextFloat();
            // Converted from pixels to block units, the space of the first loop.
            float pu = (rim[0] + rim[2] * off) / 16f;
            float pv = (rim[1] + rim[3] * off) / 16f;
            if (speck(m, level, pos, s, random, at, pu, pv,
                Math.max(Math.abs(pu), Math.abs(pv)) - 0.5f,
                (1.5f + 3f * random.nextFloat()) / 32f, 1.3f)) k1--;
        }
    }

    /**
     * Places one speck at face-plane offset pu, pv blocks from the block's centre; on a refused
     * spot it returns false before drawing anything from the random stream.
     */
    private static boolean speck(Mend m, ClientLevel level, BlockPos pos, int s, RandomSource random,
                                 BlockPos.MutableBlockPos at, float pu, float pv, float out,
                                 float half, float raise) {
        int[] o = SwallowBlots.ORIGIN[s];
        int[] a = SwallowBlots.AXIS_U[s];
        int[] b = SwallowBlots.AXIS_V[s];
        int nx = VeinWeb.DX[s];
        int ny = VeinWeb.DY[s];
        int nz = VeinWeb.DZ[s];
        // Rounding picks the block under the centre: offsets within 0.5 of the middle give 0,
        // beyond that ±1.
        int i = (int) Math.floor(pu + 0.5f);
        int j = (int) Math.floor(pv + 0.5f);
        int bx = pos.getX() + i * a[0] + j * b[0];
        int by = pos.getY() + i * a[1] + j * b[1];
        int bz = pos.getZ() + i * a[2] + j * b[2];
        /* Only on a solid neighbour with open air in front of it, never on the block itself. */
        if (i == 0 && j == 0) return false;
        if (!level.getBlockState(at.set(bx, by, bz)).isSolidRender(level, at)) return false;
        if (level.getBlockState(at.set(bx + nx, by + ny, bz + nz)).isSolidRender(level, at))
            return false;
        // A quarter turn covers every orientation of a square.
        float turn = (float) (Math.PI / 2 * random.nextFloat());
        float cu = (float) Math.cos(turn) * half;
        float su = (float) Math.sin(turn) * half;
        // The centre lies on the face plane, with pu and pv shifted by 0.5 because the face axes
        // start at the face's origin corner.
        Vector3f middle = new Vector3f(
            pos.getX() + o[0] + a[0] * (pu + 0.5f) + b[0] * (pv + 0.5f),
            pos.getY() + o[1] + a[1] * (pu + 0.5f) + b[1] * (pv + 0.5f),
            pos.getZ() + o[2] + a[2] * (pu + 0.5f) + b[2] * (pv + 0.5f));
        // Timed like spill cells but in blocks: appears at 16 to 24 ticks and vanishes up to 21
        // ticks into the drain, nearer specks lasting longer.
        float far = Math.max(0f, Math.min(1f, out / 0.95f));
        m.specks.add(new Speck(middle,
            new Vector3f(a[0] * cu + b[0] * su, a[1] * cu + b[1] * su, a[2] * cu + b[2] * su),
            new Vector3f(b[0] * cu - a[0] * su, b[1] * cu - a[1] * su, b[2] * cu - a[2] * su),
            s, 16f + 8f * (0.5f * far + 0.5f * random.nextFloat()),
            21f * (1f - far) * (0.6f + 0.4f * random.nextFloat()),
            (random.nextInt(16) + 0.5f) / 16f, (random.nextInt(16) + 0.5f) / 16f,
            random.nextFloat() < 0.3f ? (byte) OPEN : (byte) WALL,
            LevelRenderer.getLightColor(level, at.set(bx + nx, by + ny, bz + nz)), raise));
        return true;
    }

    static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the after-block-entities stage draws anything.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
            || MENDS.isEmpty() || mc.level == null) {
            return;
        }
        ClientLevel level = mc.level;
        // Fraction of the current tick, so ages move smoothly between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        for (int k = 0; k < TEXTURES.length; k++) {
            SPRITES[k] = atlas.getSprite(TEXTURES[k]);
        }
        /* Directional shade per side, as block faces use. */
        for (Direction d : DIRECTIONS) {
            SHADE[d.ordinal()] = level.getShade(d, true);
        }
        // Vertices are emitted relative to the camera, so the event's model-view matrix is
        // installed here and the previous one restored at the end.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        Iterator<Mend> it = MENDS.iterator();
        while (it.hasNext()) {
            Mend m = it.next();
            long began = System.nanoTime();
            // Age in ticks since birth, plus the partial tick.
            float now = level.getGameTime() - m.born + partial;
            BlockState here = level.getBlockState(m.pos);
            /* Held once the block is a barrier or air, or after ten ticks. */
            if (here.is(Blocks.BARRIER) || here.isAir() || now > MOST / 16f) m.held = true;
            /* Once held and the block is seen laid, the drain starts shortly after. */
            if (m.held && Float.isNaN(m.drain)
                && !here.is(Blocks.BARRIER) && !here.isAir()) {
                m.drain = now + AFTER_LAID;
            }
            // Dropped when the level changed, after MOST ticks, or once drained: a non-vine mend
            // goes as its drain starts, a vine 23 ticks later. While drain is NaN the last test is
            // false.
            if (m.level != level || now > MOST
                || now > m.drain + (m.vine ? DRAIN + 1f : 0f)) {
                it.remove();
                told(m);
                continue;
            }
            // Culled mends are skipped for this frame but kept.
            if (cam.distanceToSqr(Vec3.atCenterOf(m.pos)) > FAR * FAR
                || !event.getFrustum().isVisible(new AABB(m.pos).inflate(0.6))) {
                continue;
            }
            /* The black oil cells are drawn with the vine while the block is not yet laid. */
            int quads = Float.isNaN(m.drain) ? oiled(out, m, cam, true) : 0;
            quads += draw(out, m, now, cam);
            // Timing and quad counts are gathered only for drawn frames, for told.
            long spent = System.nanoTime() - began;
            m.frames++;
            m.nanos += spent;
            m.most = Math.max(m.most, spent);
            m.quads += quads;
            m.quadsMost = Math.max(m.quadsMost, quads);
        }
        /* Pull both passes toward the camera so they win over the block faces beneath. */
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(0, -6.0f);
        // The solid batch is flushed here so the offset applies to it.
        buffers.endBatch(RenderType.solid());
        /* The oil's darkening pass over mends whose block is not yet laid. */
        VertexConsumer dark = buffers.getBuffer(LairType.DARKENING);
        // This pass culls by distance only, not by frustum.
        for (Mend m : MENDS) {
            if (m.level == level && Float.isNaN(m.drain)
                && cam.distanceToSqr(Vec3.atCenterOf(m.pos)) <= FAR * FAR) {
                oiled(dark, m, cam, false);
            }
        }
        buffers.endBatch(LairType.DARKENING);
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Draws the mend's faces and specks as far as they have grown or drained; returns the
     * number of quads.
     */
    private static int draw(VertexConsumer out, Mend m, float now, Vec3 cam) {
        boolean laid = !Float.isNaN(m.drain);
        int quads = 0;
        for (Face f : m.faces) {
            // Walls vanish outright once the block is laid.
            if (laid && f.kind == WALL) continue;
            /* Oil faces are drawn by oiled. */
            if (f.kind == OILED) continue;
            Arrays.fill(ROWS, 0);
            boolean any = false;
            for (int c = 0; c < 256; c++) {
                // left is ticks until the cell drains, infinite before the drain; since is ticks
                // since it appeared. With on 20, the cell shows OPEN at 20.4; with the drain at 30
                // and off 5, it shows OPEN from 34 and is gone from 35.
                float left = laid ? f.off[c] - (now - m.drain) : Float.POSITIVE_INFINITY;
                float since = now - f.on[c];
                int look = left <= 0f || since < 0f ? -1 : since < FRINGE || left < FRINGE
                    ? OPEN : (int) f.look[c];
                if (look < 0) continue;
                // Sets bit u of row v in this look's 16-int block.
                ROWS[look * 16 + (c >> 4)] |= 1 << (c & 15);
                any = true;
            }
            if (!any) continue;
            double ox = f.x - cam.x;
            double oy = f.y - cam.y;
            double oz = f.z - cam.z;
            int s = f.side;
            /* Whether the camera is on the outer side of the face's plane. */
            double cx = ox + 0.5 + 0.5 * VeinWeb.DX[s];
            double cy = oy + 0.5 + 0.5 * VeinWeb.DY[s];
            double cz = oz + 0.5 + 0.5 * VeinWeb.DZ[s];
            boolean outside = cx * VeinWeb.DX[s] + cy * VeinWeb.DY[s] + cz * VeinWeb.DZ[s] < 0.01;
            /* Wall faces show only from inside, spills only from outside, and nothing shows
               from inside once the block is laid. */
            boolean front = f.kind != WALL && outside;
            boolean back = !laid && f.kind != SPILL && !outside;
            if (!front && !back) continue;
            /* Lifted off the face, more so with distance. */
            float lift = LIFT * Math.max(1f, (float) Math.sqrt(cx * cx + cy * cy + cz * cz) / 16f);
            int[] o = SwallowBlots.ORIGIN[s];
            int[] a = SwallowBlots.AXIS_U[s];
            int[] b = SwallowBlots.AXIS_V[s];
            // Back faces flip the normal and reverse the winding below, take the shade of the
            // opposite side s ^ 1 and use the mend's own light.
            float sign = front ? 1f : -1f;
            float nx = VeinWeb.DX[s] * sign;
            float ny = VeinWeb.DY[s] * sign;
            float nz = VeinWeb.DZ[s] * sign;
            /* Edges on the face's border overhang it slightly. */
            float over = lift + 0.001f;
            int light = front ? f.light : m.light;
            for (int look = 0; look < TEXTURES.length; look++) {
                // Merges this look's set bits into rectangles; n may be 0.
                int n = SwallowBlots.rects(ROWS, look * 16, RECTS);
                int colour = grey(TONES[look] * SHADE[front ? s : s ^ 1]);
                TextureAtlasSprite sprite = SPRITES[look];
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < 4; k++) {
                        int j = front ? k : 3 - k;
                        // Corners go low-low, high-low, high-high, low-high; back faces walk them
                        // in reverse.
                        int ru = j == 1 || j == 2 ? RECTS[4 * i + 2] : RECTS[4 * i];
                        int rv = j >= 2 ? RECTS[4 * i + 3] : RECTS[4 * i + 1];
                        float u = ru / 16f;
                        float v = rv / 16f;
                        // Only the positions of border edges overhang; texture coordinates stay
                        // within 0 to 1.
                        float pu = u + (ru == 0 ? -over : ru == 16 ? over : 0f);
                        float pv = v + (rv == 0 ? -over : rv == 16 ? over : 0f);
                        // v is flipped for the sprite, so row 0 samples the sprite's bottom.
                        out.addVertex(
                            (float) (ox + o[0] + a[0] * pu + b[0] * pv + nx * lift),
                            (float) (oy + o[1] + a[1] * pu + b[1] * pv + ny * lift),
                            (float) (oz + o[2] + a[2] * pu + b[2] * pv + nz * lift),
                            colour, sprite.getU(u), sprite.getV(1f - v),
                            OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
                    }
                }
                quads += n;
            }
        }
        for (Speck p : m.specks) {
            // Before the drain, now − drain is NaN and the comparison is false, so specks show
            // once their appear time comes.
            if (now < p.on() || now - m.drain >= p.off()) continue;
            quads += speck(out, p, cam);
        }
        return quads;
    }

    /**
     * Draws the oil faces, either only their black cells or only the lighter bands; returns the
     * number of quads.
     */
    private static int oiled(VertexConsumer out, Mend m, Vec3 cam, boolean black) {
        int quads = 0;
        TextureAtlasSprite sprite = SPRITES[TEXTURES.length - 1]; // oil_still
        for (Face f : m.faces) {
            if (f.kind != OILED) continue;
            Arrays.fill(ROWS, 0);
            for (int c = 0; c < 256; c++) {
                // black picks band 0 only; otherwise bands 1 and 2.
                if (f.look[c] >= 0 && (f.look[c] == OPEN) == black) {
                    ROWS[f.look[c] * 16 + (c >> 4)] |= 1 << (c & 15);
                }
            }
            int s = f.side;
            double ox = f.x - cam.x;
            double oy = f.y - cam.y;
            double oz = f.z - cam.z;
            double cx = ox + 0.5 + 0.5 * VeinWeb.DX[s];
            double cy = oy + 0.5 + 0.5 * VeinWeb.DY[s];
            double cz = oz + 0.5 + 0.5 * VeinWeb.DZ[s];
            /* Half the vine's lift. */
            float lift = 0.5f * LIFT * Math.max(1f, (float) Math.sqrt(cx * cx + cy * cy + cz * cz) / 16f);
            int[] o = SwallowBlots.ORIGIN[s];
            int[] a = SwallowBlots.AXIS_U[s];
            int[] b = SwallowBlots.AXIS_V[s];
            float nx = VeinWeb.DX[s];
            float ny = VeinWeb.DY[s];
            float nz = VeinWeb.DZ[s];
            // Grey level from the side's shade, capped at 255.
            int g = Math.min(255, Math.round(255f * SHADE[s]));
            for (int t = 0; t < 3; t++) {
                int n = SwallowBlots.rects(ROWS, t * 16, RECTS);
                /* Alpha by band, grey from the side's shade. */
                int colour = Math.round(255f * OIL_STRENGTH[t]) << 24 | g << 16 | g << 8 | g;
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < 4; k++) {
                        // Same corner order as draw's front faces; oil faces are drawn from one
                        // side only.
                        int ru = k == 1 || k == 2 ? RECTS[4 * i + 2] : RECTS[4 * i];
                        int rv = k >= 2 ? RECTS[4 * i + 3] : RECTS[4 * i + 1];
                        float u = ru / 16f;
                        float v = rv / 16f;
                        out.addVertex(
                            (float) (ox + o[0] + a[0] * u + b[0] * v + nx * lift),
                            (float) (oy + o[1] + a[1] * u + b[1] * v + ny * lift),
                            (float) (oz + o[2] + a[2] * u + b[2] * v + nz * lift),
                            colour, sprite.getU(Math.max(1f / 256f, Math.min(1f - 1f / 256f, u))),
                            sprite.getV(1f - Math.max(1f / 256f, Math.min(1f - 1f / 256f, v))),
                            OverlayTexture.NO_OVERLAY, f.light, nx, ny, nz);
                    }
                }
                quads += n;
            }
        }
        return quads;
    }

    /**
     * Draws one speck as a square lifted off its face, more so with distance.
     */
    private static int speck(VertexConsumer out, Speck p, Vec3 cam) {
        float nx = VeinWeb.DX[p.side()];
        float ny = VeinWeb.DY[p.side()];
        float nz = VeinWeb.DZ[p.side()];
        float x = (float) (p.middle().x - cam.x);
        float y = (float) (p.middle().y - cam.y);
        float z = (float) (p.middle().z - cam.z);
        // Rim specks, with raise 1.3, sit higher than others at the same distance.
        float lift = p.raise() * LIFT * Math.max(1f, (float) Math.sqrt(x * x + y * y + z * z) / 16f);
        int colour = grey(TONES[p.look()] * SHADE[p.side()]);
        TextureAtlasSprite sprite = SPRITES[p.look()];
        Vector3f a = p.a();
        Vector3f b = p.b();
        // Corners at middle ∓ a ∓ b, in the same order as draw's front faces.
        for (int j = 0; j < 4; j++) {
            float sa = j == 1 || j == 2 ? 1f : -1f;
            float sb = j >= 2 ? 1f : -1f;
            out.addVertex(x + nx * lift + a.x * sa + b.x * sb,
                y + ny * lift + a.y * sa + b.y * sb,
                z + nz * lift + a.z * sa + b.z * sb,
                colour, sprite.getU(p.u()), sprite.getV(p.v()),
                OverlayTexture.NO_OVERLAY, p.light(), nx, ny, nz);
        }
        return 1;
    }

    /**
     * Opaque grey, clamped at 255; tone 0.8 gives 204 per channel.
     */
    private static int grey(float tone) {
        int g = Math.min(255, Math.round(255f * tone));
        return 0xff000000 | (g << 16) | (g << 8) | g;
    }

    /**
     * Logs one line about a mend when it is dropped: how it was laid, when its block was seen
     * laid, and what drawing it cost.
     */
    private static void told(Mend m) {
        // Face counts by kind; wall and oil faces are not reported.
        int open = (int) m.faces.stream().filter(f -> f.kind == OPEN).count();
        int spilt = (int) m.faces.stream().filter(f -> f.kind == SPILL).count();
        // The laid tick is drain minus AFTER_LAID and prints NaN if the block was never seen;
        // frames are floored at 1 so an undrawn mend divides by 1, and the quad average uses
        // integer division.
        Tremor.LOGGER.info(String.format(Locale.ROOT,
            "Lair mend look at %d %d %d: %d open faces, in at side %s, %d faces spilt over, %d specks,"
                + " laid in %.2f ms; its block seen laid at %.1f ticks;"
                + " %d frames drawn, %.3f ms a frame on average, %.3f at most,"
                + " %d quads a frame on average, %d at most",
            m.pos.getX(), m.pos.getY(), m.pos.getZ(), open, DIRECTIONS[m.from], spilt, m.specks.size(),
            m.layNanos / 1e6, m.drain - AFTER_LAID, m.frames, m.nanos / 1e6 / Math.max(1, m.frames),
            m.most / 1e6, m.quads / Math.max(1, m.frames), m.quadsMost));
    }
}
