package tremor.depth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.Difficulty;
import tremor.core.chase.ChasePace;
import tremor.core.depth.DepthBar;
import tremor.core.depth.DepthSight;
import tremor.core.depth.DepthTunnels;
import tremor.core.depth.DepthWayOut;
import tremor.core.depth.OilEdge;
import tremor.core.math.SeedMix;
import tremor.lair.Lairs;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorShaftPayload;
import tremor.sound.TrialCues;
import tremor.wasteland.BellyEnding;

/**
 * Drives a player's run through the depth: the tunnels, the cave closing behind them and the
 * way out.
 */
public final class Depth {

    enum Phase { ENTERING, INSIDE, ENDING }

    private static final Map<Integer, Event> events = new LinkedHashMap<>();

    /**
     * Every five ticks while the player is in a pocket: once the grace is spent, or while the
     * pursuer lurks, the pocket's walls are scheduled to turn to oil.
     */
    private static void climb(Event e, ServerLevel level, int fi) {
        long dt = level.getGameTime();
        // fi is negative outside a pocket.
        if (fi < 0 || dt % 5 != 0) return;
        double g = ChasePace.of(Difficulty.current().gameLevel(level.getDifficulty().getId())).grace();
        double sheltered = e.oilHunt.sheltered();
        boolean chasing = sheltered >= g;
        Map<Long, Double> own = e.tunnels().pocketWalls(fi);

        if (!e.oilHunt.lurking() && !chasing) return;

        for (Map.Entry<Long, Double> w : own.entrySet()) {
            BlockPos b = e.cell(w.getKey());
            // A wall already scheduled is skipped, so no wall is ever scheduled twice.
            if (e.stainDue.containsKey(b)) continue;
            // While chasing, a wall of value 2.5 is due 20 * (1.2 + 2.0 * 1.5) = 84 ticks on, and
            // any value up to 1 is due after 24 ticks.
            if (chasing) {
                // the grace is spent: every wall goes, the higher ones later
                schedule(e, level, b,
                        dt + Math.round(20 * (1.2 + 2.0 * Math.max(0, w.getValue() - 1))));
                continue;
            }
            // only the walls whose share of the grace has run out
            double run = g * w.getValue();
            // A wall is scheduled 1.2 s before its share of the grace runs out, and the 24-tick
            // delay is that same 1.2 s, so it turns right at its share. With a grace of 10 s and a
            // value of 0.5, it is scheduled once sheltered reaches 3.8 s.
            if (sheltered >= run - 1.2) {
                schedule(e, level, b, dt + Math.round(24));
            }
        }
        // once a second, how far the ink has climbed in each band of the pocket
        if (dt % 20 == 0 && (e.oilHunt.lurking() || chasing)) {
            int[] black = new int[3];
            int[] dabbed = new int[3];
            int[] all = new int[3];
            for (Map.Entry<Long, Double> w : own.entrySet()) {
                // The bands match the log: below 0.25 is the floor, up to 1.0 the head, and above
                // that the rest.
                int band = w.getValue() < 0.25 ? 0
                        : w.getValue() <= 1.0 ? 1 : 2;
                BlockPos b = e.cell(w.getKey());
                all[band]++;
                if (level.getBlockState(b).is(TremorBlocks.OIL_MASS.get())) {
                    black[band]++;
                }
                if (e.stainDue.containsKey(b)) {
                    dabbed[band]++;
                }
            }
            Tremor.LOGGER.info("depth: pocket {} ink climbing, grace {} of {} s{}: "
                            + "floor {}+{}/{}, head {}+{}/{}, above {}+{}/{}",
                    fi, String.format(Locale.ROOT, "%.2f", sheltered), g,
                    chasing ? " (it comes)" : "", black[0], dabbed[0], all[0], black[1],
                    dabbed[1], all[1], black[2], dabbed[2], all[2]);
        }
    }

    /**
     * The cave starts closing: the shaft top first, then the cave cells, those far from the
     * foot of the stairs before those near it.
     */
    private static void startCollapse(Event e, ServerLevel level, double live) {
        e.collapse = level.getGameTime();
        DepthTunnels tunnels = e.tunnels();
        List<int[]> way = tunnels.way();
        int[] top = way.get(way.size() - 1);
        // Cells of the climb are left out of the cave, so the stairs never close.
        Set<Long> climb = new HashSet<>();
        for (int[] c : tunnels.climb()) climb.add(DepthTunnels.key(c[0], c[1], c[2]));
        // Without stairs, the top of the way stands in for the foot.
        int[] foot = tunnels.climb().isEmpty() ? top : tunnels.climb().get(0);
        List<Long> cave = new ArrayList<>();
        // Starting at 1 keeps the sweep's division away from zero when every cave cell sits at the
        // foot.
        double far = 1;
        for (Map.Entry<Long, Integer> c : tunnels.cells().entrySet()) {
            int kind = c.getValue();
            long k = c.getKey();
            if (kind != 4 && kind != 6
                    && kind != 5 || climb.contains(k)) continue;
            cave.add(k);
            far = Math.max(far, Math.hypot(DepthTunnels.a(k) - foot[0],
                    DepthTunnels.k(k) - foot[2]));
        }

        record Due(long cell, double at) {}
        List<Due> order = new ArrayList<>();
        // The shaft closes from below: two under the top at 0.1 s, one under at 0.4 s and the top
        // itself at 2.5 s.
        order.add(new Due(DepthTunnels.key(top[0], top[1] - 2, top[2]), 0.1));
        order.add(new Due(DepthTunnels.key(top[0], top[1] - 1, top[2]), 0.4));
        order.add(new Due(DepthTunnels.key(top[0], top[1], top[2]), 2.5));

        for (long k : cave) {
            int a = DepthTunnels.a(k);
            int b = DepthTunnels.b(k);
            int kk = DepthTunnels.k(k);
            // a seeded value in [-0.5, 0.5)
            double jitter = (SeedMix.of(e.seed ^ 0xc105eL, k) >>> 11) * 0x1.0p-53 - 0.5;
            // Cells straight over the top close from 2.5 s on, 0.1 s later for each block above
            // the top. Other kind 5 cells take 0.6 to 1.4 s, plus 0.3 s for each block below two
            // above the top.
            if (tunnels.kind(a, b, kk) == 5) {
                boolean over = a == top[0] && kk == top[2];
                order.add(new Due(k, over ? 2.5 + 0.1 * (b - top[1])
                        : 0.6 + 0.8 * (jitter + 0.5) + 0.3 * (top[1] + 2 - b)));
                continue;
            }
            boolean walled = false;
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                walled |= tunnels.kind(a + d[0], b + d[1], kk + d[2]) == 1;
            }
            // The sweep is 0 at the farthest cell and 1 at the foot, so far cells fall due at
            // about 1 s and cells by the foot at about 5.6 s. An unwalled cell adds 0.9 s and the
            // jitter adds up to 0.25 s either way.
            double sweep = 1 - Math.hypot(a - foot[0], kk - foot[2]) / far;
            order.add(new Due(k, 1 + 4.6 * sweep + (walled ? 0 : 0.9) + 0.5 * jitter));
        }
        // Sorting puts closing and closingAt in ascending time order, which the release loop in
        // collapse relies on: it stops at the first cell not yet due.
        order.sort(Comparator.comparingDouble(Due::at));
        for (Due o : order) {
            e.closing.add(e.cell(o.cell()));
            e.closingAt.add(e.collapse + Math.round(20 * o.at()));
        }

        Vec3 pool = e.world(new double[] {top[0] + 0.5, top[1] + 2.5,
                top[2] + 0.5});
        TrialCues.collapse(level, pool);
        Tremor.LOGGER.info("depth: the cave closes {} s into the tunnels, {} cells",
                String.format(Locale.ROOT, "%.1f", live), e.closing.size());
    }

    private static void collapse(Event e, ServerPlayer player, ServerLevel level) {
        double t = (level.getGameTime() - e.collapse) / 20.0;
        long now = level.getGameTime();
        // release the cells whose time has come
        while (e.closingDue < e.closing.size() && e.closingAt.get(e.closingDue) <= now) {
            e.due.add(e.closing.get(e.closingDue++));
        }
        AABB near = player.getBoundingBox().inflate(0.6, 0.3, 0.6);
        double[] feet = e.cells(player.position().add(0, 0.1, 0));
        // Without stairs, foot is null: onStair holds, only cells touching the player are kept,
        // and no way out is searched for.
        int[] foot = e.tunnels().climb().isEmpty() ? null : e.tunnels().climb().get(0);
        boolean onStair = foot == null || e.tunnels().climb().stream().anyMatch(c ->
                c[0] == (int) Math.floor(feet[0]) && c[2] == (int) Math.floor(feet[2])
                        && c[1] <= feet[1] + 0.5 && c[1] + 3 > feet[1]);
        // never close a cell touching the player, nor, off the stairs, one on the line to the
        // foot of the stairs
        Predicate<BlockPos> kept = pos ->
                near.intersects(new AABB(pos)) || (!onStair && onTheWay(e, pos, feet, foot));

        // the cells that keep a way to the stairs open; null when none is found, then nothing
        // closes
        Set<BlockPos> way = !e.due.isEmpty() && foot != null ? wayOut(e, player, level, feet, kept) : Set.of();
        if (now % 20 == 0 && !e.due.isEmpty()) {
            Tremor.LOGGER.info("depth: the closing, {} cells due, the way out {}", e.due.size(),
                    way == null ? "not found: nothing closes" : way.size() + " cells kept");
        }

        // Only cells that are no longer open leave the list. A cell that is kept, busy or has no
        // solid side stays and is tried again on a later tick.
        e.due.removeIf(pos -> {
            BlockState here = level.getBlockState(pos);
            if (!Slides.open(here)) return true;
            // A null way means nothing closes this tick.
            if (way != null && !Slides.busy(level, pos) && !kept.test(pos)
                    && !way.contains(pos)) {
                Direction from = wall(level, pos);
                if (from != null) {
                    e.body.remove(pos);
                    // The slide takes 10 to 19 ticks, seeded by the cell, and brings in the state
                    // of the solid neighbour on that side.
                    Slides.close(level, pos, level.getBlockState(pos.relative(from)),
                            from, 10 + (int) (10 * ((SeedMix.of(e.seed, pos.asLong()) >>> 11)
                                    * 0x1.0p-53)));
                }
                return false;
            }
            return false;
        });
        // the shaft seals after three seconds
        if (t >= 3 && !e.sealed) {
            // The flag makes this happen once. The count is the cells already released plus those
            // not yet due.
            e.sealed = true;
            Tremor.LOGGER.info("depth: the shaft sealed, {} cells of the cave still to close",
                    e.due.size() + e.closing.size() - e.closingDue);
        }
        if (e.phase == Phase.INSIDE) {
            junction(e, player, level, t);
        }
    }

    /** The cells to keep open so the player can still reach the stairs; null when there is no such way. */
    private static Set<BlockPos> wayOut(Event e, ServerPlayer player, ServerLevel level, double[] feet,
            Predicate<BlockPos> kept) {
        Set<Long> goal = new HashSet<>();
        for (int[] c : e.tunnels().climb()) {
            goal.add(DepthTunnels.key(c[0], c[1], c[2]));
        }
        AABB body = player.getBoundingBox();
        // The cache is made anew on each call, so each cell's state is read at most once per
        // search.
        Map<Long, Boolean> seen = new HashMap<>();
        DepthWayOut.Cells cells = new DepthWayOut.Cells() {
            @Override
            public boolean open(int a, int b, int k) {
                return seen.computeIfAbsent(DepthTunnels.key(a, b, k), key -> {
                    BlockPos pos = e.cell(a, b, k);
                    // A busy cell counts as open only where it overlaps the player's body.
                    return Slides.open(level.getBlockState(pos))
                            && (!Slides.busy(level, pos) || body.intersects(new AABB(pos)));
                });
            }

            @Override
            public boolean water(int a, int b, int k) {
                return level.getFluidState(e.cell(a, b, k)).is(FluidTags.WATER);
            }
        };
        int[] at = {(int) Math.floor(feet[0]), (int) Math.floor(feet[1]), (int) Math.floor(feet[2])};
        Set<Long> way = DepthWayOut.keep(at, goal, cells, key -> kept.test(e.cell(key)), 4000);
        // An empty result becomes null, which stops all closing in collapse.
        if (way.isEmpty()) {
            return null;
        }
        Set<BlockPos> out = new HashSet<>();
        for (long c : way) {
            out.add(e.cell(c));
        }
        return out;
    }

    /** Whether the cell lies within the player's height on the line from their feet to the foot of the stairs. */
    private static boolean onTheWay(Event e, BlockPos pos, double[] feet, int[] foot) {
        double[] c = e.cells(Vec3.atCenterOf(pos));
        if (!(c[1] < feet[1] - 0.5) && !(c[1] > feet[1] + 2.5)) {
            double ax = foot[0] + 0.5 - feet[0];
            double az = foot[2] + 0.5 - feet[2];
            double len = ax * ax + az * az;
            // u is clamped to the segment from the feet to the centre of the foot cell. When the
            // two nearly meet, the distance is measured from the feet.
            double u = len < 1e-06 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((c[0] - feet[0]) * ax + (c[2] - feet[2]) * az) / len));
            // The cell is on the way when it lies within 1.1 cells of that segment, measured
            // across the ground.
            return Math.hypot(c[0] - feet[0] - u * ax, c[2] - feet[2] - u * az) < 1.1;
        }
        return false;
    }

    /** A solid side to slide the closing block in from, starting at a seeded side; null when there is none. */
    private static Direction wall(ServerLevel level, BlockPos pos) {
        Direction[] all = Direction.values();
        // The start side depends only on the position, so a cell always tries its sides in the
        // same order. floorMod keeps the index within the six directions even for a negative hash.
        int first = (int) Math.floorMod(SeedMix.of(5902814L, pos.asLong()), (long) all.length);
        for (int i = 0; i < all.length; i++) {
            Direction d = all[(first + i) % all.length];
            if (Slides.solid(level, pos.relative(d))) {
                return d;
            }
        }
        return null;
    }

    /**
     * The top of the stairs: its a, b and k, the direction along the stairs and the number of
     * steps; null when the climb is too short.
     */
    private static int[] stairTop(Event e) {
        List<int[]> climb = e.tunnels().climb();
        // The direction is taken from the foot to the third climb cell, so at least three are
        // needed.
        if (climb.size() < 3) return null;
        int[] foot = climb.get(0);
        int[] first = climb.get(2);
        int da = first[0] - foot[0];
        int dk = first[2] - foot[2];
        int floor = foot[1] - 1; // the tunnel floor
        int steps = 0;
        // The highest climb cell sets the steps. With the foot at b 10, the floor is 9, and a cell
        // at b 14 gives 14 - 2 - 9 = 3 steps. Never more than 6 are counted.
        for (int[] c : climb) steps = Math.max(steps, c[1] - 2 - floor);
        steps = Math.min(steps, 6);
        return new int[] {foot[0] + steps * da, floor + steps, foot[2] + steps * dk,
                da, dk, steps};
    }

    /**
     * The way out: without stairs the player gets out once climbed out; on the stairs the oil
     * rises over the eyes step by step, and half way up the screen goes black and the player
     * is cut out.
     */
    private static void junction(Event e, ServerPlayer player, ServerLevel level, double t) {
        int[] head = stairTop(e);
        double[] feet = e.cells(player.position().add(0, 0.1, 0));
        long now = level.getGameTime();
        if (head == null) {
            if (e.tunnels().climbedOut(feet[0], feet[1], feet[2])) {
                out(e, player, level, t);
            }
            return;
        }
        // Once the cut is set, the oil and the step count are left alone until it is due.
        if (e.cutAt >= 0) {
            if (now >= e.cutAt) cut(e, player, level, head, t);
            return;
        }
        int floor = e.tunnels().climb().get(0)[1] - 1;
        // count the steps only while standing on the stairs
        boolean on = e.tunnels().climb().stream().anyMatch(c ->
                c[0] == (int) Math.floor(feet[0]) && c[2] == (int) Math.floor(feet[2])
                        && c[1] <= feet[1] + 0.5 && c[1] + 3 > feet[1]);
        // Off the stairs the count drops to 0. In the air it keeps its last value.
        if (!on) e.stood = 0;
        else if (player.onGround()) e.stood = (int) Math.round(feet[1] - floor);
        double aim = OilEdge.climb(e.stood, head[5]);
        if (aim >= 0.5) {
            PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(true, 40,
                            263174, 1.0f), new CustomPacketPayload[0]);
            // The cut waits for the oil still to rise, at 40 ticks for the whole, plus 3. From a
            // level of 0.4 that is 24 + 3 = 27 ticks.
            e.cutAt = now + (long) Math.ceil((1.0 - e.oilLevel) * 40) + 3;
            Tremor.LOGGER.info("depth: up the way out {} s into the closing, half way the oil "
                            + "goes on over the eyes",
                    String.format(Locale.ROOT, "%.1f", t));
            return;
        }
        // The aim is sent to the player only when it changes.
        if (aim != e.oilAim) {
            e.oilAim = aim;
            Tremor.LOGGER.info("depth: on step {} of {} of the way out, the oil over the "
                            + "eyes to {}", e.stood, head[5],
                    String.format(Locale.ROOT, "%.2f", aim));
            PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(aim > 0, 60,
                    263174, (float) aim), new CustomPacketPayload[0]);
        }
        // the oil level eases toward the aim by at most a sixtieth a tick
        double pace = 1.0 / 60;
        // Rising from 0 to 0.5 takes 30 ticks.
        e.oilLevel += Math.max(-pace, Math.min(pace, aim - e.oilLevel));
    }

    /** Sends the player the cells of the way up. */
    private static void shaft(Event e, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new TremorShaftPayload(
                e.tunnels().climb().stream()
                        .mapToLong(c -> e.cell(c[0], c[1], c[2]).asLong()).toArray(),
                e.seed), new CustomPacketPayload[0]);
    }

    /** Half way up the stairs: the player is handed to the belly ending, or simply let out when it cannot take them. */
    private static void cut(Event e, ServerPlayer player, ServerLevel level, int[] head, double t) {
        // When the belly ending cannot take the player, this is a plain way out.
        if (!BellyEnding.readyFor(player)) {
            out(e, player, level, t);
            return;
        }
        // the player's place and facing relative to the stairs
        Vec3 step = e.world(new double[] {head[0] + 0.5, head[1], head[2] + 0.5});
        Vec3 next = e.world(new double[] {head[0] + head[3] + 0.5, head[1],
                head[2] + head[4] + 0.5});
        Vec3 d = next.subtract(step).normalize();
        Vec3 rel = player.position().subtract(step);
        // along and across are the player's offset along the stairs and to their side. Both are
        // measured before the tear-down below.
        double along = rel.x * d.x + rel.z * d.z;
        double across = -rel.x * d.z + rel.z * d.x;
        // Yaw 0 faces +z, hence atan2(-x, z). The yaw passed on is relative to the stairs, wrapped
        // to plus or minus 180.
        float stairYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float yaw = Mth.wrapDegrees(player.getYRot() - stairYaw);
        float pitch = player.getXRot();
        logOut(e, t, " up the way out");
        Lairs.trialOver(player, true, e.m.fromLevel, e.m.fromPos);
        TrialCues.depthEnd(player, true, e.inTunnels >= 0,
                e.lunge >= 0);
        status(player, "OUT");
        events.remove(e.run.id);
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE, new CustomPacketPayload[0]);
        clearBeam(e, level);
        unbuild(e, level);
        player.removeEffect(MobEffects.WATER_BREATHING);
        dropLamp(player);
        player.setAirSupply(player.getMaxAirSupply());
        player.resetFallDistance();
        BellyEnding.climbIn(player, along, across, rel.y, yaw, pitch);
    }

    private static void out(Event e, ServerPlayer player, ServerLevel level, double t) {
        logOut(e, t, "");
        finish(e, player, level, "You got out", "OUT");
    }

    /** Logs how the player got out. */
    private static void logOut(Event e, double t, String how) {
        Tremor.LOGGER.info("depth: out{} {} s into the closing; the head out in the cave "
                        + "{} s into the tunnels; the pursuer behind least {} mean {}", how,
                String.format(Locale.ROOT, "%.1f", t),
                String.format(Locale.ROOT, "%.1f", (e.out - e.inTunnels) / 20.0),
                e.oilHunt == null ? "-" : String.format(Locale.ROOT, "%.1f", e.oilHunt.least()),
                e.oilHunt == null ? "-" : String.format(Locale.ROOT, "%.1f", e.oilHunt.mean()));
    }

    /**
     * Whether the point is in the beam and no block stands between it and the player's eye.
     * Fluids are looked through.
     */
    private static boolean lit(ServerPlayer player, ServerLevel level, Vec3 at, double reach) {
        if (!inBeam(player, at, reach)) return false;
        Vec3 eye = player.getEyePosition();
        double d = at.distanceTo(eye);
        // Fluid.NONE lets the ray pass through water and oil.
        BlockHitResult hit = level.clip(new ClipContext(eye, at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // a hit only counts when it lands short of the point
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceTo(eye) > d - 0.6;
    }

    /** Near a bar, logs whether the server and the sight rule agree that it is lit. */
    private static void logBarSight(Event e, ServerPlayer player, DepthBar bar, int n, boolean lit) {
        double[] eye = e.cells(player.getEyePosition());
        // only near the bar
        int along = along(e, e.cells(player.position().add(0, player.getBbHeight() / 2.0F, 0)));
        // Off the way, or more than 12 cells before the bar, nothing is logged.
        if (along < 0 || bar.crossing().at() - along > 12) return;
        Vec3 look = player.getLookAngle();
        double[] ahead = e.cells(player.getEyePosition().add(look));
        double[] lk = {ahead[0] - eye[0], ahead[1] - eye[1], ahead[2] - eye[2]};
        int[] w = e.tunnels().way().get(along);
        double[] mid = {w[0] + 0.5, w[1] + 0.5, w[2] + 0.5};
        Map<Long, Integer> cells = e.tunnels().cells();
        Tremor.LOGGER.info("depth: sight bar {} from cell {}: eye in cell {} {} {}, "
                        + "server {}, rule at eye {}, rule at middle {}",
                bar.crossing().at(), along,
                String.format(Locale.ROOT, "%.2f", eye[0] - Math.floor(eye[0])),
                String.format(Locale.ROOT, "%.2f", eye[1] - Math.floor(eye[1])),
                String.format(Locale.ROOT, "%.2f", eye[2] - Math.floor(eye[2])),
                lit,
                DepthSight.lights(cells, bar, eye, lk),
                DepthSight.lights(cells, bar, mid, lk));
        // Bit n marks bar n as logged lit.
        if (lit) e.barLogged |= 1L << n;
    }

    /** Whether the beam reaches any part of the block: its point nearest the beam's axis is tested. */
    private static boolean inBeamBlock(ServerPlayer player, BlockPos b) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The block centre is projected onto the look ray, never behind the eye. Clamping that
        // point into the block gives the block's point nearest the axis.
        Vec3 axis = eye.add(look.scale(Math.max(0, Vec3.atCenterOf(b).subtract(eye).dot(look))));
        Vec3 near = new Vec3(
                Math.max(b.getX(), Math.min(b.getX() + 1, axis.x)),
                Math.max(b.getY(), Math.min(b.getY() + 1, axis.y)),
                Math.max(b.getZ(), Math.min(b.getZ() + 1, axis.z)));
        return inBeam(player, near, 10.0);
    }
}
