/*
 * Carves world lairs into the ground and then runs each one while players are near. A server-tick
 * listener works through queued formations a bounded number of cells per tick, builds a Live
 * record for each formed lair a player comes near, and steps that record through its Phase:
 * asleep, raid, loose, escape, closing, spent. All runtime state sits in static maps and lists
 * keyed by dimension and lair id, while WorldLairData holds what is saved, so a Live is rebuilt
 * from the saved lair whenever players return and dropped when they leave. Clicks on the heart or
 * grip, placed blocks, deaths, logouts and heard vibrations all act on that same Live state, and
 * tell sends the stain and heart payloads to nearby clients after each change. During the escape
 * the lair's air is flooded in budgeted slices, its cells are ordered in the background, and a
 * moving front closes them with sliding block displays; a brigadier command tree exposes test and
 * inspection tools built on the same methods.
 */
package tremor.lair;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.advancement.TremorTriggers;
import tremor.awakening.AwakeningManager;
import tremor.block.LairGripBlock;
import tremor.block.LairHeartBlock;
import tremor.block.LairVeinBlock;
import tremor.block.NodeBlock;
import tremor.block.RubbleCacheBlockEntity;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.config.TremorConfig;
import tremor.config.WorldLairConfig;
import tremor.core.behavior.TrapRules;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.lair.Closing;
import tremor.core.lair.Grip;
import tremor.core.lair.Knot;
import tremor.core.lair.LairCells;
import tremor.core.lair.LairClaims;
import tremor.core.lair.LairOil;
import tremor.core.lair.LairShape;
import tremor.core.lair.LairStain;
import tremor.core.lair.LairWeb;
import tremor.core.lair.RaidRules;
import tremor.core.math.SeedMix;
import tremor.depth.Depth;
import tremor.depth.TrialRuns;
import tremor.entity.Belly;
import tremor.entity.PerchBuild;
import tremor.entity.TremorEntity;
import tremor.hearing.Vibration;
import tremor.network.TremorLairPayload;
import tremor.sound.TremorSounds;
import tremor.wasteland.Wasteland;
import tremor.world.LevelVoxelView;

/**
 * Lairs that were made in a world, kept live from their {@link WorldLairData}.
 *
 * Runs the raids on the world's lairs: the waves of small ones, the cracks
 * in the grip's fingers and the strikes that burst them.
 *
 * The lairs built of blocks out in the world: the raid on the grip, the node
 * falling loose, the escape with it, and the small ones that mend the grip.
 *
 * Lairs that are live each tick, with their sliding and waiting blocks. All of the state is static
 * and shared across dimensions, so each entry holds its own level.
 *
 * The world lairs: their marks on the land, the blocks players set inside them, and the sleepers
 * that stir when a player is heard, digs into a knot or steps on the web.
 *
 * Lairs in the world: where they stand and what is going on in each while it is awake.
 */
public final class WorldLairs {

    /**
     * A block the closing wants to set whose cell has no full neighbour to slide out of yet.
     * slides retries each entry every tick, while unwait, over and restore drop the entries inside
     * a lair's reach. The slow flag carries through so the slide that eventually starts is still
     * the slower kind.
     */
    private record Waiting(ServerLevel level, BlockPos pos, BlockState state, boolean slow) {}

    /** The cells the closing is waiting to fill. */
    /** Blocks waiting their turn to be set. */
    private static final List<Waiting> WAITING = new ArrayList<>();
    /**
     * Horizontal reach round a lair's outline box within which a player makes tickLairs build the
     * lair's Live record and keep it ticking; about() widens the outline by this much on every
     * side.
     */
    static final double ACTIVE = 64.0;
    static final double COMING = 32.0;
    /**
     * A player within this distance of the heart's middle, or of a sentry's own spot, makes
     * sleepers spawn; SLEEPER_FAR is the larger distance at which they are removed again, so the
     * 16-block gap keeps them from appearing and vanishing at the edge.
     */
    static final double SLEEPER_NEAR = 48.0;
    static final double SLEEPER_FAR = 64.0;
    /**
     * placeNear picks a distance uniformly between NEAR_LEAST and NEAR_MOST: a roll of 0.5 gives
     * 48 + 0.5 × 48 = 72 blocks from the player.
     */
    static final double NEAR_LEAST = 48.0;
    static final double NEAR_MOST = 96.0;
    /** How many seeds are tried before a lair shape is given up as impassable. */
    static final int TRIES = 8;
    /**
     * Radius of the stain sent to clients while the lair lives; once the lair is spent, tell
     * shrinks it from this to zero over the 100 ticks after overAt.
     */
    static final float STAIN = 7.5F;
    /**
     * tickLairs resends the stain when the game time modulo 40 equals the lair id modulo 40, so
     * different lairs spread their resends over different ticks instead of all sending on the same
     * one.
     */
    static final int STAIN_EVERY = 40;
    /**
     * Players whose position lies within this reach of the outline box receive the stain and heart
     * payloads from tell.
     */
    static final double STAIN_TRACK = 192.0;
    /** Block update flags used while carving. */
    static final int FLAGS = 18;
    /** Most cells carved in one tick. */
    static final int CARVE_BLOCKS = 700;
    /** Ticks to wait for a lair's chunks before dropping it. */
    static final int CARVE_WAIT = 1200;
    /** Time budget for carving in one tick. */
    static final long CARVE_NANOS = 3000000L;
    /** The loot rolled into the rubble caches when a lair forms. */
    static final ResourceKey<LootTable> CACHE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("tremor", "chests/belly_cache"));
    public static final ResourceKey<DamageType> BITE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tremor", "mini_bite"));

    /** Where a live lair is in its raid. */
    /** Where one lair is in its life. */
    /** Where a lair is in its run. */
    /** The phases of a lair being played. */
    enum Phase {
        /**
         * Sleepers spawn near players and listen; touching the heart, or the raid command, starts
         * a raid from here.
         */
        ASLEEP,
        /**
         * Waves of small ones come, cracks open down the grip's fingers and players strike them
         * until every finger is gone. The order of these values matters: raids() treats every
         * phase from RAID through ESCAPE by ordinal as a raid in progress.
         */
        RAID,
        /**
         * The heart has crumbled and the node lies in the world as an item; the first tick a
         * member of the party holds it, the escape begins.
         */
        LOOSE,
        /**
         * The node is being carried; the flood runs and the closing front follows the carrier out
         * of the lair.
         */
        ESCAPE,
        /**
         * The run is over; the closing fills whatever cells remain in closeOrder at a fixed pace,
         * then the lair turns SPENT.
         */
        CLOSING,
        /**
         * Nothing runs but the crumbling of torn claws whose floor is undermined; a lost lair may
         * be revived by tickLairs after its cleansed time.
         */
        SPENT
    }

    /** Runtime state of one lair while its level is loaded. */
    static final class Live {
        final ResourceKey<Level> level;
        final int id;
        /**
         * Set by shape(); regrip calls it again on the same shape to rebuild the fingers with
         * extra ones after failures.
         */
        LairShape shape;
        /**
         * Built lazily on the first withering pass, which runs every 10 ticks while the lair is
         * formed and unspent.
         */
        LairStain stain;
        Phase phase = Phase.ASLEEP;
        /**
         * The heart's sleepers, which spawn together and only when this list is empty.
         */
        final List<SleeperEntity> sleepers = new ArrayList<>();
        /**
         * Sentries keyed by their index into shape.sleepers, each spawned on its own when a player
         * comes near its spot and removed on its own.
         */
        final Map<Integer, SleeperEntity> sentries = new HashMap<>();
        final List<MiniTremor> minis = new ArrayList<>();
        /**
         * One knot per entry of shape.sleepers, indexed the same way as SleeperEntity.index, so a
         * sleeper's knot is knots[index].
         */
        Knot[] knots;
        /**
         * Game tick of the next heartbeat; gains sets it to now so the beat comes at once.
         */
        long nextBeat;
        /**
         * The heart's pain stage: 0 while asleep, RaidRules.stage of the broken fingers during a
         * raid. Clients get it only while the heart block still stands, and -1 otherwise.
         */
        int stage;
        /**
         * The player carrying the raid. goesOn may hand it to another member of the party, and in
         * LOOSE and ESCAPE it follows whoever of the party holds the node.
         */
        UUID runner;
        long start;
        /**
         * Release counter: its value modulo the awake sleepers picks the socket a small one comes
         * from, and its parity decides whether that one mends.
         */
        int round;
        /**
         * 1-based wave number, raised each time the finger being fought is gone; fail sets it back
         * to 0.
         */
        int wave;
        /**
         * Index of the finger whose crack is being fought, or -1 while a wave is running.
         */
        int side = -1;
        /**
         * Tick the current wave opens at; the release timing and the end of the wave are measured
         * from it as into = now - waveAt.
         */
        long waveAt;
        /**
         * Tick at which a crack that swelled shut on the current side splits open again.
         */
        long reopenAt;
        /**
         * Next tick a small one may trickle out while a crack is open; pushed forward every tick
         * while a wave runs, so no trickle overlaps a wave.
         */
        long trickleAt;
        /**
         * Boss bar shown to the party during the raid; barUntil keeps it up, empty, for BAR_AFTER
         * ticks after the raid ends.
         */
        ServerBossEvent bar;
        long barUntil;
        /**
         * Last finger torn away; loose tosses the node out along it, or along finger 0 while this
         * is still -1.
         */
        int lastGone = -1;
        /**
         * Party size taken once per wave as the wave opens; crowdAt records which waveAt it was
         * taken for, so later ticks of the same wave do not retake it.
         */
        int crowd = 1;
        long crowdAt = Long.MIN_VALUE;
        /**
         * Earliest tick the next ambush may come during the escape.
         */
        long ambushAt;
        /**
         * The node item dropped when the heart let go; glow follows it while it lies in the world.
         */
        ItemEntity node;
        /**
         * Where the light block that follows the node currently stands, or null.
         */
        BlockPos glow;
        long looseAt;
        long escapeAt;
        long overAt;
        /**
         * The closing's cells as {key, point × 16, height, slow}, sorted; closed is the index of
         * the next one to fill.
         */
        List<long[]> closeOrder;
        int closed;
        /**
         * Cell key to the closing point at which the cell fills, read by closesAt; empty until the
         * flooding finishes.
         */
        Map<Long, Double> levels = Map.of();
        /**
         * Background computation of the flood's starting cells, begun when the raid starts so
         * escape usually finds it done.
         */
        CompletableFuture<Starts> starts;
        /**
         * The flood in progress, run for a time budget each escape tick; null before the escape
         * and once it is done.
         */
        Flooding flooding;
        /**
         * Background sort that turns a finished flood into closeOrder; order() joins it when
         * needed.
         */
        CompletableFuture<List<long[]>> ordering;
        /**
         * Diagnostics only: the longest single tick of flooding or closing in nanoseconds, and the
         * most blocks sliding or waiting at once.
         */
        long worst;
        int most;
        /**
         * Counts by slide()'s result: [0] slid in or waiting, [1] laid where nobody sees, [2] laid
         * in sight because too many were sliding.
         */
        final int[] laid = new int[3];
        /**
         * Once either the carrier is out or taken, the carrier no longer drives the front;
         * others() paces it by whoever is still behind.
         */
        boolean carrierOut;
        boolean carrierTaken;
        /**
         * Route points of test players added by the ghost command; they keep the lair awake, count
         * as the one behind, and are removed when the front passes them.
         */
        final List<Double> ghosts = new ArrayList<>();
        /**
         * The closing front as a route point; every cell whose point is below it gets filled.
         */
        double front;
        /**
         * Front value last sent to clients; tickLairs resends while this is above zero, so a
         * moving front keeps being told.
         */
        double told;
        /**
         * Blocks players set in the lair, each with the tick it was set, for eat to take during a
         * raid or escape.
         */
        final Map<BlockPos, Long> placed = new HashMap<>();
        /**
         * The grip's fingers, with one crack and one last-strike tick per finger at the same
         * index.
         */
        List<Grip.Finger> fingers;
        Grip.Crack[] cracks;
        long[] struckAt;
        /**
         * Packed crack and crumble state last sent; tickLairs compares it with Grip.pack to resend
         * on change, and -1 forces the first send.
         */
        long gripTold = -1L;
        /**
         * Whether the grip cells have been painted since this Live was made; tick does it once the
         * heart's chunk is loaded.
         */
        boolean gripSet;

        Live(ResourceKey<Level> level, int id) {
            this.level = level;
            this.id = id;
        }

        /**
         * Installs a shape and rebuilds everything derived from it: a knot per sleeper from the
         * seed, the grip's fingers with `more` extra ones, and a fresh crack and zeroed strike
         * time per finger. Since every crack is new, calling this again throws away all progress
         * on the grip.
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
    // A formation in flight, with the chunks it holds open until it lands or is given up.
    private static final class Forming {
        final ServerLevel level;
        final WorldLairData.Lair lair;
        final boolean force;
        final List<ChunkPos> chunks = new ArrayList<>();
        /**
         * Carving order: wall cells first (indices below walls), then the shape's air sorted by
         * zone, written in by plan.
         */
        long[] cells;
        int[] zones;
        /**
         * Cells from seal onward are site-checked and, below walls, get the wall treatment in
         * seal(); at is the next cell to carve; waited counts ticks spent waiting for chunks.
         */
        int seal, walls, at, waited;
        int carved;                       // blocks laid down so far
        int ticks;                        // ticks it was in flight for
        long nanos, worst;                // total and longest single tick, in ns -- logged on landing
        Forming(ServerLevel level, WorldLairData.Lair lair, boolean force) {
            this.level = level; this.lair = lair; this.force = force;
        }
    }

    /** The lairs still being carved. */
    private static final List<Forming> FORMING = new ArrayList<>();
    /** Chunks held while formations are in flight. */
    private static final TicketType<ChunkPos> HOLD = TicketType.create("tremor_lair",
            Comparator.comparingLong(ChunkPos::toLong));
    /** The live lairs of each dimension, by id. */
    /** The running lairs, by dimension and lair id. */
    /** The lairs awake in each dimension, by id. */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();
    /**
     * Per player, the game tick of their next chance roll in look; a player seen for the first
     * time gets one full interval before their first roll.
     */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();
    /**
     * Length of the outline array: six bounds, three heart coordinates and the middle column's x
     * and z.
     */
    static final int OUTLINE = 11;
    /** Most open cells where the lair's rock would be before a site counts as cut by a cave. */
    static final int OPEN_MOST = 450;

    private WorldLairs() {}

    /**
     * Hooks every handler onto the game bus. The HIGHEST pre-tick and LOWEST post-tick listeners
     * bracket the whole server tick to time it for the cost command. A level unloading drops its
     * waiting blocks, so no entry keeps pointing at an unloaded level. Placements are read at
     * LOWEST priority, after the other listeners.
     */
    public static void register(IEventBus game) {
        game.addListener(WorldLairs::onServerTick);
        game.addListener(EventPriority.HIGHEST, ServerTickEvent.Pre.class, event -> tickBegan = System.nanoTime());
        game.addListener(EventPriority.LOWEST, ServerTickEvent.Post.class, event -> {
            long took = System.nanoTime() - tickBegan;
            tickSum += took;
            tickMost = Math.max(tickMost, took);
            ticksCounted++;
        });
        game.addListener(WorldLairs::onServerStopped);
        game.addListener((LevelEvent.Unload event) -> WAITING.removeIf(w -> w.level() == event.getLevel()));
        game.addListener(WorldLairs::onRightClickBlock);
        game.addListener(WorldLairs::onLeftClickBlock);
        game.addListener(WorldLairs::onLoggedOut);
        game.addListener(WorldLairs::onDrops);
        LairMend.register(game);
        game.addListener(EventPriority.LOWEST, BlockEvent.EntityPlaceEvent.class, WorldLairs::onPlaced);
    }

    /**
     * Every right click on a heart block is cancelled with SUCCESS on both sides, so nothing else
     * uses the click; only the server's main-hand click goes on to touch, which may start a raid.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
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

    /**
     * Only the START action counts, so holding the button down strikes once per click. A heart is
     * touched as with a right click. A grip block or any cell of a live finger is first offered to
     * strike and, when it was not a ready crack point, to crumbleAt; the click is cancelled either
     * way, so grip cells never break the usual way.
     */
    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                && event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player) {
            BlockState state = level.getBlockState(event.getPos());
            if (state.is(TremorBlocks.LAIR_HEART.get())) {
                touch(level, event.getPos(), player);
            } else if (state.is(TremorBlocks.LAIR_GRIP.get()) || gripCell(level, event.getPos())) {
                // canInteractWithBlock with a 1.0 margin keeps out players striking from beyond
                // their reach.
                if (player.canInteractWithBlock(event.getPos(), 1.0) && !strike(level, event.getPos(), player)) {
                    crumbleAt(level, event.getPos(), player);
                }
                event.setCanceled(true);
            }
        }
    }

    /**
     * Prefers the Live phase when the lair is awake: during CLOSING the saved spent flag is
     * already set, yet this still answers true until the phase reaches SPENT.
     */
    static boolean alive(ServerLevel level, WorldLairData.Lair lair) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
        return live != null ? live.phase != Phase.SPENT : !lair.spent;
    }

    /**
     * Only a pickaxe counts, and only fingers of awake lairs in the SPENT phase; the first finger
     * cell found at pos is crumbled and the search stops. crumble itself ignores fingers that are
     * not torn or are already crumbled.
     */
    static void crumbleAt(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.PICKAXES)) {
            return;
        }
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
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

    /**
     * Checks every finger cell of every awake lair that has fingers, whatever its phase, so a
     * click costs lairs × fingers × cells comparisons.
     */
    static boolean gripCell(ServerLevel level, BlockPos pos) {
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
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

    /**
     * Returns the lair's shape, building it on this thread if needed: a background build is
     * joined, blocking until it is done, or else a new LairShape is computed from the saved
     * parameters. The outline is derived once, and outlined is set so tickLairs marks the data
     * dirty and it gets saved.
     */
    static LairShape shape(WorldLairData.Lair lair) {
        if (lair.shape == null) {
            lair.shape = lair.building != null ? lair.building.join()
                    : new LairShape(lair.seed, lair.chambers, lair.sleepers, lair.sentries, lair.caches);
            lair.building = null;
            if (lair.outline == null) {
                lair.outline = outline(lair.shape);
                lair.outlined = true;
            }
        }
        return lair.shape;
    }

    /**
     * True when the shape can be had without blocking: it is held already, or its background build
     * has finished.
     */
    static boolean shaped(WorldLairData.Lair lair) {
        return lair.shape != null || lair.building != null && lair.building.isDone();
    }

    /** Starts building the lair's shape in the background if it is not there yet. */
    static void prepare(WorldLairData.Lair lair) {
        // The parameters are copied into locals so the background task reads none of the lair's
        // fields while the server thread may change them.
        if (lair.shape == null && lair.building == null) {
            long seed = lair.seed;
            int chambers = lair.chambers;
            int sleepers = lair.sleepers;
            int sentries = lair.sentries;
            int caches = lair.caches;
            lair.building = CompletableFuture.supplyAsync(() -> new LairShape(seed, chambers, sleepers, sentries,
                    caches), Util.backgroundExecutor());
        }
    }

    /**
     * Drops the shape to free memory. A finished build goes through shape() first so its outline
     * is derived and kept; an unfinished build is dropped and its result never used. The lair's
     * socket is cleared with it.
     */
    static void release(WorldLairData.Lair lair) {
        if (lair.building != null && lair.building.isDone()) {
            shape(lair);
        }
        lair.shape = null;
        lair.building = null;
        lair.socket = null;
    }

    /** Bounds, heart cell and middle column of a shape, relative to the lair origin. */
    static int[] outline(LairShape shape) {
        // Layout: indices 0–2 are the minimum corner, 3–5 the maximum, 6–8 the heart block, 9–10
        // the middle column's x and z; heart(), middle(), about() and loaded() read these slots.
        return new int[]{shape.min[0], shape.min[1], shape.min[2], shape.max[0], shape.max[1], shape.max[2],
                shape.heartAt[0], shape.heartAt[1], shape.heartAt[2], shape.heart.x, shape.heart.z};
    }

    /**
     * Never blocks: with no outline yet, it takes one from a finished build or starts a build, and
     * returns null until a later call finds the build done.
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
     * Blocking counterpart of outline(lair): builds the shape on this thread if needed, so the
     * outline is never null afterwards.
     */
    static int[] outlineNow(WorldLairData.Lair lair) {
        if (lair.outline == null) {
            shape(lair);
        }
        return lair.outline;
    }

    /**
     * Turns lair-relative cell coordinates into a world position by offsetting them from the mouth
     * at lair.x, lair.y, lair.z.
     */
    static BlockPos at(WorldLairData.Lair lair, int x, int y, int z) {
        return new BlockPos(lair.x + x, lair.y + y, lair.z + z);
    }

    /**
     * The heart block from outline slots 6–8, relative to the mouth.
     */
    static BlockPos heart(WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        return at(lair, o[6], o[7], o[8]);
    }

    /**
     * World x and z at the centre of the middle column; +0.5 reaches the block's centre.
     */
    static double[] middle(WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        return new double[]{lair.x + o[9] + 0.5, lair.z + o[10] + 0.5};
    }

    /**
     * Converts a world point into lair-relative coordinates for the shape's route lookup;
     * Integer.MIN_VALUE comes back for a point outside the shape within reach, and callers read it
     * as "not in the lair".
     */
    static int level(WorldLairData.Lair lair, LairShape shape, double x, double y, double z, double reach) {
        return shape.level(x - lair.x, y - lair.y, z - lair.z, reach);
    }

    /**
     * Compares squared distances, avoiding a root; looks only at distance, so spectators and
     * creative players count too.
     */
    static boolean playerWithin(ServerLevel level, double x, double y, double z, double reach) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= reach * reach) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests only x and z against the outline box widened by reach; the +1 covers the far block's
     * width. With o[0] = -20 and reach 64, x qualifies from lair.x - 84. Returns false while the
     * outline is still unknown, and outline() queues its build meanwhile.
     */
    static boolean about(WorldLairData.Lair lair, double x, double z, double reach) {
        int[] o = outline(lair);
        return o != null && x >= lair.x + o[0] - reach && x <= lair.x + o[3] + 1 + reach && z >= lair.z + o[2] - reach
                && z <= lair.z + o[5] + 1 + reach;
    }

    /** Whether a block is natural ground a lair may be carved through. */
    static boolean natural(BlockState state) {
        // Block entities and any fluid rule a block out first, so even a waterlogged block of a
        // natural kind is not natural here.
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

    /**
     * Rolls up to TRIES more shapes, adding 1 to the seed each time, until one is passable: seed
     * 100 failing and 101 passing stores 101. The lowest cell must sit at least 6 above the bottom
     * of the world and the mouth more than 5 below its top. A lair that fits is saved, marked
     * natural unless forced, and begins carving; null means nothing fit.
     */
    static WorldLairData.Lair make(ServerLevel level, int x, int y, int z, long seed, boolean force) {
        WorldLairConfig config = TremorConfig.COMMON.worldLair;
        int chambers = config.chambers.get();
        int sleepers = config.sleepers.get();
        int sentries = config.sentries.get();
        int caches = config.caches.get();
        LairShape shape = new LairShape(seed, chambers, sleepers, sentries, caches);
        for (int t = 0; t < TRIES && !shape.passable(); t++) {
            seed++;
            shape = new LairShape(seed, chambers, sleepers, sentries, caches);
        }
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
        // Holds every chunk under the shape plus a 2-block margin; >> 4 turns block coordinates
        // into chunk ones, flooring negatives, so x from -3 to 20 covers chunks -1 to 1.
        for (int cx = lair.x + shape.min[0] - 2 >> 4; cx <= lair.x + shape.max[0] + 2 >> 4; cx++) {
            for (int cz = lair.z + shape.min[2] - 2 >> 4; cz <= lair.z + shape.max[2] + 2 >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                f.chunks.add(chunk);
                level.getChunkSource().addRegionTicket(HOLD, chunk, 2, chunk);
            }
        }
        FORMING.add(f);
        Tremor.LOGGER.info("World lair #{} begun at {} {} {} (seed {}, {} caves, {} across, way {} blocks, {} chunks)",
                lair.id, lair.x, lair.y, lair.z, lair.seed, shape.chambers.size(),
                Math.max(shape.max[0] - shape.min[0], shape.max[2] - shape.min[2]),
                shape.route.size(), f.chunks.size());
    }

    /**
     * Advances every formation once per tick. Until it is planned, a formation waits for all its
     * chunks to be loaded and is given up after CARVE_WAIT ticks of waiting; on the first tick
     * they are all in, plan lays out and checks the site. Carving then runs until CARVE_BLOCKS
     * cells or CARVE_NANOS have passed, and a formation whose last cell is carved is finished and
     * leaves the list.
     */
    private static void forming() {
        FORMING.removeIf(f -> {
            // A formation that waits returns at the first missing chunk, so each tick adds at most
            // one to waited.
            if (f.cells == null) {
                for (ChunkPos chunk : f.chunks) {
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
                // at only moves forward, so a cell skipped because it was not carvable is never
                // tried again.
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
        // Copied so the tail of the carve order can be rewritten below without changing LairCells'
        // own arrays.
        f.cells = Arrays.copyOf(cells.cells, cells.cells.length);
        f.zones = Arrays.copyOf(cells.zones, cells.zones.length);
        f.seal = cells.seal;
        f.walls = cells.walls;
        // air cells go after the walls, ordered by zone
        List<Map.Entry<Long, Integer>> air = new ArrayList<>(shape.air.entrySet());
        air.sort(Map.Entry.comparingByValue());
        // From index walls onward the cells are rewritten with the shape's air keys in zone order:
        // every zone-0 cell, then zone 1, and so on.
        for (int i = 0; i < air.size(); i++) {
            f.cells[f.walls + i] = air.get(i).getKey();
            f.zones[f.walls + i] = air.get(i).getValue();
        }
        // Forced lairs skip every site check below and are carved wherever they fall.
        if (f.force) {
            return null;
        }
        int wet = 0;
        int open = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < f.cells.length; i++) {
            int[] c = LairShape.cell(f.cells[i]);
            pos.set(f.lair.x + c[0], f.lair.y + c[1], f.lair.z + c[2]);
            // Any cell outside the build height or the world border rules the whole site out.
            if (f.level.isOutsideBuildHeight(pos) || !f.level.getWorldBorder().isWithinBounds(pos)) {
                return "it would reach out of the world";
            }
            BlockState state = f.level.getBlockState(pos);
            // Counts air among wall cells below the mouth's level; a large count means a natural
            // cave or ravine runs where the lair's rock should be.
            if (i < f.walls && c[1] < 0 && state.isAir()) {
                open++;
            }
            // Only cells from seal onward must be dry and natural: a fluid within 7 blocks of the
            // mouth's level fails at once, deeper wet cells are only counted, and anything built
            // or unbreakable fails with its block id.
            if (i >= f.seal) {
                if (!state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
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
        // Fails when more than one cell in forty is wet: with 8,000 cells, 201 wet ones fail and
        // 200 pass.
        return wet > f.cells.length / 40 ? "too much water in the ground there" : null;
    }

    /**
     * Carves one cell, leaving it alone when it is not carvable. Air cells, from walls onward,
     * become cave air below the mouth's level and plain air above it, counted only when something
     * really changed; wall cells take what seal() picks, or stay as they are when it returns null.
     */
    private static void carve(Forming f, int i) {
        int[] c = LairShape.cell(f.cells[i]);
        BlockPos pos = at(f.lair, c[0], c[1], c[2]);
        BlockState was = f.level.getBlockState(pos);
        if (!carvable(f.level, pos, was)) {
            return;
        }
        if (i >= f.walls) {
            if (!was.isAir()) {
                f.level.setBlock(pos, (c[1] < 0 ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(), FLAGS);
                f.carved++;
            }
            return;
        }
        BlockState now = seal(f.level, pos, was, shape(f.lair), f.lair.seed, c, f.zones[i], i >= f.seal);
        if (now != null) {
            f.level.setBlock(pos, now, FLAGS);
            f.carved++;
        }
    }

    /** While set, walls are not soaked into oiled stone at formation. */
    /** When set, the oil seeps in the caves round a lair are left out. */
    /** Whether oiled stone is kept out of the blocks used to fill a lair's ground back in. */
    public static volatile boolean blots = true;
    /**
     * Nanotime at which the current server tick began, set by the HIGHEST pre-tick listener.
     */
    private static long tickBegan;
    /**
     * Sum and maximum of whole-tick times; cost reports them and sets them back to zero.
     */
    private static long tickSum;
    private static long tickMost;
    private static long lairSum, lairMost;   // time spent in the lair tick: summed, and the worst single tick
    /**
     * Ticks measured since cost last ran; cost divides by at least 1.
     */
    private static int ticksCounted;
    /**
     * Ticks the empty boss bar stays up after a raid ends.
     */
    static final int BAR_AFTER = 60;
    /**
     * A player within 40 blocks horizontally of the middle counts as in the lair whatever their
     * depth.
     */
    static final double LEASH = 40.0;
    /**
     * Ticks a sleeper must rest after stirring before hearing, digging or stepping can stir it
     * again.
     */
    static final int STIR_AGAIN = 120;
    static final int ASLEEP_MINIS = 3;
    static final int ASLEEP_MOST = 8;
    static final double ASLEEP_NEAR = 24.0;
    static final int FEED_MOST = 4096;
    /**
     * runCracks steps only on ticks divisible by this.
     */
    static final int CRACK_RUNS = 4;
    /**
     * Light blocks at or below this level in a finger's cells count as the grip's own in show(),
     * so brighter lights put there by anyone else are left alone.
     */
    static final int GRIP_LIGHT = 6;
    /**
     * The closing moves at CLOSE_SPEED until its front passes shape.descent, then at CLIMB_SPEED;
     * both go to Closing.step.
     */
    static final double CLOSE_SPEED = 0.23;
    static final double CLIMB_SPEED = 0.19;
    /**
     * Most cells close() fills in one tick once the front is past the foot; 84 are allowed before
     * that.
     */
    static final int CLOSE_CELLS = 28;
    static final double SLIDE_SEEN = 64.0;
    static final double SLIDE_NEAR = 6.0;

    /**
     * With blots set, as it is by default, fill blocks copy the ground round them; with it
     * cleared, they are oiled stone.
     */
    static BlockState sealing(LevelReader level, BlockPos pos) {
        return blots ? ground(level, pos) : TremorBlocks.OILED_STONE.get().defaultBlockState();
    }

    // ---------- gradual formation ----------

    /**
     * The block a cell gets at formation, or {@code null} to leave what is there. Only natural
     * ground, fluids, air and loose plants are touched; whatever a person built holds its ground.
     */
    static BlockState seal(LevelReader level, BlockPos pos, BlockState was, LairShape shape, long seed, int[] c,
            int zone, boolean wall) {
        // wet, loose and falling describe the block now in the cell; under means the cell lies
        // below the mouth's level.
        boolean wet = !was.getFluidState().isEmpty();
        boolean loose = !wet && !was.isCollisionShapeFullBlock(level, pos);
        boolean falling = was.getBlock() instanceof FallingBlock;
        boolean under = c[1] < 0;
        BlockState oiled = TremorBlocks.OILED_STONE.get().defaultBlockState();
        // Anything that is not fluid, air or natural ground is left alone, except a loose,
        // non-full plant, which may be replaced.
        if (!wet && !was.isAir() && !natural(was) && (!loose || !plant(was))) {
            return null;
        }
        // Cells before seal only get their underground fluid or loose blocks filled with ground;
        // everything else in them stays.
        if (!wall) {
            return under && (wet || loose) ? ground(level, pos) : null;
        }
        // floor means the cell right above is the lair's air, so this wall cell is the floor under
        // it.
        boolean floor = shape.air(c[0], c[1] + 1, c[2]);
        // Dry solid blocks, and loose ones that are above the mouth's level or not under the air,
        // are kept apart from soaking. Wet or falling blocks, and loose blocks forming an
        // underground floor, become the sealing block, so nothing loose or liquid is left to fall
        // or flow into the air.
        if (!wet && !falling && (!under || !loose || !floor)) {
            // Soaking needs blots cleared and the block not already oiled stone; LairOil then
            // decides per cell from the seed and zone.
            boolean soaked = !blots && !was.is(TremorBlocks.OILED_STONE.get())
                    && oiled(shape, seed, c[0], c[1], c[2], zone, floor);
            // An underground loose block that reaches here is not a floor: it becomes oiled stone
            // if soaked, else ground matching its neighbours.
            if (under && loose) {
                return soaked ? oiled : ground(level, pos);
            }
            // A solid block changes only when soaked; a loose block above the mouth's level stays
            // as it is.
            return soaked && !loose ? oiled : null;
        }
        return sealing(level, pos);
    }

    /**
     * Bushes and the dripleaf and spore blossom blocks count as plants that formation may replace.
     */
    private static boolean plant(BlockState state) {
        return state.getBlock() instanceof BushBlock || state.is(Blocks.BIG_DRIPLEAF)
                || state.is(Blocks.BIG_DRIPLEAF_STEM) || state.is(Blocks.SPORE_BLOSSOM);
    }

    /** The ground a filled cell takes after: a neighbouring stone, dirt, or plain stone by depth. */
    static BlockState ground(LevelReader level, BlockPos pos) {
        // Direction.values() order decides which neighbour wins, starting with the block below.
        // The first base-stone neighbour is copied exactly, such as granite; a full dirt-tagged
        // neighbour gives plain dirt; with neither, the cell gets deepslate below y 0 and stone at
        // or above it.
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

    /**
     * Thin pass-through, so seal() and the tests share one soaking rule in LairOil.
     */
    static boolean oiled(LairShape shape, long seed, int x, int y, int z, int zone, boolean floor) {
        return LairOil.oiled(shape, seed, x, y, z, zone, floor);
    }

    /** A hash of the cell mapped onto [0, 1). */
    private static double unit(long seed, int x, int y, int z) {
        // The unsigned shift keeps the top 53 bits of the hash, so the same seed and cell always
        // give the same value in [0, 1).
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
        // c's bits pick the corner (bit 0 for x, bit 1 for y, bit 2 for z). Each corner's value is
        // weighted by the eased distance to the opposite corner, the eight weights sum to 1, and
        // the seed is salted so the noise differs from plain unit values.
        for (int c = 0; c < 8; c++) {
            int dx = c & 1;
            int dy = c >> 1 & 1;
            int dz = c >> 2;
            sum += unit(seed ^ 0x51edL, x0 + dx, y0 + dy, z0 + dz) * (dx == 0 ? 1.0 - fx : fx)
                    * (dy == 0 ? 1.0 - fy : fy) * (dz == 0 ? 1.0 - fz : fz);
        }
        return sum;
    }

    // smoothstep
    private static double ease(double t) {
        // t = 0.5 gives 0.5 and t = 0.25 gives 0.15625; the slope is zero at 0 and 1, so the blend
        // has no creases along lattice lines.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Runs once the last cell is carved. Socket and heart, caches and signs all draw from one
     * Random seeded from the lair's seed, so the same lair is dressed the same way and changing
     * the order of these calls changes what each one draws. The chunks are then let go, and the
     * lair is marked formed and saved.
     */
    private static void finish(Forming f) {
        ServerLevel level = f.level;
        WorldLairData.Lair lair = f.lair;
        LairShape shape = shape(lair);
        Random random = new Random(SeedMix.of(lair.seed, 51838L));
        socket(level, lair, shape, random);
        caches(level, lair, shape, random);
        signs(level, lair, shape, random);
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
        // The first two socket cells are always vein; later ones are vein one time in three, else
        // sealing ground. The draw happens before the Grip.socket membership check, so the random
        // sequence does not depend on which cells get a block.
        for (int i = 0; i < shape.socket.size(); i++) {
            int[] s = shape.socket.get(i);
            boolean fleshy = i < 2 || random.nextInt(3) == 0;
            if (blocks.contains(LairShape.key(s[0], s[1], s[2]))) {
                BlockPos pos = at(lair, s[0], s[1], s[2]);
                level.setBlock(pos, fleshy ? flesh : sealing(level, pos), 18);
            }
        }
        // The heart goes in last, after its socket, with flag 2 only.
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
            // A cache needs air with a sturdy top face under it; a spot without one is skipped and
            // not counted as laid.
            if (level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos by = pos.offset(dx, 0, dz);
                        // Each of the eight neighbours that is air on a sturdy floor gets rubble
                        // 60% of the time, and such rubble gets a second block on top 30% of the
                        // time.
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
                // Loot is rolled with a seed mixed from the lair's seed and the cache index, so
                // each cache's contents repeat for the same lair.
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
        // Out of 20: 3 tuff (15%), 5 cobbled deepslate (25%), 12 gravel (60%).
        int roll = random.nextInt(20);
        return (roll < 3 ? Blocks.TUFF : roll < 8 ? Blocks.COBBLED_DEEPSLATE : Blocks.GRAVEL).defaultBlockState();
    }

    /**
     * Gives up on a lair that cannot be carved: frees its chunks and removes it from the saved
     * list, so tickLairs will not begin it again.
     */
    private static void drop(Forming f, String why) {
        letGo(f);
        WorldLairData data = WorldLairData.get(f.level);
        // Removal from the list is what stops the retry; an unformed lair still in the list and
        // missing from FORMING would be begun again by tickLairs.
        data.lairs().remove(f.lair);
        data.setDirty();
        Tremor.LOGGER.info("World lair #{} at {} {} {} is given up: {}",
                f.lair.id, f.lair.x, f.lair.y, f.lair.z, why);
        status(f.level, "worldlair: GIVEN UP");
    }

    /** Releases the chunks a formation is holding. */
    private static void letGo(Forming f) {
        for (ChunkPos pos : f.chunks) {
            f.level.getChunkSource().removeRegionTicket(HOLD, pos, 2, pos);
        }
        f.chunks.clear();
    }

    /** Whether formation may overwrite this block: breakable, no block entity, and none of ours but oiled stone. */
    private static boolean carvable(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getDestroySpeed(level, pos) >= 0.0F && !state.hasBlockEntity()
                && (state.is(TremorBlocks.OILED_STONE.get())
                || !"tremor".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()));
    }

    /** Tries spots 48 to 96 blocks around the player and makes a lair at the first that suits. */
    static WorldLairData.Lair placeNear(ServerLevel level, ServerPlayer player, boolean force) {
        // Uses its own Random, seeded once from the level's, for every draw of the search.
        Random random = new Random(level.random.nextLong());
        WorldLairData data = WorldLairData.get(level);
        int spacing = TremorConfig.COMMON.worldLair.spacing.get();
        // 64 tries when forced, 8 otherwise; a forced placement also ignores the spacing to other
        // lairs.
        for (int i = 0; i < (force ? 64 : 8); i++) {
            double a = random.nextDouble() * 2.0 * Math.PI;
            double d = NEAR_LEAST + random.nextDouble() * (NEAR_MOST - NEAR_LEAST);
            int x = (int) Math.floor(player.getX() + d * Math.cos(a));
            int z = (int) Math.floor(player.getZ() + d * Math.sin(a));
            // Only spots in loaded chunks are tried, so the search never loads terrain.
            if (level.hasChunk(x >> 4, z >> 4)
                    && (!data.lairs().stream().anyMatch(l -> l.distance(x, z) < spacing) || force)) {
                // The heightmap gives the first free block above the surface, so top is the
                // surface block itself; it must be dry natural ground, not log, leaves or air,
                // with no fluid above it.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos top = new BlockPos(x, y - 1, z);
                BlockState ground = level.getBlockState(top);
                if (level.getFluidState(top).isEmpty() && level.getFluidState(top.above()).isEmpty() && natural(ground)
                        && !ground.is(BlockTags.LOGS) && !ground.is(BlockTags.LEAVES) && !ground.isAir()) {
                    WorldLairData.Lair lair = make(level, x, y, z, random.nextLong(), force);
                    if (lair != null) {
                        return lair;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Times the lair work apart from the whole tick, for the cost command.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        long t0 = System.nanoTime();
        tickLairs(event);
        long took = System.nanoTime() - t0;
        lairSum += took;
        lairMost = Math.max(lairMost, took);
    }

    /**
     * The whole lair tick across the server, run after each server tick. It steps slides and
     * formations, pays out claims, cleanses and rolls new lairs, then for each level wakes, ticks,
     * sleeps or revives every saved lair depending on who is near.
     */
    private static void tickLairs(ServerTickEvent.Post event) {
        // Slides and formations are global lists, so they step once per server tick before any
        // level.
        slides();
        forming();
        // Claims are checked once a second across the whole server.
        if (event.getServer().getTickCount() % 20 == 0) {
            reward(event.getServer());
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WorldLairData data = WorldLairData.get(level);
            long now = level.getGameTime();
            // Once a second, a level cleanses tremors and awakenings while any lair there is in
            // its raid phases or a spent lair is still within its cleansed time.
            if (now % 20L == 0L) {
                boolean drying = data.lairs().stream().anyMatch(l -> l.spent && now < l.cleansedUntil);
                boolean raiding = LIVE.getOrDefault(level.dimension(), Map.of()).values()
                        .stream().anyMatch(WorldLairs::raids);
                if (drying || raiding) {
                    cleanse(level);
                }
            }
            // New lairs are only rolled for players in the overworld.
            if (level.dimension() == Level.OVERWORLD && now % 20L == 0L) {
                look(level, data, now);
            }
            if (data.lairs().isEmpty()) {
                continue;
            }
            Map<Integer, Live> lives = LIVE.computeIfAbsent(level.dimension(), k -> new HashMap<>());
            // Loops over a copy, so the loop does not depend on the saved list staying unchanged
            // while it runs.
            for (WorldLairData.Lair lair : List.copyOf(data.lairs())) {
                // An unformed lair with no formation running, as after a restart, starts carving
                // again; natural lairs go through the site checks again, forced ones do not.
                if (!lair.formed) {
                    if (FORMING.stream().noneMatch(f -> f.lair == lair)) {
                        begin(level, lair, !lair.natural);
                    }
                    continue;
                }
                // Skipped until its outline is known; outline() starts a background build
                // meanwhile.
                if (outline(lair) == null) {
                    continue;
                }
                if (lair.outlined) {
                    lair.outlined = false;
                    data.setDirty();
                }
                // near means within ACTIVE, 64 blocks, of the outline; warm means within 96, which
                // starts the shape building early so it is ready when a player comes within 64.
                boolean near = false, warm = false;
                for (ServerPlayer p : level.players()) {
                    near |= about(lair, p.getX(), p.getZ(), ACTIVE);
                    warm |= about(lair, p.getX(), p.getZ(), 96.0D);
                }
                Live live = lives.get(lair.id);
                // Test players keep an awake lair awake even when no real player is near.
                near |= live != null && !live.ghosts.isEmpty();
                if (live == null && (near || warm)) {
                    prepare(lair);
                }
                // A Live is built only once the shape is at hand, so the tick never blocks on a
                // build. Its fingers include those added for failures, its phase follows the saved
                // spent flag, kept reads back the torn fingers, and fluids are dried out of its
                // air.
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
                // No Live and nobody near: a spent lair past its cleansed time is revived if it
                // was lost, checked on the one tick in twenty that matches its id, and only when
                // every chunk of it is loaded.
                if (live == null) {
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
                // Nobody within reach of an awake lair. A lair whose node was loose or carried
                // counts as lost and spent, its nodes swept into the belly; a raid counts as
                // failed. Either way the waiting blocks are set, the entities removed and the Live
                // dropped, so the lair is rebuilt fresh later.
                if (!near) {
                    // Everyone walked off.
                    if (live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE) {
                        lair.spent = true;
                        lair.won = false; lair.wonKnown = true;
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
                // Once a second, a player standing inside the lair's shape fires the lair
                // advancement trigger.
                if (now % 20L == 0L && !lair.spent) {
                    for (ServerPlayer p : level.players()) {
                        if (about(lair, p.getX(), p.getZ(), 2.0D)
                                && level(lair, shape, p.getX(), p.getY(), p.getZ(), 2.0D) != Integer.MIN_VALUE) {
                            TremorTriggers.fire(TremorTriggers.LAIR, p);
                        }
                    }
                }
                // Every 10 ticks the stain withers the ground round the mouth within 9.5 blocks.
                if (now % 10L == 0 && lair.formed && !lair.spent) {
                    if (live.stain == null) {
                        live.stain = new LairStain(lair.x + 0.5D, lair.z + 0.5D, lair.seed);
                    }
                    Lairs.wither(level, lair.x + 0.5D, lair.y, lair.z + 0.5D, 9.5D, live.stain);
                }
                // tell goes out on the lair's staggered tick, while a front was last told or is
                // moving, or when the packed grip state differs from what was last told.
                if (now % STAIN_EVERY == lair.id % STAIN_EVERY || live.told > 0 || front(live, now) > 0.0 || Grip.pack(live.cracks, lair.crumbled) != live.gripTold) {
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
            // A player seen for the first time gets their first roll one interval later; the
            // interval is checkMinutes × 1200 ticks, so 30 minutes is 36,000 ticks.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    id -> now + (long) (config.checkMinutes.get() * 1200.0));
            // Spectators are not rolled for and their timer is not advanced until they are due and
            // not spectating.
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
        // The grip is painted once, as soon as the heart's block is loaded, so show never writes
        // into unloaded chunks.
        if (!live.gripSet && level.isLoaded(heart(lair))) {
            for (int finger = 0; finger < live.fingers.size(); finger++) {
                show(level, lair, live, finger);
            }
            live.gripSet = true;
        }
        // A spent lair's torn claws crumble when the floor under them goes.
        if (live.phase == Phase.SPENT && live.gripSet) {
            undermined(level, lair, live);
        }
        runCracks(level, lair, live, now);
        veinStep(level, lair, live, now);
        switch (live.phase) {
            case ASLEEP: {
                sleepers(level, lair, live);
                live.minis.removeIf(Entity::isRemoved);
                // While asleep the heart beats at the stage-0 rhythm, and any stage left over from
                // a raid is told as 0.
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
                // A difficulty change to peaceful ends a running raid as a failure.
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
            // Players who left the party come off the bar and current members are added. Progress
            // drops by one share per broken finger: 2 of 5 gone gives 0.6.
            for (ServerPlayer p : List.copyOf(live.bar.getPlayers())) {
                if (!in.contains(p)) {
                    live.bar.removePlayer(p);
                }
            }
            in.forEach(live.bar::addPlayer);
            live.bar.setProgress(1.0F - (float) broken(live) / Math.max(1, live.cracks.length));
            live.barUntil = now + BAR_AFTER;
        } else if (live.bar != null) {
            live.bar.setProgress(0.0F);
            if (now >= live.barUntil) {
                live.bar.removeAllPlayers();
                live.bar = null;
            }
        }
    }

    /** The blocks the closing has sliding. */
    /** The block displays sliding into place. */
    private static final List<Slide> SLIDES = new ArrayList<>();

    /**
     * Per player: the earliest tick the web may stir a sleeper again, and the last texel stood
     * on, so standing still is read only once.
     */
    private static final Map<UUID, long[]> STEPS = new HashMap<>();

    /** The fake players made by command, by name. */
    static final Map<String, ServerPlayer> STAND_INS = new HashMap<>();

    /** Spawns the heart's sleepers when a player comes near the heart and none are left, and each sentry
     *  when a player comes near its spot; despawns them again once nobody is near. */
    private static void sleepers(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // The last chamber is the heart's cave; a sleeper whose s[3] names it belongs to the
        // heart, and any other entry is a sentry.
        LairShape shape = live.shape;
        int heart = shape.chambers.size() - 1;
        double[] mid = middle(lair);
        live.sleepers.removeIf(sleeper -> sleeper.isRemoved());
        live.sentries.values().removeIf(sentry -> sentry.isRemoved());

        // the heart's sleepers come all at once, and only when none of them are left
        boolean round = live.sleepers.isEmpty()
                && playerWithin(level, mid[0], lair.y + shape.heart.y, mid[1], SLEEPER_NEAR);

        for (int i = 0; i < shape.sleepers.size(); i++) {
            int[] s = shape.sleepers.get(i);
            double x = lair.x + s[0] + 0.5;
            double y = lair.y + s[1];
            double z = lair.z + s[2] + 0.5;

            // Heart sleepers spawn all together when round is set; a sentry spawns on its own when
            // it is missing from the map and a player is within SLEEPER_NEAR of its spot.
            if (s[3] == heart ? round
                    : !live.sentries.containsKey(i) && playerWithin(level, x, y, z, SLEEPER_NEAR)) {
                SleeperEntity sleeper = LairEntities.SLEEPER.get().create(level);
                if (sleeper == null) {
                    // A failed create abandons the whole pass; the next tick tries again.
                    return;
                }

                sleeper.lair = lair.id;
                sleeper.index = i;
                sleeper.homeX = x;
                sleeper.homeY = y;
                sleeper.homeZ = z;
                sleeper.moveTo(x, y, z);
                level.addFreshEntity(sleeper);
                if (s[3] == heart) {
                    live.sleepers.add(sleeper);
                } else {
                    live.sentries.put(i, sleeper);
                }
            }
        }

        // a sentry with nobody near its spot goes
        live.sentries.values().removeIf(sentry -> {
            if (playerWithin(level, sentry.homeX, sentry.homeY, sentry.homeZ, SLEEPER_FAR))
                return false;

            sentry.discard();
            return true;
        });

        // The heart's sleepers go together once nobody is within SLEEPER_FAR of the heart.
        if (!live.sleepers.isEmpty() && !playerWithin(level, mid[0], lair.y + shape.heart.y, mid[1], SLEEPER_FAR)) {
            live.sleepers.forEach(sleeper -> sleeper.discard());
            live.sleepers.clear();
        }
    }

    /**
     * One heartbeat: during a raid a thump louder and higher with the stage, otherwise a warden's heartbeat;
     * the socket's veins pulse and oiled-stone dust puffs up at the heart.
     */
    static void beat(ServerLevel level, WorldLairData.Lair lair, Live live, int stage, boolean raid) {
        BlockPos heart = heart(lair);
        if (!level.getBlockState(heart).is(TremorBlocks.LAIR_HEART.get())) {
            return; // the heart is gone
        }

        if (raid) {
            // Volume and pitch grow with the stage: stage 2 gives volume 1.9 and pitch 0.65.
            level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE,
                    1.2f + 0.35f * stage, 0.55f + 0.05f * stage);
        } else {
            level.playSound(null, heart, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.8f, 0.55f);
        }

        // Every socket cell is pulsed, whether or not it holds a vein block.
        for (int[] cell : live.shape.socket) {
            LairVeinBlock.pulse(level, at(lair, cell[0], cell[1], cell[2]));
        }
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, TremorBlocks.OILED_STONE.get().defaultBlockState()),
                heart.getX() + 0.5, heart.getY() + 0.05, heart.getZ() + 0.5,
                raid ? 6 : 2, 0.9, 0.05, 0.9, 0.05);
    }

    /**
     * Sends the lair's stain and its heart's state to every player near it, remembering the front and grip
     * that were told.
     */
    static void tell(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        live.told = front(live, now);
        live.gripTold = Grip.pack(live.cracks, lair.crumbled);

        // The stain: full while the lair lives; once spent, it shrinks away over 100 ticks from when the
        // lair was over, or is not shown at all if it has no such time.
        float r0 = lair.spent ? (live.overAt > 0L ? STAIN : 0.0f) : STAIN;
        float r1 = lair.spent ? 0.0f : STAIN;
        long t0 = lair.spent && live.overAt > 0L ? live.overAt : now - 1L;
        long t1 = lair.spent && live.overAt > 0L ? live.overAt + 100L : now;
        // Lair payload ids are negative, -1,000,000 minus the lair id, so lair 3 sends -1,000,003;
        // clear sends the same id to drop it on clients.
        int id = -1_000_000 - lair.id;
        TremorLairPayload stain = new TremorLairPayload(TremorLairPayload.STATE, id,
                lair.x + 0.5, lair.y - 1, lair.z + 0.5, lair.seed, r0, t0, r1, t1, 0, 0.0f,
                TremorLairPayload.WORLD);

        // The heart: its stage and beat are only sent while the heart block still stands.
        boolean beats = level.getBlockState(heart(lair)).is(TremorBlocks.LAIR_HEART.get());
        TremorLairPayload heart = TremorLairPayload.heart(id, lair.x, lair.y, lair.z, lair.seed,
                lair.chambers, lair.sleepers, lair.sentries, lair.caches, beats ? live.stage : -1,
                live.nextBeat, beats ? TrapRules.beatTicks(live.stage) : 0, (float) live.told, live.gripTold,
                RaidRules.moreFingers(lair.failed), lair.spent && lair.won ? lair.wonAt : Long.MIN_VALUE);

        // The same two payloads go to every player within STAIN_TRACK of the outline.
        for (ServerPlayer player : level.players()) {
            if (about(lair, player.getX(), player.getZ(), STAIN_TRACK)) {
                PacketDistributor.sendToPlayer(player, stain);
                PacketDistributor.sendToPlayer(player, heart);
            }
        }
    }

    /**
     * Removes the boss bar and every entity the Live spawned. The Live itself stays in LIVE unless
     * the caller removes it.
     */
    private static void forget(Live live) {
        if (live.bar != null) {
            live.bar.removeAllPlayers();
            live.bar = null;
        }
        for (SleeperEntity sleeper : live.sleepers) {
            sleeper.discard();
        }
        live.sleepers.clear();
        for (SleeperEntity sleeper : live.sentries.values()) {
            sleeper.discard();
        }
        live.sentries.clear();
        for (MiniTremor mini : live.minis) {
            mini.discard();
        }
        live.minis.clear();
    }

    /**
     * All runtime state is static, so it is emptied when the server stops. The saved lairs rebuild
     * it on the next start, and unformed ones are begun again by tickLairs.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        LIVE.clear();
        NEXT_LOOK.clear();
        STEPS.clear();
        STAND_INS.clear();
        SLIDES.clear();
        WAITING.clear();
        FORMING.clear();
    }

    /** Whether another small one may come up for this player: fewer than three of them within 24 blocks of
     *  the player and fewer than eight in all. */
    private static boolean roomFor(Live live, ServerPlayer player) {
        live.minis.removeIf(mini -> mini.isRemoved());
        // Counts only live minis of this lair near this player; the total cap covers the whole
        // lair.
        long near = live.minis.stream().filter(mini -> mini.distanceToSqr(player) < ASLEEP_NEAR * ASLEEP_NEAR).count();
        return near < ASLEEP_MINIS && live.minis.size() < ASLEEP_MOST;
    }

    /**
     * A player touched the block at {@code pos}. If it is a formed lair's heart and the lair is asleep, its
     * raid starts. Returns whether the block was a formed lair's heart.
     */
    public static boolean touch(ServerLevel level, BlockPos pos, ServerPlayer player) {
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            if (!lair.formed || !heart(lair).equals(pos)) {
                continue;
            }

            Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
            // Only an awake lair that is asleep starts a raid; a heart with no Live yet, or one
            // mid-raid, still counts as touched and the click is consumed.
            if (live != null && live.phase == Phase.ASLEEP && !player.isSpectator()) {
                start(level, lair, live, player, level.getGameTime());
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a raid. The first wave is due RaidRules.LEAD_TICKS from now, the flood's starts are
     * computed in the background, the grip is rebuilt for the failure count and clients are told.
     * Then fluids are dried from the air and natural blocks cleared from it, while anything built
     * there is recorded in placed for eat.
     */
    private static void start(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player, long now) {
        if (TremorSwitch.peaceful(level)) {
            return; // no raids in peaceful
        }

        live.phase = Phase.RAID;
        live.runner = player.getUUID();
        live.start = now;
        live.round = 0;
        live.wave = 1;
        // The wave's clock starts with a lead, so the first small ones do not come the instant the
        // heart is touched.
        live.waveAt = now + RaidRules.LEAD_TICKS;
        live.side = -1;
        live.nextBeat = now;
        live.stage = RaidRules.stage(0);
        LairShape shape = live.shape;
        long seed = lair.seed; // captured for the background task
        // The background task captures only the shape and a copied seed, not the Live.
        live.starts = CompletableFuture.supplyAsync(() -> Starts.of(shape, seed), Util.backgroundExecutor());
        regrip(level, lair, live);
        tell(level, lair, live, now);

        BlockPos heart = heart(lair);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 3.0f, 0.45f);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 2.0f, 0.6f);

        for (SleeperEntity sleeper : live.sleepers) {
            sleeper.stir(now);
        }

        // the world's water and lava out of its air
        int[] dried = dry(level, lair, live.shape);

        // Blocks in its air that the lair did not put there: the world's natural ones are carved away (but
        // not in the socket), anything else is kept as placed. The cache pockets are left alone.
        Set<Long> socket = new HashSet<>();
        live.shape.socket.forEach(cell -> socket.add(LairShape.key(cell[0], cell[1], cell[2])));
        int cleared = 0;
        for (long key : live.shape.air.keySet()) {
            int[] cell = LairShape.cell(key);
            BlockPos pos = at(lair, cell[0], cell[1], cell[2]);
            BlockState state = level.getBlockState(pos);
            // A cell within 2 blocks on every axis of any cache counts as that cache's pocket and
            // is left alone.
            boolean pocket = live.shape.caches.stream().anyMatch(cache -> Math.abs(cache[0] - cell[0]) <= 2
                    && Math.abs(cache[1] - cell[1]) <= 2 && Math.abs(cache[2] - cell[2]) <= 2);
            if (pocket || state.isAir() || !state.getFluidState().isEmpty() || live.placed.containsKey(pos)) {
                continue; // a cache pocket, already air, wet, or already kept as placed
            }

            if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("tremor")
                    && !state.is(TremorBlocks.OILED_STONE.get())) {
                continue; // the mod's own blocks, other than oiled stone
            }

            // A non-natural block is kept and recorded for eating; a natural carvable one outside
            // the socket is cleared to air now.
            if (!natural(state)) {
                live.placed.put(pos, now);
            } else if (!socket.contains(key) && carvable(level, pos, state)) {
                level.setBlock(pos, (cell[1] < 0 ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(), 18);
                cleared++;
            }
        }

        Tremor.LOGGER.info("Lair #{}: {} touched its heart; the raid begins ({} fingers of the grip, a wave each; "
                + "{} things put in it to eat; {} blocks of the world's in its way gone; "
                + "{} cells of its air wet with the world's water or lava dried, {} sources of it gone, "
                + "{} of its walls it poured in by sealed)",
                lair.id, player.getGameProfile().getName(), live.fingers.size(), live.placed.size(), cleared,
                dried[0], dried[1], dried[2]);

        // The starter is added whether or not party already has them.
        List<ServerPlayer> in = party(level, lair, live);
        in.add(player);
        for (ServerPlayer watching : in) {
            TremorTriggers.fire(TremorTriggers.RAID, watching);
        }
        status(level, "worldlair: RAID");
    }

    /**
     * Dries the world's water and lava out of a formed, unspent lair's air, logging what went with the
     * reason given.
     */
    private static void clearAir(ServerLevel level, WorldLairData.Lair lair, Live live, String why) {
        // Only formed, unspent lairs are dried; the log line is written only when some air was
        // wet.
        if (lair.formed && !lair.spent) {
            int[] dried = dry(level, lair, live.shape);
            if (dried[0] > 0) {
                Tremor.LOGGER.info("Lair #{}: {} cells of the world's water or lava gone from its air ({}), {} sources of it gone, {} of its walls it poured in by sealed",
                        lair.id, dried[0], why, dried[1], dried[2]);
            }
        }
    }

    /**
     * Flood-fills the liquid in the lair's air and connected to it, up to 4096 blocks. If the fill ran out
     * before that, all of the liquid goes; otherwise only the liquid in the air goes and the blocks where
     * outside liquid touches it are sealed. Returns the wet cells of the air, the sources removed and the
     * blocks sealed.
     */
    private static int[] dry(ServerLevel level, WorldLairData.Lair lair, LairShape shape) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> wet = new ArrayList<>();
        List<BlockPos> sources = new ArrayList<>();
        List<BlockPos> inlets = new ArrayList<>();
        for (long key : shape.air.keySet()) {
            int[] cell = LairShape.cell(key);
            BlockPos pos = at(lair, cell[0], cell[1], cell[2]);
            // Only loaded cells are read, so drying never loads chunks.
            if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof LiquidBlock) {
                wet.add(pos);
                seen.add(pos);
                open.add(pos);
            }
        }

        // Breadth-first over liquid blocks, stopping once 4,096 positions are seen. Inlets are
        // liquid cells outside the air that touch a cell inside it; outside sources are collected
        // for the count.
        while (!open.isEmpty() && seen.size() < 4096) {
            BlockPos pos = open.poll();
            boolean inside = shape.air.containsKey(LairShape.key(pos.getX() - lair.x, pos.getY() - lair.y, pos.getZ() - lair.z));
            for (Direction side : Direction.values()) {
                BlockPos n = pos.relative(side);
                if (seen.contains(n) || !level.isLoaded(n) || !(level.getBlockState(n).getBlock() instanceof LiquidBlock)) {
                    continue;
                }

                seen.add(n);
                open.add(n);

                if (!shape.air.containsKey(LairShape.key(n.getX() - lair.x, n.getY() - lair.y, n.getZ() - lair.z))) {
                    if (inside) {
                        inlets.add(n); // outside liquid right against the lair's air
                    }
                    if (level.getFluidState(n).isSource()) {
                        sources.add(n);
                    }
                }
            }
        }

        // A body of liquid small enough to fill is removed whole; a larger one is sealed off where it meets
        // the air, and only the air itself is dried.
        boolean few = open.isEmpty();
        // An empty queue means the whole body was found under the cap, so nothing is sealed and
        // every seen cell is removed; otherwise the cap was hit, the inlets are sealed and only
        // the air's own wet cells are cleared.
        for (BlockPos pos : few ? List.<BlockPos>of() : inlets) {
            level.setBlock(pos, sealing(level, pos), 3);
        }
        for (BlockPos pos : few ? seen : wet) {
            // Cells below the mouth's y become cave air, those at or above it plain air.
            level.setBlock(pos, (pos.getY() < lair.y ? Blocks.CAVE_AIR : Blocks.AIR).defaultBlockState(),
                    3);
        }
        return new int[]{wet.size(), few ? sources.size() : 0, few ? 0 : inlets.size()};
    }

    /** The runner, if they are still in the lair. */
    static ServerPlayer runner(ServerLevel level, WorldLairData.Lair lair, Live live) {
        ServerPlayer player = live.runner == null ? null : level.getServer().getPlayerList().getPlayer(live.runner);
        return in(level, lair, live, player) ? player : null;
    }

    /** Whether a player counts as in the lair: alive, in this level, not a spectator, and within 40 blocks
     *  of its middle across, near its shape, or, while it is loose or escaping, inside its wider reach. */
    static boolean in(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player) {
        if (player == null || !player.isAlive() || player.level() != level || player.isSpectator()) {
            return false;
        }
        double[] mid = middle(lair);
        boolean out = live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE;
        // A player 30 blocks from the middle horizontally but 60 below still counts, by the leash
        // alone.
        return Math.hypot(player.getX() - mid[0], player.getZ() - mid[1]) <= LEASH
                || level(lair, live.shape, player.getX(), player.getY(), player.getZ(), 8.0) != Integer.MIN_VALUE
                || out && reach(lair, live.shape, 16.0, 48.0).contains(player.position());
    }

    /** The level's players plus the stand-ins. */
    static List<ServerPlayer> players(ServerLevel level) {
        List<ServerPlayer> all = new ArrayList<>(level.players());
        all.addAll(STAND_INS.values());
        return all;
    }

    /** Who counts as in the lair right now. */
    static List<ServerPlayer> party(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Includes the command-made fake players, which in() checks like real ones, so a dead one
        // drops out.
        List<ServerPlayer> all = players(level);
        all.removeIf(player -> !in(level, lair, live, player));
        return all;
    }

    /** The player in the lair nearest to {@code at}, or null if nobody is in it. */
    static ServerPlayer nearest(ServerLevel level, WorldLairData.Lair lair, Live live, Vec3 at) {
        return party(level, lair, live).stream()
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(at))).orElse(null);
    }

    /**
     * Picks who carries the raid on, by {@link RaidRules#runner} over who is in the lair and how far each is
     * from its heart. If that is somebody other than the runner, they become the runner. Null when nobody is
     * picked.
     */
    static ServerPlayer goesOn(ServerLevel level, WorldLairData.Lair lair, Live live) {
        List<ServerPlayer> all = players(level);
        boolean[] in = new boolean[all.size()];
        double[] toHeart = new double[all.size()];
        int runner = -1;
        Vec3 heart = Vec3.atCenterOf(heart(lair));
        for (int i = 0; i < all.size(); i++) {
            in[i] = in(level, lair, live, all.get(i));
            toHeart[i] = all.get(i).position().distanceTo(heart);
            // runner stays -1 when the current runner is not among this level's players;
            // RaidRules.runner then chooses from the rest.
            if (runner < 0 && all.get(i).getUUID().equals(live.runner)) {
                runner = i;
            }
        }
        int i = RaidRules.runner(runner, in, toHeart);
        // An unchanged runner is returned quietly; only a handover is logged and shown.
        if (i < 0 || i == runner) {
            return i < 0 ? null : all.get(i);
        }
        ServerPlayer next = all.get(i);
        live.runner = next.getUUID();
        Tremor.LOGGER.info("Lair #{}: its player is gone, dead or far; {} goes on with the raid",
                lair.id, next.getGameProfile().getName());
        status(level, "worldlair: RUNNER " + next.getGameProfile().getName());
        return next;
    }

    /** The player a small one goes after: the nearest one in its lair while the lair is raided or escaping. */
    static ServerPlayer prey(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        WorldLairData.Lair lair = live == null ? null : WorldLairs.lair(level, live.id);
        // Small ones only have prey while the raid runs or the node is carried.
        return lair == null || live.phase != Phase.RAID && live.phase != Phase.ESCAPE ? null
                : nearest(level, lair, live, mini.position());
    }

    /** Once a second each small one targets the nearest player in the lair. */
    static void hunt(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        if (now % 20 != 0) {
            return;
        }
        // A mini keeps its old target when nobody is in the lair.
        for (MiniTremor mini : live.minis) {
            ServerPlayer near = nearest(level, lair, live, mini.position());
            if (near != null) {
                mini.target = near.getUUID();
            }
        }
    }

    /**
     * Buries the small ones the closing has reached, retargets the rest, and, when it is time and there is
     * room, brings a new small one up on the route 10 to 14 points ahead of the player, a little off to one
     * side, unless a player stands right there.
     */
    static void ambush(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player, long now) {
        live.minis.removeIf(Entity::isRemoved);

        // a small one behind the front, or inside a solid block in the lair's air, sinks away
        for (MiniTremor mini : live.minis) {
            BlockPos c = mini.blockPosition();
            int at = level(lair, live.shape, mini.getX(), mini.getY(), mini.getZ(), 4.0);
            // A mini is reached when its route point is at or behind the front (MIN_VALUE and -1
            // excluded), or when it stands in the lair's air inside a block with collision, such
            // as one the closing just filled.
            boolean reached = at != Integer.MIN_VALUE && at != -1 && at <= live.front
                    || live.shape.air(c.getX() - lair.x, c.getY() - lair.y, c.getZ() - lair.z)
                            && !level.getBlockState(c).getCollisionShape(level, c).isEmpty();
            // Only minis whose state is 0 are sunk.
            if (reached && mini.state() == 0) {
                mini.sinkAway();
                Tremor.LOGGER.info("Lair #{}: the closing buries a small one on the way at point {}",
                        lair.id, at);
            }
        }

        hunt(level, lair, live, now);

        // how many are in the lair sets the cap and the gap between ambushes
        int players = party(level, lair, live).size();

        LairShape shape = live.shape;
        // The player's route point, with -1 while they are in the heart's cave.
        int at = shape.chased(player.getX() - lair.x, player.getY() - lair.y, player.getZ() - lair.z, 6.0);
        int ahead = at + RaidRules.AMBUSH_AHEAD + level.random.nextInt(RaidRules.AMBUSH_SPREAD + 1);
        // No ambush while the cooldown runs, while the party's cap is reached, in the heart's cave
        // or before the foot, too near the route's end, or where the spot already lies behind the
        // front.
        if (now < live.ambushAt
                || live.minis.size() >= RaidRules.ambushMost(players)
                || at == -1 || at < shape.foot
                || ahead >= shape.route.size() - RaidRules.AMBUSH_CLEAR
                || ahead <= live.front) {
            return;
        }

        double[] p = shape.route.get(ahead);
        double[] q = shape.route.get(ahead + 1);
        double dx = q[0] - p[0];
        double dz = q[2] - p[2];
        double d = Math.max(0.001, Math.hypot(dx, dz));
        // Offset sideways by up to 1.5 blocks along (-dz, dx)/d, the left-hand normal of the
        // route's step from p to q; a negative side moves it to the right.
        double side = (level.random.nextDouble() * 2.0 - 1.0) * 1.5;
        double x = lair.x + p[0] + 0.5 - dz / d * side;
        double z = lair.z + p[2] + 0.5 + dx / d * side;
        Double y = MiniTremor.floor(level, x, lair.y + Math.round(p[1]), z);
        if (y == null) { // no floor off to the side: try the route point itself
            x = lair.x + p[0] + 0.5;
            z = lair.z + p[2] + 0.5;
            y = MiniTremor.floor(level, x, lair.y + Math.round(p[1]), z);
        }

        ServerPlayer prey = y == null ? null : nearest(level, lair, live, new Vec3(x, y, z));
        // No floor, no prey, a player within 5 blocks of the spot or peaceful difficulty: try
        // again in 10 ticks.
        MiniTremor mini = prey == null || playerWithin(level, x, y, z, 5.0) || TremorSwitch.peaceful(level) ? null
                : LairEntities.MINI_TREMOR.get().create(level);
        if (mini == null) {
            live.ambushAt = now + 10;
            return;
        }

        mini.lair = lair.id;
        mini.wave = Math.max(1, live.wave);
        mini.target = prey.getUUID();
        mini.moveTo(x, y, z);
        level.addFreshEntity(mini);
        live.minis.add(mini);

        level.playSound(null, x, y, z, TremorSounds.PULL.get(), SoundSource.HOSTILE, 1.0f, 0.75f);
        // The next ambush comes RaidRules.ambushEvery for the party's size plus 0 to 60 ticks
        // later.
        live.ambushAt = now + RaidRules.ambushEvery(players) + level.random.nextInt(61);

        Tremor.LOGGER.info("Lair #{}: a small one comes up out of the way at {} {} {} (point {}), {} points "
                + "ahead of {} ({} in the lair, the next in {} ticks or so)",
                lair.id, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), ahead,
                ahead - at, player.getGameProfile().getName(), players, live.ambushAt - now);
        status(level, "worldlair: AMBUSH");
    }

    /** Whether the player is under open sky, no more than 3 blocks below the ground around him. */
    static boolean open(ServerLevel level, ServerPlayer player) {
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        if (!level.canSeeSky(eye)) return false;
        int low = Integer.MAX_VALUE;
        // low is the lowest surface 8 blocks out in the four directions.
        for (int[] d : new int[][]{{8, 0}, {-8, 0}, {0, 8}, {0, -8}}) {
            low = Math.min(low, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                eye.getX() + d[0], eye.getZ() + d[1]));
        }
        // Surface heights 70, 68, 72 and 71 accept a player at y 65 or higher.
        return player.getY() >= low - 3;
    }

    // ---- the raid ---------------------------------------------------------

    private static void raid(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // One raid tick. No one to carry it on fails the raid and puts the lair back to sleep.
        // Otherwise the heart's stage and beat follow the broken fingers, and the raid alternates
        // two modes: with no side chosen a wave runs and ends by opening a crack; with a side
        // chosen that crack is fought until its finger is gone, then the next wave is scheduled.
        // Menders are reassigned every tick.
        ServerPlayer player = goesOn(level, lair, live);
        if (player == null) {
            failed(level, lair, "nobody is left at its heart");
            fail(level, lair, live, now, "its player is gone, dead or far");
            return;
        }
        // The heart's pain climbs with the wounds.
        int stage = RaidRules.stage(broken(live));
        heartBeat(level, lair, stage);
        if (stage != live.stage) {
            live.stage = stage;
            // A new stage may bring the next beat forward but never pushes it later.
            live.nextBeat = Math.min(live.nextBeat, now + TrapRules.beatTicks(stage));
            tell(level, lair, live, now);
        }
        if (now >= live.nextBeat) {
            beat(level, lair, live, stage, true);
            live.nextBeat = now + TrapRules.beatTicks(stage);
        }
        live.minis.removeIf(Entity::isRemoved);
        hunt(level, lair, live, now);

        boolean min = false;
        int f = -1;

        // With every crack gone and no side chosen, the heart lets go straight away.
        if (live.side < 0 && broken(live) == live.cracks.length) {
            loose(level, lair, live, now);
            return;
        }
        if (live.side < 0) {
            live.trickleAt = now + RaidRules.TRICKLE_EVERY; // no trickle while a wave is on
            long into = now - live.waveAt;
            // Runs once per wave, on the first tick its time has come: the party is counted and
            // the wave logged.
            if (into >= 0 && live.crowdAt != live.waveAt) {
                live.crowdAt = live.waveAt;
                // The wave is scaled to the players in the raid as it opens.
                live.crowd = party(level, lair, live).size();
                Tremor.LOGGER.info("Lair #{}: wave {} of {}: {} small ones ({} in the raid{})",
                    lair.id, live.wave, live.fingers.size(),
                    RaidRules.minis(live.wave, live.crowd, lair.failed),
                    live.crowd == 1 ? "1 player" : live.crowd + " players",
                    lair.failed > 0 ? ", the lair failed " + lair.failed + " time(s) before" : "");
                status(level, "worldlair: WAVE " + live.wave);
            }
            // The small ones come out one at a time as the wave runs.
            if (RaidRules.release(into, live.wave, live.crowd, lair.failed) >= 0) release(level, lair, live, player, now);
            // Once the wave is over, a crack opens down the finger nearest the player,
            // or an already open crack is taken up again.
            min = RaidRules.over(into, live.wave, live.crowd, lair.failed);
            // The crack goes down the unbroken, uncracked finger nearest the player.
            f = min ? nearestFinger(lair, live, player) : -1;
            if (f >= 0) {
                live.side = f;
                split(level, lair, live, f);
                status(level, "worldlair: CRACK " + live.wave);
            } else if (min) {
                for (int g = 0; g < live.cracks.length && live.side < 0; g++) {
                    if (live.cracks[g].open() && !live.cracks[g].gone()) {
                        live.side = g;
                        status(level, "worldlair: CRACK " + live.wave);
                    }
                }
            }
        } else {
            Grip.Crack crack = live.cracks[live.side];
            // The fought crack is gone: either that was the last finger and the heart lets go, or
            // the next wave opens NEXT_TICKS later.
            if (crack.gone()) {
                live.side = -1;
                if (broken(live) == live.cracks.length) {
                    loose(level, lair, live, now);
                    return;
                }
                live.wave++;
                live.waveAt = now + RaidRules.NEXT_TICKS;
            } else if (!crack.open()) {
                // The crack has closed: it splits open again once its time comes.
                if (now >= live.reopenAt) split(level, lair, live, live.side);
            }
            // While a crack is open, small ones trickle out between waves.
            if (live.side >= 0 && now >= live.trickleAt) {
                // Trickles only while fewer minis than RaidRules.surge for the crowd are out;
                // trickled ones do not mend.
                if (live.minis.size() < RaidRules.surge(live.crowd)) {
                    var mini = release(level, lair, live, player, now);
                    if (mini != null) {
                        mini.mender = false;
                        Tremor.LOGGER.info("Lair #{}: a small one comes out between waves",
                            lair.id);
                    }
                }
                // Every 8 to 12 seconds
                live.trickleAt = now + RaidRules.TRICKLE_EVERY + level.random.nextInt(RaidRules.TRICKLE_MORE + 1);
            }
        }

        // Menders are reassigned on every raid tick, including wave ticks.
        mending(level, lair, live, now);

        // Once a second the status bar shows the current crack or wave.
        if (now % 20 == 0 && (live.side >= 0 || now >= live.waveAt)) {
            status(level, (live.side >= 0 ? "worldlair: CRACK " : "worldlair: WAVE ") + live.wave);
        }
    }

    static int broken(Live live) {
        int n = 0;
        // Counts fingers whose crack is gone; raid compares it with the number of cracks to decide
        // the heart lets go.
        for (var crack : live.cracks) n += crack.gone() ? 1 : 0;
        return n;
    }

    /** Set the heart block's beat to the stage if it differs. */
    static void heartBeat(ServerLevel level, WorldLairData.Lair lair, int stage) {
        BlockPos heart = heart(lair);
        BlockState state = level.getBlockState(heart);
        // Only writes when the beat differs, with UPDATE_CLIENTS only, so no neighbour updates
        // follow.
        if (state.is(TremorBlocks.LAIR_HEART.get()) && state.getValue(LairHeartBlock.BEAT) != stage) {
            level.setBlock(heart, state.setValue(LairHeartBlock.BEAT, stage), Block.UPDATE_CLIENTS);
        }
    }

    /** Loose one socket: the next sleeper still there stirs, and a mini
     *  comes out of it for the player nearest to it. */
    private static MiniTremor release(ServerLevel level, WorldLairData.Lair lair, Live live,
                                      ServerPlayer player, long now) {
        // Removed sleepers are filtered here rather than pruned from the list.
        List<SleeperEntity> awake = live.sleepers.stream().filter(s -> !s.isRemoved()).toList();
        // Not more alive at once than the raid allows.
        int owned = live.minis.size();
        // None come when no sleeper is left or the raid's cap of live minis for the crowd and
        // failures is reached.
        if (awake.isEmpty() || owned >= RaidRules.maxAlive(live.crowd, lair.failed)) return null;
        // The sockets take turns.
        SleeperEntity from = awake.get(live.round++ % awake.size());
        from.stir(now);
        // Each small one goes for the player nearest its socket, else for the raid's player.
        ServerPlayer near = nearest(level, lair, live, from.position());
        MiniTremor mini = mini(level, lair, live, from, near != null ? near : player, live.wave);
        // round was raised above, so the second, fourth, sixth releases are menders and the others
        // are not.
        if (mini != null) mini.mender = live.round % 2 == 0;
        return mini;
    }

    /**
     * Birth a small one out of a socket. Returns it, or null if the world is
     * peaceful or it could not be created.
     */
    static MiniTremor mini(ServerLevel level, WorldLairData.Lair lair, Live live,
                                  SleeperEntity from, ServerPlayer player, int wave) {
        if (TremorSwitch.peaceful(level)) return null;

        var mini = LairEntities.MINI_TREMOR.get().create(level);
        if (mini == null) return null;
        mini.lair = lair.id;
        // wave is clamped to at least 1 even when called from sleep with 0 or less.
        mini.wave = Math.max(1, wave); // never 0
        mini.target = player.getUUID();
        // Out of a knot it starts at the knot, and its sound comes from the knot's start.
        Knot knot = from.index >= 0 ? live.knots[from.index] : null;
        double[] out = new double[]{from.getX(), from.getY(), from.getZ()};
        // A sleeper with no knot index gives birth at its own position and the sound comes from
        // there.
        if (knot == null) {
            mini.moveTo(from.getX(), from.getY(), from.getZ());
        } else {
            mini.moveTo(lair.x + knot.lx, lair.y + knot.ly, lair.z + knot.lz);
            mini.rest = knot.lands();
            double[] start = knot.start();
            out = new double[]{lair.x + start[0], lair.y + start[1], lair.z + start[2]};
        }
        level.addFreshEntity(mini);
        live.minis.add(mini);
        level.playSound(null, out[0], out[1], out[2], TremorSounds.PULL.get(),
            SoundSource.HOSTILE, 1.0F, 0.75F);
        return mini;
    }

    /**
     * A raid on a lair failed: the lair counts it, and its next raid is
     * stronger (harsher waves, more fingers in the grip).  The count is
     * saved with the lair.
     */
    static void failed(ServerLevel level, WorldLairData.Lair lair, String why) {
        // failed counts raids lost since the heart was last taken; it is saved with the lair and
        // strengthens the next raid and its grip.
        lair.failed++;
        WorldLairData.get(level).setDirty();
        Tremor.LOGGER.info(String.format(Locale.ROOT,
            "Lair #%d: a raid on it failed (%s): %d time(s) since its heart was last taken; "
                + "its waves now %.2fx, its grip %d finger(s) more",
            lair.id, why, lair.failed,
            RaidRules.strength(lair.failed), RaidRules.moreFingers(lair.failed)));
    }

    /** End the raid: minis down, grip back, heart asleep again. */
    static void fail(ServerLevel level, WorldLairData.Lair lair, Live live, long now, String why) {
        // Every mini sinks away and the list is emptied before the grip is rebuilt, so none is
        // left mending a finger that no longer exists.
        for (var mini : live.minis) mini.sinkAway(); // the minis sink away
        live.minis.clear();
        regrip(level, lair, live);
        heartBeat(level, lair, 0);
        live.phase = Phase.ASLEEP;
        live.runner = null;
        live.wave = 0;
        live.side = -1;
        live.stage = 0;
        live.nextBeat = now + TrapRules.beatTicks(0);
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the raid fails ({}); it sleeps again", lair.id, why);
        status(level, "worldlair: ASLEEP");
    }

    /**
     * Sends the status line to every player on the server, not only those in this level.
     */
    private static void status(ServerLevel level, String text) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            ScriptStatus.bar(player, text);
        }
    }

    /** Open a crack down finger {@code f}, with a sound at its top. */
    static void split(ServerLevel level, WorldLairData.Lair lair, Live live, int f) {
        // split puts the crack in its opening state; runCracks then shows it point by point every
        // CRACK_RUNS ticks.
        live.cracks[f].split();
        int[] top = live.fingers.get(f).points().get(0);
        BlockPos pos = at(lair, top[0], top[1], top[2]);
        level.playSound(null, pos, TremorSounds.CRACK.get(), SoundSource.HOSTILE, 1.2F, 0.75F);
        Tremor.LOGGER.info("Lair #{}: a crack opens down finger {} of the grip ({} points)",
            lair.id, f + 1, live.cracks[f].points);
    }

    /**
     * Step the cracks every 4 ticks: a struck crack eases once it has gone
     * 60 ticks unstruck, and a running crack shows its next point with
     * crumbs and a sound.
     */
    static void runCracks(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        if (live.cracks == null || now % CRACK_RUNS != 0) return;
        for (int f = 0; f < live.cracks.length; f++) {
            Grip.Crack crack = live.cracks[f];
            // A crack that has been struck but then goes 60 ticks without a stroke eases; struckAt
            // is reset on each ease, so it eases at most once per 60 ticks.
            if (crack.cracked() > 0 && now - live.struckAt[f] >= 60
                && crack.ease()) live.struckAt[f] = now;
            // Each run step shows one more point, the newest being at shown() - 1, with crumbs and
            // a sound there.
            if (crack.run()) {
                show(level, lair, live, f);
                int i = crack.shown() - 1;
                int[] p = live.fingers.get(f).points().get(i);
                BlockPos pos = at(lair, p[0], p[1], p[2]);
                crumbs(level, pos, looks(crack.look(i)), 5);
                level.playSound(null, pos, TremorSounds.GRIP_SPLIT.get(),
                    SoundSource.HOSTILE, 0.8F, 0.9F + 0.2F * level.random.nextFloat());
            }
        }
    }

    /** Repaint a finger's cells: a light block where a point glows, cave air
     *  elsewhere, touching only air, grip blocks and dim light blocks. */
    static void show(ServerLevel level, WorldLairData.Lair lair, Live live, int f) {
        List<int[]> cells = live.fingers.get(f).cells();
        int points = live.fingers.get(f).points().size();
        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            BlockState here = level.getBlockState(pos);
            // Only the first `points` cells are points with a look; the rest of the finger's cells
            // never get light and end up cave air.
            int light = i < points ? Grip.light(live.cracks[f].look(i)) : 0;
            BlockState want = light > 0
                ? Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light)
                : Blocks.CAVE_AIR.defaultBlockState();
            // Grip blocks and dim lights are rewritten; any other solid block in a finger's path
            // is left alone.
            boolean ours = here.isAir() || here.is(TremorBlocks.LAIR_GRIP.get())
                || (here.is(Blocks.LIGHT) && here.getValue(LightBlock.LEVEL) <= GRIP_LIGHT);
            // Skips cells already right, and air where no light is wanted, so plain air is not
            // swapped for cave air.
            if (ours && here != want && !(light == 0 && here.isAir())) {
                level.setBlock(pos, want, Block.UPDATE_CLIENTS);
            }
        }
    }

    static BlockState looks(int look) {
        return TremorBlocks.LAIR_GRIP.get().defaultBlockState()
            .setValue(LairGripBlock.CRACK, look);
    }

    // ---- the fight against the grip------

    /**
     * A player strikes a block. If it is the lit point of a finger's crack,
     * a good enough pickaxe cracks it, and enough strokes burst it; the last
     * burst tears the finger away. Returns whether the block was such a point.
     */
    static boolean strike(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Only the lit point of a ready crack, the one at its burst index, is a target; every
        // other cell of the finger returns false here and may go on to crumbleAt.
        for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = live.cracks == null ? null : lair(level, live.id);
            for (int f = 0; lair != null && f < live.cracks.length; f++) {
                Grip.Crack crack = live.cracks[f];
                int[] p = crack.ready() ? live.fingers.get(f).points().get(crack.burst()) : null;
                if (p == null || !at(lair, p[0], p[1], p[2]).equals(pos)) continue;
                // -1 means not a pickaxe: logged and consumed, nothing cracks.
                int strokes = strokes(player.getMainHandItem());
                if (strokes < 0) {
                    Tremor.LOGGER.info("Lair #{}: {} strikes the lit point of finger {} with {}: only a pickaxe bursts it",
                        lair.id, player.getGameProfile().getName(), f + 1,
                        BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
                    return true;
                }
                int was = crack.burst();
                int[] h = live.shape.heartAt;
                // Effects play at a point beside the finger, offset toward the heart, rather than
                // at the block's centre.
                double[] at = live.fingers.get(f).side(live.fingers.get(f).pointT(was),
                    new int[]{lair.x + h[0], lair.y + h[1], lair.z + h[2]}, 0);
                if (strokes == 0) {
                    // A pickaxe too weak for diamond ore glances off: no crack.
                    level.playSound(null, at[0], at[1], at[2], SoundEvents.SHIELD_BLOCK,
                        SoundSource.HOSTILE, 0.8F, 0.5F + 0.1F * level.random.nextFloat());
                    level.sendParticles(ParticleTypes.DUST_PLUME, at[0], at[1], at[2],
                        5, 0.06, 0.06, 0.06, 0.02);
                    Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {} with {}: it glances off (iron at least cracks it)",
                        lair.id, player.getGameProfile().getName(), was + 1,
                        crack.points, f + 1,
                        BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
                    return true;
                }
                // strike returns whether the finger is now gone; if burst has not moved and it is
                // not gone, the stroke only cracked the point.
                boolean gone = crack.strike(strokes);
                live.struckAt[f] = level.getGameTime();
                BlockState lit = looks(2);
                if (crack.burst() == was && !gone) {
                    // Cracked, not yet burst.
                    level.playSound(null, at[0], at[1], at[2],
                        lit.getSoundType().getHitSound(), SoundSource.HOSTILE,
                        0.9F, 0.7F + 0.05F * crack.cracked());
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, lit),
                        at[0], at[1], at[2], 6, 0.08, 0.08, 0.08, 0.05);
                    Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {}: cracked {} of {}",
                        lair.id, player.getGameProfile().getName(), was + 1,
                        crack.points, f + 1, crack.cracked(), 6);
                    return true;
                }
                // The point bursts.
                level.playSound(null, at[0], at[1], at[2],
                    lit.getSoundType().getBreakSound(), SoundSource.HOSTILE, 1.0F, 0.8F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, lit),
                    at[0], at[1], at[2], 18, 0.15, 0.15, 0.15, 0.08);
                level.playSound(null, pos, TremorSounds.GRIP_BURST.get(),
                    SoundSource.HOSTILE, 1.0F, 0.9F + 0.2F * level.random.nextFloat());
                Tremor.LOGGER.info("Lair #{}: {} strikes point {} of {} of finger {} open",
                    lair.id, player.getGameProfile().getName(), crack.burst(),
                    crack.points, f + 1);
                if (gone) {
                    // The last point: the finger tears away.
                    show(level, lair, live, f);
                    tear(level, lair, live, f, level.getGameTime());
                } else {
                    // Repaint, and a sound at the next point to strike.
                    show(level, lair, live, f);
                    int[] next = live.fingers.get(f).points().get(crack.burst());
                    level.playSound(null, at(lair, next[0], next[1], next[2]),
                        TremorSounds.GRIP_SPLIT.get(), SoundSource.HOSTILE, 0.6F, 1.2F);
                }
                return true;
            }
        }
        return false;
    }

    /** The stroke value of a held tool: -1 = not a pickaxe, 0 = glances off
     *  (it cannot mine diamond ore), 2 = it mines obsidian, 3 = it mines
     *  diamond ore but not obsidian.
     */
    static int strokes(ItemStack held) {
        if (!held.is(ItemTags.PICKAXES)) return -1;
        // Obsidian is tested first, so a tool that mines both gets 2, not 3.
        if (held.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())) return 2;
        if (held.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())) return 3;
        return 0;
    }

    /**
     * A finger breaks away from the heart: crumbs over all its cells, the lair
     * remembers it gone, the finger is repainted, sounds at its foot, and the
     * {@code TENTACLE} trigger fires for everyone in the raid.
     */
    static void tear(ServerLevel level, WorldLairData.Lair lair, Live live, int f, long now) {
        Grip.Finger finger = live.fingers.get(f);
        // lastGone decides the direction loose tosses the node in.
        live.lastGone = f;
        for (int[] c : finger.cells()) {
            crumbs(level, at(lair, c[0], c[1], c[2]), looks(3), 4);
        }
        // gone is a bit mask, one bit per finger, so fingers 0 and 2 gone gives 5; an int holds up
        // to 32 fingers, and the saved mask lets kept restore the cracks after a reload.
        lair.gone |= 1 << f;
        WorldLairData.get(level).setDirty();
        show(level, lair, live, f);
        int[] last = finger.points().get(finger.points().size() - 1);
        BlockPos foot = at(lair, last[0], last[1], last[2]);
        level.playSound(null, foot, TremorSounds.GRIP_TEAR.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
        level.playSound(null, foot, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.0F, 0.7F);
        Tremor.LOGGER.info("Lair #{}: finger {} of the grip breaks away from the heart", lair.id, f + 1);
        party(level, lair, live).forEach(p -> TremorTriggers.fire(TremorTriggers.TENTACLE, p));
    }

    /** The stone claw of a torn finger crumbles once, dropping its stone at its foot and middle. */
    static void crumble(ServerLevel level, WorldLairData.Lair lair, Live live, int f, String why) {
        // Once per finger, tracked in the saved crumbled mask, and only for a finger whose crack
        // is gone.
        if ((lair.crumbled >> f & 1) != 0 || !live.cracks[f].gone()) return;
        lair.crumbled |= 1 << f;
        WorldLairData.get(level).setDirty();
        Grip.Finger finger = live.fingers.get(f);
        int[] low = finger.points().get(finger.points().size() - 1);
        int[] mid = finger.points().get(finger.points().size() / 2);
        BlockPos foot = at(lair, low[0], low[1], low[2]);
        BlockState stone = TremorBlocks.OILED_STONE.get().defaultBlockState();
        level.playSound(null, foot, stone.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 0.7F);
        // Oiled stone drops as items at the finger's foot and middle point.
        for (BlockPos at : List.of(foot, at(lair, mid[0], mid[1], mid[2]))) {
            Block.dropResources(stone, level, at);
        }
        Tremor.LOGGER.info("Lair #{}: the stone claw of finger {} crumbles ({})", lair.id, f + 1, why);
    }

    /** A torn finger crumbles when the loaded floor under one of its roots or its foot is gone. */
    static void undermined(ServerLevel level, WorldLairData.Lair lair, Live live) {
        for (int f = 0; f < live.fingers.size(); f++) {
            if ((lair.crumbled >> f & 1) != 0 || !live.cracks[f].gone()) continue;
            Grip.Finger finger = live.fingers.get(f);
            List<int[]> standing = new ArrayList<>(finger.roots());
            standing.add(finger.points().get(finger.points().size() - 1));
            for (int[] c : standing) {
                BlockPos under = at(lair, c[0], c[1] - 1, c[2]);
                // Unloaded cells are skipped, so merely unloaded ground never crumbles a claw.
                if (level.isLoaded(under) && level.getBlockState(under).getCollisionShape(level, under).isEmpty()) {
                    crumble(level, lair, live, f, "the floor under it is gone at " + under.toShortString());
                    break;
                }
            }
        }
    }

    static void crumbs(ServerLevel level, BlockPos pos, BlockState state, int n) {
        // Particles spread 0.35 about the block's centre.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, n, 0.35, 0.35, 0.35, 0.05);
    }

    static final double SLIDE_VIEW = Math.cos(Math.toRadians(70.0)); // a 70° cone
    /**
     * Greatest delay in ticks before a slide starts, spread over cells by noise and hash.
     */
    static final int SLIDE_SPREAD = 12;
    /**
     * A slide lasts SLIDE_LEAST plus up to SLIDE_MORE ticks, 2.5 times longer when slow.
     */
    static final int SLIDE_LEAST = 10;
    static final int SLIDE_MORE = 10;
    /**
     * Cap on slides for cells only seen from afar; past it such cells are laid at once. A cell
     * within 6 blocks of a player always slides.
     */
    static final int SLIDES_MOST = 320;
    /**
     * Ticks a blocked slide takes to back out before its display is removed.
     */
    static final int SLIDE_HOLD = 6;
    /**
     * A sunk sleeper is discarded this many ticks after its sink time.
     */
    static final int COVERED_TICKS = 110;
    /**
     * Sleepers sink this many ticks after the node is taken.
     */
    static final int CLENCH_TICKS = 16;
    /**
     * Light level on the node after the first FLASH_TICKS ticks, during which it is FLASH.
     */
    static final int GLOW = 13;
    static final int FLASH = 15;
    static final int FLASH_TICKS = 6;
    static final String NODE_TAG = "tremor_lair";

    // ──────────────────────────── live state ────────────────────────────

    /** Players currently taking a node. */
    /** Players being taken into the trial right now. */
    private static final Set<UUID> TAKING = new HashSet<>();

    /** Whether the player is currently taking a node. */
    public static boolean taking(ServerPlayer player) {
        return TAKING.contains(player.getUUID());
    }

    /** The lair data, kept on the overworld. */
    private static WorldLairData trialData(MinecraftServer server) {
        // Claims live on the overworld's lair data, whichever dimension the lair is in.
        return WorldLairData.get(server.overworld());
    }

    /** A block sliding into place, shown by a block display while it moves. */
    private record Slide(ServerLevel level, BlockPos pos, BlockState state, Display.BlockDisplay shown, long at, int ticks, float[] start) {}
    /**
     * Points per tick the front creeps once the carrier has been taken with others still inside.
     */
    static final double SLOWED = 0.04;
    /**
     * Time budget for the flooding on each escape tick.
     */
    static final long FLOOD_NANOS = 2_000_000L;

    /**
     * The flood's box extends MARGIN - 4, that is 4 blocks, past the shape on each side, plus a
     * ragged slack per column.
     */
    static final int MARGIN = 8;
    static final long SUB = 16L;
    static final int BOWL_HEALS = 6;

    // ────────────────────────── the escape seam ──────────────────────────

    /**
     * The last finger is gone: the small ones sink away, the socket's veins pulse,
     * the heart crumbles and the node drops out at the socket's foot.
     */
    static void loose(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // The minis sink and the list is emptied before the node drops.
        for (MiniTremor mini : live.minis) {
            mini.sinkAway();
        }
        live.minis.clear();
        // Only the first two socket cells, the stalks, pulse at 3 and keep pulsing until the
        // closing is done.
        for (int[] s : live.shape.socket.subList(0, 2)) {
            BlockPos pos = at(lair, s[0], s[1], s[2]);
            if (level.getBlockState(pos).is(TremorBlocks.LAIR_VEIN.get())) {
                level.setBlock(pos, level.getBlockState(pos).setValue(LairVeinBlock.PULSE, 3), 2);
            }
        }
        BlockPos heart = heart(lair);
        crumble(level, heart);
        // The node is tossed out along the last broken finger.
        int[] out = live.fingers.get(Math.max(0, live.lastGone)).out();
        ItemEntity node = new ItemEntity(level, heart.getX() + 0.5, heart.getY() + 0.35, heart.getZ() + 0.5, node(lair));
        // Tossed along the finger's out direction at 0.07 per unit with a small upward kick.
        node.setDeltaMovement(out[0] * 0.07, 0.12, out[1] * 0.07);
        // Pickup waits 20 ticks and the item never despawns, so the node cannot vanish by timeout.
        node.setPickUpDelay(20);
        node.setUnlimitedLifetime();
        level.addFreshEntity(node);
        live.node = node;
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 2.6F, 0.45F);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
        live.phase = Phase.LOOSE;
        live.looseAt = now;
        live.side = -1;
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the last finger is gone; the heart lets go and the node falls out at the socket's foot", lair.id);
        status(level, "worldlair: LOOSE");
    }

    /**
     * Keeps a light block on the node while it lies in the world: 15 for the first
     * ticks after it falls, then 13, and out once the node is gone.
     */
    static void glow(ServerLevel level, Live live, long now) {
        // nearest is null once the node item is gone, which turns the light out below.
        ItemEntity nearest = live.node != null && live.node.isAlive() ? live.node : null;
        BlockPos want = nearest != null ? nearest.blockPosition() : null;
        // The node moved: put the old light out and follow it where there is air.
        if (want != null && !want.equals(live.glow)) {
            unglow(level, live);
            if (level.getBlockState(want).isAir()) live.glow = want;
        }
        if (live.glow == null) return;
        // 15 for the first FLASH_TICKS after the heart let go, 13 after; 0 once the node is gone,
        // which writes cave air and forgets the spot.
        int level2 = nearest == null ? 0
                : now - live.looseAt < FLASH_TICKS ? FLASH : GLOW;
        BlockState warm = level2 == 0 ? Blocks.CAVE_AIR.defaultBlockState()
                : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level2);
        if (level.getBlockState(live.glow) != warm) level.setBlock(live.glow, warm, 2);
        if (level2 == 0) live.glow = null;
    }

    /** Puts the node's light out and forgets it. */
    static void unglow(ServerLevel level, Live live) {
        // Only clear the block if it is still a light block.
        if (live.glow != null && level.getBlockState(live.glow).is(Blocks.LIGHT)) {
            level.setBlock(live.glow, Blocks.CAVE_AIR.defaultBlockState(), 2);
        }
        live.glow = null;
    }

    // ──────────────────────────── the flood ────────────────────────────

    /**
     * The node is taken: the lair floods, its sleepers and sentries stir and sink,
     * and its closing sets out.
     */
    static void escape(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer who, long now) {
        // Sets ESCAPE first, so finale's next tick takes the escape branch.
        live.phase = Phase.ESCAPE;
        live.escapeAt = now;
        long begun = System.nanoTime();
        // The flood is set up and gets one budgeted slice right away; finale runs the rest.
        flood(lair, live);
        floodOn(level, lair, live);
        live.worst = System.nanoTime() - begun;
        live.most = 0;
        Arrays.fill(live.laid, 0);
        live.carrierTaken = false;
        live.carrierOut = false;
        // The front starts 6 points before the foot. finale measures time from escapeAt + 50, the
        // 2.5 s named in the log line.
        live.front = live.shape.foot - 6.0;
        unglow(level, live);
        List<SleeperEntity> all = new ArrayList<>(live.sleepers);
        all.addAll(live.sentries.values());
        for (SleeperEntity s : all) {
            s.stir(now);
            // Sleepers and sentries stir now and sink CLENCH_TICKS later.
            s.sunkAt = now + CLENCH_TICKS;
        }
        BlockPos heart = heart(lair);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, heart, TremorSounds.CRACK.get(), SoundSource.HOSTILE, 2.0F, 0.55F);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 2.2F, 0.4F);
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: {} takes the node; the lair flinches (its {} sleepers clench and sink), its closing sets out in {} s",
                lair.id, who.getGameProfile().getName(), all.size(), 2.5);
        TremorTriggers.fire(TremorTriggers.ESCAPE, who);
        status(level, "worldlair: ESCAPE");
    }

    /**
     * Sleepers whose sink time has come lose their mass and are discarded 110 ticks
     * later; removed ones drop out of the lists.
     */
    static void sinking(Live live, long now) {
        // Mass drops to 0 at the sink time and the sleeper is discarded COVERED_TICKS later;
        // removed ones leave the lists.
        Predicate<SleeperEntity> sunk = s -> {
            if (s.sunkAt >= 0 && now >= s.sunkAt && s.mass() > 0) s.setMass(0);
            if (s.sunkAt >= 0 && now - s.sunkAt >= COVERED_TICKS) s.discard();
            return s.isRemoved();
        };
        live.sleepers.removeIf(sunk);
        live.sentries.values().removeIf(sunk);
    }

    // ────────────────────────── the mending ──────────────────────────

    /**
     * Sets small ones to mend open cracks and, while nobody is at the grip, to feed
     * broken fingers back.
     */
    static void mending(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        int[] heart = new int[] { lair.x + live.shape.heartAt[0], lair.y + live.shape.heartAt[1],
                lair.z + live.shape.heartAt[2] };
        // quiet allows feeding only when no living, non-spectating player stands at the grip.
        boolean quiet = nobodyAtGrip(level, lair, live);
        Set<MiniTremor> given = new HashSet<>();
        for (int f = 0; f < live.fingers.size(); f++) {
            Grip.Crack c = live.cracks[f];
            // A broken finger is fed back only while nobody is at the grip.
            boolean feed = c.gone() && quiet;
            // Menders work on open cracks of standing fingers; feeders only on gone fingers while
            // it is quiet.
            if (feed || (!c.gone() && c.open())) {
                Grip.Finger finger = live.fingers.get(f);
                int[] tip = finger.points().get(c.points - 1);
                // Mending latches near the crack's front; feeding part way along the finger.
                int k = c.shown() > c.burst() + 1 ? c.shown() - 1 : Math.max(0, c.burst() - 1);
                // A feeder latches 45% along the finger; a mender at point k.
                double along = feed ? 0.45 : finger.pointT(k);
                double[] inward = finger.side(along, heart, 0.5);
                double[] neutral = finger.at(along, heart);
                BlockPos foot = at(lair, tip[0], tip[1], tip[2]);
                // The labelled block lets a finger with no free mender fall through to the next
                // finger.
                one:
                {
                // One per finger: the mender already on it, else the nearest free one.
                int fingerIndex = f;
                MiniTremor one = live.minis.stream()
                        .filter(m -> m.mender && m.mendFor == fingerIndex && !given.contains(m))
                        .findFirst()
                        .orElseGet(() -> live.minis.stream()
                                .filter(m -> m.mender && m.mendFor < 0 && !given.contains(m))
                                .min(Comparator.comparingDouble(m ->
                                        m.distanceToSqr(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5)))
                                .orElse(null));
                // No mender left for this finger; later fingers may still find none.
                if (one == null) break one;
                given.add(one);
                one.mendFor = f;
                one.feeds = feed;
                one.mendAt = foot;
                one.latch = new Vec3(
                        inward[0], inward[1] - 0.3, inward[2]);
                one.face = new Vec3(neutral[0], neutral[1], neutral[2]);
                // A crack that has shut on the current side re-arms the reopening.
                if (one.state() == 4 && f == live.side && !c.open()) {
                    live.reopenAt = now + RaidRules.REOPEN_TICKS;
                }
                }
            }
        }
        // Every mini that got no finger this pass is let go.
        for (MiniTremor m : live.minis) {
            if (!given.contains(m)) {
                m.mendFor = -1;
                m.feeds = false;
                m.mendAt = null;
                m.latch = null;
                m.face = null;
            }
        }
    }

    /** Whether no living, non-spectating player stands within 6 blocks of the heart, near its floor. */
    static boolean nobodyAtGrip(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Measured from the heart block's centre horizontally and from the heart cave's floor
        // height vertically.
        int[] h = live.shape.heartAt;
        double floor = lair.y + live.shape.heart.y;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            double dist = Math.hypot(p.getX() - lair.x - h[0] - 0.5, p.getZ() - lair.z - h[2] - 0.5);
            // A player 5 blocks out standing 1 above the floor blocks feeding; one standing 3
            // above does not.
            if (dist <= 6.0 && p.getY() - floor <= 2.5 && p.getY() > floor - 2.0) return false;
        }
        return true;
    }

    /**
     * A small one has fed its finger back: the finger stands again, one point from
     * broken, and the heart gains strength.
     */
    static void fed(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        WorldLairData.Lair lair = live == null ? null : lair(level, live.id);
        int f = mini.mendFor;
        // Needs a raid, a finger, quiet at the grip and a crack that can revive; otherwise nothing
        // changes.
        if (lair == null || live.phase != Phase.RAID || f < 0 || !nobodyAtGrip(level, lair, live)
                || !live.cracks[f].revive()) return;
        // The saved gone bit is cleared, so a reload does not bring the finger back as torn.
        lair.gone &= ~(1 << f);
        WorldLairData.get(level).setDirty();
        show(level, lair, live, f);
        List<int[]> pts = live.fingers.get(f).points();
        BlockPos tip = at(lair, pts.get(pts.size() - 1)[0], pts.get(pts.size() - 1)[1], pts.get(pts.size() - 1)[2]);
        level.playSound(null, tip, TremorSounds.GRIP_MEND.get(), SoundSource.HOSTILE,
                1.8F, 0.7F);
        level.playSound(null, heart(lair), TremorSounds.THUMP.get(), SoundSource.HOSTILE, 1.2F, 0.6F);
        Tremor.LOGGER.info("Lair #{}: a small one feeds finger {} of the grip back: it stands again, one point from broken",
                lair.id, f + 1);
        status(level, "worldlair: FED " + (f + 1));
        gains(level, lair, live);
    }

    /** A small one has mended one point of its crack, and the heart gains strength. */
    static void mended(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        var lair = live == null ? null : lair(level, live.id);
        if (lair == null || live.phase != Phase.RAID || mini.mendFor < 0) return;
        int f = mini.mendFor;
        var crack = live.cracks[f];
        // mend returns false when there is nothing to mend, and then nothing else happens.
        if (!crack.mend()) return;
        long now = level.getGameTime();
        var finger = live.fingers.get(f);
        show(level, lair, live, f);
        // A crack that has shut on the current side re-arms the reopening.
        if (!crack.open() && f == live.side) live.reopenAt = now + RaidRules.REOPEN_TICKS;
        BlockPos tip = at(lair, finger.points().get(finger.points().size() - 1)[0],
                finger.points().get(finger.points().size() - 1)[1], finger.points().get(finger.points().size() - 1)[2]);
        level.playSound(null, tip, TremorSounds.GRIP_MEND.get(), SoundSource.HOSTILE,
                1.4F, 0.9F + 0.2F * level.random.nextFloat());
        Tremor.LOGGER.info("Lair #{}: a small one mends finger {} of the grip: {}", lair.id, f + 1,
                crack.open() ? "its crack down to point " + crack.shown() + " of " + crack.points + ", " + crack.burst() + " burst" : "its crack swells shut");
        gains(level, lair, live);
    }

    /**
     * The heart grows stronger: a harder beat right away, dust over the heart, and
     * a surge of small ones at the nearest player, scaled to the party.
     */
    static void gains(ServerLevel level, WorldLairData.Lair lair, Live live) {
        long now = level.getGameTime();
        BlockPos heart = heart(lair);
        // nextBeat = now makes the heart beat on the next raid tick.
        live.nextBeat = now;
        tell(level, lair, live, now);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 3.0F, 0.42F);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.6F, 0.55F);
        level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        TremorBlocks.OILED_STONE.get().defaultBlockState()),
                heart.getX() + 0.5, heart.getY() + 0.05, heart.getZ() + 0.5, 18, 1.2, 0.05, 1.2, 0.08);
        // The surge scales with the party.
        List<ServerPlayer> party = party(level, lair, live);
        ServerPlayer nearest = nearest(level, lair, live, Vec3.atCenterOf(heart));
        int before = live.minis.size();
        // The surge goes to the player nearest the heart, each release capped by maxAlive as
        // usual.
        for (int n = 0; nearest != null && n < RaidRules.surge(party.size()); n++) release(level, lair, live, nearest, now);
        Tremor.LOGGER.info("Lair #{}: the heart gains strength from it: a harder beat, {} more small one(s) out ({} in the raid)",
                lair.id, live.minis.size() - before, party.size());
        status(level, "worldlair: STRONGER");
    }

    // ────────────────────────── the re-entry ──────────────────────────

    /** Reshapes the grip with extra fingers for past failures and stands every finger whole again. */
    static void regrip(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Rebuilding the shape's derived parts replaces every crack, so all progress on the grip
        // is lost; the saved gone and crumbled masks are cleared to match.
        live.shape(live.shape, lair.seed, RaidRules.moreFingers(lair.failed));
        live.side = -1;
        lair.gone = 0;
        lair.crumbled = 0;
        WorldLairData.get(level).setDirty();
        for (int f = 0; f < live.fingers.size(); f++) show(level, lair, live, f);
    }

    /**
     * Brings the stored broken fingers into the cracks, reading them off the grip's
     * blocks the first time.
     */
    static void kept(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // A finger with no grip block left standing counts as gone.
        if (!lair.gripRead) {
            // Runs once per lair: a finger whose points hold no grip block is taken as torn and
            // its bit set.
            for (int f = 0; f < live.fingers.size(); f++) {
                boolean fresh = false;
                for (int[] p : live.fingers.get(f).points())
                    fresh |= level.getBlockState(at(lair, p[0], p[1], p[2])).is(TremorBlocks.LAIR_GRIP.get());
                if (!fresh) lair.gone |= 1 << f;
            }
            lair.gripRead = true;
            WorldLairData.get(level).setDirty();
            Tremor.LOGGER.info("Lair #{}: its grip read off its old blocks: fingers broken away {}", lair.id, Integer.toBinaryString(lair.gone));
        }
        // Each saved gone bit marks its crack lost, so a lair torn before a reload comes back
        // torn.
        for (int f = 0; f < live.cracks.length; f++) if ((lair.gone >> f & 1) != 0) live.cracks[f].lost();
    }

    // ──────────────────────────── small truths ────────────────────────────

    /** Turns a block to cave air with its break particles. */
    static void crumble(ServerLevel level, BlockPos pos) {
        BlockState block = level.getBlockState(pos);
        // Air is left alone, so crumbling twice sends no second particles.
        if (block.isAir()) return;
        level.levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(block));
        level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), 18);
    }

    // ──────────────────────── the node: a real item ────────────────────────

    /** A node item tagged with its lair's id. */
    static ItemStack node(WorldLairData.Lair lair) {
        // NodeBlock.item(0) is the plain node; the lair id goes into its custom data under the key
        // isNode reads.
        ItemStack stack = NodeBlock.item(0);
        CustomData.update(
                DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("tremor_lair", lair.id));
        return stack;
    }

    /** Whether the stack is the node of the given lair. */
    static boolean isNode(ItemStack stack, int lair) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing key reads as 0.
        return stack.is(TremorBlocks.NODE_ITEM.get())
                && data != null && data.copyTag().getInt("tremor_lair") == lair;
    }

    /** Whether the lair's node is in the player's inventory or on the cursor. */
    static boolean holds(ServerPlayer player, int lair) {
        // Only the inventory and the cursor count; the ender chest is not looked at here.
        for (int s = 0; s < player.getInventory().getContainerSize(); s++)
            if (isNode(player.getInventory().getItem(s), lair)) return true;
        return isNode(player.containerMenu.getCarried(), lair);
    }

    /** Takes one of the lair's nodes from the player's inventory, ender chest or cursor. */
    static boolean takeNode(ServerPlayer player, int lair) {
        for (Container inv : List.of(player.getInventory(), player.getEnderChestInventory())) {
            for (int s = 0; s < inv.getContainerSize(); s++) {
                ItemStack stack = inv.getItem(s);
                if (isNode(stack, lair)) {
                    // Takes one item from the first matching stack: inventory before ender chest
                    // before cursor.
                    stack.shrink(1);
                    inv.setChanged();
                    return true;
                }
            }
        }
        if (isNode(player.containerMenu.getCarried(), lair)) {
            player.containerMenu.getCarried().shrink(1);
            return true;
        }
        return false;
    }

    /**
     * Swallows the lair's nodes into the belly: only from the ender chest when
     * {@code then} is set, otherwise from the inventory, the ender chest and the
     * cursor.
     *
     * <p>Returns how many were taken.
     */
    static int swallowNodes(ServerLevel level, ServerPlayer player, int lair, boolean then) {
        int taken = 0;
        // then limits the search to the ender chest; whole stacks go to the belly and their slots
        // are emptied.
        for (Container inv : then ? List.of(player.getEnderChestInventory())
                : List.of(player.getInventory(), player.getEnderChestInventory())) {
            for (int s = 0; s < inv.getContainerSize(); s++) {
                ItemStack stack = inv.getItem(s);
                if (isNode(stack, lair)) {
                    Belly.keep(level, stack.copy(), null);
                    taken += stack.getCount();
                    inv.setItem(s, ItemStack.EMPTY);
                }
            }
        }
        if (!then && isNode(player.containerMenu.getCarried(), lair)) {
            Belly.keep(level, player.containerMenu.getCarried().copy(), null);
            taken += player.containerMenu.getCarried().getCount();
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return taken;
    }

    /** The lair's bounds widened by {@code margin}, reaching {@code up} above its origin. */
    static AABB reach(WorldLairData.Lair lair, LairShape shape, double margin, double up) {
        // The top is lair.y + up rather than the shape's maximum, so up 48 reaches 48 blocks above
        // the mouth.
        return new AABB(lair.x + shape.min[0] - margin, lair.y + shape.min[1] - margin,
                lair.z + shape.min[2] - margin,
                lair.x + shape.max[0] + 1 + margin, lair.y + up, lair.z + shape.max[2] + 1 + margin);
    }

    /**
     * Swallows every one of the lair's nodes lying around it into the belly.
     *
     * <p>Returns how many were taken.
     */
    static int sweepNodes(ServerLevel level, WorldLairData.Lair lair, LairShape shape) {
        int taken = 0;
        // Matches only item entities carrying this lair's node inside the reach.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                reach(lair, shape, 16.0, 48.0), e -> isNode(e.getItem(), lair.id))) {
            Belly.keep(level, item.getItem().copy(), null);
            taken += item.getItem().getCount();
            item.discard();
        }
        return taken;
    }

    // ──────────────────────────── lifecycle ────────────────────────────

    /** The loose or escaping lair this player is the runner of, with its level put in {@code where[0]}. */
    private static Live heldBy(ServerLevel[] where, ServerPlayer player) {
        // The first matching lair across all levels wins; where[0] returns its level.
        for (ServerLevel level : player.server.getAllLevels())
            for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values())
                if ((live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE)
                        && player.getUUID().equals(live.runner) && lair(level, live.id) != null) {
                    where[0] = level;
                    return live;
                }
        return null;
    }

    /** A runner logging out loses the lair's nodes to the belly, and the run is over. */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a player who is the runner of a loose or escaping lair is affected.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ServerLevel[] level = new ServerLevel[1];
        Live live = heldBy(level, player);
        if (live == null) return;
        WorldLairData.Lair lair = lair(level[0], live.id);
        int taken = swallowNodes(level[0], player, lair.id, false);
        Tremor.LOGGER.info("Lair #{}: {} logs out with its heart torn off: {} node(s) go into the belly",
                lair.id, player.getGameProfile().getName(), taken);
        // over with shut false counts the lair lost.
        over(level[0], lair, live, level[0].getGameTime(), "its player logged out", false);
    }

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
        Live live = heldBy(level, player);
        if (live == null) {
            // Not held by a lair: any lair in its raid around them will do.
            level[0] = player.serverLevel();
            for (Live lived : LIVE.getOrDefault(level[0].dimension(), Map.of()).values()) {
                WorldLairData.Lair also = lived.phase == Phase.RAID ? lair(level[0], lived.id) : null;
                if (also != null && reach(also, shape(also), 16.0, 8.0)
                        .contains(player.getX(), player.getY(), player.getZ())) {
                    live = lived;
                    break;
                }
            }
        }
        WorldLairData.Lair lair = live == null ? null : lair(level[0], live.id);
        // The player must still be in that level and within 16 blocks of the shape, up to 8 above
        // the mouth.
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
        // Cancelling keeps the items from dropping; the belly gets the stacks instead.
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
            // Without a holder among the party the runner stays as it was.
            ServerPlayer had = runner(level, lair, live);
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
        // goesOn picks who carries on; nobody at all ends the run as lost, with every node the
        // runner or the ground still holds sent back.
        ServerPlayer player = goesOn(level, lair, live);
        if (player == null) {
            // Nobody goes on: the nodes the runner and the lair still hold go back.
            ServerPlayer gone = live.runner == null ? null : level.getServer()
                    .getPlayerList().getPlayer(live.runner);
            // The runner's nodes are swallowed only when that player is still online.
            int kept = (gone == null ? 0 : swallowNodes(level, gone, lair.id, false))
                    + sweepNodes(level, lair, live.shape);
            over(level, lair, live, now, "its player is gone, dead or far; "
                    + kept + " node(s) go back into the ground", false);
            return;
        }
        // While loose the node glows, and the first tick its runner holds it the escape begins.
        if (live.phase == Phase.LOOSE) {
            glow(level, live, now);
            if (holds(player, lair.id)) {
                escape(level, lair, live, player, now);
            } else if (now % 20 == 0) {
                status(level, "worldlair: LOOSE");
            }
            return;
        }
        // Sleepers sink and ambushes come during the escape; way and chased place the carrier on
        // the route.
        sinking(live, now);
        ambush(level, lair, live, player, now);
        LairShape shape = live.shape;
        int way = level(lair, shape, player.getX(), player.getY(), player.getZ(), 6.0);
        int chased = shape.chased(player.getX() - lair.x, player.getY() - lair.y,
                player.getZ() - lair.z, 6.0);
        // mine is the carrier's point from the flood's levels; before the flood is done it is null
        // and chased is used.
        Double mine = closesAt(lair, live, player);
        int at = mine != null ? (int) Math.floor(mine) : chased;
        // t counts from 50 ticks after the escape began; until then the front holds still.
        long t = now - live.escapeAt - 50L;
        // The front is paced by the carrier or whoever is furthest behind.
        int pace = Math.min(at, behind(level, lair, live, player));
        // Closing.step moves the front toward pace with time; the speed changes to CLIMB_SPEED
        // past the descent, and an angle taken from the seed's low 16 bits varies it per lair.
        if (t >= 0) {
            live.front = Closing.step(live.front, pace, t, live.front >= shape.descent
                            ? CLIMB_SPEED : CLOSE_SPEED,
                    (lair.seed & 0xFFFFL) / 65536.0 * 2 * Math.PI);
            long begun = System.nanoTime();
            // 84 cells a tick before the front reaches the foot, CLOSE_CELLS after.
            close(level, lair, live, now,
                    live.front < shape.foot ? 84 : CLOSE_CELLS);
            live.worst = Math.max(live.worst, System.nanoTime() - begun);
            live.most = Math.max(live.most, SLIDES.size() + WAITING.size());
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
        // The carrier is caught once the front is 0.6 points past them, or by Closing.caught while
        // the flood has no level for them; the bowl by the mouth is safe.
        if (!bowl && (mine != null ? live.front >= mine + 0.6
                : Closing.caught(live.front, at, shape.foot))) {
            // A carrier taken with others still in it: it closes on slowly by them.
            if (behind(level, lair, live, player) < Integer.MAX_VALUE) {
                // The carrier is taken with others still in it: the front keeps closing slowly on
                // them, and the lair is not over yet.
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
        // Not out yet: still more than 4 points from the route's end, not in the bowl and not
        // under open sky.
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
        // Forces the flood and the ordering to finish so the closing can go on after the carrier
        // leaves.
        order(level, lair, live);
        // Others still inside keep the run going as a closing on them alone.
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
            // Leaves out the carrier, spectators, the dead, a runner already out or taken, players
            // in a trial run and those in the bowl.
            boolean gone = p == carrier || p.isSpectator() || !p.isAlive()
                    || p.getUUID().equals(live.runner)
                    && (live.carrierTaken || live.carrierOut)
                    || TrialRuns.of(p) != null || inBowl(lair, p);
            Double at = gone ? null : closesAt(lair, live, p);
            if (at != null) {
                least = Math.min(least, (int) Math.floor(at));
            }
        }
        // Test players count as behind at their set points.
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
        // Without a carrier the front is driven here: by whoever is furthest behind, or at SLOWED
        // per tick after the carrier was taken.
        if (carrier == null) {
            // Nobody left behind ends the run: won if the carrier got out, lost if they were
            // taken.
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
            live.front = live.carrierTaken ? live.front + SLOWED
                    : Closing.step(live.front, pace, t, live.front >= live.shape.descent
                                    ? CLIMB_SPEED : CLOSE_SPEED,
                            (lair.seed & 0xFFFFL) / 65536.0 * 2 * Math.PI);
            close(level, lair, live, now, CLOSE_CELLS);
            if (t % 20 == 0) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Lair #%d: the closing %d s on, its carrier %s: its front at point %.1f, by the one behind at point %d",
                        lair.id, t / 20L,
                        live.carrierOut ? "out" : "taken",
                        live.front, pace));
            }
        }
        // A copy, since sending a player to the trial can change the level's player list.
        for (ServerPlayer p : List.copyOf(level.players())) {
            boolean gone = p == carrier || p.isSpectator() || !p.isAlive()
                    || p.getUUID().equals(live.runner)
                    && (live.carrierTaken || live.carrierOut)
                    || TrialRuns.of(p) != null
                    || inBowl(lair, p);
            Double at = gone ? null : closesAt(lair, live, p);
            // Caught when the front is 0.6 points past them; TAKING marks them while
            // Wasteland.enter runs.
            if (at != null && live.front >= at + 0.6) {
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
        // A test player leaves once the front is 0.6 points past their point.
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
        // +0.1 lifts a player standing exactly on a block's top into the cell above it.
        int y = (int) Math.floor(player.getY() + 0.1 - lair.y);
        int z = (int) Math.floor(player.getZ() - lair.z);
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
        // With nothing started, the flood is set up now. A running flood is finished without a
        // budget and a pending ordering is joined, so this call can block the tick.
        if (live.closeOrder == null && live.flooding == null && live.ordering == null) {
            flood(lair, live);
        }
        Flooding flooding = live.flooding;
        if (flooding != null) {
            flooding.run(level, lair, live.shape, Long.MAX_VALUE);
            flooded(lair, live, flooding);
        }
        if (live.ordering != null) {
            live.closeOrder = live.ordering.join();
            live.ordering = null;
        }
        return live.closeOrder;
    }

    private static void flood(WorldLairData.Lair lair, Live live) {
        // Takes the starts from the background task, blocking if it is still running, or computes
        // them here; levels stays empty until the flood is done.
        Starts starts = live.starts != null ? live.starts.join() : Starts.of(live.shape, lair.seed);
        live.starts = null;
        live.flooding = new Flooding(lair, live.shape, starts);
        live.levels = Map.of();
    }

    /** Runs the flooding for up to two milliseconds. */
    private static void floodOn(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // On completion the levels become readable and the ordering starts in the background.
        Flooding flooding = live.flooding;
        if (flooding != null && flooding.run(level, lair, live.shape, FLOOD_NANOS)) {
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
            // Own underground cells with a route index get that index when the flood never reached
            // them, such as cells cut off by a placed block.
            if (LairShape.cell(e.getKey())[1] < 0 && e.getValue() >= 0) {
                flooding.done.putIfAbsent(e.getKey(), (double) e.getValue());
            }
        }
        live.levels = flooding.done;
        live.flooding = null;
        // Sorting runs in the background; order() joins it when the closing first needs it.
        live.ordering = CompletableFuture.supplyAsync(() -> order(lair, shape, flooding), Util.backgroundExecutor());
    }

    /**
     * The cells as {key, point * 16, height, slow}, sorted by point and then
     * from the bottom up.
     */
    private static List<long[]> order(WorldLairData.Lair lair, LairShape shape, Flooding flooding) {
        Map<Long, Double> done = flooding.done;
        Map<Long, Double> closes = new HashMap<>(done);
        long begun = System.nanoTime();
        // Closing.layers may lower a cell's point in closes; cells it lowered count as layered,
        // and the slow cells slide in slower.
        Set<Long> slow = Closing.layers(closes, flooding.open, flooding.squeeze.keySet(), lair.seed);
        double took = (System.nanoTime() - begun) / 1e6;
        List<long[]> order = new ArrayList<>(done.size());
        int layered = 0;
        for (Map.Entry<Long, Double> e : closes.entrySet()) {
            // Points are scaled by 16 and floored, so point 12.3 becomes 196 and the closing
            // compares whole sixteenths.
            order.add(new long[]{e.getKey(), (long) Math.floor(e.getValue() * 16.0),
                    LairShape.cell(e.getKey())[1], slow.contains(e.getKey()) ? 1L : 0L});
            layered += e.getValue() < done.get(e.getKey()) ? 1 : 0;
        }
        // Ties on point go bottom up, so lower cells fill first.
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
            // Squeeze cells start at their own points; own route cells below the mouth's level
            // start at their route index when close to that route point or the next.
            Map<Long, Double> squeeze = Closing.squeeze(shape, seed);
            Map<Long, Double> at = new HashMap<>(squeeze);
            PriorityQueue<Flood> flood = new PriorityQueue<>((a, b) -> Double.compare(a.at, b.at));
            for (Map.Entry<Long, Double> e : at.entrySet()) {
                flood.add(new Flood(e.getValue(), e.getKey()));
            }
            for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
                int[] c = LairShape.cell(e.getKey());
                int i = e.getValue();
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
            // The box has no top bound because the flood only enters cells below the mouth's
            // level.
            x0 = lair.x + shape.min[0] - MARGIN + 4;
            x1 = lair.x + shape.max[0] + MARGIN - 4;
            y0 = lair.y + shape.min[1] - MARGIN + 4;
            z0 = lair.z + shape.min[2] - MARGIN + 4;
            z1 = lair.z + shape.max[2] + MARGIN - 4;
        }

        /** Floods on for up to the given nanoseconds; true once it is done. */
        boolean run(ServerLevel level, WorldLairData.Lair lair, LairShape shape, long nanos) {
            long began = System.nanoTime();
            int n = 1;
            while (!flood.isEmpty()) {
                // The clock is read every 64 polls; returning false leaves the queue as it is for
                // the next slice.
                if ((n & 0x3f) == 0 && System.nanoTime() - began > nanos) {
                    return false;
                }
                Flood head = flood.poll();
                long key = head.cell;
                // A cell settles at its first and lowest point; later queue entries for it are
                // skipped.
                if (!done.containsKey(key)) {
                    done.put(key, head.at);
                    int[] c = LairShape.cell(key);
                    // Only air or liquid spreads further; a solid cell still gets its point in
                    // done but is not added to open.
                    if (fillable(level.getBlockState(pos.set(lair.x + c[0], lair.y + c[1],
                            lair.z + c[2])))) {
                        open.add(key);
                        for (int[] d : SIDES) {
                            int nx = c[0] + d[0];
                            int ny = c[1] + d[1];
                            int nz = c[2] + d[2];
                            long next = LairShape.key(nx, ny, nz);
                            // Neighbours are taken only below the mouth's level; own air always,
                            // outside cells only when loaded, air, out of the sky and inside the
                            // ragged box.
                            if (!done.containsKey(next) && ny < 0) {
                                pos.set(lair.x + nx, lair.y + ny, lair.z + nz);
                                boolean own = shape.air.containsKey(next);
                                // 0 to 7 blocks of slack per column, so the box's edge is ragged
                                int rag = (int) (LairShape.key(nx, 0, nz) * -7046029254386353131L >>> 61);
                                if (own || pos.getX() >= x0 - rag && pos.getX() <= x1 + rag
                                        && pos.getY() >= y0 - rag && pos.getZ() >= z0 - rag
                                        && pos.getZ() <= z1 + rag && level.isLoaded(pos)
                                        && level.getBlockState(pos).isAir() && !level.canSeeSky(pos)) {
                                    // Each step adds one point, so a cave cell three steps from a
                                    // route cell at point 20 gets 23.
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
        // A squared horizontal distance bound; height is ignored.
        return (p[0] - c[0]) * (p[0] - c[0]) + (p[2] - c[2]) * (p[2] - c[2]) <= 10.240000000000002;
    }

    /**
     * Fills the cells behind the front, at most this many a tick; when it
     * cannot keep up the front is held back to the next cell.
     */
    static void close(ServerLevel level, WorldLairData.Lair lair, Live live, long now, int most) {
        // Makes sure closeOrder exists, blocking for the flood or the ordering if need be.
        order(level, lair, live);
        int n = 0;
        // closeOrder points are in sixteenths, so the front is scaled the same way.
        while (live.closed < live.closeOrder.size() && live.closeOrder.get(live.closed)[1] < live.front * 16.0) {
            if (n >= most) {
                // Out of budget: the front is pulled back to the next unfilled cell's point so it
                // cannot run ahead of what is filled.
                live.front = live.closeOrder.get(live.closed)[1] / 16.0;
                break;
            }
            long[] next = live.closeOrder.get(live.closed++);
            int[] c = LairShape.cell(next[0]);
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            // Bowl cells, cells already solid and cells with a player in them are passed over for
            // good, because closed has moved past them.
            if (bowlCell(c) || !fillable(level.getBlockState(pos))
                    || !level.getEntitiesOfClass(Player.class, new AABB(pos)).isEmpty()) {
                continue;
            }
            // heals is false here, so slide always takes its scarred path for these cells.
            live.laid[slide(level, pos, now, false, c[1] == -1, 0.9 - Math.hypot(c[0], c[2]) / 4.0, next[3] != 0L)]++;
            n++;
        }
    }

    /** Whether a cell lies in the mouth's bowl. */
    static boolean bowlCell(int[] c) {
        // Within 20 blocks horizontally of the mouth and no more than 7 below it.
        return c[1] >= -7 && c[0] * c[0] + c[2] * c[2] < 400;
    }

    /** Whether a player stands in the mouth's bowl. */
    static boolean inBowl(WorldLairData.Lair lair, ServerPlayer p) {
        double dx = p.getX() - lair.x;
        double dz = p.getZ() - lair.z;
        // Counts from 7 below the mouth up to just under it, within 20 blocks horizontally.
        return !p.isSpectator() && p.getY() < lair.y && p.getY() >= lair.y - 6 - 1 && dx * dx + dz * dz < 400.0;
    }

    static boolean fillable(BlockState state) { return state.isAir() || state.getBlock() instanceof LiquidBlock; }

    // Returns 0 when the block slides in (or waits to), 1 when laid where nobody sees it, 2 when laid in sight.
    static int slide(ServerLevel level, BlockPos pos, long now, boolean heals, boolean top,
            double scarred, boolean slow) {
        Direction from = null;
        BlockState state = sealing(level, pos);
        // Without healing every cell is scarred; a healing top cell scars with probability
        // scarred, any other one time in four.
        boolean scar = !heals || (top ? level.random.nextDouble() < scarred : level.random.nextInt(4) == 0);
        // A healing top cell looks up to 8 blocks out horizontally, starting in a random
        // direction, for natural full ground to copy, grass becoming dirt.
        if (heals && top) {
            int first = level.random.nextInt(4);
            for (int reach = 1; reach <= 8 && from == null; reach++)
                for (int i = 0; i < 4 && from == null; i++) {
                    Direction d = Direction.from2DDataValue((first + i) % 4);
                    BlockPos n = pos.relative(d, reach);
                    BlockState there = level.getBlockState(n);
                    if (there.isCollisionShapeFullBlock(level, n) && natural(there) && !there.isAir()
                            && !there.is(TremorBlocks.OILED_STONE.get())) {
                        from = d;
                        state = scar ? state
                                : there.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                                        ? net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState() : there;
                    }
                }
        }
        // Then the six neighbours: pass 0 refuses oiled stone; pass 1 accepts it only when blots
        // is cleared; a scarred cell starts at pass 1.
        for (int pass = scar ? 1 : 0; pass < 2 && from == null; pass++)
            for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST,
                    Direction.WEST, Direction.DOWN, Direction.UP }) {
                BlockPos n = pos.relative(d);
                BlockState there = level.getBlockState(n);
                if (there.isCollisionShapeFullBlock(level, n) && !there.hasBlockEntity() && natural(there)
                        && !there.isAir() && (pass == 1 && !blots
                        || !there.is(TremorBlocks.OILED_STONE.get()))) {
                    from = d;
                    state = there.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                            ? net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState() : there;
                    break;
                }
            }
        // A cell within 6 blocks of a player always slides; one only looked at slides while fewer
        // than SLIDES_MOST are sliding; the rest are laid at once.
        int seen = seen(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (seen != 0 && (seen != 1 || SLIDES.size() < SLIDES_MOST)) {
            Direction side = solidSide(level, pos, from);
            // No full neighbour to slide out of yet: the block waits until one appears.
            if (side == null) {
                WAITING.add(new Waiting(level, pos.immutable(), state, slow));
                return 0;
            }
            start(level, pos, state, side, now, slow);
            return 0;
        }
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        return seen == 0 ? 1 : 2;
    }

    // 2 when a player is close by, 1 when one looks towards the point, else 0.
    static int seen(ServerLevel level, double x, double y, double z) {
        int seen = 0;
        for (ServerPlayer player : level.players()) {
            double dx = x - player.getX(), dy = y - player.getEyeY(), dz = z - player.getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Anyone within 6 blocks decides it at once, whatever the others see.
            if (d <= 6) return 2;
            Vec3 look = player.getLookAngle();
            // A dot product of at least cos 70° times the distance means the point is within 70°
            // of where the player looks, and it must be within 64 blocks.
            if (d <= 64 && look.x * dx + look.y * dy + look.z * dz >= SLIDE_VIEW * d) seen = 1;
        }
        return seen;
    }

    /**
     * Flushes the waiting blocks inside the lair's reach: each is set if its cell is still air or
     * liquid, and every one of them leaves the list, set or not.
     */
    private static void unwait(ServerLevel level, WorldLairData.Lair lair, Live live) {
        AABB box = reach(lair, live.shape, 2.0, 2.0);
        WAITING.removeIf(w -> w.level == level && box.contains(w.pos.getX() + 0.5, w.pos.getY() + 0.5, w.pos.getZ() + 0.5)
                && ((fillable(level.getBlockState(w.pos))
                        && level.setBlock(w.pos, w.state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE)) || true));
    }

    /**
     * Toggled by the tint command; slides then glow red when slow and yellow otherwise.
     */
    private static boolean tint;

    /**
     * Salt for the slide timing and pose hashes.
     */
    private static final long SLIDE_SALT = 6036960L;
    /**
     * raiding() counts a point within 48 blocks of a raiding lair's outline.
     */
    static final double RAID_CALM = 48.0;

    /**
     * signs aims for 10 withered patches and 4 sags.
     */
    static final int PATCHES = 10;
    static final int SAGS = 4;
    /**
     * Seeps are tried up to SEEP_TRIES times for at most SEEPS streaks.
     */
    static final int SEEPS = 14;
    static final int SEEP_TRIES = 6000;

    static final int EAT_WAIT = 60;
    static final int EAT_TICKS = 100;
    static final int EATER = 1526726656;
    /**
     * After a web step stirs a sleeper, that player cannot stir one by web again for 160 to 260
     * ticks.
     */
    static final int VEIN_AGAIN = 160, VEIN_MORE = 100;
    /**
     * Only sleepers within 32 blocks are taken as nearest for a web step.
     */
    static final double VEIN_REACH = 32.0;

    /**
     * Prefers the given side; otherwise the first full-block neighbour in north, south, east,
     * west, down, up order, or null.
     */
    private static Direction solidSide(ServerLevel level, BlockPos pos, Direction first) {
        if (first != null && level.getBlockState(pos.relative(first)).isCollisionShapeFullBlock(level, pos.relative(first)))
            return first;
        for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST,
                Direction.WEST, Direction.DOWN, Direction.UP })
            if (level.getBlockState(pos.relative(d)).isCollisionShapeFullBlock(level, pos.relative(d)))
                return d;
        return null;
    }

    private static void start(ServerLevel level, BlockPos pos, BlockState state, Direction from, long now, boolean slow) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        float size = 0.7F;
        // The display starts at 0.7 size, pushed 0.95 blocks out toward the side it comes from.
        float out = 0.6F + size / 2;
        double axis = 2 * Math.PI * unit(SLIDE_SALT + 1, x, y, z);
        float[] start = { from.getStepX() * out, from.getStepY() * out, from.getStepZ() * out, size,
                (float) Math.cos(axis), (float) Math.sin(axis), (float) (0.24 * unit(SLIDE_SALT + 2, x, y, z) - 0.12) };
        // The delay mixes smooth noise and a per-cell hash, so neighbouring cells start at similar
        // times, between 0 and 12 ticks.
        int delay = (int) Math.round(SLIDE_SPREAD * (0.65 * noise(SLIDE_SALT, x * 0.35, y * 0.35, z * 0.35)
                + 0.35 * unit(SLIDE_SALT, x, y, z)));
        // A unit value of 0.5 gives 15 ticks, or 37 when slow after the int cut of 37.5.
        int ticks = (int) ((SLIDE_LEAST + SLIDE_MORE * unit(SLIDE_SALT + 3, x, y, z)) * (slow ? 2.5 : 1));
        Display.BlockDisplay shown = PerchBuild.made(level, state, pos, 0, 0, 0);
        PerchBuild.move(shown, start[0], start[1], start[2], start[4], start[5], start[6], size, 0);
        net.minecraft.nbt.CompoundTag tag = shown.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        net.minecraft.nbt.CompoundTag lit = new net.minecraft.nbt.CompoundTag();
        // The display's brightness is fixed to the light at the cell.
        lit.putInt("block", level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos));
        lit.putInt("sky", level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
        tag.put("brightness", lit);
        if (tint) {
            tag.putBoolean("Glowing", true);
            tag.putInt("glow_color_override", slow ? 0xFF3030 : 0xFFD040);
        }
        shown.load(tag);
        SLIDES.add(new Slide(level, pos, state, shown, now + delay, ticks, start));
    }

    /**
     * The front told to clients: during the escape, or while the closing has cells left, at least
     * 0.5, so 0 means there is no front.
     */
    static double front(Live live, long now) {
        boolean on = live.phase == Phase.ESCAPE
                || live.phase == Phase.CLOSING && live.closeOrder != null
                        && live.closed < live.closeOrder.size();
        return on ? Math.max(0.5, live.front) : 0.0;
    }

    /**
     * Each tick, waiting blocks whose cell was filled by something else are dropped, and those
     * that now have a solid neighbour start sliding. Each slide then follows game time: the
     * display appears at its start tick, moves most of the way in over the fast 3/5, then settles
     * over the rest. At the end the block is set if the cell is still open and free of players,
     * else the display backs out and is removed SLIDE_HOLD ticks later.
     */
    private static void slides() {
        WAITING.removeIf(w -> {
            if (!fillable(w.level.getBlockState(w.pos))) return true;
            Direction side = solidSide(w.level, w.pos, null);
            if (side != null) start(w.level, w.pos, w.state, side, w.level.getGameTime(), w.slow);
            return side != null;
        });
        SLIDES.removeIf(s -> {
            if (s.shown.isRemoved()) return true;
            long t = s.level.getGameTime() - s.at;
            // ticks 15 gives 9 fast ticks and 6 slow ones.
            int fast = s.ticks * 3 / 5;
            float[] f = s.start;
            if (t == 0) {
                PerchBuild.join(s.shown);
                if (s.level.random.nextInt(4) == 0)
                    s.level.playSound(null, s.pos, s.state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8F, 0.6F);
            } else if (t == 1) {
                PerchBuild.move(s.shown, f[0] * 0.15F, f[1] * 0.15F, f[2] * 0.15F, f[4], f[5], f[6] * 0.15F, f[3] + (1.004F - f[3]) * 0.85F, fast);
            } else if (t == 1 + fast) {
                PerchBuild.move(s.shown, 0, 0, 0, f[4], f[5], 0, 1.004F, s.ticks - fast);
            } else if (t == 1 + s.ticks) {
                // A player standing in the cell keeps it open; the display backs out instead.
                if (fillable(s.level.getBlockState(s.pos)) && s.level.getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                        new AABB(s.pos)).isEmpty())
                    s.level.setBlock(s.pos, s.state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                else
                    PerchBuild.move(s.shown, f[0], f[1], f[2], f[4], f[5], f[6], f[3], SLIDE_HOLD);
            } else if (t >= 1 + s.ticks + SLIDE_HOLD) {
                s.shown.discard();
                return true;
            }
            return false;
        });
    }

    static void caught(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player,
            long now, String why, boolean ends) {
        // The node is taken first, so it goes nowhere with the player if the trial does not take
        // them.
        boolean had = takeNode(player, lair.id);
        // TAKING marks the player while Wasteland.enter runs.
        TAKING.add(player.getUUID());
        boolean taken = Wasteland.enter(player, null, true);
        TAKING.remove(player.getUUID());
        if (taken) {
            WorldLairData data = trialData(level.getServer());
            data.claims.caught(player.getUUID(), lair.id, had);
            data.setDirty();
            Tremor.LOGGER.info("Lair #{}: {} is caught ({}){}; the trial takes them", lair.id,
                    player.getGameProfile().getName(), why,
                    had ? " with the node" : ", the node not on them");
            status(level, "worldlair: CAUGHT");
        } else {
            // Not taken: the node they carried goes back into their inventory.
            if (had) player.getInventory().placeItemBackInInventory(node(lair));
            Tremor.LOGGER.info("Lair #{}: {} is caught ({}), but the trial cannot take them now: let go", lair.id,
                    player.getGameProfile().getName(), why);
        }
        if (ends) over(level, lair, live, now, why, false);
    }

    static void over(ServerLevel level, WorldLairData.Lair lair, Live live, long now, String why, boolean shut) {
        // If no flood or ordering had begun, the front is set to the foot once order() has built
        // them.
        boolean sagging = live.closeOrder != null || live.flooding != null || live.ordering != null;
        order(level, lair, live);
        if (!sagging) live.front = live.shape.foot;
        // A lost lair keeps only the cells already closed, so the closing stops where it stands,
        // and its waiting blocks are dropped; a won lair closes the rest.
        if (!shut) {
            live.closeOrder = new ArrayList<>(live.closeOrder.subList(0, live.closed));
            AABB box = reach(lair, live.shape, 2, 2);
            WAITING.removeIf(w -> w.level == level
                    && box.contains(w.pos.getX() + 0.5, w.pos.getY() + 0.5, w.pos.getZ() + 0.5));
        }
        live.phase = Phase.CLOSING;
        live.overAt = now;
        live.ghosts.clear();
        unglow(level, live);
        int swept = sweepNodes(level, lair, live.shape);
        ServerPlayer runner = live.runner == null ? null : level.getServer().getPlayerList().getPlayer(live.runner);
        // When the lair is won, the runner's ender-chest nodes go to the belly too.
        if (runner != null && shut) swept += swallowNodes(level, runner, lair.id, true);
        if (swept > 0) Tremor.LOGGER.info("Lair #{}: {} node(s) not carried out go into the belly", lair.id, swept);
        for (MiniTremor mini : live.minis) mini.sinkAway();
        lair.spent = true;
        lair.won = shut; lair.wonKnown = true; lair.wonAt = now;
        // cleansedDays × 24,000 ticks, so 2.5 days is 60,000 ticks.
        lair.cleansedUntil = now + (long) (TremorConfig.COMMON.worldLair.cleansedDays.get() * 24000L);
        WorldLairData.get(level).setDirty();
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the raid is over ({}, {}); cleansed for {} days", lair.id, why,
                shut ? "won: it stays shut" : "lost: it comes alive again after them",
                TremorConfig.COMMON.worldLair.cleansedDays.get());
        if (live.closeOrder != null)
            Tremor.LOGGER.info("Lair #{}: its closing slid {} blocks in where a player would see them, laid {} where nobody would and {} in sight past {} at once ({} sliding or waiting at most)", lair.id,
                    live.laid[0], live.laid[1], live.laid[2], SLIDES_MOST, live.most);
    }

    private static void closing(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // Moves the front a fixed step each tick and fills up to 84 cells.
        live.front += 0.6900000000000001;
        close(level, lair, live, now, 84);
        // Once every cell is closed the stalks stop pulsing, waiting blocks are set, entities
        // removed and the lair is SPENT.
        if (live.closed >= live.closeOrder.size()) {
            live.phase = Phase.SPENT;
            for (int[] stalk : live.shape.socket.subList(0, 2)) {
                BlockPos pos = at(lair, stalk[0], stalk[1], stalk[2]);
                if (level.getBlockState(pos).is(TremorBlocks.LAIR_VEIN.get()))
                    level.setBlock(pos, TremorBlocks.LAIR_VEIN.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            unwait(level, lair, live);
            forget(live);
            Tremor.LOGGER.info("Lair #{}: shut and spent", lair.id);
        }
    }

    public static Vec3 home(ServerPlayer player, ServerLevel level, Vec3 pos) {
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            // Only a won lair applies, and only when the position is below its mouth and within 8
            // blocks of its outline box.
            int[] o = lair.spent && lair.won && pos.y < lair.y ? outlineNow(lair) : null;
            if (o != null && new AABB(lair.x + o[0], lair.y + o[1], lair.z + o[2],
                    lair.x + o[3] + 1, lair.y + o[4] + 1, lair.z + o[5] + 1).inflate(8).contains(pos)) {
                double[] at = beforeMouth(lair, shape(lair), 9);
                BlockPos column = BlockPos.containing(at[0], 0, at[1]);
                // getChunkAt loads the column's chunk so the heightmap read is current.
                level.getChunkAt(column);
                double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                                "Lair #%d: %s, taken in it, comes home at its mouth, %.1f %.1f %.1f: it is shut for good",
                        lair.id, player.getGameProfile().getName(), at[0], y, at[1]));
                return new Vec3(at[0], y, at[1]);
            }
        }
        return pos;
    }

    public static void trialOver(ServerPlayer player, boolean won) {
        WorldLairData data = trialData(player.server);
        // The claim store decides what is owed; reward pays owed nodes out later.
        LairClaims.Claim claim = data.claims.over(player.getUUID(), won);
        if (claim != null) data.setDirty();
        if (claim != null && won)
            Tremor.LOGGER.info(claim.carried()
                            ? "Lair #{}: {} won the trial it took them into: the node is theirs"
                            : "Lair #{}: {} won the trial it took them into, but did not carry its node: nothing owed",
                    claim.lair(), player.getGameProfile().getName());
    }

    private static void reward(MinecraftServer server) {
        WorldLairData data = trialData(server);
        // Each owed player who is online, alive and outside the trial dimensions gets a plain node
        // and leaves the list.
        boolean changed = data.claims.owed().removeIf(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null || !player.isAlive() || inTrial(player)) return false;
            player.getInventory().placeItemBackInInventory(NodeBlock.item(0));
            Tremor.LOGGER.info("World lairs: {} is home and has the node", player.getGameProfile().getName());
            return true;
        });
        // Claims of players back home, not in a trial or a trial run, are dropped with nothing
        // owed.
        changed |= data.claims.claims().entrySet().removeIf(e -> {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null || inTrial(player) || TrialRuns.of(player) != null) return false;
            Tremor.LOGGER.info("Lair #{}: {} is home with no win of the trial it took them into: nothing owed",
                    e.getValue().lair(), player.getGameProfile().getName());
            return true;
        });
        if (changed) data.setDirty();
    }

    private static boolean inTrial(ServerPlayer player) {
        return Wasteland.is(player.level()) || Depth.is(player.level());
    }

    private static void cleanse(ServerLevel level) {
        // Sends away tremors near a raid or inside a lair; elsewhere only natural, AI-driven, calm
        // ones standing where mayRise says no.
        for (var runtime : tremor.entity.TremorManager.runtimes(level)) {
            TremorEntity entity = runtime.entity();
            if (entity == null || entity.leaving() || entity.absorbed()) continue;
            tremor.core.math.Vec3 at = entity.crawler().position();
            boolean raid = raiding(level, at.x(), at.z())
                    || inLair(level, at.x(), at.y(), at.z());
            // Outside a raid, frenzied, released, AI-less or unnatural tremors are left alone, as
            // are those where something may rise.
            if (!raid && (entity.frenzy() || entity.released() || !entity.aiEnabled()
                    || !entity.natural() || mayRise(level, at.x(), at.z()))) continue;
            entity.setLeaving(true);
            runtime.stop();
            Tremor.LOGGER.info(raid
                            ? "Tremor #{} is by a lair whose raid is on: it goes down under the ground"
                            : "Tremor #{} came into a lair or a place its raid cleansed: it sinks away",
                    entity.instance());
        }
        // Awakenings are called off for players near a raid or inside a lair.
        for (ServerPlayer player : level.players()) {
            if ((!raiding(level, player.getX(), player.getZ())
                    && !inLair(level, player.getX(), player.getY(), player.getZ()))
                    || !AwakeningManager.callOff(player,
                            "a lair's raid is on round them, or they are in one")) continue;
            Tremor.LOGGER.info("World lairs: the Awakening on {} is called off, a lair's raid is on round them",
                    player.getGameProfile().getName());
        }
    }

    static boolean raids(Live live) {
        // Relies on Phase order: RAID, LOOSE and ESCAPE lie between these ordinals.
        return live.phase.ordinal() >= Phase.RAID.ordinal() && live.phase.ordinal() <= Phase.ESCAPE.ordinal();
    }

    static boolean inLair(ServerLevel level, double x, double y, double z) {
        for (var live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            // Only awake lairs are checked, within 8 blocks of their shape.
            if (lair != null && lair.formed && level(lair, live.shape, x, y, z, 8.0) != Integer.MIN_VALUE) return true;
        }
        return false;
    }

    public static boolean raiding(ServerLevel level, double x, double z) {
        for (var live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = raids(live) ? lair(level, live.id) : null;
            // Only awake lairs in their raid phases, within RAID_CALM of their outline.
            if (lair != null && about(lair, x, z, RAID_CALM)) return true;
        }
        return false;
    }

    // ---- the signs ------------------------------------------------------------------------------

    /**
     * Lays the marks a lair leaves around it — withered patches and sunken ground on the surface
     * over its chambers, and oiled stone on the cave walls near them.
     */
    static void signs(ServerLevel level, WorldLairData.Lair lair, LairShape shape, Random rng) {
        int patches = 0, sags = 0;
        // Up to 80 tries; patches come first, and sags only once all ten patches are laid.
        for (int i = 0; i < 80 && (patches < PATCHES || sags < SAGS); i++) {
            LairShape.Chamber c = shape.chambers.get(rng.nextInt(shape.chambers.size()));
            // A random spot within the chamber's radius plus 6, straight above it.
            double a = rng.nextDouble() * 2 * Math.PI, d = rng.nextDouble() * (c.radius + 6);
            int x = lair.x + c.x + (int) Math.round(d * Math.cos(a));
            int z = lair.z + c.z + (int) Math.round(d * Math.sin(a));
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            if (patches < PATCHES) {
                if (wither(level, x, z, 1.5 + rng.nextDouble() * 1.8, rng)) patches++;
            } else if (sag(level, x, z, rng)) {
                sags++;
            }
        }
        int seeps = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Seeps go only into cave air outside the lair's own shape, out of sight of the sky,
        // against the first stone wall found beside it.
        for (int i = 0; !blots && i < SEEP_TRIES && seeps < SEEPS; i++) {
            LairShape.Chamber c = shape.chambers.get(rng.nextInt(shape.chambers.size()));
            int r = c.radius + 24;
            int x = c.x + rng.nextInt(2 * r + 1) - r;
            int z = c.z + rng.nextInt(2 * r + 1) - r;
            // y from 16 below to 15 above the chamber.
            int y = c.y + rng.nextInt(32) - 16;
            m.set(lair.x + x, lair.y + y, lair.z + z);
            if (shape.air(x, y, z) || !level.hasChunk(m.getX() >> 4, m.getZ() >> 4)
                    || !level.getBlockState(m).isAir() || level.canSeeSky(m)) continue;
            for (Direction f : Direction.Plane.HORIZONTAL) {
                BlockPos wall = m.relative(f);
                if (!level.getBlockState(wall).is(BlockTags.BASE_STONE_OVERWORLD)) continue;
                // A streak running down the wall, only where the stone faces open air.
                int len = 2 + rng.nextInt(4);
                for (int k = 0; k < len; k++) {
                    // wall.above(2 - k) runs from 2 above the found wall downward, so len 3 covers
                    // +2, +1 and 0.
                    BlockPos p = wall.above(2 - k);
                    if (!level.getBlockState(p).is(BlockTags.BASE_STONE_OVERWORLD)
                            || !level.getBlockState(p.relative(f.getOpposite())).isAir()) continue;
                    level.setBlock(p, TremorBlocks.OILED_STONE.get().defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                seeps++;
                break;
            }
        }
        Tremor.LOGGER.info("World lair #{}: {} withered patches, {} sags over it, {} seeps in the caves round it",
                lair.id, patches, sags, seeps);
    }

    /** A spot of dead ground. Returns whether any grass was turned. */
    private static boolean wither(ServerLevel level, int x, int z, double radius, Random rng) {
        boolean any = false;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // A ragged edge: each column's cutoff is 70% to 100% of the radius.
            if (Math.hypot(dx, dz) > radius * (0.7 + 0.3 * rng.nextDouble())) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) - 1;
            BlockPos top = new BlockPos(x + dx, surface, z + dz);
            BlockState state = level.getBlockState(top);
            BlockPos above = top.above();
            BlockState over = level.getBlockState(above);
            // Grass turns to podzol one time in three, else coarse dirt.
            if (state.is(Blocks.GRASS_BLOCK)) {
                level.setBlock(top, rng.nextInt(3) == 0 ? Blocks.PODZOL.defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                any = true;
            }
            // One plant dies; a tall plant loses its top half with it.
            if (!over.isAir() && (over.is(BlockTags.REPLACEABLE) || over.is(BlockTags.FLOWERS))
                    && over.getFluidState().isEmpty() && !over.is(Blocks.SNOW)) {
                boolean dry = rng.nextInt(3) == 0
                        && Blocks.DEAD_BUSH.defaultBlockState().canSurvive(level, above);
                level.setBlock(above, dry ? Blocks.DEAD_BUSH.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                if (level.getBlockState(above.above()).is(over.getBlock()))
                    level.setBlock(above.above(), Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return any;
    }

    /**
     * Sinks loose ground by one block around a spot: the surface block drops into the natural
     * block under it, taking the plant on top with it. Returns whether any column sank.
     */
    private static boolean sag(ServerLevel level, int x, int z, Random rng) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Corners are skipped half the time, and any column but the middle one in five.
            if (Math.abs(dx) + Math.abs(dz) == 2 && rng.nextBoolean()) continue;
            if (rng.nextInt(5) == 0 && !(dx == 0 && dz == 0)) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) - 1;
            BlockPos top = new BlockPos(x + dx, surface, z + dz);
            BlockPos under = top.below();
            BlockState state = level.getBlockState(top);
            BlockState below = level.getBlockState(under);
            // Only dirt, sand or gravel sinks, and only into a natural block that is not air.
            if (!(state.is(BlockTags.DIRT) || state.is(Blocks.SAND) || state.is(Blocks.GRAVEL))
                    || !natural(below) || below.isAir()) continue;
            BlockState over = level.getBlockState(top.above());
            if (!over.isAir() && !over.is(BlockTags.REPLACEABLE)) continue;
            // The top half of a tall plant is cleared along with it.
            if (level.getBlockState(top.above(2)).is(over.getBlock()))
                level.setBlock(top.above(2), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(top.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // The surface block is copied over the one below and its old place emptied, so the
            // column drops one block.
            level.setBlock(under, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            n++;
        }
        return n > 0;
    }

    // ---- placed blocks --------------------------------------------------------------------------

    private static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only players count; the first lair whose reach, 2 blocks round and up to the mouth's
        // level, holds the block records it.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer)) return;
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return;
        BlockPos pos = event.getPos();
        // Remember blocks a player sets inside a lair that is not closing or spent.
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            // Closing and spent lairs do not record placements.
            if (lair == null || live.phase == Phase.SPENT || live.phase == Phase.CLOSING) continue;
            if (reach(lair, live.shape, 2.0, 0).contains(pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5)) {
                live.placed.put(pos.immutable(), level.getGameTime());
                return;
            }
        }
    }

    /**
     * Eats the blocks players set in the lair, checked every fifth tick: each one shows cracks
     * and then goes, its contents and itself kept in the belly.
     */
    static void eat(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // Checked every fifth tick.
        if (live.placed.isEmpty() || now % 5 != 0) return;
        live.placed.entrySet().removeIf(entry -> {
            BlockPos pos = entry.getKey();
            BlockState state = level.getBlockState(pos);
            // A stable crack id per position: fixed high bits plus the low 24 bits of the packed
            // position's hash. The same id must be used to clear the cracks later, or they stay on the
            // client.
            int breaker = EATER + (Long.hashCode(pos.asLong()) & 0xFFFFFF);
            // Already gone, unbreakable or the heart: forget it and clear its cracks.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                    || state.is(TremorBlocks.LAIR_HEART.get())) {
                level.destroyBlockProgress(breaker, pos, -1);
                return true;
            }
            // Sixty ticks of grace, then a hundred of cracking, counted from when the block was
            // set or from live.start, whichever is later.
            long peeled = now - Math.max(entry.getValue(), live.start) - EAT_WAIT;
            // Still in its grace period.
            if (peeled < 0) return false;
            if (peeled < EAT_TICKS) {
                // Progress runs 0 to 9: 50 ticks into the cracking gives stage 5.
                level.destroyBlockProgress(breaker, pos, (int) (peeled * 10 / EAT_TICKS));
                return false;
            }
            level.destroyBlockProgress(breaker, pos, -1);
            // Contents and the block itself go to the belly.
            BlockEntity taken = level.getBlockEntity(pos);
            // A container's contents go to the belly before the block itself.
            if (taken instanceof Container held) {
                for (int j = 0; j < held.getContainerSize(); j++) Belly.keep(level, held.getItem(j), null);
                held.clearContent();
            }
            Belly.keep(level, new ItemStack(state.getBlock().asItem()), null);
            level.levelEvent(2001, pos, Block.getId(state)); // break particles and sound
            // The other half of a door or tall plant is cleared too, so no half is left standing.
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
                if (level.getBlockState(other).is(state.getBlock()))
                    level.setBlock(other, Blocks.CAVE_AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            Tremor.LOGGER.info("Lair #{}: eats {} at {} {} {}", lair.id,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                    pos.getX(), pos.getY(), pos.getZ());
            return true;
        });
    }

    // ---- the hearing ---------------------------------------------------------------------------

    /** Whether any lair in this level is asleep with sleepers that could hear. */
    public static boolean listens(ServerLevel level) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        return lives != null && lives.values().stream().anyMatch(l ->
                l.phase == Phase.ASLEEP && (!l.sleepers.isEmpty() || !l.sentries.isEmpty()));
    }

    /** Near enough that {@link #vibration} could do anything with a noise here. */
    public static boolean wants(ServerLevel level, Vec3 pos) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return false;
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            // Within 16 of the outline horizontally and no higher than 16 above the mouth.
            if (lair != null && live.phase == Phase.ASLEEP && (!live.sleepers.isEmpty() || !live.sentries.isEmpty()) && about(lair, pos.x, pos.z, 16.0)
                    && pos.y <= lair.y + 16) return true;
        }
        return false;
    }

    public static void vibration(ServerLevel level, Vibration v, ServerPlayer player) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        // Noises from mobs, spectators and creative players are ignored.
        if (lives == null || player == null || v.mob() || player.isSpectator() || player.isCreative()) return;
        long now = level.getGameTime();
        HearingParams params = TremorConfig.COMMON.hearingParams();
        LevelVoxelView terrain = null;
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            if (lair == null || live.phase != Phase.ASLEEP) continue;
            List<SleeperEntity> all = new ArrayList<>(live.sleepers);
            all.addAll(live.sentries.values());
            for (SleeperEntity s : all) {
                if (s.isRemoved() || now - s.stirredAt < STIR_AGAIN) continue; // stirred too recently
                // Sleepers more than 32 blocks (1,024 squared) from the source are skipped.
                if (s.distanceToSqr(v.source().x(), v.source().y(), v.source().z()) > 1024) continue;
                // The terrain view is made only once a sleeper is close enough to need it.
                if (terrain == null) terrain = new LevelVoxelView(level);
                double heard = Hearing.perceived(terrain, v.source(),
                        new tremor.core.math.Vec3(s.getX(), s.getY() + 0.5, s.getZ()),
                        v.loudness(), v.footing(), v.foliage(terrain), params);
                if (heard < params.threshold()) continue;
                s.stir(now);
                // A stirred sleeper raises a mini only while roomFor allows.
                if (roomFor(live, player)) {
                    mini(level, lair, live, s, player, 1);
                }
                Tremor.LOGGER.info("Lair #{}: a sleeper hears {} ({}, {} heard): it stirs",
                        lair.id, player.getGameProfile().getName(), v.event(),
                        String.format(Locale.ROOT, "%.2f", heard));
            }
        }
    }

    // ---- the nest ------------------------------------------------------------------------------

    /** The live sleeper whose knot covers this block, or null. */
    static SleeperEntity knot(ServerLevel level, BlockPos pos) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return null;
        for (Live live : lives.values()) {
            List<SleeperEntity> all = new ArrayList<>(live.sleepers);
            all.addAll(live.sentries.values());
            WorldLairData.Lair lair = lair(level, live.id);
            for (SleeperEntity s : all) {
                if (lair == null || s.isRemoved()) continue;
                // Sunk sleepers, with mass 0, and those with no knot index are passed over.
                if (s.mass() <= 0 || s.index < 0) continue;
                if (live.knots[s.index].covers(pos.getX() - lair.x, pos.getY() - lair.y,
                        pos.getZ() - lair.z)) return s;
            }
        }
        return null;
    }

    /** A player dug into a sleeper's knot: unless it stirred recently, it stirs now. */
    static void dug(ServerLevel level, SleeperEntity s, ServerPlayer player) {
        long now = level.getGameTime();
        // Creative players never stir, and a sleeper that stirred recently ignores the digging.
        if (player.isCreative() || now - s.stirredAt < STIR_AGAIN) return;
        Map<Integer, Live> lives = LIVE.getOrDefault(level.dimension(), Map.of());
        Live live = lives.get(s.lair);
        WorldLairData.Lair lair = live == null ? null : lair(level, live.id);
        if (lair == null || live.phase != Phase.ASLEEP) return;
        s.stir(now);
        if (roomFor(live, player)) {
            mini(level, lair, live, s, player, 1);
        }
        Tremor.LOGGER.info("Lair #{}: {} digs into a sleeper's knot at {} {} {}: it stirs",
                lair.id, player.getGameProfile().getName(), (int) Math.floor(s.homeX),
                (int) Math.round(s.homeY), (int) Math.floor(s.homeZ));
    }

    /**
     * Reads where each player stands in a sleeping lair: standing on a sleeper's knot stirs that
     * sleeper, and stepping onto the web stirs the nearest one, unless the player sneaks.
     */
    private static void veinStep(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        if (live.phase != Phase.ASLEEP) return;
        List<SleeperEntity> all = new ArrayList<>(live.sleepers);
        all.addAll(live.sentries.values());
        all.removeIf(s -> s.isRemoved() || s.mass() <= 0);
        if (all.isEmpty()) return;
        for (ServerPlayer p : level.players()) {
            double rx = p.getX() - lair.x, ry = p.getY() - lair.y, rz = p.getZ() - lair.z;
            int x = (int) Math.floor(rx), y = (int) Math.floor(ry + 0.1), z = (int) Math.floor(rz);
            // Only grounded survival players standing in the lair's air count.
            if (p.isSpectator() || p.isCreative() || !p.onGround() || !live.shape.air(x, y, z)) continue;
            SleeperEntity near = null; double nd = VEIN_REACH * VEIN_REACH;
            for (SleeperEntity s : all) {
                // Standing on a knot stirs its sleeper as often as STIR_AGAIN allows, with no
                // per-player cooldown.
                if (s.index >= 0 && now - s.stirredAt >= STIR_AGAIN
                        && live.knots[s.index].covers(x, y - 1, z))
                    disturbed(level, lair, live, s, p, now,
                            "steps on a sleeper's knot", "worldlair: NEST");
                double d = s.distanceToSqr(p); if (d < nd) { nd = d; near = s; }
            }
            long[] st = STEPS.computeIfAbsent(p.getUUID(), id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
            // texel is the position in sixteenths of a block; the web check runs only when it
            // changes, so standing still is read once.
            long texel = BlockPos.asLong((int) Math.floor(rx * 16), y, (int) Math.floor(rz * 16));
            if (texel == st[1]) continue;
            st[1] = texel;
            BlockPos under = at(lair, x, y - 1, z);
            // The web needs the player's own cooldown past, the nearest sleeper rested, no
            // sneaking, a solid block underfoot, and LairWeb placing the sub-block point on the
            // web.
            if (now >= st[0] && near != null && now - near.stirredAt >= STIR_AGAIN
                    && !p.isSteppingCarefully()
                    && level.getBlockState(under).isSolidRender(level, under)
                    && LairWeb.on(LairWeb.under(live.shape, x, y, z), rx, rz)) {
                disturbed(level, lair, live, near, p, now, "steps on the web", "worldlair: VEIN");
                // Each web stir sets that player's cooldown.
                st[0] = now + VEIN_AGAIN + level.random.nextInt(VEIN_MORE + 1);
            }
        }
    }

    /** Stirs a sleeper a player disturbed, raises a wave if there is room, logs it and posts the status. */
    private static void disturbed(ServerLevel level, WorldLairData.Lair lair, Live live, SleeperEntity s,
                                  ServerPlayer p, long now,
                                  String what, String note) {
        s.stir(now);
        if (roomFor(live, p)) mini(level, lair, live, s, p, 1);
        Tremor.LOGGER.info("Lair #{}: {} {} at {} {} {}: the sleeper at {} {} {} stirs",
                lair.id, p.getGameProfile().getName(), what,
                (int) Math.floor(p.getX()), (int) Math.floor(p.getY() + 0.1),
                (int) Math.floor(p.getZ()),
                (int) Math.floor(s.homeX), (int) Math.round(s.homeY),
                (int) Math.floor(s.homeZ));
        status(level, note);
    }

    /** The lair with this id in the level's saved data, or null. */
    static WorldLairData.Lair lair(ServerLevel level, int id) {
        // A linear search of the saved list.
        for (WorldLairData.Lair l : WorldLairData.get(level).lairs()) if (l.id == id) return l;
        return null;
    }

    /**
     * Whether something may rise here: not where a lair is being raided, not near a lair that
     * still stands, and not near a spent lair while its cleansed time lasts.
     */
    public static boolean mayRise(ServerLevel level, double px, double pz) {
        if (raiding(level, px, pz)) return false;
        long now = level.getGameTime();
        final int WEDGE_BEYOND = 24;
        int cleansed = TremorConfig.COMMON.worldLair.cleansedDistance.get();
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            // Measured to the lair and to its middle, whichever is nearer.
            double[] mid = middle(lair);
            // Measured to the lair and to its middle, whichever is nearer.
            double out = Math.min(lair.distance(px, pz), Math.hypot(px - mid[0], pz - mid[1]));
            // An unspent lair blocks within 24 blocks; a spent one within cleansedDistance until
            // cleansedUntil.
            if (!lair.spent && out < WEDGE_BEYOND) return false;
            if (lair.spent && now < lair.cleansedUntil && out < cleansed) return false;
        }
        return true;
    }

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		// The make subcommand without a position is forced near the player; make natural runs the
		// same search with spacing and site checks.
		return Commands.literal("worldlair")
				.then(Commands.literal("make")
						.executes(ctx -> makeNear(ctx, true))
						.then(Commands.literal("natural").executes(ctx -> makeNear(ctx, false)))
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(ctx -> makeAt(ctx, null))
								.then(Commands.argument("seed", LongArgumentType.longArg())
										.executes(ctx -> makeAt(ctx, LongArgumentType.getLong(ctx, "seed"))))))
				.then(Commands.literal("go")
						.executes(ctx -> go(ctx, "heart", 0))
						.then(Commands.literal("entrance").executes(ctx -> go(ctx, "entrance", 0)))
						.then(Commands.literal("mouth").executes(ctx -> go(ctx, "mouth", 0)))
						.then(Commands.literal("sleeper").executes(ctx -> go(ctx, "sleeper", 0)))
						.then(Commands.literal("far").executes(ctx -> go(ctx, "far", 0)))
						.then(Commands.literal("cave")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
										.executes(ctx -> go(ctx, "cave", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("cache")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
										.executes(ctx -> go(ctx, "cache", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("knot")
								.then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
										.executes(ctx -> go(ctx, "knot", IntegerArgumentType.getInteger(ctx, "n")))))
						.then(Commands.literal("way")
								.then(Commands.argument("point", IntegerArgumentType.integer(0, 2000))
										.executes(ctx -> go(ctx, "way", IntegerArgumentType.getInteger(ctx, "point")))
										.then(Commands.literal("in")
												.executes(ctx -> go(ctx, "way in", IntegerArgumentType.getInteger(ctx, "point")))))))
				.then(Commands.literal("raid").executes(WorldLairs::raidCommand))
				.then(Commands.literal("crack").executes(WorldLairs::crackCommand))
				.then(Commands.literal("skip").executes(ctx -> skip(ctx, 1))
						.then(Commands.argument("steps", IntegerArgumentType.integer(0, 3600))
								.executes(ctx -> skip(ctx, IntegerArgumentType.getInteger(ctx, "steps")))))
				.then(Commands.literal("ghost")
						.then(Commands.argument("point", DoubleArgumentType.doubleArg(0.0, 2000.0)).executes(WorldLairs::ghost)))
				.then(Commands.literal("reset").executes(WorldLairs::reset))
				.then(Commands.literal("tint").executes(ctx -> {
					// Flips the outline on slides started from now on.
					tint = !tint;
					ctx.getSource().sendSuccess(() -> Component.literal("The closing's slides " + (tint ? "outlined" : "plain")),
							false);
					return 1;
				}))
				.then(Commands.literal("standin")
						.then(Commands.literal("clear").executes(ctx -> {
							// Returns how many were cleared.
							int n = STAND_INS.size();
							STAND_INS.clear();
							return n;
						}))
						.then(Commands.argument("name", StringArgumentType.word())
								.executes(ctx -> standIn(ctx, true))
								.then(Commands.literal("die").executes(ctx -> standIn(ctx, false)))))
				.then(Commands.literal("list").executes(WorldLairs::list))
				.then(Commands.literal("cost").executes(WorldLairs::cost))
				.then(Commands.literal("heap").executes(WorldLairs::heap))
				.then(Commands.literal("fake")
						.then(Commands.argument("n", IntegerArgumentType.integer(1, 500))
								.executes(ctx -> fake(ctx, IntegerArgumentType.getInteger(ctx, "n"), false))
								.then(Commands.literal("old").executes(ctx -> fake(ctx, IntegerArgumentType.getInteger(ctx, "n"), true)))))
				.then(Commands.literal("trialover")
						.then(Commands.literal("won").executes(ctx -> trialOverCommand(ctx, true)))
						.then(Commands.literal("lost").executes(ctx -> trialOverCommand(ctx, false))))
				.then(Commands.literal("clear").executes(WorldLairs::clear));
	}

	private static int trialOverCommand(CommandContext<CommandSourceStack> ctx, boolean won)
			throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		trialOver(player, won);
		WorldLairData data = trialData(player.server);
		// Reports the counts after the claim is closed.
		String text = "Trial over (" + (won ? "won" : "lost") + "): " + data.claims.claims().size()
				+ " caught by lairs, " + data.claims.owed().size() + " owed a node"
				+ (data.claims.owes(player.getUUID()) ? ", " + player.getGameProfile().getName() + " among them" : "");
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		return 1;
	}

	private static int heap(CommandContext<CommandSourceStack> ctx) {
		// Runs three collections before reading used memory, then counts lairs and how many still
		// hold a shape; it returns the number of shapes.
		for (int i = 0; i < 3; i++) {
			System.gc();
		}
		Runtime runtime = Runtime.getRuntime();
		int lairs = 0;
		int shapes = 0;
		for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
			for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
				lairs++;
				shapes += lair.shape != null ? 1 : 0;
			}
		}
		String text = String.format(Locale.ROOT, "Heap %.1f MB in use after a collection; %d lairs, %d shapes held",
				(runtime.totalMemory() - runtime.freeMemory()) / 1048576.0, lairs, shapes);
		Tremor.LOGGER.info(text);
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		return shapes;
	}

	private static int fake(CommandContext<CommandSourceStack> ctx, int n, boolean old) {
		ServerLevel level = ctx.getSource().getLevel();
		WorldLairData data = WorldLairData.get(level);
		WorldLairConfig config = TremorConfig.COMMON.worldLair;
		for (int i = 0; i < n; i++) {
			// Seeds come from SeedMix of a fixed base and the index, so the same n gives the same
			// lairs.
			long seed = SeedMix.of(64078L, i);
			LairShape shape = new LairShape(seed, config.chambers.get(), config.sleepers.get(),
					config.sentries.get(), config.caches.get());
			// 1,000 blocks apart along x from 20,000, none of them carved.
			WorldLairData.Lair lair = data.add(20000 + 1000 * i, 100, 20000, seed, shape,
					config.chambers.get(), config.sleepers.get(), config.sentries.get(),
					config.caches.get(), level.getGameTime());
			lair.formed = true;
			// The shape is dropped so each one is rebuilt on demand; old also drops the outline.
			lair.shape = null;
			if (old) {
				lair.outline = null;
			}
		}
		data.setDirty();
		ctx.getSource().sendSuccess(() -> Component.literal("Kept " + n + " lairs far out east"), false);
		return n;
	}

	private static int cost(CommandContext<CommandSourceStack> ctx) {
		// Means over the ticks counted since the last call; max(1, …) avoids dividing by zero when
		// none were counted.
		int n = Math.max(1, ticksCounted);
		String text = String.format(Locale.ROOT,
				"Server ticks %d: whole %.2f ms mean, %.2f ms longest; the lairs' part %.2f ms mean, %.2f ms longest",
				ticksCounted, tickSum / 1e6 / n, tickMost / 1e6, lairSum / 1e6 / n, lairMost / 1e6);
		lairMost = 0L;
		lairSum = 0L;
		tickMost = 0L;
		tickSum = 0L;
		ticksCounted = 0;
		Tremor.LOGGER.info(text);
		ctx.getSource().sendSuccess(() -> Component.literal(text), false);
		return 1;
	}

	private static int makeNear(CommandContext<CommandSourceStack> ctx, boolean force) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		// placeNear runs forced or natural depending on the subcommand.
		WorldLairData.Lair lair = placeNear(player.serverLevel(), player, force);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No place round you suits a lair's mouth"));
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d is being carved, its mouth at %d %d %d", lair.id, lair.x, lair.y, lair.z)), true);
		return 1;
	}

	private static int makeAt(CommandContext<CommandSourceStack> ctx, Long seed) throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
		ServerLevel level = ctx.getSource().getLevel();
		// Always forced at a given position; without a seed one is drawn from the level.
		WorldLairData.Lair lair = make(level, pos.getX(), pos.getY(), pos.getZ(),
				seed != null ? seed : level.random.nextLong(), true);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No lair fits under there (too near the bottom of the world)"));
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d is being carved, its mouth at %d %d %d", lair.id, lair.x, lair.y, lair.z)), true);
		return 1;
	}

	// World x and z a given distance out from the mouth, along the direction of the route's last stretch.
	static double[] beforeMouth(WorldLairData.Lair lair, LairShape shape, double far) {
		// The direction from the route point five before the end to the end; with a last stretch
		// heading +x and far 9, the point is 9 blocks past the mouth in +x.
		double[] out = shape.route.get(shape.route.size() - 1);
		double[] in = shape.route.get(shape.route.size() - 6);
		double ax = out[0] - in[0];
		double az = out[2] - in[2];
		double d = Math.max(0.001, Math.hypot(ax, az));
		return new double[]{lair.x + out[0] + 0.5 + ax / d * far, lair.z + out[2] + 0.5 + az / d * far};
	}

	// Teleports the player to a viewpoint in the nearest lair, facing the spot of interest.
	private static int go(CommandContext<CommandSourceStack> ctx, String where, int n) throws CommandSyntaxException {
		// Views are taken in the lair whose mouth is nearest the player.
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();
		WorldLairData.Lair lair = WorldLairData.get(level).lairs().stream()
				.min((a, b) -> Double.compare(a.distance(player.getX(), player.getZ()),
						b.distance(player.getX(), player.getZ()))).orElse(null);
		if (lair == null) {
			ctx.getSource().sendFailure(Component.literal("No lair in this level"));
			return 0;
		}
		LairShape shape = shape(lair);
		double[] mid = middle(lair);
		float pitch = Float.NaN;
		double x;
		double z;
		double y;
		double lx;
		double ly;
		double lz;
		switch (where) {
			case "entrance":
			case "mouth": {
				// mouth stands 9 blocks out on the surface; entrance 5 blocks out and 5 up.
				double[] before = beforeMouth(lair, shape, where.equals("mouth") ? 9.0 : 5.0);
				x = before[0];
				z = before[1];
				y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x),
						(int) Math.floor(z)) + (where.equals("mouth") ? 0 : 5);
				lx = lair.x + 0.5;
				ly = lair.y - 2;
				lz = lair.z + 0.5;
				break;
			}
			case "sleeper": {
				int[] s = shape.sleepers.get(0);
				double dx = s[0] - shape.heart.x;
				double dz = s[2] - shape.heart.z;
				double d = Math.max(0.001, Math.hypot(dx, dz));
				int bx = s[0];
				int bz = s[2];
				// Step back from the sleeper toward the heart's edge until there is headroom.
				for (double far = 3.5; far > 0.0; far -= 0.5) {
					bx = (int) Math.round(s[0] + dx / d * far);
					bz = (int) Math.round(s[2] + dz / d * far);
					// Needs at least 2 blocks between the heart's floor and ceiling to stand in.
					if (shape.heart.ceilingAt(bx, bz) - shape.heart.floorAt(bx, bz) >= 2) {
						break;
					}
				}
				x = lair.x + bx + 0.5;
				z = lair.z + bz + 0.5;
				int floor = shape.floorNear(bx, shape.heart.floorAt(bx, bz), bz);
				y = lair.y + (floor == Integer.MIN_VALUE ? shape.heart.floorAt(bx, bz) : floor);
				lx = mid[0];
				ly = lair.y + shape.heart.y + 0.3;
				lz = mid[1];
				break;
			}
			case "knot": {
				// n is 1-based and clamped to the number of sleepers.
				Knot k = Knot.of(shape, lair.seed, Math.min(n, shape.sleepers.size()) - 1);
				int below = (int) Math.round(k.ly);
				double[] spot = null;
				double[] farness = k.kind == 2 ? new double[]{5.5, 5.0, 6.0, 4.5, 4.0, 3.5}
						: new double[]{3.0, 3.5, 2.5, 4.0, 4.5};
				// Look round the knot for standing room that can see it; the first pass keeps off its open side.
				for (int pass = 0; pass < 2 && spot == null; pass++) {
					for (double far : farness) {
						for (int a = 0; a < 16 && spot == null; a++) {
							double ax = Math.cos(a * Math.PI / 8.0);
							double az = Math.sin(a * Math.PI / 8.0);
							// Kind 1 knots skip directions within 60° of their open side on the
							// first pass.
							if (pass != 0 || k.kind != 1 || ax * Knot.DX[k.side] + az * Knot.DZ[k.side] < 0.5) {
								int bx = (int) Math.floor(k.lx + ax * far);
								int bz = (int) Math.floor(k.lz + az * far);
								int floor = shape.floorNear(bx, below, bz);
								// A spot needs a floor within 2 of the knot's height, air above
								// it, and a clear line of sight to the knot's middle.
								if (floor != Integer.MIN_VALUE && Math.abs(floor - below) <= 2
										&& shape.air(bx, floor + 1, bz)
										&& seen(shape, bx + 0.5, floor + 1.62, bz + 0.5, k.mx, k.my, k.mz)) {
									spot = new double[]{bx + 0.5, floor, bz + 0.5};
								}
							}
						}
						if (spot != null) {
							break;
						}
					}
				}
				// No spot found: stand at the knot itself.
				if (spot == null) {
					spot = new double[]{k.lx, k.ly, k.lz};
				}
				x = lair.x + spot[0];
				y = lair.y + spot[1];
				z = lair.z + spot[2];
				lx = lair.x + k.mx;
				ly = lair.y + k.my;
				lz = lair.z + k.mz;
				break;
			}
			case "cave": {
				LairShape.Chamber cave = shape.chambers.get(Math.min(n, shape.chambers.size()) - 1);
				double[] p = shape.route.get(cave.last);
				x = lair.x + p[0] + 0.5;
				y = lair.y + Math.round(p[1]);
				z = lair.z + p[2] + 0.5;
				lx = lair.x + cave.x + 0.5;
				ly = lair.y + cave.y + 1;
				lz = lair.z + cave.z + 0.5;
				break;
			}
			case "cache": {
				if (shape.caches.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("That lair has no cache"));
					return 0;
				}
				int[] c = shape.caches.get(Math.min(n, shape.caches.size()) - 1);
				// The view stands 2.4 blocks from the cache toward its nearest route point.
				double[] near = shape.nearestRoute(c[0], c[1], c[2]);
				double[] p = shape.route.get((int) near[0]);
				double dx = p[0] - c[0];
				double dz = p[2] - c[2];
				double d = Math.max(0.001, Math.hypot(dx, dz));
				int bx = c[0] + (int) Math.round(dx / d * 2.4);
				int bz = c[2] + (int) Math.round(dz / d * 2.4);
				int floor = shape.floorNear(bx, c[1], bz);
				x = lair.x + bx + 0.5;
				y = lair.y + (floor == Integer.MIN_VALUE ? c[1] : floor);
				z = lair.z + bz + 0.5;
				lx = lair.x + c[0] + 0.5;
				ly = lair.y + c[1] + 0.5;
				lz = lair.z + c[2] + 0.5;
				break;
			}
			case "far": {
				double[] door = shape.route.get(shape.foot);
				double dx = shape.heart.x - door[0];
				double dz = shape.heart.z - door[2];
				double d = Math.max(0.001, Math.hypot(dx, dz));
				double last = 0.0;
				int floor = shape.heart.y;
				// Walk away from the door across the heart to its far edge.
				for (double r = 0.0; r < 60.0; r += 0.5) {
					int cx = (int) Math.floor(shape.heart.x + 0.5 + dx / d * r);
					int cz = (int) Math.floor(shape.heart.z + 0.5 + dz / d * r);
					if (!shape.heart.over(cx, cz) || !shape.air(cx, shape.heart.floorAt(cx, cz) + 1, cz)) {
						break;
					}
					last = r;
					floor = shape.heart.floorAt(cx, cz);
				}
				int bx = 0;
				int bz = 0;
				// Clear a short nook past the edge to stand in.
				for (double r = last + 0.5; r <= last + 4.0; r += 0.5) {
					bx = (int) Math.floor(shape.heart.x + 0.5 + dx / d * r);
					bz = (int) Math.floor(shape.heart.z + 0.5 + dz / d * r);
					for (int up = 0; up < 2; up++) {
						// This view writes cave air into the world to clear its nook.
						level.setBlock(at(lair, bx, floor + up, bz), Blocks.CAVE_AIR.defaultBlockState(), 18);
					}
				}
				x = lair.x + bx + 0.5;
				y = lair.y + floor;
				z = lair.z + bz + 0.5;
				lx = mid[0];
				ly = lair.y + shape.heartAt[1] + 0.5;
				lz = mid[1];
				break;
			}
			case "way":
			case "way in": {
				// point is clamped to the route's last index; way looks 3 points ahead, way in 3
				// behind.
				int i = Math.min(n, shape.route.size() - 1);
				int to = Math.max(0, Math.min(shape.route.size() - 1, i + (where.equals("way") ? 3 : -3)));
				double[] p = shape.route.get(i);
				double[] q = shape.route.get(to);
				x = lair.x + p[0] + 0.5;
				y = lair.y + Math.round(p[1]) + 0.05;
				z = lair.z + p[2] + 0.5;
				lx = lair.x + q[0] + 0.5;
				ly = lair.y + q[1] + 1.4;
				lz = lair.z + q[2] + 0.5;
				break;
			}
			default: {
				int[] s = shape.sleepers.get(0);
				double d = Math.hypot(s[0] - shape.heart.x, s[2] - shape.heart.z);
				// Stands up to 5.5 blocks from the heart toward the first sleeper, at least 1.5
				// short of it.
				double along = Math.min(5.5, d - 1.5);
				int dx = shape.heart.x + (int) Math.round((s[0] - shape.heart.x) / d * along);
				int dz = shape.heart.z + (int) Math.round((s[2] - shape.heart.z) / d * along);
				x = lair.x + dx + 0.5;
				z = lair.z + dz + 0.5;
				y = lair.y + shape.heart.floorAt(dx, dz);
				lx = mid[0];
				ly = lair.y + shape.heartAt[1] + 0.5;
				lz = mid[1];
				break;
			}
		}
		double ex = lx - x;
		double ey = ly - (y + 1.62);
		double ez = lz - z;
		// Yaw and pitch aim the eye at height 1.62 toward the look point.
		float yaw = (float) Math.toDegrees(Math.atan2(-ex, ez));
		pitch = (float) Math.toDegrees(-Math.atan2(ey, Math.hypot(ex, ez)));
		player.teleportTo(level, x, y, z, yaw, pitch);
		return 1;
	}

    /** Whether a straight line between the two points stays in the lair's air. */
    private static boolean seen(LairShape shape, double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - y, dz = tz - z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples every 0.25 from 0.3 in, stopping 0.6 short of the target, so the target's own
        // cell is not tested.
        for (double t = 0.3; t < d - 0.6; t += 0.25) {
            if (!shape.air((int) Math.floor(x + dx * t / d), (int) Math.floor(y + dy * t / d), (int) Math.floor(z + dz * t / d))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The awake lair nearest the player, with its lair put in {@code found[0]}; tells the source
     * when there is none.
     */
    private static Live nearestLive(CommandContext<CommandSourceStack> ctx, ServerPlayer player, WorldLairData.Lair[] found) {
        ServerLevel level = player.serverLevel();
        // The nearest saved lair is picked whether awake or not; if that one is not awake the
        // command fails, even when a farther lair is.
        WorldLairData.Lair lair = WorldLairData.get(level).lairs().stream()
                .min(Comparator.comparingDouble(l -> l.distance(player.getX(), player.getZ())))
                .orElse(null);
        Live live = lair == null ? null : LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
        if (live == null) {
            ctx.getSource().sendFailure(Component.literal("No lair near enough to be awake"));
        }
        found[0] = lair;
        return live;
    }

    /** Starts a raid on the nearest lair if it is asleep. */
    private static int raidCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Refused on peaceful, where start would do nothing.
        if (TremorSwitch.peaceful(player.serverLevel())) {
            ctx.getSource().sendFailure(Component.literal("No raid on peaceful difficulty (spawn.allowPeaceful)"));
            return 0;
        }
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        // Only an asleep lair can be started; otherwise its phase is named.
        if (live == null || live.phase != Phase.ASLEEP) {
            if (live != null) {
                ctx.getSource().sendFailure(Component.literal("That lair is " + live.phase.name().toLowerCase(Locale.ROOT)));
            }
            return 0;
        }
        start(player.serverLevel(), lair[0], live, player, player.serverLevel().getGameTime());
        return 1;
    }

    /** Splits the finger nearest the player. */
    private static int crackCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        // -1 when no lair is awake or every finger is cracked or gone.
        int f = live == null ? -1 : nearestFinger(lair[0], live, player);
        if (f < 0) {
            return 0;
        }
        split(player.serverLevel(), lair[0], live, f);
        return 1;
    }

    /** The finger whose tip stands nearest the player and is not yet a crack, or none. */
    static int nearestFinger(WorldLairData.Lair lair, Live live, ServerPlayer player) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int f = 0; f < live.fingers.size(); f++) {
            // Measured to the finger's last point.
            int[] foot = live.fingers.get(f).points().get(live.fingers.get(f).points().size() - 1);
            double d = player.distanceToSqr(lair.x + foot[0] + 0.5, lair.y + foot[1], lair.z + foot[2] + 0.5);
            // Only a finger whose crack is neither open nor gone qualifies.
            if (!live.cracks[f].open() && !live.cracks[f].gone() && d < bestD) {
                best = f;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Moves the raid on by up to {@code steps} steps: each step either splits the nearest finger
     * or strikes the open crack until it bursts further or breaks.
     */
    private static int skip(CommandContext<CommandSourceStack> ctx, int steps) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        ServerLevel level = player.serverLevel();
        int done = 0;
        // Each step acts on the current side's open crack, or opens or takes up a crack.
        while (live != null && live.phase == Phase.RAID && done < steps) {
            long now = level.getGameTime();
            if (live.side >= 0 && live.cracks[live.side].open()) {
                Grip.Crack crack = live.cracks[live.side];
                // Runs the crack to its full length, then strikes with 3 strokes until the current
                // point bursts or the finger goes.
                while (crack.run()) {
                    show(level, lair[0], live, live.side);
                }
                int[] p = live.fingers.get(live.side).points().get(crack.burst());
                BlockPos pos = at(lair[0], p[0], p[1], p[2]);
                level.levelEvent(2001, pos, Block.getId(looks(2)));
                boolean gone = false;
                int was = crack.burst();
                while (crack.ready() && crack.burst() == was && !gone) {
                    gone = crack.strike(3);
                }
                if (gone) {
                    show(level, lair[0], live, live.side);
                    tear(level, lair[0], live, live.side, now);
                    // The last finger leaves the phase at RAID with side set; the next raid tick
                    // finds the crack gone and the heart lets go.
                    if (broken(live) == live.cracks.length) {
                        done++;
                        break;
                    }
                    live.side = -1;
                    live.wave++;
                    // waveAt = now lets the next wave open on the next raid tick.
                    live.waveAt = now;
                } else {
                    show(level, lair[0], live, live.side);
                }
            } else {
                // With no side, the nearest unbroken finger is split and run to full length.
                int f = live.side >= 0 ? live.side : nearestFinger(lair[0], live, player);
                if (f < 0) {
                    // No finger left to split: go on with a crack that is open and not yet gone
                    for (int g = 0; g < live.cracks.length && f < 0; g++) {
                        f = live.cracks[g].open() && !live.cracks[g].gone() ? g : -1;
                    }
                    if (f < 0) {
                        break; // Nothing left to strike
                    }
                    live.side = f;
                } else {
                    live.side = f;
                    split(level, lair[0], live, f);
                    while (live.cracks[f].run()) {
                        show(level, lair[0], live, f);
                    }
                }
            }
            done++;
        }
        int n = done;
        ctx.getSource().sendSuccess(() -> Component.literal("The raid went on " + n + " steps"), true);
        return n;
    }

    /** Adds a test player at a point of the nearest awake lair. */
    private static int ghost(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        if (live == null) {
            return 0;
        }
        // The test player stays in ghosts until the front passes it or over clears the list.
        double point = DoubleArgumentType.getDouble(ctx, "point");
        live.ghosts.add(point);
        ctx.getSource().sendSuccess(() -> Component.literal("A test player at point " + point + " of lair #" + lair[0].id), true);
        return 1;
    }

    private static int standIn(CommandContext<CommandSourceStack> ctx, boolean alive) {
        String name = StringArgumentType.getString(ctx, "name");
        ServerLevel level = ctx.getSource().getLevel();
        // The UUID is derived from the name, so the same name always gives the same fake player's
        // identity.
        ServerPlayer s = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(
                ("tremor-standin:" + name).getBytes(StandardCharsets.UTF_8)), name));
        STAND_INS.put(name, s);
        if (alive) {
            Vec3 at = ctx.getSource().getPosition();
            s.moveTo(at.x, at.y, at.z, 0, 0);
            s.setHealth(s.getMaxHealth());
        } else {
            // Health 0 makes in() reject it, so it drops out of the party.
            s.setHealth(0);
        }
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Stand-in %s %s at %.1f %.1f %.1f", name, alive ? "stands" : "is dead",
                s.getX(), s.getY(), s.getZ())), true);
        return 1;
    }

    /** Restores a spent or closing lair, or fails a raid going on in it. */
    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        WorldLairData.Lair[] lair = new WorldLairData.Lair[1];
        Live live = nearestLive(ctx, player, lair);
        if (live == null) {
            return 0;
        }
        // A spent or closing lair is restored; any other phase but asleep fails its raid.
        if (live.phase == Phase.SPENT || live.phase == Phase.CLOSING) {
            restore(player.serverLevel(), lair[0], live);
        } else if (live.phase != Phase.ASLEEP) {
            fail(player.serverLevel(), lair[0], live, player.serverLevel().getGameTime(), "a command");
        }
        return 1;
    }

    /** Puts the lair back asleep: its air cleared, its ground filled back in, its socket set again. */
    static void restore(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Drop the slides and the waiting blocks inside the lair's reach
        AABB box = reach(lair, live.shape, 2, 7);
        SLIDES.removeIf(slide -> {
            if (!box.contains(Vec3.atCenterOf(slide.pos()))) {
                return false;
            }
            slide.shown().discard();
            return true;
        });
        WAITING.removeIf(w -> w.level == level && box.contains(Vec3.atCenterOf(w.pos())));
        // Clear the lair's air cells again and fill in missing heart ground beside the cells marked -1
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (var e : live.shape.air.entrySet()) {
            int[] c = LairShape.cell(e.getKey());
            BlockPos pos = at(lair, c[0], c[1], c[2]);
            if (!level.getBlockState(pos).isAir() && carvable(level, pos, level.getBlockState(pos))) {
                level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Heart-cave air cells, with route index -1, also refill missing heart ground on their
            // six sides.
            for (int[] d : e.getValue() == -1 ? sides : new int[0][]) {
                BlockPos ground = pos.offset(d[0], d[1], d[2]);
                if (live.shape.heartGround(c[0] + d[0], c[1] + d[1], c[2] + d[2])
                        && level.getBlockState(ground).isAir()) {
                    level.setBlock(ground, beside(level, ground), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // The socket is laid with a Random from a different salt than finish uses, so the veined
        // cells may differ from the first time.
        socket(level, lair, live.shape, new Random(SeedMix.of(lair.seed, 0xCA7EL)));
        forget(live);
        unglow(level, live);
        // Failures are cleared before regrip, so the grip returns to its base number of fingers.
        lair.failed = 0;
        regrip(level, lair, live);
        live.wave = 0;
        live.node = null;
        live.closeOrder = null;
        live.starts = null;
        live.flooding = null;
        live.ordering = null;
        live.closed = 0;
        live.overAt = 0;
        live.stage = 0;
        live.phase = Phase.ASLEEP;
        lair.spent = false;
        lair.cleansedUntil = 0;
        WorldLairData.get(level).setDirty();
        tell(level, lair, live, level.getGameTime());
        Tremor.LOGGER.info("Lair #{} restored by command", lair.id);
    }

    /** A natural full block next to {@code pos} to fill it with, or else the sealing block. */
    static BlockState beside(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState there = level.getBlockState(pos.relative(d));
            // With blots set, oiled stone is not copied.
            if (!there.isAir() && natural(there) && there.isCollisionShapeFullBlock(level, pos.relative(d))
                    && (!blots || !there.is(TremorBlocks.OILED_STONE.get()))) {
                return there;
            }
        }
        return sealing(level, pos);
    }

    /** Brings a spent lair back to life. */
    static void revive(ServerLevel level, WorldLairData.Lair lair) {
        // A fresh Live goes through restore; it is not put into LIVE, so the lair wakes normally
        // when someone comes near.
        Live live = new Live(level.dimension(), lair.id);
        live.shape(shape(lair), lair.seed, RaidRules.moreFingers(lair.failed));
        restore(level, lair, live);
        Tremor.LOGGER.info("Lair #{}: spent by a loss, its cleansed days over, nobody near: it comes alive again", lair.id);
    }

    /** Whether this lair was won, deciding for a lair spent before the outcome was kept. */
    static boolean won(ServerLevel level, WorldLairData.Lair lair) {
        if (!lair.wonKnown) {
            // The last route cell at y -2 or below tells it: shut there means won
            LairShape shape = shape(lair);
            // Walks back from the mouth to the first route point at or below -2; an unloaded cell
            // answers won without saving anything.
            for (int i = shape.route.size() - 1; i >= 0; i--) {
                double[] p = shape.route.get(i);
                if (Math.round(p[1]) > -2) {
                    continue;
                }
                BlockPos cell = at(lair, (int) Math.round(p[0]), (int) Math.round(p[1]), (int) Math.round(p[2]));
                if (!level.isLoaded(cell)) {
                    return true;
                }
                lair.won = !level.getBlockState(cell).isAir();
                lair.wonKnown = true;
                WorldLairData.get(level).setDirty();
                Tremor.LOGGER.info("Lair #{}: spent before its outcome was kept; its mouth {}: taken as {}",
                        lair.id, lair.won ? "shut" : "open", lair.won ? "won" : "lost");
                break;
            }
        }
        return lair.won;
    }

    /** Whether every chunk under the lair's outline is loaded. */
    static boolean loaded(ServerLevel level, WorldLairData.Lair lair) {
        int[] o = outlineNow(lair);
        // Chunks under the outline plus a 2-block margin.
        for (int cx = (lair.x + o[0] - 2) >> 4; cx <= (lair.x + o[3] + 2) >> 4; cx++) {
            for (int cz = (lair.z + o[2] - 2) >> 4; cz <= (lair.z + o[5] + 2) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Lists where the lairs stand and what is going on at each. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        List<WorldLairData.Lair> lairs = WorldLairData.get(level).lairs();
        if (lairs.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No lairs"), false);
        }
        for (WorldLairData.Lair lair : lairs) {
            // Each lair's line names its state: being carved, the Live phase, or spent or asleep
            // from the saved flags.
            Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(lair.id);
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                            "Lair #%d, mouth at %d %d %d, heart at %s: %s, %d + %d sleepers out (masses %s), %d small ones%s%s",
                            lair.id, lair.x, lair.y, lair.z, heart(lair).toShortString(),
                            !lair.formed ? "being carved"
                                    : live != null ? live.phase.name().toLowerCase(Locale.ROOT)
                                    : lair.spent ? "spent" : "asleep",
                            live == null ? 0 : live.sleepers.size(), live == null ? 0 : live.sentries.size(),
                            live == null ? "-"
                                    : live.sleepers.stream().map(s -> String.valueOf(s.mass()))
                                    .collect(Collectors.joining(",")),
                            live == null ? 0 : live.minis.size(),
                            (lair.spent && level.getGameTime() < lair.cleansedUntil
                                    ? String.format(Locale.ROOT, ", cleansed %.1f days more",
                                    (lair.cleansedUntil - level.getGameTime()) / 24000.0) : "")
                            + (lair.spent ? lair.won ? ", won: shut for good"
                            : ", lost: it comes alive again" : ""),
                            lair.failed > 0 ? String.format(Locale.ROOT,
                            ", %d raid(s) on it failed: waves %.2fx, %d finger(s) more", lair.failed,
                            RaidRules.strength(lair.failed), RaidRules.moreFingers(lair.failed)) : "")),
                    false);
        }
        return lairs.size();
    }

    /** Forgets every lair in this world. */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().getLevel();
        Map<Integer, Live> lives = LIVE.remove(level.dimension());
        if (lives != null) {
            lives.values().forEach(WorldLairs::forget);
        }
        // Drop what waits or is being carved in this world
        WAITING.removeIf(w -> w.level == level);
        // Formations in this level free their chunks before leaving the list.
        FORMING.removeIf(f -> {
            if (f.level == level) letGo(f);
            return f.level == level;
        });
        WorldLairData data = WorldLairData.get(level);
        int n = data.lairs().size();
        // Tell the players in this world that each lair is gone
        for (WorldLairData.Lair lair : data.lairs()) {
            // Clients are told to drop each lair's payload id before the saved list is emptied.
            PacketDistributor.sendToPlayersInDimension(level,
                    TremorLairPayload.of(1, -1_000_000 - lair.id));
        }
        data.lairs().clear();
        data.setDirty();
        ctx.getSource().sendSuccess(() -> Component.literal("Forgot " + n + " lairs"), true);
        return n;
    }
}
