package tremor.lair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.advancement.TremorTriggers;
import tremor.block.RubbleCacheBlockEntity;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.config.WorldLairConfig;
import tremor.core.behavior.TrapRules;
import tremor.core.lair.Grip;
import tremor.core.lair.LairOil;
import tremor.core.lair.LairShape;
import tremor.core.lair.LairStain;
import tremor.core.lair.RaidRules;
import tremor.core.math.SeedMix;

public final class WorldLairs {
    /** The loot rolled into the rubble caches when a lair forms. */
    static final ResourceKey<LootTable> CACHE_LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("tremor", "chests/belly_cache"));

    enum Phase { ASLEEP, RAID, LOOSE, ESCAPE, CLOSING, SPENT }

    // ---------- gradual formation ----------

    // A formation in flight, with the chunks it holds open until it lands or is given up.
    private static final class Forming {
        final ServerLevel level;
        final WorldLairData.Lair lair;
        final boolean force;
        final List<ChunkPos> chunks = new ArrayList<>();
        long[] cells;
        int[] zones;
        int seal, walls, at, waited;
        int carved;                       // blocks laid down so far
        int ticks;                        // ticks it was in flight for
        long nanos, worst;                // total and longest single tick, in ns -- logged on landing
        Forming(ServerLevel level, WorldLairData.Lair lair, boolean force) {
            this.level = level; this.lair = lair; this.force = force;
        }
    }

    private static final List<Forming> FORMING = new ArrayList<>();

    /** Chunks held while formations are in flight. */
    private static final TicketType<ChunkPos> HOLD = TicketType.create(
            "tremor_lair", Comparator.comparingLong(ChunkPos::toLong));

    /**
     * Live lairs are kept per dimension, keyed by lair id. An entry exists only while someone is
     * near.
     */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();
    /**
     * This holds the game time of each player's next lair check. Only overworld ticks read or
     * update it.
     */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    /** While set, walls are not soaked into oiled stone at formation. */
    public static volatile boolean blots = true;

    private static long lairSum, lairMost;   // time spent in the lair tick: summed, and the worst single tick

    /**
     * The block a cell gets at formation, or {@code null} to leave what is there. Only natural
     * ground, fluids, air and loose plants are touched; whatever a person built holds its ground.
     */
    static BlockState seal(LevelReader level, BlockPos pos, BlockState was, LairShape shape, long seed, int[] c,
            int zone, boolean wall) {
        boolean wet = !was.getFluidState().isEmpty();
        boolean loose = !wet && !was.isCollisionShapeFullBlock(level, pos);
        boolean falling = was.getBlock() instanceof FallingBlock;
        boolean under = c[1] < 0;
        BlockState oiled = TremorBlocks.OILED_STONE.get().defaultBlockState();
        // A block is left alone unless it holds fluid, is air, is natural, or is a loose plant.
        // Any other block returns null here, before the wall logic can replace it.
        if (!wet && !was.isAir() && !natural(was) && (!loose || !plant(was))) {
            return null;
        }
        if (!wall) {
            // Interior cells are never sealed. They are only backfilled with ground when they lie
            // below the origin (c[1] < 0) and hold fluid or a loose block. Everything else is left
            // as it is.
            return under && (wet || loose) ? ground(level, pos) : null;
        }
        boolean floor = shape.air(c[0], c[1] + 1, c[2]);
        // Fluids and falling blocks always fall through to sealing, as does a loose block below
        // the origin that has air above it (a floor). Any change to this condition changes which
        // wall blocks hold.
        if (!wet && !falling && (!under || !loose || !floor)) {
            boolean soaked = !blots && !was.is(TremorBlocks.OILED_STONE.get())
                    && oiled(shape, seed, c[0], c[1], c[2], zone, floor);
            if (under && loose) {
                return soaked ? oiled : ground(level, pos);
            }
            // Loose blocks above the origin are never replaced, not even by oiled stone.
            return soaked && !loose ? oiled : null;
        }
        return sealing(level, pos);
    }

    private static boolean plant(BlockState state) {
        return state.getBlock() instanceof BushBlock || state.is(Blocks.BIG_DRIPLEAF)
                || state.is(Blocks.BIG_DRIPLEAF_STEM) || state.is(Blocks.SPORE_BLOSSOM);
    }

    /** The ground a filled cell takes after: a neighbouring stone, dirt, or plain stone by depth. */
    static BlockState ground(LevelReader level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState there = level.getBlockState(pos.relative(d));
            if (there.is(BlockTags.BASE_STONE_OVERWORLD)) {
                return there;
            }
            if (there.is(BlockTags.DIRT) && there.isCollisionShapeFullBlock(level, pos.relative(d))) {
                return Blocks.DIRT.defaultBlockState();
            }
        }
        return (pos.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
    }

    static boolean oiled(LairShape shape, long seed, int x, int y, int z, int zone, boolean floor) {
        return LairOil.oiled(shape, seed, x, y, z, zone, floor);
    }

    /** A hash of the cell mapped onto [0, 1). */
    private static double unit(long seed, int x, int y, int z) {
        // The hash is shifted right by 11 to keep its top 53 bits, then scaled by 2^-53. A hash of
        // all ones gives (2^53 - 1) * 2^-53, just under 1, so the result never reaches 1.0.
        return (SeedMix.of(seed, LairShape.key(x, y, z)) >>> 11) * 1.1102230246251565e-16;
    }

    /** Smooth value noise: the eight lattice corners around the point, blended. */
    private static double noise(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = ease(x - x0);
        double fy = ease(y - y0);
        double fz = ease(z - z0);
        double sum = 0.0;
        for (int c = 0; c < 8; c++) {
            // Each bit of c picks one corner offset. For example, c = 5 (binary 101) gives dx = 1,
            // dy = 0, dz = 1. Because c < 8, c >> 2 is already a single bit.
            int dx = c & 1;
            int dy = c >> 1 & 1;
            int dz = c >> 2;
            // The eight weights are products of (1 - f) and f on each axis, so they always sum to
            // 1. The blend therefore stays within the range of unit, [0, 1).
            sum += unit(seed ^ 0x51edL, x0 + dx, y0 + dy, z0 + dz) * (dx == 0 ? 1.0 - fx : fx)
                    * (dy == 0 ? 1.0 - fy : fy) * (dz == 0 ? 1.0 - fz : fz);
        }
        return sum;
    }

    // smoothstep
    private static double ease(double t) {
        // This is 3t^2 - 2t^3. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, and its slope is zero at
        // both ends, so the noise has no visible creases along lattice lines.
        return t * t * (3.0 - 2.0 * t);
    }

    private static void finish(Forming f) {
        ServerLevel level = f.level;
        WorldLairData.Lair lair = f.lair;
        LairShape shape = shape(lair);
        // The random is seeded from the lair seed, and socket, caches and signs all draw from it
        // in this order. Reordering these calls, or adding draws, changes what an existing seed
        // lays down.
        Random random = new Random(SeedMix.of(lair.seed, 51838L));
        socket(level, lair, shape, random);
        caches(level, lair, shape, random);
        signs(level, lair, shape, random);
        // The held chunks are released only after every block is placed, so none of them unload
        // partway through.
        letGo(f);
        lair.formed = true;
        WorldLairData.get(level).setDirty();
        status(level, "worldlair: FORMED");
        Tremor.LOGGER.info("World lair #{} formed at {} {} {}: {} blocks over {} ticks, {} ms in all, {} ms the longest tick",
                lair.id, lair.x, lair.y, lair.z, f.carved, f.ticks,
                String.format(Locale.ROOT, "%.1f", f.nanos / 1E06),
                String.format(Locale.ROOT, "%.2f", f.worst / 1E06));
    }

    /** Lays the socket around the heart, partly in vein, then the heart itself. */
    private static void socket(ServerLevel level, WorldLairData.Lair lair, LairShape shape, Random random) {
        BlockState flesh = TremorBlocks.LAIR_VEIN.get().defaultBlockState();
        Set<Long> blocks = Grip.socket(shape, lair.seed);
        for (int i = 0; i < shape.socket.size(); i++) {
            int[] s = shape.socket.get(i);
            // The first two socket cells are always vein and draw nothing from random. Later cells
            // draw before the membership test, so the sequence of draws does not depend on which
            // cells Grip keeps.
            boolean fleshy = i < 2 || random.nextInt(3) == 0;
            if (blocks.contains(LairShape.key(s[0], s[1], s[2]))) {
                BlockPos pos = at(lair, s[0], s[1], s[2]);
                // Flag 18 is 2 | 16: clients are told, but neighbours get no shape updates, so
                // nearby blocks are not disturbed while the socket is laid.
                level.setBlock(pos, fleshy ? flesh : sealing(level, pos), 18);
            }
        }
        // The heart uses flag 2 alone, so neighbour shape updates do happen for it.
        level.setBlock(heart(lair), TremorBlocks.LAIR_HEART.get().defaultBlockState(), 2);
    }

    /** Places the rubble caches in the pockets that have a floor, with loose rubble around them. */
    private static void caches(ServerLevel level, WorldLairData.Lair lair, LairShape shape, Random random) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(CACHE_LOOT);
        int laid = 0;
        int things = 0;
        for (int i = 0; i < shape.caches.size(); i++) {
            int[] c = shape.caches.get(i);
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            if (level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos by = pos.offset(dx, 0, dz);
                        // The 0.6 roll is drawn before the air and floor checks, so every
                        // neighbour consumes a draw whether it gets rubble or not.
                        if ((dx != 0 || dz != 0) && random.nextDouble() < 0.6 && level.getBlockState(by).isAir()
                                && level.getBlockState(by.below()).isFaceSturdy(level, by.below(), Direction.UP)) {
                            level.setBlock(by, rubble(random), 18);
                            if (random.nextDouble() < 0.3 && level.getBlockState(by.above()).isAir()) {
                                level.setBlock(by.above(), rubble(random), 18);
                            }
                        }
                    }
                }
                level.setBlock(pos, TremorBlocks.RUBBLE_CACHE.get().defaultBlockState(), 2);
                if (random.nextBoolean() && level.getBlockState(pos.above()).isAir()) {
                    level.setBlock(pos.above(), rubble(random), 18);
                }
                // A cache is counted as laid only if its block entity is there to take the loot.
                if (level.getBlockEntity(pos) instanceof RubbleCacheBlockEntity cache) {
                    cache.add(table.getRandomItems(new LootParams.Builder(level)
                            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                            .create(LootContextParamSets.CHEST), SeedMix.of(lair.seed, 51904 + i)));
                    laid++;
                    things += cache.stacks().size();
                }
            }
        }
        Tremor.LOGGER.info("World lair #{}: {} of {} caches laid in its pockets, {} stacks in them",
                lair.id, laid, shape.caches.size(), things);
    }

    private static BlockState rubble(Random random) {
        int roll = random.nextInt(20);
        // With a roll from 0 to 19: 0-2 give tuff (15%), 3-7 give cobbled deepslate (25%) and 8-19
        // give gravel (60%).
        return (roll < 3 ? Blocks.TUFF : roll < 8 ? Blocks.COBBLED_DEEPSLATE : Blocks.GRAVEL).defaultBlockState();
    }

    private static void drop(Forming f, String why) {
        letGo(f);
        WorldLairData data = WorldLairData.get(f.level);
        // Removing the lair from saved data stops tickLairs from calling begin on it again.
        data.lairs().remove(f.lair);
        data.setDirty();
        Tremor.LOGGER.info("World lair #{} at {} {} {} is given up: {}",
                f.lair.id, f.lair.x, f.lair.y, f.lair.z, why);
        status(f.level, "worldlair: GIVEN UP");
    }

    /** Releases the chunks a formation is holding. */
    private static void letGo(Forming f) {
        for (ChunkPos pos : f.chunks) {
            // A region ticket is removed only when the type, level 2 and key all match the ones it
            // was added with.
            f.level.getChunkSource().removeRegionTicket(HOLD, pos, 2, pos);
        }
        f.chunks.clear();
    }

    /** Whether formation may overwrite this block: breakable, no block entity, and none of ours but oiled stone. */
    private static boolean carvable(ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks an unbreakable block, and any block entity disqualifies a
        // block. Of this mod's own blocks, only oiled stone may be overwritten.
        return state.getDestroySpeed(level, pos) >= 0.0F && !state.hasBlockEntity()
                && (state.is(TremorBlocks.OILED_STONE.get())
                || !"tremor".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()));
    }

    /** Tries spots 48 to 96 blocks around the player and makes a lair at the first that suits. */
    static WorldLairData.Lair placeNear(ServerLevel level, ServerPlayer player, boolean force) {
        Random random = new Random(level.random.nextLong());
        WorldLairData data = WorldLairData.get(level);
        int spacing = TremorConfig.COMMON.worldLair.spacing.get();
        for (int i = 0; i < (force ? 64 : 8); i++) {
            double a = random.nextDouble() * 2.0 * Math.PI;
            double d = 48.0 + random.nextDouble() * 48.0;
            int x = (int) Math.floor(player.getX() + d * Math.cos(a));
            int z = (int) Math.floor(player.getZ() + d * Math.sin(a));
            // x >> 4 is the chunk coordinate, and it is correct for negative x as well. Only
            // chunks that are already loaded are tried, so placement never generates a chunk. A
            // forced placement also ignores spacing.
            if (level.hasChunk(x >> 4, z >> 4)
                    && (!data.lairs().stream().anyMatch(l -> l.distance(x, z) < spacing) || force)) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The heightmap returns the first free y, so y - 1 is the surface block. Requiring
                // no fluid both there and above it rules out water surfaces.
                BlockPos top = new BlockPos(x, y - 1, z);
                BlockState ground = level.getBlockState(top);
                if (level.getFluidState(top).isEmpty() && level.getFluidState(top.above()).isEmpty() && natural(ground)
                        && !ground.is(BlockTags.LOGS) && !ground.is(BlockTags.LEAVES) && !ground.isAir()) {
                    // make may still refuse a spot and return null; the loop then moves on to the
                    // next try.
                    WorldLairData.Lair lair = make(level, x, y, z, random.nextLong(), force);
                    if (lair != null) {
                        return lair;
                    }
                }
            }
        }
        return null;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        long t0 = System.nanoTime();
        tickLairs(event);
        long took = System.nanoTime() - t0;
        lairSum += took;
        lairMost = Math.max(lairMost, took);
    }

    private static void tickLairs(ServerTickEvent.Post event) {
        slides();
        forming();
        // Rewards are handed out once every 20 server ticks.
        if (event.getServer().getTickCount() % 20 == 0) {
            reward(event.getServer());
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WorldLairData data = WorldLairData.get(level);
            long now = level.getGameTime();
            if (now % 20L == 0L) {
                boolean drying = data.lairs().stream().anyMatch(l -> l.spent && now < l.cleansedUntil);
                boolean raiding = LIVE.getOrDefault(level.dimension(), Map.of()).values()
                        .stream().anyMatch(WorldLairs::raids);
                if (drying || raiding) {
                    cleanse(level);
                }
            }
            if (level.dimension() == Level.OVERWORLD && now % 20L == 0L) {
                look(level, data, now);
            }
            if (data.lairs().isEmpty()) {
                continue;
            }
            Map<Integer, Live> lives = LIVE.computeIfAbsent(level.dimension(), k -> new HashMap<>());
            // The loop runs over a copy because drop can remove lairs while this loop is running.
            for (WorldLairData.Lair lair : List.copyOf(data.lairs())) {
                if (!lair.formed) {
                    // Formation starts only once per lair; a lair already in FORMING is skipped.
                    // Lairs that are not natural are formed with force.
                    if (FORMING.stream().noneMatch(f -> f.lair == lair)) {
                        begin(level, lair, !lair.natural);
                    }
                    continue;
                }
                if (outline(lair) == null) {
                    continue;
                }
                if (lair.outlined) {
                    lair.outlined = false;
                    data.setDirty();
                }
                boolean near = false, warm = false;
                for (ServerPlayer p : level.players()) {
                    // Players within 64 blocks bring the lair to life. Within 96 blocks, its shape
                    // is prepared ahead so it is ready when someone comes nearer.
                    near |= about(lair, p.getX(), p.getZ(), 64.0D);
                    warm |= about(lair, p.getX(), p.getZ(), 96.0D);
                }
                Live live = lives.get(lair.id);
                // Any remaining ghosts keep a live lair treated as near, even with no player
                // close.
                near |= live != null && !live.ghosts.isEmpty();
                if (live == null && (near || warm)) {
                    prepare(lair);
                }
                if (near && live == null) {
                    if (!shaped(lair)) {
                        continue;
                    }
                    live = new Live(level.dimension(), lair.id);
                    live.shape(shape(lair), lair.seed, RaidRules.moreFingers(lair.failed));
                    live.phase = lair.spent ? Phase.SPENT : Phase.ASLEEP;
                    kept(level, lair, live);
                    lives.put(lair.id, live);
                    clearAir(level, lair, live, "someone came near");
                }
                if (live == null) {
                    // Comparing now % 20 with id % 20 spreads revival checks for different lairs
                    // across different ticks.
                    if (lair.spent && now >= lair.cleansedUntil && now % 20L == lair.id % 20
                            && !won(level, lair) && loaded(level, lair)) {
                        revive(level, lair);
                    }
                    // Nobody is coming: the lair's shape need not be kept in memory.
                    if (!warm && (lair.shape != null || lair.building != null)) {
                        release(lair);
                    }
                    continue;
                }
                LairShape shape = live.shape;
                if (!near) {
                    // Everyone walked off.
                    if (live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE) {
                        lair.spent = true;
                        lair.won = false; lair.wonKnown = true;
                        // A day is 24000 ticks. For example, 2.5 cleansed days gives 60000 ticks.
                        lair.cleansedUntil = now + (long) (TremorConfig.COMMON.worldLair.cleansedDays.get() * 24000.0);
                        data.setDirty();
                        unglow(level, live);
                        int nodes = sweepNodes(level, lair, shape);
                        Tremor.LOGGER.info("Lair #{}: nobody near any more after its heart was torn off; spent, {} node(s) lying in it go into the belly",
                                lair.id, nodes);
                    } else if (live.phase == Phase.RAID) {
                        failed(level, lair, "everyone went far from it");
                    }
                    unwait(level, lair, live);
                    forget(live);
                    lives.remove(lair.id);
                    continue;
                }
                tick(level, lair, live, now);
                if (now % 20L == 0L && !lair.spent) {
                    for (ServerPlayer p : level.players()) {
                        if (about(lair, p.getX(), p.getZ(), 2.0D)
                                && level(lair, shape, p.getX(), p.getY(), p.getZ(), 2.0D) != Integer.MIN_VALUE) {
                            TremorTriggers.fire(TremorTriggers.LAIR, p);
                        }
                    }
                }
                if (now % 10L == 0 && lair.formed && !lair.spent) {
                    if (live.stain == null) {
                        live.stain = new LairStain(lair.x + 0.5D, lair.z + 0.5D, lair.seed);
                    }
                    Lairs.wither(level, lair.x + 0.5D, lair.y, lair.z + 0.5D, 9.5D, live.stain);
                }
                // Messages go out every 40 ticks, staggered by id, and sooner while something is
                // pending, a front is moving, or the grip has changed.
                if (now % 40L == lair.id % 40 || live.told > 0 || front(live, now) > 0.0 || Grip.pack(live.cracks, lair.crumbled) != live.gripTold) {
                    tell(level, lair, live, now);
                }
            }
        }
    }

    /** Every so often each overworld player gets a chance of a lair forming near them. */
    private static void look(ServerLevel level, WorldLairData data, long now) {
        WorldLairConfig config = TremorConfig.COMMON.worldLair;
        if (!config.enabled.get() || TremorSwitch.off(level)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    id -> now + (long) (config.checkMinutes.get() * 1200.0));
            // Spectators do not reset their timer, so they are checked as soon as they stop
            // spectating.
            if (now >= next && !player.isSpectator()) {
                NEXT_LOOK.put(player.getUUID(), now + (long) (config.checkMinutes.get() * 1200.0));
                if (level.random.nextDouble() < config.chance.get()) {
                    WorldLairData.Lair lair = placeNear(level, player, false);
                    Tremor.LOGGER.info("World lairs: {} looked at, {}", player.getGameProfile().getName(),
                            lair == null ? "no place suited" : "lair #" + lair.id + " formed");
                }
            }
        }
    }

    private static void tick(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // The grip is shown only once, after the heart's chunk is loaded.
        if (!live.gripSet && level.isLoaded(heart(lair))) {
            for (int finger = 0; finger < live.fingers.size(); finger++) {
                show(level, lair, live, finger);
            }
            live.gripSet = true;
        }
        if (live.phase == Phase.SPENT && live.gripSet) {
            undermined(level, lair, live);
        }
        runCracks(level, lair, live, now);
        veinStep(level, lair, live, now);
        switch (live.phase) {
            case ASLEEP: {
                sleepers(level, lair, live);
                live.minis.removeIf(Entity::isRemoved);
                if (now >= live.nextBeat) {
                    beat(level, lair, live, 0, false);
                    live.nextBeat = now + TrapRules.beatTicks(0);
                    if (live.stage != 0) {
                        live.stage = 0;
                        tell(level, lair, live, now);
                    }
                }
                break;
            }
            case RAID:
                if (TremorSwitch.peaceful(level)) {
                    fail(level, lair, live, now, "peaceful difficulty");
                    break;
                }
                raid(level, lair, live, now);
                eat(level, lair, live, now);
                break;
            case LOOSE:
            case ESCAPE:
                finale(level, lair, live, now);
                eat(level, lair, live, now);
                break;
            case CLOSING:
                closing(level, lair, live, now);
                break;
            default:
                break;
        }
        bar(level, lair, live, now);
    }

    /** The raid's boss bar: shown to the party while cracks are left, cleared a little after the raid ends. */
    private static void bar(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        if (live.phase == Phase.RAID && live.cracks != null) {
            if (live.bar == null) {
                live.bar = new ServerBossEvent(Component.translatable("tremor.lair.bar"), BossEvent.BossBarColor.RED,
                        BossEvent.BossBarOverlay.PROGRESS);
            }
            List<ServerPlayer> in = party(level, lair, live);
            // The player list is copied first, because removing players while iterating the bar's
            // own list would fail.
            for (ServerPlayer p : List.copyOf(live.bar.getPlayers())) {
                if (!in.contains(p)) {
                    live.bar.removePlayer(p);
                }
            }
            in.forEach(live.bar::addPlayer);
            // For example, 3 of 12 cracks broken gives 1 - 3/12 = 0.75. Math.max keeps an empty
            // crack array from dividing by zero.
            live.bar.setProgress(1.0F - (float) broken(live) / Math.max(1, live.cracks.length));
            // Each raid tick pushes this back, so the bar lingers 60 ticks (3 s) at zero after the
            // raid ends.
            live.barUntil = now + 60L;
        } else if (live.bar != null) {
            live.bar.setProgress(0.0F);
            if (now >= live.barUntil) {
                live.bar.removeAllPlayers();
                live.bar = null;
            }
        }
    }
}
