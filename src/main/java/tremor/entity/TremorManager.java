package tremor.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.core.behavior.Crowding;
import tremor.core.behavior.Mass;
import tremor.core.graph.SurfaceGraph;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.core.shape.BumpParams;
import tremor.config.TremorConfig;

/**
 * Every level's tremors: brings them up and takes them away, finds them by instance or place, and
 * ticks them with the drivers that work on several at once (joins, police, calls, sleuths, and the
 * crowding). The block hooks keep {@link WorldTerrain} as the level is; the player hooks have the
 * tremors' shapes sent again to a player who comes.
 */
public final class TremorManager {
    /** How far round a block a tremor is looked for ground to come up on. */
    static final int SPAWN_REACH = 3;
    /** Ticks between two looks at who crowds whom. */
    static final int CROWD_TICKS = 20;
    /** Tremors this close across crowd each other. */
    static final double CROWD_DISTANCE = Mass.CONTACT_SIDES * BumpParams.defaults().sigmaSide();
    /** How many blocks a piston moves, with its head: every cell along them changes. */
    static final int PISTON_REACH = 13;

    /** Each level's tremors, in the order they came. */
    private static final Map<ServerLevel, List<TremorRuntime>> RUNTIMES = new HashMap<>();
    /** Instances are counted up from 1 over the server's life; minor bumps count down below 0. */
    private static int next = 1;

    private TremorManager() {
    }

    /** A level's tremors: a copy, so the caller may bring up or take away tremors while walking it. */
    public static Collection<TremorRuntime> runtimes(ServerLevel level) {
        List<TremorRuntime> all = RUNTIMES.get(level);
        return all == null ? List.of() : List.copyOf(all);
    }

    /** The tremor of this instance in the level, or null. */
    public static TremorRuntime byInstance(ServerLevel level, int instance) {
        List<TremorRuntime> all = RUNTIMES.get(level);
        if (all == null) return null;
        for (TremorRuntime runtime : all) {
            TremorEntity entity = runtime.entity();
            if (entity != null && entity.instance() == instance) return runtime;
        }
        return null;
    }

    /** The tremor nearest a point, or null when the level has none. */
    public static TremorRuntime nearest(ServerLevel level, double x, double y, double z) {
        TremorRuntime best = null;
        double bestD = Double.POSITIVE_INFINITY;
        Vec3 p = new Vec3(x, y, z);
        for (TremorRuntime runtime : runtimes(level)) {
            TremorEntity entity = runtime.entity();
            if (entity == null) continue;
            double d = entity.crawler().position().distanceSquared(p);
            if (d < bestD) {
                bestD = d;
                best = runtime;
            }
        }
        return best;
    }

    /** How far across a tremor's bump is from a point. */
    public static double horizontal(TremorEntity entity, double x, double z) {
        Vec3 at = entity.crawler().position();
        return Math.hypot(at.x() - x, at.z() - z);
    }

    /**
     * Brings a tremor up on the ground nearest a block, of mass 1 and dormant.
     *
     * @param natural whether it came by itself, and goes by itself
     * @param frenzy  whether it comes up in a frenzy ({@link Frenzy} tells after whom)
     * @return the tremor, or null where none can come: tremors are off, the world is peaceful, or
     *         there is no ground near the block
     */
    public static TremorEntity spawn(ServerLevel level, BlockPos pos, boolean natural, boolean frenzy) {
        if (TremorSwitch.off(level) || TremorSwitch.peaceful(level)) return null;
        SurfaceGraph graph = new SurfaceGraph(WorldTerrain.of(level).cache(), TremorConfig.COMMON.maxDiveDepth.get(),
                TremorConfig.COMMON.minGroundWidth.get(), true);
        long node = graph.nearestNode(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), SPAWN_REACH);
        if (node == Long.MIN_VALUE) return null;
        Vec3 normal = graph.normal(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
        Crawler crawler = new Crawler(VoxelPos.center(node), normal, normal.anyPerpendicular(), 0,
                level.getRandom().nextDouble() * 2 * Math.PI);
        TremorEntity entity = new TremorEntity(next++, level, crawler, natural);
        entity.setFrenzy(frenzy);
        RUNTIMES.computeIfAbsent(level, l -> new ArrayList<>()).add(new TremorRuntime(level, entity));
        Tremor.LOGGER.info("Tremor #{} in {} comes up at {} ({})", entity.instance(), level.dimension().location(),
                VoxelPos.toString(node), natural ? "by itself" : "by a command");
        return entity;
    }

    /** Takes a tremor away at once; clients are told. */
    public static void despawn(TremorRuntime runtime) {
        List<TremorRuntime> all = RUNTIMES.get(runtime.level());
        if (all != null) all.remove(runtime);
        runtime.discard();
    }

    /** Takes every tremor of the level away; returns how many there were. */
    public static int despawnAll(ServerLevel level) {
        Collection<TremorRuntime> all = runtimes(level);
        all.forEach(TremorManager::despawn);
        return all.size();
    }

    /** Crowding tremors: the one that yields steps aside. */
    private static void crowd(List<TremorRuntime> all) {
        Map<Integer, TremorRuntime> by = new HashMap<>();
        List<Crowding.Entity> seen = new ArrayList<>();
        for (TremorRuntime runtime : all) {
            TremorEntity e = runtime.entity();
            if (e == null || e.absorbed()) continue;
            Vec3 at = e.crawler().position();
            by.put(e.instance(), runtime);
            // Whoever cannot be moved about by its own mind stays put.
            boolean held = !e.aiEnabled() || runtime.angerHeld() || !Joining.free(runtime);
            seen.add(new Crowding.Entity(e.instance(), at.x(), at.z(), e.anger(), e.natural(), held, e.leaving()));
        }
        for (Crowding.Yield yield : Crowding.yields(seen, CROWD_DISTANCE, (a, b) ->
                Joining.together(by.get(a.instance()), by.get(b.instance()))
                        || Summons.together(by.get(a.instance()), by.get(b.instance())))) {
            by.get(yield.instance()).stepAside(by.get(yield.to()));
        }
    }

    // ---- the hooks ------------------------------------------------------------------------------

    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            RUNTIMES.computeIfAbsent(level, l -> new ArrayList<>());
        }
    }

    /** The level goes: its tremors and everything kept about them go with it. */
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<TremorRuntime> all = RUNTIMES.remove(level);
        if (all != null) all.forEach(TremorRuntime::discard);
        Joining.forget(level);
        Police.forget(level);
        Summons.forget(level);
        Sleuths.clear(level);
        WorldTerrain.forget(level);
    }

    /** A block about to break is read again once it is gone. */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) WorldTerrain.of(level).changed(event.getPos());
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Nothing moves while the tick rate is frozen or stepped.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        Joining.tick(level);
        Police.tick(level);
        Summons.tick(level);
        Sleuths.tick(level);
        long now = level.getGameTime();
        WorldTerrain.of(level).tick(now);
        List<TremorRuntime> all = RUNTIMES.get(level);
        // Switched off, the switch's own sweep takes them away.
        if (all == null || all.isEmpty() || TremorSwitch.off(level)) return;
        List<TremorRuntime> these = List.copyOf(all);
        if (now % CROWD_TICKS == 0) crowd(these);
        for (TremorRuntime runtime : these) {
            if (runtime.tick(now)) despawn(runtime);
        }
    }

    /** A block changed: its neighbours are told, and the terrain reads it again. */
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof ServerLevel level) WorldTerrain.of(level).changed(event.getPos());
    }

    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WorldTerrain terrain = WorldTerrain.of(level);
        for (BlockPos pos : event.getAffectedBlocks()) terrain.changed(pos);
    }

    /** Every cell a piston pushed or pulled along is read again. */
    public static void onPistonMoved(PistonEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        WorldTerrain terrain = WorldTerrain.of(level);
        Direction way = event.getDirection();
        for (int k = 0; k <= PISTON_REACH; k++) terrain.changed(event.getPos().relative(way, k));
    }

    /** A chunk came: what read as unknown there is ground now. */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) WorldTerrain.of(level).loaded();
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) show(player);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) show(player);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) show(player);
    }

    /** The tremors of the player's level send it their shapes afresh. */
    private static void show(ServerPlayer player) {
        for (TremorRuntime runtime : runtimes(player.serverLevel())) runtime.forget(player);
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        for (List<TremorRuntime> all : RUNTIMES.values()) all.forEach(TremorRuntime::discard);
        RUNTIMES.clear();
        Joining.clear();
        Police.clear();
        Summons.clear();
        Sleuths.clearAll();
        WorldTerrain.clear();
    }
}
