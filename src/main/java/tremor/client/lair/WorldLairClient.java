package tremor.client.lair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import tremor.Tremor;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.client.ClientTremor;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.lair.HeartRules;
import tremor.core.lair.LairShape;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.lair.LairEntities;
import tremor.lair.MiniTremor;
import tremor.lair.MotionTrace;
import tremor.lair.SleeperEntity;
import tremor.network.TremorLairPayload;

/**
 * What the client knows of the lairs the server told it about, and how their mini tremors are drawn.
 */
public final class WorldLairClient {
    // A lair the server told about; its shape and veins are worked out here from the seed.
    static final class Known {
        final ClientLevel level;
        final int x, y, z;
        final long seed;
        private final int[] sizes;
        private LairShape shape;
        private VeinMesh veins;
        private CompletableFuture<VeinMesh> working;
        // stage and beat period in ticks, as the server last told them
        int stage, period;
        long nextBeat;
        private final long[] beats = new long[BEATS];
        private int count;
        BlockState heart;
        double tornAt = Double.NaN;
        double front;
        // game time of the last word from the server
        long toldAt;
        long takenAt = Long.MIN_VALUE;
        LairGrip.Held grip;
        long gripState;
        int more;
        long wonAt;

        Known(ClientLevel level, TremorLairPayload p) {
            wonAt = Long.MIN_VALUE;
            this.level = level;
            this.x = (int) p.x();
            this.y = (int) p.y();
            this.z = (int) p.z();
            this.seed = p.seed();
            this.sizes = p.sizes();
        }

        /**
         * Synchronized because the off-thread vein build and the client thread both reach the
         * lazily made shape.
         */
        synchronized LairShape shape() {
            if (shape == null) {
                shape = new LairShape(seed, sizes[0], sizes[1], sizes[2], sizes[3]);
            }
            return shape;
        }

        /** The vein mesh, built off-thread; null until it is ready. */
        VeinMesh veins() {
            if (veins == null) {
                if (working == null) {
                    working = CompletableFuture.supplyAsync(() -> {
                        final long began = System.nanoTime();
                        final VeinMesh mesh = VeinMesh.build(shape(), seed);
                        Tremor.LOGGER.info("Lair veins: {} texels on {} faces worked out in {} ms",
                                mesh.texels, mesh.faces, (System.nanoTime() - began) / 1_000_000);
                        return mesh;
                    });
                }
                // getNow returns null while the build runs, so each call polls again without
                // starting a second build. A build that threw makes this call throw a
                // CompletionException.
                veins = working.getNow(null);
            }
            return veins;
        }

        /** Drops the mesh so it is built again. */
        void layAgain() {
            // A build still running is not stopped; its result goes unused, and the next veins
            // call starts a fresh one.
            veins = null;
            working = null;
        }

        /** The box the lair's cells sit in, in world coordinates. */
        AABB box() {
            final LairShape s = shape();
            // max is the last cell's index, so the box ends one block past it.
            return new AABB(x + s.min[0], y + s.min[1], z + s.min[2], x + s.max[0] + 1, y + s.max[1] + 1,
                    z + s.max[2] + 1);
        }

        boolean near(double px, double py, double pz, double reach) {
            final LairShape s = shape();
            return px >= x + s.min[0] - reach && px <= x + s.max[0] + 1 + reach
                    && pz >= z + s.min[2] - reach && pz <= z + s.max[2] + 1 + reach
                    && py >= y + s.min[1] - reach && py <= y + s.max[1] + 1 + reach;
        }

        void beat(long at) {
            if (count == beats.length) {
                // When all 64 slots are full, the oldest beat is shifted out first. Count drops to
                // 63 before the copy, so the new beat lands in the last slot. Beats stay in the
                // order they were added, which sinceBeat relies on when it walks back from the
                // newest.
                System.arraycopy(beats, 1, beats, 0, --count);
            }
            beats[count++] = at;
        }

        /** Ticks since the beat at or before {@code at}; a huge number of them before the first. */
        double sinceBeat(double at) {
            for (int i = count - 1; i >= 0; i--) {
                if (beats[i] <= at) {
                    return at - beats[i];
                }
            }
            // Large enough that any fade driven by time since a beat has long ended.
            return 1e9;
        }
    }

    static final Map<Integer, Known> KNOWN = new HashMap<>();

    /** Quads drawn the last frame. */
    private static int drawnQuads;

    /** Draw timing since the last report, in nanoseconds, with frame counts. */
    private static long drawnFrames, drawnTotal, drawnMost, drawnClean, drawnOver, drawnCollected;

    private WorldLairClient() {
    }

    public static void accept(TremorLairPayload p) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Known known = KNOWN.get(p.id());
        // Only level, seed, x and z are compared, so a change in y or sizes alone keeps the old
        // shape and mesh.
        if (known == null || known.level != level || known.seed != p.seed()
                || known.x != (int) p.x() || known.z != (int) p.z()) {
            known = new Known(level, p);
            KNOWN.put(p.id(), known);
            known.veins(); // start building the mesh early
        }
        known.stage = p.stage();
        known.period = (int) p.r1();
        known.nextBeat = p.t0();
        // Checked before front is overwritten below, so it sees the previous value. Only a rise
        // from zero or less to above zero, in a negative stage, records a beat and the taken time.
        if (known.front <= 0.0 && p.wet() > 0.0F && p.stage() < 0) {
            known.beat(level.getGameTime());
            known.takenAt = level.getGameTime();
        }
        known.front = p.wet();
        known.toldAt = level.getGameTime();
        known.gripState = p.grip();
        known.wonAt = p.won();
        if (known.more != p.more()) {
            known.more = p.more();
            known.grip = null; // rebuilt from scratch
        }
    }

    static void onClientTick(ClientTickEvent.Post e) {
        final Minecraft mc = Minecraft.getInstance();
        if (KNOWN.isEmpty() || mc.level == null || mc.isPaused()) {
            return;
        }
        // Lairs in another level go. Without a player only that test applies, otherwise lairs more
        // than FORGET blocks from the box go too.
        KNOWN.values().removeIf(k -> k.level != mc.level || (mc.player != null
                && !k.near(mc.player.getX(), mc.player.getY(), mc.player.getZ(), WorldLairClient.FORGET)));
        final long now = mc.level.getGameTime();
        for (Known k : KNOWN.values()) {
            LairGrip.tick(mc.level, k, now);
            // A period of zero or less would never move nextBeat forward, so the loop below would
            // not end.
            if (k.period <= 0 || k.stage < 0) {
                continue;
            }
            // beats that passed unheard: fast-forward without pretending they were felt
            if (k.nextBeat < now - 4L * k.period) {
                k.nextBeat = now;
            }
            while (k.nextBeat <= now) {
                k.beat(k.nextBeat);
                k.nextBeat += k.period;
            }
        }
    }

    /** Forgets every lair. */
    static void forget() {
        KNOWN.clear();
    }

    /** Whether a known lair in the current level is within reach of the point. */
    public static boolean nearLair(double x, double y, double z, double reach) {
        final ClientLevel level = Minecraft.getInstance().level;
        for (Known k : KNOWN.values()) {
            if (k.level == level && k.near(x, y, z, reach)) {
                return true;
            }
        }
        return false;
    }

    /** Builds every lair's vein mesh again. */
    public static void layVeinsAgain() {
        KNOWN.values().forEach(Known::layAgain);
        LairVeins.forgetCells();
    }

    /** What one frame's drawing cost; collected counts a frame a collection ran in. */
    static void drawn(int quads, long nanos, boolean collected) {
        drawnQuads = quads;
        drawnFrames++;
        drawnTotal += nanos;
        drawnMost = Math.max(drawnMost, nanos);
        if (collected) {
            drawnCollected++;
        } else {
            drawnClean = Math.max(drawnClean, nanos);
            // Frames with a collection in them count toward neither the clean maximum nor the
            // over-3-ms count.
            drawnOver += nanos > 3_000_000L ? 1 : 0;
        }
    }

    /** The draw cost since the last call; the counters are reset. */
    public static String cost() {
        final String cost = String.format(Locale.ROOT,
                "lair veins: %.3f ms a frame over %d, %.3f ms at most (%.3f in the frames no collection stopped, %d frames it did), %d frames over 3 ms, %d quads the last",
                drawnFrames == 0 ? 0.0 : drawnTotal / 1e6 / drawnFrames, drawnFrames, drawnMost / 1e6,
                drawnClean / 1e6, drawnCollected, drawnOver, drawnQuads);
        drawnCollected = drawnOver = drawnClean = drawnMost = drawnTotal = drawnFrames = 0;
        return cost;
    }

    /**
     * The eye point to steer for along the nearest lair's route, up to {@code ahead} steps toward the heart
     * ({@code in}) or out, as far as the way there is seen open. Null when no lair is known in the level.
     */
    public static double[] ahead(ClientLevel level, double px, double py, double pz, boolean in, int ahead) {
        Known best = null;
        for (Known k : KNOWN.values()) {
            // Nearest by flat distance to the lair's origin; height is ignored.
            if (k.level == level && (best == null
                    || Math.hypot(px - k.x, pz - k.z) < Math.hypot(px - best.x, pz - best.z))) {
                best = k;
            }
        }
        if (best == null) {
            return null;
        }
        final LairShape shape = best.shape();
        final double x = px - best.x, y = py - best.y, z = pz - best.z;
        // Route entries are cell corners; taking half a cell off compares the point with cell
        // centres.
        int i = (int) shape.nearestRoute(x - 0.5, y, z - 0.5)[0];
        final int last = shape.route.size() - 1;
        // socket cells do not count as open air
        final Set<Long> socket = new HashSet<>();
        shape.socket.forEach(c -> socket.add(LairShape.key(c[0], c[1], c[2])));
        // going out, start from past the heart's surroundings
        if (!in) {
            // Route cells within 3 blocks of the heart, counted flat, are skipped when heading
            // out.
            while (i < last && Math.hypot(shape.route.get(i)[0] - shape.heart.x,
                    shape.route.get(i)[2] - shape.heart.z) < 3.0) {
                i++;
            }
        }
        // step ahead as long as the line there runs through open air at both heights
        int to = Math.max(0, Math.min(last, i + (in ? -1 : 1)));
        for (int k = 2; k <= ahead; k++) {
            final int j = Math.max(0, Math.min(last, i + (in ? -k : k)));
            final double[] q = shape.route.get(j);
            double dx = q[0] + 0.5 - x, dy = q[1] - y, dz = q[2] + 0.5 - z;
            final double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            boolean seen = true;
            // Samples every 0.4 blocks from 0.6 out, at 0.6 and 1.6 above the line. One closed or
            // socket cell at either height ends the look ahead.
            for (double t = 0.6; t < d && seen; t += 0.4) {
                int cx = (int) Math.floor(x + dx * t / d), cz = (int) Math.floor(z + dz * t / d);
                double cy = y + dy * t / d;
                for (double up : new double[] {0.6, 1.6}) {
                    final long cell = LairShape.key(cx, (int) Math.floor(cy + up), cz);
                    seen &= shape.air.containsKey(cell) && !socket.contains(cell);
                }
            }
            if (!seen) {
                break;
            }
            to = j;
        }
        double[] p = shape.route.get(to);
        double tx = p[0] + 0.5, tz = p[2] + 0.5;
        if (!in) {
            final double hx = 0.5 + shape.heart.x, hz = 0.5 + shape.heart.z;
            double dx = x - hx, dz = z - hz;
            final double r = Math.hypot(dx, dz);
            double dtx = tx - x, dtz = tz - z, d2 = dtx * dtx + dtz * dtz;
            // where the straight line to the target comes closest to the heart
            final double t = d2 < 1e-9 ? 0
                    : Math.max(0, Math.min(1, -(dx * dtx + dz * dtz) / d2));
            if (r < 4.5 && Math.hypot(dx + t * dtx, dz + t * dtz) < Math.min(2.2, r - 0.3)) {
                // the line passes through the heart: aim round it on the side the line turns
                final double aheart = Math.atan2(dz, dx);
                // The sign of the cross product picks the side. The target is put 3.6 blocks from
                // the heart, a quarter turn from the heart-to-point direction.
                final double side = (dx * dtz - dz * dtx) >= 0 ? 1 : -1;
                final double a = aheart + side * Math.PI / 2;
                tx = hx + 3.6 * Math.cos(a);
                tz = hz + 3.6 * Math.sin(a);
            }
        }
        // Route y is a cell floor; 1.62 raises it to a standing player's eye height.
        return new double[] {best.x + tx, best.y + p[1] + 1.62, best.z + tz};
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // sleepers draw nothing of their own
        event.registerEntityRenderer(LairEntities.SLEEPER.get(), NoopRenderer::new);
        event.registerEntityRenderer(LairEntities.MINI_TREMOR.get(), MiniRenderer::new);
    }

    /** Mini tremors round the camera, scanned once a tick. */
    private static final List<Entity> SEEN = new ArrayList<>();
    private static long scanned = Long.MIN_VALUE;
    private static ClientLevel scannedLevel;

    public static List<ClientTremor.RenderState> states(ClientLevel level, float pt) {
        if (level == null) {
            return List.of();
        }
        long t = level.getGameTime();
        // Scanned once per game tick or on a level change; frames within one tick reuse the list.
        if (t != scanned || level != scannedLevel) {
            scanned = t;
            scannedLevel = level;
            SEEN.clear();
            // a cube round the camera, twice the deformation distance across
            net.minecraft.world.phys.Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double d = 2 * TremorConfig.CLIENT.deformationDistance();
            SEEN.addAll(level.getEntitiesOfClass(MiniTremor.class, AABB.ofSize(cam, d, d, d)));
        }
        if (SEEN.isEmpty()) {
            return List.of();
        }
        // Game time in seconds, at 20 ticks a second.
        double now = (t + pt) / 20.0;
        final List<ClientTremor.RenderState> out = new ArrayList<>(SEEN.size());
        for (Entity e : SEEN) {
            // The cached list can hold minis removed since the scan.
            if (e.isRemoved()) {
                continue;
            }
            ClientTremor.RenderState rs = mini((MiniTremor) e, e.getPosition(pt), forward(e), pt, now);
            if (rs != null) {
                out.add(rs);
            }
        }
        return out;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Which way a thing is going, from how far it has moved; one standing still faces a way picked from its id. */
    private static Vec3 forward(Entity e) {
        final double dx = e.getX() - e.xo, dz = e.getZ() - e.zo, d = Math.hypot(dx, dz);
        // sin and cos of the same id give a unit vector, so a still mini's facing is fixed and of
        // length one.
        return d > 1e-4 ? new Vec3(dx / d, 0, dz / d) : new Vec3(Math.sin(e.getId()), 0, Math.cos(e.getId()));
    }

    /** Resting height of a mini's bump. */
    private static final double MINI = 0.42;

    /** Extra height while it rises out. */
    private static final double MINI_UP = 0.5;

    private static final BumpParams MINI_SHAPE = new BumpParams(MINI, 0.75, 1.1, 0.85, 0, 1, 0, 0.06);

    /** Beats remembered per lair. */
    private static final int BEATS = 64;

    static final double FORGET = 320.0; // blocks from the lair after which it is simply no longer there

    private static ClientTremor.RenderState mini(MiniTremor m, net.minecraft.world.phys.Vec3 feet, Vec3 forward, float pt,
            double now) {
        if (MotionTrace.ON) {
            MotionTrace.line("F", m, pt, feet.x, feet.y, feet.z, "");
        }
        double age = m.stateAge() + pt;
        // A bob of up to 12 percent, its phase shifted by the id so minis do not pulse together.
        double bump = MINI * (1 + 0.12 * Math.sin(now * 5 + m.getId()));
        final float sight = ResonantSight.sight();
        switch (m.state()) {
            case 1 -> bump += MINI_UP * up(age) * sight;
            // A struck mini's bump falls to nothing over 8 ticks, keeping whatever rise it had
            // when struck.
            case 2 -> bump = (bump + (m.struckMending() ? 0 : MINI_UP * up(m.struckAt()) * sight))
                    * Math.max(0, 1 - age / 8.0);
            case 3 -> bump *= Math.max(0, 1 - age / 20.0);
            // mending: it stands at its mend base
            case 4, 5 -> feet = m.mendBase();
            default -> { }
        }
        bump *= LairKnots.out(m, pt);
        // A bump under 0.02 is not drawn at all.
        if (bump < 0.02) {
            return null;
        }
        return new ClientTremor.RenderState(new BumpFrame(new Vec3(feet.x, feet.y, feet.z), UP, forward),
                MINI_SHAPE.withAmplitude(bump), MINI + MINI_UP, now, -0x40000000 + m.getId(), Stage.HUNTING,
                Double.NaN, null);
    }

    /** Rise and settle over a 26-tick span. */
    static double up(double age) {
        return up(age, 26);
    }

    static double up(double age, int ticks) {
        // The settle begins at ticks minus 7 and is scaled over 7 ticks; for 26 it begins at tick
        // 19.
        return SleeperEntity.smooth(age / 6) * (1 - SleeperEntity.smooth((age - (ticks - 7)) / 7));
    }

    /**
     * The x and z of the nearest lair within range that has flag 2 set and a positive period; null if none.
     */
    public static double[] nearestLair(ClientLevel level, double x, double z, double range) {
        // Distances are compared squared, so only lairs strictly closer than range count.
        double low = range * range;
        double[] best = null;
        for (LairClient.Seen id : LairClient.LAIRS.values()) {
            if (id.level != level || (id.p.flags() & TremorLairPayload.WORLD) == 0
                    || id.p.r1() <= 0) {
                continue;
            }
            double d = (id.p.x() - x) * (id.p.x() - x) + (id.p.z() - z) * (id.p.z() - z);
            if (d < low) {
                low = d;
                best = new double[] {id.p.x(), id.p.z()};
            }
        }
        return best;
    }

    static final class MiniRenderer extends EntityRenderer<MiniTremor> {
        /** Shell pieces round the core; the last sits on top. */
        private static final int SHELL = 7;

        private final BlockRenderDispatcher blocks;

        MiniRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.blocks = ctx.getBlockRenderDispatcher();
            this.shadowRadius = 0;
        }

        @Override
        public ResourceLocation getTextureLocation(MiniTremor e) {
            return InventoryMenu.BLOCK_ATLAS;
        }

        @Override
        public void render(MiniTremor e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
            final int st = e.state();
            // States 0 and 3 draw nothing here.
            if (st != 1 && st != 2 && st != 4 && st != 5) {
                return;
            }
            final boolean lunge = st == 2;
            final boolean knot = st == 4 || st == 5 || (lunge && e.struckMending());
            // The open span is 40 ticks, or 70 in state 5.
            final int out = 10 + (st == 5 ? 60 : 30);
            final int total = out + 10;
            final float flightAge = lunge ? e.stateAge() + pt : 0;
            // a struck one keeps counting from the age it was struck at
            final float struck = lunge ? e.struckAt() : 0;
            final float age = lunge ? struck + flightAge : e.stateAge() + pt;
            final BlockState floor = e.level()
                    .getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.5, e.getZ()));
            final BlockState stone = TremorBlocks.OILED_STONE.get().defaultBlockState();
            // The ground is used unless it is air, fluid, oiled stone or not a model block.
            // Otherwise deepslate below y 0 and stone above stand in.
            BlockState core = floor.isAir() || !floor.getFluidState().isEmpty()
                    || floor.is(TremorBlocks.OILED_STONE.get())
                    || floor.getRenderShape() != RenderShape.MODEL
                            ? (e.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState() : floor;
            // Seeded from the id alone, so each mini's shell looks the same from frame to frame.
            final Random r = new Random(e.getId() * -7046029254386353131L);
            final float rise = lunge ? struck : age;
            final float sight = ResonantSight.sight();
            final double raise = knot
                    ? SleeperEntity.smooth(rise / 5.0)
                            * (1 - SleeperEntity.smooth((rise - out) / 10f))
                    : WorldLairClient.up(rise) * sight;
            double open = knot
                    ? SleeperEntity.smooth((rise - 3f) / 3.0)
                            * (1 - SleeperEntity.smooth((rise - (out - 3)) / 3.0))
                    : HeartRules.drawnOpen(rise) * sight;
            // a struck one is blown wide open
            open += (1 - open) * SleeperEntity.smooth(flightAge / 3.0);
            // a struck one shrinks away over eight ticks
            final float blown = lunge ? Math.max(0, 1 - flightAge / 8f) : 1;

            // Never below 0.0475, so a knotted core never vanishes entirely.
            final float swell = knot ? 0.95f * (float) Math.max(0.05, raise) : 1;
            double hump = knot ? 0.3 : (-0.8 + raise * 1.38);
            hump += 0.03 * Math.sin(age * 0.9);
            if (lunge) {
                hump += 0.1 * flightAge - 0.014 * flightAge * flightAge;
            }
            // a rising one leans forward for a moment, tilted toward the player's height
            final double lean = knot || lunge ? 0 : sight * 1.25 * SleeperEntity.smooth((rise - 6f) / 3.0)
                    * (1 - SleeperEntity.smooth((rise - 9f) / 5.0));
            double dip = 0.1;
            final LocalPlayer me = Minecraft.getInstance().player;
            if (me != null && lean > 0) {
                double hx = me.getX() - e.getX(), hz = me.getZ() - e.getZ();
                // The slope up to the player's middle, clamped to 0.1 to 1.5. The flat distance is
                // at least 0.8 so a player overhead does not blow it up.
                dip = Math.max(0.1, Math.min(1.5, (me.getY() + 0.9 - (e.getY() + hump))
                        / Math.max(0.8, Math.sqrt(hx * hx + hz * hz))));
            }

            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            final float glance = e.sinceGlance() + pt;
            if (glance < 6f) {
                // a short recoil after a glance
                float turn = 1 - glance / 6f;
                pose.translate(0, 0, -0.1 * turn * Math.cos(glance * 1.4));
                pose.mulPose(Axis.XP.rotation(-0.14f * turn));
            }

            final var flesh = TremorBlocks.LAIR_VEIN.get().defaultBlockState().setValue(
                    LairVeinBlock.PULSE, open > 0.6 ? 1 : open > 0.2 ? 2 : 0);
            final float ball = 0.5f * blown * swell * (1 + (knot ? 0.13f : 0.07f) * (float) Math.sin(age * (knot ? 1.1 : 1.4)));
            if (ball > 0.01f) {
                pose.pushPose();
                pose.translate(0, hump + dip * lean, lean + (knot ? 0.12 : 0));
                pose.mulPose(Axis.YP.rotation(age * 0.07f));
                pose.mulPose(Axis.XP.rotation(0.5f));
                pose.scale(ball, ball, ball);
                // After scaling, this centres the unit block on the pivot so rotations turn it
                // about its middle.
                pose.translate(-0.5, -0.5, -0.5);
                // 0xF000F0 is full block and sky light, so a wide-open core glows whatever the
                // light around it.
                blocks.renderSingleBlock(flesh, pose, buffers, open > 0.6 ? 0xF000F0 : light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }

            for (int i = 0; i < SHELL; i++) {
                boolean top = i == SHELL - 1;
                // Six side pieces spaced a sixth of a turn apart, each jittered by up to 0.35
                // radians; the top piece ignores the angle.
                double ang = 2 * Math.PI * i / (SHELL - 1) + (r.nextDouble() - 0.5) * 0.7;
                double tx = top ? 0 : (0.3 + 0.1 * r.nextDouble()) * (1 + 0.8 * open + 0.5 * flightAge) * swell;
                double ty = top ? 0.34 + 0.32 * open + 0.12 * flightAge : (r.nextDouble() - 0.45) * 0.42;
                ty *= swell;
                float s = (0.4f + 0.2f * r.nextFloat()) * blown * swell;
                float spin = r.nextFloat() * 6.283f;
                float jig = r.nextFloat() * 6.283f;
                // one piece in four is oiled stone, the rest the ground it stands on
                BlockState block = r.nextInt(4) == 0 ? stone : core;
                // The random draws above are made even for a piece that is skipped, so every piece
                // keeps the same draws each frame.
                if (s <= 0.01f) {
                    continue;
                }
                pose.pushPose();
                pose.translate(tx * Math.cos(ang), hump + ty, tx * Math.sin(ang));
                pose.mulPose(Axis.YP.rotation(spin + flightAge * 0.3f));
                pose.mulPose(Axis.XP.rotation((float) Math.sin(jig + age * 0.2) * 0.25f + (float) (open * 0.5)));
                pose.scale(s, s, s);
                pose.translate(-0.5, -0.5, -0.5);
                blocks.renderSingleBlock(block, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                // struck pieces carry cracks that widen as it flies apart
                if (lunge) {
                    ResonantSight.cracks(buffers.getBuffer(Sheets.cutoutBlockSheet()),
                            pose.last(), Math.min(9, 4 + (int) (flightAge * 1.5f)), light);
                }
                pose.popPose();
            }
            pose.popPose();
        }
    }
}
