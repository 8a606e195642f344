package tremor.lair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.config.WorldLairConfig;
import tremor.core.lair.Grip;
import tremor.core.lair.Knot;
import tremor.core.lair.LairCells;
import tremor.core.lair.LairShape;
import tremor.core.lair.LairStain;

public final class WorldLairs {

    private record Waiting(ServerLevel level, BlockPos pos, BlockState state, boolean slow) {}

    private static final List<Waiting> WAITING = new ArrayList<>();
    static final double ACTIVE = 64.0;
    static final double COMING = 32.0;
    static final double SLEEPER_NEAR = 48.0;
    static final double SLEEPER_FAR = 64.0;
    static final double NEAR_LEAST = 48.0;
    static final double NEAR_MOST = 96.0;
    /** How many seeds are tried before a lair shape is given up as impassable. */
    static final int TRIES = 8;
    static final float STAIN = 7.5F;
    static final int STAIN_EVERY = 40;
    static final double STAIN_TRACK = 192.0;
    /** Block update flags used while carving. */
    static final int FLAGS = 18;
    /** Most cells carved in one tick. */
    static final int CARVE_BLOCKS = 700;
    /** Ticks to wait for a lair's chunks before dropping it. */
    static final int CARVE_WAIT = 1200;
    /** Time budget for carving in one tick. */
    static final long CARVE_NANOS = 3000000L;
    static final ResourceKey<LootTable> CACHE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("tremor", "chests/belly_cache"));
    public static final ResourceKey<DamageType> BITE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tremor", "mini_bite"));

    enum Phase {
        ASLEEP,
        RAID,
        LOOSE,
        ESCAPE,
        CLOSING,
        SPENT
    }

    /** Runtime state of one lair while its level is loaded. */
    static final class Live {
        final ResourceKey<Level> level;
        final int id;
        LairShape shape;
        LairStain stain;
        Phase phase = Phase.ASLEEP;
        final List<SleeperEntity> sleepers = new ArrayList<>();
        final Map<Integer, SleeperEntity> sentries = new HashMap<>();
        final List<MiniTremor> minis = new ArrayList<>();
        Knot[] knots;
        long nextBeat;
        int stage;
        UUID runner;
        long start;
        int round;
        int wave;
        int side = -1;
        long waveAt;
        long reopenAt;
        long trickleAt;
        ServerBossEvent bar;
        long barUntil;
        int lastGone = -1;
        int crowd = 1;
        long crowdAt = Long.MIN_VALUE;
        long ambushAt;
        ItemEntity node;
        BlockPos glow;
        long looseAt;
        long escapeAt;
        long overAt;
        List<long[]> closeOrder;
        int closed;
        Map<Long, Double> levels = Map.of();
        CompletableFuture<Starts> starts;
        Flooding flooding;
        CompletableFuture<List<long[]>> ordering;
        long worst;
        int most;
        final int[] laid = new int[3];
        boolean carrierOut;
        boolean carrierTaken;
        final List<Double> ghosts = new ArrayList<>();
        double front;
        double told;
        final Map<BlockPos, Long> placed = new HashMap<>();
        List<Grip.Finger> fingers;
        Grip.Crack[] cracks;
        long[] struckAt;
        long gripTold = -1L;
        boolean gripSet;

        Live(ResourceKey<Level> level, int id) {
            this.level = level;
            this.id = id;
        }

        /**
         * knots has one entry per sleeper. cracks and struckAt have one per finger, in the same
         * order as fingers.
         */
        void shape(LairShape shape, long seed, int more) {
            this.shape = shape;
            knots = new Knot[shape.sleepers.size()];
            for (int i = 0; i < knots.length; i++) {
                knots[i] = Knot.of(shape, seed, i);
            }
            fingers = Grip.fingers(shape, seed, more);
            cracks = new Grip.Crack[fingers.size()];
            struckAt = new long[fingers.size()];
            for (int f = 0; f < cracks.length; f++) {
                cracks[f] = new Grip.Crack(fingers.get(f).points().size());
            }
        }
    }

    /** A lair being carved into the world, a bounded number of cells per tick. */
    private static final class Forming {
        final ServerLevel level;
        final WorldLairData.Lair lair;
        final boolean force;
        final List<ChunkPos> chunks = new ArrayList<>();
        long[] cells;
        int[] zones;
        int seal;
        int walls;
        int at;
        int waited;
        int carved;
        int ticks;
        long nanos;
        long worst;

        Forming(ServerLevel level, WorldLairData.Lair lair, boolean force) {
            this.level = level;
            this.lair = lair;
            this.force = force;
        }
    }

    private static final List<Forming> FORMING = new ArrayList<>();
    private static final TicketType<ChunkPos> HOLD = TicketType.create("tremor_lair",
            Comparator.comparingLong(ChunkPos::toLong));
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();
    static final int OUTLINE = 11;
    /** Most open cells where the lair's rock would be before a site counts as cut by a cave. */
    static final int OPEN_MOST = 450;

    private WorldLairs() {}

    public static void register(IEventBus game) {
        game.addListener(WorldLairs::onServerTick);
        // Pre at HIGHEST and Post at LOWEST bracket the other listeners, so the time covers nearly
        // the whole server tick.
        game.addListener(EventPriority.HIGHEST, ServerTickEvent.Pre.class, event -> tickBegan = System.nanoTime());
        game.addListener(EventPriority.LOWEST, ServerTickEvent.Post.class, event -> {
            long took = System.nanoTime() - tickBegan;
            tickSum += took;
            tickMost = Math.max(tickMost, took);
            ticksCounted++;
        });
        game.addListener(WorldLairs::onServerStopped);
        // Waiting entries are matched by identity to the unloading level. They are dropped so none
        // outlives it.
        game.addListener((LevelEvent.Unload event) -> WAITING.removeIf(w -> w.level() == event.getLevel()));
        game.addListener(WorldLairs::onRightClickBlock);
        game.addListener(WorldLairs::onLeftClickBlock);
        game.addListener(WorldLairs::onLoggedOut);
        game.addListener(WorldLairs::onDrops);
        LairMend.register(game);
        game.addListener(EventPriority.LOWEST, BlockEvent.EntityPlaceEvent.class, WorldLairs::onPlaced);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // For a heart block the event is cancelled on both sides and both hands, so no vanilla use
        // runs. Only a server-side main-hand click calls touch.
        if (!event.getLevel().getBlockState(event.getPos()).is(TremorBlocks.LAIR_HEART.get())) {
            return;
        }
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND) {
            touch(level, event.getPos(), player);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action counts, so holding the button does not repeat the hit.
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                && event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player) {
            BlockState state = level.getBlockState(event.getPos());
            if (state.is(TremorBlocks.LAIR_HEART.get())) {
                touch(level, event.getPos(), player);
            } else if (state.is(TremorBlocks.LAIR_GRIP.get()) || gripCell(level, event.getPos())) {
                // When strike does not take the hit, a pickaxe blow may crumble a spent lair's
                // grip cell instead.
                if (player.canInteractWithBlock(event.getPos(), 1.0) && !strike(level, event.getPos(), player)) {
                    crumbleAt(level, event.getPos(), player);
                }
                // The click is cancelled whether or not it was in reach, so vanilla breaking never
                // starts on a grip cell.
                event.setCanceled(true);
            }
        }
    }

    static boolean alive(ServerLevel level, WorldLairData.Lair lair) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
        // Live state, when present, wins over the saved spent flag.
        return live != null ? live.phase != Phase.SPENT : !lair.spent;
    }

    static void crumbleAt(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.PICKAXES)) {
            return;
        }
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            // Only spent lairs can crumble. A null lair ends the finger loop at once.
            WorldLairData.Lair lair = live.phase == Phase.SPENT ? lair(level, live.id) : null;
            for (int f = 0; lair != null && f < live.fingers.size(); f++) {
                for (int[] c : live.fingers.get(f).cells()) {
                    if (at(lair, c[0], c[1], c[2]).equals(pos)) {
                        crumble(level, lair, live, f, player.getGameProfile().getName() + " struck it with a pickaxe");
                        return;
                    }
                }
            }
        }
    }

    static boolean gripCell(ServerLevel level, BlockPos pos) {
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            // fingers is null until shape() has run on this Live, so such lairs are skipped.
            WorldLairData.Lair lair = live.fingers == null ? null : lair(level, live.id);
            for (int f = 0; lair != null && f < live.fingers.size(); f++) {
                for (int[] c : live.fingers.get(f).cells()) {
                    if (at(lair, c[0], c[1], c[2]).equals(pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static LairShape shape(WorldLairData.Lair lair) {
        if (lair.shape == null) {
            // join blocks the calling thread until a background build finishes. The future is then
            // cleared so the shape is not joined twice.
            lair.shape = lair.building != null ? lair.building.join()
                    : new LairShape(lair.seed, lair.chambers, lair.sleepers, lair.sentries, lair.caches);
            lair.building = null;
            // The outline is computed once and kept after the shape is released.
            if (lair.outline == null) {
                lair.outline = outline(lair.shape);
                lair.outlined = true;
            }
        }
        return lair.shape;
    }

    static boolean shaped(WorldLairData.Lair lair) {
        // && binds tighter than ||, so a pending build counts only once it is done.
        return lair.shape != null || lair.building != null && lair.building.isDone();
    }

    /** Starts building the lair's shape in the background if it is not there yet. */
    static void prepare(WorldLairData.Lair lair) {
        if (lair.shape == null && lair.building == null) {
            // The fields are copied first, so the background task reads fixed values rather than
            // the lair's fields.
            long seed = lair.seed;
            int chambers = lair.chambers;
            int sleepers = lair.sleepers;
            int sentries = lair.sentries;
            int caches = lair.caches;
            lair.building = CompletableFuture.supplyAsync(() -> new LairShape(seed, chambers, sleepers, sentries,
                    caches), Util.backgroundExecutor());
        }
    }

    static void release(WorldLairData.Lair lair) {
        // A finished build is taken first so its outline gets recorded. A build still running is
        // left behind and its result never used.
        if (lair.building != null && lair.building.isDone()) {
            shape(lair);
        }
        lair.shape = null;
        lair.building = null;
        lair.socket = null;
    }

    /** Bounds, heart cell and middle column of a shape, relative to the lair origin. */
    static int[] outline(LairShape shape) {
        return new int[]{shape.min[0], shape.min[1], shape.min[2], shape.max[0], shape.max[1], shape.max[2],
                shape.heartAt[0], shape.heartAt[1], shape.heartAt[2], shape.heart.x, shape.heart.z};
    }

    /**
     * This may return null while the shape is still building in the background. Callers must allow
     * for that.
     */
    static int[] outline(WorldLairData.Lair lair) {
        if (lair.outline == null) {
            if (shaped(lair)) {
                shape(lair);
            } else {
                prepare(lair);
            }
        }
        return lair.outline;
    }

    /**
     * Unlike outline(lair), this never returns before an outline exists, even if it has to block
     * on the build.
     */
    static int[] outlineNow(WorldLairData.Lair lair) {
        if (lair.outline == null) {
            shape(lair);
        }
        return lair.outline;
    }

    static BlockPos at(WorldLairData.Lair lair, int x, int y, int z) {
        return new BlockPos(lair.x + x, lair.y + y, lair.z + z);
    }

    static BlockPos heart(WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        return at(lair, o[6], o[7], o[8]);
    }

    static double[] middle(WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        // The 0.5 puts the point at the middle of the column's block.
        return new double[]{lair.x + o[9] + 0.5, lair.z + o[10] + 0.5};
    }

    static int level(WorldLairData.Lair lair, LairShape shape, double x, double y, double z, double reach) {
        return shape.level(x - lair.x, y - lair.y, z - lair.z, reach);
    }

    static boolean playerWithin(ServerLevel level, double x, double y, double z, double reach) {
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so no square root is taken.
            if (player.distanceToSqr(x, y, z) <= reach * reach) {
                return true;
            }
        }
        return false;
    }

    static boolean about(WorldLairData.Lair lair, double x, double z, double reach) {
        int[] o = outline(lair);
        // Max cells are inclusive, so their blocks reach max + 1 in world coordinates.
        return o != null && x >= lair.x + o[0] - reach && x <= lair.x + o[3] + 1 + reach && z >= lair.z + o[2] - reach
                && z <= lair.z + o[5] + 1 + reach;
    }

    /** Whether a block is natural ground a lair may be carved through. */
    static boolean natural(BlockState state) {
        // A block that holds a block entity or a fluid is never natural, whatever its tags.
        if (!state.hasBlockEntity() && state.getFluidState().isEmpty()) {
            return state.isAir() || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)
                    || state.is(Tags.Blocks.ORES) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                    || state.is(Blocks.CLAY) || state.is(Blocks.CALCITE) || state.is(Blocks.SMOOTH_BASALT)
                    || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.POINTED_DRIPSTONE)
                    || state.is(Blocks.AMETHYST_BLOCK) || state.is(Blocks.BUDDING_AMETHYST)
                    || state.is(BlockTags.CAVE_VINES) || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.MOSS_CARPET)
                    || state.is(Blocks.HANGING_ROOTS) || state.is(Blocks.COBWEB) || state.is(BlockTags.REPLACEABLE)
                    || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.LEAVES)
                    || state.is(BlockTags.LOGS) || state.is(Blocks.SNOW_BLOCK) || state.is(BlockTags.ICE)
                    || state.is(TremorBlocks.OILED_STONE.get());
        }
        return false;
    }

    static WorldLairData.Lair make(ServerLevel level, int x, int y, int z, long seed, boolean force) {
        WorldLairConfig config = TremorConfig.COMMON.worldLair;
        int chambers = config.chambers.get();
        int sleepers = config.sleepers.get();
        int sentries = config.sentries.get();
        int caches = config.caches.get();
        LairShape shape = new LairShape(seed, chambers, sleepers, sentries, caches);
        // Up to TRIES further seeds are tried, nine shapes at most. Because seed is bumped in
        // place, the stored seed always rebuilds the passable shape.
        for (int t = 0; t < TRIES && !shape.passable(); t++) {
            seed++;
            shape = new LairShape(seed, chambers, sleepers, sentries, caches);
        }
        // The lowest cell must sit at least 6 above the world's bottom, and the origin at least 5
        // below its top. Otherwise null is returned and nothing is stored.
        if (shape.passable() && y + shape.min[1] >= level.getMinBuildHeight() + 6 && y + 5 < level.getMaxBuildHeight()) {
            WorldLairData.Lair lair = WorldLairData.get(level)
                    .add(x, y, z, seed, shape, chambers, sleepers, sentries, caches, level.getGameTime());
            lair.natural = !force;
            begin(level, lair, force);
            return lair;
        }
        return null;
    }

    private static void begin(ServerLevel level, WorldLairData.Lair lair, boolean force) {
        LairShape shape = shape(lair);
        Forming f = new Forming(level, lair, force);
        // Addition binds tighter than >>, so this is (x + min - 2) >> 4. The arithmetic shift
        // floors for negatives, so -1 maps to chunk -1. Two blocks of margin are covered on each
        // side.
        for (int cx = lair.x + shape.min[0] - 2 >> 4; cx <= lair.x + shape.max[0] + 2 >> 4; cx++) {
            for (int cz = lair.z + shape.min[2] - 2 >> 4; cz <= lair.z + shape.max[2] + 2 >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                f.chunks.add(chunk);
                // The ticket keeps each chunk loaded while carving. f.chunks records every chunk
                // that got one.
                level.getChunkSource().addRegionTicket(HOLD, chunk, 2, chunk);
            }
        }
        FORMING.add(f);
        Tremor.LOGGER.info("World lair #{} begun at {} {} {} (seed {}, {} caves, {} across, way {} blocks, {} chunks)",
                lair.id, lair.x, lair.y, lair.z, lair.seed, shape.chambers.size(),
                Math.max(shape.max[0] - shape.min[0], shape.max[2] - shape.min[2]),
                shape.route.size(), f.chunks.size());
    }

    private static void forming() {
        FORMING.removeIf(f -> {
            // Plan runs only once. After it fills cells, later ticks go straight to carving.
            if (f.cells == null) {
                for (ChunkPos chunk : f.chunks) {
                    // Only the first missing chunk is looked at, so waited grows by one per tick.
                    // At 20 ticks a second, CARVE_WAIT of 1200 is about a minute.
                    if (f.level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
                        if (++f.waited > CARVE_WAIT) {
                            drop(f, "its chunks did not come in");
                            return true;
                        }
                        return false;
                    }
                }
                String wrong = plan(f);
                if (wrong != null) {
                    drop(f, wrong);
                    return true;
                }
            }
            long begun = System.nanoTime();
            // the clock is only read every 32 cells
            for (int n = 0; f.at < f.cells.length && n < CARVE_BLOCKS
                    && ((n & 0x1f) != 0 || System.nanoTime() - begun < CARVE_NANOS); n++) {
                carve(f, f.at++);
            }
            long took = System.nanoTime() - begun;
            f.nanos += took;
            f.worst = Math.max(f.worst, took);
            f.ticks++;
            if (f.at < f.cells.length) {
                return false;
            }
            finish(f);
            return true;
        });
    }

    /** Lays out the cells to carve and returns why the site is unfit, or null if it may be carved. */
    private static String plan(Forming f) {
        LairShape shape = shape(f.lair);
        LairCells cells = new LairCells(shape);
        // These are copies, so writing the air cells below never alters the arrays held by
        // LairCells. The rule is that walls plus the number of air cells must fit in cells.length.
        f.cells = Arrays.copyOf(cells.cells, cells.cells.length);
        f.zones = Arrays.copyOf(cells.zones, cells.zones.length);
        f.seal = cells.seal;
        f.walls = cells.walls;
        // air cells go after the walls, ordered by zone
        List<Map.Entry<Long, Integer>> air = new ArrayList<>(shape.air.entrySet());
        // Sorting by zone opens the air zone by zone in rising order. The slots from f.walls
        // onward are overwritten in that order.
        air.sort(Map.Entry.comparingByValue());
        for (int i = 0; i < air.size(); i++) {
            f.cells[f.walls + i] = air.get(i).getKey();
            f.zones[f.walls + i] = air.get(i).getValue();
        }
        if (f.force) {
            return null;
        }
        int wet = 0;
        int open = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < f.cells.length; i++) {
            int[] c = LairShape.cell(f.cells[i]);
            pos.set(f.lair.x + c[0], f.lair.y + c[1], f.lair.z + c[2]);
            if (f.level.isOutsideBuildHeight(pos) || !f.level.getWorldBorder().isWithinBounds(pos)) {
                return "it would reach out of the world";
            }
            BlockState state = f.level.getBlockState(pos);
            // This counts only wall cells below the origin that are already air. These are rock
            // the lair expects but the world has hollowed out.
            if (i < f.walls && c[1] < 0 && state.isAir()) {
                open++;
            }
            if (i >= f.seal) {
                if (!state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
                    // Fluid within 7 blocks below the origin rejects the site at once. Deeper
                    // fluid only adds to the wet count.
                    if (c[1] > -8) {
                        return "water at its mouth";
                    }
                    wet++;
                } else if (!natural(state) || state.getDestroySpeed(f.level, pos) < 0.0F) {
                    return "something built or unbreakable is in its way ("
                            + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ")";
                }
            }
        }
        if (open > OPEN_MOST) {
            return "a ravine or a big cave of the world cuts it (" + open + " cells open where its rock would be)";
        }
        // Integer division: with 8000 cells, more than 200 wet cells reject the site.
        return wet > f.cells.length / 40 ? "too much water in the ground there" : null;
    }

    private static void carve(Forming f, int i) {
        int[] c = LairShape.cell(f.cells[i]);
        BlockPos pos = at(f.lair, c[0], c[1], c[2]);
        BlockState was = f.level.getBlockState(pos);
        if (!carvable(f.level, pos, was)) {
            return;
        }
        if (i >= f.walls) {
            if (!was.isAir()) {
                // Carved space below the origin becomes cave air, the rest plain air. Cells that
                // are already air are not counted.
                f.level.setBlock(pos, (c[1] < 0 ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(), FLAGS);
                f.carved++;
            }
            return;
        }
        BlockState now = seal(f.level, pos, was, shape(f.lair), f.lair.seed, c, f.zones[i], i >= f.seal);
        // A null from seal leaves the block as it was.
        if (now != null) {
            f.level.setBlock(pos, now, FLAGS);
            f.carved++;
        }
    }

    /**
     * volatile makes a change made on another thread visible to the server thread.
     */
    public static volatile boolean blots = true;
    private static long tickBegan;
    private static long tickSum;
    private static long tickMost;
    private static long lairSum;
    private static long lairMost;
    private static int ticksCounted;
    static final int BAR_AFTER = 60;
    static final double LEASH = 40.0;
    static final int STIR_AGAIN = 120;
    static final int ASLEEP_MINIS = 3;
    static final int ASLEEP_MOST = 8;
    static final double ASLEEP_NEAR = 24.0;
    static final int FEED_MOST = 4096;
    static final int CRACK_RUNS = 4;
    static final int GRIP_LIGHT = 6;
    static final double CLOSE_SPEED = 0.23;
    static final double CLIMB_SPEED = 0.19;
    static final int CLOSE_CELLS = 28;
    static final double SLIDE_SEEN = 64.0;
    static final double SLIDE_NEAR = 6.0;

    static BlockState sealing(LevelReader level, BlockPos pos) {
        // With blots off, sealed cells are always oiled stone.
        return blots ? ground(level, pos) : TremorBlocks.OILED_STONE.get().defaultBlockState();
    }
}
