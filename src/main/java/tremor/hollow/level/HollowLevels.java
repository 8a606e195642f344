package tremor.hollow.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.hollow.HollowEvent;
import tremor.hollow.HollowManager;
import tremor.hollow.Marks;
import tremor.hollow.TickBudget;
import tremor.hollow.events.HollowEvents;
import tremor.hollow.events.TwinWays;
import tremor.network.TremorHollowDarkPayload;
import tremor.network.TremorHollowDraughtPayload;

/**
 * The level of each hollow: built as a box of rock in its slot of the hollow level, with a room at the
 * middle, a way dug from it to every heart, caves the ways may cross, stranded pockets filled, a
 * winding way out to the edge behind a door, and pockets for the player's caches. The box is written
 * into the level a share per tick; then the events, caches and sleepers are laid, and from then on the
 * level hears the player, ticks its events and keeps its way out.
 */
public final class HollowLevels {

    /** Blocks from the middle to each heart, before the rung and the marks scale it. */
    static final double NODE_DISTANCE = 28;
    /** Rock kept round the sides of the box. */
    static final int SHELL = 2;
    /** The least the box reaches above and below its middle, whatever the settings say. */
    static final int LEAST_HEIGHT = 4;
    /** The room at the middle: its radius across, and its height. */
    static final double ROOM = 2.5;
    static final int ROOM_HIGH = 3;
    /** Blocks a heart may sit above or below the middle. */
    static final int HEART_RISE = 2;
    /** The caves: their length scale across and up, and the noise above which a cell is open. */
    static final double CAVE = 9, CAVE_UP = 5, CAVE_AT = 0.32;
    /** A cache pocket goes this many cells into the rock beside a way, at least and at most. */
    static final int POCKET_LEAST = 2, POCKET_MOST = 4;
    /** Ticks between two steps the level hears, and how loud a step is. */
    static final int STEP_TICKS = 7;
    static final double STEP = 0.4;
    /** The least loudness of a loud act: a block broken or set, a thing struck. */
    public static final double LOUD = 1.0;
    /** Send to clients, skip neighbour shape updates. */
    static final int FLAGS = 2 | 16;
    /** Cells written between two looks at the tick's budget. */
    static final int CHECK = 256;

    private static final Map<HollowEvent, Built> LEVELS = new HashMap<>();

    /** One hollow's level, from its plan to its end. */
    private static final class Built {
        final HollowEvent event;
        final VoxelGrid grid;
        final BlockPos start;
        /** Each way's cells from the start, the heart's own cell left off, and each way's heart. */
        final List<List<Long>> paths = new ArrayList<>();
        final List<BlockPos> hearts = new ArrayList<>();
        /** Every cell a way, the room or the way out is walked on: where the lifeline ends. */
        final Set<Long> ways = new LinkedHashSet<>();
        /** The open cells, for the events to read and add to. */
        final LongSet open = new LongOpenHashSet();
        /** The way out's foot cells from its mouth, and the cells that shut it until a heart breaks. */
        final List<Long> tunnel = new ArrayList<>();
        final List<Long> door = new ArrayList<>();
        EscapeTunnel escape;
        boolean doorOpen;
        /** The lights along the way out now. */
        Map<Long, Integer> glow = Map.of();
        /** The cache pockets' ends, and how far each goes off its way. */
        final List<Long> ends = new ArrayList<>();
        final List<Integer> endSteps = new ArrayList<>();
        int cachesWanted;
        int sleepersWanted;
        boolean dark;
        boolean carries;
        Scree.Result scree;
        /** The next cell to write, by index. */
        int cursor;
        boolean laid;
        long drawNanos;
        int drawTicks;
        HollowEvents events;
        final LevelCaches caches = new LevelCaches();
        final LevelSleepers sleepers = new LevelSleepers();
        final Hush hush = new Hush();
        boolean loud;
        float shownDark;
        double walkSeconds;
        double lastX, lastZ;
        int stepTicks;

        Built(HollowEvent event, VoxelGrid grid, BlockPos start) {
            this.event = event;
            this.grid = grid;
            this.start = start;
        }
    }

    private HollowLevels() {
    }

    /**
     * Plans the level of a hollow just begun: the box, its caves, the room, the ways to the hearts,
     * the cache pockets, the stranded pockets filled and the way out. Nothing is written yet; that is
     * {@link #draw}'s.
     */
    public static void begin(HollowEvent event, ServerPlayer player) {
        long began = System.nanoTime();
        BlockPos c = event.center();
        int r = event.radius();
        int above = Math.max(LEAST_HEIGHT, TremorConfig.COMMON.hollow.above.get());
        int below = Math.max(LEAST_HEIGHT, TremorConfig.COMMON.hollow.below.get());
        VoxelGrid grid = new VoxelGrid(c.getX() - r, c.getY() - below, c.getZ() - r,
                c.getX() + r, c.getY() + above, c.getZ() + r);
        VoxelGrid.Region inside = (x, y, z) -> x >= grid.minX() + SHELL && x <= grid.maxX() - SHELL
                && z >= grid.minZ() + SHELL && z <= grid.maxZ() - SHELL && y > grid.minY() && y < grid.maxY();
        long seed = event.seed();
        Random random = new Random(seed);

        // Caves here and there, for the ways to cross and fall into.
        for (int y = grid.minY(); y <= grid.maxY(); y++) {
            for (int z = grid.minZ(); z <= grid.maxZ(); z++) {
                for (int x = grid.minX(); x <= grid.maxX(); x++) {
                    if (inside.allows(x, y, z) && LevelNoise.at(seed, 1, x / CAVE, y / CAVE_UP, z / CAVE) > CAVE_AT) {
                        grid.set(x, y, z, VoxelGrid.AIR);
                    }
                }
            }
        }
        // The room the player arrives in, on a floor of its own.
        BlockPos start = c;
        Built built = new Built(event, grid, start);
        Set<Long> room = new LinkedHashSet<>();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx * dx + dz * dz > ROOM * ROOM) {
                    continue;
                }
                grid.set(c.getX() + dx, c.getY() - 1, c.getZ() + dz, VoxelGrid.ROCK);
                for (int up = 0; up < ROOM_HIGH; up++) {
                    grid.set(c.getX() + dx, c.getY() + up, c.getZ() + dz, VoxelGrid.AIR);
                    room.add(CellKey.of(c.getX() + dx, c.getY() + up, c.getZ() + dz));
                }
                built.ways.add(CellKey.of(c.getX() + dx, c.getY(), c.getZ() + dz));
            }
        }

        // The hearts, spread round the middle as far off as the rung and the marks say.
        int hearts = event.heartsAsked();
        double far = Math.min(r - SHELL - 3,
                Difficulty.current().nodeDistance(NODE_DISTANCE) * Marks.nodeFactor(event.marks()));
        double turn = random.nextDouble() * 2 * Math.PI;
        List<Long> goals = new ArrayList<>();
        for (int h = 0; h < hearts; h++) {
            double a = turn + 2 * Math.PI * h / hearts + (random.nextDouble() - 0.5) * 0.8;
            int gy = Math.max(grid.minY() + 2, Math.min(grid.maxY() - 2,
                    c.getY() + random.nextInt(2 * HEART_RISE + 1) - HEART_RISE));
            goals.add(CellKey.of(c.getX() + (int) Math.round(far * Math.cos(a)), gy,
                    c.getZ() + (int) Math.round(far * Math.sin(a))));
        }
        WayPlanner.Plan plan = WayPlanner.plan(grid, inside, CellKey.of(c.getX(), c.getY(), c.getZ()), goals, seed);
        plan.applyTo(grid);
        for (List<Long> path : plan.paths()) {
            // A way the planner found no way for has no heart either.
            if (path.size() < 2) {
                Tremor.LOGGER.info("Hollow level: no way to a heart of hollow #{}", event.id());
                continue;
            }
            built.paths.add(List.copyOf(path.subList(0, path.size() - 1)));
            built.hearts.add(BlockPos.of(path.get(path.size() - 1)));
        }
        built.ways.addAll(plan.nodes());

        // Pockets off the ways for the caches, dug before the stranded pockets are filled.
        boolean marksOn = TremorConfig.COMMON.marks.enabled.get();
        built.cachesWanted = Complications.caches(
                Complications.marksFor(Complications.Kind.CACHES, event.marks(), marksOn));
        Set<Long> pockets = new LinkedHashSet<>();
        for (int k = 0; k < built.cachesWanted; k++) {
            pocket(built, inside, plan, pockets, random);
        }
        built.sleepersWanted = Complications.sleepers(
                Complications.marksFor(Complications.Kind.SLEEPERS, event.marks(), marksOn));
        built.dark = Complications.marksFor(Complications.Kind.DARKNESS, event.marks(), marksOn) > 0;
        built.carries = !player.getInventory().isEmpty();

        // What the level keeps: the ways with the room and the pockets.
        Set<Long> nodes = new LinkedHashSet<>(plan.nodes());
        nodes.addAll(built.ways);
        Set<Long> network = new LinkedHashSet<>(plan.network());
        network.addAll(room);
        network.addAll(pockets);
        nodes.addAll(pockets);
        WayPlanner.Plan kept = new WayPlanner.Plan(plan.paths(), nodes, network, plan.fill());

        List<Long> live = new ArrayList<>(built.hearts.stream().map(BlockPos::asLong).toList());
        built.scree = Scree.lay(grid, inside, CellKey.of(c.getX(), c.getY(), c.getZ()), live, network, seed);

        // The way out, and its door: the first foot cell past the room that no way uses.
        built.escape = EscapeTunnel.plan(grid, kept, c.getX() + 0.5, c.getZ() + 0.5, c.getX(), c.getY(), c.getZ(),
                r, seed);
        if (built.escape != null) {
            built.escape.carve().forEach(grid::carve);
            built.escape.floor().forEach(grid::fill);
            for (long cell : built.escape.carve()) {
                if (CellKey.y(cell) == c.getY()) {
                    built.tunnel.add(cell);
                }
            }
            for (long foot : built.tunnel) {
                long head = CellKey.above(foot, 1);
                if (Math.hypot(CellKey.x(foot) - c.getX(), CellKey.z(foot) - c.getZ()) > ROOM + 1
                        && !network.contains(foot) && !network.contains(head)) {
                    built.door.add(foot);
                    built.door.add(head);
                    break;
                }
            }
            built.door.forEach(grid::fill);
            built.ways.addAll(built.tunnel);
        }

        for (int y = grid.minY(); y <= grid.maxY(); y++) {
            for (int z = grid.minZ(); z <= grid.maxZ(); z++) {
                for (int x = grid.minX(); x <= grid.maxX(); x++) {
                    if (grid.open(x, y, z)) {
                        built.open.add(BlockPos.asLong(x, y, z));
                    }
                }
            }
        }
        LEVELS.put(event, built);
        Tremor.LOGGER.info("Hollow level: #{} planned in {} ms: {} ways of {} steps, {} cache pockets, "
                        + "stranded pockets: {} heaps, {} lids, {} cells left; {}",
                event.id(), String.format(Locale.ROOT, "%.1f", (System.nanoTime() - began) / 1e6),
                built.paths.size(), built.paths.stream().map(List::size).toList(), built.ends.size(),
                built.scree.heaps(), built.scree.caps(), built.scree.left(),
                built.escape == null ? "no way out" : "a way out of " + built.tunnel.size() + " steps");
    }

    /** Digs a pocket off a way for a cache: straight into the rock beside a step, two to four cells. */
    private static void pocket(Built built, VoxelGrid.Region inside, WayPlanner.Plan plan, Set<Long> pockets,
            Random random) {
        VoxelGrid grid = built.grid;
        for (int tries = 0; tries < 30 && !built.paths.isEmpty(); tries++) {
            List<Long> path = built.paths.get(random.nextInt(built.paths.size()));
            if (path.size() < 14) {
                continue;
            }
            int i = 6 + random.nextInt(path.size() - 13);
            long cell = path.get(i), back = path.get(i - 1);
            int dx = CellKey.x(cell) - CellKey.x(back), dz = CellKey.z(cell) - CellKey.z(back);
            if (Math.abs(dx) + Math.abs(dz) != 1) {
                continue;
            }
            // Square to the way, on a side drawn at random.
            boolean left = random.nextBoolean();
            int sx = left ? -dz : dz, sz = left ? dx : -dx;
            int length = POCKET_LEAST + random.nextInt(POCKET_MOST - POCKET_LEAST + 1);
            int x = CellKey.x(cell), y = CellKey.y(cell), z = CellKey.z(cell);
            boolean rock = true;
            for (int j = 1; j <= length + 1 && rock; j++) {
                int px = x + sx * j, pz = z + sz * j;
                // The pocket's cells and the one past its end are rock with rock under them.
                for (int up = -1; up <= 1; up++) {
                    if (grid.open(px, y + up, pz) || !inside.allows(px, y + up, pz)
                            || plan.network().contains(CellKey.of(px, y + up, pz))
                            || pockets.contains(CellKey.of(px, y + up, pz))) {
                        rock = false;
                    }
                }
            }
            if (!rock) {
                continue;
            }
            for (int j = 1; j <= length; j++) {
                for (int up = 0; up <= 1; up++) {
                    long p = CellKey.of(x + sx * j, y + up, z + sz * j);
                    grid.carve(p);
                    pockets.add(p);
                }
                built.ways.add(CellKey.of(x + sx * j, y, z + sz * j));
            }
            built.ends.add(CellKey.of(x + sx * length, y, z + sz * length));
            built.endSteps.add(length);
            return;
        }
    }

    /**
     * Writes the next share of the level within the budget. Once every cell stands, the hearts are
     * set and the events, caches and sleepers laid; true from then on.
     */
    public static boolean draw(HollowEvent event, TickBudget budget) {
        Built built = LEVELS.get(event);
        if (built == null) {
            return false;
        }
        if (built.laid) {
            return true;
        }
        long began = System.nanoTime();
        ServerLevel level = event.level();
        VoxelGrid grid = built.grid;
        int sx = grid.maxX() - grid.minX() + 1;
        int sz = grid.maxZ() - grid.minZ() + 1;
        BlockState rock = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (built.cursor < grid.volume()) {
            int i = built.cursor++;
            int x = grid.minX() + i % sx;
            int z = grid.minZ() + i / sx % sz;
            int y = grid.minY() + i / sx / sz;
            BlockState want = grid.open(x, y, z) ? air : rock;
            pos.set(x, y, z);
            if (level.getBlockState(pos) != want) {
                level.setBlock(pos, want, FLAGS);
            }
            if (built.cursor % CHECK == 0 && !budget.hasTime()) {
                break;
            }
        }
        built.drawNanos += System.nanoTime() - began;
        built.drawTicks++;
        if (built.cursor < grid.volume()) {
            return false;
        }
        lay(built, level);
        return true;
    }

    /** Sets the hearts, then lays the events, the caches and the sleepers. */
    private static void lay(Built built, ServerLevel level) {
        HollowEvent event = built.event;
        for (BlockPos heart : built.hearts) {
            level.setBlock(heart, TremorBlocks.HEART_NODE.get().defaultBlockState(), FLAGS);
            event.addHeart(heart);
        }
        built.events = new HollowEvents();
        built.events.lay(level, built.paths, built.start, built.hearts, built.open, event.marks(),
                event.nightmare(), built.carries, event.seed(), event::addHeart, event::addHeart);
        if (!built.ends.isEmpty()) {
            built.caches.lay(level, event.player(), built.ends, built.endSteps);
        }
        built.sleepers.place(level, built.paths, built.start, built.hearts, built.sleepersWanted, event.seed());
        // To every heart and back at a walk, and the events' own seconds.
        double steps = built.paths.stream().mapToInt(List::size).sum();
        built.walkSeconds = 2 * steps / TwinWays.PACE + built.events.seconds();
        built.lastX = built.start.getX() + 0.5;
        built.lastZ = built.start.getZ() + 0.5;
        built.laid = true;
        Tremor.LOGGER.info("Hollow level: #{} drawn over {} ticks in {} ms, {} s of walking and events",
                event.id(), built.drawTicks, String.format(Locale.ROOT, "%.1f", built.drawNanos / 1e6),
                Math.round(built.walkSeconds));
    }

    /** Where the player arrives. */
    public static BlockPos start(HollowEvent event) {
        Built built = LEVELS.get(event);
        return built == null ? event.center() : built.start;
    }

    /** The last foot cell of the way out, or null when there is none. */
    public static BlockPos tunnelEnd(HollowEvent event) {
        Built built = LEVELS.get(event);
        return built == null || built.tunnel.isEmpty() ? null : BlockPos.of(built.tunnel.get(built.tunnel.size() - 1));
    }

    /** The seconds the level asks for: every way walked there and back, and the events' own. */
    public static double seconds(HollowEvent event) {
        Built built = LEVELS.get(event);
        return built == null ? 0 : built.walkSeconds;
    }

    /** The events laid in the hollow's level; null before they are laid or after it ended. */
    public static HollowEvents events(HollowEvent event) {
        Built built = LEVELS.get(event);
        return built == null ? null : built.events;
    }

    /** One tick of the level with the player in it: its events, its sleepers, the steps it hears. */
    public static void tick(HollowEvent event, ServerPlayer player, long now) {
        Built built = LEVELS.get(event);
        if (built == null || !built.laid) {
            return;
        }
        ServerLevel level = event.level();
        built.events.tick(level, player, now);
        built.sleepers.watch(player, now);
        double moved = Math.hypot(player.getX() - built.lastX, player.getZ() - built.lastZ);
        built.lastX = player.getX();
        built.lastZ = player.getZ();
        // A step every few ticks of walking on the ground; sneaking makes none.
        if (player.onGround() && moved > 0.02 && !player.isShiftKeyDown()
                && !player.isCreative() && !player.isSpectator() && ++built.stepTicks >= STEP_TICKS) {
            built.stepTicks = 0;
            built.events.noise(level, player.position(), STEP, now);
            built.sleepers.heard(level, player.position(), false);
        }
        built.hush.tick(built.loud);
        built.loud = false;
        if (built.dark && now % 5 == 0 && (float) built.hush.level() != built.shownDark) {
            built.shownDark = (float) built.hush.level();
            PacketDistributor.sendToPlayer(player, new TremorHollowDarkPayload(built.shownDark));
        }
        if (now % 10 == 0) {
            for (BlockPos at : built.caches.positions()) {
                spilled(built, level, at);
            }
        }
    }

    /** A loud act or a step at {@code at}: the events and the sleepers hear it, and a loud one darkens. */
    public static void noise(HollowEvent event, Vec3 at, double loudness) {
        Built built = LEVELS.get(event);
        if (built == null || !built.laid) {
            return;
        }
        ServerLevel level = event.level();
        built.events.noise(level, at, loudness, level.getGameTime());
        built.sleepers.heard(level, at, loudness >= LOUD);
        built.loud |= loudness >= LOUD;
    }

    /**
     * A heart was broken: its events are told, the first one broken opens the way out, and each lights
     * the way out further. Whether an event holds the heart.
     */
    public static boolean heartBroken(HollowEvent event, BlockPos pos, long now) {
        Built built = LEVELS.get(event);
        if (built == null || !built.laid) {
            return false;
        }
        ServerLevel level = event.level();
        boolean held = built.events.heartBroken(level, pos, now);
        if (!built.doorOpen && built.escape != null) {
            built.doorOpen = true;
            for (long cell : built.door) {
                level.setBlock(BlockPos.of(cell), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                built.open.add(cell);
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(event.player());
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new TremorHollowDraughtPayload(event.id(),
                        built.tunnel.stream().limit(16).map(BlockPos::of).toList()));
            }
            Tremor.LOGGER.info("Hollow level: #{} the way out opens at {}", event.id(),
                    built.door.isEmpty() ? "its mouth" : BlockPos.of(built.door.get(0)).toShortString());
        }
        glow(built, level);
        return held;
    }

    /** Lights the way out as far as the broken hearts reach: further with each. */
    private static void glow(Built built, ServerLevel level) {
        if (built.escape == null || built.hearts.isEmpty()) {
            return;
        }
        BlockPos c = built.event.center();
        double reach = EscapeTunnel.ENTRANCE
                + (built.event.radius() - EscapeTunnel.ENTRANCE) * built.event.broken() / (double) built.hearts.size();
        Map<Long, Integer> glow = built.escape.glow(c.getX() + 0.5, c.getZ() + 0.5, c.getY(), reach);
        for (long cell : built.glow.keySet()) {
            BlockPos at = BlockPos.of(cell);
            if (!glow.containsKey(cell) && level.getBlockState(at).is(Blocks.LIGHT)) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), FLAGS);
            }
        }
        Map<Long, Integer> lit = new LinkedHashMap<>();
        glow.forEach((cell, light) -> {
            BlockPos at = BlockPos.of(cell);
            BlockState there = level.getBlockState(at);
            if (there.isAir() || there.is(Blocks.LIGHT)) {
                level.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light), FLAGS);
                lit.put(cell, light);
            }
        });
        built.glow = lit;
    }

    /** A block of a hollow's level changed: a cache that is gone has spilled. */
    public static void changed(Level level, BlockPos pos) {
        HollowEvent event = HollowManager.at(level, pos);
        Built built = event == null ? null : LEVELS.get(event);
        if (built != null && built.laid) {
            spilled(built, event.level(), pos);
        }
    }

    private static void spilled(Built built, ServerLevel level, BlockPos at) {
        if (built.caches.holds(at) && !level.getBlockState(at).is(TremorBlocks.RUBBLE_CACHE.get())
                && built.caches.spilled(level, at)) {
            Tremor.LOGGER.info("Hollow level: #{} the cache at {} spilled", built.event.id(), at.toShortString());
        }
    }

    /**
     * Whether the block does not give to digging: a heart while a grip holds it, any other block while an
     * event holds it. A heart a cord merely ends on is still broken by hand.
     */
    public static boolean held(HollowEvent event, BlockPos pos) {
        if (event.isHeart(pos)) {
            return HollowEvents.heartHeld(event.level(), pos);
        }
        Built built = LEVELS.get(event);
        return built != null && built.events != null && built.events.holds(pos);
    }

    /** Whether this block is kept from explosions: a heart, or a block an event or a grip holds. */
    public static boolean guarded(HollowEvent event, BlockPos pos) {
        return event.isHeart(pos) || held(event, pos);
    }

    /**
     * The cells to keep open between the player and a way, the room or the way out; empty when the
     * player stands on one, null when there is no such way within the search.
     */
    public static Set<Long> lifeline(HollowEvent event, ServerPlayer player) {
        Built built = LEVELS.get(event);
        if (built == null || !built.laid) {
            return Set.of();
        }
        ServerLevel level = event.level();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Lifeline.Cells cells = new Lifeline.Cells() {
            @Override
            public boolean passable(long cell) {
                at.set(CellKey.x(cell), CellKey.y(cell), CellKey.z(cell));
                return level.getBlockState(at).getCollisionShape(level, at).isEmpty();
            }

            @Override
            public boolean firm(long cell) {
                return !passable(cell);
            }

            @Override
            public boolean water(long cell) {
                at.set(CellKey.x(cell), CellKey.y(cell), CellKey.z(cell));
                return level.getFluidState(at).is(FluidTags.WATER);
            }
        };
        return Lifeline.find(cells, built.ways::contains, player.blockPosition().asLong(), built.grid.minY());
    }

    /** Puts the player at sleeper n, as {@link LevelSleepers#stand} does; null when there is none. */
    public static String stand(HollowEvent event, ServerPlayer player, int n, double along, double out, String shove) {
        Built built = LEVELS.get(event);
        return built == null || !built.laid ? null
                : built.sleepers.stand(event.level(), player, n, along, out, shove);
    }

    /** The first cell on the way to sleeper n that sees it, and its own; null when there is none. */
    public static BlockPos[] approach(HollowEvent event, int n, double slack) {
        Built built = LEVELS.get(event);
        return built == null || !built.laid ? null : built.sleepers.approach(event.level(), n, slack);
    }

    /** What the level is: its ways, pockets, way out, caches, sleepers, darkness and events. */
    public static String describe(HollowEvent event) {
        Built built = LEVELS.get(event);
        if (built == null) {
            return "no level";
        }
        if (!built.laid) {
            return String.format(Locale.ROOT, "level: being drawn, %d of %d cells written",
                    built.cursor, built.grid.volume());
        }
        return String.format(Locale.ROOT, "level: %d ways of %s steps from %s; stranded pockets %d heaped, %d lidded, "
                        + "%d cells left; %s; darkness %s",
                built.paths.size(), built.paths.stream().map(List::size).toList(), built.start.toShortString(),
                built.scree.heaps(), built.scree.caps(), built.scree.left(),
                built.escape == null ? "no way out" : "a way out of " + built.tunnel.size() + " steps, "
                        + (built.doorOpen ? "open" : "shut"),
                built.dark ? String.format(Locale.ROOT, "%.2f", built.hush.level()) : "off")
                + "\n" + built.caches.describe(built.cachesWanted, built.ends.size())
                + "\n" + built.sleepers.describe(built.sleepersWanted)
                + "\n" + built.events.describe();
    }

    /** Takes what the level set out of it: its events, sleepers, caches and lights. The rock stays. */
    public static void onHollowEnded(HollowEvent event) {
        Built built = LEVELS.remove(event);
        if (built == null || !built.laid) {
            return;
        }
        ServerLevel level = event.level();
        built.events.end(level);
        built.sleepers.remove();
        built.caches.clear(level);
        for (long cell : built.glow.keySet()) {
            BlockPos at = BlockPos.of(cell);
            if (level.getBlockState(at).is(Blocks.LIGHT)) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), FLAGS);
            }
        }
        Tremor.LOGGER.info("Hollow level: #{} taken down ({})", event.id(), event.outcome().id());
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        LEVELS.clear();
    }
}
