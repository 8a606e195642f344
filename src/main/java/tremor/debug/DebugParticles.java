package tremor.debug;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.config.TremorConfig;
import tremor.core.graph.SurfaceGraph;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.path.PathSearch;
import tremor.entity.TremorEntity;
import tremor.entity.TremorRuntime;

/**
 * The debug views, drawn in particles that only the player who turned them on sees, around the
 * tremor their probe is about (the chosen one, or else the nearest): the way it would crawl to its
 * target ({@link DebugView#PATH}), the normals of the ground it crawls on
 * ({@link DebugView#NORMALS}), the nodes and links of that ground ({@link DebugView#GRAPH}), and
 * what it last heard ({@link DebugView#HEARING}). Turned on and off by {@code /tremor debug <view>}.
 */
public final class DebugParticles {

    /** Ticks between two drawings, half a second. */
    private static final int INTERVAL = 10;

    /** How far round the tremor the ground's normals and graph are drawn, in blocks. */
    private static final int RADIUS = 6;

    /** The most particles one drawing sends one player, shared by all their views. */
    private static final int MAX_SHOWN = 600;

    /** How far along its normal a node's normal is drawn, in blocks. */
    private static final double NORMAL_LENGTH = 0.8;

    /** How long after a sound what was heard is still drawn, in ticks. */
    private static final int HEARD_TICKS = 200;

    private static final ParticleOptions STEP = ParticleTypes.ELECTRIC_SPARK;
    /** A step of the path that dives through the ground. */
    private static final ParticleOptions DIVE = ParticleTypes.SMOKE;
    /** The path's goal, and the place the tremor last heard something. */
    private static final ParticleOptions GOAL = ParticleTypes.FLAME;
    private static final ParticleOptions NODE = ParticleTypes.END_ROD;
    private static final ParticleOptions LINK = ParticleTypes.WAX_OFF;
    private static final ParticleOptions NORMAL = ParticleTypes.SCRAPE;
    private static final ParticleOptions HEARD = ParticleTypes.WAX_ON;

    /** The views each player has on. A player with none has no entry. */
    private static final Map<UUID, Set<DebugView>> VIEWS = new HashMap<>();

    private DebugParticles() {}

    /** Turns a view on or off for a player. Returns whether it is on now. */
    public static boolean toggle(ServerPlayer player, DebugView view) {
        Set<DebugView> views = VIEWS.computeIfAbsent(player.getUUID(), k -> EnumSet.noneOf(DebugView.class));
        boolean on = views.add(view);
        if (!on) views.remove(view);
        // No empty sets are kept, so an empty map means nobody is drawn for.
        if (views.isEmpty()) VIEWS.remove(player.getUUID());
        return on;
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (VIEWS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % INTERVAL != 0) return;
        // A client forgets its views when it leaves, so the server forgets them too.
        VIEWS.keySet().removeIf(id -> level.getServer().getPlayerList().getPlayer(id) == null);
        for (ServerPlayer player : level.players()) {
            Set<DebugView> views = VIEWS.get(player.getUUID());
            if (views == null) continue;
            // The same choice as the probe's commands and panel.
            TremorRuntime runtime = DebugProbe.tremor(level, player, player.getX(), player.getY(), player.getZ());
            TremorEntity entity = runtime == null ? null : runtime.entity();
            if (entity == null) continue;
            int[] budget = {MAX_SHOWN};
            for (DebugView view : views) {
                switch (view) {
                    case PATH -> path(level, player, runtime, entity, budget);
                    case NORMALS -> normals(level, player, runtime.graph(), entity.crawler().position(), budget);
                    case GRAPH -> graph(level, player, runtime.graph(), entity.crawler().position(), budget);
                    case HEARING -> hearing(level, player, entity, budget);
                }
            }
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        VIEWS.clear();
    }

    /** The way the tremor would crawl from where it is to its target, searched afresh. */
    private static void path(ServerLevel level, ServerPlayer player, TremorRuntime runtime,
                             TremorEntity entity, int[] budget) {
        BlockPos target = entity.target();
        if (target == null) return;
        show(level, player, GOAL, target.getX() + 0.5, target.getY() + 1.2, target.getZ() + 0.5, budget);
        long start = runtime.startNode(entity.crawler());
        long goal = runtime.snap(target);
        // Long.MIN_VALUE: no node there, so no way to draw.
        if (start == Long.MIN_VALUE || goal == Long.MIN_VALUE) return;
        PathSearch search = new PathSearch(runtime.graph(), start, goal,
                TremorConfig.COMMON.pathMaxNodes.get(), entity.params().diveCost());
        if (search.run() != PathSearch.Status.FOUND) return;
        for (PathSearch.Step step : search.path()) {
            Vec3 at = VoxelPos.center(step.node());
            show(level, player, step.dive() ? DIVE : STEP, at.x(), at.y(), at.z(), budget);
        }
    }

    /** Each node round the tremor, with a short line out along its normal. */
    private static void normals(ServerLevel level, ServerPlayer player, SurfaceGraph graph, Vec3 around,
                                int[] budget) {
        forNodes(graph, around, (x, y, z) -> {
            Vec3 center = Vec3.voxelCenter(x, y, z);
            Vec3 normal = graph.normal(x, y, z);
            for (double t = 0; t <= NORMAL_LENGTH; t += NORMAL_LENGTH / 2) {
                show(level, player, t == 0 ? NODE : NORMAL, center.x() + normal.x() * t,
                        center.y() + normal.y() * t, center.z() + normal.z() * t, budget);
            }
        });
    }

    /** Each node round the tremor, and halfway along each link to its neighbours. */
    private static void graph(ServerLevel level, ServerPlayer player, SurfaceGraph graph, Vec3 around,
                              int[] budget) {
        forNodes(graph, around, (x, y, z) -> {
            Vec3 center = Vec3.voxelCenter(x, y, z);
            show(level, player, NODE, center.x(), center.y(), center.z(), budget);
            graph.forEachEdge(VoxelPos.pack(x, y, z), (neighbour, length, walkOnly) -> {
                Vec3 to = VoxelPos.center(neighbour);
                show(level, player, LINK, (center.x() + to.x()) / 2, (center.y() + to.y()) / 2,
                        (center.z() + to.z()) / 2, budget);
            });
        });
    }

    /** Where the tremor last heard something, and a line from it to there, while still recent. */
    private static void hearing(ServerLevel level, ServerPlayer player, TremorEntity entity, int[] budget) {
        TremorEntity.Heard heard = entity.lastHeard();
        if (heard == null || level.getGameTime() - heard.gameTime() > HEARD_TICKS) return;
        Vec3 from = entity.crawler().position();
        Vec3 to = heard.position();
        for (int k = 0; k < 3; k++) {
            show(level, player, GOAL, to.x(), to.y() + 0.5 + 0.5 * k, to.z(), budget);
        }
        // About one particle per block, without the ends.
        int steps = (int) Math.ceil(from.distance(to));
        for (int k = 1; k < steps; k++) {
            Vec3 at = from.lerp(to, (double) k / steps);
            show(level, player, HEARD, at.x(), at.y() + 0.5, at.z(), budget);
        }
    }

    /** One cell of the block round a point. */
    @FunctionalInterface
    private interface Cell {
        void at(int x, int y, int z);
    }

    /** Every node of the graph within {@link #RADIUS} of the point. */
    private static void forNodes(SurfaceGraph graph, Vec3 around, Cell cell) {
        int cx = (int) Math.floor(around.x()), cy = (int) Math.floor(around.y()), cz = (int) Math.floor(around.z());
        for (int dy = -RADIUS; dy <= RADIUS; dy++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    if (dx * dx + dy * dy + dz * dz > RADIUS * RADIUS) continue;
                    if (graph.isNode(cx + dx, cy + dy, cz + dz)) cell.at(cx + dx, cy + dy, cz + dz);
                }
            }
        }
    }

    private static void show(ServerLevel level, ServerPlayer player, ParticleOptions particle,
                             double x, double y, double z, int[] budget) {
        // The budget may go below zero; anything at or below zero draws nothing more.
        if (budget[0]-- <= 0) return;
        level.sendParticles(player, particle, true, x, y, z, 1, 0, 0, 0, 0);
    }
}
