/*
 * Runs a server-side population of ceiling crawlers for each level, kept in static maps keyed by
 * ServerLevel alongside queues of pending drops, fading phantom mounds and falling dripstone
 * stacks. Each level tick first advances the stalactite queues, then ticks every crawler and
 * removes those that report themselves gone, and every SPAWN_TICKS ticks tries natural spawns near
 * players out of sky light. A crawler hangs, takes in vibrations passed to vibration, searches a
 * ceiling-only view of the surface graph for a path above the sound, crackles, and queues drops
 * that become falling pointed dripstone whose tip hurts and knocks back what it hits. State goes
 * to clients as shape and state payloads, and every map is emptied when the server stops.
 */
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
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.VoxelView;
import tremor.core.behavior.Stage;
import tremor.core.graph.Graph;
import tremor.core.graph.SurfaceGraph;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.core.motion.MotionParams;
import tremor.core.path.PathSearch;
import tremor.core.shape.BumpParams;
import tremor.hearing.Vibration;
import tremor.hollow.HollowDimension;
import tremor.lair.LairMend;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;
import tremor.sound.TremorSounds;
import tremor.spawn.NaturalSpawner;
import tremor.world.LevelVoxelView;
import tremor.world.TremorTags;

/**
 * Stalactite crawlers: creatures that hang from cave ceilings, creep toward
 * what they hear and drop stalactites on it.
 */
public final class StalactiteCrawlers {

    /**
     * Highest y component a surface normal may have for its node to count as a ceiling, so only
     * normals pointing mostly downward pass: a normal of (0, -0.7, 0.7) qualifies, while (0, -0.4,
     * 0.9) does not.
     */
    static final double CEILING_NORMAL = -0.5;

    /** How far down from the ceiling open air is counted before a drop. */
    static final int MAX_DROP = 20;

    /** The open air a ceiling spot needs below it to be a drop target. */
    static final int MIN_OPEN = 4;

    /** The open air a spawn spot needs below its ceiling. */
    static final int SPAWN_OPEN = 4;

    /**
     * Fraction of full amplitude shown while hanging; HANG_BREATH is how far that fraction swings
     * and HANG_BREATH_TICKS the period of the swing. With a breath of 0.3 the factor runs from 0.7
     * to 1.0, so a hanging crawler shows between 14 and 20 percent of its full amplitude.
     */
    static final double HANG_SHARE = 0.2;
    static final double HANG_BREATH = 0.3;
    static final int HANG_BREATH_TICKS = 50;
    /**
     * Fraction of full amplitude while creeping toward a drop spot.
     */
    static final double CREEP_SHARE = 0.45;

    /** Within this of a broken block a crawler is killed by the break. */
    static final double KILL_RADIUS = 1.6;

    /**
     * GIVE_UP_TICKS is how long CREEP lasts without arriving before the crawler stops and hangs
     * again, 600 ticks being thirty seconds. RETARGET_TICKS is the least number of game ticks
     * between two path searches, measured from lastSearch.
     */
    static final int GIVE_UP_TICKS = 600;
    static final int RETARGET_TICKS = 10;
    static final double RETARGET_DISTANCE = 1.5;

    /**
     * Ticks of CREEP between scraping sounds while moving.
     */
    static final int SCRAPE_TICKS = 14;
    static final float CRACKLE_SNAP_SECONDS = 0.88f;
    /**
     * Light under a crawler is tested once every LIGHT_TICKS ticks, staggered by instance number
     * so crawlers do not all test on the same tick.
     */
    static final int LIGHT_TICKS = 10;

    /**
     * Natural spawning runs on game times divisible by SPAWN_TICKS. A spot is sought at a random
     * horizontal distance between SPAWN_MIN and SPAWN_MAX from the player, with up to
     * SPAWN_ATTEMPTS tries, and NEAR_RADIUS bounds the crawlers counted against the configured
     * maximum per player.
     */
    static final int SPAWN_TICKS = 100;
    static final double SPAWN_MIN = 8;
    static final double SPAWN_MAX = 26;
    static final int SPAWN_ATTEMPTS = 10;
    static final double NEAR_RADIUS = 48;

    /**
     * A spawn is refused if any crawler, in any state, is within this many blocks of the chosen
     * ceiling node's center.
     */
    static final double SPACING = 6;

    /** The closest two crawlers' spots may stand to one another. */
    static final double MIN_GAP = 2.5;

    /** The most drop spots a single search tries. */
    static final int MAX_SPOTS = 4;

    /** How far the nearest player may be before a crawler counts as alone. */
    static final double LONELY_DISTANCE = 64;
    /**
     * Consecutive ticks with no player within LONELY_DISTANCE after which a crawler sinks; it
     * sinks on the tick the count passes 600.
     */
    static final int LONELY_TICKS = 600;

    /** The path cost of diving on the ceiling graph. */
    static final double DIVE_COST = 4;

    /** Search radius for the nearest graph node. */
    static final double NODE_RADIUS = 2;

    /**
     * Amplitude below which a sinking crawler counts as fully sunk and is removed.
     */
    static final double SUNK = 0.05;
    /**
     * One game tick at twenty ticks per second, the time step handed to the motion model.
     */
    static final double TICK_SECONDS = 1.0 / 20.0;

    /**
     * Cap on stalactites queued by one drop. The count equals the crawler's drops so far, so the
     * first drop queues one, the second two, and the fifth and later five.
     */
    static final int MAX_AT_ONCE = 5;
    static final int EXTRA_RADIUS = 3;

    /** Knockback given to whatever a stalactite strikes. */
    static final double KNOCK = 1.2;

    /**
     * Chance, out of one, that smash goes one block deeper after breaking a block.
     */
    static final double SMASH_DEEPER = 0.5;

    /**
     * Live crawlers per level, ticked in list order; an entry leaves the list when its tick
     * returns true.
     */
    private static final Map<ServerLevel, List<Creature>> CRAWLERS = new HashMap<>();
    /**
     * Stacks of falling dripstone per level, checked each tick until they strike something or
     * their tip is removed.
     */
    private static final Map<ServerLevel, List<Stalactite>> FALLING = new HashMap<>();
    /**
     * Queued drops per level, each waiting for its game time before it falls.
     */
    private static final Map<ServerLevel, List<Due>> DUE = new HashMap<>();

    /**
     * HANG listens and breathes in place, CREEP follows a path toward dropAt, CRACKLE shows dust
     * while its drops wait, RECOVER is the cooldown, and SINK fades the crawler out; no code moves
     * a crawler out of SINK.
     */
    private enum State {
        HANG,
        CREEP,
        CRACKLE,
        RECOVER,
        SINK
    }

    /**
     * The pieces of one falling stalactite ordered top to bottom, with the y of the top block it
     * fell from, which is used only for the fall distance in the strike log.
     */
    private record Stalactite(List<FallingBlockEntity> pieces, double fromY) {
        /**
         * The last piece is the lowest one, created with TIP thickness, so hits are judged from
         * it.
         */
        FallingBlockEntity tip() {
            return pieces.get(pieces.size() - 1);
        }
    }

    /**
     * A queued drop: at is the top block of the stalactite, length the requested piece count, when
     * the game time it falls, growFrom the time its phantom mound starts to grow, and phantom the
     * client id of that mound, or 0 when it has none.
     */
    private record Due(BlockPos at, int length, long when, long growFrom, int phantom) {}

    /** Columns that have dropped and whose mounds are fading out. */
    private static final Map<ServerLevel, List<Due>> SHRINKING = new HashMap<>();

    private StalactiteCrawlers() {}

    /**
     * Stalactites advance before crawlers, so drops a crawler queues on this tick are first looked
     * at on the next one.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (TremorSwitch.off(level)) {
            return;
        }
        tickStalactites(level);
        List<Creature> kinds = CRAWLERS.get(level);
        if (kinds != null) {
            // A crawler's tick returns true once it has been reported absent to clients, which
            // removes it here.
            kinds.removeIf(kind -> kind.tick(level));
        }
        // Every SPAWN_TICKS game ticks, that is every five seconds, natural spawning is tried.
        if (level.getGameTime() % SPAWN_TICKS == 0) {
            spawnNaturally(level);
        }
    }

    /** Breaking a block next to a crawler kills it. */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Creature> kinds = CRAWLERS.get(level);
        if (kinds == null) {
            return;
        }
        BlockPos pos = event.getPos();
        for (Creature kind : kinds) {
            Vec3 at = kind.crawler.position();
            // Distance is taken from the broken block's center, and sinking crawlers are skipped
            // so a kill is never repeated. A crawler centered one block up and one across from the
            // break is about 1.41 away, inside KILL_RADIUS, while one two blocks away is not.
            if (kind.state != State.SINK && Math.sqrt(pos.distToCenterSqr(at.x(), at.y(), at.z())) <= KILL_RADIUS) {
                // With no breaking player the log names a fixed word instead.
                kind.kill(
                        level,
                        event.getState(),
                        event.getPlayer() == null ? "something" : event.getPlayer().getGameProfile().getName());
            }
        }
    }

    /** Kills every crawler within the radius; returns whether any was struck. */
    public static boolean resonate(ServerLevel level, Vec3 at, double radius) {
        List<Creature> kinds = CRAWLERS.get(level);
        boolean struck = false;
        if (kinds != null) {
            for (Creature kind : kinds) {
                Vec3 p = kind.crawler.position();
                if (kind.state != State.SINK && p.distance(at) <= radius) {
                    // The crawler's particles use the block state at its own position.
                    kind.kill(level, level.getBlockState(BlockPos.containing(p.x(), p.y(), p.z())), "a resonance arrow");
                    struck = true;
                }
            }
        }
        return struck;
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // These static maps would otherwise keep ServerLevel keys and their lists past the
        // server's life.
        CRAWLERS.clear();
        FALLING.clear();
        DUE.clear();
        SHRINKING.clear();
    }

    /** Whether any crawlers are out in this level. */
    public static boolean listens(ServerLevel level) {
        List<Creature> kinds = CRAWLERS.get(level);
        return kinds != null && !kinds.isEmpty();
    }

    /** Whether a sound at this position is within hearing range of any crawler. */
    public static boolean wants(ServerLevel level, net.minecraft.world.phys.Vec3 pos) {
        List<Creature> kinds = CRAWLERS.get(level);
        if (kinds == null) {
            return false;
        }

        double range = TremorConfig.COMMON.stalactites.hearingRange.get();
        for (Creature kind : kinds) {
            Vec3 at = kind.crawler.position();
            // Squared distances avoid a square root; unlike vibration, this counts crawlers in any
            // state, sinking ones included.
            if (pos.distanceToSqr(at.x(), at.y(), at.z()) <= range * range) {
                return true;
            }
        }

        return false;
    }

    /** Lets every listening crawler in range hear a vibration; each keeps the loudest. */
    public static void vibration(ServerLevel level, Vibration vibration) {
        List<Creature> kinds = CRAWLERS.get(level);
        // Vibrations flagged as coming from a mob are ignored entirely.
        if (kinds == null || kinds.isEmpty() || vibration.mob()) {
            return;
        }

        TremorConfig.Stalactites config = TremorConfig.COMMON.stalactites;
        Vec3 source = vibration.source();
        HearingParams hearing = TremorConfig.COMMON.hearingParams();
        double range = config.hearingRange.get();
        // The level view is built only once a crawler is both listening and in range, then shared
        // by the rest of the loop.
        LevelVoxelView view = null;

        for (Creature kind : kinds) {
            Vec3 at = kind.crawler.position();
            if (!kind.listening() || source.distance(at) > range) {
                continue;
            }

            if (view == null) {
                view = new LevelVoxelView(level);
            }

            // Perceived loudness is worked out along the way from source to crawler in the level
            // view, from the vibration's loudness, footing and foliage, using the shared hearing
            // parameters.
            double heard = Hearing.perceived(
                    view,
                    source,
                    at,
                    vibration.loudness(),
                    vibration.footing(),
                    vibration.foliage(view),
                    hearing);
            // The scaled loudness must reach the hearing threshold and beat anything heard so far;
            // since sound and soundLoudness are cleared at the end of each crawler tick, only the
            // loudest vibration between two ticks is acted on.
            if (heard * config.hearingFactor.get() >= hearing.threshold()
                    && heard * config.hearingFactor.get() > kind.soundLoudness) {
                kind.sound = source;
                kind.soundLoudness =
                        heard * config.hearingFactor.get();
            }
        }
    }

    /** Natural arrivals near players who are out of sky light. */
    private static void spawnNaturally(ServerLevel level) {
        TremorConfig.Stalactites config = TremorConfig.COMMON.stalactites;
        // Nothing spawns when disabled, in dimensions without sky light or in the hollow
        // dimension.
        if (!config.enabled.get() || !level.dimensionType().hasSkyLight() || HollowDimension.is(level)) {
            return;
        }

        RandomSource random = level.getRandom();
        for (ServerPlayer player : level.players()) {
            if (!NaturalSpawner.crawlerMayCome(level, player)) {
                continue;
            }

            // Only players whose eye block gets no sky light at all qualify.
            if (level.getBrightness(LightLayer.SKY, BlockPos.containing(player.getEyePosition())) > 0) {
                continue;
            }

            // A player who already has the configured maximum of crawlers within NEAR_RADIUS gets
            // no more.
            if (near(level, player.getX(), player.getY(), player.getZ(), NEAR_RADIUS)
                    >= config.maxNearPlayer.getAsInt()) {
                continue;
            }

            // The configured chance is first scaled by the current difficulty.
            if (random.nextDouble() >= Difficulty.current().spawnChance(config.spawnChance.get())) {
                continue;
            }

            // Up to SPAWN_ATTEMPTS random spots per player; the loop stops at the first crawler
            // that spawns, so each player gains at most one per pass.
            for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
                BlockPos spot = spawnSpot(level, player, random);
                if (spot != null
                        && NaturalSpawner.unprotected(level, spot)
                        && spawn(level, spot, "natural, near " + player.getGameProfile().getName()) != null) {
                    break;
                }
            }
        }
    }

    /**
     * A dark, unlit stone ceiling somewhere between eight and twenty-six blocks
     * from the player, with enough open air below it.
     */
    private static BlockPos spawnSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        // A random direction and a distance uniform between SPAWN_MIN and SPAWN_MAX; angle 0 with
        // distance 10 puts the column ten blocks along positive x from the player.
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = SPAWN_MIN + random.nextDouble() * (SPAWN_MAX - SPAWN_MIN);
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        // The scan covers 29 blocks, from eight below the player's feet to twenty above.
        int top = (int) Math.floor(player.getY()) - 8;

        // Scans upward, counting open air until a solid block is found.
        int open = 0;
        for (int y = top; y <= top + 28; y++) {
            BlockPos candidate = new BlockPos(x, y, z);
            // An unloaded block ends the whole search for this attempt.
            if (!level.isLoaded(candidate)) {
                return null;
            }

            BlockState state = level.getBlockState(candidate);
            // A block with no collision shape and no fluid counts as open air.
            if (state.getCollisionShape(level, candidate).isEmpty() && state.getFluidState().isEmpty()) {
                open++;
                continue;
            }

            BlockPos under = candidate.below();
            // A solid block qualifies only with at least SPAWN_OPEN open blocks directly under it,
            // if it is overworld base stone, dripstone or moss, and if the block under it gets no
            // sky light and is below the configured light level; any other solid block resets the
            // air count and the scan goes on upward.
            if (open >= SPAWN_OPEN
                    && (state.is(BlockTags.BASE_STONE_OVERWORLD)
                            || state.is(Blocks.DRIPSTONE_BLOCK)
                            || state.is(Blocks.MOSS_BLOCK))
                    && level.getBrightness(LightLayer.SKY, under) == 0
                    && !lit(level, under)) {
                return candidate;
            }
            open = 0;
        }
        return null;
    }

    /** Begins a crawler's life on the ceiling above a position; returns its instance or null. */
    public static Integer spawn(ServerLevel level, BlockPos requested, String why) {
        if (TremorSwitch.off(level) || TremorSwitch.peaceful(level)) {
            return null;
        }

        SurfaceGraph graph = graph(level);
        Ceilings ceilings = new Ceilings(graph, level);
        VoxelView view = graph.view();

        long node = Long.MIN_VALUE;
        // Searches upward from the requested position through MAX_DROP blocks; an unknown voxel
        // ends the search with no node.
        for (int y = requested.getY(); y <= requested.getY() + MAX_DROP; y++) {
            if (!view.isKnown(requested.getX(), y, requested.getZ())) {
                break;
            }
            if (view.isSolid(requested.getX(), y, requested.getZ())) {
                // The first solid block above decides; nothing past it is sought.
                long n = VoxelPos.pack(requested.getX(), y, requested.getZ());
                // It is kept only if the ceiling-restricted graph accepts it as a node.
                if (ceilings.isNode(n)) {
                    node = n;
                }
                break;
            }
        }

        // Long.MIN_VALUE marks that no ceiling node was found.
        if (node == Long.MIN_VALUE) {
            return null;
        }

        Vec3 at = VoxelPos.center(node);
        // Refuses to spawn within SPACING of any existing crawler.
        if (near(level, at.x(), at.y(), at.z(), SPACING) > 0) {
            return null;
        }

        // The graph and ceiling view built here are the crawler's first; goTo replaces both before
        // each search.
        Creature created = new Creature(next(), level.getRandom(), graph, ceilings, node);
        CRAWLERS.computeIfAbsent(level, l -> new ArrayList<>()).add(created);
        Tremor.LOGGER.info(
                "Stalactite crawler #{} in {} comes on the ceiling at {} {} {} ({})",
                created.instance,
                level.dimension().location(),
                VoxelPos.x(node),
                VoxelPos.y(node),
                VoxelPos.z(node),
                why);
        // This instance number is how sink, at and the clients identify the crawler.
        return created.instance;
    }

    /** Sinks the crawler with this instance, if it is still out. */
    public static void sink(ServerLevel level, int instance) {
        List<Creature> kinds = CRAWLERS.get(level);
        if (kinds == null) {
            return;
        }
        for (Creature kind : kinds) {
            // Matching crawlers already sinking are skipped so their sink sound and log are not
            // repeated.
            if (kind.instance == instance && kind.state != State.SINK) {
                kind.sink(level, "its hollow's event ended");
            }
        }
    }

    /** Where the crawler with this instance is, or null. */
    public static net.minecraft.world.phys.Vec3 at(ServerLevel level, int instance) {
        List<Creature> kinds = CRAWLERS.get(level);
        if (kinds == null) {
            return null;
        }
        for (Creature kind : kinds) {
            if (kind.instance == instance) {
                Vec3 p = kind.crawler.position();
                // Returned as a Minecraft vector rather than the core math vector; sinking
                // crawlers are still found.
                return new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
            }
        }
        return null;
    }

    /**
     * Removes every crawler, pending drop and falling stalactite in the level,
     * telling clients the phantoms are gone. Returns how many crawlers there were.
     */
    public static int clear(ServerLevel level) {
        // Queued drops and fading mounds are merged only so that clients are told their phantom
        // mounds are gone; entries without a phantom are simply discarded.
        List<Due> waiting = DUE.remove(level);
        List<Due> shrinking = SHRINKING.remove(level);
        if (shrinking != null) {
            if (waiting == null) {
                waiting = new ArrayList<>();
            }
            waiting.addAll(shrinking);
        }
        if (waiting != null) {
            for (Due due : waiting) {
                if (due.phantom() != 0) {
                    PacketDistributor.sendToPlayersInDimension(
                            level, TremorStatePayload.absent(due.phantom(), level.getGameTime()));
                }
            }
        }
        List<Stalactite> falling = FALLING.remove(level);
        if (falling != null) {
            for (Stalactite stalactite : falling) {
                // Discarded pieces are no longer tracked in FALLING, so no shatter or smash
                // follows them.
                stalactite.pieces().forEach(Entity::discard);
            }
        }
        List<Creature> kinds = CRAWLERS.remove(level);
        if (kinds == null) {
            return 0;
        }
        for (Creature kind : kinds) {
            // Every crawler, sinking or not, is announced absent at once, with no sink sound.
            PacketDistributor.sendToPlayersInDimension(
                    level, TremorStatePayload.absent(kind.instance, level.getGameTime()));
        }
        // The count is taken from the removed list, so sinking crawlers are included.
        return kinds.size();
    }

    /**
     * Candidate drop columns around a heard position: the column itself, then
     * two rings around it, skipping any too close to another crawler's spot.
     */
    private static List<int[]> spots(ServerLevel level, Creature self, int x, int z) {
        List<Creature> all = CRAWLERS.get(level);
        List<int[]> spots = new ArrayList<>();
        // The heard column's center is tried first, so it leads the list.
        if (clear(all, self, x + 0.5, z + 0.5)) {
            spots.add(new int[] {x, z});
        }
        // A random starting angle makes the ring candidates, and so the first ones tried, differ
        // between crawlers.
        double turn = self.random.nextDouble() * Math.PI * 2;
        // Two rings, at MIN_GAP and MIN_GAP plus one, that is 2.5 and 3.5 blocks, each with eight
        // points 45 degrees apart, giving at most seventeen candidates, of which go tries only the
        // first MAX_SPOTS.
        for (double r = MIN_GAP; r <= MIN_GAP + 1; r++) {
            for (int k = 0; k < 8; k++) {
                double a = turn + Math.PI * 2 * k / 8;
                // For example x = 10 with r = 2.5 at angle 0 gives floor(10 + 0.5 + 2.5) = 13 for
                // cx.
                int cx = (int) Math.floor(x + 0.5 + r * Math.cos(a));
                int cz = (int) Math.floor(z + 0.5 + r * Math.sin(a));
                if (clear(all, self, cx + 0.5, cz + 0.5)) {
                    spots.add(new int[] {cx, cz});
                }
            }
        }
        return spots;
    }

    /** Whether no other crawler's spot lies within MIN_GAP of here. */
    private static boolean clear(List<Creature> all, Creature self, double x, double z) {
        if (all == null) {
            return true;
        }
        for (Creature c : all) {
            // The crawler itself and sinking crawlers never block a spot.
            if (c == self || c.state == State.SINK) {
                continue;
            }
            double[] spot = spot(c);
            // Only horizontal distance is compared; height is ignored.
            if (Math.hypot(spot[0] - x, spot[1] - z) < MIN_GAP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Where a crawler counts as standing for spacing: its drop target while
     * creeping or crackling, otherwise its position.
     */
    private static double[] spot(Creature c) {
        // A crawler in CREEP or CRACKLE reserves the center of its target column, so two crawlers
        // drawn by one sound aim at different places.
        if (c.dropAt != null && (c.state == State.CREEP || c.state == State.CRACKLE)) {
            return new double[] {c.dropAt.getX() + 0.5, c.dropAt.getZ() + 0.5};
        }

        Vec3 pos = c.crawler.position();
        return new double[] {pos.x(), pos.z()};
    }

    /**
     * Counts crawlers in any state within a sphere of the given radius, comparing squared
     * distances.
     */
    public static int near(ServerLevel level, double x, double y, double z, double radius) {
        List<Creature> kinds = CRAWLERS.get(level);
        int count = 0;
        if (kinds != null) {
            for (Creature kind : kinds) {
                Vec3 at = kind.crawler.position();
                double dx = at.x() - x;
                double dy = at.y() - y;
                double dz = at.z() - z;
                if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Instance numbers come from MinorIds, the same source due uses for phantom mound ids.
     */
    private static int next() {
        return MinorIds.next();
    }

    /**
     * Builds a new surface graph over the level's cached terrain with the configured dive depth
     * and ground width; each call returns a new object.
     */
    private static SurfaceGraph graph(ServerLevel level) {
        return new SurfaceGraph(
                WorldTerrain.of(level).cache(),
                TremorConfig.COMMON.maxDiveDepth.get(),
                TremorConfig.COMMON.minGroundWidth.get(),
                true);
    }

    /**
     * True when the block's raw local brightness reaches the configured light level; it rejects
     * spawn and ceiling spots and makes crawlers sink.
     */
    static boolean lit(ServerLevel level, BlockPos pos) {
        return level.getMaxLocalRawBrightness(pos) >= TremorConfig.COMMON.stalactites.lightLevel.getAsInt();
    }

    /**
     * The surface graph narrowed to dark ceilings with open air beneath them.
     */
    private record Ceilings(SurfaceGraph graph, ServerLevel level) implements Graph {
        @Override
        public boolean isNode(long node) {
            // A node must exist in the full graph and pass the ceiling test.
            return graph.isNode(node) && ceiling(node);
        }

        @Override
        public void forEachEdge(long node, EdgeConsumer consumer) {
            // Edges are passed on only when their far end is itself a ceiling, so a path search
            // over this view stays on dark downward-facing nodes.
            graph.forEachEdge(node, (to, length, dive) -> {
                if (ceiling(to)) {
                    consumer.accept(to, length, dive);
                }
            });
        }

        private boolean ceiling(long node) {
            int x = VoxelPos.x(node);
            int y = VoxelPos.y(node);
            int z = VoxelPos.z(node);
            // Must face downward and be unlit below.
            if (graph.normal(x, y, z).y() > CEILING_NORMAL || lit(level, new BlockPos(x, y - 1, z))) {
                return false;
            }

            // The four blocks beneath must be open.
            VoxelView view = graph.view();
            for (int d = 1; d <= 4; d++) {
                if (!view.isOpen(x, y - d, z)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * One crawler: its motion model and client shape, its state with a tick counter, the loudest
     * sound heard since its previous tick, and its drop target.
     */
    private static final class Creature {
        final int instance;
        /**
         * Random bump shape sent to each player once as they come into sync range.
         */
        final BumpParams shape;
        final RandomSource random;
        /**
         * Both are replaced on every goTo so searches see current terrain; the normal lookup in
         * tick uses whichever graph is current.
         */
        SurfaceGraph graph;
        Ceilings ceilings;
        final Crawler crawler;

        State state = State.HANG;
        /**
         * Reset to zero on each state change and each successful goTo; it times scrapes, crackle,
         * cooldown, giving up and syncing.
         */
        int ticks;
        /**
         * Consecutive ticks with no player within LONELY_DISTANCE.
         */
        int lonely;
        // Far enough in the past that the first search is never throttled,
        // without overflowing when subtracted from the game time.
        long lastSearch = Long.MIN_VALUE / 2;
        Vec3 sound;
        double soundLoudness;

        /**
         * dropAt is the air block just below the target ceiling; there is set when goTo finds the
         * crawler already on its goal node.
         */
        BlockPos dropAt;
        boolean there;
        /**
         * crackleTicks is the length of the current CRACKLE; attempts counts drops made and sets
         * how many stalactites the next one queues.
         */
        int crackleTicks;
        int attempts;

        /**
         * Players already sent the shape, rebuilt on each sync from those then in range.
         */
        Set<UUID> told = new HashSet<>();

        Creature(int instance, RandomSource random, SurfaceGraph graph, Ceilings ceilings, long node) {
            this.instance = instance;
            this.random = random;
            this.graph = graph;
            this.ceilings = ceilings;

            // Starts from the default shape scaled by 0.4 to 0.6, then sets the first parameter
            // between 1.1 and 1.5, spreads each of the three sigmas by a factor from 0.8 to 1.2,
            // keeps the trail settings, and sets the last parameter between 0.35 and 0.55.
            BumpParams d = BumpParams.defaults().scaled(0.4 + random.nextDouble() * 0.2);
            this.shape = new BumpParams(
                    1.1 + random.nextDouble() * 0.4,
                    d.sigmaFront() * vary(random),
                    d.sigmaBack() * vary(random),
                    d.sigmaSide() * vary(random),
                    d.trailLag(),
                    d.trailSigma(),
                    d.trailDepth(),
                    0.35 + random.nextDouble() * 0.2);

            int x = VoxelPos.x(node);
            int y = VoxelPos.y(node);
            int z = VoxelPos.z(node);
            // Starts at rest at the ceiling node's center, oriented by the graph's normal there,
            // with a random angle as the last argument.
            this.crawler = new Crawler(
                    VoxelPos.center(node),
                    graph.normal(x, y, z),
                    Vec3.ZERO,
                    0,
                    random.nextDouble() * Math.PI * 2);
        }

        /**
         * A factor between 0.8 and 1.2.
         */
        private static double vary(RandomSource random) {
            return 0.8 + random.nextDouble() * 0.4;
        }

        /**
         * Only hanging or creeping crawlers take in vibrations.
         */
        boolean listening() {
            return state == State.HANG || state == State.CREEP;
        }

        /** Returns true once it is gone. */
        boolean tick(ServerLevel level) {
            long now = level.getGameTime();
            ticks++;

            Vec3 pos = crawler.position();
            BlockPos at = BlockPos.containing(pos.x(), pos.y(), pos.z());
            // A crawler standing in an unloaded block is removed at once, without sinking.
            if (!level.isLoaded(at)) {
                gone(level, now);
                return true;
            }

            Player nearest = level.getNearestPlayer(pos.x(), pos.y(), pos.z(), LONELY_DISTANCE, false);
            // Resets whenever any player is within LONELY_DISTANCE.
            lonely = nearest == null ? lonely + 1 : 0;

            boolean peaceful = TremorSwitch.peaceful(level);
            // Peaceful difficulty, loneliness, or light on the block below all cause a sink; light
            // is tested only on every LIGHT_TICKS-th tick, offset by instance, and the logged
            // reason is chosen in that same order.
            if (state != State.SINK
                    && (peaceful
                            || lonely > LONELY_TICKS
                            || (now + instance) % LIGHT_TICKS == 0 && lit(level, at.below()))) {
                sink(level, peaceful ? "peaceful difficulty" : lonely > LONELY_TICKS ? "no player near" : "light");
            }

            TremorConfig.Stalactites config = TremorConfig.COMMON.stalactites;
            double full = shape.amplitude();
            double amplitude = 0;

            switch (state) {
                case HANG -> {
                    // At sin = 1 the factor is 1 - 0.15 + 0.15 = 1 and at sin = -1 it is 0.7;
                    // adding the instance number puts each crawler's breath out of step with the
                    // others.
                    amplitude = full * HANG_SHARE * (1 - HANG_BREATH / 2 + HANG_BREATH / 2 * Math.sin(2 * Math.PI * now / HANG_BREATH_TICKS + instance));
                    // A successful search starts CREEP; searches are throttled to one per
                    // RETARGET_TICKS through lastSearch, which goTo records.
                    if (sound != null && now - lastSearch >= RETARGET_TICKS && go(level, sound)) {
                        state = State.CREEP;
                        ticks = 0;
                    }
                }
                case CREEP -> {
                    amplitude = full * CREEP_SHARE;
                    // A failed retarget keeps the current path and dropAt.
                    if (sound != null && now - lastSearch >= RETARGET_TICKS) {
                        go(level, sound);
                    }
                    // Scrapes only while moving faster than 0.1, once every SCRAPE_TICKS ticks of
                    // this state.
                    if (crawler.speed() > 0.1 && ticks % SCRAPE_TICKS == 0) {
                        play(level, at, TremorSounds.CRAWLER_CREEP.get(), 0.38f, 0.85f + random.nextFloat() * 0.3f);
                    }
                    // there covers the case where goTo began on the goal node and gave the crawler
                    // no path to arrive along.
                    if (there || crawler.arrived()) {
                        there = false;
                        state = State.CRACKLE;
                        ticks = 0;
                        // The crackle lasts the configured number of ticks plus 0 to 4.
                        crackleTicks = config.crackleTicks.getAsInt() + random.nextInt(5);
                        play(
                                level,
                                dropAt,
                                TremorSounds.CRAWLER_CRACKLE.get(),
                                1.1f,
                                Mth.clamp(17.6f / crackleTicks, 0.7f, 1.4f));
                        // attempts grows by one per drop, so successive drops queue 1, 2, 3, 4 and
                        // then 5 stalactites.
                        int count = Math.min(MAX_AT_ONCE, ++attempts);
                        // Drops are due crackleTicks game ticks from now, the same length as the
                        // CRACKLE state.
                        drop(level, dropAt, random, count, level.getGameTime() + crackleTicks);
                        Tremor.LOGGER.info(
                                "Stalactite crawler #{} in {} drops {} stalactites over {} {} {}",
                                instance,
                                level.dimension().location(),
                                count,
                                dropAt.getX(),
                                dropAt.getY(),
                                dropAt.getZ());
                    } else if (ticks > GIVE_UP_TICKS) {
                        crawler.stop();
                        state = State.HANG;
                    }
                }
                case CRACKLE -> {
                    amplitude = full;
                    // Every third tick, falling dust of the ceiling block above the drop spot.
                    if (ticks % 3 == 0) {
                        level.sendParticles(
                                new BlockParticleOption(ParticleTypes.FALLING_DUST, level.getBlockState(dropAt.above())),
                                dropAt.getX() + 0.5,
                                dropAt.getY() + 0.9,
                                dropAt.getZ() + 0.5,
                                5,
                                0.5,
                                0.05,
                                0.5,
                                0);
                    }
                    if (ticks >= crackleTicks) {
                        state = State.RECOVER;
                        ticks = 0;
                    }
                }
                case RECOVER -> {
                    amplitude = full;
                    // cooldownSeconds is converted to ticks at twenty per second.
                    if (ticks >= config.cooldownSeconds.getAsInt() * 20) {
                        state = State.HANG;
                        ticks = 0;
                    }
                }
                case SINK -> amplitude = 0;
                default -> {}
            }

            // Cleared after use, so a crawler reacts only to what it heard since its previous
            // tick.
            sound = null;
            soundLoudness = 0;

            // Speed is configured and then scaled by difficulty; the second motion parameter is
            // twice it, and sinking uses 0.15 instead of 0.4 for the last one.
            double speed = config.speed.get() * Difficulty.current().speed();
            crawler.tick(
                    TICK_SECONDS,
                    new MotionParams(speed, speed * 2, 0.3, amplitude, state == State.SINK ? 0.15 : 0.4),
                    pos2 -> {
                        // The motion model's normal comes from the nearest node within two blocks
                        // on the full graph, or a zero vector when none is found.
                        long node = graph.nearestNode(pos2, 2);
                        return node == Long.MIN_VALUE
                                ? Vec3.ZERO
                                : graph.normal(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
                    });

            // Sinking ends once the crawler's amplitude has fallen below SUNK, after which clients
            // are told it is gone.
            if (state == State.SINK && Math.abs(crawler.amplitude()) < SUNK) {
                gone(level, now);
                return true;
            }

            // Syncs on the first tick after each reset of ticks and whenever ticks is a multiple
            // of the configured interval.
            if (ticks % TremorConfig.COMMON.syncInterval.get() == 0 || ticks == 1) {
                sync(level, now);
            }

            return false;
        }

        private boolean go(ServerLevel level, Vec3 sound) {
            // Candidate columns are taken around the sound's column, and the sound's y is the
            // floor the ceiling is sought above.
            int sx = (int) Math.floor(sound.x());
            int sz = (int) Math.floor(sound.z());
            int ground = (int) Math.floor(sound.y());

            // Keep the current target while creeping if the sound is still near it.
            if (dropAt != null
                    && state == State.CREEP
                    && Math.hypot(dropAt.getX() - sx, dropAt.getZ() - sz) <= 5.0
                    && clear(CRAWLERS.get(level), this, dropAt.getX() + 0.5, dropAt.getZ() + 0.5)) {
                return true;
            }

            List<int[]> spots = spots(level, this, sx, sz);
            // Only the first MAX_SPOTS candidates are searched, in list order, which bounds the
            // searches per call.
            for (int i = 0; i < Math.min(spots.size(), MAX_SPOTS); i++) {
                if (goTo(level, spots.get(i)[0], spots.get(i)[1], ground)) {
                    return true;
                }
            }

            return false;
        }

        private boolean goTo(ServerLevel level, int x, int z, int ground) {
            // Recorded before any early return, so failed searches also count against
            // RETARGET_TICKS.
            lastSearch = level.getGameTime();
            // Each search gets a new graph and ceiling view.
            graph = graph(level);
            ceilings = new Ceilings(graph, level);

            VoxelView view = graph.view();
            long goal = Long.MIN_VALUE;
            // The ceiling is the first solid block from one above the sound's floor through
            // MAX_DROP blocks up; an unknown voxel fails this target.
            for (int y = ground + 1; y <= ground + MAX_DROP; y++) {
                if (!view.isKnown(x, y, z)) {
                    return false;
                }
                if (view.isSolid(x, y, z)) {
                    // Needs at least MIN_OPEN air between floor and ceiling: with ground 60 and a
                    // ceiling at 65, y - 1 - ground is 4, which just passes.
                    if (y - 1 - ground >= MIN_OPEN && ceilings.isNode(VoxelPos.pack(x, y, z))) {
                        goal = VoxelPos.pack(x, y, z);
                    }
                    break;
                }
            }

            // The drop block lies just below the ceiling and must itself be air.
            BlockPos drop = goal == Long.MIN_VALUE ? null : new BlockPos(x, VoxelPos.y(goal) - 1, z);
            // The start is the graph node nearest the crawler within two blocks; with none, no
            // search is run.
            long start = graph.nearestNode(crawler.position(), 2);
            if (drop == null || !level.getBlockState(drop).isAir() || start == Long.MIN_VALUE) {
                return false;
            }

            // Already on the goal: no path is followed, and there makes CREEP switch to CRACKLE
            // without waiting for arrival.
            if (start == goal) {
                crawler.stop();
                dropAt = drop;
                there = true;
                ticks = 0;
                return true;
            }

            // The search runs on the ceiling-only view, bounded by the configured node limit, with
            // DIVE_COST charged for dive edges.
            PathSearch search =
                    new PathSearch(ceilings, start, goal, TremorConfig.COMMON.pathMaxNodes.get(), DIVE_COST);
            // Any status other than FOUND leaves the current path and target unchanged.
            if (search.run() != PathSearch.Status.FOUND) {
                return false;
            }

            crawler.follow(search.path());
            dropAt = drop;
            there = false;
            ticks = 0;
            return true;
        }

        private void sink(ServerLevel level, String why) {
            // The crawler stays listed until tick sees its amplitude fall below SUNK.
            state = State.SINK;
            crawler.stop();
            play(
                    level,
                    BlockPos.containing(
                            crawler.position().x(), crawler.position().y(), crawler.position().z()),
                    TremorSounds.CRAWLER_SINK.get(),
                    0.6f,
                    0.9f + level.getRandom().nextFloat() * 0.2f);
            Tremor.LOGGER.info(
                    "Stalactite crawler #{} in {} sinks into the rock ({})", instance, level.dimension().location(), why);
        }

        /**
         * Bursts particles of the given block just below the crawler, plays a dripstone break and
         * sinks it; each caller skips crawlers already sinking.
         */
        void kill(ServerLevel level, BlockState block, String by) {
            Vec3 pos = crawler.position();
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, block),
                    pos.x(),
                    pos.y() - 0.5,
                    pos.z(),
                    40,
                    0.6,
                    0.3,
                    0.6,
                    0.15);
            play(level, BlockPos.containing(pos.x(), pos.y(), pos.z()), SoundEvents.POINTED_DRIPSTONE_BREAK, 1.2f, 0.5f);
            sink(level, "killed by " + by);
        }

        /**
         * Tells every player in the dimension the instance is gone; the caller's removeIf then
         * drops it from CRAWLERS.
         */
        private void gone(ServerLevel level, long now) {
            PacketDistributor.sendToPlayersInDimension(level, TremorStatePayload.absent(instance, now));
        }

        private void sync(ServerLevel level, long now) {
            Crawler c = crawler;
            Vec3 pos = c.position();
            // Sent with a fixed HUNTING stage and constant trailing fields, with the phase wrapped
            // by TremorEntity.wrapPhase.
            TremorStatePayload state = new TremorStatePayload(
                    instance,
                    true,
                    now,
                    pos,
                    c.normal(),
                    c.forward(),
                    c.velocity(),
                    (float) c.amplitude(),
                    (float) TremorEntity.wrapPhase(c.phase()),
                    Stage.HUNTING,
                    0xFFFF,
                    0,
                    null);

            // Only players within syncRange receive state.
            double range = TremorConfig.COMMON.syncRange.get();
            Set<UUID> inRange = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(pos.x(), pos.y(), pos.z()) <= range * range) {
                    // The shape is sent once to each player as they come into range.
                    if (!told.contains(player.getUUID())) {
                        PacketDistributor.sendToPlayer(player, new TremorShapePayload(instance, shape));
                    }
                    PacketDistributor.sendToPlayer(player, state);
                    inRange.add(player.getUUID());
                }
            }
            // Replacing told means a player who leaves range and comes back is sent the shape
            // again.
            told = inRange;
        }
    }

    /**
     * Queues a stalactite at the drop spot and up to count - 1 more under
     * nearby solid ceiling, each announced by a growing mound.
     */
    private static void drop(ServerLevel level, BlockPos at, RandomSource random, int count, long when) {
        // The main stalactite is 1 to 3 pieces long and has no phantom mound.
        due(level, at, 1 + random.nextInt(3), when, false);
        for (int i = 1; i < count; i++) {
            // Side spots lie within three blocks on x and z: nextInt values 0 and 5 give offsets
            // of -3 and 2.
            BlockPos side = at.offset(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            // Tries the same height, one up and one down for air under solid rock.
            for (int dy : new int[] {0, 1, -1}) {
                BlockPos from = side.above(dy);
                // Needs air at the spot, a block with collision above it, and a spot other than
                // the main one; if none of the three heights works the side stalactite is skipped,
                // so fewer than count may be queued.
                if (!from.equals(at)
                        && level.getBlockState(from).isAir()
                        && !level.getBlockState(from.above())
                                .getCollisionShape(level, from.above())
                                .isEmpty()) {
                    // Side drops lag the main one by 0 to 8 ticks.
                    due(level, from, 1 + random.nextInt(3), when + random.nextInt(9), true);
                    break;
                }
            }
        }
    }

    /**
     * Queues one stalactite. Side columns also get a phantom mound that grows
     * on the ceiling until the drop, with a grinding sound.
     */
    private static void due(ServerLevel level, BlockPos at, int length, long when, boolean column) {
        // Only side columns get a phantom id; 0 means no mound.
        int phantom = column ? MinorIds.next() : 0;
        // A mound starts growing GROW_TICKS before its drop, or now if the drop is sooner: for a
        // drop 12 ticks away, growFrom is now. Without a column, growFrom equals when.
        long growFrom = column ? Math.max(level.getGameTime(), when - GROW_TICKS) : when;
        DUE.computeIfAbsent(level, l -> new ArrayList<>()).add(new Due(at, length, when, growFrom, phantom));
        if (!column) {
            return;
        }

        level.playSound(
                null,
                at.getX() + 0.5,
                at.getY() + 1,
                at.getZ() + 0.5,
                TremorSounds.CRAWLER_GRIND.get(),
                SoundSource.HOSTILE,
                0.9f,
                0.85f + level.getRandom().nextFloat() * 0.3f);
        // The mound's shape goes to every player in the dimension, while its growing state later
        // goes only to players in sync range.
        PacketDistributor.sendToPlayersInDimension(
                level,
                new TremorShapePayload(
                        phantom, new BumpParams(growth(length), 0.85, 0.85, 0.85, 0, 1, 0, 0.3)));
    }

    /** The full height of a mound for a stalactite of this length. */
    private static double growth(int length) {
        // Length 1 gives 1.2 and length 3 gives 1.8.
        return 0.9 + 0.3 * length;
    }

    /**
     * GROW_TICKS is the longest a mound grows before its drop; SHRINK_TICKS is how long it fades
     * afterward.
     */
    static final int GROW_TICKS = 20;
    static final int SHRINK_TICKS = 12;

    private static void growColumn(ServerLevel level, Due d, long now) {
        // Height rises linearly from growFrom to when: with growFrom 100 and when 120, at tick 109
        // the share is 10 / 20 = 0.5. The max with 1 guards against growFrom equal to when.
        double share = Math.min(1, (double) (now - d.growFrom() + 1) / Math.max(1, d.when() - d.growFrom()));
        sendMound(level, d, now, growth(d.length()) * share);
    }

    /** Sends a phantom mound of the given height to players in sync range. */
    private static void sendMound(ServerLevel level, Due d, long now, double height) {
        // Centered in the ceiling block just above the drop spot, with a downward normal.
        Vec3 ceiling =
                new Vec3(d.at().getX() + 0.5, d.at().getY() + 1.5, d.at().getZ() + 0.5);
        // The mound uses the crawler's payload, with its height carried in the slot sync fills
        // with the crawler's amplitude.
        TremorStatePayload state = new TremorStatePayload(
                d.phantom(),
                true,
                now,
                ceiling,
                new Vec3(0, -1, 0),
                Vec3.UNIT_X,
                Vec3.ZERO,
                (float) height,
                0f,
                Stage.HUNTING,
                0xFFFF,
                0,
                null);
        double range = TremorConfig.COMMON.syncRange.get();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(ceiling.x(), ceiling.y(), ceiling.z()) <= range * range) {
                PacketDistributor.sendToPlayer(player, state);
            }
        }
    }

    /**
     * Drops a stack of pointed dripstone from this position: tip at the bottom,
     * then a frustum, then bases.
     */
    private static void dropOne(ServerLevel level, BlockPos at, int length) {
        // Count the open air below, up to MAX_DROP.
        int open = 0;
        // The start block itself is counted, so a non-air start gives 0.
        while (open < MAX_DROP && level.getBlockState(at.below(open)).isAir()) {
            open++;
        }
        // Aims to leave about three blocks of fall: length 3 with 5 air gives min(3, 2) = 2
        // pieces, and with 2 air it is still 1.
        int pieces = Math.min(length, Math.max(1, open - 3));
        // Never more pieces than air blocks, so with no air nothing drops.
        pieces = Math.min(pieces, open);
        if (pieces == 0) {
            return;
        }
        List<FallingBlockEntity> falling = new ArrayList<>();
        for (int i = 0; i < pieces; i++) {
            // Pieces go top to bottom, so the lowest is TIP, the one above it FRUSTUM, and any
            // higher BASE.
            int fromTip = pieces - 1 - i;
            DripstoneThickness thickness =
                    fromTip == 0 ? DripstoneThickness.TIP : fromTip == 1 ? DripstoneThickness.FRUSTUM : DripstoneThickness.BASE;
            // Each piece becomes a falling block entity of downward-pointing dripstone at its own
            // height.
            FallingBlockEntity piece = FallingBlockEntity.fall(
                    level,
                    at.below(i),
                    Blocks.POINTED_DRIPSTONE
                            .defaultBlockState()
                            .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN)
                            .setValue(PointedDripstoneBlock.THICKNESS, thickness));
            // A piece that cannot land as a block leaves no item.
            piece.dropItem = false;
            falling.add(piece);
        }
        play(level, at, SoundEvents.POINTED_DRIPSTONE_FALL, 1.2f, 0.7f + level.getRandom().nextFloat() * 0.3f);
        // Tracked with the top block's y, used only for the fall distance in the strike log.
        FALLING.computeIfAbsent(level, l -> new ArrayList<>()).add(new Stalactite(falling, at.getY()));
    }

    /** Advances queued drops, fading mounds and falling stalactites. */
    private static void tickStalactites(ServerLevel level) {
        List<Due> due = DUE.get(level);
        if (due != null) {
        long now = level.getGameTime();
        // A drop not yet due grows its mound on every second tick from growFrom; once due, its
        // phantom moves to SHRINKING and the stalactite falls.
        due.removeIf(d -> {
            if (now < d.when()) {
                if (d.phantom() != 0 && now >= d.growFrom() && (now - d.growFrom()) % 2 == 0) {
                    growColumn(level, d, now);
                }
                return false;
            }
            if (d.phantom() != 0) {
                SHRINKING.computeIfAbsent(level, l -> new ArrayList<>()).add(d);
            }
            dropOne(level, d.at(), d.length());
            return true;
        });
        }

        List<Due> shrinking = SHRINKING.get(level);
        if (shrinking != null) {
            long now = level.getGameTime();
            // Mounds fade linearly on even ticks after the drop, half height six ticks in, and are
            // announced absent once SHRINK_TICKS have passed.
            shrinking.removeIf(d -> {
                long since = now - d.when();
                if (since >= SHRINK_TICKS) {
                    PacketDistributor.sendToPlayersInDimension(
                            level, TremorStatePayload.absent(d.phantom(), now));
                    return true;
                }
                if (since % 2 == 0) {
                    sendMound(level, d, now, growth(d.length()) * (1 - since / (double) SHRINK_TICKS));
                }
                return false;
            });
        }

        List<Stalactite> falling = FALLING.get(level);
        if (falling == null) {
            return;
        }

        falling.removeIf(stalactite -> tickStalactite(level, stalactite));
    }

    /**
     * Checks a falling stalactite for a hit; returns true once it is done.
     * Struck entities are hurt and knocked back, and the whole stack shatters.
     */
    private static boolean tickStalactite(ServerLevel level, Stalactite stalactite) {
        FallingBlockEntity tip = stalactite.tip();

        // A tip removed by discard in loaded terrain shatters and breaks blocks under it; a
        // removal for any other reason just ends tracking.
        if (tip.isRemoved()) {
            if (tip.getRemovalReason() == Entity.RemovalReason.DISCARDED && level.isLoaded(tip.blockPosition())) {
                shatter(level, tip);
                smash(level, tip.blockPosition());
            }
            return true;
        }

        // Living entities inside the tip's box that are alive, not spectators and not invulnerable
        // players.
        List<LivingEntity> struck = level.getEntitiesOfClass(
                LivingEntity.class,
                tip.getBoundingBox(),
                e -> e.isAlive() && !e.isSpectator() && !(e instanceof Player p && p.getAbilities().invulnerable));
        // Nothing struck yet, so the stack keeps falling.
        if (struck.isEmpty()) {
            return false;
        }

        float damage =
                (float) Difficulty.current().damage(TremorConfig.COMMON.stalactites.damage.get());
        for (LivingEntity victim : struck) {
            // Difficulty may scale damage to zero, in which case only knockback is given.
            if (damage > 0) {
                victim.hurt(level.damageSources().fallingStalactite(tip), damage);
            }

            // The horizontal offset from victim to tip sets the knockback direction; when the tip
            // is almost directly above, a random direction replaces the near-zero vector.
            double dx = tip.getX() - victim.getX();
            double dz = tip.getZ() - victim.getZ();
            if (dx * dx + dz * dz < 1e-4) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
            }

            victim.knockback(KNOCK, dx, dz);
            // Marks the victim so its new velocity is sent to the client.
            victim.hurtMarked = true;
            Tremor.LOGGER.info(
                    "A crawler's stalactite strikes {} ({} damage, fell {} blocks)",
                    victim.getName().getString(),
                    damage,
                    String.format(Locale.ROOT, "%.1f", stalactite.fromY() - tip.getY()));
        }
        // Any hit ends the whole stalactite: every piece is discarded and tracking ends, so no
        // smash follows.
        for (FallingBlockEntity piece : stalactite.pieces()) {
            piece.discard();
        }
        shatter(level, tip);
        return true;
    }

    /**
     * A square check using the larger of the x and z distances from the world spawn; a radius of
     * zero or less disables it. A block 10 along x and 4 along z away is 10 out, inside a radius
     * of 16.
     */
    private static boolean spawnProtected(Level level, BlockPos p) {
        int radius = TremorConfig.spawnProtection(level);
        BlockPos spawn = level.getSharedSpawnPos();
        return radius > 0
                && Math.max(Math.abs(p.getX() - spawn.getX()), Math.abs(p.getZ() - spawn.getZ())) <= radius;
    }

    /**
     * Breaks up to two blocks under where a stalactite landed, going deeper
     * by chance, and stops at anything protected.
     */
    private static void smash(ServerLevel level, BlockPos landed) {
        // Nothing is broken in the hollow dimension.
        if (HollowDimension.is(level)) {
            return;
        }
        BlockPos p = landed.below();
        for (int i = 0; i < 2; i++) {
            BlockState here = level.getBlockState(p);
            // Stops at air, fluid, unbreakable blocks, protected blocks, anything outside the
            // world border or inside spawn protection.
            if (here.isAir()
                    || !here.getFluidState().isEmpty()
                    || here.getDestroySpeed(level, p) < 0
                    || here.is(TremorTags.PROTECTED)
                    || !level.getWorldBorder().isWithinBounds(p)
                    || spawnProtected(level, p)) {
                return;
            }
            if (LairMend.guarded(level, p, here)) {
                // Lair blocks are handed to regrowth instead of being destroyed.
                LairMend.regrow(level, p, here, net.minecraft.world.phys.Vec3.atCenterOf(landed));
                return;
            }
            // Breaks the block with its drops.
            level.destroyBlock(p, true);
            // Half the time it stops after one block, and it never breaks more than two.
            if (level.getRandom().nextDouble() >= SMASH_DEEPER) {
                return;
            }
            p = p.below();
        }
    }

    /**
     * Landing sound and a burst of block particles of the tip's state at the tip.
     */
    private static void shatter(ServerLevel level, FallingBlockEntity tip) {
        play(level, tip.blockPosition(), SoundEvents.POINTED_DRIPSTONE_LAND, 1.0f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, tip.getBlockState()),
                tip.getX(),
                tip.getY() + 0.5,
                tip.getZ(),
                20,
                0.25,
                0.25,
                0.25,
                0.1);
    }

    /**
     * A null player means nobody is left out, so everyone nearby hears it, in the hostile
     * category.
     */
    private static void play(ServerLevel level, BlockPos at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
