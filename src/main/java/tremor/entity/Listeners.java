package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.graph.Islands;
import tremor.core.graph.SurfaceGraph;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.shape.BumpParams;
import tremor.core.surface.Flatness;
import tremor.hearing.Vibration;
import tremor.hollow.HollowDimension;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;
import tremor.sound.TremorSounds;
import tremor.world.LevelVoxelView;
import tremor.world.TremorTags;

/**
 * Listeners placed on the ground for a tremor, and the signals they send back to it.
 *
 * <p>A listener hears ground vibrations through {@link Hearing}; when one is loud enough it perks
 * up and sends a signal that travels along the ground to its tremor. A listener sinks when its
 * lifetime ends or its tremor is gone, and dies when a block next to it is broken or a resonance
 * arrow's pulse reaches it.
 */
public final class Listeners {
    /** Base scale of a listener's bump. */
    static final double SIZE = 0.35;
    /** Resting amplitude. */
    static final double AMPLITUDE = 0.35;
    /** Amplitude while perked up after hearing something. */
    static final double PERK_AMPLITUDE = 0.9;
    /**
     * 20 ticks is one second of perked amplitude after a signal.
     */
    static final int PERK_TICKS = 20;
    /** Scale of a signal's bump. */
    static final double SIGNAL_SIZE = 0.28;
    static final double SIGNAL_AMPLITUDE = 0.6;
    /** An echo's travel speed, in blocks per second. */
    static final double ECHO_BACK_SPEED = 12.0;

    /** How far from the requested spot a placement try may land. */
    static final double PLACE_RADIUS = 6.0;
    /** Minimum distance between two living listeners. */
    static final double SPACING = 3.0;
    static final int PLACE_TRIES = 24;
    /** Node limit for the island check of a candidate. */
    static final int ISLAND_LIMIT = 2048;

    /** Flatness required around a candidate node. */
    static final double FLAT_RADIUS = 2.0;
    static final double FLAT_LEVEL = 0.75;

    /** Minimum upward normal component: listeners sit on floors, not walls. */
    static final double FLOOR_NORMAL = 0.7;
    /** A block broken this close to a listener kills it. */
    static final double KILL_RADIUS = 1.3;
    /**
     * Ticks a listener stays deaf after its signal ends, 2 seconds.
     */
    static final int DEAF_TICKS = 40;
    /** Search distance when snapping a candidate point to the graph. */
    static final int GROUND_STEP = 3;
    /** Horizontal distance at which a signal reaches its tremor. */
    static final double ARRIVE = 2.5;
    /** A signal that has travelled further than this is lost. */
    static final double MAX_TRAVEL = 160.0;
    /** A signal older than this is lost. */
    static final int MAX_SIGNAL_TICKS = 600;
    /** Defaults a listener's signal reports; echoes carry their own values. */
    static final double RELAYED = 1.0;
    static final double RELAY_ANGER = 30.0;
    /** Amplitude below which a fading listener or signal is removed. */
    static final double SUNK = 0.03;
    /**
     * Fraction of the remaining amplitude lost per tick while sinking. From the resting 0.35 it
     * falls below SUNK after 34 ticks, since 0.35 × 0.93^34 ≈ 0.028. From a perked 0.9 it takes 47
     * ticks.
     */
    static final double SINK_RATE = 0.07;
    /**
     * Seconds per game tick at 20 ticks per second. It turns speeds in blocks per second into
     * steps per tick, so ECHO_BACK_SPEED of 12 gives 0.6 blocks per tick.
     */
    static final double TICK_SECONDS = 0.05;

    /**
     * Per-level lists in insertion order, so the oldest entry comes first. Entries are removed
     * only by the tick's removeIf, by clear, or on server stop.
     */
    private static final Map<ServerLevel, List<Listener>> LISTENERS = new HashMap<>();
    private static final Map<ServerLevel, List<Signal>> SIGNALS = new HashMap<>();

    private Listeners() {
    }

    /**
     * A bump on a floor node that hears vibrations for its owner tremor. While sinking it fades
     * out and is then removed.
     */
    private static final class Listener {
        final int instance;
        final TremorRuntime owner;
        final long node;
        final Vec3 at;
        final Vec3 normal;
        final BumpParams shape;
        /** Game time at which it sinks on its own. */
        final long until;
        double amplitude;
        long perkUntil;
        long deafUntil;
        /**
         * The first dust and breath come 40 ticks after placement.
         */
        long nextDust;
        /**
         * Refreshed every 10 ticks from the block above.
         */
        boolean muted;
        boolean sinking;
        /**
         * False until the first state is sent, which forces that send.
         */
        boolean synced;
        /** Players in range that have been sent the shape. */
        Set<UUID> told = new HashSet<>();

        Listener(int instance, TremorRuntime owner, long node, Vec3 normal, BumpParams shape,
                 long until, long now) {
            this.instance = instance;
            this.owner = owner;
            this.node = node;
            this.at = VoxelPos.center(node);
            this.normal = normal;
            this.shape = shape;
            this.until = until;
            this.nextDust = now + 40L;
        }
    }

    /**
     * A small bump crawling along the ground toward its tremor. It fades out once dying and is
     * removed below SUNK.
     */
    private static final class Signal {
        final int instance;
        final TremorRuntime owner;
        final Vec3 source;
        final UUID player;
        final BumpParams shape;
        Vec3 at;
        /**
         * Blocks per second. It is zero until the first step and after death.
         */
        Vec3 velocity = Vec3.ZERO;
        /**
         * The sum of horizontal steps only.
         */
        double traveled;
        int ticks;
        double amplitude;
        boolean dying;
        /** Players in range that have been sent the shape. */
        Set<UUID> told = new HashSet<>();
        /** False for an echo sent back toward the tremor. */
        boolean fromListener = true;
        /** The listener that sent it; it stays deaf until the signal ends. */
        Listener from;
        /** Only changed for an echo. */
        double perceived = RELAYED;
        double anger = RELAY_ANGER;
        String event = "listener";
        /** Speed override in blocks per second; non-positive uses the configured speed. */
        double speed = -1.0;

        Signal(int instance, TremorRuntime owner, Vec3 at, Vec3 source, UUID player,
               BumpParams shape) {
            this.instance = instance;
            this.owner = owner;
            this.at = at;
            this.source = source;
            this.player = player;
            this.shape = shape;
        }
    }

    /** The tremor lost the player: leaves up to the configured count of listeners there and sinks
     * its oldest ones over that count. */
    static void lost(TremorRuntime runtime, Vec3 where) {
        TremorConfig.Listeners config = TremorConfig.COMMON.listeners;
        ServerLevel level = runtime.level();
        // A count of zero or less would make nextInt below throw, so it returns first.
        if (where == null || !config.enabled.get() || config.count.get() <= 0
                || HollowDimension.is(level) || TremorSwitch.off(level)) {
            return;
        }
        RandomSource random = level.getRandom();
        // At least one.
        int count = 1 + random.nextInt(config.count.get());
        int placed = 0;
        for (int i = 0; i < count; i++) {
            if (place(runtime, where, random, "lost the player") != null) {
                placed++;
            }
        }
        // Nothing placed means nothing over the cap, and this level's list may not exist yet.
        if (placed == 0) {
            return;
        }
        // Over the cap the oldest of this tremor's listeners sink first.
        List<Listener> all = LISTENERS.get(level);
        long own = all.stream().filter(l -> l.owner == runtime && !l.sinking).count();
        for (Listener l : all) {
            // Walking from the front sinks the oldest first. For example, a cap of 3 with 5 of
            // this tremor's listeners alive sinks its two oldest.
            if (own <= config.count.get()) {
                break;
            }
            if (l.owner == runtime && !l.sinking) {
                sink(level, l);
                own--;
            }
        }
    }

    /** Places a listener near {@code pos} for the tremor whose crawler is nearest to it. Null when
     * there is no such tremor or no suitable ground was found. */
    public static Integer spawn(ServerLevel level, BlockPos pos, String why) {
        TremorRuntime nearest = null;
        double best = Double.POSITIVE_INFINITY;
        Vec3 p = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity entity = runtime.entity();
            if (entity == null || entity.absorbed()) {
                continue;
            }
            // Absorbed tremors and those without an entity are skipped. Ties keep the first
            // runtime found.
            if (entity.crawler().position().distance(p) < best) {
                best = entity.crawler().position().distance(p);
                nearest = runtime;
            }
        }
        return nearest == null ? null : place(nearest, p, level.getRandom(), why);
    }

    /** Drops one listener near {@code where} and logs it. Returns its instance, or null when no
     * suitable ground turned up. */
    static Integer place(TremorRuntime runtime, Vec3 where, RandomSource random, String why) {
        ServerLevel level = runtime.level();
        SurfaceGraph graph = runtime.graph();
        // Long.MIN_VALUE means no node, the same value nearestNode returns when it finds nothing.
        // It stands for "no home" when the tremor has no entity.
        final long home = runtime.entity() == null ? Long.MIN_VALUE :
                graph.nearestNode(runtime.entity().crawler().position(), 2);
        // Island results are shared across all tries.
        Map<Long, Boolean> islands = new HashMap<>();
        for (int t = 0; t < PLACE_TRIES; t++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The first try is the spot itself.
            double d = t == 0 ? 0.0 : random.nextDouble() * PLACE_RADIUS;
            // Height is kept; snapping to the graph within GROUND_STEP finds the floor.
            Vec3 p = new Vec3(where.x() + Math.cos(a) * d, where.y(),
                    where.z() + Math.sin(a) * d);
            long node = graph.nearestNode(p, GROUND_STEP);
            if (node == Long.MIN_VALUE || !Islands.open(graph, node, home, ISLAND_LIMIT, islands)) {
                continue;
            }
            Vec3 normal = graph.normal(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
            Vec3 at = VoxelPos.center(node);
            // Sinking listeners do not count toward spacing, so a new one may land where an old
            // one is fading.
            if (normal.y() < FLOOR_NORMAL || near(level, at, SPACING)) {
                continue;
            }
            if (!Flatness.flat(graph.view(), VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node),
                    FLAT_RADIUS, 1, FLAT_LEVEL)) {
                continue;
            }
            int instance = MinorIds.next();
            // Only the sigma and trail values of this scaled shape are used. The random factor of
            // 0.85 to 1.15 gives scales from about 0.30 to 0.40.
            BumpParams d0 = BumpParams.defaults().scaled(SIZE * (0.85 + random.nextDouble() * 0.3));
            BumpParams shape = new BumpParams(SIZE, d0.sigmaFront(), d0.sigmaBack(), d0.sigmaSide(),
                    d0.trailLag(), d0.trailSigma(), 0.0, 0.3 + random.nextDouble() * 0.2);
            long now = level.getGameTime();
            Listener l = new Listener(instance, runtime, node, normal, shape,
                    now + (long) TremorConfig.COMMON.listeners.lifetimeSeconds.get() * 20L, now);
            LISTENERS.computeIfAbsent(level, k -> new ArrayList<>()).add(l);
            Tremor.LOGGER.info("Tremor #{} in {} leaves a listener #{} at {} ({})",
                    runtime.entity() == null ? 0 : runtime.entity().instance(),
                    level.dimension().location(), instance, VoxelPos.toString(node), why);
            return instance;
        }
        return null;
    }

    /** Whether a living listener is closer than {@code radius} to {@code at}. */
    private static boolean near(ServerLevel level, Vec3 at, double radius) {
        List<Listener> all = LISTENERS.get(level);
        if (all != null) {
            for (Listener l : all) {
                if (!l.sinking && l.at.distance(at) < radius) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Removes all listeners and signals in a level at once, telling clients they are gone;
     * returns how many listeners were removed. */
    public static int clear(ServerLevel level) {
        // Maps are removed first, so nothing is ticked again. Clients are told right away, without
        // fading.
        List<Listener> all = LISTENERS.remove(level);
        List<Signal> signals = SIGNALS.remove(level);
        long now = level.getGameTime();
        if (signals != null) {
            for (Signal s : signals) {
                PacketDistributor.sendToPlayersInDimension(level,
                        TremorStatePayload.absent(s.instance, now));
            }
        }
        if (all == null) {
            return 0;
        }
        for (Listener l : all) {
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorStatePayload.absent(l.instance, now));
        }
        // Sinking listeners are counted too.
        return all.size();
    }

    /** Whether anything is listening in this level. */
    public static boolean listens(ServerLevel level) {
        // True even when only sinking listeners are left.
        List<Listener> all = LISTENERS.get(level);
        return all != null && !all.isEmpty();
    }

    /** Whether any listener is within hearing range of this spot. */
    public static boolean wants(ServerLevel level, net.minecraft.world.phys.Vec3 pos) {
        List<Listener> all = LISTENERS.get(level);
        if (all == null) {
            return false;
        }
        double range = TremorConfig.COMMON.listeners.hearingRange.get();
        for (Listener l : all) {
            // Squared distances avoid a square root. Sinking and muted listeners count here, so
            // this only pre-filters before vibration.
            if (pos.distanceToSqr(l.at.x(), l.at.y(), l.at.z()) <= range * range) {
                return true;
            }
        }
        return false;
    }

    /** Lets every listener in range hear a vibration; one that hears it loudly enough signals its
     * tremor. */
    public static void vibration(ServerLevel level, Vibration vibration, ServerPlayer player) {
        List<Listener> all = LISTENERS.get(level);
        if (all == null || all.isEmpty() || vibration.mob()) {
            // Mob vibrations are ignored.
            return;
        }
        TremorConfig.Listeners config = TremorConfig.COMMON.listeners;
        HearingParams params = TremorConfig.COMMON.hearingParams();
        double range = config.hearingRange.get();
        long now = level.getGameTime();
        // Built lazily, only once some listener passes the cheap distance and state checks.
        LevelVoxelView view = null;
        for (Listener l : all) {
            if (l.sinking || l.muted || now < l.deafUntil) {
                continue;
            }
            if (vibration.source().distance(l.at) > range) {
                continue;
            }
            // Once one listener signals, this returns true for the same owner, so its other
            // listeners skip the rest of this vibration.
            if (signalling(level, l.owner)) {
                // Only one listener signal per tremor in flight at a time.
                continue;
            }
            if (view == null) {
                view = new LevelVoxelView(level);
            }
            double perceived = Hearing.perceived(view, vibration.source(), l.at,
                    vibration.loudness(), vibration.footing(), vibration.foliage(view), params)
                    * config.hearingFactor.get();
            if (perceived >= params.threshold()) {
                signal(level, l, vibration.source(), player, now);
            }
        }
    }

    /** Whether a listener signal to this tremor is already travelling in {@code level}. */
    private static boolean signalling(ServerLevel level, TremorRuntime owner) {
        List<Signal> signals = SIGNALS.get(level);
        if (signals != null) {
            for (Signal s : signals) {
                if (s.fromListener && !s.dying && s.owner == owner) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void signal(ServerLevel level, Listener l, Vec3 source, ServerPlayer player,
                               long now) {
        // Deaf until the signal ends.
        l.deafUntil = Long.MAX_VALUE;
        l.perkUntil = now + PERK_TICKS;
        level.playSound(null, l.at.x(), l.at.y(), l.at.z(), TremorSounds.LISTENER_PING.get(),
                SoundSource.HOSTILE, 1.0f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        RandomSource random = level.getRandom();
        // A small, narrow bump.
        BumpParams d0 = BumpParams.defaults().scaled(SIGNAL_SIZE);
        BumpParams shape = new BumpParams(SIGNAL_AMPLITUDE, d0.sigmaFront(), d0.sigmaBack(),
                d0.sigmaSide(), d0.trailLag(), d0.trailSigma(), 0.2,
                0.25 + random.nextDouble() * 0.1);
        // The signal starts on the listener and keeps the vibration's source for the relay. The
        // player may be null.
        Signal s = new Signal(MinorIds.next(), l.owner, l.at, source,
                player == null ? null : player.getUUID(), shape);
        s.from = l;
        SIGNALS.computeIfAbsent(level, k -> new ArrayList<>()).add(s);
        Tremor.LOGGER.info(
                "Listener #{} in {} hears {} at {} {} {} and signals its tremor",
                l.instance, level.dimension().location(),
                player == null ? "something" : player.getGameProfile().getName(),
                String.format(Locale.ROOT, "%.1f", source.x()),
                String.format(Locale.ROOT, "%.1f", source.y()),
                String.format(Locale.ROOT, "%.1f", source.z()));
    }

    /** Sends an echo from {@code from} toward the tremor, carrying what was heard and how angry it
     * should make the tremor. */
    static void echoBack(ServerLevel level, TremorRuntime owner, Vec3 from, Vec3 source,
                         ServerPlayer player, double perceived, double anger) {
        BumpParams d0 = BumpParams.defaults().scaled(SIGNAL_SIZE);
        BumpParams shape = new BumpParams(SIGNAL_AMPLITUDE, d0.sigmaFront(), d0.sigmaBack(),
                d0.sigmaSide(), d0.trailLag(), d0.trailSigma(), 0.2, 0.3);
        // The player must be non-null here. An echo has no sending listener, so nobody goes deaf,
        // and it does not count toward signalling.
        Signal s = new Signal(MinorIds.next(), owner, from, source, player.getUUID(), shape);
        s.fromListener = false;
        s.perceived = perceived;
        s.anger = anger;
        s.event = "echo";
        s.speed = ECHO_BACK_SPEED;
        SIGNALS.computeIfAbsent(level, k -> new ArrayList<>()).add(s);
    }

    /** A resonance arrow's pulse: ends signals within {@code signalRadius} and sinks listeners
     * within {@code creatureRadius}. Returns whether it struck anything. */
    public static boolean resonate(ServerLevel level, Vec3 at, double signalRadius,
                                   double creatureRadius) {
        boolean struck = false;
        List<Signal> signals = SIGNALS.get(level);
        if (signals != null) {
            for (Signal s : signals) {
                if (!s.dying && s.at.distance(at) <= signalRadius) {
                    // die only marks the signal. It is removed after fading, in the tick's
                    // removeIf, so this loop does not change the list.
                    die(level, s, "soaked up by a resonance arrow");
                    struck = true;
                }
            }
        }
        List<Listener> all = LISTENERS.get(level);
        if (all != null) {
            for (Listener l : all) {
                if (!l.sinking && l.at.distance(at) <= creatureRadius) {
                    sink(level, l);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, l.at.x(), l.at.y() + 0.6,
                            l.at.z(), 30, 0.4, 0.2, 0.4, 0.05);
                    Tremor.LOGGER.info("Listener #{} in {} dissolves in a resonance arrow's pulse",
                            l.instance, level.dimension().location());
                    struck = true;
                }
            }
        }
        return struck;
    }

    // A level with no listeners or signals returns right away.
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Listener> all = LISTENERS.get(level);
        List<Signal> signals = SIGNALS.get(level);
        if ((all == null || all.isEmpty()) && (signals == null || signals.isEmpty())) {
            return;
        }
        // When switched off, everything is removed at once, without fading.
        if (TremorSwitch.off(level)) {
            clear(level);
            return;
        }
        long now = level.getGameTime();
        if (signals != null) {
            // Signals tick before listeners, so a signal that ends this tick has already reset its
            // listener's deafness.
            signals.removeIf(s -> tickSignal(level, s, now));
        }
        if (all != null) {
            all.removeIf(l -> tickListener(level, l, now));
        }
    }

    /** Breaking a block next to a listener kills it. */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Listener> all = LISTENERS.get(level);
        if (all == null) {
            return;
        }
        BlockPos pos = event.getPos();
        for (Listener l : all) {
            if (l.sinking) {
                continue;
            }
            // Measured from the broken block's centre. If both points are block centres, the same
            // block and the six face neighbours (1.0) are in range, but edge diagonals (about
            // 1.41) are not.
            if (Math.sqrt(pos.distToCenterSqr(l.at.x(), l.at.y(), l.at.z())) <= KILL_RADIUS) {
                // Marked directly with amplitude 0 instead of through sink, which would add the
                // breath sound and dust. Next tick it is already below SUNK, so it is removed and
                // clients are told.
                l.sinking = true;
                l.amplitude = 0.0;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, event.getState()),
                        l.at.x(), l.at.y() + 0.6, l.at.z(), 30, 0.4, 0.2, 0.4, 0.1);
                level.playSound(null, l.at.x(), l.at.y(), l.at.z(), SoundEvents.ROOTED_DIRT_BREAK,
                        SoundSource.HOSTILE, 1.0f, 0.6f);
                Tremor.LOGGER.info("Listener #{} in {} killed by {}", l.instance,
                        level.dimension().location(),
                        event.getPlayer() == null ? "something"
                                : event.getPlayer().getGameProfile().getName());
            }
        }
    }

    /**
     * The maps are static and keyed by level, so they are emptied so no level outlives its server.
     */
    public static void onServerStopped(ServerStoppedEvent event) {
        LISTENERS.clear();
        SIGNALS.clear();
    }

    /** Whether the tremor has no entity, was absorbed or is no longer registered in its level. */
    private static boolean ownerGone(TremorRuntime owner) {
        TremorEntity entity = owner.entity();
        return entity == null || entity.absorbed()
                || !TremorManager.runtimes(owner.level()).contains(owner);
    }

    /**
     * Only marks the listener and plays effects, once. The amplitude fades and the listener is
     * removed in tickListener.
     */
    private static void sink(ServerLevel level, Listener l) {
        if (l.sinking) {
            return;
        }
        l.sinking = true;
        BlockPos under = BlockPos.containing(l.at.x(), l.at.y(), l.at.z());
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        level.getBlockState(under)), l.at.x(), l.at.y() + 0.7, l.at.z(), 8, 0.35,
                0.05, 0.35, 0.0);
        level.playSound(null, l.at.x(), l.at.y(), l.at.z(), TremorSounds.LISTENER_BREATH.get(),
                SoundSource.HOSTILE, 0.3f, 0.6f + level.getRandom().nextFloat() * 0.1f);
    }

    /** @return whether it is done ({@code true} releases it from the registry). */
    private static boolean tickListener(ServerLevel level, Listener l, long now) {
        // With the ground unloaded, nothing around it can be read, so it is removed without the
        // sinking fade.
        if (!level.isLoaded(BlockPos.containing(l.at.x(), l.at.y(), l.at.z()))) {
            // Its ground unloaded: it is removed at once.
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorStatePayload.absent(l.instance, now));
            return true;
        }
        if (!l.sinking && (now >= l.until || ownerGone(l.owner))) {
            sink(level, l);
        }
        // Checked every 10 ticks, half a second, so placing or removing a cover takes effect
        // within that time.
        if (now % 10L == 0L) {
            BlockPos over = BlockPos.containing(l.at.x(), l.at.y() + 1.0, l.at.z());
            BlockState cover = level.getBlockState(over);
            // Covered by an insulating block, it hears nothing.
            l.muted = cover.is(TremorTags.CONDUCTIVITY_INSULATING);
        }
        if (!l.sinking && now >= l.nextDust) {
            RandomSource random = level.getRandom();
            // The next breath comes 60 to 159 ticks later, about 3 to 8 seconds.
            l.nextDust = now + 60L + random.nextInt(100);
            BlockPos under = BlockPos.containing(l.at.x(), l.at.y(), l.at.z());
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            level.getBlockState(under)), l.at.x(), l.at.y() + 0.7, l.at.z(), 3,
                    0.3, 0.05, 0.3, 0.0);
            level.playSound(null, l.at.x(), l.at.y(), l.at.z(), TremorSounds.LISTENER_BREATH.get(),
                    SoundSource.HOSTILE, 0.35f, 0.9f + random.nextFloat() * 0.2f);
        }
        double target = l.sinking ? 0.0 : now < l.perkUntil ? PERK_AMPLITUDE : AMPLITUDE;
        // Eases 25% of the gap per tick, or SINK_RATE while sinking. The amplitude starts at 0, so
        // a new listener rises to 0.35 over several ticks.
        l.amplitude += (target - l.amplitude) * (l.sinking ? SINK_RATE : 0.25);
        if (l.sinking && l.amplitude < SUNK) {
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorStatePayload.absent(l.instance, now));
            return true;
        }
        // The first tick always syncs so clients see a new listener at once, then every
        // syncInterval ticks.
        if (!l.synced || now % TremorConfig.COMMON.syncInterval.get() == 0L) {
            l.synced = true;
            // Lurking unless perked or sinking.
            sync(level, l.instance, l.shape, l.at, l.normal, Vec3.UNIT_X, Vec3.ZERO,
                    l.amplitude, now >= l.perkUntil && !l.sinking ? 1.0f : 0.0f, l.told, now);
        }
        return false;
    }

    /** @return whether it is done. */
    private static boolean tickSignal(ServerLevel level, Signal s, long now) {
        TremorConfig.Listeners config = TremorConfig.COMMON.listeners;
        // Incremented first, so the first tick is tick 1, which forces the initial sync.
        s.ticks++;
        TremorEntity entity = s.owner.entity();
        // MAX_SIGNAL_TICKS of 600 is 30 seconds. Once a signal is dying, these checks and the
        // movement are skipped.
        if (!s.dying && (ownerGone(s.owner) || s.ticks > MAX_SIGNAL_TICKS
                || s.traveled > MAX_TRAVEL)) {
            die(level, s, "lost");
        }
        if (!s.dying) {
            // Heads for where the tremor's crawler is now, hopping along the ground.
            Vec3 goal = entity.crawler().position();
            double dx = goal.x() - s.at.x();
            double dz = goal.z() - s.at.z();
            // Only horizontal distance counts; height comes from groundAt at each step.
            double d = Math.hypot(dx, dz);
            if (d <= ARRIVE) {
                arrive(level, s, goal);
                die(level, s, null);
            } else {
                double speed = s.speed > 0 ? s.speed : config.signalSpeed.get();
                // For example, a speed of 12 moves 0.6 blocks a tick. The step never overshoots
                // the goal.
                double step = Math.min(d, speed * TICK_SECONDS);
                double nx = s.at.x() + dx / d * step;
                // The search is around the current height, so a signal climbs or drops at most
                // three blocks per step.
                int ground = groundAt(level, nx, s.at.y(), s.at.z() + dz / d * step);
                double nz = s.at.z() + dz / d * step;
                // No ground ahead, or insulating blocks at the next step, end the signal.
                String stopped = ground == Integer.MIN_VALUE ? "lost: no ground ahead (a gap or "
                        + "a wall)" : (level.getBlockState(BlockPos.containing(nx, ground, nz))
                        .is(TremorTags.CONDUCTIVITY_INSULATING)
                        || level.getBlockState(BlockPos.containing(nx, ground + 1, nz))
                        .is(TremorTags.CONDUCTIVITY_INSULATING)) ? "soaked up" : null;
                if (stopped != null) {
                    // A listener's signal that is stopped is simply lost.
                    if (!s.fromListener) {
                        // An echo is still delivered when it is stopped.
                        arrive(level, s, goal);
                    }
                    die(level, s, stopped);
                } else {
                    // y is the solid block's height plus 0.5, so the next groundAt starts on this
                    // same block and flat ground keeps the signal level.
                    Vec3 next = new Vec3(nx, ground + 0.5, nz);
                    // Scaled by ticks per second so velocity is in blocks per second.
                    s.velocity = next.sub(s.at).scale(1.0 / TICK_SECONDS);
                    // Only horizontal distance counts toward MAX_TRAVEL.
                    s.traveled += step;
                    s.at = next;
                }
            }
        }
        double target = s.dying ? 0.0 : SIGNAL_AMPLITUDE;
        // A dying signal loses 14% per tick. From 0.6 it drops below SUNK after 20 ticks, one
        // second.
        s.amplitude += (target - s.amplitude) * (s.dying ? 0.14 : 0.35);
        if (s.dying && s.amplitude < SUNK) {
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorStatePayload.absent(s.instance, now));
            return true;
        }
        // Horizontal heading, or UNIT_X while the signal has not moved.
        Vec3 forward = s.velocity.lengthSquared() > 1.0e-6
                ? new Vec3(s.velocity.x(), 0.0, s.velocity.z()).normalize() : Vec3.UNIT_X;
        if (s.ticks == 1 || now % TremorConfig.COMMON.syncInterval.get() == 0L) {
            sync(level, s.instance, s.shape, s.at, Vec3.UNIT_Y, forward, s.dying ? Vec3.ZERO
                    : s.velocity, s.amplitude, 0.0f, s.told, now);
        }
        return false;
    }

    /** A signal reached its tremor: an echo with an online player is delivered as an echo,
     * everything else as a relay. */
    private static void arrive(ServerLevel level, Signal s, Vec3 goal) {
        ServerPlayer player = s.player == null ? null
                : level.getServer().getPlayerList().getPlayer(s.player);
        // An echo whose player is offline is delivered as a relay with a null player.
        if (!s.fromListener && player != null) {
            s.owner.echoed(s.source, player, s.perceived, s.anger);
        } else {
            s.owner.relay(s.source, player, s.perceived, s.anger, s.event);
        }
        level.playSound(null, goal.x(), goal.y(), goal.z(), TremorSounds.LISTENER_RELAY.get(),
                SoundSource.HOSTILE, 1.2f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        Tremor.LOGGER.info("A{} reaches tremor #{} in {}",
                s.fromListener ? " listener's signal" : "n echo",
                s.owner.entity().instance(), level.dimension().location());
    }

    private static void die(ServerLevel level, Signal s, String why) {
        s.dying = true;
        s.velocity = Vec3.ZERO;
        // The Long.MAX_VALUE check restores hearing only once per signal, and never overrides
        // deafness set some other way.
        if (s.from != null && s.from.deafUntil == Long.MAX_VALUE) {
            // The sending listener stays deaf a little longer, then hears again.
            s.from.deafUntil = level.getGameTime() + DEAF_TICKS;
        }
        // A null reason means the signal arrived, so there is no dust and no log entry.
        if (why != null) {
            BlockPos under = BlockPos.containing(s.at.x(), s.at.y(), s.at.z());
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            level.getBlockState(under)), s.at.x(), s.at.y() + 0.6, s.at.z(), 8,
                    0.3, 0.1, 0.3, 0.0);
            Tremor.LOGGER.info("A{} in {} is {}",
                    s.fromListener ? " listener's signal" : "n echo",
                    level.dimension().location(), why);
        }
    }

    /** The height of the nearest solid block with open space above it, within three blocks up or
     * down, or {@link Integer#MIN_VALUE} when there is none or the column is not loaded. */
    private static int groundAt(ServerLevel level, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int by = (int) Math.floor(y);
        // The same height is preferred, then higher before lower. Any unloaded probe ends the
        // search, even if ground lies on another level.
        for (int i = 0; i <= 6; i++) {
            // Alternates 0, +1, -1, +2, -2, ...
            int dy = ((i + 1) / 2) * (i % 2 == 0 ? -1 : 1);
            BlockPos p = new BlockPos(bx, by + dy, bz);
            if (!level.isLoaded(p)) {
                return Integer.MIN_VALUE;
            }
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
                return p.getY();
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Each player in range gets the shape once while staying in range, and the state on every
     * call.
     */
    public static void sync(ServerLevel level, int instance, BumpParams shape, Vec3 at,
                            Vec3 normal, Vec3 forward, Vec3 velocity, double amplitude,
                            float lurk, Set<UUID> told, long now) {
        TremorStatePayload state = new TremorStatePayload(instance, true, now, at, normal, forward,
                velocity, (float) amplitude, 0.0f, Stage.HUNTING, 65535, lurk, null);
        double range = TremorConfig.COMMON.syncRange.get();
        Set<UUID> inRange = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(at.x(), at.y(), at.z()) <= range * range) {
                if (!told.contains(player.getUUID())) {
                    PacketDistributor.sendToPlayer(player, new TremorShapePayload(instance, shape));
                }
                PacketDistributor.sendToPlayer(player, state);
                inRange.add(player.getUUID());
            }
        }
        // Players out of range are forgotten and get the shape again when they return.
        told.retainAll(inRange);
        told.addAll(inRange);
    }
}
