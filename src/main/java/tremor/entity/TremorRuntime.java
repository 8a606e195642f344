package tremor.entity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.VoxelView;
import tremor.core.behavior.DespawnClock;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.behavior.SurfacePicker;
import tremor.core.graph.Graph;
import tremor.core.graph.RoomyGraph;
import tremor.core.graph.SurfaceGraph;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.core.motion.MotionParams;
import tremor.core.path.PathSearch;
import tremor.core.shape.BumpParams;
import tremor.core.surface.Room;
import tremor.hearing.Perception;
import tremor.hearing.Vibration;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;
import tremor.sound.TremorSounds;
import tremor.world.LevelVoxelView;

/**
 * What drives one tremor: the graph it crawls, the paths it takes, what it hears, its echo, and
 * the state its clients are sent. Its {@link TremorMind} decides; the rest of the mod moves it
 * through here ({@link #moveTo}, {@link #huntAt}, {@link #setAi}, …). A runtime is compared by
 * identity, and keeps answering after its tremor is gone, with {@link #entity()} null.
 */
public final class TremorRuntime {
    static final double TICK_SECONDS = 0.05;
    /** How far round a block a node is looked for to go to. */
    static final int SNAP_RADIUS = 3;
    /** How far round the body its own node is looked for. */
    static final int START_RADIUS = 2;
    /** A leaving tremor flatter than this is gone. */
    static final double SUNK = 0.02;
    /** Each stage's share of the speed, from dormant to awakening. */
    private static final double[] STAGE_SPEED = {0.4, 0.7, 1.0, 1.2};

    private final ServerLevel level;
    private TremorEntity entity;
    private final TremorMind mind;
    private final SplittableRandom random;
    private final LevelVoxelView live;

    private SurfaceGraph graph;
    private long graphVersion;

    private boolean angerHeld;
    private boolean paused;
    /** A path is being followed. */
    private boolean following;
    /** Listen once where it is going. */
    private boolean listenThere;
    /** It stood already where it was sent: the arrival is told at the next tick. */
    private boolean reached;

    private final RippleTimer ripple = new RippleTimer();
    private Echo echo;

    /** The players in range that were sent the shape, and the shape they were sent. */
    private Set<UUID> told = new HashSet<>();
    private BumpParams sentShape;
    private int ticks;

    TremorRuntime(ServerLevel level, TremorEntity entity) {
        this.level = level;
        this.entity = entity;
        this.random = new SplittableRandom(level.getRandom().nextLong());
        this.live = new LevelVoxelView(level);
        this.mind = new TremorMind(this, entity, random.nextLong());
    }

    /** The tremor, or null once it is gone. */
    public TremorEntity entity() {
        return entity;
    }

    public ServerLevel level() {
        return level;
    }

    /** Taken by an Awakening. */
    public boolean absorbed() {
        return entity != null && entity.absorbed();
    }

    /** Hands the bump to an Awakening, or takes it back. */
    public void setAbsorbed(boolean absorbed) {
        if (entity == null) return;
        entity.setAbsorbed(absorbed);
        if (absorbed) stop();
    }

    // ---- anger and stage ------------------------------------------------------------------------

    /** Whether its look is held: anger and stage stay as they are whatever it hears. */
    public boolean angerHeld() {
        return angerHeld;
    }

    public void holdAnger(boolean held) {
        this.angerHeld = held;
    }

    public void setAi(boolean on) {
        if (entity != null) entity.setAi(on);
    }

    public void setAnger(double anger) {
        if (entity != null) mind.setAnger(anger, level.getGameTime());
    }

    public void forceStage(Stage stage) {
        if (entity != null) mind.forceStage(stage, level.getGameTime());
    }

    // ---- going places ---------------------------------------------------------------------------

    /** The graph node nearest a block, to go to; {@code Long.MIN_VALUE} for none. */
    public long snap(BlockPos pos) {
        return graph().nearestNode(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), SNAP_RADIUS);
    }

    /**
     * Sends it to a node, as asked from outside; it keeps going there whatever its mind would do,
     * until it is there or stopped.
     *
     * @param why said in the log, or null for nothing
     * @return whether a way there was found
     */
    public boolean moveTo(long node, String why) {
        if (entity == null || !path(node, TremorEntity.TargetKind.MANUAL)) return false;
        if (why != null) {
            Tremor.LOGGER.info("Tremor #{} is sent to {} ({})", entity.instance(), VoxelPos.toString(node), why);
        }
        return true;
    }

    /** Stops where it is and forgets where it was going. */
    public void stop() {
        if (entity == null) return;
        entity.crawler().stop();
        entity.clearTarget();
        following = false;
        listenThere = false;
    }

    /** Its mind's way of dropping where it was going: it stops where it is. */
    public void dropTarget(TremorEntity entity) {
        if (entity == this.entity) stop();
    }

    /**
     * Its mind sends it somewhere: to the ground nearest {@code to}, or to a spot of ground within
     * {@code spread} of it, and to listen there once it is there.
     */
    public void brainGo(TremorEntity entity, Vec3 to, TremorEntity.TargetKind kind, double spread, boolean listen) {
        if (entity == this.entity) go(to, kind, spread, listen);
    }

    boolean go(Vec3 to, TremorEntity.TargetKind kind, double spread, boolean listen) {
        if (entity == null) return false;
        Vec3 at = spread > 0 ? SurfacePicker.searchTarget(graph(), to, spread, random, TremorMind.PICK_TRIES) : null;
        long node = at != null ? VoxelPos.containing(at) : snap(BlockPos.containing(to.x(), to.y(), to.z()));
        if (node == Long.MIN_VALUE || !path(node, kind)) return false;
        listenThere = listen;
        return true;
    }

    /** Sets off along a path to a node; a node it is on already counts as reached at once. */
    private boolean path(long node, TremorEntity.TargetKind kind) {
        Crawler crawler = entity.crawler();
        long start = startNode(crawler);
        if (start == Long.MIN_VALUE) return false;
        if (start == node) {
            crawler.stop();
            following = true;
            reached = true;
            entity.setTarget(null, kind);
            return true;
        }
        SurfaceGraph surface = graph();
        surface.setMaxLeap(TremorConfig.COMMON.leap(entity.stage(), entity.frenzy()));
        PathSearch search = null;
        // A huge one takes the roomy ways where it can.
        if (Mass.huge(entity.mass())) {
            search = search(new RoomyGraph(surface, surface.view(), start, Room.HUGE), start, node);
        }
        if (search == null) search = search(surface, start, node);
        if (search == null) return false;
        crawler.follow(search.path());
        following = true;
        reached = false;
        listenThere = false;
        entity.setTarget(BlockPos.of(node), kind);
        return true;
    }

    private PathSearch search(Graph over, long start, long goal) {
        PathSearch search = new PathSearch(over, start, goal, TremorConfig.COMMON.pathMaxNodes.get(),
                entity.params().diveCost());
        return search.run() == PathSearch.Status.FOUND ? search : null;
    }

    /** Puts the body down at a node at once, as it is. */
    public void relocate(TremorEntity entity, long node) {
        if (entity != this.entity || entity == null) return;
        Crawler was = entity.crawler();
        Vec3 normal = graph().normal(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
        entity.setCrawler(new Crawler(VoxelPos.center(node), normal, was.forward(), was.amplitude(), was.phase()));
        entity.clearTarget();
        following = false;
        listenThere = false;
    }

    /** Whether the body goes nowhere. */
    public boolean bodyIdle(TremorEntity entity) {
        return !following;
    }

    /** Sent to hunt at a place, for a player or none, angrier by the bonus. */
    public void huntAt(Vec3 at, ServerPlayer player, double bonus) {
        if (entity != null) mind.huntAt(at, player, bonus, level.getGameTime());
    }

    /** It stands where it is and listens: its echo goes out. */
    public void listenHere() {
        listen(level.getGameTime());
    }

    /** Made to send its echo now; false while one runs or it dives. */
    public boolean forceEcho() {
        return listen(level.getGameTime());
    }

    /** Made to lie in wait where it is; false where it cannot. */
    public boolean forceAmbush() {
        return entity != null && mind.forceAmbush();
    }

    boolean listen(long now) {
        if (entity == null) return false;
        Crawler crawler = entity.crawler();
        if (!ripple.freeze(now, crawler.diving())) return false;
        stop();
        echo = new Echo(crawler.position(), now + RippleTimer.CHARGE_TICKS);
        Vec3 at = crawler.position();
        level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.RIPPLE.get(), SoundSource.HOSTILE, 1.5F, 0.8F);
        Tremor.LOGGER.info("Tremor #{} stands still and listens: its echo goes out", entity.instance());
        return true;
    }

    /** It sinks away, and is gone once flat. */
    public void leave(String why) {
        if (entity == null || entity.leaving()) return;
        entity.setLeaving(true);
        stop();
        Tremor.LOGGER.info("Tremor #{} in {} sinks away ({})", entity.instance(), level.dimension().location(), why);
    }

    /** Steps aside, off to one side of where it heads, for another tremor it crowds. */
    void stepAside(TremorRuntime other) {
        if (entity == null || other.entity == null) return;
        Crawler crawler = entity.crawler();
        Vec3 at = crawler.position();
        Vec3 ahead = crawler.forward();
        double[] xz = Mass.away(at.x(), at.z(), ahead.x(), ahead.z(), entity.shape().sigmaSide(),
                random.nextDouble(), random.nextDouble(), random.nextDouble());
        if (go(new Vec3(xz[0], at.y(), xz[1]), TremorEntity.TargetKind.ROAM, 0, false)) {
            Tremor.LOGGER.info("Tremor #{} steps aside for tremor #{}", entity.instance(), other.entity.instance());
        }
    }

    // ---- the world it crawls --------------------------------------------------------------------

    /** The graph over the terrain as it is now, built anew once the terrain changed. */
    public SurfaceGraph graph() {
        WorldTerrain terrain = WorldTerrain.of(level);
        if (graph == null || graphVersion != terrain.version()) {
            graph = new SurfaceGraph(terrain.cache(), TremorConfig.COMMON.maxDiveDepth.get(),
                    TremorConfig.COMMON.minGroundWidth.get(), true);
            graphVersion = terrain.version();
        }
        return graph;
    }

    /** The level read as it is this moment, nothing kept. */
    public VoxelView liveView() {
        return live;
    }

    /** The node a crawler is on; {@code Long.MIN_VALUE} for none. */
    public long startNode(Crawler crawler) {
        return graph().nearestNode(crawler.position(), START_RADIUS);
    }

    /** The normal of the ground nearest a point, zero where there is none: what a crawler turns to. */
    public Function<Vec3, Vec3> normals() {
        return p -> {
            SurfaceGraph surface = graph();
            long node = surface.nearestNode(p, START_RADIUS);
            return node == Long.MIN_VALUE ? Vec3.ZERO
                    : surface.normal(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
        };
    }

    /** An id for a small bump of its own, apart from every tremor's. */
    public int newInstance() {
        return MinorIds.next();
    }

    // ---- hearing --------------------------------------------------------------------------------

    /** The player it hunts, or null. */
    public UUID quarry() {
        return mind.quarry();
    }

    /** Whether it has heard nothing of late. */
    public boolean soundCut() {
        return mind.soundCut(level.getGameTime());
    }

    /**
     * A vibration in its level: how loud it arrives here (better heard deep down), and, if it is
     * heard, the anger it gives (more deep down, and by the difficulty).
     */
    public Perception hear(Vibration vibration, ServerPlayer player) {
        if (entity == null) return new Perception(false, 0, 0, 0, "gone");
        Vec3 at = entity.crawler().position();
        double distance = vibration.source().distance(at);
        String deaf = paused ? "not loaded" : entity.leaving() ? "sinks away" : entity.absorbed() ? "taken"
                : vibration.mob() ? "a mob's, not heard"
                : player != null && (player.isCreative() || player.isSpectator()) ? "not heard from you" : null;
        if (deaf != null) return new Perception(false, 0, distance, 0, deaf);
        TremorConfig.Common config = TremorConfig.COMMON;
        HearingParams params = config.hearingParams();
        double perceived = Hearing.perceived(live, vibration.source(), at, vibration.loudness(),
                vibration.footing(), vibration.foliage(live), params)
                * config.depth(level, at.y(), config.depthHearingFactor);
        if (perceived < params.threshold()) return new Perception(false, perceived, distance, 0, "does not hear it");
        double anger = Difficulty.current().anger(
                perceived * TremorMind.ANGER_PER_LOUDNESS * config.depth(level, at.y(), config.depthAngerFactor));
        Stage was = entity.stage();
        double added = mind.heard(vibration.source(), player, perceived, anger, vibration.event(), level.getGameTime());
        Stage stage = entity.stage();
        String reaction = stage != was ? "turns " + stage.name().toLowerCase(Locale.ROOT)
                : angerHeld ? "hears it, its look held" : "turns to it";
        return new Perception(true, perceived, distance, added, reaction);
    }

    /** Something passed on to it, as heard at {@code source}: by a listener, a sleuth. */
    public void relay(Vec3 source, ServerPlayer player, double perceived, double anger, String event) {
        if (entity != null) mind.heard(source, player, perceived, anger, event, level.getGameTime());
    }

    /** Its echo came back from a player. */
    public void echoed(Vec3 source, ServerPlayer player, double perceived, double anger) {
        if (entity != null) mind.heard(source, player, perceived, anger, "echo", level.getGameTime());
    }

    // ---- knobs ----------------------------------------------------------------------------------

    public void setParam(Param param, double value) {
        if (entity != null) entity.params().set(param, value);
    }

    public void resetParams() {
        if (entity != null) entity.params().reset();
    }

    // ---- readings -------------------------------------------------------------------------------

    /** Listening: its echo is charging or out. */
    public boolean listening() {
        return ripple.running(level.getGameTime()) || echo != null;
    }

    /** Its ground is not loaded: it waits. */
    public boolean isPaused() {
        return paused;
    }

    /** How fast it crawls when nothing caps it, in blocks per second. */
    public double cruiseSpeed() {
        if (entity == null) return 0;
        TremorConfig.Common config = TremorConfig.COMMON;
        return entity.params().get(Param.SPEED) * STAGE_SPEED[entity.stage().ordinal()]
                * Mass.speedScale(entity.shownMass())
                * config.depth(level, entity.crawler().position().y(), config.depthSpeedFactor)
                * Difficulty.current().speed();
    }

    /** What it is doing, in a few words. */
    public String behavior() {
        return entity == null ? "gone" : mind.behavior();
    }

    /** Whether and how far it lies in wait. */
    public String ambush() {
        return mind.ambush();
    }

    // ---- the tick -------------------------------------------------------------------------------

    /** @return whether it is done and should go */
    boolean tick(long now) {
        if (entity == null) return true;
        Vec3 at = entity.crawler().position();
        paused = !level.isLoaded(BlockPos.containing(at.x(), at.y(), at.z()));
        if (paused) return false;
        ticks++;

        MotionParams motion = motion(now);
        mind.tick(now, motion);
        if (entity == null) return true;

        if (echo != null) heardBack(now);

        Crawler crawler = entity.crawler();
        crawler.tick(TICK_SECONDS, motion, normals());
        if (following && (reached || crawler.arrived())) {
            following = false;
            reached = false;
            entity.clearTarget();
            mind.arrived(now);
            if (listenThere) {
                listenThere = false;
                listen(now);
            }
        }

        TremorConfig.Common config = TremorConfig.COMMON;
        if (entity.natural() && !entity.leaving()) {
            // What was heard since the last tick counts, whenever in the tick it came.
            TremorEntity.Heard heard = entity.lastHeard();
            DespawnClock clock = entity.despawnClock();
            if (clock.tick(TICK_SECONDS, playerNear(), heard != null && now - heard.gameTime() <= 1,
                    config.despawnFarSeconds.get(), config.despawnQuietSeconds.get())) {
                leave(clock.farSeconds() >= config.despawnFarSeconds.get()
                        ? String.format(Locale.ROOT, "no player near for %.0f s", clock.farSeconds())
                        : String.format(Locale.ROOT, "nothing heard for %.0f s", clock.quietSeconds()));
            }
        }
        if (entity.leaving() && crawler.amplitude() < SUNK) return true;

        if (ticks == 1 || now % config.syncInterval.get() == 0) sync(now);
        return false;
    }

    private MotionParams motion(long now) {
        TremorEntity.Params params = entity.params();
        double speed = Math.min(entity.speedCap, Summons.answerSpeed(this, cruiseSpeed()));
        double height = entity.leaving() || mind.hidden() ? 0
                : entity.shape().amplitude() * TremorConfig.COMMON.amplitudeFactor(entity.stage()) * mind.swell(now);
        return new MotionParams(Math.max(0, speed), params.get(Param.ACCELERATION), params.get(Param.NORMAL_SMOOTHING),
                height, params.get(Param.AMPLITUDE_SMOOTHING));
    }

    private boolean playerNear() {
        Vec3 at = entity.crawler().position();
        double range = TremorConfig.COMMON.syncRange.get();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(at.x(), at.y(), at.z()) <= range * range) return true;
        }
        return false;
    }

    /**
     * What its echo finds: a player's echo runs back along the ground to it; of the mobs, only the
     * first is heard, at once.
     */
    private void heardBack(long now) {
        for (Echo.Hit hit : echo.tick(level, now)) {
            if (hit.player() instanceof ServerPlayer player) {
                Tremor.LOGGER.info("Tremor #{}'s echo finds {}, {}", entity.instance(),
                        player.getGameProfile().getName(), echo.where(hit.entity(), now));
                Listeners.echoBack(level, this, hit.at(), hit.at(), player, hit.perceived(), hit.anger());
            } else if (echo.takeMob()) {
                mind.heard(hit.at(), null, hit.perceived(), hit.anger(), "echo", now);
            }
        }
        if (echo.over(now)) echo = null;
    }

    /** The shape to whoever has not had it (or when it changed), and the state to all in range. */
    private void sync(long now) {
        Crawler c = entity.crawler();
        Vec3 p = c.position();
        BumpParams shape = entity.shape();
        boolean reshaped = !shape.equals(sentShape);
        sentShape = shape;
        TremorStatePayload state = new TremorStatePayload(entity.instance(), true, now, p, c.normal(), c.forward(),
                c.velocity(), (float) c.amplitude(), (float) TremorEntity.wrapPhase(c.phase()), entity.stage(),
                ripple.age(now), (float) mind.lurk(), null);
        double range = TremorConfig.COMMON.syncRange.get();
        Set<UUID> inRange = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(p.x(), p.y(), p.z()) > range * range) continue;
            if (reshaped || !told.contains(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, new TremorShapePayload(entity.instance(), shape));
            }
            if (!told.contains(player.getUUID())) TremorTriggers.fire(TremorTriggers.TREMOR_NEAR, player);
            PacketDistributor.sendToPlayer(player, state);
            inRange.add(player.getUUID());
        }
        // A player who leaves range and comes back is sent the shape again.
        told = inRange;
    }

    /** The player (logged in, come over, respawned) is sent the shape afresh at the next sync. */
    void forget(ServerPlayer player) {
        told.remove(player.getUUID());
    }

    /** Gone: clients are told, and what it was doing is undone. */
    void discard() {
        if (entity == null) return;
        mind.discard();
        echo = null;
        PacketDistributor.sendToPlayersInDimension(level, TremorStatePayload.absent(entity.instance(), level.getGameTime()));
        Tremor.LOGGER.info("Tremor #{} in {} is gone", entity.instance(), level.dimension().location());
        entity = null;
    }
}
