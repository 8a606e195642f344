package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.debug.DebugProbe;

/**
 * Routes: lists of points a builder lays for a tremor to crawl, some of
 * them listening posts. The moving itself is done by
 * {@link TremorRuntime#moveTo}.
 */
public final class Routes {

    /** How long a tremor listens at a listening post, in ticks. */
    static final int LISTEN_TICKS = 60;

    /** The builder when there is no player: the console, or a script. */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    /** One point of a route: where, and whether to listen there. */
    public record Point(BlockPos pos, boolean listen) {
    }

    /** Each builder's route, point by point, in order. Cleared when the
     * server stops. */
    private static final Map<UUID, List<Point>> LAID = new HashMap<>();

    /**
     * At most one run per tremor.
     */
    private static final Map<TremorRuntime, Run> RUNS = new HashMap<>();

    /** Who has their route drawn. */
    private static final Set<UUID> SHOWN = new HashSet<>();

    /** Ticks between redraws, and the most particles one redraw sends a
     * player. */
    private static final int SHOW_INTERVAL = 10;
    /**
     * The budget is shared by one player's columns, lines and lure columns in each redraw.
     */
    private static final int MAX_SHOWN = 400;

    /** How far from the player a lured tremor's target is still drawn. */
    private static final double LURE_RANGE = 160;

    private static final ParticleOptions POINT = ParticleTypes.WAX_OFF;
    private static final ParticleOptions LISTEN = ParticleTypes.SCRAPE;
    /** The point being walked to, above its post. */
    private static final ParticleOptions NEXT = ParticleTypes.WAX_ON;
    /** The line between posts. */
    private static final ParticleOptions LINE = ParticleTypes.ELECTRIC_SPARK;
    /** The target of a tremor lured by hand. */
    private static final ParticleOptions LURE = ParticleTypes.FLAME;

    /**
     * One tremor's walk along a route.
     */
    private static final class Run {
        final UUID owner;
        final List<Point> points;
        final boolean loop;
        /** Whether the AI was on before the first run took it over. */
        final boolean aiBefore;
        /**
         * Index into points of the post being walked to or listened at.
         */
        int index;
        /** Walking to {@code points[index]} right now. */
        boolean headed;
        /**
         * Whether the current post's listen is done, so the post is listened at once per visit.
         */
        boolean listened;
        int waitTicks;
        /** Points in a row that could not be reached. */
        int failures;

        /**
         * points comes from laid, so later edits to the laid route leave a running route
         * unchanged.
         */
        Run(UUID owner, List<Point> points, boolean loop, boolean aiBefore) {
            this.owner = owner;
            this.points = points;
            this.loop = loop;
            this.aiBefore = aiBefore;
        }
    }

    private Routes() {
    }

    /** Who is building: the player, or {@code CONSOLE} when there is no
     * player. */
    public static UUID owner(ServerPlayer player) {
        // All console or script building shares one owner.
        return player == null ? CONSOLE : player.getUUID();
    }

    /**
     * A copy, so callers cannot change the stored route; empty when none was laid.
     */
    public static List<Point> laid(UUID owner) {
        return List.copyOf(LAID.getOrDefault(owner, List.of()));
    }

    /**
     * immutable keeps a mutable BlockPos passed in from changing the stored point; returns the new
     * count.
     */
    public static int add(UUID owner, BlockPos pos, boolean listen) {
        var points = LAID.computeIfAbsent(owner, k -> new ArrayList<>());
        points.add(new Point(pos.immutable(), listen));
        return points.size();
    }

    /**
     * Returns the points left, 0 when there is no route; an emptied route stays in the map.
     */
    public static int undo(UUID owner) {
        var points = LAID.get(owner);
        if (points != null && !points.isEmpty()) points.remove(points.size() - 1);
        return points == null ? 0 : points.size();
    }

    public static void clear(UUID owner) {
        LAID.remove(owner);
    }

    /**
     * Sends a tremor out on the owner's route: it takes over the tremor's
     * movement until the route is finished or stopped.
     *
     * @return false when the tremor has no entity or the route is empty.
     */
    public static boolean go(TremorRuntime runtime, UUID owner, boolean loop) {
        var entity = runtime.entity();
        var points = laid(owner);
        if (entity == null || points.isEmpty()) return false;
        // The replaced run is not released, so its held anger and the AI state saved before it
        // carry over.
        var old = RUNS.remove(runtime);
        // a run replacing another keeps the AI state from before the first
        boolean aiBefore = old != null ? old.aiBefore : entity.aiEnabled();
        RUNS.put(runtime, new Run(owner, points, loop, aiBefore));
        // its own AI would steer it off the route
        runtime.setAi(false);
        runtime.holdAnger(true);
        return true;
    }

    /** Turns drawing of the route on or off; {@code null} toggles.
     * @return whether the route is drawn now. */
    public static boolean show(UUID owner, Boolean on) {
        // A null on flips the current state.
        boolean shown = on != null ? on : !SHOWN.contains(owner);
        if (shown) SHOWN.add(owner); else SHOWN.remove(owner);
        return shown;
    }

    /**
     * A line on the tremor's progress along its route, or {@code null}
     * when it is not on one.
     */
    public static String describe(TremorRuntime runtime) {
        var run = RUNS.get(runtime);
        if (run == null) return null;
        // Points are shown counting from 1.
        return String.format(Locale.ROOT, "Route: %s point %d of %d%s",
                run.waitTicks > 0 ? "listening at" : "going to",
                run.index + 1, run.points.size(),
                run.loop ? ", round and round" : ", once");
    }

    /** Whether a route is driving the tremor. */
    public static boolean running(TremorRuntime runtime) {
        return RUNS.containsKey(runtime);
    }

    /** Takes it off its route, where it stands. */
    public static boolean stop(TremorRuntime runtime) {
        // Restores anger and AI before halting the movement.
        var run = RUNS.remove(runtime);
        if (run == null) return false;
        release(runtime, run);
        runtime.stop();
        return true;
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if ((RUNS.isEmpty() && SHOWN.isEmpty()) || !(event.getLevel() instanceof ServerLevel level)) return;
        // While the tick rate is frozen or stepping, runs and their waits pause and nothing is
        // drawn.
        if (!level.tickRateManager().runsNormally()) return;

        if (!SHOWN.isEmpty() && level.getGameTime() % SHOW_INTERVAL == 0) {
            draw(level);
        }

        // The iterator allows removal while looping; runs in other levels wait for their own
        // level's tick.
        var it = RUNS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var runtime = entry.getKey();
            if (runtime.level() != level) continue;
            var over = step(runtime, entry.getValue());
            if (over != null) {
                it.remove();
                // With no entity left, nothing is released, but the owner is still told.
                if (runtime.entity() != null) {
                    release(runtime, entry.getValue());
                }
                tell(level, entry.getValue().owner, over);
            }
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        RUNS.clear();
        LAID.clear();
        SHOWN.clear();
    }

    /** Paints each shown route for its owner: a column over each post, a
     * spark line between them, and a flame column over the target of each
     * tremor lured by hand that is not on a route. */
    private static void draw(ServerLevel level) {
        for (var player : level.players()) {
            if (!SHOWN.contains(player.getUUID())) continue;
            // An array, so column and line can spend from the same budget.
            int[] budget = {MAX_SHOWN};
            var points = LAID.getOrDefault(player.getUUID(), List.of());
            // the point this player's running tremor is heading to
            BlockPos heading = null;
            // When one player owns several runs in this level, the last one found sets the
            // heading.
            for (var entry : RUNS.entrySet()) {
                if (entry.getValue().owner.equals(player.getUUID())
                        && entry.getKey().level() == level) {
                    heading = entry.getValue().points.get(entry.getValue().index).pos();
                }
            }
            for (int i = 0; i < points.size(); i++) {
                var point = points.get(i);
                column(level, player, point.pos(),
                        point.pos().equals(heading) ? NEXT : point.listen() ? LISTEN : POINT,
                        3, budget);
                if (i + 1 < points.size()) {
                    line(level, player, point.pos(), points.get(i + 1).pos(), budget);
                }
            }
            // targets of tremors lured by hand and not on a route
            for (var runtime : TremorManager.runtimes(level)) {
                var entity = runtime.entity();
                var target = entity == null ? null : entity.target();
                if (target != null && entity.targetKind() == TremorEntity.TargetKind.MANUAL
                        && !RUNS.containsKey(runtime)
                        && player.distanceToSqr(target.getX(), target.getY(), target.getZ())
                                < LURE_RANGE * LURE_RANGE) {
                    column(level, player, target, LURE, 4, budget);
                }
            }
        }
    }

    private static void column(ServerLevel level, ServerPlayer player,
                               BlockPos pos, ParticleOptions dust, int height, int[] budget) {
        // The budget is decremented in the check and may go below zero; any value at or below zero
        // stops drawing.
        for (int k = 0; k < height && budget[0]-- > 0; k++) {
            level.sendParticles(player, dust, true,
                    pos.getX() + 0.5, pos.getY() + 1.3 + 0.5 * k, pos.getZ() + 0.5,
                    1, 0, 0, 0, 0);
        }
    }

    private static void line(ServerLevel level, ServerPlayer player,
                             BlockPos from, BlockPos to, int[] budget) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // About one spark per block, without either end: posts 5 apart give 4 sparks, at t = 0.2
        // to 0.8. Equal posts give none.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz));
        for (int k = 1; k < steps && budget[0]-- > 0; k++) {
            double t = (double) k / steps;
            level.sendParticles(player, LINE, true,
                    from.getX() + 0.5 + dx * t,
                    from.getY() + 1.2 + dy * t,
                    from.getZ() + 0.5 + dz * t,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * One tick of one route.
     *
     * @return the reason the route is over, or {@code null} while it goes on.
     */
    private static String step(TremorRuntime runtime, Run run) {
        // Order matters: a gone tremor ends the route, then waiting, then arrival, then the next
        // move.
        var entity = runtime.entity();
        if (entity == null || entity.absorbed() || entity.leaving()) {
            return "Route over: the tremor is gone";
        }

        if (run.waitTicks > 0) {
            run.waitTicks--;
            return null;
        }

        if (run.headed) {
            // A cleared target is taken as arrival at the post.
            if (entity.target() != null) {
                // still on the way to this post
                return null;
            }
            run.headed = false;
            if (run.points.get(run.index).listen() && !run.listened) {
                run.listened = true;
                run.waitTicks = LISTEN_TICKS;
                // With headed now false, after the wait the tremor is sent to this same post
                // again; listened makes that second arrival advance.
                runtime.listenHere();
                return null;
            }
            if (!advance(run)) {
                return "Route done: tremor #" + entity.instance()
                        + " crawled all " + run.points.size() + " points";
            }
        }

        // Long.MIN_VALUE: the point has no node to go to
        long node = runtime.snap(run.points.get(run.index).pos());
        // An unreachable point is skipped; failures count in a row, so with 3 points, 3 failures
        // in a row end the route.
        if (node == Long.MIN_VALUE || !runtime.moveTo(node, null)) {
            run.failures++;
            if (run.failures >= run.points.size()) {
                return "Route over: tremor #" + entity.instance()
                        + " cannot get to any of its points";
            }
            // A non-looping route can end here before failures reach the limit.
            if (!advance(run)) {
                return "Route done: tremor #" + entity.instance() + " crawled what it could";
            }
        } else {
            run.headed = true;
            // Any reached move resets the run of failures.
            run.failures = 0;
        }
        return null;
    }

    /**
     * On to the next post.
     *
     * @return whether the route goes on: false after the last point unless
     * it loops.
     */
    private static boolean advance(Run run) {
        run.listened = false;
        run.index++;
        if (run.index < run.points.size()) return true;
        // The index wraps to 0 even when the route does not loop.
        run.index = 0;
        return run.loop;
    }

    /**
     * Hands the tremor back its anger and its AI as before the run.
     */
    private static void release(TremorRuntime runtime, Run run) {
        runtime.holdAnger(false);
        runtime.setAi(run.aiBefore);
    }

    private static void tell(ServerLevel level, UUID owner, String message) {
        // When no player with that id is online, nothing is shown.
        var player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            player.displayClientMessage(Component.literal(message), DebugProbe.quiet(player));
        }
    }
}
