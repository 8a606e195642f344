package tremor.lair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.core.lair.Closing;
import tremor.core.lair.LairShape;
import tremor.depth.TrialRuns;
import tremor.entity.Belly;
import tremor.wasteland.Wasteland;

public final class WorldLairs {

    /** The phases of a lair being played. */
    enum Phase { ASLEEP, RAID, LOOSE, ESCAPE, CLOSING, SPENT }

    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();

    /** Players being taken into the trial right now. */
    private static final Set<UUID> TAKING = new HashSet<>();

    /** The blocks the closing has sliding. */
    private static final List<Slide> SLIDES = new ArrayList<>();

    /** The cells the closing is waiting to fill. */
    private static final List<Waiting> WAITING = new ArrayList<>();

    /**
     * A player dying within reach of a lair that holds them, or of one being
     * raided, leaves no drops: their stacks go into the belly instead.
     */
    private static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getDrops().isEmpty()) {
            return;
        }
        ServerLevel[] level = new ServerLevel[1];
        // When no lair holds the player, level[0] is set below from the player's own level.
        Live live = heldBy(level, player);
        if (live == null) {
            // Not held by a lair: any lair in its raid around them will do.
            level[0] = player.serverLevel();
            for (Live lived : LIVE.getOrDefault(level[0].dimension(), Map.of()).values()) {
                // A player no lair holds keeps their drops only near a lair in its RAID phase.
                WorldLairData.Lair also = lived.phase == Phase.RAID ? lair(level[0], lived.id) : null;
                if (also != null && reach(also, shape(also), 16.0, 8.0)
                        .contains(player.getX(), player.getY(), player.getZ())) {
                    live = lived;
                    break;
                }
            }
        }
        WorldLairData.Lair lair = live == null ? null : lair(level[0], live.id);
        // The player must be in the lair's level and inside its reach box. Otherwise the drops
        // fall as usual.
        if (lair == null || player.level() != level[0]
                || !reach(lair, shape(lair), 16.0, 8.0)
                .contains(player.getX(), player.getY(), player.getZ())) {
            return;
        }
        List<ItemStack> kept = new ArrayList<>();
        for (var drop : event.getDrops()) {
            kept.add(drop.getItem());
        }
        Belly.keepThings(player.server, player.getUUID(), kept);
        // With the event cancelled, nothing drops in the world, and the stacks exist only in the
        // belly.
        event.setCanceled(true);
        Tremor.LOGGER.info("Lair #{}: {} dies in it {}: {} stacks go into"
                        + " the belly",
                lair.id, player.getGameProfile().getName(),
                live.phase == Phase.RAID
                        ? "in its raid" : "with its heart torn off", kept.size());
    }

    /**
     * One tick of a loosed lair: its flooding, who carries the node, the
     * closing on them and the others, and whether they are out.
     */
    private static void finale(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // The flooding runs within a per-tick budget and resumes next tick.
        if (live.phase == Phase.ESCAPE && live.flooding != null) {
            long began = System.nanoTime();
            floodOn(level, lair, live);
            live.worst = Math.max(live.worst, System.nanoTime() - began);
        }
        // With its carrier out or taken, it only closes on those left in it.
        if (live.phase == Phase.ESCAPE && (live.carrierOut || live.carrierTaken)) {
            others(level, lair, live, now, null);
            return;
        }
        // Whoever of the party holds the node carries on as its runner.
        {
            ServerPlayer had = runner(level, lair, live);
            // The runner passes to another party member only when the current one no longer holds
            // the node. Among holders, the first in party order wins.
            if (had == null || !holds(had, lair.id)) {
                for (ServerPlayer p : party(level, lair, live)) {
                    if (holds(p, lair.id)) {
                        live.runner = p.getUUID();
                        Tremor.LOGGER.info("Lair #{}: {} has the node now",
                                lair.id, p.getGameProfile().getName());
                        break;
                    }
                }
            }
        }
        ServerPlayer player = goesOn(level, lair, live);
        if (player == null) {
            // Nobody goes on: the nodes the runner and the lair still hold go back.
            ServerPlayer gone = live.runner == null ? null : level.getServer()
                    .getPlayerList().getPlayer(live.runner);
            // Both the departed runner's nodes and those left lying in the lair go back.
            int kept = (gone == null ? 0 : swallowNodes(level, gone, lair.id, false))
                    + sweepNodes(level, lair, live.shape);
            over(level, lair, live, now, "its player is gone, dead or far; "
                    + kept + " node(s) go back into the ground", false);
            return;
        }
        if (live.phase == Phase.LOOSE) {
            glow(level, live, now);
            if (holds(player, lair.id)) {
                escape(level, lair, live, player, now);
            } else if (now % 20 == 0) {
                status(level, "worldlair: LOOSE");
            }
            return;
        }
        sinking(live, now);
        ambush(level, lair, live, player, now);
        LairShape shape = live.shape;
        int way = level(lair, shape, player.getX(), player.getY(), player.getZ(), 6.0);
        int chased = shape.chased(player.getX() - lair.x, player.getY() - lair.y,
                player.getZ() - lair.z, 6.0);
        Double mine = closesAt(lair, live, player);
        // Off the flooded cells, the carrier's point falls back to where the shape says they are
        // being chased.
        int at = mine != null ? (int) Math.floor(mine) : chased;
        // The front stays still for the first 50 ticks (2.5 s) after the node is taken.
        long t = now - live.escapeAt - 50L;
        // The front is paced by the carrier or whoever is furthest behind.
        int pace = Math.min(at, behind(level, lair, live, player));
        if (t >= 0) {
            // The rate is 0.19 once the front is past the descent, and 0.23 before that. The low
            // 16 bits of the seed give a phase in 0 to 2π, e.g. 0x8000 gives π.
            live.front = Closing.step(live.front, pace, t, live.front >= shape.descent
                            ? 0.19 : 0.23,
                    (lair.seed & 0xFFFFL) / 65536.0 * 2 * Math.PI);
            long begun = System.nanoTime();
            close(level, lair, live, now,
                    live.front < shape.foot ? 84 : 28);
            live.worst = Math.max(live.worst, System.nanoTime() - begun);
            live.most = Math.max(live.most, SLIDES.size() + WAITING.size());
            // The log is written once a second (every 20 ticks) after the front starts moving.
            if (t % 20 == 0) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Lair #%d: the closing %d s on (its longest tick %.2f ms, %d sliding or waiting at most): its front at point %.1f, %s at %s",
                        lair.id, t / 20L, live.worst / 1e6,
                        live.most, live.front, player.getGameProfile().getName(),
                        chased == -1
                                ? String.format(Locale.ROOT, "the heart's cave, %.1f ahead",
                                (mine == null ? shape.foot : mine) - live.front)
                                : String.format(Locale.ROOT, "point %d, %.1f ahead", at,
                                (mine == null ? at : mine) - live.front))
                        + (pace < at ? String.format(Locale.ROOT,
                        "; its pace by one behind at point %d", pace) : ""));
            }
        }
        others(level, lair, live, now, player);
        boolean bowl = inBowl(lair, player);
        // The carrier is caught once the front is 0.6 points past their own cell. Inside the bowl
        // they are never caught.
        if (!bowl && (mine != null ? live.front >= mine + 0.6
                : Closing.caught(live.front, at, shape.foot))) {
            // A carrier taken with others still in it: it closes on slowly by them.
            if (behind(level, lair, live, player) < Integer.MAX_VALUE) {
                live.carrierTaken = true;
                caught(level, lair, live, player, now,
                        "the lair closed on them, the node's carrier", false);
                Tremor.LOGGER.info("Lair #{}: the node's carrier is taken with"
                                + " others still in it: it closes on slowly,"
                                + " {} points a second",
                        lair.id, 0.8);
                return;
            }
            caught(level, lair, live, player, now, chased == -1
                    ? String.format(Locale.ROOT, "its heart's cave squeezed in on them at %.0f %.0f %.0f",
                    player.getX(), player.getY(), player.getZ())
                    : way != Integer.MIN_VALUE && way >= shape.foot
                            ? "the lair closed on them"
                            : String.format(Locale.ROOT, "the lair closed on them off its way, at %.0f %.0f %.0f",
                            player.getX(), player.getY(), player.getZ()), true);
            return;
        }
        // The carrier is out in the bowl, within the last 4 route points, or when open() allows
        // it. Otherwise this tick ends.
        if (!bowl && way < shape.route.size() - 4 && !open(level, player)) {
            return;
        }
        Tremor.LOGGER.info("Lair #{}: {} is out with {} ({}), {} s after"
                        + " taking it",
                lair.id, player.getGameProfile().getName(),
                holds(player, lair.id) ? "the node" : "nothing",
                bowl ? "in the mouth's bowl"
                        : way >= shape.route.size() - 4 ? "at the mouth"
                        : String.format(Locale.ROOT, "under the sky at %.0f %.0f %.0f",
                        player.getX(), player.getY(), player.getZ()),
                (now - live.escapeAt) / 20L);
        if (holds(player, lair.id)) {
            TremorTriggers.fire(TremorTriggers.OUT, player);
        }
        status(level, "worldlair: OUT");
        order(level, lair, live);
        if (behind(level, lair, live, player) < Integer.MAX_VALUE) {
            live.carrierOut = true;
            Tremor.LOGGER.info("Lair #{}: the node is out, others still in"
                    + " it: it closes on by them", lair.id);
            return;
        }
        over(level, lair, live, now, "out", true);
    }

    /**
     * The point of whoever is furthest behind in the lair, besides the
     * carrier, test players included; Integer.MAX_VALUE when nobody is.
     */
    static int behind(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer carrier) {
        int least = Integer.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            boolean gone = p == carrier || p.isSpectator() || !p.isAlive()
                    || p.getUUID().equals(live.runner)
                    && (live.carrierTaken || live.carrierOut)
                    || TrialRuns.of(p) != null || inBowl(lair, p);
            Double at = gone ? null : closesAt(lair, live, p);
            if (at != null) {
                least = Math.min(least, (int) Math.floor(at));
            }
        }
        // Test players are counted by their stored points, so they hold the front back like
        // players do.
        for (Double ghost : live.ghosts) {
            least = Math.min(least, (int) Math.floor(ghost));
        }
        return least;
    }

    /**
     * The closing on everyone but the carrier; with no carrier it drives the
     * front itself, and ends the lair once nobody is left in it.
     */
    private static void others(ServerLevel level, WorldLairData.Lair lair,
            Live live, long now, ServerPlayer carrier) {
        if (carrier == null) {
            int pace = behind(level, lair, live, null);
            if (pace == Integer.MAX_VALUE) {
                over(level, lair, live, now,
                        live.carrierOut ? "out, and nobody left in it"
                                : "its carrier taken, and nobody left in it",
                        live.carrierOut);
                return;
            }
            long t = now - live.escapeAt - 50L;
            // A taken carrier leaves it closing on slowly at a fixed rate.
            live.front = live.carrierTaken ? live.front + 0.04
                    : Closing.step(live.front, pace, t, live.front >= live.shape.descent
                                    ? 0.19 : 0.23,
                            (lair.seed & 0xFFFFL) / 65536.0 * 2 * Math.PI);
            close(level, lair, live, now, 28);
            if (t % 20 == 0) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Lair #%d: the closing %d s on, its carrier %s: its front at point %.1f, by the one behind at point %d",
                        lair.id, t / 20L,
                        live.carrierOut ? "out" : "taken",
                        live.front, pace));
            }
        }
        // This iterates a copy, so players leaving the level while being taken do not disturb the
        // loop.
        for (ServerPlayer p : List.copyOf(level.players())) {
            boolean gone = p == carrier || p.isSpectator() || !p.isAlive()
                    || p.getUUID().equals(live.runner)
                    && (live.carrierTaken || live.carrierOut)
                    || TrialRuns.of(p) != null
                    || inBowl(lair, p);
            Double at = gone ? null : closesAt(lair, live, p);
            if (at != null && live.front >= at + 0.6) {
                // The player is in TAKING only while Wasteland.enter runs.
                TAKING.add(p.getUUID());
                boolean taken = Wasteland.enter(p, null, true);
                TAKING.remove(p.getUUID());
                Tremor.LOGGER.info("Lair #{}: {}, with it but not the node's,"
                                + " is caught (the lair closed on them at"
                                + " point {}){}",
                        lair.id, p.getGameProfile().getName(),
                        String.format(Locale.ROOT, "%.1f", at),
                        taken ? "; the trial takes them"
                                : ", but the trial cannot take them now");
            }
        }
        // Test players are caught at the same 0.6 margin as players and are dropped once caught.
        live.ghosts.removeIf(ghost -> {
            boolean reached = live.front >= ghost + 0.6;
            if (reached) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Lair #%d: its test player at point %.1f is caught, its front at %.1f",
                        lair.id, ghost, live.front));
            }
            return reached;
        });
    }

    /**
     * The point at which the closing reaches a player: their foot cell or
     * the one above it, or null outside the flooded cells.
     */
    static Double closesAt(WorldLairData.Lair lair, Live live, ServerPlayer player) {
        int x = (int) Math.floor(player.getX() - lair.x);
        // The 0.1 lift keeps feet resting exactly on a block's top in the cell above that block.
        int y = (int) Math.floor(player.getY() + 0.1 - lair.y);
        int z = (int) Math.floor(player.getZ() - lair.z);
        // The foot cell is tried first, then the head cell.
        for (int up = 0; up <= 1; up++) {
            Double point = live.levels.get(LairShape.key(x, y + up, z));
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    /**
     * The order the closing fills its cells in, finishing the flooding and
     * waiting on the background ordering if they are not done yet.
     */
    static List<long[]> order(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // A new flooding starts only when none is under way, none is waiting on its order, and no
        // order exists yet.
        if (live.closeOrder == null && live.flooding == null && live.ordering == null) {
            flood(lair, live);
        }
        Flooding flooding = live.flooding;
        if (flooding != null) {
            // This runs the rest of the flooding to the end on this tick, however long it takes.
            flooding.run(level, lair, live.shape, Long.MAX_VALUE);
            flooded(lair, live, flooding);
        }
        if (live.ordering != null) {
            // This blocks the tick until the background ordering has finished.
            live.closeOrder = live.ordering.join();
            live.ordering = null;
        }
        return live.closeOrder;
    }

    private static void flood(WorldLairData.Lair lair, Live live) {
        // The starts may already have been worked out in the background. If so this waits for
        // them, otherwise it works them out here on the tick.
        Starts starts = live.starts != null ? live.starts.join() : Starts.of(live.shape, lair.seed);
        live.starts = null;
        live.flooding = new Flooding(lair, live.shape, starts);
        // With levels empty, closesAt returns null for everyone until the flooding finishes.
        // Nobody can be caught by the closing before then.
        live.levels = Map.of();
    }

    /** Runs the flooding for up to two milliseconds. */
    private static void floodOn(ServerLevel level, WorldLairData.Lair lair, Live live) {
        Flooding flooding = live.flooding;
        if (flooding != null && flooding.run(level, lair, live.shape, 2000000L)) {
            flooded(lair, live, flooding);
        }
    }

    /**
     * The flooding is done: the lair's own cells it did not reach keep their
     * route index, and the close order is worked out in the background.
     */
    private static void flooded(WorldLairData.Lair lair, Live live, Flooding flooding) {
        LairShape shape = live.shape;
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
            // Unreached underground cells of the lair get their route index as their point, so
            // every own cell below ground is closed at some point.
            if (LairShape.cell(e.getKey())[1] < 0 && e.getValue() >= 0) {
                flooding.done.putIfAbsent(e.getKey(), (double) e.getValue());
            }
        }
        live.levels = flooding.done;
        live.flooding = null;
        // From here until order() joins it, closeOrder stays null and the order is built off the
        // server thread.
        live.ordering = CompletableFuture.supplyAsync(() -> order(lair, shape, flooding), Util.backgroundExecutor());
    }

    /**
     * The cells as {key, point * 16, height, slow}, sorted by point and then
     * from the bottom up.
     */
    private static List<long[]> order(WorldLairData.Lair lair, LairShape shape, Flooding flooding) {
        Map<Long, Double> done = flooding.done;
        // This is a copy, because Closing.layers is handed closes and may lower its points. Line
        // 393 compares those against the untouched flood points in done.
        Map<Long, Double> closes = new HashMap<>(done);
        long begun = System.nanoTime();
        Set<Long> slow = Closing.layers(closes, flooding.open, flooding.squeeze.keySet(), lair.seed);
        double took = (System.nanoTime() - begun) / 1e6;
        List<long[]> order = new ArrayList<>(done.size());
        int layered = 0;
        for (Map.Entry<Long, Double> e : closes.entrySet()) {
            // Points are kept in sixteenths so fractional points still sort, e.g. 12.3 becomes
            // 196. Height is the second sort key, so equal points fill from the bottom up.
            order.add(new long[]{e.getKey(), (long) Math.floor(e.getValue() * 16.0),
                    LairShape.cell(e.getKey())[1], slow.contains(e.getKey()) ? 1L : 0L});
            layered += e.getValue() < done.get(e.getKey()) ? 1 : 0;
        }
        order.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[2], b[2]));
        Tremor.LOGGER.info("Lair #{}: its closing takes {} cells, {} of them not its own (its pockets' and bowl's are its own), {} of its heart's cave; {} squeeze in from the walls ahead of its front, {} of them pushing out early and slowly (the squeeze worked out in {} ms)",
                lair.id, order.size(),
                order.size() - shape.air.keySet().stream().filter(done::containsKey).count(),
                flooding.squeeze.size(), layered, slow.size(),
                String.format(Locale.ROOT, "%.1f", took));
        return order;
    }

    /** Where the flooding sets off: the squeeze and the route's own cells near its line. */
    record Starts(Map<Long, Double> squeeze, PriorityQueue<Flood> flood) {
        static Starts of(LairShape shape, long seed) {
            Map<Long, Double> squeeze = Closing.squeeze(shape, seed);
            Map<Long, Double> at = new HashMap<>(squeeze);
            // Lowest point first, so the flood always spreads from the cell the closing reaches
            // earliest.
            PriorityQueue<Flood> flood = new PriorityQueue<>((a, b) -> Double.compare(a.at, b.at));
            for (Map.Entry<Long, Double> e : at.entrySet()) {
                flood.add(new Flood(e.getValue(), e.getKey()));
            }
            for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
                int[] c = LairShape.cell(e.getKey());
                int i = e.getValue();
                // Only underground route cells (index >= 0, y < 0) seed the flood. They start at
                // their own route index when near that point or the next one.
                if (i >= 0 && c[1] < 0 && (near(shape, i, c) || near(shape, i + 1, c))) {
                    flood.add(new Flood(i, e.getKey()));
                }
            }
            return new Starts(squeeze, flood);
        }
    }

    /**
     * A flood through the lair's underground air, out into the caves around
     * it within a ragged box, giving each cell the point the closing reaches it at.
     */
    static final class Flooding {
        final Map<Long, Double> squeeze;
        final Map<Long, Double> done = new HashMap<>();
        final Set<Long> open = new HashSet<>();
        final PriorityQueue<Flood> flood;
        final int x0;
        final int x1;
        final int y0;
        final int z0;
        final int z1;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Flooding(WorldLairData.Lair lair, LairShape shape, Starts starts) {
            squeeze = starts.squeeze();
            flood = starts.flood();
            // The box is the shape's bounds widened by 8 and narrowed again by 4, so 4 blocks each
            // side; with shape.min[0] = -30 it starts at lair.x - 34. There is no upper y bound,
            // because the flood only ever steps to cells below the lair's y.
            x0 = lair.x + shape.min[0] - 8 + 4;
            x1 = lair.x + shape.max[0] + 8 - 4;
            y0 = lair.y + shape.min[1] - 8 + 4;
            z0 = lair.z + shape.min[2] - 8 + 4;
            z1 = lair.z + shape.max[2] + 8 - 4;
        }

        /** Floods on for up to the given nanoseconds; true once it is done. */
        boolean run(ServerLevel level, WorldLairData.Lair lair, LairShape shape, long nanos) {
            long began = System.nanoTime();
            int n = 1;
            while (!flood.isEmpty()) {
                // The clock is read only every 64 cells, since n starts at 1 and the first check
                // is at n = 64. The budget can therefore be overrun by up to 63 cells' work.
                if ((n & 0x3f) == 0 && System.nanoTime() - began > nanos) {
                    return false;
                }
                Flood head = flood.poll();
                long key = head.cell;
                // A cell can be queued more than once. Its first poll carries its lowest point,
                // because every step costs 1, and later copies are skipped. Non-fillable cells
                // still get a point but never spread.
                if (!done.containsKey(key)) {
                    done.put(key, head.at);
                    int[] c = LairShape.cell(key);
                    if (fillable(level.getBlockState(pos.set(lair.x + c[0], lair.y + c[1],
                            lair.z + c[2])))) {
                        open.add(key);
                        for (int[] d : SIDES) {
                            int nx = c[0] + d[0];
                            int ny = c[1] + d[1];
                            int nz = c[2] + d[2];
                            long next = LairShape.key(nx, ny, nz);
                            // Keeps the flood strictly below the lair's own y.
                            if (!done.containsKey(next) && ny < 0) {
                                pos.set(lair.x + nx, lair.y + ny, lair.z + nz);
                                boolean own = shape.air.containsKey(next);
                                // 0 to 7 blocks of slack per column, so the box's edge is ragged
                                int rag = (int) (LairShape.key(nx, 0, nz) * -7046029254386353131L >>> 61);
                                // The lair's own cells bypass the box, loading, air and sky
                                // checks. Outside cells must lie in the ragged box, be loaded, be
                                // air and be out of the sky.
                                if (own || pos.getX() >= x0 - rag && pos.getX() <= x1 + rag
                                        && pos.getY() >= y0 - rag && pos.getZ() >= z0 - rag
                                        && pos.getZ() <= z1 + rag && level.isLoaded(pos)
                                        && level.getBlockState(pos).isAir() && !level.canSeeSky(pos)) {
                                    flood.add(new Flood(head.at + 1.0, next));
                                }
                            }
                        }
                    }
                }
                n++;
            }
            return true;
        }

        private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    }

    private record Flood(double at, long cell) {}

    /** Whether a cell lies close to the route's point i across the ground. */
    private static boolean near(LairShape shape, int i, int[] c) {
        if (i >= shape.route.size()) {
            return false;
        }
        double[] p = shape.route.get(i);
        // This is 3.2 squared, so the cell must lie within 3.2 blocks of the route point across x
        // and z. The height is not considered.
        return (p[0] - c[0]) * (p[0] - c[0]) + (p[2] - c[2]) * (p[2] - c[2]) <= 10.240000000000002;
    }

    /**
     * Fills the cells behind the front, at most this many a tick; when it
     * cannot keep up the front is held back to the next cell.
     */
    static void close(ServerLevel level, WorldLairData.Lair lair, Live live, long now, int most) {
        order(level, lair, live);
        int n = 0;
        // closed only ever moves forward. Cells are taken while their point is behind the front.
        while (live.closed < live.closeOrder.size() && live.closeOrder.get(live.closed)[1] < live.front * 16.0) {
            if (n >= most) {
                // When the tick's budget is spent, the front is pulled back to the next unfilled
                // cell's point. This keeps it from running ahead of the blocks actually filled.
                live.front = live.closeOrder.get(live.closed)[1] / 16.0;
                break;
            }
            long[] next = live.closeOrder.get(live.closed++);
            int[] c = LairShape.cell(next[0]);
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            // A skipped cell still counts as closed and is never tried again, even if the player
            // moves off it later.
            if (bowlCell(c) || !fillable(level.getBlockState(pos))
                    || !level.getEntitiesOfClass(Player.class, new AABB(pos)).isEmpty()) {
                continue;
            }
            // The last factor falls off with distance from the lair's axis. At 2 blocks out it is
            // 0.9 - 0.5 = 0.4, and past 3.6 blocks it is below 0.
            live.laid[slide(level, pos, now, false, c[1] == -1, 0.9 - Math.hypot(c[0], c[2]) / 4.0, next[3] != 0L)]++;
            n++;
        }
    }

    /** Whether a cell lies in the mouth's bowl. */
    static boolean bowlCell(int[] c) {
        // The bowl reaches 7 blocks below the lair's y and less than 20 blocks out across the
        // ground (400 = 20 * 20).
        return c[1] >= -7 && c[0] * c[0] + c[2] * c[2] < 400;
    }

    /** Whether a player stands in the mouth's bowl. */
    static boolean inBowl(WorldLairData.Lair lair, ServerPlayer p) {
        double dx = p.getX() - lair.x;
        double dz = p.getZ() - lair.z;
        // The same bowl as bowlCell, measured from the player's feet. A spectator is never in it.
        return !p.isSpectator() && p.getY() < lair.y && p.getY() >= lair.y - 6 - 1 && dx * dx + dz * dz < 400.0;
    }
}
