package tremor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.client.Subject;
import tremor.client.depth.DepthClient;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthFilm;
import tremor.core.depth.DepthLook;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthShelter;
import tremor.core.depth.DepthUnseen;
import tremor.core.depth.DepthWall;
import tremor.core.depth.Tumble;
import tremor.network.TremorDepthPayload;

/**
 * Draws the depth creature's body as block copies in the level render pass, together with its maw, eyes,
 * tail and the route with its lanterns.
 */
public final class DepthRenderer {
    /** Within this distance of the camera every copy is drawn smooth and with all its faces. */
    private static final double THICK = 6.0;

    private static final double EATEN_TICKS = 100.0;

    private static final double DARK_BELOW = 5.0;

    /** The facing a block must turn toward the camera by to be shown. */
    private static final double VIEW_COS = Math.cos(Math.toRadians(68.0));

    /** The body's slices, built once in the background. */
    private static CompletableFuture<int[][][]> building;

    private static int[][][] slices;

    private static ClientLevel bakedFor;

    /** Reused by every block query. */
    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /**
     * Per-frame state, stowed in fields so the many helpers share it without threading it through
     * every call.
     */
    private static ClientLevel level;

    static double camX;
    static double camY;
    static double camZ;

    /**
     * The camera in body coordinates: cu pairs with slice index i, cv with row j, cw with column
     * k.
     */
    static double cu;
    static double cv;
    static double cw;

    /**
     * The watched eye in the world, for the beam test.
     */
    static double eyeX;
    static double eyeY;
    static double eyeZ;

    /**
     * The watched eye in body coordinates, for the funnel's target.
     */
    static double su;
    static double sv;
    static double sw;

    /**
     * Copies drawn this frame, reported to RenderStats with the vertex count.
     */
    private static int copies;

    private static int vertices;

    private static List<VertexList> pool;

    /** The six neighbours of a block, as body-cell offsets, indexed by face. */
    private static final int[][] STEP = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}
    };

    /** The body's frame this frame. */
    private static DepthChase.Pose pose;

    private static int slideAxis;

    /** Game ticks of animation. */
    private static long tick;

    private DepthRenderer() {}

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = DepthClient.time(partialTick);
        // The negated test is also true for NaN. funnelAt is cleared so the next funnel() treats
        // the frame as a jump.
        if (!(t >= 0)) {
            funnelAt = Double.NaN;
            return;
        }
        if (slices == null) {
            // Slices are built once off the render thread. Frames are skipped until the build is
            // done, so join() does not wait.
            if (building == null) building = CompletableFuture.supplyAsync(DepthBody::build);
            if (!building.isDone()) return;
            slices = building.join();
        }
        long start = System.nanoTime();
        level = Minecraft.getInstance().level;
        bake(level);

        TremorDepthPayload s = DepthClient.state();
        // With tunnels set, nothing is drawn unless the hunt is on.
        if (s.tunnels() >= 0 && !DepthClient.hunt().on()) return;

        Vec3 cam = event.getCamera().getPosition();
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        // pose must be set before view(), turned(), world() and every light query, all of which
        // read it.
        pose = DepthClient.pose(t, partialTick);
        DepthClient.bend(pose, t);
        double[] bendV = DepthClient.bendV();
        double[] bendW = DepthClient.bendW();

        double[] camera = pose.body(camX, camY, camZ);
        cu = camera[0];
        cv = camera[1];
        cw = camera[2];

        // reach() also sets fadeFrom, so it has to run before the copy below is taken.
        double vis = reach(t);
        // This frame's fade origin.
        double fadeFrom = DepthRenderer.fadeFrom;
        Vector3f lookWorld = event.getCamera().getLookVector();
        // The same sight in the model's own frame.
        Vector3f look = new Vector3f(
                (float) dot(lookWorld, pose.f()),
                (float) dot(lookWorld, pose.up()),
                (float) dot(lookWorld, pose.side()));

        // The funnel follows the watched player's eyes; when that is the camera itself, the camera's.
        Minecraft mc = Minecraft.getInstance();
        Player who = Subject.of(mc);
        // The funnel follows the camera when nobody is watched, or when the watched player is the
        // camera entity in first person with no film camera.
        boolean own = who == null
                || who == mc.getCameraEntity()
                        && mc.options.getCameraType().isFirstPerson()
                        && DepthFilm.camera == null;
        Vec3 eye = own ? cam : who.getEyePosition(partialTick);
        Vector3f seeLook = own ? lookWorld : who.getViewVector(partialTick).toVector3f();
        eyeX = eye.x;
        eyeY = eye.y;
        eyeZ = eye.z;
        double[] seer = pose.body(eyeX, eyeY, eyeZ);
        su = seer[0];
        sv = seer[1];
        sw = seer[2];
        double[] f = pose.f();
        // The world axis closest to the body's forward, with ties going to x, then z. light()
        // blends block light along it.
        slideAxis = Math.abs(f[0]) >= Math.abs(f[1]) && Math.abs(f[0]) >= Math.abs(f[2])
                ? 0
                : Math.abs(f[2]) >= Math.abs(f[1]) ? 2 : 1;

        // The side planes are turned into the model's frame, so this needs pose and must come
        // before any unseen() test.
        view(event.getProjectionMatrix(), event.getModelViewMatrix());
        pool = DeformationRenderer.chaosPool(level);
        // When the film clock is set, it replaces game time, so skins switch on the film's clock.
        tick = DepthFilm.clock >= 0 ? DepthFilm.clock : level.getGameTime();
        copies = 0;
        vertices = 0;

        // The pop counter compares against the last frame only while the view has barely moved.
        now = t;
        // Reset on a time jump over half a second, a camera move over 0.4 blocks summed across the
        // axes, or a turn of more than 14 degrees. The dot product of the two unit look vectors is
        // the cosine of the turn.
        if (Math.abs(t - popT) > 0.5
                || Math.abs(camX - popX) + Math.abs(camY - popY) + Math.abs(camZ - popZ) > 0.4
                || lookWorld.x() * popLookX + lookWorld.y() * popLookY + lookWorld.z() * popLookZ
                        < Math.cos(Math.toRadians(14.0))) {
            lastAll.clear();
            lastSeen.clear();
        }
        // Switching the counter off forgets what it had seen.
        if (countPops && !DepthFilm.pops) {
            lastAll.clear();
            lastSeen.clear();
        }
        countPops = DepthFilm.pops;
        popT = t;
        popLookX = lookWorld.x();
        popLookY = lookWorld.y();
        popLookZ = lookWorld.z();
        popX = camX;
        popY = camY;
        popZ = camZ;
        // Both caches hold values valid for this frame only: light read from the world now, and
        // dents that depend on the funnel's place and the noise time.
        lightCache.clear();
        dents.clear();
        // Must follow the camera update, since the box is centred on the camera, and come before
        // the first light query. It also latches asBefore and the film light for the whole frame.
        boxLight();

        funnel(t, seeLook);

        long mark = part("prepare", start);
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        Turned out = turned(buffers.getBuffer(RenderType.solid()));
        boolean shrinking = false;

        // While the lunge rises the maw never narrows again.
        double mawOpen = maw(partialTick);
        // While a lunge runs (lungeMaw >= 0) the width only grows; otherwise it follows the
        // current opening.
        mawWidest = DepthClient.lungeMaw(partialTick) >= 0.0 ? Math.max(mawWidest, mawOpen) : mawOpen;
        double hole = mawWidest;

        double vis2 = vis * vis;
        double thick2 = THICK * THICK;

        double reach = DepthEyes.reach();
        // Slices run from 0 to 799, and only those within reach of the camera along the body are
        // visited.
        int from = Math.max(0, (int) Math.floor(cu - vis));
        int to = Math.min(799, (int) Math.ceil(cu + vis));
        for (int i = from; i <= to; i++) {
            // x is the cell centre's offset from the camera along the body, with the sign flipped:
            // cu = 10.2 and i = 10 give x = -0.3.
            double x = cu - i - 0.5;
            double sy = bendV[i];
            double sz = bendW[i];
            // Bend steps to the neighbouring slices, zero at the body's two ends where there is no
            // neighbour.
            double westV = i + 1 < 800 ? bendV[i + 1] - sy : 0;
            double westW = i + 1 < 800 ? bendW[i + 1] - sz : 0;
            double eastV = i > 0 ? bendV[i - 1] - sy : 0;
            double eastW = i > 0 ? bendW[i - 1] - sz : 0;
            double shearMost = Math.max(Math.max(Math.abs(westV), Math.abs(westW)), Math.max(Math.abs(eastV), Math.abs(eastW)));
            boolean sheared = shearMost > 0.02;
            int[][] slice = slices[i];
            boolean nearFunnel = funnelOpen > 0.0 && Math.abs(i + 0.5 - funnelU) < reach;
            // The rows of this slice that can lie within reach.
            double rows = Math.sqrt(Math.max(0, Math.max(vis2, thick2) - x * x)) + 0.01;
            double row = cv - sy - 0.5;
            // While asBefore is set, every row is visited.
            int firstRow = asBefore ? Integer.MIN_VALUE : (int) Math.ceil(row - rows);
            int lastRow = asBefore ? Integer.MAX_VALUE : (int) Math.floor(row + rows);
            // Layer 0 cells have per-cell data in slice[2], indexed alongside them. Layer 1 cells
            // have none and are drawn as plain copies.
            for (int layer = 0; layer < 2; layer++) {
                int[] cells = slice[layer];

                // Cells in each layer are ordered by row, which the early break on lastRow relies
                // on.
                for (int n = DepthBody.firstRow(cells, firstRow); n < cells.length; n++) {
                    int p = cells[n];
                    int j = DepthBody.j(p);
                    int k = DepthBody.k(p);
                    if (j > lastRow) break;
                    double y = j + 0.5 - cv + sy;
                    double z = k + 0.5 - cw + sz;
                    double d2 = x * x + y * y + z * z;
                    if (d2 > vis2) continue;

                    double d = Math.sqrt(d2);
                    // Blocks well behind the view are not built.
                    double ahead = x * look.x() + y * look.y() + z * look.z();
                    // Kept within a 68 degree cone around the look, widened by two blocks. At d =
                    // 10 a block needs ahead >= 10 * 0.375 - 2 = 1.75.
                    if (ahead < d * VIEW_COS - 2.0) continue;

                    // The fade to nothing at the edge of reach, varied per block.
                    if (d > fadeFrom) {
                        // in falls from 1 at fadeFrom to 0 at vis. The per-block exponent 2^(2u -
                        // 1) lies in [0.5, 2), so the edge breaks up unevenly: in = 0.5 with
                        // exponent 2 gives 0.25, smoothed to 0.156.
                        double in = (vis - d) / Math.max(1e-6, vis - fadeFrom);
                        out.shrink(x, y, z, smooth(Math.pow(
                                in, Math.pow(2.0, 2.0 * DepthLook.unit(i, j, k, 41) - 1.0))));
                        shrinking = true;
                    } else if (shrinking) {
                        out.shrink(0, 0, 0, 1);
                        shrinking = false;
                    }

                    // Frustum culling is skipped for copies the pop counter may still record
                    // (nearer than POP_KEPT while counting), so culling never shows up as a pop.
                    // It is also skipped near the funnel and while asBefore is set.
                    if (layer == 0 && !nearFunnel && (d >= POP_KEPT || !countPops)
                            && !asBefore) {
                        int sm = slice[2][n];
                        if (DepthUnseen.outside(
                                sides,
                                x,
                                y,
                                z,
                                // Room for everything that may move the block and what hangs below it.
                                1.4
                                        + Math.abs(DepthBody.shift(sm))
                                        + 0.36
                                        + DepthBody.drop(sm)
                                        + shearMost
                                        + 1.15)) {
                            continue;
                        }
                    }

                    // The first 12 slices are cut away inside the maw's rim, pulled 0.3 inward.
                    if (hole > 0 && i < 12 && inMaw(j + 0.5, k + 0.5, hole, -0.3)) continue;

                    double dim = 1.0;
                    if (layer == 1) {
                        if (nearFunnel && !(dentOf(i, j, k) < 0.3)) continue;
                        if (d2 < thick2) {
                            emitSmooth(out, skin(i, j, k), x - 0.5, y - 0.5, z - 0.5, 0, 1.0);
                        } else {
                            // Faces are bits 0..5 in STEP order and a set bit hides that face, so
                            // ~open & 0x3f hides every face that is not open. Far interior copies
                            // take flat light at 60 percent.
                            emitFlat(out, skin(i, j, k), x - 0.5, y - 0.5, z - 0.5, ~DepthBody.open(p) & 0x3f, dim * 0.6);
                        }
                        continue;
                    }

                    double sArc = Math.atan2(j + 0.5, k + 0.5) * 142.0;
                    dim *= DepthLook.mottle(i + 0.5, sArc);

                    // How far the funnel pulls this block in.
                    double dent = nearFunnel ? dentOf(i, j, k) : 0.0;

                    int sm = slice[2][n];
                    int face = DepthBody.face(sm);
                    int[] e = STEP[face];

                    // The block moves along its face direction. x runs against i, hence the minus
                    // on e[0] below.
                    double move = DepthBody.shift(sm) + DepthLook.breath(i + 0.5, sArc, t) - dent;
                    if (!DepthBody.drawn(sm)) {
                        move -= DepthBody.shift(sm); // keep only the breath and the dent
                        int hidden = d2 < thick2 ? 0 : ~DepthBody.open(p) & 0x3f;
                        emitSmooth(out, skin(i, j, k), x - 0.5 - e[0] * move, y - 0.5 + e[1] * move, z - 0.5 + e[2] * move, hidden, dim);
                        continue;
                    }

                    // The deepest dent among the side neighbours.
                    double deepest = dent;
                    if (nearFunnel) {
                        for (int[] a : STEP) {
                            // Skips the block's own face and its opposite, leaving the four side
                            // neighbours.
                            if (a == e || a[0] == -e[0] && a[1] == -e[1] && a[2] == -e[2]) continue;
                            deepest = Math.max(deepest, dentOf(i + a[0], j + a[1], k + a[2]));
                        }
                    }
                    boolean dented = Math.abs(dent) > 0.02 || deepest > dent + 0.02;
                    // A far, undented block uses its precomputed hidden faces. Otherwise only the
                    // face opposite its outward face is hidden, since face ^ 1 pairs 0/1, 2/3 and
                    // 4/5.
                    int hidden = !(d2 < thick2) && !dented ? DepthBody.hidden(sm) : 1 << (face ^ 1);
                    // Where a neighbouring slice is bent away, the side facing it is opened and the drop deepened.
                    int shear = 0;
                    double sink = 0.0;
                    // Only faces along j and k (STEP 0 to 3) lean against a bent neighbour slice.
                    // 0x10 and 0x20 are the +i and -i faces, opened toward a slice that bends away
                    // by more than 0.02.
                    if (sheared && face < 4) {
                        double west = face < 2 ? e[1] * westV : e[2] * westW;
                        double east = face < 2 ? e[1] * eastV : e[2] * eastW;
                        if (west < -0.02) {
                            shear |= 0x10;
                            sink = -west;
                        }
                        if (east < -0.02) {
                            shear |= 0x20;
                            sink = Math.max(sink, -east);
                        }
                        hidden &= ~shear;
                    }
                    double ox = x - 0.5 - e[0] * move;
                    double oy = y - 0.5 + e[1] * move;
                    double oz = z - 0.5 + e[2] * move;
                    emitSmooth(out, skin(i, j, k), ox, oy, oz, hidden, dim * fade(dent));

                    boolean counted = d < POP_KEPT;
                    // Seen means within 24 blocks and within 52 degrees of the look.
                    boolean seen = d < POP_SEEN && ahead >= d * POP_COS;
                    if (counted) note(i, j, k, 0, seen);

                    // The copies hanging below a lowered block, down to the depth it dropped.
                    int sides = DepthBody.lowerSides(sm) | shear;
                    // The extra 0.15 rounds a nearly whole drop up to another copy: a drop of 1.9
                    // gives ceil(2.05) = 3 copies.
                    double drop = DepthBody.drop(sm) + sink + 0.15;
                    if (dented) {
                        drop += deepest - dent;
                        // A dented block hangs copies that show the four side faces, all but the
                        // pair along its own face axis.
                        sides = 0x3f & ~(3 << (face & ~1));
                    }
                    if (sides == 0) continue;

                    // Hanging copies hide every face not listed as an open side.
                    int below = 0x3f & ~sides;
                    int steps = (int) Math.ceil(drop);
                    boolean near = dented;
                    for (int m = 1; m <= steps; m++) {
                        // The k + 31 * m offset gives each hanging copy its own mesh choice.
                        VertexList mesh = skin(i, j, k + 31 * m);
                        double cx = ox + e[0] * m;
                        double cy = oy - e[1] * m;
                        double cz = oz - e[2] * m;
                        // Only the copies within the real drop count as seen; the one added by the
                        // 0.15 padding does not.
                        if (counted) note(i, j, k, m, seen && m < drop - 0.15);
                        // Dented columns are corner-lit and fade with depth. Plain columns take
                        // the block light where they stand.
                        if (near) {
                            emitSmooth(out, mesh, cx, cy, cz, below, dim * fade(dent + m));
                        } else {
                            emit(out, mesh, cx, cy, cz, below, 0, dim);
                        }
                    }
                }
            }
        }
        // The last block of the loop may have left a shrink set, and everything drawn after must
        // be full size.
        out.shrink(0, 0, 0, 1);
        mark = part("skin", mark);

        DepthEyes.solid(out, t);
        mark = part("eye blocks", mark);

        // The maw is built only while the camera is within reach plus 20 blocks of the body
        // frame's origin.
        if (hole > 0 && cu * cu + cv * cv + cw * cw < (vis + 20.0) * (vis + 20.0)) {
            mawInside(out, hole, true);
            maelstrom(out, hole, DepthClient.chaseTime(partialTick));
            if (DepthClient.lungeMaw(partialTick) >= 0) {
                // The rising teeth are drawn in their own batch, under their own fog.
                buffers.endBatch(RenderType.solid());
                // The batch has just ended, so a new writer is taken for the teeth.
                out = turned(buffers.getBuffer(RenderType.solid()));
                // The teeth sit on the current rim, but their ring count follows the widest
                // opening.
                teeth(out, mawOpen, hole, t);
                risingTeeth(buffers, DepthClient.fog());
            } else teeth(out, mawOpen, hole, t);
        }
        mark = part("maw", mark);

        DepthTailRenderer.draw(buffers, t, cam, lookWorld, pose);
        mark = part("tail", mark);

        buffers.endBatch(RenderType.solid());
        mark = part("upload and draw", mark);
        DepthEyes.texels(t);
        mark = part("eye texels", mark);
        countPops();
        mark = part("pop counter", mark);

        route(event.getCamera(), t, partialTick);
        part("route", mark);
        RenderStats.record(System.nanoTime() - start, copies, vertices);
    }

    /**
     * Charges the span since {@code since} to the named part of this frame, and returns the time
     * now.
     */
    private static long part(String name, long since) {
        long now = System.nanoTime();
        RenderStats.part(name, now - since);
        return now;
    }

    static final ResourceLocation GLOW = tex("glow");

    private static final float WARM_R = 1.0f, WARM_G = 0.68f, WARM_B = 0.36f;

    /** Seconds the route takes to fade in. */
    private static final double ROUTE_FADE = 3.0;

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("tremor", "textures/entity/depth/" + name + ".png");
    }

    /** Hermite smoothing over [0,1]. */
    static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /** Where the drawing begins to fade out this frame. */
    static double fadeFrom = Double.POSITIVE_INFINITY;

    /** The width of the fade at the edge of reach. */
    private static final double FADE = 16.0;

    /** Seconds the reach takes to grow from the fog to the creature's reach. */
    private static final double REACH_EASE = 3.0;

    /** A camera that has moved this far since the last frame has jumped. */
    private static final double JUMP = 20.0;

    private static double reachEase;
    private static double reachT = Double.NaN;
    private static double reachU, reachV, reachW;

    /** The reach this frame was drawn at. */
    static double reach;

    private static final double LINE_LIGHTS = 14.0;

    /** How far the line sags in the middle, as a fraction of its length. */
    private static final double SAG = 0.035;

    private static final double LAMP_FADE = 6.0;

    private static double reach(double t) {
        double far = DepthClient.creatureReach();
        double sight = DepthClient.fog();
        boolean cut = Double.isNaN(reachT)
                || Math.abs(t - reachT) > 0.5
                || Math.abs(cu - reachU) + Math.abs(cv - reachV) + Math.abs(cw - reachW) > JUMP;
        // After a jump, or before 36 seconds, the reach starts again from the fog.
        reachEase = cut || t < 36.0 ? 0.0 : Math.min(1.0, reachEase + (t - reachT) / REACH_EASE);
        reachT = t;
        reachU = cu;
        reachV = cv;
        reachW = cw;
        if (far < sight) {
            fadeFrom = Math.max(0, far - FADE);
            return reach = far;
        }
        if (!DepthClient.packFog()) {
            fadeFrom = Double.POSITIVE_INFINITY;
            return reach = far;
        }
        reach = sight + (far - sight) * smooth(reachEase);
        fadeFrom = Math.max(sight, reach - FADE);
        return reach;
    }

    private static void route(Camera camera, double t, float partialTick) {
        DepthRoute r = DepthClient.route();
        // The route appears 77 seconds in and fades in over ROUTE_FADE.
        if (r == null || t < 77.0 || !DepthClient.routeShown()) return;
        if (DepthClient.state().tunnels() >= 0) return;
        double show = smooth((t - 77.0) / ROUTE_FADE);

        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
        // Pending geometry is drawn first, so the fog changes below touch only the shelters.
        buffers.endBatch();
        double vis = DepthClient.fog();
        for (int i = 1; i <= 7; i++) {
            double left1 = DepthClient.shelterLeft(i, partialTick);
            if (left1 <= 0) continue;
            double[] lamp = lineEnd(r, i);
            // Lanterns drop with the square of what has gone: left1 = 0.5 gives a fall of 1.5
            // blocks.
            double fall = 6.0 * (1.0 - left1) * (1.0 - left1);
            lantern(lamp[0], lamp[1] - fall, lamp[2], buffers);
            if (i == 1) firstShelter(r, fall, vis, buffers);
        }
        // The shelters fade in over a band around the fog distance.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // With show at 0 the fog starts at 0 and ends at 0.5, hiding the shelters. At show 1 it
        // spans six blocks on either side of the fog distance.
        RenderSystem.setShaderFogStart((float) ((vis - 6.0) * show));
        RenderSystem.setShaderFogEnd((float) ((vis + 6.0) * show + 0.5));
        buffers.endBatch();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        buffers.endBatch();

        line(r, t, show, buffers, left, up, DepthClient.eatenTo(partialTick));

        // The rope and its lanterns use the normal fog, scaled by show.
        RenderSystem.setShaderFogStart((float) (fogStart * show));
        RenderSystem.setShaderFogEnd((float) (fogEnd * show + 0.5));
        buffers.endBatch();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    private static final BlockState LANTERN = Blocks.LANTERN
            .defaultBlockState()
            .setValue(LanternBlock.HANGING, true);

    private static final double WALL_LANTERN = 2.0;

    // The line's tie points and the first shelter's layout, kept until the route or the seed changes.
    private static DepthRoute fixedFor;
    private static long fixedSeed;
    private static double[][] ties;
    private static List<int[]> firstCluster;
    private static int[] firstRope;

    /** Over this distance past the fog the rising teeth fade out. */
    private static final double TEETH_FADE = 18.0;

    /** How far around the first shelter its blocks are redrawn. */
    private static final int FIRST_REACH = 9;

    /** A point {@code f} of the way along leg {@code leg}, sagging and swaying with time. */
    private static void linePoint(DepthRoute r, int leg, double f, double t, double[] into) {
        double[] a = lineEnd(r, leg);
        double[] b = lineEnd(r, leg + 1);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero at both ends, one in the middle.
        double hold = 4.0 * f * (1.0 - f);
        double sway = hold * (0.55 * Math.sin(2 * Math.PI * t / 9.0 + leg * 1.7 - f * 3.0)
                + 0.25 * Math.sin(2 * Math.PI * t / 5.3 + leg - f * 7.0));
        double bob = hold * 0.25 * Math.sin(2 * Math.PI * t / 7.1 + leg * 0.9 - f * 4.0);
        // Guarded so a vertical leg does not divide by zero. (sx, sz) is the horizontal unit
        // normal to the leg, along which it sways.
        double flat = Math.max(1e-6, Math.hypot(dx, dz));
        double sx = -dz / flat, sz = dx / flat;
        into[0] = a[0] + dx * f + sx * sway;
        // The sag is SAG of the leg's length at the middle, so a 20 block leg sags 0.7 blocks.
        into[1] = a[1] + dy * f - SAG * len * hold + bob;
        into[2] = a[2] + dz * f + sz * sway;
    }

    private static void fixed(DepthRoute r) {
        long seed = DepthClient.state().seed();
        // Cached by route identity and seed, so a new route object rebuilds even with equal
        // contents.
        if (fixedFor == r && fixedSeed == seed) return;
        double[][] to = new double[r.count()][];
        for (int i = 0; i < to.length; i++) to[i] = tie(r, i);
        ties = to;
        double ax = r.x(2) - r.x(0);
        // Shelter 1's layout is oriented by the direction from route point 0 to point 2.
        double az = r.z(2) - r.z(0);
        firstCluster = DepthShelter.cluster(seed, 1, ax, az);
        firstRope = DepthShelter.rope(seed, 1, ax, az);
        fixedFor = r;
        fixedSeed = seed;
    }

    private static double[] lineEnd(DepthRoute r, int i) {
        fixed(r);
        return ties[i];
    }

    /** Where the line is tied at route point {@code i}: the start, beside the hole, or on a shelter's chain. */
    private static double[] tie(DepthRoute r, int i) {
        if (i == 0) return new double[] {r.x(i), r.y(i), r.z(i)};
        if (i == r.hole()) {
            int[] n = DepthWall.facing(r);
            return new double[] {
                Math.floor(r.x(i)) + 0.5 - n[0] * 0.62 - n[1] * 2.0,
                Math.floor(r.y(i)) + 0.5,
                Math.floor(r.z(i)) + 0.5 - n[1] * 0.62 + n[0] * 2.0
            };
        }
        // A shelter's chain is oriented by the direction from the previous point to the next, so i
        // needs a neighbour on both sides.
        int[] c = DepthShelter.chain(DepthClient.state().seed(), i, r.x(i + 1) - r.x(i - 1), r.z(i + 1) - r.z(i - 1));
        return new double[] {
            Math.floor(r.x(i)) + c[0] + 0.5, Math.floor(r.y(i)) + c[1], Math.floor(r.z(i)) + c[2] + 0.5
        };
    }

    /** The rope between the shelters and the lanterns along it, left out where it has been eaten. */
    private static void line(
            DepthRoute r,
            double t,
            double show,
            MultiBufferSource.BufferSource buffers,
            Vector3f left,
            Vector3f up,
            double eaten) {
        double reach = DepthClient.ropeReach();
        double reach2 = reach * reach;
        VertexConsumer rope = buffers.getBuffer(RenderType.lines());
        int ropeColour = FastColor.ARGB32.colorFromFloat((float) (0.5 * show), 0.5f, 0.47f, 0.4f);
        double[] p = new double[3];
        double[] q = new double[3];
        // Legs start at point 1, so nothing is strung from the start point to the first shelter.
        for (int leg = 1; leg + 1 < r.count(); leg++) {
            double len = r.s(leg + 1) - r.s(leg);
            // Segments about a block long.
            int steps = (int) Math.ceil(len);
            linePoint(r, leg, 0.0, t, p);
            for (int n = 1; n <= steps; n++) {
                double f = (double) n / steps;
                linePoint(r, leg, f, t, q);
                double along = r.s(leg) + len * f;
                double px = p[0] - camX, py = p[1] - camY, pz = p[2] - camZ;
                // A segment is drawn only when its start lies past the eaten length and within
                // rope reach of the camera. Vertices are relative to the camera.
                if (along - len / steps >= eaten && px * px + py * py + pz * pz < reach2) {
                    // The lines type takes the segment direction as its normal.
                    float nx = (float) (q[0] - p[0]);
                    float ny = (float) (q[1] - p[1]);
                    float nz = (float) (q[2] - p[2]);
                    float nl = (float) Math.max(1e-6, Math.sqrt(nx * nx + ny * ny + nz * nz));
                    rope.addVertex((float) px, (float) py, (float) pz)
                            .setColor(ropeColour)
                            .setNormal(nx / nl, ny / nl, nz / nl);
                    rope.addVertex((float) (q[0] - camX), (float) (q[1] - camY), (float) (q[2] - camZ))
                            .setColor(ropeColour)
                            .setNormal(nx / nl, ny / nl, nz / nl);
                }
                // The swap reuses the two arrays.
                double[] swap = p;
                p = q;
                q = swap;
            }
        }
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart((float) (fogStart * show));
        RenderSystem.setShaderFogEnd((float) (fogEnd * show + 0.5));
        buffers.endBatch(RenderType.lines());
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        // A lantern every fourteen blocks, and one at the very end of the last leg.
        for (int leg = 1; leg + 1 < r.count(); leg++) {
            double len = r.s(leg + 1) - r.s(leg);
            boolean last = leg + 2 == r.count();
            // Lanterns go at 7, 21, 35 and so on along each leg, stopping a block short of its
            // end. On the last leg the next step past the end is pulled back to the end itself:
            // len 30 gives 7, 21 and 30.
            for (double d = 7.0; d < len - 1.0 || last && d < len + LINE_LIGHTS; d += LINE_LIGHTS) {
                // Changing d here also moves where the next step starts, which ends the loop.
                if (d >= len - 1.0) d = len;
                if (r.s(leg) + d < eaten) continue;
                linePoint(r, leg, d / len, t, p);
                double x = p[0] - camX, y = p[1] - camY, z = p[2] - camZ;
                if (x * x + y * y + z * z > reach2) continue;
                lantern(p[0], p[1], p[2], buffers);
            }
        }
    }

    /** Draws the pending solid batch fogged from {@code vis} out. */
    private static void risingTeeth(MultiBufferSource.BufferSource buffers, double vis) {
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart((float) vis);
        RenderSystem.setShaderFogEnd((float) (vis + TEETH_FADE));
        buffers.endBatch(RenderType.solid());
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    private static final RandomSource FIRST_RANDOM = RandomSource.create();

    private static void firstShelter(DepthRoute r, double fall, double vis, MultiBufferSource buffers) {
        int ox = (int) Math.floor(r.x(1));
        int oy = (int) Math.floor(r.y(1));
        int oz = (int) Math.floor(r.z(1));
        double dx = ox + 1 - camX, dy = oy + 1 - camY, dz = oz + 1 - camZ;
        // Skipped beyond the fog plus the lamp fade plus the redraw radius.
        if (dx * dx + dy * dy + dz * dz > (vis + LAMP_FADE + FIRST_REACH) * (vis + LAMP_FADE + FIRST_REACH)) return;

        fixed(r);
        for (int[] c : firstCluster) {
            lantern(ox + c[0] + 0.5, oy + c[1] - c[3] + 1 - fall, oz + c[2] + 0.5, buffers);
        }

        int[] rope = firstRope;
        VertexConsumer out = buffers.getBuffer(RenderType.cutout());
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        PoseStack pose = new PoseStack();
        // A 19 block cube of world blocks around the shelter is redrawn as cutout copies.
        for (int x = -FIRST_REACH; x <= FIRST_REACH; x++) {
            for (int z = -FIRST_REACH; z <= FIRST_REACH; z++) {
                for (int y = -FIRST_REACH; y <= FIRST_REACH; y++) {
                    // The rope's column below its top is left out.
                    if (x == rope[0] && z == rope[2] && y < rope[1]) continue;
                    pos.set(ox + x, oy + y, oz + z);
                    BlockState state = level.getBlockState(pos);
                    if (state.getRenderShape() != RenderShape.MODEL) continue;
                    pose.pushPose();
                    pose.translate(pos.getX() + 0.5 - camX, pos.getY() + 0.5 - camY, pos.getZ() + 0.5 - camZ);
                    // Just past the real face, so the terrain does not show through the seam.
                    pose.scale(1.004f, 1.004f, 1.004f);
                    pose.translate(-0.5, -0.5, -0.5);
                    dispatcher.renderBatched(state, pos, level, pose, out, true, FIRST_RANDOM);
                    pose.popPose();
                }
            }
        }
    }

    private static void lantern(double x, double y, double z, MultiBufferSource buffers) {
        PoseStack pose = new PoseStack();
        // The lantern's block is centred across the point, with its base 0.95 below it.
        pose.translate(x - camX - 0.5, y - camY - 0.95, z - camZ - 0.5);
        Minecraft.getInstance()
                .getBlockRenderer()
                .renderSingleBlock(
                        LANTERN,
                        pose,
                        buffers,
                        DepthQuietRenderer.lantern(x, y, z),
                        OverlayTexture.NO_OVERLAY);
    }

    /**
     * A camera-facing full-bright quad, its colour premultiplied by {@code a}.
     *
     * @param size side length, in blocks
     */
    static void billboard(
            VertexConsumer out,
            Vector3f left,
            Vector3f up,
            double x,
            double y,
            double z,
            double size,
            float r,
            float g,
            float b,
            float a) {
        float h = (float) size / 2;
        float lx = left.x() * h, ly = left.y() * h, lz = left.z() * h;
        float ux = up.x() * h, uy = up.y() * h, uz = up.z() * h;
        // Alpha stays at 1; a is applied to the colour instead.
        int colour = FastColor.ARGB32.colorFromFloat(1, r * a, g * a, b * a);
        float cx = (float) x, cy = (float) y, cz = (float) z;
        glowVertex(out, cx + lx + ux, cy + ly + uy, cz + lz + uz, colour, 0, 0);
        glowVertex(out, cx + lx - ux, cy + ly - uy, cz + lz - uz, colour, 0, 1);
        glowVertex(out, cx - lx - ux, cy - ly - uy, cz - lz - uz, colour, 1, 1);
        glowVertex(out, cx - lx + ux, cy - ly + uy, cz - lz + uz, colour, 1, 0);
    }

    private static void glowVertex(VertexConsumer out, float x, float y, float z, int colour, float u, float v) {
        // Full-bright, normal straight up.
        out.addVertex(x, y, z, colour, u, v, OverlayTexture.NO_OVERLAY, 15728880, 0, 1, 0);
    }

    private static double dot(Vector3f a, double[] b) {
        return a.x() * b[0] + a.y() * b[1] + a.z() * b[2];
    }

    /** A writer that turns every point into the model's frame on the way out. */
    static Turned turned(VertexConsumer to) {
        return new Turned().set(to, pose.f(), pose.up(), pose.side());
    }

    /** A point in the model's frame, relative to the camera, taken back to world coordinates. */
    private static double[] world(double x, double y, double z) {
        double[] f = pose.f(), up = pose.up(), side = pose.side();
        return new double[] {
            camX + x * f[0] + y * up[0] + z * side[0],
            camY + x * f[1] + y * up[1] + z * side[1],
            camZ + x * f[2] + y * up[2] + z * side[2]
        };
    }

    /** The view's side planes, turned into the model's frame. */
    private static final double[] sides = new double[8 * 2];

    private static final Matrix4f clip = new Matrix4f();

    private static final Vector4f plane = new Vector4f();

    private static final double INSIDE_MARGIN = 0.15;

    private static final double MAW_RADIUS = 12.0;

    private static final int MAW_DEEP = 12;

    private static final int TEETH_LIGHT = 8;

    /** Takes the four side planes of the frustum, normalised, into the model's frame. */
    private static void view(Matrix4f projection, Matrix4f modelView) {
        clip.set(projection).mul(modelView);
        double[] world = new double[16];
        // JOML's frustum planes 0 to 3 are the four sides; near and far are not used. They are
        // normalised so plane distances are in blocks.
        for (int n = 0; n < 4; n++) {
            clip.frustumPlane(n, plane);
            double length = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
            world[n * 4] = plane.x / length;
            world[n * 4 + 1] = plane.y / length;
            world[n * 4 + 2] = plane.z / length;
            world[n * 4 + 3] = plane.w / length;
        }
        DepthUnseen.turned(world, pose.f(), pose.up(), pose.side(), sides);
    }

    /** The faces to hide for a copy, or -1 when the whole copy is out of view. */
    private static int unseen(double x, double y, double z, int hidden) {
        if (asBefore) return hidden;
        // 1.4 from the block centre covers its corners (half-diagonal about 0.87) with room to
        // spare.
        if (DepthUnseen.outside(sides, x + 0.5, y + 0.5, z + 0.5, 1.4)) return -1;
        return hidden | DepthUnseen.away(x, y, z);
    }

    private static void emit(VertexConsumer out, VertexList mesh, double x, double y, double z, int hidden, int minBlock) {
        emit(out, mesh, x, y, z, hidden, minBlock, 1.0);
    }

    /** A whole block, lit by the world where it stands. */
    private static void emit(
            VertexConsumer out,
            VertexList mesh,
            double x,
            double y,
            double z,
            int hidden,
            int minBlock,
            double dim) {
        hidden = unseen(x, y, z, hidden);
        if (hidden < 0) return; // out of view
        int light = light(x + 0.5, y + 0.5, z + 0.5, minBlock);
        // Block light in packed units is the level times 16, so shade is full from level 5. Level
        // 3 gives 0.1 + 0.9 * 48 / 80 = 0.64.
        float shade = (float) (dim * Math.min(1.0, 0.1 + 0.9 * (light & 0xffff) / 80.0));
        vertices += mesh.emitLit(out, (float) x, (float) y, (float) z, hidden, light, shade);
        // When the camera is inside a copy, its inner faces are drawn too.
        if (holds(x, y, z)) vertices += mesh.emitInsideLit(out, (float) x, (float) y, (float) z, light, shade);
        copies++;
    }

    /** Whether the copy at this corner contains the camera. */
    private static boolean holds(double x, double y, double z) {
        // A copy spans from its corner to corner + 1. This tests whether the camera, at the
        // origin, lies within it, grown by 0.15.
        return x <= 0.15
                && x >= -1.15
                && y <= 0.15
                && y >= -1.15
                && z <= 0.15
                && z >= -1.15;
    }

    /**
     * The packed light a copy is given: block light blended along the body's main axis, and the sky light
     * of the block it stands in.
     */
    private static int light(double x, double y, double z, int minBlock) {
        double[] w = world(x, y, z);
        // Shifting by half a block along the main axis makes f the blend between the block centres
        // on either side. A coordinate of 10.8 becomes 10.3, blending blocks 10 and 11 at 0.3.
        w[slideAxis] -= 0.5;
        int bx = (int) Math.floor(w[0]), by = (int) Math.floor(w[1]), bz = (int) Math.floor(w[2]);
        double f = w[slideAxis] - Math.floor(w[slideAxis]);
        int b0 = rawLight(blockBox, LightLayer.BLOCK, bx, by, bz);
        int sky = rawLight(skyBox, LightLayer.SKY, bx, by, bz);
        int b1 = rawLight(blockBox, LightLayer.BLOCK, bx + (slideAxis == 0 ? 1 : 0), by + (slideAxis == 1 ? 1 : 0), bz + (slideAxis == 2 ? 1 : 0));
        int block = (int) Math.round((b0 + (b1 - b0) * f) * 16.0);
        // Block light goes in the low bits as the level times 16 and sky light from bit 20, as
        // vanilla packs light. minBlock and the film light are floors.
        return Math.max(block, Math.max(minBlock, DepthFilm.light) * 16) | (sky << 20);
    }

    /** The skin mesh a cell shows now; each cell switches to another mesh on its own period. */
    static VertexList skin(int i, int j, int k) {
        // The period is in [50, 150) ticks with a per-cell phase, and slot counts the switches.
        // The pool must not be empty.
        double period = 100.0 * (0.5 + unit(i, j, k, 1));
        long slot = (long) Math.floor((tick + period * unit(i, j, k, 2)) / period);
        // The slot's high bits feed the salt, so long-running slots still vary.
        return pool.get((int) (unit(i * 31 + (int) slot, j, k, 3 + (int) (slot >>> 16)) * pool.size()));
    }

    /** The chase time the maw started opening at. */
    private static double mawSince = Double.NaN;
    private static double mawWidest;

    private static double maw(float partialTick) {
        double rising = DepthClient.lungeMaw(partialTick);
        if (rising >= 0) return rising;
        double c = DepthClient.chaseTime(partialTick);
        // Reset when no chase runs or its time has gone backwards.
        if (!(c >= 0) || c < mawSince) {
            mawSince = Double.NaN;
            return 0;
        }
        // The maw starts opening once the camera comes within 40 blocks of the front.
        if (Double.isNaN(mawSince) && -cu < 40.0) mawSince = c;
        return Double.isNaN(mawSince) ? 0.0 : DepthChase.maw(c - mawSince);
    }

    /** The maw's radius at a bearing. */
    private static double rim(double theta, double open) {
        // Radius 12 * open, rippled by up to 19 percent.
        return MAW_RADIUS * open * (1.0 + 0.12 * Math.sin(3.0 * theta + 1.0) + 0.07 * Math.sin(7.0 * theta + 2.3));
    }

    /** Whether a point (v,w) in the mouth's plane lies inside the maw, its rim grown by {@code grow}. */
    private static boolean inMaw(double v, double w, double open, double grow) {
        return Math.hypot(v, w) < rim(Math.atan2(v, w), open) + grow;
    }

    /** How far back the mouth's front lies at distance r from its axis. */
    private static double front(double r) {
        double a = Math.min(1.0, r / 142.0);
        // An elliptic bow: 0 on the axis and 70 at r = 142 and beyond. r = 12 sets the front 0.25
        // back.
        return 70.0 * (1.0 - Math.sqrt(1.0 - a * a));
    }

    /** The inside of the maw: rings narrowing inward, closed by a back wall. */
    private static void mawInside(VertexConsumer out, double open, boolean black) {
        int depth = MAW_DEEP;
        for (int d = 0; d <= depth; d++) {
            double narrow = 1.0 - 0.75 * d / depth;
            double most = MAW_RADIUS * open * 1.2 * narrow + 0.5;
            // At least 8 points, about one per block of the widest ring's circumference, so the
            // ring has no gaps.
            int n = Math.max(8, (int) Math.ceil(2 * Math.PI * most));
            for (int a = 0; a < n; a++) {
                double theta = 2 * Math.PI * a / n;
                double r = rim(theta, open) * narrow + 0.5;
                double u = front(r) + d;
                double v = r * Math.sin(theta);
                double w = r * Math.cos(theta);
                // Black rings fade to nothing by the third; otherwise they darken with depth.
                double dim = black ? 0.6 * Math.max(0.0, 1.0 - d / 3.0) : 0.85 - 0.7 * d / depth;
                emit(out, skin(d, a, 900), cu - u - 0.5, v - cv - 0.5, w - cw - 0.5, 0, 0, dim);
            }
        }
        // The back wall.
        double back = MAW_RADIUS * open * 0.25 + 0.5;
        for (int a = (int) -Math.ceil(back); a <= back; a++)
            for (int b = (int) -Math.ceil(back); b <= back; b++) {
                double v = a + 0.5, w = b + 0.5;
                if (!(Math.hypot(v, w)
                        < rim(Math.atan2(v, w), open) * 0.25 + 0.5)) continue;
                double u = front(Math.hypot(v, w)) + depth + 1;
                emit(out, skin(depth + 1, a, b + 900), cu - u - 0.5, v - cv - 0.5, w - cw - 0.5, 0, 0, black ? 0.0 : 0.1);
            }
    }

    private static List<VertexList> teethMeshes;

    /** Three rings of teeth around the maw, turning and working with time. */
    private static void teeth(VertexConsumer out, double open, double widest, double t) {
        for (int row = 0; row < 3; row++) {
            // Rows turn in alternating directions with a slow wobble.
            double turn = (row % 2 == 0 ? 1 : -1) * 0.025 * t + 0.12 * Math.sin(t * 0.31 + row * 1.9);
            double work = (row == 0 ? 0.4 : 0.25) * Math.sin(t * 0.9 + row * 2.1);
            double ring = MAW_RADIUS * widest + 0.4 + row * 1.3;
            // About one tooth per 1.7 blocks of ring, never fewer than 6.
            int n = Math.max(6, (int) (2 * Math.PI * ring / 1.7));
            for (int k = 0; k < n; k++) {
                double theta = 2 * Math.PI * (k + 0.6 * (unit(row, k, 0, 7) - 0.5)) / n + turn;
                double base = rim(theta, open) + 0.4 + row * 1.3;
                // The outer row has the longest teeth.
                int length = row == 0
                        ? 2 + (int) (unit(row, k, 0, 8) * 5)
                        : 1 + (int) (unit(row, k, 0, 8) * (3 - row));
                // Outer teeth are 2 to 6 copies long, the middle row 1 or 2, the inner row 1. Each
                // copy steps 0.9 inward and 0.35 forward.
                for (int m = 0; m < length; m++) {
                    double r = Math.max(0.0, base - m * 0.9 - work);
                    // A closed maw pushes the teeth up to 3 blocks further back.
                    double u = front(base) - 0.6 - m * 0.35 + (1.0 - open) * 3.0;
                    double v = r * Math.sin(theta);
                    double w = r * Math.cos(theta);
                    VertexList mesh = teethMeshes.get((int) (unit(row, k, m, 9) * teethMeshes.size()));
                    double size = (12 + (int) (unit(row, k, m, 10) * 5)) / 16.0;
                    double jr = 0.5 * (unit(row, k, m, 11) - 0.5);
                    double ju = 0.5 * (unit(row, k, m, 12) - 0.5);
                    double[] p = {u + ju, (r + jr) * Math.sin(theta), (r + jr) * Math.cos(theta)};
                    DepthEyes.cube(out, mesh, p, size, 1.0, tilt(row * 4099 + k * 31 + m), p, TEETH_LIGHT);
                }
            }
        }
    }

    /** A fixed small rotation, up to 18 degrees about a random axis, for one tooth. */
    private static double[][] tilt(int n) {
        double ax = unit(n, 1, 0, 13) - 0.5, ay = unit(n, 2, 0, 13) - 0.5, az = unit(n, 3, 0, 13) - 0.5;
        double l = Math.max(1e-6, Math.sqrt(ax * ax + ay * ay + az * az));
        double a = Math.toRadians(18) * unit(n, 4, 0, 13);
        ax /= l;
        ay /= l;
        az /= l;
        // Rodrigues' rotation by a, below 18 degrees, about the unit axis (ax, ay, az).
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        return new double[][] {
            {t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay},
            {t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax},
            {t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c}
        };
    }

    /** The whirlwind: blocks spiralling into the maw, a fixed pool reused pass after pass. */
    private static final int WHIRL = 260;

    private static Tumble[] whirlTumbles;
    private static double whirlAt = Double.NaN;
    private static double whirlClock;
    /**
     * The frame's time, used by the dent noise and the pop log.
     */
    private static double now;

    private static void maelstrom(VertexConsumer out, double open, double chase) {
        // dt is clamped to half a second and is zero on the first frame, so gaps do not fling the
        // whirl forward.
        double dt = Double.isNaN(whirlAt) ? 0.0 : Math.max(0.0, Math.min(0.5, chase - whirlAt));
        whirlAt = chase;
        // It turns faster the nearer the camera is to the front.
        double near = Math.max(0.0, Math.min(1.0, (40.0 + cu) / 32.0));
        double pace = 0.25 + 1.25 * near * near;
        whirlClock += dt * pace;
        if (whirlTumbles == null) {
            whirlTumbles = new Tumble[WHIRL];
            for (int n = 0; n < WHIRL; n++) whirlTumbles[n] = new Tumble(n * 11 + 2003, 0.3, 3.5);
        }
        List<VertexList> world = DeformationRenderer.chaosPool(level);
        for (int n = 0; n < WHIRL; n++) {
            whirlTumbles[n].advance(chase, dt * (0.4 + near));
            double f = whirlClock * (0.08 + 0.07 * unit(n, 0, 0, 40)) + unit(n, 0, 0, 41);
            // Each wrap of f starts a new pass with a new hash h, so a block takes a fresh path
            // every time round.
            int pass = (int) Math.floor(f);
            int h = n * 1009 + pass;
            double life = f - pass;
            double theta0 = 2 * Math.PI * unit(h, 1, 0, 42);
            double r0 = rim(theta0, open) * (0.9 + 0.3 * unit(h, 1, 0, 43)) + 0.3;
            r0 = rim(theta0, open) * (1.05 + 0.2 * unit(h, 1, 0, 43)) + 1.2;
            double turns = (0.9 + 1.3 * unit(h, 1, 0, 44)) * 2.0 * Math.PI;
            double theta = theta0 + turns * (0.3 * life + 0.7 * life * life * life);
            double r = r0 * (1.0 - Math.pow(life, 1.3))
                    + 0.2 * open
                    + 0.8
                            * (DepthLook.noise3(whirlClock * 0.7, h, 3.0, 45) - 0.5)
                            * (1.0 - life);
            // Blocks sink 12 blocks deeper over their life.
            double u = front(Math.min(r, 142.0)) - 0.4 + 1.6 + 12.0 * Math.pow(life, 1.7);
            // Shrinks away over the last part of its life.
            double size = (0.55 + 0.9 * unit(h, 1, 0, 46))
                    * smooth((1.0 - life) / 0.3);
            // About 45 percent take a world block mesh when any exist; the rest take a skin mesh.
            VertexList mesh = !(unit(h, 1, 0, 47) < 0.55) && !world.isEmpty()
                            ? world.get((int) (unit(h, 1, 0, 48) * world.size()))
                            : skin(n, pass, 950);
            double[] p = {u, r * Math.sin(theta), r * Math.cos(theta)};
            DepthEyes.cube(out, mesh, p, size, Math.pow(1.0 - life, 1.4), whirlTumbles[n].matrix(), p, 8.0);
        }
    }

    // Block and sky light around the camera, sampled once per frame into flat arrays; the map keeps
    // block light for blocks outside the box.
    private static final Long2IntOpenHashMap lightCache = new Long2IntOpenHashMap();
    /**
     * A 112 block cube centred on the camera. -1 marks a cell not sampled this frame, and light
     * levels 0 to 15 fit a byte.
     */
    private static final int BOX = 112;
    private static final byte[] blockBox = new byte[BOX * BOX * BOX];
    private static final byte[] skyBox = new byte[BOX * BOX * BOX];

    static {
        Arrays.fill(blockBox, (byte) -1);
        Arrays.fill(skyBox, (byte) -1);
    }

    /** Which cells were sampled this frame, so the fill can be undone without clearing the whole box. */
    private static int[] filled = new int[16384];

    private static int filledCount;
    private static int boxX, boxY, boxZ;
    private static int filmLight;
    private static boolean asBefore;

    /** Corner light and shade for smooth copies, remembering the last corner asked. */
    private static final VertexList.Corners CORNERS = new VertexList.Corners() {
        private float lx = Float.NaN, ly, lz;
        private double last;

        private double at(float x, float y, float z) {
            if (x != lx || y != ly || z != lz) {
                lx = x;
                ly = y;
                lz = z;
                // Lifted light is capped at 15.
                last = Math.min(15.0, blockAt(x, y, z) * LIFT_LIGHT);
            }
            return last;
        }

        @Override
        public int light(float x, float y, float z) {
            return (int) Math.round(at(x, y, z) * 16.0);
        }

        @Override
        public float shade(float x, float y, float z) {
            double light = at(x, y, z);
            double u = cu - x;
            double v = y + cv;
            double w = z + cw;
            return (float) Math.min(1.0, 0.1 + 0.9 * light / 5.0);
        }
    };

    /** Resets the light box around the camera, touching only what was filled. */
    private static void boxLight() {
        for (int n = 0; n < filledCount; n++) {
            blockBox[filled[n]] = -1;
            skyBox[filled[n]] = -1;
        }
        filledCount = 0;
        boxX = (int) Math.floor(camX) - BOX / 2;
        boxY = (int) Math.floor(camY) - BOX / 2;
        boxZ = (int) Math.floor(camZ) - BOX / 2;
        filmLight = DepthFilm.light;
        asBefore = DepthFilm.whole;
    }

    /** The box index of a block, or -1 outside the box or when the box is not used. */
    private static int boxed(int x, int y, int z) {
        int ix = x - boxX, iy = y - boxY, iz = z - boxZ;
        // The or of the three offsets is negative when any one is, so one test covers all three
        // lower bounds.
        return !asBefore && (ix | iy | iz) >= 0 && ix < BOX && iy < BOX && iz < BOX
                ? (ix * BOX + iy) * BOX + iz
                : -1;
    }

    /** Samples a block not yet read this frame into the box. */
    private static int fill(byte[] box, LightLayer layer, int at, int x, int y, int z) {
        pos.set(x, y, z);
        int v = level.getBrightness(layer, pos);
        box[at] = (byte) v;
        // The list doubles as needed.
        if (filledCount == filled.length) filled = Arrays.copyOf(filled, filledCount * 2);
        filled[filledCount++] = at;
        return v;
    }

    /** The world's light at a block, through the box where it reaches. */
    private static int rawLight(byte[] box, LightLayer layer, int x, int y, int z) {
        int at = boxed(x, y, z);
        // Outside the box the world is read each time, uncached.
        if (at < 0) {
            pos.set(x, y, z);
            return level.getBrightness(layer, pos);
        }
        int v = box[at];
        return v >= 0 ? v : fill(box, layer, at, x, y, z);
    }

    /** Block light at a block, no lower than the film's light. */
    private static int blockLight(int x, int y, int z) {
        int at = boxed(x, y, z);
        if (at >= 0) {
            int v = blockBox[at];
            // Inside the box the film light floor is applied on read; outside, it is stored with
            // the value.
            return Math.max(v >= 0 ? v : fill(blockBox, LightLayer.BLOCK, at, x, y, z), filmLight);
        }
        long key = BlockPos.asLong(x, y, z);
        int v = lightCache.getOrDefault(key, -1);
        if (v < 0) {
            pos.set(x, y, z);
            v = Math.max(level.getBrightness(LightLayer.BLOCK, pos), DepthFilm.light);
            lightCache.put(key, v);
        }
        return v;
    }

    /** Block light at a point in the model's frame, blended over the eight nearest blocks. */
    static double blockAt(double x, double y, double z) {
        double[] f = pose.f();
        double[] up = pose.up();
        double[] side = pose.side();
        // The half-block shift puts block centres on whole numbers, so the weights blend the eight
        // centres around the point.
        double fx = camX + x * f[0] + y * up[0] + z * side[0] - 0.5;
        double fy = camY + x * f[1] + y * up[1] + z * side[1] - 0.5;
        double fz = camZ + x * f[2] + y * up[2] + z * side[2] - 0.5;
        int bx = (int) Math.floor(fx), by = (int) Math.floor(fy), bz = (int) Math.floor(fz);
        double tx = fx - bx, ty = fy - by, tz = fz - bz;
        double sum = 0.0;
        for (int c = 0; c < 8; c++) {
            int ax = c & 1, ay = (c >> 1) & 1, az = (c >> 2) & 1;
            double weight = (ax == 1 ? tx : 1 - tx) * (ay == 1 ? ty : 1 - ty) * (az == 1 ? tz : 1 - tz);
            // Zero-weight corners are not read, which saves light queries at exact block centres.
            if (weight > 0) sum += weight * blockLight(bx + ax, by + ay, bz + az);
        }
        return sum;
    }

    /** How much of a copy still shows this deep into the dent: whole to 4 blocks, gone at 18. */
    private static double fade(double dent) {
        return dent < 4.0 ? 1.0 : Math.max(0.0, 1.0 - (dent - 4.0) / 14.0);
    }

    /** A copy lit by the single block it stands in. */
    private static void emitFlat(VertexConsumer out, VertexList mesh, double x, double y, double z, int hidden, double dim) {
        hidden = unseen(x, y, z, hidden);
        if (hidden < 0) return;
        double[] w = world(x + 0.5, y + 0.5, z + 0.5);
        double light = Math.min(15.0, blockLight((int) Math.floor(w[0]), (int) Math.floor(w[1]), (int) Math.floor(w[2])) * LIFT_LIGHT);
        float shade = (float) (dim * Math.min(1.0, 0.1 + 0.9 * light / 5.0));
        int lit = (int) Math.round(light * 16.0);
        vertices += mesh.emitLit(out, (float) x, (float) y, (float) z, hidden, lit, shade);
        if (holds(x, y, z)) vertices += mesh.emitInsideLit(out, (float) x, (float) y, (float) z, lit, shade);
        copies++;
    }

    /** A copy lit per corner. */
    private static void emitSmooth(VertexConsumer out, VertexList mesh, double x, double y, double z, int hidden, double dim) {
        hidden = unseen(x, y, z, hidden);
        if (hidden < 0) return;
        vertices += mesh.emitCorners(out, (float) x, (float) y, (float) z, hidden, CORNERS, (float) dim);
        if (holds(x, y, z)) {
            float mx = (float) x + 0.5f, my = (float) y + 0.5f, mz = (float) z + 0.5f;
            vertices += mesh.emitInsideLit(
                    out, (float) x, (float) y, (float) z, CORNERS.light(mx, my, mz), (float) dim * CORNERS.shade(mx, my, mz));
        }
        copies++;
    }

    /** How much the sampled block light is lifted. */
    private static final double LIFT_LIGHT = 1.3;

    private static final double UNDER_DIM = 0.6;

    /** How much the funnel may open or close per frame. */
    private static final double OPEN_STEP = 0.05714285714285715;

    /** How far the funnel may travel per frame. */
    private static final double TRAVEL_STEP = 0.12;

    /** Where the funnel stands on the body. */
    static double funnelU = Double.NaN, funnelTheta;

    /** How far the funnel is open. */
    static double funnelOpen;

    /** The funnel's narrow end, in blocks: narrower while the beam is on it. */
    static double throat = 1.5;

    /**
     * The time funnel() last ran; NaN forces a fresh start.
     */
    private static double funnelAt = Double.NaN;

    /** Whether the viewer is looking straight into the funnel from close by. */
    static boolean beamOn;

    /** The beam's eased strength, from 0 to 1. */
    static double lit;

    private static final double BEAM_COS = Math.cos(Math.toRadians(9.0));

    private static final double BEAM_REACH = 22.0;

    static VertexList oilMesh;

    /** Opens, moves and narrows the funnel for this frame. */
    private static void funnel(double t, Vector3f lookWorld) {
        double wide = DepthClient.chaseTime(0) >= 0 ? 0 : DepthEyes.open(t);
        boolean cut = Double.isNaN(funnelAt) || Math.abs(t - funnelAt) > 0.5;
        // Opening and closing move at most OPEN_STEP per frame. After a time jump the funnel takes
        // the target width at once.
        funnelOpen = cut ? wide : funnelOpen + Math.max(-OPEN_STEP, Math.min(OPEN_STEP, wide - funnelOpen));
        // Clamped to [0, 0.5] and zero on the first frame.
        double dt = Double.isNaN(funnelAt) ? 0.0 : Math.max(0.0, Math.min(0.5, t - funnelAt));
        funnelAt = t;

        double[] target = DepthEyes.place(DepthLook.funnelTarget(su, sv, sw), funnelOpen <= 0, -dot(lookWorld, pose.f()), dot(lookWorld, pose.up()), dot(lookWorld, pose.side()));
        // While closed, the funnel jumps straight to its target.
        if (Double.isNaN(funnelU) || funnelOpen <= 0) {
            funnelU = target[0];
            funnelTheta = target[1];
        } else {
            // Eased toward the target, never faster than a fixed step per frame.
            double k = 1 - Math.exp(-dt / DepthEyes.travel(t));
            funnelU += Math.max(-TRAVEL_STEP, Math.min(TRAVEL_STEP, (target[0] - funnelU) * k));
            // The angle is scaled by 142 so TRAVEL_STEP bounds it as a length, and IEEEremainder
            // takes the short way round.
            funnelTheta += Math.max(-TRAVEL_STEP, Math.min(TRAVEL_STEP, (142.0 * (Math.IEEEremainder(target[1] - funnelTheta, 2 * Math.PI) * k))))
                    / 142.0;
        }
        boolean beam = false;
        if (funnelOpen > 0) {
            double[] middle = DepthLook.under(funnelU, funnelTheta, 0.0);
            double[] on = world(cu - middle[0], middle[1] - cv, middle[2] - cw);
            double px = on[0] - eyeX, py = on[1] - eyeY, pz = on[2] - eyeZ;
            double pd = Math.sqrt(px * px + py * py + pz * pz);
            double along = (px * lookWorld.x() + py * lookWorld.y() + pz * lookWorld.z()) / Math.max(1e-6, pd);
            // The beam is on within 22 blocks when the funnel's middle lies within 9 degrees of
            // the look.
            beam = pd < BEAM_REACH && along > BEAM_COS;
        }
        double want = beam ? 0.8 : 1.5;
        // The throat narrows to 0.8 with a 0.2 second time constant and widens back to 1.5 over
        // 1.2 seconds.
        throat += (want - throat) * (1 - Math.exp(-dt / (beam ? 0.20 : 1.2)));
        beamOn = beam;
        lit += ((beam ? 1.0 : 0.0) - lit) * (1 - Math.exp(-dt / (beam ? 0.12 : 0.30)));
        DepthEyes.update(t, dt);
    }

    /** A cell's dent, cached per frame. */
    private static double dentOf(int i, int j, int k) {
        if (asBefore) return dent(i + 0.5, j + 0.5, k + 0.5);
        // Same packing rule as the pop keys: j and k must lie in -512..511 to fit ten bits each,
        // with i above bit 20.
        long key = ((long) i << 20) | ((long) (j + 512) << 10) | (k + 512);
        double v = dents.get(key);
        if (Double.isNaN(v)) {
            v = dent(i + 0.5, j + 0.5, k + 0.5);
            dents.put(key, v);
        }
        return v;
    }

    private static final Long2DoubleOpenHashMap dents = new Long2DoubleOpenHashMap();

    static {
        dents.defaultReturnValue(Double.NaN);
    }

    /** How deep the funnel pulls the body in at a point, with a noisy rim. */
    private static double dent(double u, double v, double w) {
        // The bearing difference, wrapped the short way and scaled by 142, sits beside u, so r is
        // a distance across the body's surface.
        double turn = Math.IEEEremainder(Math.atan2(v, w) - funnelTheta, 2 * Math.PI) * 142.0;
        double r = Math.hypot(u - funnelU, turn);
        double round = Math.atan2(turn, u - funnelU);
        r *= 1.0
                + 0.5
                        * (DepthLook.noise(1.6 * Math.cos(round) + now * 0.05, 1.6 * Math.sin(round) + 11.0) - 0.5);
        return DepthEyes.dent(r, funnelOpen, throat);
    }

    /** The block light at a point in body coordinates, in vanilla's packed units. */
    static int lightAt(double[] p) {
        return (int) Math.round(Math.min(15.0, blockAt(cu - p[0], p[1] - cv, p[2] - cw) * LIFT_LIGHT) * 16.0);
    }

    /** Records one drawn copy for the pop counter: cell plus how far below it hangs. */
    static void note(int i, int j, int k, int m, boolean seen) {
        if (!countPops) return;
        // The key packs i from bit 34 up, j + 512 and k + 512 in ten bits each, and the hanging
        // depth in the low four bits. Depths past 15 share one key, and a j or k outside -512..511
        // would collide with another cell.
        long key = ((long) i << 30 | (long) (j + 512) << 20 | (long) (k + 512) << 10) * 16L
                + Math.min(15, m);
        nowAll.add(key);
        if (seen) nowSeen.add(key);
    }

    private static long popsTotal, popsLogged;

    private static double popT = Double.NaN, popX, popY, popZ;
    private static final double POP_SEEN = 24.0;
    private static final double POP_KEPT = 27.0;
    private static final double POP_COS = Math.cos(Math.toRadians(52.0));
    private static float popLookX, popLookY, popLookZ;
    private static boolean countPops;

    private static LongOpenHashSet lastAll = new LongOpenHashSet();
    private static LongOpenHashSet lastSeen = new LongOpenHashSet();
    private static LongOpenHashSet nowAll = new LongOpenHashSet();
    private static LongOpenHashSet nowSeen = new LongOpenHashSet();

    /**
     * Counts the seen copies that appeared since the last frame and those that disappeared, and logs
     * the running total when it changes.
     */
    private static void countPops() {
        if (!countPops) return;
        long pops = 0;
        // A copy counts as a pop only when it is seen on one side and wholly absent on the other.
        // A copy that merely turns out of the seen cone while still drawn adds nothing.
        for (LongIterator it = nowSeen.iterator(); it.hasNext(); ) if (!lastAll.contains(it.nextLong())) pops++;
        for (LongIterator it = lastSeen.iterator(); it.hasNext(); ) if (!nowAll.contains(it.nextLong())) pops++;
        // After a reset there is nothing to compare with, so the first frame counts no pops.
        if (lastAll.isEmpty()) pops = 0;
        popsTotal += pops;
        if (popsTotal != popsLogged) {
            Tremor.LOGGER.info(
                    "depth pops: +{} (total {}) at {} s",
                    popsTotal - popsLogged,
                    popsTotal,
                    String.format(Locale.ROOT, "%.2f", now));
            popsLogged = popsTotal;
        }

        LongOpenHashSet swap = lastAll;
        lastAll = nowAll;
        nowAll = swap;
        nowAll.clear();
        swap = lastSeen;
        lastSeen = nowSeen;
        nowSeen = swap;
        nowSeen.clear();
    }

    private static void bake(ClientLevel level) {
        // Rebaked for a new level, on first use, or when DepthClient.bakes() changes.
        if (bakedFor == level && oilMesh != null && bakedAt == DepthClient.bakes()) return;
        bakedFor = level;
        bakedAt = DepthClient.bakes();
        oilMesh = DeformationRenderer.bakeSolid(
                level, TremorBlocks.OIL_MASS.get().defaultBlockState());
        teethMeshes = new ArrayList<>();
        for (DeferredBlock<Block> block : TremorBlocks.DEPTH_TEETH) {
            teethMeshes.add(DeformationRenderer.bakeSolid(level, block.get().defaultBlockState()));
        }
    }

    private static int bakedAt;

    /** A hash of four integers to a uniform value in [0,1). */
    private static double unit(int i, int j, int k, int salt) {
        long h = i * 0x9E3779B97F4A7C15L
                ^ j * 0xC2B2AE3D27D4EB4FL
                ^ k * 0x165667B19E3779F9L
                ^ salt * 0xD6E8FEB86659FD93L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Keeps 53 bits, a double's mantissa width, so the result is exact and below 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
