package tremor.client.hollow.cut;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector2ic;
import org.joml.Vector4f;

import tremor.client.hollow.HollowPulse;
import tremor.client.render.DeformationRenderer;
import tremor.config.TremorConfig;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WallSmear;
import tremor.hollow.cut.Membrane;
import tremor.network.TremorCutPayload;
import tremor.network.TremorMembranePayload;

/**
 * Client side of the membranes: keeps a copy of each one the server sends, finds the one under
 * the crosshair, turns attacks on it into cuts, draws the flesh and its wall smears, and keeps
 * the local player from walking through one that hasn't torn open.
 */
public final class MembraneClient {

    private static final ResourceLocation FLESH = texture("lair_grip");
    private static final ResourceLocation DARK = texture("lair_vein");
    private static final ResourceLocation CREASE = texture("lair_grip_burst");
    private static final ResourceLocation DIM = texture("lair_vein_dim");
    private static final ResourceLocation RAW = texture("lair_grip_marked");
    private static final ResourceLocation LIT = texture("lair_vein_lit");
    /** Membranes farther than this from the camera, in blocks, aren't drawn. */
    private static final double FAR = 48.0;

    /** How far a lip swells out at full weight, in cells. */
    private static final float SWELL = 1.6f;
    /**
     * Half thickness of a plain cell in the stepped look, in cells.
     */
    private static final float HALF = 0.5f;
    /** Half thickness of the flat look, in cells. */
    private static final float FLAT = 0.03f;
    /** How hard a blow pushes the wall in, in cells. */
    private static final float DENT = 1.8f;
    /** Width of the travelling dent, in cells. */
    private static final float RING = 3.5f;
    /** How fast the dent travels on, in cells per tick. */
    private static final float RING_RUNS = 1.3f;
    /** Ticks until the wall has sprung back. */
    private static final float DENT_TICKS = 16f;
    /** Strength of the relief shading. */
    private static final float EMBOSS = 0.2f;
    /** Weight of the sideways slope in the relief shading. */
    private static final float EMBOSS_ASIDE = 0.6f;
    /** How far an open cell counts as sunk when shading its neighbours, in cells. */
    private static final float GAP_DEPTH = 1.5f;
    /** Least block light of a fresh lip. */
    private static final int LIP_LIGHT = 7;
    /** Block light a strand carries between pulses. */
    private static final int STRAND_LIGHT = 6;
    /** Block light of a knitting seam. */
    private static final int KNIT_LIGHT = 9;
    private static final float LIT_REACH = 1.3f;
    /** How fast the pulse runs along a strand, in cells per tick. */
    private static final float BEAT_RUNS = 2.2f;
    /** How long a strand cell stays lit after the pulse reaches it. */
    private static final float BEAT_LONG = 6f;
    /**
     * Gap kept between the player's box and the plane, in blocks: one cell.
     */
    private static final double SOLID = 1.0 / 16.0;
    /** How far from the membrane WallSmear looks for faces, in blocks. */
    private static final int SMEAR_REACH = 4;
    /** Lift of the smears above their faces, in blocks. */
    private static final float SMEAR_LIFT = 0.0015f;
    /** Distance, in blocks, beyond which the smears' lift grows with distance. */
    private static final float LIFT_DISTANCE = 16f;

    /**
     * Cell kinds stored in Shown.kind; draw maps each to a sprite.
     */
    private static final byte PLAIN = 0;
    private static final byte BLOTCH = 1;
    private static final byte CREASED = 2;
    private static final byte RIM = 3;
    private static final byte PALE_RIM = 4;
    /** A cell a strand runs over. */
    private static final byte STRAND = 7;

    /**
     * Keyed by the server's membrane id. It is cleared when no player or level is loaded, and
     * copies from other levels are dropped each tick.
     */
    private static final Map<Integer, Shown> SHOWN = new HashMap<>();
    /** Last tick the attack key was seen up. */
    private static long upAt = 0L;
    /** Tick of the last cut sent. */
    private static long blowAt = -1L;

    private static final SeamHint HINT = new SeamHint();
    /** Whether a sword or axe cut a membrane since the last tick. */
    private static boolean bladeStruck = false;
    /** Ends of the nearest membrane's edge, where the hint is placed. */
    private static Vec3 hintLeft;
    private static Vec3 hintRight;

    /** Projection × model-view of the last frame, to place the hint on screen. */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Camera position of the last frame; VIEW works on positions relative to it.
     */
    private static Vec3 viewFrom = Vec3.ZERO;

    private MembraneClient() {
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("tremor", "block/" + path);
    }

    /** The client's copy of one membrane, with its per-cell look laid out once. */
    private static final class Shown {

        final int id;
        final ClientLevel level;
        final BlockPos corner;
        final boolean alongX;
        final int wide;
        final int high;
        /**
         * One bit per block, bit x + y * wide, so a layout holds at most 64 blocks (wide * high ≤
         * 64).
         */
        final long cells;
        final long born;
        /**
         * The cell grid is sixteen cells to a block, as draw and slab index blocks by x / 16.
         */
        final Membrane flesh;
        /** Draw the profile in steps rather than flat. */
        final boolean stepped;
        /** Which kind each cell is: PLAIN, BLOTCH, CREASED, RIM, PALE_RIM or STRAND. */
        final byte[] kind;
        /** How far each cell stands out of the wall, in cells. */
        final float[] rise;
        /** How far along its strand each cell lies, or {@code -1} off every strand. */
        final int[] strandAt;
        /** Each cell's back and front face, in cells from the plane, rebuilt each draw. */
        final float[] lo;
        final float[] hi;
        /** How far each cell's face stands toward the camera, for the relief shading. */
        final float[] out;
        /**
         * The seed folded to 32 bits, feeding every hash and noise call, so each client lays out
         * the same look from the same seed.
         */
        final int salt;
        /** Faces that carry a wall smear, packed four per face: x, y, z, side. Null until worked out. */
        int[] smearFaces;
        /** The rectangles to paint on each face in {@code smearFaces}: tone, u0, v0, u1, v1 per rectangle. */
        int[][] smearRects;
        /**
         * Starts far back so the first smear attempt isn't held by the 40-tick wait.
         */
        long smearTried = -1000L;

        Shown(TremorMembranePayload p, ClientLevel level) {
            this.id = p.id();
            this.level = level;
            this.corner = p.corner();
            this.alongX = p.alongX();
            this.wide = p.wide();
            this.high = p.high();
            this.cells = p.cells();
            this.born = p.born();
            this.stepped = oldLook(p);
            this.flesh = new Membrane(wide, high, cells, p.seed(),
                    Mth.clamp(p.look() & ~0x10, 0, 1));
            int w = flesh.w;
            int h = flesh.h;
            int n = w * h;
            this.salt = (int) (p.seed() ^ (p.seed() >>> 32));
            this.kind = new byte[n];
            this.rise = new float[n];
            this.strandAt = new int[n];
            this.lo = new float[n];
            this.hi = new float[n];
            this.out = new float[n];
            for (int i = 0; i < n; i++) {
                // Big, soft tonal patches.
                kind[i] = blotch(i % w / 5f, i / w / 5f, salt + 3) > 0.56f ? BLOTCH : PLAIN;
                strandAt[i] = -1;
                // A rim of uneven width along each edge, standing higher the closer to the edge.
                for (int s = 0; s < 4 && flesh.in(i % w, i / w); s++) {
                    int along = s < 2 ? i / w : i % w;
                    int far = flesh.toEdge(i, s);
                    // Example: noise 0.5 gives a band of 1 + 1 = 2, or 3 when the hash adds one;
                    // at the edge that is a rise of 0.35 + 0.3 * 3 = 1.25.
                    int band = 1 + (int) (2.6f * Membrane.noise(along / 3f, s, salt + 51))
                            + (Membrane.hash(along, s, salt + 52) % 6 == 0 ? 1 : 0);
                    if (far < band) {
                        kind[i] = Membrane.noise(along / 4f, s + 4, salt + 51) > 0.5f ? PALE_RIM : RIM;
                        rise[i] = Math.max(rise[i], 0.35f + 0.3f * (band - far));
                    }
                }
            }
            // Creases: short wandering furrows in from an edge.
            int count = 5 + Membrane.hash(1, 53, salt) % 3;
            for (int e = 0; e < count; e++) {
                float x = Membrane.rnd(e, 54, salt) * w;
                float y = Membrane.rnd(e, 55, salt) * h;
                switch (Membrane.hash(e, 56, salt) % 4) { // start on an edge
                    case 0 -> x = 0;
                    case 1 -> x = w - 1;
                    case 2 -> y = 0;
                    default -> y = h - 1;
                }
                double way = Math.atan2(h * (0.3 + 0.4 * Membrane.rnd(e, 57, salt)) - y,
                        w * (0.3 + 0.4 * Membrane.rnd(e, 58, salt)) - x);
                int length = 7 + Membrane.hash(e, 59, salt) % 14;
                // Steps are half a cell, so length * 2 steps cover about length cells.
                for (int k = 0; k < length * 2; k++) {
                    // Wobbles about its heading.
                    double bend = way + (Membrane.noise(k * 0.11f, e, salt + 60) - 0.5) * 1.6;
                    x += (float) Math.cos(bend) * 0.5f;
                    y += (float) Math.sin(bend) * 0.5f;
                    int i = (int) x + (int) y * w;
                    // The crease stops at its first step off the grid or outside the membrane.
                    if (x < 0 || y < 0 || x >= w || y >= h || !flesh.in((int) x, (int) y)) {
                        break;
                    }
                    if (kind[i] == RIM || kind[i] == PALE_RIM) {
                        continue; // the rim stays
                    }
                    kind[i] = CREASED;
                    rise[i] = -0.22f;
                }
            }
            // Seven strands wander in from the edges, each forking once.
            for (int r = 0; r < 7; r++) {
                float x = Membrane.rnd(r, 64, salt) * w;
                float y = Membrane.rnd(r, 65, salt) * h;
                // Adding r moves each strand's start edge one on from the last.
                switch ((r + Membrane.hash(2, 66, salt)) % 4) {
                    case 0 -> x = 0;
                    case 1 -> y = h - 1;
                    case 2 -> x = w - 1;
                    default -> y = 0;
                }
                double way = Math.atan2(h * (0.25 + 0.5 * Membrane.rnd(r, 67, salt)) - y,
                        w * (0.25 + 0.5 * Membrane.rnd(r, 68, salt)) - x);
                // Spine rows are 1, 8, 15, and so on, and their forks use row + 3, so no fork
                // shares a spine's noise row.
                strand(x, y, way, 14 + Membrane.hash(r, 69, salt) % 16, 0, r * 7 + 1, true);
            }
        }

        /** Lays one strand: a winding walk across the face, optionally forking once. */
        private void strand(float x, float y, double way, int length, int from, int row, boolean forks) {
            int w = flesh.w;
            int h = flesh.h;
            // Where the offshoot leaves the spine, somewhere along the middle.
            int fork = length / 3 + Membrane.hash(row, 70, salt) % Math.max(1, length / 3);
            for (int k = 0; k < length * 2; k++) {
                double bend = way + (Membrane.noise(k * 0.09f, row, salt + 71) - 0.5) * 2.0;
                x += (float) Math.cos(bend) * 0.5f;
                y += (float) Math.sin(bend) * 0.5f;
                if (x < 0 || y < 0 || x >= w || y >= h || !flesh.in((int) x, (int) y)) {
                    return;
                }
                int i = (int) x + (int) y * w;
                // The first strand to reach a cell keeps it, so a crossing doesn't restart the
                // pulse there.
                if (strandAt[i] < 0) {
                    // A fork starts from its parent's distance at the fork, so the pulse runs on
                    // into it.
                    strandAt[i] = from + k / 2;
                    kind[i] = STRAND;
                    rise[i] = 0.25f;
                }
                if (forks && k == fork * 2) {
                    strand(x, y, bend + (Membrane.hash(row, 72, salt) % 2 == 0 ? 0.9 : -0.9),
                            length * 3 / 5, from + k / 2, row + 3, false);
                }
            }
        }

        /**
         * Compares everything the per-cell layout is built from; any difference makes accept
         * rebuild the copy. The stepped look counts too, so a change to the client option takes
         * effect on the next payload.
         */
        boolean same(TremorMembranePayload p) {
            return corner.equals(p.corner())
                    && alongX == p.alongX()
                    && wide == p.wide()
                    && high == p.high()
                    && cells == p.cells()
                    && born == p.born()
                    && flesh.seed == p.seed()
                    && flesh.look == (p.look() & ~0x10)
                    && stepped == oldLook(p);
        }

        /**
         * Works out which solid faces around the membrane get a wall smear, as {@link WallSmear}
         * picks them, and the rectangles to paint on each.
         */
        void smear() {
            // Holds an x, y, z triple per present block; bitCount gives the block count, so the
            // array fills exactly.
            int[] mine = new int[3 * Long.bitCount(cells)];
            int k = 0;
            for (int y = 0; y < high; y++) {
                for (int x = 0; x < wide; x++) {
                    if (cell(x, y)) {
                        BlockPos at = alongX ? corner.offset(x, y, 0) : corner.offset(0, y, x);
                        mine[k++] = at.getX();
                        mine[k++] = at.getY();
                        mine[k++] = at.getZ();
                    }
                }
            }
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            int[] faces = WallSmear.faces((x, y, z) -> level.getBlockState(at.set(x, y, z))
                    .isSolidRender(level, at), mine, SMEAR_REACH);
            // Scratch for WallSmear.face and SwallowBlots.rects: each face's 16×16 texels are
            // split by tone into covered rectangles.
            byte[] tone = new byte[256];
            byte[] amount = new byte[256];
            float[] left = new float[256];
            int[] rows = new int[16];
            int[] grid = new int[16 * 16 * 4];
            // Only the faces WallSmear paints are kept.
            List<int[]> kept = new ArrayList<>();
            List<int[]> keptRects = new ArrayList<>();
            // The i + 3 bound skips any trailing partial group of four.
            for (int i = 0; i + 3 < faces.length; i += 4) {
                // The axis across the plane: z (2) when the membrane runs along x, otherwise x
                // (0).
                if (WallSmear.face(faces[i], faces[i + 1], faces[i + 2], faces[i + 3],
                        mine, alongX ? 2 : 0, flesh.seed, tone, amount, left)) {
                    int[] rects = new int[0];
                    for (byte t = 0; t <= 2; t++) {
                        Arrays.fill(rows, 0);
                        for (int c = 0; c < 256; c++) {
                            // One int per texel row with bit c & 15 set where the texel has tone
                            // t. For example, texel 37 sets bit 5 of row 2.
                            rows[c >> 4] |= tone[c] == t ? 1 << (c & 15) : 0;
                        }
                        // Writes four ints per rectangle to grid. The grid is sized for one
                        // rectangle per texel.
                        int n = SwallowBlots.rects(rows, 0, grid);
                        int at2 = rects.length;
                        // Each rectangle takes 5 ints: its tone, then its four bounds.
                        rects = Arrays.copyOf(rects, at2 + 5 * n);
                        for (int r = 0; r < n; r++) {
                            rects[at2 + 5 * r] = t;
                            System.arraycopy(grid, 4 * r, rects, at2 + 5 * r + 1, 4);
                        }
                    }
                    kept.add(new int[]{faces[i], faces[i + 1], faces[i + 2], faces[i + 3]});
                    keptRects.add(rects);
                }
            }
            // smearFaces and smearRects stay parallel: face i sits at 4 * i and its rectangles at
            // smearRects[i].
            this.smearFaces = new int[4 * kept.size()];
            smearRects = new int[kept.size()][];
            for (int i = 0; i < kept.size(); i++) {
                System.arraycopy(kept.get(i), 0, smearFaces, 4 * i, 4);
                smearRects[i] = keptRects.get(i);
            }
        }

        boolean cell(int x, int y) {
            return x >= 0 && y >= 0 && x < wide && y < high && (cells >>> (x + y * wide) & 1L) != 0;
        }

        /**
         * tornAt is measured from born; a torn membrane still blocks aiming and movement for 8
         * ticks.
         */
        boolean passable(long now) {
            return flesh.torn() && now - born >= flesh.tornAt() + 8f;
        }

        /** The coordinate of the membrane's plane across its run, in blocks. */
        double plane() {
            // The plane runs through the middle of the corner block.
            return (alongX ? corner.getZ() : corner.getX()) + 0.5;
        }

        /** A world point on the membrane's plane, {@code along} and {@code up} blocks from its corner. */
        Vec3 at(double along, double up) {
            return alongX
                    ? new Vec3(corner.getX() + along, corner.getY() + up, plane())
                    : new Vec3(plane(), corner.getY() + up, corner.getZ() + along);
        }

        /** Whether any cell of this membrane lies within the box's span along the plane. */
        boolean over(AABB box) {
            double lo = alongX ? box.minX : box.minZ;
            double hi = alongX ? box.maxX : box.maxZ;
            int a = alongX ? corner.getX() : corner.getZ();
            // Only the rows and columns the box spans are scanned; starts below zero are clamped
            // to the first row or column.
            for (int y = Math.max(0, Mth.floor(box.minY) - corner.getY()); y < high && corner.getY() + y < box.maxY; y++) {
                for (int x = Math.max(0, Mth.floor(lo) - a); x < wide && a + x < hi; x++) {
                    if (cell(x, y)) return true;
                }
            }
            return false;
        }
    }

    public static void accept(TremorMembranePayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        Shown shown = SHOWN.get(p.id());
        // A removed membrane, or none while no level is loaded, drops the client's copy.
        if (p.gone() || level == null) {
            SHOWN.remove(p.id());
            return;
        }
        // A different membrane, or one in another level, under the same id is rebuilt.
        if (shown == null || shown.level != level || !shown.same(p)) {
            shown = new Shown(p, level);
            SHOWN.put(p.id(), shown);
        }
        // Runs for every payload, rebuilt or not; the cut state comes only from here.
        shown.flesh.sync(p.cuts(), p.cutAts(), p.healAts(), p.tornAt(),
                p.dentU(), p.dentV(), p.dentAt(), p.dentPush());
    }

    // ---------------------------------------------------------------------- aiming

    private record Aim(Shown shown, double distance, float u, float v) {
    }

    /**
     * The membrane the crosshair is resting on, if any, where on it the crosshair points, and
     * how far away that point is.
     */
    private static Aim aim(Minecraft mc, float pt) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || SHOWN.isEmpty()) return null;
        Vec3 eye = player.getEyePosition(pt);
        Vec3 look = player.getViewVector(pt);
        // A miss counts as infinitely far, so then only the block reach limits.
        double vanilla = mc.hitResult == null || mc.hitResult.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : mc.hitResult.getLocation().distanceTo(eye);
        // Whatever vanilla's crosshair already hits hides what lies behind it, and the
        // player's block reach caps the rest.
        double reach = Math.min(vanilla, player.blockInteractionRange());

        Aim best = null;
        for (Shown s : SHOWN.values()) {
            // Passable membranes are skipped so the crosshair falls through to vanilla.
            if (s.level != mc.level || s.passable(mc.level.getGameTime())) continue;
            float[] hit = Membrane.aim(new double[]{s.corner.getX(), s.corner.getY(), s.corner.getZ()},
                    s.alongX, new double[]{eye.x, eye.y, eye.z}, new double[]{look.x, look.y, look.z});
            if (hit == null) continue;
            // hit is in cells, sixteen to a block.
            int x = Mth.floor(hit[0] / 16f);
            int y = Mth.floor(hit[1] / 16f);
            if (!s.cell(x, y)) continue;
            // Distance to the exact point under the crosshair, not the cell's centre.
            double along = hit[0] / 16f;
            double up = hit[1] / 16f;
            double d = eye.distanceTo(s.alongX
                    ? new Vec3(s.corner.getX() + along, s.corner.getY() + up, s.plane())
                    : new Vec3(s.plane(), s.corner.getY() + up, s.corner.getZ() + along));
            // Where membranes overlap in view, the nearest within reach wins.
            if (d <= reach && (best == null || d < best.distance)) {
                best = new Aim(s, d, hit[0], hit[1]);
            }
        }
        return best;
    }

    /**
     * Centre and radius (plus {@code past}) of each membrane shown in the level, as
     * {x, y, z, radius}.
     */
    public static List<double[]> patches(ClientLevel level, double past) {
        List<double[]> out = new ArrayList<>();
        for (Shown s : SHOWN.values()) {
            if (s.level != level) continue;
            // Example: wide 4, high 2 and past 1 give radius 3, centred mid-plane.
            double along = s.wide / 2.0;
            double up = s.high / 2.0;
            out.add(new double[]{s.corner.getX() + (s.alongX ? along : 0.5),
                    s.corner.getY() + up,
                    s.corner.getZ() + (s.alongX ? 0.5 : along),
                    Math.max(along, up) + past});
        }
        return out;
    }

    public static boolean aimed() {
        return aim(Minecraft.getInstance(), 1f) != null;
    }

    /** The tick of the latest hollow beat, or of the last whole second when none is known. */
    private static long lastBeat(long now) {
        List<Long> beats = HollowPulse.beats();
        // Example: at tick 105 with no beats known this gives 100. floorMod keeps it right for
        // negative ticks too.
        return beats.isEmpty() ? now - Math.floorMod(now, 20L) : beats.get(beats.size() - 1);
    }

    // ---------------------------------------------------------------------- events

    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            SHOWN.clear();
            blowAt = -1L;
            upAt = -1L;
            return;
        }
        // Holding the attack key down cuts only once.
        if (!mc.options.keyAttack.isDown()) {
            upAt = mc.level.getGameTime();
        }
        SHOWN.values().removeIf(s -> s.level != mc.level);

        // The cut-line hint is offered for the nearest untorn membrane, and only while nothing
        // stands between it and the player.
        var player = mc.player;
        Vec3 eye = player.getEyePosition();
        Shown nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (Shown s : SHOWN.values()) {
            double d = eye.distanceTo(s.at(s.wide / 2.0, s.high / 2.0));
            // Spectators never get a nearest membrane, so they are never offered the hint.
            if (d < best && !s.flesh.torn() && !player.isSpectator()) {
                best = d;
                nearest = s;
            }
        }
        // Any collision shape on the way to the centre hides the hint; fluids don't.
        boolean clear = nearest != null && mc.level.clip(new ClipContext(eye,
                nearest.at(nearest.wide / 2.0, nearest.high / 2.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
        if (HINT.tick(TremorConfig.CLIENT.seamHint.get(), best, clear, bladeStruck)) {
            // Once the hint is done, the option is switched off for good.
            TremorConfig.CLIENT.seamHint.set(false);
            TremorConfig.CLIENT.seamHint.save();
        }
        // Cleared after HINT has seen it, so each strike counts in one tick only.
        bladeStruck = false;
        if (nearest != null) {
            // The hint sits at 0.75 of the height, capped at 2 blocks, so never more than 1.5
            // blocks up.
            hintLeft = nearest.at(0, Math.min(nearest.high, 2) * 0.75);
            hintRight = nearest.at(nearest.wide, Math.min(nearest.high, 2) * 0.75);
        }
    }

    /**
     * While a membrane is aimed at, attack and use never reach vanilla; an attack press becomes
     * a cut sent to the server.
     */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        if ((!e.isAttack() && !e.isUseItem()) || mc.player == null) return;
        Aim aim = aim(mc, 1f);
        if (aim == null) return;
        // Both attack and use are cancelled so nothing behind the membrane is hit or used. The
        // vanilla swing is off, and the hand swings only when a cut is sent.
        e.setCanceled(true);
        e.setSwingHand(false);

        LocalPlayer p = mc.player;
        // blowAt < upAt means the key has been released since the last cut.
        if (e.isAttack() && blowAt < upAt && !p.isSpectator()) {
            blowAt = mc.level.getGameTime();
            PacketDistributor.sendToServer(new TremorCutPayload(aim.shown.id, aim.u, aim.v));
            var weapon = p.getMainHandItem();
            if (weapon.is(ItemTags.SWORDS) || weapon.is(ItemTags.AXES)) bladeStruck = true;
            p.swing(InteractionHand.MAIN_HAND);
            // Resets the attack cooldown as a vanilla swing would.
            p.resetAttackStrengthTicker();
        }
    }

    /** No block outline while a membrane is aimed at. */
    public static void onHighlight(RenderHighlightEvent.Block e) {
        if (aim(Minecraft.getInstance(), e.getDeltaTracker().getGameTimeDeltaPartialTick(false)) != null) {
            e.setCanceled(true);
        }
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent e) {
        e.registerBelow(VanillaGuiLayers.CROSSHAIR,
                ResourceLocation.fromNamespaceAndPath("tremor", "seam_hint"), MembraneClient::renderHint);
    }

    /**
     * Draws the seam hint as a tooltip beside the nearest membrane's edge on screen, faded by
     * the hint's alpha.
     */
    private static void renderHint(GuiGraphics g, DeltaTracker partial) {
        Minecraft mc = Minecraft.getInstance();
        float alpha = HINT.alpha(partial.getGameTimeDeltaPartialTick(false));
        // Hints under 0.02 alpha, or with the GUI hidden, are not drawn.
        if (alpha <= 0.02f || hintLeft == null || mc.options.hideGui) return;
        Vector4f left = onScreen(hintLeft, g);
        Vector4f right = onScreen(hintRight, g);
        // Takes whichever edge end is further left on screen among those in front of the camera (w
        // > 0).
        Vector4f at = left.w > 0 && (right.w <= 0 || left.x <= right.x) ? left : right;
        if (at.w <= 0) return;
        Component text = Component.translatable("tremor.hint.seam");
        int w = mc.font.width(text);
        int bg = fade(0xF0100010, alpha);
        Vector2ic pos = DefaultTooltipPositioner.INSTANCE.positionTooltip(g.guiWidth(), g.guiHeight(),
                Math.round(at.x), Math.round(at.y), w, 8);
        TooltipRenderUtil.renderTooltipBackground(g, pos.x(), pos.y(), w, 8, 0,
                bg, bg, fade(0x505000FF, alpha), fade(0x5028007F, alpha));
        g.drawString(mc.font, text, pos.x(), pos.y(), fade(0xFFFFFFFF, alpha), true);
    }

    private static Vector4f onScreen(Vec3 at, GuiGraphics g) {
        // VIEW expects camera-relative points, so the camera position is taken off first.
        Vector4f clip = VIEW.transform(new Vector4f(
                (float) (at.x - viewFrom.x), (float) (at.y - viewFrom.y), (float) (at.z - viewFrom.z), 1));
        if (clip.w > 0) {
            // Maps clip space to GUI pixels, flipping y. For example, NDC x = 0 lands at half the
            // GUI width.
            clip.x = (clip.x / clip.w + 1) / 2 * g.guiWidth();
            clip.y = (1 - clip.y / clip.w) / 2 * g.guiHeight();
        }
        return clip;
    }

    private static int fade(int argb, float alpha) {
        // Scales only the alpha byte. For example, 0xF0 at alpha 0.5 gives 120.
        return Math.round((argb >>> 24) * alpha) << 24 | (argb & 0xFFFFFF);
    }

    /** Holds the local player on the side of each membrane it came from, until it is passable. */
    public static void onPlayerTickPost(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof LocalPlayer p) || p.isSpectator() || p.noPhysics || SHOWN.isEmpty()) return;
        for (Shown s : SHOWN.values()) {
            // Read again on each pass, since setPos below moves the player and the next membrane
            // must see the moved box.
            AABB box = p.getBoundingBox();
            if (s.level != p.level() || s.passable(p.level().getGameTime()) || !s.over(box)) continue;
            double plane = s.plane();
            double half = s.alongX ? box.getZsize() / 2 : box.getXsize() / 2;
            double at = s.alongX ? p.getZ() : p.getX();
            // The side is judged from last tick's position, so a box that crossed the plane within
            // one tick is sent back the way it came. Exactly on the plane, the current position
            // breaks the tie.
            double was = s.alongX ? p.zo : p.xo;
            boolean before = was < plane || (was == plane && at < plane);
            // Nothing to do while the box stays clear of the wall on the side it came from.
            if (before ? at + half <= plane - SOLID : at - half >= plane + SOLID) continue;
            // Put back against the face it approached, and stop any motion into the wall.
            double to = before ? plane - SOLID - half : plane + SOLID + half;
            p.setPos(s.alongX ? p.getX() : to, p.getY(), s.alongX ? to : p.getZ());
            Vec3 v = p.getDeltaMovement();
            double into = s.alongX ? v.z : v.x;
            // Only motion into the wall is zeroed; motion away from it is kept.
            if (before ? into > 0 : into < 0) {
                p.setDeltaMovement(s.alongX ? v.x : 0, v.y, s.alongX ? 0d : v.z);
            }
        }
    }

    // ---------------------------------------------------------------------- drawing

    public static void onRenderLevelStage(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || level == null) return;
        // Kept every frame for the hint, even with no membrane shown.
        VIEW.set(e.getProjectionMatrix()).mul(e.getModelViewMatrix());
        viewFrom = e.getCamera().getPosition();
        if (!SHOWN.isEmpty()) {
            Vec3 cam = e.getCamera().getPosition();
            double time = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
            TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
            Matrix4fStack ms = RenderSystem.getModelViewStack();
            // Must pair with the pop and applyModelViewMatrix at the end of this block.
            ms.pushMatrix();
            ms.identity(); // emitted vertices are camera-relative: draw as if the camera were the origin
            RenderSystem.applyModelViewMatrix();
            MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
            // The sprite order here must match Pen's BASE..LIGHTEST indices.
            Pen pen = new Pen(buffers.getBuffer(RenderType.solid()), e.getModelViewMatrix(),
                    cam, level, new TextureAtlasSprite[]{
                    atlas.getSprite(FLESH), atlas.getSprite(DARK), atlas.getSprite(CREASE),
                    atlas.getSprite(DIM), atlas.getSprite(RAW), atlas.getSprite(LIT)});
            // The wall smears first.
            for (Shown shown : SHOWN.values()) {
                // FAR is measured to the corner block's centre and compared squared.
                if (shown.level == level && cam.distanceToSqr(Vec3.atCenterOf(shown.corner)) < FAR * FAR) {
                    pen.smear(shown);
                }
            }
            // Drawn with a polygon offset so they win over the faces they lie on.
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(0f, -4f);
            buffers.endBatch(RenderType.solid());
            RenderSystem.polygonOffset(0f, 0f);
            RenderSystem.disablePolygonOffset();
            // Fetched again after each endBatch, as that batch has ended.
            pen.out = buffers.getBuffer(RenderType.solid());
            for (Shown shown : SHOWN.values()) {
                if (shown.level == level && cam.distanceToSqr(Vec3.atCenterOf(shown.corner)) < FAR * FAR) {
                    pen.draw(shown, time, false);
                }
            }
            buffers.endBatch(RenderType.solid());
            // The full-bright cells are drawn with the fog pushed back.
            float fogStart = RenderSystem.getShaderFogStart();
            float fogEnd = RenderSystem.getShaderFogEnd();
            RenderSystem.setShaderFogStart(fogStart * LIT_REACH);
            RenderSystem.setShaderFogEnd(fogEnd * LIT_REACH);
            pen.out = buffers.getBuffer(RenderType.solid());
            for (Shown shown : SHOWN.values()) {
                if (shown.level == level && cam.distanceToSqr(Vec3.atCenterOf(shown.corner)) < FAR * FAR) {
                    pen.draw(shown, time, true);
                }
            }
            buffers.endBatch(RenderType.solid());
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            ms.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Smoothed value noise, 0..1, so neighbouring cells agree. */
    private static float blotch(float x, float y, int salt) {
        int cx = Mth.floor(x);
        int cy = Mth.floor(y);
        x -= cx;
        y -= cy;
        x = x * x * (3 - 2 * x); // smoothstep: straight blends show their grid
        y = y * y * (3 - 2 * y);
        return Mth.lerp(y,
                Mth.lerp(x, Membrane.rnd(cx, cy, salt), Membrane.rnd(cx + 1, cy, salt)),
                Mth.lerp(x, Membrane.rnd(cx, cy + 1, salt), Membrane.rnd(cx + 1, cy + 1, salt)));
    }

    /** Whether this membrane is drawn stepped: flagged in its look bits or chosen in the client config. */
    static boolean oldLook(TremorMembranePayload p) {
        return (p.look() & 0x10) != 0 || TremorConfig.CLIENT.seamCubic.get();
    }

    private static final class Pen {

        /**
         * Indices into sprites, in the order the sprite array is built in onRenderLevelStage.
         */
        private static final int BASE = 0;
        private static final int DARKER = 1;
        private static final int DARKEST = 2;
        private static final int DIMMER = 3;
        private static final int RAWER = 4;
        private static final int LIGHTEST = 5;

        VertexConsumer out;
        final Matrix4f m;
        final Vec3 cam;
        final ClientLevel level;
        final TextureAtlasSprite[] sprites;
        Shown s;
        /** Per-face shade, filled for one membrane at a time. */
        final float[] shade = new float[6];

        Pen(VertexConsumer out, Matrix4f m, Vec3 cam, ClientLevel level, TextureAtlasSprite[] sprites) {
            this.out = out;
            this.m = m;
            this.cam = cam;
            this.level = level;
            this.sprites = sprites;
        }

        /**
         * Paints the membrane's wall smears onto the faces next to it, one quad per rectangle,
         * following any {@link DeformationRenderer} copy of the block, with skirts down the edges
         * where the main copy stands proud. Faces are worked out at most every 40 ticks until
         * some are found.
         */
        void smear(Shown shown) {
            // Faces are looked for again at most every 40 ticks while none are found, and never
            // again once some are.
            if (shown.smearFaces == null || shown.smearFaces.length == 0) {
                long now = level.getGameTime();
                if (now - shown.smearTried < 40L) return;
                shown.smearTried = now;
                shown.smear();
            }
            int[] faces = shown.smearFaces;
            for (int i = 0; i < shown.smearRects.length; i++) {
                int bx = faces[4 * i];
                int by = faces[4 * i + 1];
                int bz = faces[4 * i + 2];
                int s = faces[4 * i + 3];
                Direction dir = Direction.from3DDataValue(s);
                // Light is taken from the block in front of the face, as the solid block itself is
                // unlit.
                int light = LevelRenderer.getLightColor(level, new BlockPos(bx, by, bz).relative(dir));
                int c = Math.min(255, Math.round(255f * level.getShade(dir, true)));
                int colour = 0xFF000000 | (c << 16) | (c << 8) | c;
                int[] o = SwallowBlots.ORIGIN[s];
                int[] a = SwallowBlots.AXIS_U[s];
                int[] b = SwallowBlots.AXIS_V[s];
                // Lifted off the face, more so far away.
                double distance = Math.sqrt(cam.distanceToSqr(bx + 0.5, by + 0.5, bz + 0.5));
                // Worked example: 0.0015 blocks up to 16 blocks away, and 0.0045 at 48.
                float lift = SMEAR_LIFT * Math.max(1f, (float) distance / LIFT_DISTANCE);
                // Drawn on the block's copy and its seam copies, when DeformationRenderer has any.
                DeformationRenderer.Copy main = DeformationRenderer.copy(bx, by, bz);
                // main may be null; the list still holds it, so the plain block position is drawn
                // once. Seam copies are only asked for when a main copy exists.
                List<DeformationRenderer.Copy> copies = new ArrayList<>(2);
                copies.add(main);
                if (main != null) copies.addAll(DeformationRenderer.seams(bx, by, bz));
                for (DeformationRenderer.Copy copy : copies) {
                    double mx = bx + 0.5, my = by + 0.5, mz = bz + 0.5;
                    float grown = 1f;
                    float[] proud = null;
                    if (copy != null) {
                        mx += copy.dx();
                        my += copy.dy();
                        mz += copy.dz();
                        // Example: grow 0.05 scales the face by 1.1 about the block's centre.
                        grown = 1f + 2f * copy.grow();
                        // Only the main copy gets skirts.
                        if (copy == main) proud = DeformationRenderer.proud(bx, by, bz, s, copy);
                    }
                    double bx0 = mx + (o[0] - 0.5) * grown + dir.getStepX() * lift;
                    double by0 = my + (o[1] - 0.5) * grown + dir.getStepY() * lift;
                    double bz0 = mz + (o[2] - 0.5) * grown + dir.getStepZ() * lift;
                    int[] rects = shown.smearRects[i];
                    for (int j = 0; j + 4 < rects.length; j += 5) {
                        // Tone 0 maps to DARKER, 2 to DIMMER and 1 to BASE.
                        TextureAtlasSprite sprite = sprites[rects[j] == 0 ? DARKER
                                : rects[j] == 2 ? DIMMER : BASE];
                        float ua = rects[j + 1] / 16f;
                        float va = rects[j + 2] / 16f;
                        float ub = rects[j + 3] / 16f;
                        float vb = rects[j + 4] / 16f;
                        float usa = sprite.getU(ua);
                        float usb = sprite.getU(ub);
                        // Atlas v runs the other way.
                        float tva = sprite.getV(1f - va);
                        float tvb = sprite.getV(1f - vb);
                        flat(bx0, by0, bz0, a, b, ua * grown, va * grown, usa, tva, colour, light, dir);
                        flat(bx0, by0, bz0, a, b, ub * grown, va * grown, usb, tva, colour, light, dir);
                        flat(bx0, by0, bz0, a, b, ub * grown, vb * grown, usb, tvb, colour, light, dir);
                        flat(bx0, by0, bz0, a, b, ua * grown, vb * grown, usa, tvb, colour, light, dir);
                        // A skirt down each edge of the face the rectangle touches, where the copy
                        // stands proud of it.
                        for (int e = 0; proud != null && e < 4; e++) {
                            // Edges 0 and 1 are the face's u = 0 and u = 16 edges, and 2 and 3 are
                            // its v = 0 and v = 16 edges; a skirt is drawn only where the
                            // rectangle reaches that edge. Proud heights under 0.002 are skipped.
                            boolean on = e == 0 ? rects[j + 1] == 0 : e == 1 ? rects[j + 3] == 16
                                    : e == 2 ? rects[j + 2] == 0 : rects[j + 4] == 16;
                            if (!on || proud[e] < 0.002f) continue;
                            // Fills SKIRT with 8 vertices (x, y, z each) and SKIRT_UV with their 8
                            // UV pairs.
                            DeformationRenderer.skirt(s, e, e < 2 ? va : ua, e < 2 ? vb : ub,
                                    proud[e], grown, lift, SKIRT, SKIRT_UV);
                            int[] axis = e < 2 ? a : b;
                            // The normal points out of the edge: negative on the low edges,
                            // positive on the high ones.
                            int sign = e % 2 == 0 ? -1 : 1;
                            for (int k = 0; k < 8; k++) {
                                // proud is only set for the main copy, so copy is never null here.
                                out.addVertex(m, (float) (bx + copy.dx() + SKIRT[3 * k] - cam.x),
                                                (float) (by + copy.dy() + SKIRT[3 * k + 1] - cam.y),
                                                (float) (bz + copy.dz() + SKIRT[3 * k + 2] - cam.z))
                                        .setColor(colour)
                                        .setUv(sprite.getU(SKIRT_UV[2 * k]), sprite.getV(1f - SKIRT_UV[2 * k + 1]))
                                        .setOverlay(OverlayTexture.NO_OVERLAY)
                                        .setLight(light)
                                        .setNormal(sign * axis[0], sign * axis[1], sign * axis[2]);
                            }
                        }
                    }
                }
            }
        }
        /** Scratch for one skirt's vertices, reused so it isn't allocated every frame. */
        private final float[] SKIRT = new float[24];
        private final float[] SKIRT_UV = new float[16];

        void flat(double bx, double by, double bz, int[] a, int[] b, float u, float v,
                  float tu, float tv, int colour, int light, Direction dir) {
            out.addVertex(m, (float) (bx + a[0] * u + b[0] * v - cam.x),
                            (float) (by + a[1] * u + b[1] * v - cam.y),
                            (float) (bz + a[2] * u + b[2] * v - cam.z))
                    .setColor(colour)
                    .setUv(tu, tv)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(dir.getStepX(), dir.getStepY(), dir.getStepZ());
        }

        /**
         * Draws the membrane's closed cells as slabs; open cells draw nothing. With {@code full}
         * only the full-bright cells are drawn, without it only the others.
         */
        void draw(Shown s, double time, boolean full) {
            // Kept so slab, quad and vertex read the membrane being drawn.
            this.s = s;
            Membrane flesh = s.flesh;
            int w = flesh.w;
            int h = flesh.h;
            int n = w * h;
            float tt = (float) (time - s.born);

            Membrane.Field field = flesh.field(tt);

            // Vanilla's face shading for each face of the slabs.
            shade[0] = level.getShade(s.alongX ? Direction.SOUTH : Direction.EAST, true);
            shade[1] = level.getShade(s.alongX ? Direction.NORTH : Direction.WEST, true);
            shade[2] = level.getShade(s.alongX ? Direction.EAST : Direction.SOUTH, true);
            shade[3] = level.getShade(s.alongX ? Direction.WEST : Direction.NORTH, true);
            shade[4] = level.getShade(Direction.UP, true);
            shade[5] = level.getShade(Direction.DOWN, true);

            // One light value per block of the footprint, missing blocks included.
            int[] light = new int[s.wide * s.high];
            for (int y = 0; y < s.high; y++) {
                for (int x = 0; x < s.wide; x++) {
                    light[x + y * s.wide] = LevelRenderer.getLightColor(level,
                            s.alongX ? s.corner.offset(x, y, 0) : s.corner.offset(0, y, x));
                }
            }

            // Which side of the wall the camera is on.
            boolean before = s.alongX ? cam.z > s.corner.getZ() + 0.5 : cam.x > s.corner.getX() + 0.5;
            // Flips which neighbour counts as east, so the sideways relief reads the same from
            // either side of the wall.
            int inX = s.alongX == before ? 1 : -1;

            // How far the last blow still pushes the wall in; zero once it has sprung back.
            float since = tt - flesh.dentAt();
            float over = 0f;
            if (since >= 0f && since < DENT_TICKS) {
                float fade = 1f - since / DENT_TICKS;
                // Worked example: push 1 at since 4 gives fade 0.75, which squared is 0.5625, and
                // the ramp is 1, so over ≈ 1.01 cells. The min() ramps the dent in over its first
                // 1.5 ticks.
                over = DENT * flesh.dentPush() * fade * fade * Math.min(1f, since / 1.5f);
            }

            for (int i = 0; i < n; i++) {
                if (field.open[i]) {
                    // Open cells draw nothing; their neighbours shade against a gap.
                    s.lo[i] = s.hi[i] = Float.NaN;
                    s.out[i] = -GAP_DEPTH;
                    continue;
                }
                float weight = field.lip[i];
                float inflate = 0f;
                // Half thickness: thin while knitting, otherwise the cell's rise plus the swell of a lip.
                float at = field.knit[i] > 0f
                        ? 0.2f + 0.3f * field.knit[i]
                        : Math.max(0.25f, HALF + s.rise[i] * (1f - weight))
                        + SWELL * weight * weight * (3f - 2f * weight);
                // The dent travels out from the blow as a ring.
                if (over != 0f) {
                    float dist = (float) Math.hypot(i % w + 0.5f - flesh.dentU(), i / w + 0.5f - flesh.dentV());
                    // The push is full where dist equals RING_RUNS * since and falls to zero RING
                    // cells away. At since 4 the ring sits 5.2 cells out, and a cell 7 away gets 1
                    // - 1.8 / 3.5 ≈ 0.49 of it.
                    inflate = over * Math.max(0f, 1f - Math.abs(dist - RING_RUNS * since) / RING);
                }
                if (s.stepped) {
                    s.lo[i] = inflate - at;
                    s.hi[i] = inflate + at;
                    // The flat look keeps its thin slab but still carries the relief height in
                    // out, so both looks shade alike.
                    s.out[i] = before ? s.hi[i] : -s.lo[i];
                } else {
                    s.lo[i] = -FLAT;
                    s.hi[i] = FLAT;
                    s.out[i] = before ? inflate + at : at - inflate;
                }
            }

            // How far the pulse from the last beat has run along the strands.
            double beat = (time - lastBeat((long) Math.floor(time))) * BEAT_RUNS;
            // The blow's ring of colour fades as the dent does.
            float glowAt = since >= 0f && since < DENT_TICKS ? 1f - since / DENT_TICKS : 0f;

            for (int i = 0; i < n; i++) {
                if (field.open[i]) continue;
                int x = i % w;
                int y = i / w;
                int texture = s.kind[i] == BLOTCH || s.kind[i] == RIM ? DARKER
                        : s.kind[i] == CREASED ? DARKEST
                        : s.kind[i] == PALE_RIM || s.kind[i] == STRAND ? DIMMER : BASE;
                int glow = 0;
                float shade = 1f;
                // A scar paints pale, fading in with the scar.
                if (field.scar[i] > 0f) {
                    texture = DIMMER;
                    shade = 0.6f + 0.4f * field.scar[i];
                }
                if (s.strandAt[i] >= 0) {
                    double d = beat - s.strandAt[i];
                    // d counts cells behind the pulse front. The first 2 are LIGHTEST and the rest
                    // up to BEAT_LONG are RAWER, with glow falling from 15: at d = 3 it is max(6,
                    // 7) = 7.
                    if (d >= 0 && d < BEAT_LONG) {
                        // Just reached by the pulse: bright, then dimming behind it.
                        texture = d < 2.0 ? LIGHTEST : RAWER;
                        glow = Math.max(STRAND_LIGHT, (int) (15.0 * (1.0 - d / BEAT_LONG)));
                    } else {
                        glow = STRAND_LIGHT;
                    }
                }
                // A ring of colour travels out from where the blow struck.
                if (glowAt > 0f && texture <= DARKEST) {
                    // The hashed jitter of up to 0.9 cells either way breaks up the ring's edge.
                    float d = Math.abs((float) Math.hypot(x + 0.5f - flesh.dentU(), y + 0.5f - flesh.dentV())
                            + (Membrane.rnd(x, y, s.salt + 81) - 0.5f) * 1.8f - RING_RUNS * since);
                    texture = d < 1.1f && glowAt > 0.4f ? RAWER : d < 2.6f ? DIMMER : texture;
                }
                boolean aside = field.lip[i] > 0.3f && field.knit[i] <= 0f;
                if (field.knit[i] > 0f) {
                    texture = field.knit[i] < 0.6f ? LIGHTEST : field.knit[i] < 0.85f ? RAWER : DIMMER;
                    glow = Math.max(glow, field.knit[i] < 0.85f ? KNIT_LIGHT : STRAND_LIGHT);
                } else if (field.lip[i] > 0.75f) {
                    // Raw near where it opened.
                    texture = field.raw[i] > 0.5f ? LIGHTEST : RAWER;
                    glow = Math.max(glow, Math.max(LIP_LIGHT, Math.round(15f * field.raw[i])));
                } else if (aside) {
                    texture = field.raw[i] > 0.5f ? RAWER : DIMMER;
                    glow = Math.max(glow, Math.round(12f * field.raw[i]));
                } else if (field.lip[i] > 0.08f && texture <= DARKEST) {
                    // A faint lip goes pale.
                    texture = DIMMER;
                    shade = 0.8f;
                }

                // Relief shading from the slope to the neighbouring cells.
                float here = s.out[i];
                float north = y > 0 && flesh.in(x, y - 1) ? s.out[i - w] : here;
                float south = y < h - 1 && flesh.in(x, y + 1) ? s.out[i + w] : here;
                float east = flesh.in(x + inX, y) ? s.out[i + inX] : here;
                float west = flesh.in(x - inX, y) ? s.out[i - inX] : here;
                float slope = EMBOSS * (north - south + EMBOSS_ASIDE * (east - west));
                // Lips get a narrower clamp so the shading doesn't break up their glow.
                shade *= aside ? Mth.clamp(1f + slope / 2f, 0.85f, 1.2f)
                        : Mth.clamp(1f + slope, 0.5f, 1.5f);

                // Glowing cells raise the block light, up to full bright.
                int packed = light[(i % w / 16) + (i / w / 16) * s.wide];
                // 0x00F000F0 is LightTexture's packed block 15 and sky 15. Below that, only the
                // block light is raised and the sky light is kept.
                if (glow >= 15) packed = 0x00F000F0;
                else if (glow > LightTexture.block(packed)) {
                    packed = LightTexture.pack(glow, LightTexture.sky(packed));
                }
                // Every cell goes into exactly one of the two passes: full-bright cells into the
                // pass with the fog pushed back, the rest into the normal pass.
                if ((packed == 0x00F000F0) == full) {
                    slab(i, x, y, w, h, texture, shade, packed);
                }
            }
        }

        /**
         * One cell as a slab between its back and front face, textured with a single texel of
         * its sprite. Each block's cells mirror and transpose the sprite by a per-block hash so
         * the repeat doesn't show. In the stepped look, side faces fill the steps to the
         * neighbours and close off open or missing ones.
         */
        void slab(int i, int x, int y, int w, int h, int texture, float shade, int light) {
            // Bit 1 mirrors across, bit 2 mirrors up and down, and bit 4 transposes, giving eight
            // orientations per block.
            int orient = Membrane.hash(x / 16, y / 16, (int) s.flesh.seed);
            int px = x % 16;                 // 0..15: the texel within the block
            int py = y % 16;
            if ((orient & 1) != 0) px = 15 - px;   // mirror across
            if ((orient & 2) != 0) py = 15 - py;
            if ((orient & 4) != 0) {        // transpose
                int t = px; px = py; py = t;
            }
            TextureAtlasSprite sprite = sprites[texture];
            // The texel's centre is sampled so the UV stays inside that one texel; atlas v is
            // flipped.
            float su = sprite.getU((px + 0.5f) / 16f);
            float sv = sprite.getV(1 - (py + 0.5f) / 16f);
            float lo = s.lo[i];
            float hi = s.hi[i];
            quad(x, y, hi, x + 1, y, hi, x + 1, y + 1, hi, x, y + 1, hi, 0, su, sv, shade, light);
            quad(x, y, lo, x, y + 1, lo, x + 1, y + 1, lo, x + 1, y, lo, 1, su, sv, shade, light);
            for (int f = 2; f < 6 && s.stepped; f++) {
                int nx = f == 2 ? x + 1 : f == 3 ? x - 1 : x;
                int ny = f == 4 ? y + 1 : f == 5 ? y - 1 : y;
                // At the grid's edge or beside an open cell the whole side, lo to hi, is closed.
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || Float.isNaN(s.lo[nx + ny * w])) {
                    side(f, x, y, lo, hi, su, sv, shade, light);
                    continue;
                }
                float nlo = s.lo[nx + ny * w];
                float nhi = s.hi[nx + ny * w];
                // A step toward a neighbour whose back face lies further out is filled. With lo
                // -0.5 and the neighbour's lo -0.2, the side runs -0.5..-0.2. Differences up to
                // 0.02 are ignored.
                if (nlo - lo > 0.02f) side(f, x, y, lo, Math.min(hi, nlo), su, sv, shade, light);
                if (hi - nhi > 0.02f) side(f, x, y, Math.max(lo, nhi), hi, su, sv, shade, light);
            }
        }

        void side(int f, int x, int y, float lo, float hi, float su, float sv, float shade, int light) {
            switch (f) {
                case 2 -> quad(x + 1, y, lo, x + 1, y + 1, lo, x + 1, y + 1, hi, x + 1, y, hi, 2,
                        su, sv, shade, light);
                case 3 -> quad(x, y, lo, x, y, hi, x, y + 1, hi, x, y + 1, lo, 3,
                        su, sv, shade, light);
                case 4 -> quad(x, y + 1, lo, x, y + 1, hi, x + 1, y + 1, hi, x + 1, y + 1, lo, 4,
                        su, sv, shade, light);
                default -> quad(x, y, lo, x + 1, y, lo, x + 1, y, hi, x, y, hi, 5,
                        su, sv, shade, light);
            }
        }

        /** A quad in cell coordinates, every vertex at a cell corner. */
        void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                  float x2, float y2, float z2, float x3, float y3, float z3, int side,
                  float texU, float texV, float tone, int light) {
            int c = Math.min(255, Math.round(255f * shade[side] * tone));
            int colour = 0xFF000000 | (c << 16) | (c << 8) | c;
            // nx is the normal across the plane (t) and nz the one along it; they swap into world
            // x and z to match vertex's mapping.
            float nx = side == 0 ? 1 : side == 1 ? -1 : 0;
            float ny = side == 4 ? 1 : side == 5 ? -1 : 0;
            float nz = side == 2 ? 1 : side == 3 ? -1 : 0;
            // Wound so the face is front-facing whichever axis the membrane runs along.
            if (s.alongX) {
                vertex(x0, y0, z0, colour, texU, texV, light, nz, ny, nx);
                vertex(x1, y1, z1, colour, texU, texV, light, nz, ny, nx);
                vertex(x2, y2, z2, colour, texU, texV, light, nz, ny, nx);
                vertex(x3, y3, z3, colour, texU, texV, light, nz, ny, nx);
            } else {
                vertex(x3, y3, z3, colour, texU, texV, light, nx, ny, nz);
                vertex(x2, y2, z2, colour, texU, texV, light, nx, ny, nz);
                vertex(x1, y1, z1, colour, texU, texV, light, nx, ny, nz);
                vertex(x0, y0, z0, colour, texU, texV, light, nx, ny, nz);
            }
        }

        /** Coordinates in cells as (along, up, t): the membrane's plane is at t = 0. */
        void vertex(float along, float up, float t, int colour, float texU, float texV,
                    int light, float nx, float ny, float nz) {
            double wx;
            double wz;
            // t is in cells, 16 to a block, and t = 0 is the block's middle. For example, t = 2.1
            // gives depth 0.63125.
            double depth = 0.5 + t / 16f;
            if (s.alongX) {
                wx = s.corner.getX() + along / 16f;
                wz = s.corner.getZ() + depth;
            } else {
                wx = s.corner.getX() + depth;
                wz = s.corner.getZ() + along / 16f;
            }
            out.addVertex(m, (float) (wx - cam.x), (float) (s.corner.getY() + up / 16f - cam.y),
                            (float) (wz - cam.z))
                    .setColor(colour)
                    .setUv(texU, texV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx, ny, nz);
        }
    }
}
