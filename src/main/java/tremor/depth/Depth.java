/*
 * Runs each player's trip through the depth dimension from the /depth command tree and the server
 * tick. An Event per trial run moves through three phases: ENTERING covers the fade, the teleport
 * and the queued building; INSIDE covers the opening scene, the laid route with its shelters and
 * the creature's chase, then the tunnels with the oil's hunt and the closing cave; ENDING sends
 * the player home. The static next-run settings are read, and partly cleared, by the Event
 * constructor, so they must be set before an Event is made. Every placed block is recorded on its
 * Event, and unbuild queues it for putAway, which turns it back to water within a per-tick time
 * budget.
 */
package tremor.depth;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.config.Difficulty;
import tremor.core.chase.ChasePace;
import tremor.core.depth.DepthAct;
import tremor.core.depth.DepthAnchor;
import tremor.core.depth.DepthBar;
import tremor.core.depth.DepthBends;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthHunt;
import tremor.core.depth.DepthLampFalter;
import tremor.core.depth.DepthLook;
import tremor.core.depth.DepthLunge;
import tremor.core.depth.DepthMotion;
import tremor.core.depth.DepthOil;
import tremor.core.depth.DepthOilHunt;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthShelter;
import tremor.core.depth.DepthSight;
import tremor.core.depth.DepthThings;
import tremor.core.depth.DepthTunnels;
import tremor.core.depth.DepthWall;
import tremor.core.depth.DepthWayOut;
import tremor.core.depth.OilEdge;
import tremor.core.math.SeedMix;
import tremor.entity.Belly;
import tremor.item.TremorItems;
import tremor.item.UvLampItem;
import tremor.lair.Lairs;
import tremor.lair.WorldLairs;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorHuntPayload;
import tremor.network.TremorOilPayload;
import tremor.network.TremorShaftPayload;
import tremor.sound.TrialCues;
import tremor.wasteland.BellyEnding;

/**
 * The Depth: the runs held in the tremor:depth dimension, and the /depth command.
 * <p>
 * The Depth: the commands that send a player into it and steer its scene, and the per-tick run of each event.
 * <p>
 * Drives a player's run through the depth: the tunnels, the cave closing behind them and the
 * way out.
 */
public final class Depth {
	/** Work waiting to be laid, with the chunks it touches. */
    /** One unit of the route build, and the chunks it touches. */
	record Piece(Set<Long> chunks, Runnable work) {}

	/** Look flags; bits 17 to 24 hold the tail's blocks per second. */
    /** Look flags toggled by command. */
	private static int lookFlags;

	/** A wall of a run. */
	private record Wall(BlockPos left, int[] right, int width, int height,
			long start, Set<BlockPos> set) {}

	/** Blocks of a run waiting to be put away over the following ticks. */
	private static final class PutAway {
		/**
		 * Kept so that holds and puttingAway can still find the run after its event has left the
		 * events map.
		 */
		final TrialRuns.Run run;
		final ServerLevel level;
		/**
		 * Every block to turn back to water; next is how far the work has got through this list,
		 * so a pass cut short by the budget resumes where it stopped.
		 */
		final List<BlockPos> water;
		/**
		 * Ground that room rock replaced, restored only after the water pass so the water does not
		 * overwrite it.
		 */
		final Map<BlockPos, BlockState> ground;
		/**
		 * Chunks whose route tickets are removed once all the blocks are done.
		 */
		final Set<Long> chunks;
		int next;
		/**
		 * Ticks this put-away has taken and its slowest tick in nanoseconds; both are only logged.
		 */
		int ticks;
		long worst;

		PutAway(TrialRuns.Run run, ServerLevel level, List<BlockPos> water,
				Map<BlockPos, BlockState> ground, Set<Long> chunks) {
			this.run = run;
			this.level = level;
			this.water = water;
			this.ground = ground;
			this.chunks = chunks;
		}
	}

	/**
	 * Worked strictly in order: putAway finishes the head of the queue before it looks at the next
	 * entry.
	 */
	private static final ArrayDeque<PutAway> putting = new ArrayDeque<>();

	/** The dimension the minigame runs in. */
	public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath("tremor", "depth"));

	public static final double SURFACE_Y = 200;

	/** Where the run begins, before the run's own offset. */
	public static final double ARRIVE_X = 0.5;
	public static final double ARRIVE_Y = 110;
	public static final double ARRIVE_Z = 0.5;

	/** Opening lengths, in ticks. */
	static final int FADE_IN_TICKS = 20;
	static final int ARRIVE_TICKS = 30;
	static final int FADE_OUT_TICKS = 20;

    /** Distances along the beam, and the light levels set there for the plain lamp and the UV lamp. */
	static final double[] BEAM_AT = {2, 5, 8, 11};
	/**
	 * Indexed together with BEAM_AT, so the plain lamp gives 15 at 2 blocks down to 12 at 11
	 * blocks, before any falter dims it.
	 */
	static final int[] BEAM_LEVEL = {15, 14, 13, 12};
	/**
	 * The UV lamp lights three levels lower at each point, 12 down to 9.
	 */
	static final int[] UV_LEVEL = {12, 11, 10, 9};
	static final double UV_REACH = 10;
	static final double UV_EDGE = 1.5;
	static final int BEAM_TICKS = 2;

	/**
	 * ENTERING covers the fade and the teleport, INSIDE everything that is played, and ENDING the
	 * fade out before the player goes home; tick switches on it every tick.
	 */
	enum Phase {
		ENTERING,
		INSIDE,
		ENDING
	}

	/**
	 * Insertion order is kept, so scans here visit runs in the order they started.
	 */
    // Events by trial run id, in the order they were opened.
    /** Running plays. */
	private static final Map<Integer, Event> events = new LinkedHashMap<>();

    // Set while a player is being teleported into the Depth.
    /** Set only while moving a player ourselves, so the change event stays quiet. */
	private static boolean moving;

	/** The visibility last given to the enter or look command. */
    /** The view distance the creature's placement and the first leg work from. */
	private static int visibility = 48;
	/** Whether the next run plays; the "scene" setting clears it. */
    // Settings for the next event to open.
	private static boolean nextPlay = true;
	/** The seed of the next run, or null for a random one. */
    /** If set, the next scene uses this seed. */
	private static Long nextSeed;
	/**
	 * Both are sent to the client in each oil update; the plain toggle clears slowPilot, and only
	 * "pilot slow" sets it.
	 */
	private static boolean pilot;
	private static boolean slowPilot;

	/** Whether the next run is a direct one; used up by the run that reads it. */
	private static boolean nextDirect;

	/**
	 * Read by the next Event as up: whether the opening has the creature swim up. It also decides
	 * whether chooseWay picks a side for it.
	 */
	private static boolean nextUp = true;

	/** The autopilot level. */
    /** Sent to the client with each hunt update. */
	private static int autopilot;

	/**
	 * Degrees the creature's approach is turned off the line straight behind the player; chooseWay
	 * tries plus this angle, then minus.
	 */
	static final double WAY_SLANT = 30.0;
	/**
	 * Blocks taken off the visibility for the first leg, which is never shorter than 20: a
	 * visibility of 48 gives a first leg of 34.
	 */
	static final double FIRST_SHORT_OF_SIGHT = 14.0;
	/**
	 * Highest y the route may start at; layRoute holds the lowest at 85.
	 */
	static final double ROUTE_TOP = 150.0;
	/**
	 * Farthest the route start may lie from the arrival point, in blocks, measured flat.
	 */
	static final double ROUTE_FROM_ARRIVAL = 500.0;
	/**
	 * Seconds past the 77 s mark after which the creature sets off, even if the player never
	 * reached the first shelter.
	 */
	static final double SETS_OFF_ANYWAY = 30.0;

	/** A player in a run, and where they came from. */
	private static final class Member {
		final UUID player;
		final ResourceKey<Level> fromLevel;
		final Vec3 fromPos;
		final DepthBends bends = new DepthBends();
		/**
		 * Seconds spent in each shelter while the creature was near, indexed 1 to 7; hunt compares
		 * this time with the pace to decide whether the creature lurks below.
		 */
		final double[] sheltered = new double[8];
		/**
		 * The line shown when the run ends; the ENDING branch treats "You got out" apart from
		 * every other line.
		 */
		String said;
		/**
		 * Set by saved after a totem; the next tick restarts the run instead of ticking it.
		 */
		boolean saved;
		/**
		 * Whether a bar rather than the oil itself caught the player, which picks the rule that
		 * TrialRules.take is given.
		 */
		boolean barred;
		/**
		 * Barrel position mapped to the kept items placed in its 27 slots; keepThings reads it
		 * back and clears it.
		 */
		final Map<BlockPos, Belly.KeptItem[]> thingsAt = new java.util.LinkedHashMap<>();
		/**
		 * Lights the beam placed on its last pass, with their levels; beam compares the new set
		 * against this one.
		 */
		final Map<BlockPos, Integer> lights = new HashMap<>();
		/**
		 * Lights placed in air rather than water, so that unlight and oil put air, not water, back
		 * at those spots.
		 */
		final Set<BlockPos> airLights = new HashSet<>();
		/**
		 * Ultraviolet is on this tick. held means the oil head is held lit, and uvKey means the
		 * key is down as the client last reported.
		 */
		boolean uv;
		boolean held;
		boolean uvKey;
		/**
		 * Lamp item entities kept afloat for this run; holdFloating damps their motion and
		 * clearBeam discards them.
		 */
		final List<ItemEntity> floating = new ArrayList<>();
		/**
		 * The UV lamp's charge, from 0 to 1, mirrored into every UV lamp item the player carries.
		 */
		double charge = 1;
		boolean cranking;
		/** Whether each device's one-time hint was given. */
		boolean uvHinted;
		boolean crankHinted;

		Member(UUID player, TrialRuns.Home home) {
			this.player = player;
			this.fromLevel = home.level();
			this.fromPos = home.pos();
		}
	}

	/**
	 * One run's state: the phase machine, the route, the build queue, the creature's chase and the
	 * tunnels' oil. tick steps it once per server tick.
	 */
	private static final class Event {
		final TrialRuns.Run run;
		final Member m;
		/**
		 * The arrival point for this run: the base arrival plus the run's own offset, so runs held
		 * at the same time lie apart.
		 */
		final double arriveX;
		final double arriveZ;
		/**
		 * False for a "scene" run, which plays only the opening and ends at 77 s.
		 */
		final boolean play;
		/**
		 * Drives the route, the shelters, the tunnels and every seeded pick, so a restart with the
		 * same seed rebuilds the same place.
		 */
		final long seed;
		/** Built off-thread from the seed; read through tunnels(). */
		private DepthTunnels tunnels;
		private CompletableFuture<DepthTunnels> tunnelsAhead;
		/**
		 * The route as last laid: the constructor lays it from the arrival point, and layRoute
		 * lays it again from the player.
		 */
		DepthRoute route;
		/**
		 * Start of the laid route; it is also sent to the client in each hunt update.
		 */
		double routeX;
		double routeY;
		double routeZ;
		double routeYaw;
		/** -1 for a direct run, 0 otherwise. */
		double routeFirst;
		/**
		 * The constructor overwrites this with the difficulty level.
		 */
		int routeLegs = 3;
		final boolean up;
		/**
		 * Horizontal unit direction the creature swims up from; it stays (1, 0) until chooseWay
		 * sets it.
		 */
		double wayX = 1;
		double wayZ;
		boolean wayChosen;
		final DepthAnchor anchor;
		/**
		 * Ticks in a row spent out of bounds; any tick back in bounds resets it to zero.
		 */
		int outTicks;
		/** The lunge in progress, -1 when there is none. */
		long lunge = -1;
		double lungeX;
		double lungeZ;
		/** The look direction, as a unit bearing. */
		double lookX = 1;
		double lookZ;
		/** -1 before the chase starts. */
		long chase = -1;
		DepthHunt hunt;
		/**
		 * Tick at which each shelter, 1 to 7, was eaten, or -1 while it still stands; index 0 is
		 * never set.
		 */
		final long[] eaten = new long[8];
		/**
		 * The player's centre last tick, and the smoothed velocity in blocks a second, both fed to
		 * the hunt.
		 */
		Vec3 lastCentre;
		Vec3 velocity = Vec3.ZERO;
		/**
		 * The least and the summed distance behind, and the count of ticks spent swimming between
		 * shelters; together they give the hunt report's least and mean.
		 */
		double least = Double.MAX_VALUE;
		double sumBehind;
		int swum;
		/**
		 * Highest shelter index the player has been in; the report quotes it.
		 */
		int lastShelter;
		Phase phase = Phase.ENTERING;
		/**
		 * Ticks since the event began, or since finish or a scene's end restarted the count for
		 * the ending; the phases key their steps off it.
		 */
		int ticks;
		/**
		 * Game tick the scene's clock counts from; the scene time t is (now - start) / 20 seconds.
		 */
		long start = -1;
		/**
		 * The part last shown on the status bar, so a change is shown and logged only once.
		 */
		String part = "";
		/**
		 * Set once a played run passes 77 s and starts play; charge, play and sendOil run only
		 * while it is set.
		 */
		boolean playing;
		/**
		 * Every block this event placed; unbuild turns them all back to water.
		 */
		final Set<BlockPos> built = new LinkedHashSet<>();
		/**
		 * Pieces queued for lay, worked in order within each tick's time budget.
		 */
		final ArrayDeque<Piece> laying = new ArrayDeque<>();
		long layWorst;
		int layTicks;
		/**
		 * What the last oil update sent, kept to tell whether the next one changed; null forces a
		 * full send.
		 */
		long[] sentBody;
		long[] sentStains;
		/**
		 * Longs of oil data built [0] and actually sent [1] since the last once-a-second log.
		 */
		final long[] oilWord = new long[2];
		/**
		 * Chunks holding route tickets; they are released when the run is put away.
		 */
		final Set<Long> routeChunks = new HashSet<>();
		/**
		 * Eye position to float the lamp from once a direct run's pieces are all laid; null after
		 * that.
		 */
		Vec3 lampFrom;
		boolean waitedTurn;
		/**
		 * The wall's water cells, and the backing lights of the test wall: the beam never lights
		 * them and tunnelCells never overwrites them.
		 */
		final Set<BlockPos> keep = new HashSet<>();
		/**
		 * Each shelter's blocks in placing order; breakShelters removes them from the end.
		 */
		final Map<Integer, List<BlockPos>> shelters = new HashMap<>();
		final boolean direct;
		/**
		 * Tick of a pending skip, or 0 when none is pending.
		 */
		long skipAt;
		/**
		 * Tag on this run's floating lamps; onEntityJoin refuses tagged lamps whose run is no
		 * longer held.
		 */
		final String runTag = "tremor_depth_run_" + UUID.randomUUID();
		/**
		 * Per-difficulty timings for the tunnels, such as the room's dark, the crank and the
		 * charge.
		 */
		final DepthAct act;

		/**
		 * Joins the off-thread build on first use and caches the result; without a pending future
		 * the tunnels are built on the calling thread.
		 */
		DepthTunnels tunnels() {
			if (tunnels == null)
				tunnels = tunnelsAhead != null ? tunnelsAhead.join() : DepthTunnels.of(seed);
			return tunnels;
		}

		/**
		 * Tick the cave began closing, or -1.
		 */
		long collapse = -1;
		/**
		 * Set three seconds into the collapse; here it only drives a single log line.
		 */
		boolean sealed;
		/**
		 * Tick the player's eyes first reached the cave's air, or -1.
		 */
		long out = -1;
		/**
		 * Tick the player first stood on dry ground after getting out; the collapse starts 24
		 * ticks later.
		 */
		long leftPool = -1;
		/**
		 * Tick the player first passed way cell 11, out of the lamp room.
		 */
		long leftRoom = -1;
		/**
		 * Next tick a roof seeps: -1 before the first seep is planned, and 0 when the seep command
		 * asked for one now.
		 */
		long seepAt = -1;
		long seepFrom = -1;
		/**
		 * Next tick the drain sound plays.
		 */
		long drainAt = -1;
		/**
		 * Way cell of the current seep; seeps counts them and picks the crack's breaker id.
		 */
		int[] seep;
		int seeps;
		/**
		 * Step of the stairs the player last stood on, or 0 while off them.
		 */
		int stood;

		/**
		 * Reads and clears nextSeed and nextDirect, so each of them applies to one event only;
		 * nextPlay and nextUp stay set for later events. The tunnels start building off-thread at
		 * once.
		 */
		Event(ServerPlayer p, TrialRuns.Run run) {
			this.run = run;
			m = new Member(p.getUUID(), run.home(p.getUUID()));
			arriveX = ARRIVE_X + run.dx;
			arriveZ = ARRIVE_Z + run.dz;
			anchor = new DepthAnchor(arriveX, ARRIVE_Y, arriveZ);
			play = nextPlay;
			seed = nextSeed != null ? nextSeed : new Random().nextLong();
			nextSeed = null;
			route = DepthRoute.of(seed, arriveX, ARRIVE_Y, arriveZ);
			// The tunnels depend on the seed alone, so they are built off-thread;
			// tunnels() joins the result.
			long buildSeed = seed;
			tunnelsAhead = CompletableFuture.supplyAsync(() -> DepthTunnels.of(buildSeed));
			routeX = arriveX;
			routeY = ARRIVE_Y;
			routeZ = arriveZ;
			up = nextUp;
			direct = nextDirect;
			nextDirect = false;
			// A routeFirst of 0 marks a route not yet laid, and bounds never lunges before one is
			// laid; -1 marks a direct run.
			routeFirst = direct ? -1 : 0;
			facing = DepthWall.facing(route);
			int hole = route.hole();
			mouth = BlockPos.containing(route.x(hole), route.y(hole), route.z(hole));
			// -1 marks every shelter as still standing.
			Arrays.fill(eaten, -1);
			act = DepthAct.of(Difficulty.current().gameLevel(p.level().getDifficulty().getId()));
			// Direct runs lay no route, and the client reads routeLegs as the difficulty.
			routeLegs = Difficulty.current().gameLevel(p.level().getDifficulty().getId());
		}

		/**
		 * Takes another route, with the facing and mouth of its hole.
		 */
		void lay(DepthRoute r) {
			// The facing and the mouth come from the route, and cell, world and cells all rotate
			// around them, so the three must change together.
			route = r;
			facing = DepthWall.facing(r);
			int hole = r.hole();
			mouth = BlockPos.containing(r.x(hole), r.y(hole), r.z(hole));
		}

		/** The cave's bounds in cell space, min then max per axis; computed on first use. */
		private int[] caveBox;

		/**
		 * Horizontal facing of the hole as two ints, x then z; cell, world and cells rotate by it
		 * around the mouth.
		 */
		int[] facing;
		BlockPos mouth;
		/**
		 * Tick the player entered the tunnels, or -1; once set, play hands every tick to tunnels.
		 */
		long inTunnels = -1;
		/**
		 * Null until the oil sets off from the hole.
		 */
		DepthOil oil;
		DepthOilHunt oilHunt;
		/**
		 * How much the plain lamp dims this tick as the oil closes in; 0 when no oil hunts.
		 */
		double falter;
		/**
		 * Packed block the beam sears this tick, or Long.MIN_VALUE for none; it is sent to the
		 * client.
		 */
		long searAt = Long.MIN_VALUE;
		/**
		 * Seconds the oil has lurked while the player sat in a pocket; reset when either stops.
		 */
		double lurkFor;
		/**
		 * One bit per bar; a bar's sight is logged until its bit is set on the first time it is
		 * seen lit.
		 */
		long barLogged;

		/**
		 * The oil over the eyes: the aim set by the step climbed, and the level that eases toward
		 * it.
		 */
		double oilAim;
		double oilLevel;
		/**
		 * Tick at which the player is cut out onto the stairs, or -1.
		 */
		long cutAt = -1;
		/**
		 * Bit n is set once the player has left pocket n, and in oilPocket once the oil has
		 * reached it, so each is logged once.
		 */
		long leftPocket;
		long oilPocket;
		/**
		 * Cells to close, in time order, with their due ticks; closingDue is the next index not
		 * yet released into due.
		 */
		final List<BlockPos> closing = new ArrayList<>();
		final List<Long> closingAt = new ArrayList<>();
		int closingDue;
		/**
		 * Released cells still to close; each stays until it is no longer open.
		 */
		final List<BlockPos> due = new ArrayList<>();
		/**
		 * Block positions the oil's body filled last tick.
		 */
		final Set<BlockPos> body = new HashSet<>();
		/**
		 * Block mapped to the tick it turns to oil mass; schedule keeps the earliest tick.
		 */
		final Map<BlockPos, Long> stainDue = new HashMap<>();
		/**
		 * The test wall, when the wall command has built one.
		 */
		Wall wall;
		/**
		 * Trail marks with their tick; they are sent to the client, freshened by the beam and
		 * dropped when their block stains.
		 */
		final Map<BlockPos, Long> trails = new HashMap<>();
		/**
		 * What stood where the oil now is, restored when the oil leaves.
		 */
		final Map<BlockPos, BlockState> under = new HashMap<>();
		/**
		 * The two mouth cells with the rock they were shut with.
		 */
		final Map<BlockPos, BlockState> shut = new HashMap<>();
		/**
		 * Ground that room rock replaced, restored after the put-away.
		 */
		final Map<BlockPos, BlockState> ground = new HashMap<>();

		/**
		 * Whether a block lies in the box, in cell space, around the cave cells (kinds 4, 5
		 * and 6), widened by three cells on every side.
		 */
		boolean inCave(BlockPos pos) {
			// Each cave cell widens the box by three cells on every side: a cell at a = 5 gives a
			// range of 2 to 8 on that axis.
			if (caveBox == null) {
				int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
						Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
				for (Map.Entry<Long, Integer> entry : tunnels().cells().entrySet()) {
					int kind = entry.getValue();
					if (kind != 4 && kind != 6 && kind != 5)
						continue;
					long key = entry.getKey();
					int[] at = {DepthTunnels.a(key), DepthTunnels.b(key), DepthTunnels.k(key)};
					for (int axis = 0; axis < 3; axis++) {
						box[axis] = Math.min(box[axis], at[axis] - 2 - 1);
						box[axis + 3] = Math.max(box[axis + 3], at[axis] + 2 + 1);
					}
				}
				caveBox = box;
			}
			// The block's centre is taken into cell space and floored, so a block counts when the
			// cell of its centre lies in the box.
			double[] point = cells(Vec3.atCenterOf(pos));
			for (int axis = 0; axis < 3; axis++) {
				int v = (int) Math.floor(point[axis]);
				if (v < caveBox[axis] || v > caveBox[axis + 3])
					return false;
			}
			return true;
		}

		/** The block of a tunnel cell, placed from the mouth along the facing. */
		BlockPos cell(int a, int b, int k) {
			// toWorld turns the cell offset by the facing; the result is added to the mouth.
			int[] offset = DepthTunnels.toWorld(facing, a, b, k);
			return mouth.offset(offset[0], offset[1], offset[2]);
		}

		BlockPos cell(long key) {
			return cell(DepthTunnels.a(key), DepthTunnels.b(key), DepthTunnels.k(key));
		}

		/** A point in cell space, in world coordinates. */
		Vec3 world(double[] c) {
			double[] w = DepthTunnels.worldPoint(facing, c[0], c[1], c[2]);
			return new Vec3(mouth.getX() + w[0], mouth.getY() + w[1], mouth.getZ() + w[2]);
		}

		/** A world point, in cell space. */
		double[] cells(Vec3 p) {
			return DepthTunnels.cellPoint(facing, p.x - mouth.getX(), p.y - mouth.getY(), p.z - mouth.getZ());
		}
	}

	/**
	 * A command body that may throw, so that settings can run enter or look after it stores the
	 * visibility.
	 */
	private interface Run {
		int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
	}

	private Depth() {
	}

	/**
	 * Returns the first event, in start order, whose member is this player, or null.
	 */
	private static Event of(UUID player) {
		for (Event e : events.values())
			if (e.m.player.equals(player))
				return e;
		return null;
	}

	/**
	 * Null for a source that is not a player, such as the console.
	 */
	private static Event of(CommandContext<CommandSourceStack> ctx) {
		ServerPlayer player = ctx.getSource().getPlayer();
		return player == null ? null : of(player.getUUID());
	}

	/**
	 * Removes by run id. If pieces were still being laid, the build is reported done to TrialRuns,
	 * as lay would have done on finishing.
	 */
	private static Event remove(UUID player) {
		Event e = of(player);
		if (e != null) {
			events.remove(e.run.id);
			if (!e.laying.isEmpty())
				TrialRuns.built(e.run);
		}
		return e;
	}

	/**
	 * Whether an explosion should swallow this block: it lies in the cave of a run that is
	 * out and inside.
	 */
	public static boolean swallows(ServerLevel level, BlockPos pos) {
		// Only a run whose player has got out into the cave and is still INSIDE lets explosions
		// take blocks, and only within that cave's box.
		if (level.dimension() != KEY)
			return false;
		for (Event e : events.values())
			if (e.out >= 0 && e.phase == Phase.INSIDE && e.inCave(pos))
				return true;
		return false;
	}

	/** Whether the run is still held here, running or being put away. */
	public static boolean holds(TrialRuns.Run run) {
		return events.containsKey(run.id) || puttingAway(run);
	}

	/** Whether a put-away of the run is in flight. */
	static boolean puttingAway(TrialRuns.Run run) {
		for (PutAway p : putting)
			if (p.run == run)
				return true;
		return false;
	}

	/** Whether the level is the run's. */
	public static boolean is(Level level) {
		return level.dimension() == KEY;
	}

	/**
	 * Builds the /depth tree. Seed, opening, refill, autopilot, tail and pilot set statics for the
	 * next or current run. At, chase, way, climb, seep and uv act on the caller's own event and
	 * fail when there is none.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("depth")
				.then(Commands.literal("enter")
						.executes(ctx -> enter(ctx, true))
						.then(settings(Depth::enterCommand, true)))
				.then(Commands.literal("look")
						.then(settings(Depth::lookCommand, false)))
				.then(Commands.literal("at")
						.then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0, 200))
								.executes(Depth::atCommand)))
				.then(Commands.literal("chase")
						.then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0, 600))
								.executes(Depth::chaseCommand)))
				.then(Commands.literal("autopilot")
						.then(Commands.literal("off").executes(ctx -> autopilotCommand(ctx, 0)))
						.then(Commands.literal("flawless").executes(ctx -> autopilotCommand(ctx, 1)))
						.then(Commands.literal("slow").executes(ctx -> autopilotCommand(ctx, 2)))
						.then(Commands.literal("run").executes(ctx -> autopilotCommand(ctx, 3)))
						.then(Commands.literal("walk").executes(ctx -> autopilotCommand(ctx, 4)))
						.then(Commands.literal("back").executes(ctx -> autopilotCommand(ctx, 5)))
						.then(Commands.literal("jump").executes(ctx -> autopilotCommand(ctx, 6)))
						.then(Commands.literal("naive").executes(ctx -> autopilotCommand(ctx, 7)))
						.then(Commands.literal("dodge").executes(ctx -> autopilotCommand(ctx, 8)))
						.then(Commands.literal("graze").executes(ctx -> autopilotCommand(ctx, 9)))
						.then(Commands.literal("flinch").executes(ctx -> autopilotCommand(ctx, 10)))
						.then(Commands.literal("bump").executes(ctx -> autopilotCommand(ctx, 11)))
						.then(Commands.literal("brush").executes(ctx -> autopilotCommand(ctx, 12))))
				.then(Commands.literal("opening").then(Commands.literal("up").executes(ctx -> openingCommand(ctx, true)))
						.then(Commands.literal("old").executes(ctx -> openingCommand(ctx, false))))
				.then(DepthFilmCommand.command())
				.then(Commands.literal("seed")
						.then(Commands.argument("seed", LongArgumentType.longArg())
								.executes(Depth::seedCommand)))
				.then(Commands.literal("tunnels")
						.executes(ctx -> tunnelsCommand(ctx, null))
						.then(Commands.argument("seed", LongArgumentType.longArg())
								.executes(ctx -> tunnelsCommand(ctx, LongArgumentType.getLong(ctx, "seed")))))
				.then(Commands.literal("way")
						.then(Commands.argument("index", IntegerArgumentType.integer(0, 400))
								.executes(Depth::wayCommand)))
				.then(Commands.literal("climb")
						.executes(Depth::climbCommand))
				.then(Commands.literal("refill")
						.then(Commands.literal("smooth").executes(ctx -> refillCommand(ctx, Slides.Look.SMOOTH)))
						.then(Commands.literal("hunt").executes(ctx -> refillCommand(ctx, Slides.Look.HUNT))))
				.then(Commands.literal("seep")
						.executes(ctx -> {
							Event e = of(ctx);
							if (e == null || e.inTunnels < 0) {
								ctx.getSource().sendFailure(Component.literal("Not in the tunnels"));
								return 0;
							}
							// Zero makes seep treat its next tick as a called seep, placed exactly
							// two way cells ahead of the player.
							e.seepAt = 0;
							return 1;
						}))
				.then(Commands.literal("uv")
						.executes(Depth::uvCommand))
				.then(Commands.literal("breathe")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
								.executes(ctx -> {
									// The effect lasts the given seconds at 20 ticks each, with no
									// particles and no icon.
									ctx.getSource().getPlayerOrException()
											.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING,
													IntegerArgumentType.getInteger(ctx, "seconds") * 20, 0, false,
													false, false));
									return 1;
								})))
				.then(Commands.literal("quiet")
						.then(Commands.literal("on").executes(ctx -> {
							// The setting is inverted: "quiet on" turns ScriptStatus off, and
							// "quiet off" turns it back on.
							ScriptStatus.set(false);
							return 1;
						}))
						.then(Commands.literal("off").executes(ctx -> {
							ScriptStatus.set(true);
							return 1;
						})))
				.then(Commands.literal("wall")
						.executes(ctx -> wallCommand(ctx, false))
						.then(Commands.literal("lantern")
								.executes(ctx -> wallCommand(ctx, true))))
				/** Toggles the pilot; "slow" turns it on at the slow pace. */
				.then(Commands.literal("pilot")
						.executes(ctx -> {
							pilot = !pilot;
							slowPilot = false;
							ctx.getSource().sendSuccess(() -> Component.literal("The Depth: pilot " + (pilot ? "on" : "off")), false);
							return 1;
						})
						.then(Commands.literal("slow")
								.executes(ctx -> {
									pilot = true;
									slowPilot = true;
									ctx.getSource().sendSuccess(() -> Component.literal("The Depth: pilot on, slow"), false);
									return 1;
								})))
				// Bit 16 is the tail flag; the blocks a second go in bits 17 to 24.
				.then(Commands.literal("tail")
						.then(Commands.literal("on").executes(ctx -> lookFlag(ctx, 65536, false, "tail on")))
						.then(Commands.literal("off").executes(ctx -> lookFlag(ctx, 65536, true, "tail off")))
						.then(Commands.argument("blocks", IntegerArgumentType.integer(1, 255)).executes(ctx -> {
							// The mask clears bits 17 to 24 before the new count goes in: 5 blocks
							// a second is set as 5 << 17 = 655360.
							int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
							lookFlags &= 0xfe01ffff;
							return lookFlag(ctx, blocks << 17, true, "the tail sheds " + blocks + " blocks a second");
						})))
				.then(Commands.literal("leave").executes(Depth::leaveCommand))
				.then(Commands.literal("status").executes(Depth::statusCommand));
	}

	/**
	 * The visibility argument takes 8 to 160. With modes, a "scene" literal after it runs the same
	 * command without play.
	 */
	private static ArgumentBuilder<CommandSourceStack, ?> settings(Run run, boolean modes) {
		ArgumentBuilder<CommandSourceStack, ?> vis = Commands.argument("visibility", IntegerArgumentType.integer(8, 160))
				.executes(ctx -> settings(ctx, run, true));
		if (modes)
			vis.then(Commands.literal("scene").executes(ctx -> settings(ctx, run, false)));
		return vis;
	}

	/**
	 * The visibility stays until set again; nextPlay is what enterCommand then passes on.
	 */
	private static int settings(CommandContext<CommandSourceStack> ctx, Run run, boolean play)
			throws CommandSyntaxException {
		visibility = IntegerArgumentType.getInteger(ctx, "visibility");
		nextPlay = play;
		return run.run(ctx);
	}

    /**
     * Plays, or plays the scene alone, as settings just chose.
     */
    private static int enterCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return enter(ctx, nextPlay);
    }

    /**
     * Reuses the player's open trial run or opens one. It fails when no run could be had or the
     * run already has an event; otherwise the event waits in ENTERING while the blackout fades,
     * and tick teleports at tick 20.
     */
    private static int enter(CommandContext<CommandSourceStack> ctx, boolean play) throws CommandSyntaxException {
        nextPlay = play;
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (player.server.getLevel(KEY) == null) {
            ctx.getSource().sendFailure(Component.literal("The Depth dimension is missing"));
            return 0;
        }
        TrialRuns.Run run = TrialRuns.of(player);
        if (run == null) {
            run = TrialRuns.open(player);
        }
        if (run != null && !events.containsKey(run.id)) {
            events.put(run.id, new Event(player, run));
            blackout(player, true, 20);
            ctx.getSource()
                .sendSuccess(() -> Component.literal("Into the Depth: visibility " + visibility
                    + (play ? ", play" : ", the scene alone")), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("The Depth is already in use"));
        return 0;
    }

    /**
     * Used when the screen is already black. The run is always played, and the call returns false
     * when the run already has an event or the dimension is missing.
     */
    public static boolean enterFromDark(ServerPlayer player, TrialRuns.Run run) {
        if (!events.containsKey(run.id) && player.server.getLevel(KEY) != null) {
            nextPlay = true;
            Event e = new Event(player, run);
            // Already dark: the teleport happens on the next tick.
            e.ticks = 19;
            events.put(run.id, e);
            return true;
        }
        return false;
    }

    /**
     * settings has already stored the visibility; a running event is sent its scene again so the
     * client picks up the change.
     */
    private static int lookCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event ev = of(player.getUUID());
        if (ev != null) {
            send(ev, player);
        }
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: visibility " + visibility), false);
        return 1;
    }

    /**
     * Backdates the chase start by seconds times 20 ticks, so 2.5 s makes it 50 ticks old.
     * startHunt gets a nearer value scaled by those seconds, the pace ceiling and 3.92.
     */
    private static int chaseCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.playing && e.phase == Phase.INSIDE) {
            double seconds = DoubleArgumentType.getDouble(ctx, "seconds");
            startHunt(e, player, player.level().getGameTime() - Math.round(seconds * 20.0),
                seconds
                    * ChasePace.of(Difficulty.current().gameLevel(player.level().getDifficulty().getId())).ceiling()
                    * 3.92);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not on the Depth's route"));
        return 0;
    }

    /**
     * Marks the next run as direct, straight to the tunnels, sets its seed when one is given, then
     * enters with play.
     */
    private static int tunnelsCommand(CommandContext<CommandSourceStack> ctx, Long seed) throws CommandSyntaxException {
        if (seed != null) {
            nextSeed = seed;
        }
        nextDirect = true;
        return enter(ctx, true);
    }

    /**
     * An index past the end is clamped to the last way cell; the player lands in the middle of the
     * cell, 0.2 above its floor.
     */
    private static int wayCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.play && e.phase == Phase.INSIDE) {
            List<int[]> way = e.tunnels().way();
            int[] c = way.get(Math.min(way.size() - 1, IntegerArgumentType.getInteger(ctx, "index")));
            Vec3 to = e.world(new double[]{c[0] + 0.5, c[1] + 0.2, c[2] + 0.5});
            player.teleportTo(player.serverLevel(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's play"));
        return 0;
    }

    /**
     * Puts the player at the climb's foot, looking up at the centre of its lower cells; it fails
     * without an event in INSIDE or without a climb.
     */
    private static int climbCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        List<int[]> climb = e == null ? List.of() : e.tunnels().climb();
        if (e != null && e.phase == Phase.INSIDE && !climb.isEmpty()) {
            int[] foot = climb.get(0);
            // Cells up to four above the foot count as lower: a foot at b = 10 takes the cells
            // with b up to 14. The foot itself always qualifies, so n is at least 1.
            int below = foot[1] - 1 + 6 - 1;
            // The centre of the climb's lower cells, for the player to look up at.
            double[] top = climb.stream().filter(c -> c[1] <= below)
                .map(c -> new double[]{c[0] + 0.5, c[1] - 1.0, c[2] + 0.5})
                .reduce(new double[3], (a, b) -> new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]});
            long n = climb.stream().filter(c -> c[1] <= below).count();
            Vec3 from = e.world(new double[]{foot[0] + 0.5, foot[1] - 1 + 0.01, foot[2] + 0.5});
            Vec3 to = e.world(new double[]{top[0] / n, top[1] / n, top[2] / n});
            Vec3 d = to.subtract(from.add(0.0, player.getEyeHeight(), 0.0));
            // Yaw and pitch aim from the eye at that centre, with yaw measured from +z in the
            // game's convention.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
            player.teleportTo(player.serverLevel(), from.x, from.y, from.z, Set.of(), yaw, pitch);
            player.setDeltaMovement(Vec3.ZERO);
            Tremor.LOGGER.info("depth: at the foot of the way out at {}, looking up it at {}", from, to);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("No way out to climb here"));
        return 0;
    }

    /**
     * Sets for every run how Slides refills a block broken after the tunnels.
     */
    private static int refillCommand(CommandContext<CommandSourceStack> ctx, Slides.Look look) {
        Slides.refill = look;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: a block broken after the tunnels comes back "
                + (look == Slides.Look.HUNT ? "hunting for its look" : "smoothly")), false);
        return 1;
    }

    /**
     * With no event the client still gets an inactive hunt update that carries the mode, so the
     * setting reaches it. The mode indexes the thirteen names shown.
     */
    private static int autopilotCommand(CommandContext<CommandSourceStack> ctx, int mode) throws CommandSyntaxException {
        autopilot = mode;
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event ev = of(player.getUUID());
        if (ev != null) {
            sendHunt(ev, player);
        } else {
            PacketDistributor.sendToPlayer(player,
                new TremorHuntPayload(false, 0.0, 0.0, 0.0, 1.0F, 0.0F, 0.0F, new long[0], -1L, 0.0, 0.0, 0.0, 0.0F,
                    0.0F, 1.0F, 0.0F, 1, mode, 3));
        }
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: autopilot " + (new String[]{"off", "flawless", "slow",
                "run (wasteland)", "walk (wasteland)", "back (wasteland)", "jump (wasteland)", "naive",
                "dodge (wasteland)", "graze (wasteland)", "flinch (wasteland)", "bump (wasteland)", "brush (wasteland)"})[mode]),
                false);
        return 1;
    }

    private static int openingCommand(CommandContext<CommandSourceStack> ctx, boolean up) {
        nextUp = up;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: the next first frame "
                + (up ? "with the creature swimming up" : "the old one, its flank beside the player")), false);
        return 1;
    }

    private static int seedCommand(CommandContext<CommandSourceStack> ctx) {
        long seed = LongArgumentType.getLong(ctx, "seed");
        nextSeed = seed;
        ctx.getSource()
            .sendSuccess(() -> Component.literal("The Depth: the next route from seed " + seed), false);
        return 1;
    }

    private static int atCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return at(ctx, DoubleArgumentType.getDouble(ctx, "seconds"));
    }

    /**
     * Moves the scene clock so that it reads the given seconds now: at 30 s, start becomes 600
     * ticks ago.
     */
    static int at(CommandContext<CommandSourceStack> ctx, double seconds) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e != null && e.phase == Phase.INSIDE) {
            e.start = player.level().getGameTime() - Math.round(seconds * 20.0);
            send(e, player);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's scene"));
        return 0;
    }

    private static int leaveCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (of(player.getUUID()) == null) {
            ctx.getSource().sendFailure(Component.literal("Not in the Depth"));
            return 0;
        }
        bringBack(player);
        blackout(player, false, 20);
        return 1;
    }

    /**
     * When the caller has no event but exactly one event runs, that one is described.
     */
    private static int statusCommand(CommandContext<CommandSourceStack> ctx) {
        Event e = of(ctx);
        if (e == null && events.size() == 1) {
            e = events.values().iterator().next();
        }
        String text;
        if (e == null) {
            text = "Depth: no event; visibility " + visibility;
        } else {
            // t is 0 while outside INSIDE with the scene clock not yet started.
            double t = e.phase != Phase.INSIDE && e.start < 0L ? 0.0
                : (ctx.getSource().getLevel().getGameTime() - e.start) / 20.0;
            Vec3 at = ctx.getSource().getPosition();
            text = String.format(Locale.ROOT,
                "Depth: %s, %s at %.1f s, visibility %d, lantern %d lights, player at %.1f %.2f %.1f", e.phase,
                part(e, t), t, visibility, e.m.lights.size(), at.x, at.y, at.z);
            if (e.play) {
                StringBuilder route = new StringBuilder(String.format(Locale.ROOT, "; route %d, %.0f blocks:",
                    e.seed, e.route.length()));
                for (int i = 1; i < e.route.count(); i++) {
                    route.append(String.format(Locale.ROOT, " %.1f %.1f %.1f", e.route.x(i), e.route.y(i), e.route.z(i)));
                }
                text = text + route;
                if (e.chase >= 0L) {
                    double tc = (ctx.getSource().getLevel().getGameTime() - e.chase) / 20.0;
                    Vec3 me = ctx.getSource().getPosition();
                    text = text + String.format(Locale.ROOT,
                        "; the creature %.1f s on its way, %.1f blocks behind at %.2f b/s", tc,
                        e.hunt == null ? Double.NaN : e.hunt.behind(me.x, me.y + 0.9, me.z),
                        e.hunt == null ? 0.0 : e.hunt.speed());
                }
                DepthTunnels tn = e.tunnels();
                text = text + String.format(Locale.ROOT,
                    "; tunnels from the hole at %d %d %d facing %d %d: pockets %s, forks %s, loops %s",
                    e.mouth.getX(), e.mouth.getY(), e.mouth.getZ(), e.facing[0], e.facing[1],
                    Arrays.toString(tn.pockets()), Arrays.toString(tn.forks()),
                    tn.loops().stream().map(Arrays::toString).toList());
            }
        }
        if (!events.isEmpty()) {
            text = text + "\n" + TrialRuns.describe();
        }
        String said = text;
        ctx.getSource().sendSuccess(() -> Component.literal(said), false);
        return 1;
    }

    // The scene's named part at t seconds; past 77 s a played event is on its route or in the chase.
    private static String part(Event e, double t) {
        if (e.play && !(t < 77.0)) {
            return e.chase < 0L ? "ROUTE" : "CHASE";
        }
        return DepthMotion.phase(t, e.up);
    }

    /**
     * Put-aways get 8 ms of the tick before the events run. The events are copied first, since a
     * tick can remove its own event.
     */
    public static void onServerTick(ServerTickEvent.Post tick) {
        putAway(8000000L);
        for (Event e : List.copyOf(events.values())) {
            tick(e, tick.getServer());
        }
    }

    /**
     * Steps one event by its phase. When the player or the dimension is gone, the event is dropped
     * and its blocks are queued for put-away.
     */
    private static void tick(Event e, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(e.m.player);
        ServerLevel level = server.getLevel(KEY);
        if (player != null && level != null) {
            // A totem save restarts the run in place of this tick.
            if (e.m.saved) {
                again(e, player, level);
                return;
            }
            e.ticks++;
            holdFloating(e);
            switch (e.phase) {
                case ENTERING:
                    // Hold the teleport until the run's build is ready.
                    if (e.ticks == 20 && e.play && e.direct && (!TrialRuns.build(e.run) || puttingAway(e.run))) {
                        // Stepping the tick count back keeps the check at 20 until TrialRuns lets
                        // the build go ahead and no put-away of this run remains.
                        e.ticks--;
                        break;
                    }
                    if (e.ticks == 20) {
                        moving = true;
                        try {
                            // A direct run lands three blocks out from the mouth, against the
                            // facing, and 1.62 below the hole's centre, the standing eye height;
                            // any other run lands at the arrival point.
                            Vec3 to = e.direct ? Vec3.atCenterOf(e.mouth).add(-3 * e.facing[0], -1.62, -3 * e.facing[1])
                                : new Vec3(e.arriveX, 110.0, e.arriveZ);
                            player.teleportTo(level, to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot());
                        } finally {
                            moving = false;
                        }
                        player.setDeltaMovement(Vec3.ZERO);
                        player.resetFallDistance();
                        breathe(player);
                        TremorTriggers.fire(TremorTriggers.DEPTH, player);
                        if (e.direct) {
                            player.setHealth(player.getMaxHealth());
                            player.getFoodData().setFoodLevel(20);
                        }
                        // A direct run queues its whole build now: every shelter from the first,
                        // the wall and the tunnels. Its lamp floats only once all of them are
                        // laid.
                        if (e.play && e.direct) {
                            e.laying.addAll(shelterPieces(e, level, 1));
                            e.laying.addAll(wallPieces(e, level));
                            e.laying.addAll(tunnelPieces(e, level));
                            ticket(e, level, e.laying);
                            e.lampFrom = player.getEyePosition();
                        } else {
                            floatLamp(e, player, level, player.getEyePosition());
                        }
                        send(e, player);
                        if (e.play && e.direct) {
                            sendHunt(e, player);
                        }
                        break;
                    }
                    // During the dark the laying gets the larger budget.
                    if (!e.laying.isEmpty()) {
                        lay(e, level, BLACK_NANOS);
                    }
                    if (e.lampFrom != null && e.laying.isEmpty()) {
                        floatLamp(e, player, level, e.lampFrom);
                        e.lampFrom = null;
                    }
                    // Stay dark until everything is laid and the lamp floats.
                    if (e.ticks == 50 && (!e.laying.isEmpty() || e.lampFrom != null)) {
                        e.ticks--;
                        break;
                    }
                    // At tick 50 the screen clears. A direct run's clock starts 1540 ticks back,
                    // 77 s, so it is already past the opening.
                    if (e.ticks == 50) {
                        blackout(player, false, 20);
                        e.phase = Phase.INSIDE;
                        e.start = level.getGameTime() - (e.direct ? Math.round(1540.0) : 0L);
                        send(e, player);
                    }
                    break;
                case INSIDE: {
                    // A skip: after SKIP_DARK ticks of black, the clock jumps to 77 s and the
                    // screen fades back in over SKIP_LIGHT ticks.
                    if (e.skipAt != 0L && level.getGameTime() - e.skipAt >= SKIP_DARK) {
                        e.skipAt = 0L;
                        e.start = level.getGameTime() - Math.round(1540.0);
                        send(e, player);
                        blackout(player, false, SKIP_LIGHT);
                    }
                    double t = (level.getGameTime() - e.start) / 20.0;
                    String part = part(e, t);
                    if (!part.equals(e.part)) {
                        e.part = part;
                        status(player, part);
                        Tremor.LOGGER.info("depth: {} at {} s, the player at {}, the scene round {}",
                            part, String.format(Locale.ROOT, "%.1f", t),
                            String.format(Locale.ROOT, "%.1f %.1f %.1f", player.getX(), player.getY(), player.getZ()),
                            String.format(Locale.ROOT, "%.1f %.1f %.1f", e.anchor.x(1.0), e.anchor.y(1.0),
                                e.anchor.z(1.0)));
                    }
                    // Water breathing is topped up once a second through the opening, and
                    // throughout a scene run.
                    if (e.ticks % 20 == 0 && (!e.play || !(t >= 77.0))) {
                        breathe(player);
                    }
                    // Until play starts, the scene's anchor is stepped each tick from the player's
                    // centre and the chosen way.
                    if (e.play && !e.playing && !e.direct) {
                        Vec3 c = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
                        e.anchor.step(c.x, c.y, c.z, e.wayX, e.wayZ, t >= 36.0);
                    }
                    // Every other tick, the period of BEAM_TICKS.
                    if (e.ticks % 2 == 0) {
                        beam(e, player, level);
                    }
                    if (e.up && !e.wayChosen && !e.direct && t >= 36.0) {
                        chooseWay(e, player);
                    }
                    boolean laidNow = false;
                    // At 77 s a played run starts play: a direct run at once, and any other when
                    // its turn to build comes. Water breathing stops, and the route is laid from
                    // wherever the player then is.
                    if (e.play && t >= 77.0 && !e.playing && (e.direct || layTurn(e))) {
                        e.playing = true;
                        player.removeEffect(MobEffects.WATER_BREATHING);
                        if (!e.direct) {
                            layRoute(e, player, level);
                            laidNow = true;
                        }
                    }
                    // laidNow keeps the tick that lays the route from also spending the lay
                    // budget.
                    if (!e.laying.isEmpty() && !laidNow) {
                        lay(e, level, LAY_NANOS);
                    }
                    // Bends and bounds apply only on the open route, before the tunnels; direct
                    // runs skip them.
                    if (e.play && !e.direct && e.inTunnels < 0L && e.phase == Phase.INSIDE) {
                        bends(e, player, level);
                        bounds(e, player, level);
                    }
                    if (e.playing && e.phase == Phase.INSIDE) {
                        charge(e, player);
                        play(e, player, level);
                    }
                    if (e.playing && e.phase == Phase.INSIDE) {
                        sendOil(e, player);
                    }
                    if (e.wall != null && e.phase == Phase.INSIDE) {
                        wall(e, player, level);
                    }
                    // A scene run ends at 77 s, and the ending counts its ticks from 0.
                    if (t >= 77.0 && !e.play) {
                        clearBeam(e, level);
                        e.phase = Phase.ENDING;
                        e.ticks = 0;
                        blackout(player, true, 20);
                    }
                    break;
                }
                case ENDING:
                    // Any open container, a barrel for one, is closed for the ending.
                    if (player.containerMenu != player.inventoryMenu) {
                        player.closeContainer();
                    }
                    if (e.playing) {
                        breakShelters(e, level);
                    }
                    // Two ticks after the 20-tick fade to black. A caught player may first be
                    // taken by TrialRules, which ends the handling here; otherwise the player goes
                    // home, or on to the belly ending after getting out.
                    if (e.ticks == 22) {
                        String said = e.m.said;
                        // The rule follows how the run ended: a lunge gives BELOW, a catch before
                        // the tunnels DEPTH, a bar BAR, and the oil OIL.
                        if (said != null && !"You got out".equals(said) && TrialRules.take(player,
                            e.lunge >= 0L ? TrialRules.BELOW
                                : e.inTunnels < 0L ? TrialRules.DEPTH : e.m.barred ? TrialRules.BAR : TrialRules.OIL)) {
                            return;
                        }
                        bringBack(player);
                        if ("You got out".equals(said) && BellyEnding.enterFromDark(player, e.run)) {
                            return;
                        }
                        blackout(player, false, 20);
                        if (said != null) {
                            ScriptStatus.chat(player, said);
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // The player or the dimension is gone: drop the event and take its blocks back.
        remove(e.m.player);
        if (level != null) {
            clearBeam(e, level);
            unbuild(e, level);
        }
    }

    /**
     * Three seconds of breathing plus a full air supply; the 60 ticks outlast the once-a-second
     * refresh.
     */
    private static void breathe(ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, false, false, false));
        player.setAirSupply(player.getMaxAirSupply());
    }

    /** Lights the water along the lamp's beam, and takes away the lights no longer wanted. */
    private static void beam(Event e, ServerPlayer player, ServerLevel level) {
        // The clip stops the beam half a block short of the first block it hits, so the lights
        // land in the open water in front of that block.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Map<BlockPos, Integer> wanted = new HashMap<>();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(BEAM_AT[BEAM_AT.length - 1])),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double open = hit.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : hit.getLocation().distanceTo(eye) - 0.5;
        boolean plain = holdsPlainLamp(player);
        e.falter = plain && !e.m.uv && e.oilHunt != null
                ? DepthLampFalter.dim(DepthLampFalter.strength(e.oilHunt.behind()), level.getGameTime(), e.seed)
                : 0.0;
        for (int n = 0; n < BEAM_AT.length && (e.m.uv || plain); n++) {
            // Each point lies at its distance, capped at open and at least 0.3: with a wall at
            // 6.2, open is 5.7 and the points fall at 2, 5, 5.7 and 5.7.
            BlockPos pos = BlockPos.containing(eye.add(look.scale(Math.max(0.3, Math.min(BEAM_AT[n], open)))));
            if (!e.keep.contains(pos)) {
                // Where two points share a block the brighter level wins; a faltering plain lamp
                // gets each level dimmed.
                wanted.merge(pos, e.m.uv ? UV_LEVEL[n] : DepthLampFalter.level(BEAM_LEVEL[n], e.falter), Math::max);
            }
        }
        floatingLampLights(e, level, wanted);
        eyeLights(e, player, level, wanted);
        // Lights no longer wanted are taken away before the new ones are set.
        for (Map.Entry<BlockPos, Integer> old : e.m.lights.entrySet()) {
            if (!wanted.containsKey(old.getKey())) {
                unlight(e, level, old.getKey());
            }
        }
        e.m.lights.clear();
        for (Map.Entry<BlockPos, Integer> want : wanted.entrySet()) {
            BlockPos pos = want.getKey();
            BlockState here = level.getBlockState(pos);
            boolean dry = here.isAir() || (e.m.airLights.contains(pos) && here.is(Blocks.LIGHT));
            BlockState light = Blocks.LIGHT.defaultBlockState()
                    .setValue(LightBlock.LEVEL, want.getValue())
                    .setValue(LightBlock.WATERLOGGED, !dry);
            // Block states are shared instances, so == finds a light already exactly as wanted,
            // and the block is left untouched.
            if (here == light) {
                e.m.lights.put(pos, want.getValue());
                continue;
            }
            // Only touch air, still water source blocks, or our own earlier light.
            if (dry || (here.is(Blocks.WATER) && here.getFluidState().isSource()) || ownLight(here)) {
                // Flags 18 are UPDATE_CLIENTS and UPDATE_KNOWN_SHAPE, the same pair the put-away
                // writes with.
                level.setBlock(pos, light, 18);
                e.m.lights.put(pos, want.getValue());
                if (dry) e.m.airLights.add(pos);
            }
        }
    }

    /** During the opening scene, drops the wanted lights that lie deep inside the creature's body. */
    private static void eyeLights(Event e, ServerPlayer player, ServerLevel level, Map<BlockPos, Integer> wanted) {
        // Only before 77 s and before any chase; the pose is the scene's at this moment.
        double t = (level.getGameTime() - e.start) / 20D;
        if (t < 77D && e.chase < 0) {
            DepthChase.Pose pose = DepthChase.scene(t, e.anchor.x(1.0), e.anchor.y(1.0), e.anchor.z(1.0),
                    visibility, e.up, e.wayX, e.wayZ);
            wanted.keySet().removeIf(p -> {
                double[] b = pose.body(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                return DepthBody.outside(b[0], b[1], b[2]) < -1D;
            });
        }
    }

    /** A world block at creature-local coordinates under a chase pose. */
    private static BlockPos blockAt(DepthChase.Pose pose, double u, double v, double w) {
        // u runs backward along the pose's forward axis, v along its up axis and w along its side
        // axis, all measured from the pose's position.
        double[] f = pose.f();
        double[] up = pose.up();
        double[] side = pose.side();
        return BlockPos.containing(pose.x() - u * f[0] + v * up[0] + w * side[0],
                pose.y() - u * f[1] + v * up[1] + w * side[1],
                pose.z() - u * f[2] + v * up[2] + w * side[2]);
    }

    /** Picks the way the creature swims up from: 30 degrees off straight behind the player's facing. */
    private static void chooseWay(Event e, ServerPlayer player) {
        // Only the yaw is used, with a pitch of 0, so looking up or down does not change the way.
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        double h = Math.hypot(look.x, look.z);
        if (h > 0.001) {
            double lx = look.x / h;
            double lz = look.z / h;
            for (double slant : new double[]{WAY_SLANT, -WAY_SLANT}) {
                double a = Math.toRadians(slant);
                double c = Math.cos(a);
                double s = Math.sin(a);
                // Turns the backward direction by the slant. Facing +x, a slant of 30 gives
                // (-0.866, -0.5), whose cross term comes to 0.5, positive, so that slant is taken.
                double dx = -lx * c + lz * s;
                double dz = -lx * s - lz * c;
                // Take the slant whose horizontal cross product with the facing is positive.
                if (lx * -dz + lz * dx > 0D) {
                    e.wayX = dx;
                    e.wayZ = dz;
                    break;
                }
            }
        }
        // Marked chosen even when the facing is too steep to use, keeping the default way, so this
        // runs once.
        e.wayChosen = true;
        sendHunt(e, player);
        Tremor.LOGGER.info("depth: the creature swims up from yaw {}",
                String.format(Locale.ROOT, "%.0f", Math.toDegrees(Math.atan2(e.wayX, -e.wayZ))));
    }

    /** Lays the route from the player's place and queues the shelters, the wall and the tunnels. */
    private static void layRoute(Event e, ServerPlayer player, ServerLevel level) {
        long laid = System.nanoTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // The route heads away from where the creature came from, or toward -z when the opening is
        // the old one.
        double ax = e.up ? -e.wayX : 0;
        double az = e.up ? -e.wayZ : -1;
        // The route starts at the player, but no farther than 500 blocks from the arrival.
        double off = Math.hypot(c.x - e.arriveX, c.z - e.arriveZ);
        // At 800 blocks off, keep is 0.625, so the start lands 500 blocks from the arrival on the
        // same line.
        double keep = Math.min(1D, ROUTE_FROM_ARRIVAL / Math.max(off, 1e-9));
        e.routeX = e.arriveX + (c.x - e.arriveX) * keep;
        // The start's height is held between 85 and ROUTE_TOP.
        e.routeY = Math.max(85D, Math.min(ROUTE_TOP, c.y));
        e.routeZ = e.arriveZ + (c.z - e.arriveZ) * keep;
        if (keep < 1D) {
            Tremor.LOGGER.info("depth: {} blocks from the arrival at the first frame's end, the route laid {} from it",
                    String.format(Locale.ROOT, "%.0f", off),
                    String.format(Locale.ROOT, "%.0f", ROUTE_FROM_ARRIVAL));
        }
        // The yaw is measured so that a heading of (0, -1) is 0.
        e.routeYaw = Math.atan2(ax, -az);
        e.routeLegs = Difficulty.current().gameLevel(level.getDifficulty().getId());
        // The first leg's length follows the view distance.
        e.routeFirst = DepthRoute.firstLeg(e.routeLegs, Math.max(20D, visibility - FIRST_SHORT_OF_SIGHT));
        e.lay(DepthRoute.of(e.seed, e.routeX, e.routeY, e.routeZ, e.routeYaw, e.routeFirst, e.routeLegs));
        double dy = e.route.y(1) - c.y;
        double flat = Math.hypot(e.route.x(1) - e.routeX, e.route.z(1) - e.routeZ);
        // Where the first shelter lies farther from the player than the first leg, move the start along
        // the way and lay the route again.
        double back = flat - Math.sqrt(Math.max(0D, e.routeFirst * e.routeFirst - dy * dy));
        // A first leg of 34 with 16 of rise leaves 30 across; a first shelter 33 across gives back
        // 3, so the start moves 3 blocks against (ax, az) before the route is laid again.
        if (back > 0.5) {
            e.routeX -= ax * back;
            e.routeZ -= az * back;
            e.lay(DepthRoute.of(e.seed, e.routeX, e.routeY, e.routeZ, e.routeYaw, e.routeFirst, e.routeLegs));
        }
        // Shelter 1 is built at once and the rest queue behind it; ticket keeps their chunks
        // loaded while they wait.
        buildShelter(e, level, 1);
        e.laying.addAll(shelterPieces(e, level, 2));
        e.laying.addAll(wallPieces(e, level));
        e.laying.addAll(tunnelPieces(e, level));
        int chunks = ticket(e, level, e.laying);
        sendHunt(e, player);
        Tremor.LOGGER.info("depth: the route laid in {} ms, {} pieces to come in {} chunks",
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - laid) / 1e6), e.laying.size(), chunks);
        Tremor.LOGGER.info("depth: the route laid from {} {} {} toward yaw {}",
                String.format(Locale.ROOT, "%.1f", e.routeX),
                String.format(Locale.ROOT, "%.1f", e.routeY),
                String.format(Locale.ROOT, "%.1f", e.routeZ),
                String.format(Locale.ROOT, "%.0f", Math.toDegrees(e.routeYaw)));
    }

    /** Steps the bends, and hurts the player at full sickness. */
    private static void bends(Event e, ServerPlayer player, ServerLevel level) {
        // was holds the sickness from before the step, so the first tick above zero logs and shows
        // BENDS only once.
        double was = e.m.bends.sickness();
        double mid = player.getY() + player.getBbHeight() / 2F;
        e.m.bends.step(mid, DepthBends.top(e.route),
                DepthBends.sheltered(e.route, player.getX(), mid, player.getZ()));
        if (e.m.bends.sickness() > 0D && was == 0D) {
            Tremor.LOGGER.info("depth: the bends at {} ({} over the route's top)",
                    String.format(Locale.ROOT, "%.1f", player.getY()),
                    String.format(Locale.ROOT, "%.1f", player.getY() - DepthBends.top(e.route)));
            status(player, "BENDS");
        }
        // At full sickness, one point of damage each second.
        if (e.m.bends.sickness() >= 1D && level.getGameTime() % 20 == 0 && !player.isCreative()
                && !player.isSpectator()) {
            player.hurt(new DamageSource(level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(TrialRules.DEPTH)), 1F);
        }
    }

    /** Out of bounds for too long: the creature lunges from below. */
    private static void bounds(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        if (e.lunge < 0) {
            // Four seconds out of bounds in a row, once the route is laid.
            boolean laid = e.routeFirst > 0D;
            // Being back in bounds, or having no laid route yet, resets the count.
            e.outTicks = laid && DepthLunge.out(c.x, c.y, c.z, e.route, e.arriveX, e.arriveZ) ? e.outTicks + 1 : 0;
            if (e.outTicks < 4 * 20) return;
            e.lunge = now;
            e.lungeX = c.x;
            e.lungeZ = c.z;
            Vec3 look = player.getLookAngle();
            if (Math.hypot(look.x, look.z) > 0.001) {
                e.lookX = look.x;
                e.lookZ = look.z;
            }
            Tremor.LOGGER.info("depth: out of bounds at {} {} {}: it comes up from below",
                    String.format(Locale.ROOT, "%.1f", c.x), String.format(Locale.ROOT, "%.1f", c.y),
                    String.format(Locale.ROOT, "%.1f", c.z));
        }
        // The creature tracks the player as it rises.
        double since = (now - e.lunge) / 20D;
        // k is about 0.181: each tick closes that share of the gap, so the lunge follows a moving
        // player with a lag.
        double k = 1D - Math.exp(-4D * 0.05);
        e.lungeX += (c.x - e.lungeX) * k;
        e.lungeZ += (c.z - e.lungeZ) * k;
        // sendHunt builds the lunge pose from these values each time it runs.
        sendHunt(e, player);
        if (DepthLunge.done(since)) {
            Tremor.LOGGER.info("depth: swallowed from below");
            report(e, now, "swallowed from below (out of bounds)");
            finish(e, player, level, "The Depth swallowed you", "CAUGHT");
        }
    }

    /** Runs the current phase of the trial. */
    private static void play(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        if (e.inTunnels >= 0) {
            tunnels(e, player, level);
            return;
        }
        if (e.lunge >= 0) return; // the lunge owns everything until it lands
        // Before the chase on a laid route, the creature sets off once everything is laid and the
        // player either reaches shelter 1 or passes SETS_OFF_ANYWAY seconds after 77 s.
        if (e.chase < 0 && !e.direct) {
            if (e.laying.isEmpty() && (inShelter(e, player, 1) || (now - e.start) / 20D - 77D > SETS_OFF_ANYWAY)) {
                startHunt(e, player, now, 0D);
            }
            return;
        }
        // A direct run keeps breathing here, every tick.
        if (e.direct) breathe(player);
        breakShelters(e, level);
        // Entering the hole ends this tick's chase step; from the next tick, tunnels runs instead.
        if (through(e, player)) {
            e.inTunnels = now;
            if (e.chase >= 0) report(e, now, "reached the wall");
            Tremor.LOGGER.info("depth: into the tunnels{}", e.chase < 0 ? ""
                    : String.format(Locale.ROOT, " %.1f s after the creature set off", (now - e.chase) / 20D));
            status(player, "TUNNELS");
            send(e, player);
            return;
        }
        if (e.chase < 0) return;
        hunt(e, player, level);
    }

    /** The creature sets off behind the player. */
    private static void startHunt(Event e, ServerPlayer player, long since, double nearer) {
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // Back along the route, from the second mark toward the first.
        double bx = e.route.x(1) - e.route.x(2);
        double bz = e.route.z(1) - e.route.z(2);
        e.hunt = DepthHunt.behind(c.x, c.y, c.z, bx, bz, visibility, nearer);
        // since lies in the past when the chase command backdates it.
        e.chase = since;
        e.lastCentre = c;
        send(e, player);
        Tremor.LOGGER.info("depth: the creature sets off after the player");
    }

    private static void hunt(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // The player's velocity, smoothed; a jump of five blocks or more is left out.
        if (e.lastCentre != null && c.distanceToSqr(e.lastCentre) < 25D) {
            // The per-tick move times 20 gives blocks a second, and each new sample is blended in
            // at a quarter.
            e.velocity = e.velocity.lerp(c.subtract(e.lastCentre).scale(20D), 0.25);
        }
        e.lastCentre = c;
        ChasePace.Tuning tuning = ChasePace.of(Difficulty.current().gameLevel(level.getDifficulty().getId()));
        // Close behind a player whose eyes are out of the water.
        boolean near = e.hunt.behind(c.x, c.y, c.z) <= 2D * ChasePace.wanted(tuning, 3.92)
                && !player.isEyeInFluid(FluidTags.WATER);
        int in = 0;
        // in ends as the highest uneaten shelter whose pocket lies within 2 blocks of the eyes.
        for (int i = 1; i <= 7; i++) {
            if (e.eaten[i] < 0 && inShelter(e, player, i)) {
                in = i;
                e.lastShelter = Math.max(e.lastShelter, i);
                // A tick is 0.05 s, so sheltered counts the seconds spent hiding while the
                // creature was near.
                if (near) e.m.sheltered[i] += 0.05D;
            }
        }
        // The uneaten shelter the player is under, if any.
        int at = 0;
        for (int i = 1; i <= 7; i++) {
            double[] pocket = pocket(e, i);
            if (e.eaten[i] < 0 && DepthHunt.underShelter(c.x, c.y, c.z, pocket[0], pocket[1], pocket[2])) {
                at = i;
            }
        }
        // It lurks below a shelter by how long the player hid in it while it was near.
        boolean lurking = at > 0 && DepthHunt.lurks(tuning, e.m.sheltered[at]);
        double[] hold = null;
        if (lurking) {
            double[] pocket = pocket(e, at);
            // The hold point is 7 blocks under the pocket, with the road's direction from shelter
            // at toward at + 1.
            hold = DepthHunt.holdPoint(pocket[0], pocket[1] - 7D, pocket[2],
                    e.route.x(at) - e.route.x(at + 1), e.route.z(at) - e.route.z(at + 1),
                    tuning, 3.92);
        }
        e.hunt.step(0.05, tuning, 3.92,
                c.x, c.y, c.z, e.velocity.x, e.velocity.y, e.velocity.z, hold);
        // A shelter is eaten once the creature's body touches its pocket.
        for (int i = 1; i <= 7; i++) {
            double[] pocket = pocket(e, i);
            // A shelter is eaten the first time the body comes within 1.5 of its pocket; eaten
            // shelters stop counting as shelter everywhere above.
            if (e.eaten[i] < 0 && e.hunt.touches(pocket[0], pocket[1], pocket[2], 1.5D)) {
                e.eaten[i] = now;
                TrialCues.shelterEaten(level, pocket[0], pocket[1], pocket[2]);
                Tremor.LOGGER.info("depth: the creature eats shelter {} {} s after it set off", i,
                        String.format(Locale.ROOT, "%.1f", (now - e.chase) / 20D));
            }
        }
        double behind = e.hunt.behind(c.x, c.y, c.z);
        // Only ticks outside every shelter count toward the least and mean distances.
        if (in == 0) {
            e.least = Math.min(e.least, behind);
            e.sumBehind += behind;
            e.swum++;
        }
        if ((now - e.chase) % 20 == 0) {
            Tremor.LOGGER.info("depth: hunt {} s, {} blocks behind (wanted {}), {} b/s, the player {}",
                    (now - e.chase) / 20, String.format(Locale.ROOT, "%.1f", behind),
                    String.format(Locale.ROOT, "%.1f", ChasePace.wanted(tuning, 3.92)),
                    String.format(Locale.ROOT, "%.2f", e.hunt.speed()),
                    (in > 0 ? "in shelter " + in : (at > 0 ? "at shelter " + at : "swimming"))
                            + (lurking ? ", it lurks" : "") + String.format(Locale.ROOT,
                            " at %.1f %.1f %.1f, it at %.1f %.1f %.1f",
                            c.x, c.y, c.z, e.hunt.x(), e.hunt.y(), e.hunt.z()));
        }
        sendHunt(e, player);
        // A catch ends the run through finish, which starts the ending.
        if (e.hunt.pose().catches(c.x, c.y, c.z)) {
            Tremor.LOGGER.info("depth: caught {} s after the creature set off, {}",
                    String.format(Locale.ROOT, "%.1f", (now - e.chase) / 20D),
                    in > 0 ? "in shelter " + in : "between shelters" + passed(e));
            report(e, now, "caught" + (in > 0 ? " in shelter " + in : passed(e)));
            finish(e, player, level, "The Depth swallowed you", "CAUGHT");
        }
    }

    private static String passed(Event e) {
        return e.lastShelter > 0 ? " past shelter " + e.lastShelter : "";
    }

    /** Logs how the chase went. */
    private static void report(Event e, long now, String how) {
        // NaN is shown when the player never swam between shelters.
        Tremor.LOGGER.info("depth: hunt report: {}; least {} mean {} blocks behind; {} s after it set off", how,
                String.format(Locale.ROOT, "%.1f", e.swum == 0 ? Double.NaN : e.least),
                String.format(Locale.ROOT, "%.1f", e.swum == 0 ? Double.NaN : e.sumBehind / e.swum),
                String.format(Locale.ROOT, "%.1f", e.chase < 0 ? 0D : (now - e.chase) / 20D));
    }

    /** The air pocket of shelter {@code i}. */
    private static double[] pocket(Event e, int i) {
        // Shelter i's route point is floored and raised by one on each axis: 10.7, 64.2, -3.4
        // gives 11, 65, -3.
        return new double[]{Math.floor(e.route.x(i)) + 1D, Math.floor(e.route.y(i)) + 1D,
                Math.floor(e.route.z(i)) + 1D};
    }

    private static void sendHunt(Event e, ServerPlayer player) {
        // The lunge pose wins over the hunt's. With neither, the creature is sent hidden, with a
        // default forward of (1, 0, 0).
        DepthChase.Pose p = null;
        if (e.lunge >= 0) {
            Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
            long gts = player.level().getGameTime();
            // The lunge follows the eased x and z but takes the player's own height.
            p = DepthLunge.pose((gts - e.lunge) / 20D, e.lungeX, c.y, e.lungeZ, e.lookX, e.lookZ);
        } else if (e.hunt != null) {
            p = e.hunt.pose();
        }
        // eaten is cloned, so the payload keeps this tick's values whatever is eaten later.
        PacketDistributor.sendToPlayer(player, new TremorHuntPayload(
                p != null, p == null ? 0D : p.x(), p == null ? 0D : p.y(), p == null ? 0D : p.z(),
                p == null ? 1F : (float) p.f()[0], p == null ? 0F : (float) p.f()[1],
                p == null ? 0F : (float) p.f()[2], e.eaten.clone(), e.lunge,
                e.routeX, e.routeY, e.routeZ, (float) e.routeYaw, (float) e.routeFirst,
                (float) e.wayX, (float) e.wayZ, e.up ? 1 : 0, autopilot, e.routeLegs));
    }

    private static boolean inShelter(Event e, ServerPlayer player, int i) {
        // The same point as pocket; eyes within 2 blocks of it, a squared distance under 4, count
        // as inside.
        Vec3 eye = player.getEyePosition();
        double x = Math.floor(e.route.x(i)) + 1D;
        double y = Math.floor(e.route.y(i)) + 1D;
        double z = Math.floor(e.route.z(i)) + 1D;
        return eye.distanceToSqr(x, y, z) < 4D;
    }

    /**
     * Crumbles every eaten shelter over a second: its blocks turn to water from
     * the last one placed, and its lights dim with what is left.
     */
    private static void breakShelters(Event e, ServerLevel level) {
        // Nothing is eaten before the chase starts.
        if (e.chase < 0) return;
        for (int i = 1; i <= 7; i++) {
            List<BlockPos> blocks = e.shelters.get(i);
            // left falls from 1 to 0 over the 20 ticks after eating: a shelter of 100 blocks eaten
            // 10 ticks ago keeps 50, and its bulbs dim to round(10 × 0.5) = 5.
            double left = e.eaten[i] < 0 ? 1.0
                : Math.max(0.0, Math.min(1.0, 1.0 - (level.getGameTime() - e.eaten[i]) / 20.0));
            if (blocks == null || blocks.isEmpty() || left >= 1.0) continue;
            int keep = (int) Math.floor(blocks.size() * left);
            while (blocks.size() > keep) {
                BlockPos pos = blocks.remove(blocks.size() - 1);
                BlockState was = level.getBlockState(pos);
                // Only solid blocks get the level event; air, lights and water are swapped without
                // it.
                if (!was.isAir() && !was.is(Blocks.LIGHT) && !was.is(Blocks.WATER)) {
                    level.levelEvent(2001, pos, Block.getId(was));
                }
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), 2);
            }
            // The bulbs dim as the shelter goes.
            int light = (int) Math.round(Depth.SHELTER_LIGHT * left);
            for (BlockPos pos : blocks) {
                BlockState here = level.getBlockState(pos);
                // Only dry lights dim; a waterlogged light is left alone, and a level of 0 turns a
                // dry light to air.
                if (!here.is(Blocks.LIGHT) || (boolean) here.getValue(LightBlock.WATERLOGGED)) continue;
                if ((int) here.getValue(LightBlock.LEVEL) == light) continue;
                level.setBlock(pos, light > 0 ? here.setValue(LightBlock.LEVEL, light) : Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /** Ends the trial, clears the beam and fades the player to black. */
    private static void finish(Event e, ServerPlayer player, ServerLevel level, String said, String part) {
        // Lairs and the cues hear whether the player got out; the return home waits for the ENDING
        // branch in tick, 22 ticks later.
        Lairs.trialOver(player, "OUT".equals(part), e.m.fromLevel, e.m.fromPos);
        TrialCues.depthEnd(player, "OUT".equals(part), e.inTunnels >= 0, e.lunge >= 0);
        clearBeam(e, level);
        e.phase = Phase.ENDING;
        e.ticks = 0;
        e.m.said = said;
        status(player, part);
        blackout(player, true, 20);
    }

    /* The blocks a shelter's palette is picked from. */
    private static final Block[] SHELL = {
            Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE, Blocks.BLACKSTONE, Blocks.BASALT,
            Blocks.TUFF, Blocks.CRACKED_DEEPSLATE_BRICKS, Blocks.DEEPSLATE_TILES,
            Blocks.SMOOTH_BASALT, Blocks.MUD, Blocks.POLISHED_BLACKSTONE
    };
    /** Light level of a whole shelter's bulbs; they dim from it as the shelter crumbles. */
    static final int SHELTER_LIGHT = 10;
    /** The lowest y a shelter's hanging chain reaches. */
    static final int CHAIN_BOTTOM = 4;

    /** Keeps the route's chunks loaded while the run uses them. */
    private static final TicketType<ChunkPos> ROUTE_TICKET =
            TicketType.create("tremor_depth_route", Comparator.comparingLong(ChunkPos::toLong), 36000);
    /** Nanoseconds of block placement a server tick spends on the route. */
    static final long LAY_NANOS = 8_000_000L;
    /** A larger placement budget per tick. */
    static final long BLACK_NANOS = 20_000_000L;
    /** Cells per wall or tunnel piece. */
    static final int LAY_PIECE = 256;

    /**
     * Lays queued pieces until the budget is spent. The clock is checked only between pieces, so
     * one piece can overrun it; a piece whose chunks are not all loaded halts the queue for this
     * tick.
     */
    private static void lay(Event e, ServerLevel level, long nanos) {
        long t0 = System.nanoTime();
        e.layTicks++;
        while (!e.laying.isEmpty() && System.nanoTime() - t0 < nanos) {
            for (long c : e.laying.peek().chunks()) {
                // Never loads a chunk: the piece waits until all of its chunks are loaded.
                if (level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c)) == null) {
                    e.layWorst = Math.max(e.layWorst, System.nanoTime() - t0);
                    return;
                }
            }
            // poll takes the piece off the queue before it runs.
            e.laying.poll().work().run();
        }
        e.layWorst = Math.max(e.layWorst, System.nanoTime() - t0);
        // Reported once, on the tick the queue empties, which also frees the build for other runs'
        // turns.
        if (e.laying.isEmpty()) {
            Tremor.LOGGER.info("depth: the route built in {} more ticks, the slowest {} ms",
                    e.layTicks, String.format(Locale.ROOT, "%.1f", e.layWorst / 1e6));
            TrialRuns.built(e.run);
        }
    }

    /** Whether this run may lay its route now, rather than wait for another run's build. */
    private static boolean layTurn(Event e) {
        // Asked every tick until TrialRuns grants the turn; the wait is logged only once.
        if (TrialRuns.build(e.run)) return true;
        if (!e.waitedTurn) {
            e.waitedTurn = true;
            Tremor.LOGGER.info("depth: {} waits for another run's build to lay its route", e.run);
        }
        return false;
    }

    /** The shelters from {@code from} to the far end, one piece each. */
    private static List<Piece> shelterPieces(Event e, ServerLevel level, int from) {
        List<Piece> pieces = new ArrayList<>();
        for (int i = from; i <= 7; i++) {
            final int n = i;
            BlockPos o = BlockPos.containing(e.route.x(i), e.route.y(i), e.route.z(i));
            // The chunks under the four corners around the shelter.
            Set<Long> near = new HashSet<>();
            // Offsets of ±8 pick the chunks of the 16-block square centred on the origin: at x =
            // 5, x - 8 = -3 falls in chunk -1 and x + 8 = 13 in chunk 0.
            for (int dx = -8; dx <= 8; dx += 16) {
                for (int dz = -8; dz <= 8; dz += 16) {
                    near.add(ChunkPos.asLong((o.getX() + dx) >> 4, (o.getZ() + dz) >> 4));
                }
            }
            // n is copied into a final so each piece builds its own shelter.
            pieces.add(new Piece(near, () -> buildShelter(e, level, n)));
        }
        return pieces;
    }

    /** Tickets every chunk the pieces touch and records them on the run; returns how many. */
    private static int ticket(Event e, ServerLevel level, Collection<Piece> pieces) {
        Set<Long> chunks = new HashSet<>();
        pieces.forEach(piece -> chunks.addAll(piece.chunks()));
        for (long l : chunks) {
            ChunkPos at = new ChunkPos(l);
            // Radius 0 keeps only the chunk itself loaded; the route ticket's type has a
            // 36000-tick timeout.
            level.getChunkSource().addRegionTicket(ROUTE_TICKET, at, 0, at);
        }
        e.routeChunks.addAll(chunks);
        return chunks.size();
    }

    private static void buildShelter(Event e, ServerLevel level, int i) {
        BlockPos origin = BlockPos.containing(e.route.x(i), e.route.y(i), e.route.z(i));
        // Seeded by the run's seed and the shelter index, so a restart rebuilds the same palette.
        Random pick = new Random(SeedMix.of(SeedMix.of(e.seed, 0x5DEECE66DL), i));
        Block[] palette = {SHELL[pick.nextInt(SHELL.length)], SHELL[pick.nextInt(SHELL.length)], SHELL[pick.nextInt(SHELL.length)]};
        List<BlockPos> blocks = new ArrayList<>();
        // Each cell is an offset with a kind: 3 is air, 4 a hanging lantern, and any other value
        // an index into the three-block palette.
        for (int[] c : DepthShelter.cells(e.seed, i, e.route.x(i + 1) - e.route.x(i - 1), e.route.z(i + 1) - e.route.z(i - 1))) {
            BlockPos pos = origin.offset(c[0], c[1], c[2]);
            BlockState state = c[3] == 3 ? Blocks.AIR.defaultBlockState()
                                         : c[3] == 4 ? Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true)
                                                     : palette[c[3]].defaultBlockState();
            level.setBlock(pos, state, 2);
            e.built.add(pos);
            blocks.add(pos);
        }
        // The road's direction across the shelter.
        double ax = e.route.x(i + 1) - e.route.x(i - 1);
        double az = e.route.z(i + 1) - e.route.z(i - 1);
        // A chain link with a waterlogged light under it.
        BlockState link = Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.WATERLOGGED, true);
        int[] lamp = DepthShelter.chain(e.seed, i, ax, az);
        BlockPos fix = origin.offset(lamp[0], lamp[1], lamp[2]);
        level.setBlock(fix, link, 2);
        level.setBlock(fix.below(), Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true), 2);
        e.built.add(fix);
        e.built.add(fix.below());
        blocks.add(fix);
        blocks.add(fix.below());
        // A chain hangs from the shelter down to CHAIN_BOTTOM.
        int[] chain = DepthShelter.rope(e.seed, i, ax, az);
        // One link per block from the shelter down to CHAIN_BOTTOM; the whole chain is recorded,
        // so breakShelters takes it too.
        for (int y = origin.getY() + chain[1]; y >= CHAIN_BOTTOM; y--) {
            BlockPos pos = new BlockPos(origin.getX() + chain[0], y, origin.getZ() + chain[2]);
            level.setBlock(pos, link, 2);
            e.built.add(pos);
            blocks.add(pos);
        }
        if (i == 1) {
            // The first shelter gets a cluster of chains, each ending in a light.
            for (int[] c : DepthShelter.cluster(e.seed, i, ax, az)) {
                for (int n = 0; n <= c[3]; n++) {
                    BlockPos pos = origin.offset(c[0], c[1] - n, c[2]);
                    level.setBlock(pos, n < c[3] ? link
                                                 : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true), 2);
                    e.built.add(pos);
                    blocks.add(pos);
                }
            }
        }
        // The blocks are listed in placing order, and breakShelters crumbles them from the end
        // back.
        e.shelters.put(i, blocks);
    }

    /** The blocks of the wall across the mouth. */
    private static final Block[] WALL = {Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE, Blocks.BLACKSTONE};

    /** The wall across the mouth, in pieces of {@link #LAY_PIECE} cells, turned to face the route. */
    private static List<Piece> wallPieces(Event e, ServerLevel level) {
        // The wall's cells follow the current visibility.
        List<int[]> cells = DepthWall.cells(e.seed, Depth.visibility);
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        List<Piece> pieces = new ArrayList<>();
        for (int from = 0; from < cells.size(); from += Depth.LAY_PIECE) {
            List<int[]> part = cells.subList(from, Math.min(cells.size(), from + Depth.LAY_PIECE));
            Set<Long> chunks = new HashSet<>();
            for (int[] c : part) {
                // Each cell turns by the facing n: world x is mouth x - n1·c0 + n0·c2, and z is
                // mouth z + n0·c0 + n1·c2. Facing (1, 0) takes (2, y, 5) to 5 along x and 2 along
                // z.
                chunks.add(ChunkPos.asLong((mouth.getX() - n[1] * c[0] + n[0] * c[2]) >> 4,
                                           (mouth.getZ() + n[0] * c[0] + n[1] * c[2]) >> 4));
            }
            pieces.add(new Piece(chunks, () -> buildWall(e, level, part)));
        }
        return pieces;
    }

    /**
     * Turns each cell as wallPieces does, from the route's current hole, so it must run with the
     * route that made the pieces.
     */
    private static void buildWall(Event e, ServerLevel level, List<int[]> cells) {
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        for (int[] c : cells) {
            BlockPos pos = mouth.offset(-n[1] * c[0] + n[0] * c[2], c[1],
                                        n[0] * c[0] + n[1] * c[2]);
            // Only cells between y 1 and 196 are placed.
            if (pos.getY() > 196 || pos.getY() < 1) continue;
            // Kind 3 is water, left open as the hole and held in keep; any other kind indexes
            // WALL.
            BlockState state = c[3] == 3 ? Blocks.WATER.defaultBlockState() : WALL[c[3]].defaultBlockState();
            level.setBlock(pos, state, 18);
            e.built.add(pos);
            if (c[3] == 3) e.keep.add(pos);
        }
    }

    /** Whether the player has gone through the mouth into the tunnels. */
    private static boolean through(Event e, ServerPlayer player) {
        int[] n = DepthWall.facing(e.route);
        int h = e.route.hole();
        BlockPos mouth = BlockPos.containing(e.route.x(h), e.route.y(h), e.route.z(h));
        Vec3 c = player.position().add(0, player.getBbHeight() / 2.0f, 0).subtract(Vec3.atCenterOf(mouth));
        // in is how far past the mouth the player is along the facing, across the sideways offset.
        // More than 0.9 in, and within 0.8 of the centre both sideways and up, means the player is
        // in the hole.
        double in = c.x * n[0] + c.z * n[1];
        double across = -c.x * n[1] + c.z * n[0];
        if (in > 0.9 && Math.abs(across) < 0.8 && Math.abs(c.y) < 0.8) {
            return true;
        }
        // Otherwise, whether the player already stands in an open tunnel cell past the mouth.
        double[] cell = e.cells(player.position().add(0, player.getBbHeight() / 2.0f, 0));
        // Past 1.4 cells in, standing in a kind 0 cell also counts.
        return cell[2] >= 1.4
                && e.tunnels().kind((int) Math.floor(cell[0]), (int) Math.floor(cell[1]), (int) Math.floor(cell[2])) == 0;
    }

    /** The rock of the tunnel walls. */
    private static final Block[] ROCK = WALL;
    /**
     * Mouth cells shut behind the player; shutMouth stops at two.
     */
    static final int SHUT_CELLS = 2;
    /**
     * The dust after entering lasts this many ticks; blow fades it over the same 36.
     */
    static final int BLOW_TICKS = 36;
    private static final double CLIMB_DABS = 1.2;
    /**
     * Seconds after leaving the pool or after getting out before the collapse; tunnels uses the
     * same times as 24 and 80 ticks.
     */
    static final double CLOSE_AFTER_POOL = 1.2;
    static final double CLOSE_AFTER_OUT = 4.0;
    /**
     * Seconds into the collapse at which the shaft counts as sealed and the oil stops stepping.
     */
    static final double SEAL = 3.0;
    static final double CLOSE = 7.0;
    /**
     * Closing lengths given to Slides.close: CLOSE_LEAST plus a seeded share of CLOSE_MORE, so
     * from 10 to 19.
     */
    static final int CLOSE_LEAST = 10;
    static final int CLOSE_MORE = 10;
    /**
     * The limit passed to DepthWayOut.keep for its search.
     */
    private static final int WAY_LOOK = 4000;
    static final int FLOATING_LAMP_LIGHT = 15;
    private static final String LAMP_TAG = "tremor_depth_lamp";
    /**
     * Ticks of black before a skip jumps the clock, then ticks of fade back in.
     */
    static final int SKIP_DARK = 12;
    static final int SKIP_LIGHT = 30;
    /**
     * Seep timing: a seep every 100 to 199 ticks with its cracks shown for 60, and a drain sound
     * every 260 to 519.
     */
    static final int SEEP_EVERY = 100;
    static final int SEEP_TICKS = 60;
    static final int DRAIN_EVERY = 260;
    /**
     * The roof cracks' breaker ids count down from this one through SEEP_CRACKS values.
     */
    private static final int SEEP_BREAKER = -6220032;
    private static final int SEEP_CRACKS = 4;
    private static final double STAIN_DABS = 0.4;
    /**
     * The test wall stands 7 blocks ahead and is 13 wide and 9 high.
     */
    private static final int WALL_AT = 7;
    private static final int WALL_WIDTH = 13;
    private static final int WALL_HEIGHT = 9;
    private static final double WALL_WAIT = 1.0;

    /** A rock block picked from a hash of the position. */
    public static BlockState rock(BlockPos pos) {
        // Mixes the packed position and keeps its high bits, so a block always gets the same one
        // of the three rocks and a rebuild matches.
        return ROCK[(int) Math.floorMod(pos.asLong() * -7046029254386353131L >>> 33, (long) ROCK.length)].defaultBlockState();
    }

    /**
     * Where the tunnel lanterns hang: at the top of the open column over every
     * cell of kind 3 or 6. Where that spot lies in the four cells above a
     * pocket, the lantern moves to the first side cell of kind 2, or is left out.
     */
    static List<Long> lanterns(DepthTunnels t) {
        // Lanterns come out in the cells map's own order, one at most per cell of kind 3 or 6.
        List<Long> out = new ArrayList<>();
        List<int[]> way = t.way();
        Set<Long> necks = new HashSet<>();
        for (int p : t.pockets()) {
            int[] w = way.get(p);
            // The four cells above each pocket's way cell are kept free of lanterns.
            for (int b = 1; b <= 4; b++) {
                necks.add(DepthTunnels.key(w[0], w[1] + b, w[2]));
            }
        }
        for (Map.Entry<Long, Integer> c : t.cells().entrySet()) {
            int kind = c.getValue();
            if (kind != 3 && kind != 6) continue;
            long at = up(t, c.getKey());
            if (necks.contains(at)) {
                // Long.MIN_VALUE means no lantern for this cell, unless a side cell of kind 2 is
                // found.
                at = Long.MIN_VALUE;
                for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    long side = DepthTunnels.key(DepthTunnels.a(c.getKey()) + d[0],
                            DepthTunnels.b(c.getKey()), DepthTunnels.k(c.getKey()) + d[2]);
                    int sideKind = t.cells().getOrDefault(side, -1);
                    if (sideKind == 2) {
                        at = up(t, side);
                        break;
                    }
                }
            }
            if (at != Long.MIN_VALUE) out.add(at);
        }
        return out;
    }

    /** Climbs from the cell while the one above it is open (kind 2, 3, 4 or 6). */
    private static long up(DepthTunnels t, long c) {
        // The climb ends at the first cell above that is missing from the map, since getOrDefault
        // then gives -1.
        while (true) {
            long above = DepthTunnels.key(DepthTunnels.a(c), DepthTunnels.b(c) + 1, DepthTunnels.k(c));
            int k = t.cells().getOrDefault(above, -1);
            if (k != 2 && k != 3 && k != 4 && k != 6) return c;
            c = above;
        }
    }

    /** The tunnel cells in pieces of {@link #LAY_PIECE}, then the furnishing as a last piece. */
    private static List<Piece> tunnelPieces(Event e, ServerLevel level) {
        // Copied to a list so pieces can take sublists; each piece's chunks come from its cells'
        // block positions.
        List<Map.Entry<Long, Integer>> cells = new ArrayList<>(e.tunnels().cells().entrySet());
        List<Piece> pieces = new ArrayList<>();
        for (int from = 0; from < cells.size(); from += Depth.LAY_PIECE) {
            List<Map.Entry<Long, Integer>> part = cells.subList(from, Math.min(cells.size(), from + Depth.LAY_PIECE));
            Set<Long> chunks = new HashSet<>();
            for (Map.Entry<Long, Integer> c : part) {
                chunks.add(ChunkPos.asLong(e.cell(c.getKey())));
            }
            pieces.add(new Piece(chunks, () -> tunnelCells(e, level, part)));
        }
        // The furnishing needs no chunk, so it has an empty set; it runs last because the queue
        // keeps order and it needs the cells in place.
        pieces.add(new Piece(Set.of(), () -> furnishTunnels(e, level)));
        return pieces;
    }

    private static void tunnelCells(Event e, ServerLevel level, List<Map.Entry<Long, Integer>> cells) {
        for (Map.Entry<Long, Integer> c : cells) {
            BlockPos pos = e.cell(c.getKey());
            // Cells above 198 are skipped.
            if (pos.getY() > 198) continue;
            BlockState here = level.getBlockState(pos);
            int kind = c.getValue();
            BlockState state;
            // Kind 1 is rock; 2, 3, 4, 6 and 8 are open air; 9 is an upward barrel; any other kind
            // is water.
            switch (kind) {
                case 1:
                    state = rock(pos);
                    break;
                case 2:
                case 4:
                case 8:
                    state = Blocks.AIR.defaultBlockState();
                    break;
                case 3:
                case 6:
                    state = Blocks.AIR.defaultBlockState();
                    break;
                case 9:
                    state = Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
                    break;
                default:
                    state = Blocks.WATER.defaultBlockState();
                    break;
            }
            BlockState want = state;
            // Rock replacing the ground of the room levels: what stood there is remembered.
            boolean roomRock = kind == 1 && DepthTunnels.k(c.getKey()) >= 4
                    && DepthTunnels.k(c.getKey()) <= 12 && !here.is(Blocks.WATER) && !e.built.contains(pos)
                    && !here.is(ROCK[0]) && !here.is(ROCK[1]) && !here.is(ROCK[2]);
            if (roomRock) {
                // immutable, since pos becomes a map key; the rock is still placed and recorded as
                // built below.
                e.ground.put(pos.immutable(), here);
            } else if (kind == 1 ? !here.is(Blocks.WATER) : here == want || e.keep.contains(pos)) {
                continue;
            }
            place(level, pos, want);
            e.built.add(pos);
        }
    }

    /** Hangs the lanterns, fills the barrel, adds the things and room lights, and the oil at the crossings. */
    private static void furnishTunnels(Event e, ServerLevel level) {
        BlockState lantern = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        for (long c : lanterns(e.tunnels())) {
            BlockPos pos = e.cell(c);
            if (pos.getY() > 198) continue;
            place(level, pos, lantern);
            e.built.add(pos);
            Tremor.LOGGER.info("depth: a lantern hung at {} {} {}", pos.getX(), pos.getY(), pos.getZ());
        }
        int[] bc = e.tunnels().barrel();
        // The barrel is emptied and given the UV lamp in LAMP_SLOT; then six random tries add one
        // or two cobwebs or bones, and a try that draws a count of 0 or the lamp's slot adds
        // nothing.
        if (level.getBlockEntity(e.cell(bc[0], bc[1], bc[2])) instanceof BarrelBlockEntity barrel) {
            barrel.clearContent();
            barrel.setItem(LAMP_SLOT, new ItemStack(TremorItems.UV_LAMP.get()));
            RandomSource r = level.getRandom();
            for (int n = 0; n < 6; n++) {
                int slot = r.nextInt(barrel.getContainerSize());
                int count = r.nextInt(3);
                if (slot == LAMP_SLOT || count <= 0) continue;
                barrel.setItem(slot, new ItemStack(r.nextBoolean() ? Items.COBWEB : Items.BONE, count));
            }
        }
        things(e, level);
        roomLights(e, level, bc);
        /* Rock around the first two side cells of each crossing that is not a loop becomes oil. */
        for (DepthTunnels.Crossing c : e.tunnels().crossings()) {
            if (c.loop()) continue;
            for (int n = 0; n < Math.min(2, c.side().size()); n++) {
                int[] s = c.side().get(n);
                for (int[] d : DepthTunnels.NEIGHBOURS) {
                    if (e.tunnels().kind(s[0] + d[0], s[1] + d[1], s[2] + d[2]) == 1) {
                        BlockPos pos = e.cell(s[0] + d[0], s[1] + d[1], s[2] + d[2]);
                        place(level, pos, TremorBlocks.OIL_MASS.get().defaultBlockState());
                        e.built.add(pos);
                    }
                }
            }
        }
    }

    /**
     * Puts the player's kept things into barrels along the tunnels, 27 to a barrel,
     * newest first, and remembers which kept item went into which slot.
     */
    private static void things(Event e, ServerLevel level) {
        List<Belly.KeptItem> kept = Belly.thingsOf(level.getServer(), e.m.player);
        // How many barrels follows the count of kept items.
        List<int[]> cells = DepthThings.cells(e.tunnels(), DepthThings.barrels(kept.size()));
        for (int n = 0; n < cells.size(); n++) {
            int[] c = cells.get(n);
            /* The barrel faces its room. */
            int[] in = DepthTunnels.toWorld(e.facing, c[3], 0, 0);
            BlockPos front = e.cell(c[0], c[1], c[2]);
            place(level, front, Blocks.BARREL.defaultBlockState()
                    .setValue(BarrelBlock.FACING, Direction.getNearest(in[0], in[1], in[2])));
            e.built.add(front);
            if (!(level.getBlockEntity(front) instanceof BarrelBlockEntity barrel)) continue;
            Belly.KeptItem[] slots = new Belly.KeptItem[27];
            for (int i = 0; i < slots.length; i++) {
                // Newest first: with 30 kept items, barrel 0 holds items 29 down to 3 and barrel 1
                // holds items 2 down to 0.
                int idx = kept.size() - 1 - (n * slots.length + i);
                if (idx < 0) break;
                // A copy goes into the barrel, so the slot can later be compared with the kept
                // stack.
                barrel.setItem(i, kept.get(idx).stack().copy());
                slots[i] = kept.get(idx);
            }
            // Recorded with its empty slots too, so keepThings reads every barrel placed.
            e.m.thingsAt.put(front, slots);
            Tremor.LOGGER.info("depth: a barrel of the player's own things at {} {} {}",
                    front.getX(), front.getY(), front.getZ());
        }
    }

    /**
     * Reads the barrels back: a kept item no longer in its slot is forgotten, and
     * whatever now sits in a changed slot, unless it is the trial's own, is kept anew.
     */
    private static void keepThings(Event e, ServerLevel level) {
        // Runs before the put-away, which empties containers, so the barrels are read while they
        // still hold their items.
        List<ItemStack> kept = new ArrayList<>();
        int lost = 0;
        for (Map.Entry<BlockPos, Belly.KeptItem[]> entry : e.m.thingsAt.entrySet()) {
            // A barrel no longer there reads as empty in every slot.
            Container barrel = level.getBlockEntity(entry.getKey()) instanceof Container c ? c : null;
            for (int i = 0; i < entry.getValue().length; i++) {
                ItemStack now = barrel == null ? ItemStack.EMPTY : barrel.getItem(i);
                Belly.KeptItem was = entry.getValue()[i];
                // An untouched slot is skipped. A taken item is forgotten, and whatever now stands
                // in the slot is kept anew unless TrialRules marks it as the trial's own.
                if (was != null && ItemStack.matches(now, was.stack())) continue;
                if (was != null) {
                    Belly.forget(level.getServer(), was);
                    lost++;
                }
                if (!TrialRules.own(now)) kept.add(now);
            }
        }
        // Only when barrels were placed; clearing thingsAt afterwards makes a second call do
        // nothing.
        if (!e.m.thingsAt.isEmpty()) {
            Belly.keepThings(level.getServer(), e.m.player, kept);
            Tremor.LOGGER.info("depth: the things' barrels put away: {} stacks taken out or changed, {} kept anew",
                    lost, kept.stream().filter(s -> !s.isEmpty()).count());
        }
        e.m.thingsAt.clear();
    }

    /** Sets a block without neighbour updates and drops any pending fluid ticks there. */
    private static void place(ServerLevel level, BlockPos pos, BlockState state) {
        // Flags 18 update clients without neighbour updates. Clearing the pending fluid ticks in
        // the one-block box keeps a scheduled flow from running on the new block.
        level.setBlock(pos, state, 18);
        level.getFluidTicks().clearArea(new BoundingBox(pos));
    }

    /** A lantern on the barrel and waterlogged glow lichen on cells 11 and 12 of the way. */
    private static void roomLights(Event e, ServerLevel level, int[] bc) {
        BlockPos onBarrel = e.cell(bc[0], bc[1] + 1, bc[2]);
        if (level.getBlockState(onBarrel).isAir()) {
            place(level, onBarrel, Blocks.LANTERN.defaultBlockState());
            e.built.add(onBarrel);
        }
        // Seeded from the run, so the lichen gets the same faces on each rebuild.
        Random rnd = new Random(SeedMix.of(e.seed, 1164519L));
        List<int[]> way = e.tunnels().way();
        for (int i = 11; i <= 12; i++) {
            int[] w = way.get(i);
            BlockPos pos = e.cell(w[0], w[1], w[2]);
            BlockState lichen = Blocks.GLOW_LICHEN.defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, true);
            boolean any = false;
            for (Direction d : Direction.values()) {
                BlockPos rock = pos.relative(d);
                /* Lichen only on sturdy faces, each with a chance. */
                if (level.getBlockState(rock).isFaceSturdy(level, rock, d.getOpposite()) && rnd.nextDouble() < 0.6) {
                    lichen = lichen.setValue(MultifaceBlock.getFaceProperty(d), true);
                    any = true;
                }
            }
            if (any) {
                place(level, pos, lichen);
                e.built.add(pos);
            }
        }
    }

    /** One tick in the tunnels: getting out, the collapse, the oil's hunt and its logs. */
    private static void tunnels(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        // t is seconds since entering the tunnels.
        double t = (now - e.inTunnels) / 20.0;
        Vec3 centre = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
        if (e.out < 0L) {
            double[] eye = e.cells(player.getEyePosition());
            // Getting the eyes into the cave's air marks the player out, readies the belly ending
            // and sends the shaft's cells.
            if (e.tunnels().inCaveAir(eye[0], eye[1], eye[2])) {
                e.out = now;
                BellyEnding.prepare(player, e.run);
                shaft(e, player);
                Tremor.LOGGER.info("depth: the head out in the cave {} s into the tunnels, the oil's head {}",
                        String.format(Locale.ROOT, "%.1f", t),
                        e.oil == null ? "not yet out" : "at cell " + along(e, e.oil.headPosition()) + " of the way");
            }
        }
        // Seeps happen only before getting out.
        if (e.out < 0L) {
            seep(e, player, level, centre);
        }
        if (e.out >= 0L && e.leftPool < 0L && !player.isInWater() && player.onGround()) {
            e.leftPool = now;
        }
        /* The collapse starts 24 ticks after leaving the pool, or 80 ticks after getting out. */
        if (e.out >= 0L && e.collapse < 0L && (e.leftPool >= 0L && now - e.leftPool >= 24.0 || now - e.out >= 80.0)) {
            startCollapse(e, level, t);
        }
        // Read before collapse runs this tick; once sealed, neither the oil nor its hunt steps
        // again.
        boolean sealed = e.collapse >= 0L && (now - e.collapse) / 20.0 >= SEAL;
        if (e.collapse >= 0L) {
            collapse(e, player, level);
            // collapse may already have ended the run through junction.
            if (e.phase != Phase.INSIDE) {
                return;
            }
        }
        int[] pockets = e.tunnels().pockets();
        int me = along(e, e.cells(centre));
        // me and it are way indexes, -1 when more than two cells from the way.
        int it = e.oil == null ? -1 : along(e, e.oil.headPosition());
        // Leaving past cell 11 is logged once, with the room's dark time from the act.
        if (me > 11 && e.leftRoom < 0L) {
            e.leftRoom = now;
            Tremor.LOGGER.info("depth: the player leaves the lamp room at {} s (its dark is through at {} s)",
                    String.format(Locale.ROOT, "%.2f", t), e.act.room());
        }
        for (int n = 0; n < pockets.length; n++) {
            // Being past the pocket's cell plus one counts as leaving it: a pocket at cell 20 is
            // left at cell 22.
            if (me > pockets[n] + 1 && (e.leftPocket & 1L << n) == 0L) {
                e.leftPocket |= 1L << n;
                Tremor.LOGGER.info("depth: the player leaves pocket {} (cell {}) at {} s",
                        n + 1, pockets[n], String.format(Locale.ROOT, "%.2f", t));
            }
            if (it >= pockets[n] && (e.oilPocket & 1L << n) == 0L) {
                e.oilPocket |= 1L << n;
                Tremor.LOGGER.info("depth: the oil reaches pocket {} (cell {}) at {} s",
                        n + 1, pockets[n], String.format(Locale.ROOT, "%.2f", t));
            }
        }
        /* Once a second: where everything is. */
        if ((now - e.inTunnels) % 20L == 0L) {
            Tremor.LOGGER.info("depth: {} s, the player at cell {} of the way, air {}, the oil at {}{}",
                    String.format(Locale.ROOT, "%.0f", t),
                    along(e, e.cells(centre)), player.getAirSupply(),
                    e.oil == null ? "the hole, not yet out"
                    : along(e, e.oil.headPosition()) + String.format(Locale.ROOT, " (%.1f behind%s)",
                    e.oilHunt.behind(), e.oilHunt.lurking() ? ", lurking" : "")
                    + e.oilHunt.bars().stream().filter(b -> b.awake())
                    .map(b -> String.format(Locale.ROOT, "; bar %d front %.1f%s", b.crossing().at(),
                    b.front(), b.lit() ? " lit" : "")).reduce("", String::concat),
                    (e.m.uv ? ", ultraviolet" + (e.m.held ? " on it" : "") : "") + String.format(Locale.ROOT,
                    ", charge %.2f, the oil's word %.1f of %.1f kB", e.m.charge,
                    e.oilWord[1] * 8L / 1024.0, e.oilWord[0] * 8L / 1024.0));
            e.oilWord[1] = 0L;
            e.oilWord[0] = 0L;
        }
        // Made on the first tick in the tunnels, at the difficulty's pace.
        if (e.oilHunt == null) {
            e.oilHunt = new DepthOilHunt(e.tunnels(), e.act,
                    DepthAct.pace(Difficulty.current().gameLevel(level.getDifficulty().getId())));
        }
        // Only on the tick the tunnels were entered.
        if (e.inTunnels == now) {
            roomDark(e, level);
        }
        shutMouth(e, player, level, now);
        blow(e, level, now);
        // The oil sets off once, when its hunt says so, unless the shaft has sealed.
        if (e.oilHunt.setsOff(t, me) && !sealed && e.oil == null) {
            e.oilHunt.setOff();
            e.oil = e.oilHunt.oil();
            Tremor.LOGGER.info("depth: the oil sets off from the hole");
        }
        if (!sealed) {
            double[] c = e.cells(centre);
            Vec3 eye = player.getEyePosition();
            boolean oilLit = false;
            boolean oilPush = false;
            e.searAt = Long.MIN_VALUE;
            if (e.oil != null) {
                Vec3 head = e.world(e.oil.headPosition());
                // The head is lit when the UV is on and it lies in the beam within 11.5 with
                // nothing between; pushing needs only the eyes within 10.
                oilLit = e.m.uv && lit(player, level, head, 11.5);
                oilPush = eye.distanceTo(head) < 10.0;
            }
            List<DepthBar> bars = e.oilHunt.bars();
            boolean[] barLit = new boolean[bars.size()];
            boolean[] barPush = new boolean[bars.size()];
            for (int n = 0; n < bars.size(); n++) {
                long front = bars.get(n).frontCell();
                if (front != Long.MIN_VALUE) {
                    Vec3 at = Vec3.atCenterOf(e.cell(front));
                    barLit[n] = false;
                    /* A bar is lit when any of its filled cells is. */
                    for (long cell : bars.get(n).filled()) {
                        barLit[n] |= e.m.uv && lit(player, level, Vec3.atCenterOf(e.cell(cell)), 11.5);
                    }
                    barPush[n] = eye.distanceTo(at) < 10.0;
                    // Awake bars under a UV lamp are logged every fourth tick, or at once when
                    // lit, until the first time they are lit.
                    if (e.m.uv && bars.get(n).awake() && (e.barLogged & 1L << n) == 0L
                            && (barLit[n] || e.ticks % 4 == 0)) {
                        logBarSight(e, player, bars.get(n), n, barLit[n]);
                    }
                    // With several lit bars, the highest-index bar's front is the one seared.
                    if (barLit[n]) {
                        e.searAt = e.cell(front).asLong();
                    }
                }
            }
            int along = along(e, c);
            int pocket = pocketOf(e, player);
            // A player off the way is passed as -1000.
            DepthOilHunt.Caught caught = e.oilHunt.tick(0.05,
                    new DepthOilHunt.Input(target(e, player), c, along < 0 ? -1000 : along, pocket, oilLit, oilPush,
                    barLit, barPush));
            TrialCues.bars(level, bars, cell -> Vec3.atCenterOf(e.cell(cell)));
            e.m.held = e.oil != null && e.oil.lit();
            // A lit oil head is seared when no bar was lit.
            if (e.m.held && e.searAt == Long.MIN_VALUE) {
                e.searAt = BlockPos.containing(e.world(e.oil.headPosition())).asLong();
            }
            if (e.m.uv) {
                sear(e, player, now);
            }
            oil(e, level);
            creep(e, level, pocket);
            // Either catch ends the run; a bar's catch sets barred, which picks the BAR rule in
            // the ending.
            if (caught != DepthOilHunt.Caught.NONE) {
                Tremor.LOGGER.info("depth: {} caught the player {} s into the tunnels at cell {} of the way; the pursuer behind least {} mean {}",
                        caught == DepthOilHunt.Caught.BAR ? "an oil barring a crossing" : "the oil",
                        String.format(Locale.ROOT, "%.1f", t), along,
                        String.format(Locale.ROOT, "%.1f", e.oilHunt.least()),
                        String.format(Locale.ROOT, "%.1f", e.oilHunt.mean()));
                e.m.barred = caught == DepthOilHunt.Caught.BAR;
                finish(e, player, level, "The oil took you", "CAUGHT");
                return;
            }
        }
    }

    private static void shutMouth(Event e, ServerPlayer player, ServerLevel level, long now) {
        int n = e.shut.size();
        // At most two cells are ever shut.
        if (n >= 2) return;
        double[] cell = e.cells(player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0));
        /* Only once the player is past the cell being shut. */
        if (cell[2] - player.getBbWidth() / 2.0F < n + 1.05) return;
        // With n = 0 the player's back edge must be 1.05 cells in, with n = 1 2.05 cells.
        BlockPos pos = e.cell(0, 0, n);
        // Seeded per cell, so the rock is the same on every run with this seed.
        BlockState wall = WALL[(int) Math.floorMod(
                SeedMix.of(e.seed, 21511 + n), (long) WALL.length)].defaultBlockState();
        e.shut.put(pos, wall);
        // Recorded in shut and as built, so oil() puts the wall back, not water, when the oil
        // leaves the cell.
        e.built.add(pos);
        boolean buried = e.body.contains(pos);
        if (buried) {
            /* Inside the body the wall is only remembered, not placed now. */
            e.under.put(pos, wall);
        } else {
            place(level, pos, wall);
            level.levelEvent(2001, pos, Block.getId(wall));
            if (n == 0) TrialCues.holeShut(level, pos);
            Vec3 dust = Vec3.atCenterOf(pos);
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, wall),
                    dust.x, dust.y + 0.4, dust.z, 6, 0.3, 0.1, 0.3, 0.0);
        }
        Tremor.LOGGER.info("depth: the hole's mouth shuts behind the player, cell {} of {}",
                n + 1, 2);
        /* The creature goes with the first shut cell. */
        if (n == 0 && e.hunt != null) {
            e.hunt = null;
            sendHunt(e, player);
            Tremor.LOGGER.info("depth: the huge creature is taken away");
        }
    }

    /**
     * Dust falling from the roof near the hole over the first 36 ticks in the
     * tunnels, fading out. Deterministic in the seed and the tick.
     */
    private static void blow(Event e, ServerLevel level, long now) {
        int age = (int) (now - e.inTunnels);
        if (age < 0 || age >= BLOW_TICKS) return;
        // Seeded from the run and the tick, so the same run shows the same dust.
        Random rnd = new Random(SeedMix.of(SeedMix.of(e.seed, 31L), now));
        if (age == 1) TrialCues.wallBlow(level, Vec3.atCenterOf(e.cell(0, 0, -1)));
        double gone = 1.0 - age / 36.0;
        // Six puffs scaled by what is left for the first four ticks, three after, plus a random 0
        // to 1 before rounding: at age 10, 2.17 plus the random rounds to 2 or 3.
        int puffs = (int) Math.round((age < 4 ? 6 : 3) * gone + rnd.nextDouble());
        for (int n = 0; n < puffs; n++) {
            /* The first four cells along the straight, the rest across the room's roof. */
            int cell = rnd.nextInt(7);
            int a = cell < 4 ? 0 : rnd.nextInt(3) - 1;
            int b = cell < 4 ? 0 : 2;
            BlockPos host = e.cell(a, b + 1, cell);
            BlockState face = level.getBlockState(host);
            // Dust only falls from a solid, dry face above the cell.
            if (face.isAir() || !face.getFluidState().isEmpty()) continue;
            Vec3 c = Vec3.atCenterOf(e.cell(a, b, cell));
            double px = c.x + rnd.nextDouble() - 0.5;
            double py = c.y + 0.45;
            double pz = c.z + rnd.nextDouble() - 0.5;
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, face),
                    px, py, pz, 1 + rnd.nextInt(4), 0.25, 0.02, 0.25, 0.0);
            if (rnd.nextDouble() < 0.5 * gone) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, face),
                        px, py, pz, 2 + rnd.nextInt(5), 0.15, 0.02, 0.15, 0.02);
            }
        }
    }

    /**
     * The lantern room going dark: the rock around the room and the start of the
     * way is scheduled to stain, later the farther it lies from the room's start.
     */
    private static void roomDark(Event e, ServerLevel level) {
        DepthTunnels t = e.tunnels();
        long now = level.getGameTime();
        double rad = 8.0;
        for (long key : t.cells().keySet()) {
            int a = DepthTunnels.a(key), b = DepthTunnels.b(key), k = DepthTunnels.k(key);
            // The room's cells and the first four cells of the straight give off the stain.
            boolean onDeck = t.inRoom(a, b, k) || (a == 0 && b == 0 && k < 4);
            if (!onDeck) continue;
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                int x = a + d[0];
                int y = b + d[1];
                int z = k + d[2];
                if (t.kind(x, y, z) != 1) continue;
                // Rock before cell 3 along the straight is left alone.
                if (z < 3) continue;
                BlockPos pos = e.cell(x, y, z);
                // The delay grows along the straight, sideways and upward, capped at rad. At k = 5
                // on the axis, ride is 2 and frac is 0.25, so dark is room × 0.225 plus 0.6 of the
                // seeded delay, due 20 × (0.4 + dark) ticks on.
                double ride = (double) ((z - 4) + 1);
                double across = ride + 0.4 * Math.abs(x) + 0.3 * Math.max(0, y);
                double frac = Math.min(1.0, across / rad);
                double dark = e.act.room() * frac * 0.9
                        + 0.6 * DepthLook.stainDelay(pos.getX(), pos.getY(), pos.getZ(), e.seed);
                schedule(e, level, pos, now + Math.round(20 * (0.4 + dark)));
            }
        }
    }

    /** The pocket the player's head is in, or -1; measured at eye level. */
    private static int pocketOf(Event e, ServerPlayer player) {
        double[] c = e.cells(player.getEyePosition());
        int k = e.tunnels().kind((int) Math.floor(c[0]), (int) Math.floor(c[1]), (int) Math.floor(c[2]));
        // Only an eye in a cell of kind 2 or 3 counts; the nearest pocket air point then decides
        // which pocket.
        if (k != 2 && k != 3) return -1;
        int best = -1;
        double score = Double.MAX_VALUE;
        for (int i = 0; i < e.tunnels().pockets().length; i++) {
            double[] p = e.tunnels().pocketAir(i);
            double d = Math.pow(p[0] - c[0], 2) + Math.pow(p[1] - c[1], 2) + Math.pow(p[2] - c[2], 2);
            if (d < score) {
                score = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * While the oil lurks and the player is in a pocket, stains creep from the
     * pocket's foot along the way ahead, reaching farther the longer it lasts.
     */
    private static void creep(Event e, ServerLevel level, int pocket) {
        // The pocket walls' climb runs first, whatever the lurk state.
        climb(e, level, pocket);
        if (!e.oilHunt.lurking() || pocket < 0) {
            e.lurkFor = 0.0;
            return;
        }
        // lurkFor counts seconds, at 0.05 a tick.
        e.lurkFor += 0.05;
        if (level.getGameTime() % 5L != 0L) return;
        int[] foot = e.tunnels().way().get(e.tunnels().pockets()[pocket]);
        List<Long> ahead = new ArrayList<>(
                e.oil.ahead(DepthTunnels.key(foot[0], foot[1], foot[2])));
        /* The cell above the pocket's foot as well. */
        ahead.add(DepthTunnels.key(foot[0], foot[1] + 1, foot[2]));
        /* One more cell every second and a half of lurking. */
        int reach = Math.min(ahead.size(), 1 + (int) (e.lurkFor / 1.5));
        // After 4 s of lurking, reach is 1 + 2 = 3 cells, never more than there are ahead.
        for (int i = 0; i < reach; i++) {
            BlockPos p = e.cell(ahead.get(i).longValue());
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // Cells already due keep their time; the six neighbours of each reached cell get a
                // seeded delay.
                if (!e.stainDue.containsKey(q)) {
                    schedule(e, level, q, level.getGameTime() + Math.round(20
                            * (0.4 + DepthLook.stainDelay(q.getX(), q.getY(), q.getZ(), e.seed))));
                }
            }
        }
    }

    /**
     * Every five ticks while the player is in a pocket: once the grace is spent, or while the
     * pursuer lurks, the pocket's walls are scheduled to turn to oil.
     */
    private static void climb(Event e, ServerLevel level, int fi) {
        long dt = level.getGameTime();
        if (fi < 0 || dt % 5 != 0) return;
        double g = ChasePace.of(Difficulty.current().gameLevel(level.getDifficulty().getId())).grace();
        double sheltered = e.oilHunt.sheltered();
        // chasing means the pocket's grace is spent.
        boolean chasing = sheltered >= g;
        Map<Long, Double> own = e.tunnels().pocketWalls(fi);

        // Nothing is scheduled unless the pursuer lurks or the grace is spent.
        if (!e.oilHunt.lurking() && !chasing) return;

        for (Map.Entry<Long, Double> w : own.entrySet()) {
            BlockPos b = e.cell(w.getKey());
            if (e.stainDue.containsKey(b)) continue;
            // With the grace spent, a wall of value 1.5 turns 20 × (1.2 + 1.0) = 44 ticks on, and
            // any wall at 1 or lower 24 ticks on.
            if (chasing) {
                // the grace is spent: every wall goes, the higher ones later
                schedule(e, level, b,
                        dt + Math.round(20 * (1.2 + 2.0 * Math.max(0, w.getValue() - 1))));
                continue;
            }
            // only the walls whose share of the grace has run out
            double run = g * w.getValue();
            // Otherwise a wall goes 24 ticks on once the sheltered time is within 1.2 s of its
            // share: grace 6 and value 0.5 give 3 - 1.2 = 1.8 s.
            if (sheltered >= run - 1.2) {
                schedule(e, level, b, dt + Math.round(24));
            }
        }
        // once a second, how far the ink has climbed in each band of the pocket
        if (dt % 20 == 0 && (e.oilHunt.lurking() || chasing)) {
            int[] black = new int[3];
            int[] dabbed = new int[3];
            int[] all = new int[3];
            for (Map.Entry<Long, Double> w : own.entrySet()) {
                // Bands by wall value: under 0.25 is the floor, up to 1 the head, and above 1 what
                // lies above, as the log labels them.
                int band = w.getValue() < 0.25 ? 0
                        : w.getValue() <= 1.0 ? 1 : 2;
                BlockPos b = e.cell(w.getKey());
                all[band]++;
                if (level.getBlockState(b).is(TremorBlocks.OIL_MASS.get())) {
                    black[band]++;
                }
                if (e.stainDue.containsKey(b)) {
                    dabbed[band]++;
                }
            }
            Tremor.LOGGER.info("depth: pocket {} ink climbing, grace {} of {} s{}: "
                            + "floor {}+{}/{}, head {}+{}/{}, above {}+{}/{}",
                    fi, String.format(Locale.ROOT, "%.2f", sheltered), g,
                    chasing ? " (it comes)" : "", black[0], dabbed[0], all[0], black[1],
                    dabbed[1], all[1], black[2], dabbed[2], all[2]);
        }
    }

    /**
     * The cave starts closing: the shaft top first, then the cave cells, those far from the
     * foot of the stairs before those near it.
     */
    private static void startCollapse(Event e, ServerLevel level, double live) {
        e.collapse = level.getGameTime();
        DepthTunnels tunnels = e.tunnels();
        List<int[]> way = tunnels.way();
        int[] top = way.get(way.size() - 1);
        Set<Long> climb = new HashSet<>();
        // Climb cells are kept out of the cave list, so the way up never closes here.
        for (int[] c : tunnels.climb()) climb.add(DepthTunnels.key(c[0], c[1], c[2]));
        int[] foot = tunnels.climb().isEmpty() ? top : tunnels.climb().get(0);
        List<Long> cave = new ArrayList<>();
        // far starts at 1, so the sweep never divides by zero.
        double far = 1;
        for (Map.Entry<Long, Integer> c : tunnels.cells().entrySet()) {
            int kind = c.getValue();
            long k = c.getKey();
            if (kind != 4 && kind != 6
                    && kind != 5 || climb.contains(k)) continue;
            cave.add(k);
            far = Math.max(far, Math.hypot(DepthTunnels.a(k) - foot[0],
                    DepthTunnels.k(k) - foot[2]));
        }

        record Due(long cell, double at) {}
        List<Due> order = new ArrayList<>();
        // The shaft's top closes first: two below the top at 0.1 s, one below at 0.4 s, and the
        // top itself at 2.5 s.
        order.add(new Due(DepthTunnels.key(top[0], top[1] - 2, top[2]), 0.1));
        order.add(new Due(DepthTunnels.key(top[0], top[1] - 1, top[2]), 0.4));
        order.add(new Due(DepthTunnels.key(top[0], top[1], top[2]), 2.5));

        for (long k : cave) {
            int a = DepthTunnels.a(k);
            int b = DepthTunnels.b(k);
            int kk = DepthTunnels.k(k);
            // a seeded value in [-0.5, 0.5)
            double jitter = (SeedMix.of(e.seed ^ 0xc105eL, k) >>> 11) * 0x1.0p-53 - 0.5;
            // Kind 5 cells over the top close upward from 2.5 s, 0.1 s a cell. Other kind 5 cells
            // close between 0.6 and 1.4 s, plus 0.3 s for each cell they lie below top + 2.
            if (tunnels.kind(a, b, kk) == 5) {
                boolean over = a == top[0] && kk == top[2];
                order.add(new Due(k, over ? 2.5 + 0.1 * (b - top[1])
                        : 0.6 + 0.8 * (jitter + 0.5) + 0.3 * (top[1] + 2 - b)));
                continue;
            }
            boolean walled = false;
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                walled |= tunnels.kind(a + d[0], b + d[1], kk + d[2]) == 1;
            }
            // sweep is 1 at the stairs' foot and near 0 at the farthest cell, so far cells close
            // near 1 s and those by the foot near 5.6 s. A cell no rock touches closes 0.9 s
            // later, and the jitter moves it by up to a quarter second.
            double sweep = 1 - Math.hypot(a - foot[0], kk - foot[2]) / far;
            order.add(new Due(k, 1 + 4.6 * sweep + (walled ? 0 : 0.9) + 0.5 * jitter));
        }
        // Sorted so the list is in time order; collapse relies on that to release cells from the
        // front.
        order.sort(Comparator.comparingDouble(Due::at));
        for (Due o : order) {
            e.closing.add(e.cell(o.cell()));
            e.closingAt.add(e.collapse + Math.round(20 * o.at()));
        }

        Vec3 pool = e.world(new double[] {top[0] + 0.5, top[1] + 2.5,
                top[2] + 0.5});
        TrialCues.collapse(level, pool);
        Tremor.LOGGER.info("depth: the cave closes {} s into the tunnels, {} cells",
                String.format(Locale.ROOT, "%.1f", live), e.closing.size());
    }

    private static void collapse(Event e, ServerPlayer player, ServerLevel level) {
        double t = (level.getGameTime() - e.collapse) / 20.0;
        long now = level.getGameTime();
        // release the cells whose time has come
        while (e.closingDue < e.closing.size() && e.closingAt.get(e.closingDue) <= now) {
            e.due.add(e.closing.get(e.closingDue++));
        }
        AABB near = player.getBoundingBox().inflate(0.6, 0.3, 0.6);
        double[] feet = e.cells(player.position().add(0, 0.1, 0));
        int[] foot = e.tunnels().climb().isEmpty() ? null : e.tunnels().climb().get(0);
        // On the stairs means the feet are over a climb column and within its three-block height;
        // with no stairs at all, the player counts as on them.
        boolean onStair = foot == null || e.tunnels().climb().stream().anyMatch(c ->
                c[0] == (int) Math.floor(feet[0]) && c[2] == (int) Math.floor(feet[2])
                        && c[1] <= feet[1] + 0.5 && c[1] + 3 > feet[1]);
        // never close a cell touching the player, nor, off the stairs, one on the line to the
        // foot of the stairs
        Predicate<BlockPos> kept = pos ->
                near.intersects(new AABB(pos)) || (!onStair && onTheWay(e, pos, feet, foot));

        // the cells that keep a way to the stairs open; null when none is found, then nothing
        // closes
        Set<BlockPos> way = !e.due.isEmpty() && foot != null ? wayOut(e, player, level, feet, kept) : Set.of();
        if (now % 20 == 0 && !e.due.isEmpty()) {
            Tremor.LOGGER.info("depth: the closing, {} cells due, the way out {}", e.due.size(),
                    way == null ? "not found: nothing closes" : way.size() + " cells kept");
        }

        e.due.removeIf(pos -> {
            BlockState here = level.getBlockState(pos);
            // A cell no longer open, because it has closed or filled, leaves the due list; the
            // others stay and are tried again each tick.
            if (!Slides.open(here)) return true;
            if (way != null && !Slides.busy(level, pos) && !kept.test(pos)
                    && !way.contains(pos)) {
                Direction from = wall(level, pos);
                if (from != null) {
                    // Dropped from the oil's body first, so oil() does not put water over the
                    // closing block when the body moves on.
                    e.body.remove(pos);
                    // The closing length is CLOSE_LEAST plus CLOSE_MORE times a seeded fraction in
                    // [0, 1), so from 10 to 19.
                    Slides.close(level, pos, level.getBlockState(pos.relative(from)),
                            from, CLOSE_LEAST + (int) (CLOSE_MORE * ((SeedMix.of(e.seed, pos.asLong()) >>> 11)
                                    * 0x1.0p-53)));
                }
                return false;
            }
            return false;
        });
        // the shaft seals after three seconds
        if (t >= 3 && !e.sealed) {
            e.sealed = true;
            Tremor.LOGGER.info("depth: the shaft sealed, {} cells of the cave still to close",
                    e.due.size() + e.closing.size() - e.closingDue);
        }
        // junction can end the run, so it runs only while still INSIDE.
        if (e.phase == Phase.INSIDE) {
            junction(e, player, level, t);
        }
    }

    /** The cells to keep open so the player can still reach the stairs; null when there is no such way. */
    private static Set<BlockPos> wayOut(Event e, ServerPlayer player, ServerLevel level, double[] feet,
            Predicate<BlockPos> kept) {
        Set<Long> goal = new HashSet<>();
        for (int[] c : e.tunnels().climb()) {
            goal.add(DepthTunnels.key(c[0], c[1], c[2]));
        }
        AABB body = player.getBoundingBox();
        // seen remembers each cell's openness for the length of this one search.
        Map<Long, Boolean> seen = new HashMap<>();
        DepthWayOut.Cells cells = new DepthWayOut.Cells() {
            @Override
            public boolean open(int a, int b, int k) {
                return seen.computeIfAbsent(DepthTunnels.key(a, b, k), key -> {
                    BlockPos pos = e.cell(a, b, k);
                    return Slides.open(level.getBlockState(pos))
                            && (!Slides.busy(level, pos) || body.intersects(new AABB(pos)));
                });
            }

            @Override
            public boolean water(int a, int b, int k) {
                return level.getFluidState(e.cell(a, b, k)).is(FluidTags.WATER);
            }
        };
        int[] at = {(int) Math.floor(feet[0]), (int) Math.floor(feet[1]), (int) Math.floor(feet[2])};
        Set<Long> way = DepthWayOut.keep(at, goal, cells, key -> kept.test(e.cell(key)), WAY_LOOK);
        // An empty result becomes null, which stops every closing this tick.
        if (way.isEmpty()) {
            return null;
        }
        Set<BlockPos> out = new HashSet<>();
        for (long c : way) {
            out.add(e.cell(c));
        }
        return out;
    }

    /** Whether the cell lies within the player's height on the line from their feet to the foot of the stairs. */
    private static boolean onTheWay(Event e, BlockPos pos, double[] feet, int[] foot) {
        double[] c = e.cells(Vec3.atCenterOf(pos));
        // Only cells from half a block below the feet up to 2.5 above.
        if (!(c[1] < feet[1] - 0.5) && !(c[1] > feet[1] + 2.5)) {
            double ax = foot[0] + 0.5 - feet[0];
            double az = foot[2] + 0.5 - feet[2];
            double len = ax * ax + az * az;
            // u projects the cell onto the segment from the feet to the foot's centre, clamped to
            // its ends. With the feet at (0.5, 0.5) and the foot cell at (4, 0), a cell centre at
            // (2.5, 1.5) lies 1.0 off the line and is kept.
            double u = len < 1e-06 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((c[0] - feet[0]) * ax + (c[2] - feet[2]) * az) / len));
            return Math.hypot(c[0] - feet[0] - u * ax, c[2] - feet[2] - u * az) < 1.1;
        }
        return false;
    }

    /** A solid side to slide the closing block in from, starting at a seeded side; null when there is none. */
    private static Direction wall(ServerLevel level, BlockPos pos) {
        Direction[] all = Direction.values();
        // The starting side is seeded by position, so different cells slide in from different
        // sides.
        int first = (int) Math.floorMod(SeedMix.of(5902814L, pos.asLong()), (long) all.length);
        for (int i = 0; i < all.length; i++) {
            Direction d = all[(first + i) % all.length];
            if (Slides.solid(level, pos.relative(d))) {
                return d;
            }
        }
        return null;
    }

    /**
     * The top of the stairs: its a, b and k, the direction along the stairs and the number of
     * steps; null when the climb is too short.
     */
    private static int[] stairTop(Event e) {
        List<int[]> climb = e.tunnels().climb();
        if (climb.size() < 3) return null;
        int[] foot = climb.get(0);
        int[] first = climb.get(2);
        // The direction along the stairs runs from the foot to the third climb cell.
        int da = first[0] - foot[0];
        int dk = first[2] - foot[2];
        int floor = foot[1] - 1; // the tunnel floor
        int steps = 0;
        // Steps is the highest climb cell's b less 2 less the floor, capped at 6: a foot at b = 5
        // puts the floor at 4, and a top cell at 9 gives 3 steps.
        for (int[] c : climb) steps = Math.max(steps, c[1] - 2 - floor);
        steps = Math.min(steps, 6);
        // The array holds a, b and k of the top step, then da, dk and the steps.
        return new int[] {foot[0] + steps * da, floor + steps, foot[2] + steps * dk,
                da, dk, steps};
    }

    /**
     * The way out: without stairs the player gets out once climbed out; on the stairs the oil
     * rises over the eyes step by step, and half way up the screen goes black and the player
     * is cut out.
     */
    private static void junction(Event e, ServerPlayer player, ServerLevel level, double t) {
        int[] head = stairTop(e);
        double[] feet = e.cells(player.position().add(0, 0.1, 0));
        long now = level.getGameTime();
        if (head == null) {
            if (e.tunnels().climbedOut(feet[0], feet[1], feet[2])) {
                out(e, player, level, t);
            }
            return;
        }
        // Once a cut is set, only the wait for its tick runs.
        if (e.cutAt >= 0) {
            if (now >= e.cutAt) cut(e, player, level, head, t);
            return;
        }
        int floor = e.tunnels().climb().get(0)[1] - 1;
        // count the steps only while standing on the stairs
        boolean on = e.tunnels().climb().stream().anyMatch(c ->
                c[0] == (int) Math.floor(feet[0]) && c[2] == (int) Math.floor(feet[2])
                        && c[1] <= feet[1] + 0.5 && c[1] + 3 > feet[1]);
        // Leaving the stairs resets the step; a step is read only while standing on ground.
        if (!on) e.stood = 0;
        else if (player.onGround()) e.stood = (int) Math.round(feet[1] - floor);
        double aim = OilEdge.climb(e.stood, head[5]);
        // Half way up, the screen fades to full black over 40 ticks, and the cut comes when the
        // oil would have reached full, plus three ticks: at level 0.4, ceil(0.6 × 40) + 3 = 27
        // ticks on.
        if (aim >= 0.5) {
            PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(true, 40,
                            263174, 1.0f), new CustomPacketPayload[0]);
            e.cutAt = now + (long) Math.ceil((1.0 - e.oilLevel) * 40) + 3;
            Tremor.LOGGER.info("depth: up the way out {} s into the closing, half way the oil "
                            + "goes on over the eyes",
                    String.format(Locale.ROOT, "%.1f", t));
            return;
        }
        // The client is sent the aim only when it changes.
        if (aim != e.oilAim) {
            e.oilAim = aim;
            Tremor.LOGGER.info("depth: on step {} of {} of the way out, the oil over the "
                            + "eyes to {}", e.stood, head[5],
                    String.format(Locale.ROOT, "%.2f", aim));
            PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(aim > 0, 60,
                    263174, (float) aim), new CustomPacketPayload[0]);
        }
        // the oil level eases toward the aim by at most a sixtieth a tick
        double pace = 1.0 / 60;
        // From 0 toward an aim of 0.3, the level takes 18 ticks.
        e.oilLevel += Math.max(-pace, Math.min(pace, aim - e.oilLevel));
    }

    /** Sends the player the cells of the way up. */
    private static void shaft(Event e, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new TremorShaftPayload(
                e.tunnels().climb().stream()
                        .mapToLong(c -> e.cell(c[0], c[1], c[2]).asLong()).toArray(),
                e.seed), new CustomPacketPayload[0]);
    }

    /** Half way up the stairs: the player is handed to the belly ending, or simply let out when it cannot take them. */
    private static void cut(Event e, ServerPlayer player, ServerLevel level, int[] head, double t) {
        // When the belly ending is not ready, the player simply gets out.
        if (!BellyEnding.readyFor(player)) {
            out(e, player, level, t);
            return;
        }
        // the player's place and facing relative to the stairs
        Vec3 step = e.world(new double[] {head[0] + 0.5, head[1], head[2] + 0.5});
        Vec3 next = e.world(new double[] {head[0] + head[3] + 0.5, head[1],
                head[2] + head[4] + 0.5});
        Vec3 d = next.subtract(step).normalize();
        // along and across give the player's offset from the top step in the stairs' own frame,
        // and the yaw is taken relative to the stairs, for BellyEnding.climbIn.
        Vec3 rel = player.position().subtract(step);
        double along = rel.x * d.x + rel.z * d.z;
        double across = -rel.x * d.z + rel.z * d.x;
        float stairYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float yaw = Mth.wrapDegrees(player.getYRot() - stairYaw);
        float pitch = player.getXRot();
        logOut(e, t, " up the way out");
        Lairs.trialOver(player, true, e.m.fromLevel, e.m.fromPos);
        TrialCues.depthEnd(player, true, e.inTunnels >= 0,
                e.lunge >= 0);
        status(player, "OUT");
        // Removed at once: no ENDING tick runs for this event, and its blocks are queued for
        // put-away here.
        events.remove(e.run.id);
        e.phase = Phase.ENDING;
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE, new CustomPacketPayload[0]);
        clearBeam(e, level);
        unbuild(e, level);
        player.removeEffect(MobEffects.WATER_BREATHING);
        dropLamp(player);
        player.setAirSupply(player.getMaxAirSupply());
        player.resetFallDistance();
        BellyEnding.climbIn(player, along, across, rel.y, yaw, pitch);
    }

    private static void out(Event e, ServerPlayer player, ServerLevel level, double t) {
        // The ENDING branch later sees "You got out" and hands the player to the belly ending.
        logOut(e, t, "");
        finish(e, player, level, "You got out", "OUT");
    }

    /** Logs how the player got out. */
    private static void logOut(Event e, double t, String how) {
        Tremor.LOGGER.info("depth: out{} {} s into the closing; the head out in the cave "
                        + "{} s into the tunnels; the pursuer behind least {} mean {}", how,
                String.format(Locale.ROOT, "%.1f", t),
                String.format(Locale.ROOT, "%.1f", (e.out - e.inTunnels) / 20.0),
                e.oilHunt == null ? "-" : String.format(Locale.ROOT, "%.1f", e.oilHunt.least()),
                e.oilHunt == null ? "-" : String.format(Locale.ROOT, "%.1f", e.oilHunt.mean()));
    }

    /**
     * Whether the point is in the beam and no block stands between it and the player's eye.
     * Fluids are looked through.
     */
    private static boolean lit(ServerPlayer player, ServerLevel level, Vec3 at, double reach) {
        if (!inBeam(player, at, reach)) return false;
        Vec3 eye = player.getEyePosition();
        double d = at.distanceTo(eye);
        BlockHitResult hit = level.clip(new ClipContext(eye, at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // a hit only counts when it lands short of the point
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceTo(eye) > d - 0.6;
    }

    /** Near a bar, logs whether the server and the sight rule agree that it is lit. */
    private static void logBarSight(Event e, ServerPlayer player, DepthBar bar, int n, boolean lit) {
        double[] eye = e.cells(player.getEyePosition());
        // only near the bar
        int along = along(e, e.cells(player.position().add(0, player.getBbHeight() / 2.0F, 0)));
        // Only within 12 way cells before the bar's crossing.
        if (along < 0 || bar.crossing().at() - along > 12) return;
        Vec3 look = player.getLookAngle();
        double[] ahead = e.cells(player.getEyePosition().add(look));
        double[] lk = {ahead[0] - eye[0], ahead[1] - eye[1], ahead[2] - eye[2]};
        int[] w = e.tunnels().way().get(along);
        double[] mid = {w[0] + 0.5, w[1] + 0.5, w[2] + 0.5};
        Map<Long, Integer> cells = e.tunnels().cells();
        Tremor.LOGGER.info("depth: sight bar {} from cell {}: eye in cell {} {} {}, "
                        + "server {}, rule at eye {}, rule at middle {}",
                bar.crossing().at(), along,
                String.format(Locale.ROOT, "%.2f", eye[0] - Math.floor(eye[0])),
                String.format(Locale.ROOT, "%.2f", eye[1] - Math.floor(eye[1])),
                String.format(Locale.ROOT, "%.2f", eye[2] - Math.floor(eye[2])),
                lit,
                DepthSight.lights(cells, bar, eye, lk),
                DepthSight.lights(cells, bar, mid, lk));
        // Once seen lit, the bar is logged no more.
        if (lit) e.barLogged |= 1L << n;
    }

    /** Whether the beam reaches any part of the block: its point nearest the beam's axis is tested. */
    private static boolean inBeamBlock(ServerPlayer player, BlockPos b) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // axis is the centre's projection onto the look ray, never behind the eye; clamping it
        // into the block's box gives the block's point nearest that axis, tested at a reach of 10.
        Vec3 axis = eye.add(look.scale(Math.max(0, Vec3.atCenterOf(b).subtract(eye).dot(look))));
        Vec3 near = new Vec3(
                Math.max(b.getX(), Math.min(b.getX() + 1, axis.x)),
                Math.max(b.getY(), Math.min(b.getY() + 1, axis.y)),
                Math.max(b.getZ(), Math.min(b.getZ() + 1, axis.z)));
        return inBeam(player, near, 10.0);
    }

    private static boolean inBeam(final ServerPlayer player, final Vec3 at, final double reach) {
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        return DepthSight.inBeam(new double[]{eye.x, eye.y, eye.z},
                new double[]{look.x, look.y, look.z}, new double[]{at.x, at.y, at.z}, reach);
    }

    /** The beam holds back stains that are close to spreading and freshens the trail marks it touches. */
    private static void sear(final Event e, final ServerPlayer player, final long now) {
        // Stains due within the next 24 ticks and in the beam move back 2 ticks each tick, a net
        // gain of 1 as time moves on, never past now + 24, so a steady beam holds them about 24
        // ticks off. Trail marks in the beam gain 2 ticks, capped at now.
        final int window = 24;
        for (final Map.Entry<BlockPos, Long> due : e.stainDue.entrySet()) {
            final BlockPos b = due.getKey();
            if (due.getValue() <= now || due.getValue() >= now + window || !inBeamBlock(player, b)) {
                continue;
            }
            due.setValue(Math.min(due.getValue() + 2, now + window));
        }
        for (final Map.Entry<BlockPos, Long> mark : e.trails.entrySet()) {
            if (inBeamBlock(player, mark.getKey())) {
                mark.setValue(Math.min(mark.getValue() + 2, now));
            }
        }
    }

    /** Cranking fills the charge, ultraviolet drains it, and the lamp items show it. */
    private static void charge(final Event e, final ServerPlayer player) {
        final boolean was = e.m.cranking;
        e.m.cranking = cranking(player);
        if (e.m.cranking != was) {
            Tremor.LOGGER.info("depth: cranking {}", e.m.cranking ? "on" : "off");
        }
        final boolean uvWas = e.m.uv;
        // UV needs the key held, no cranking, some charge and the UV lamp in the main hand.
        e.m.uv = e.m.uvKey && !e.m.cranking && e.m.charge > 0 && lampInHand(player);
        if (e.m.cranking) {
            // A full charge takes crank() × charge() seconds of cranking, and UV drains it in
            // charge() seconds, taking 0.05 of a second's share each tick.
            e.m.charge = Math.min(1, e.m.charge + 0.05 / (e.act.crank() * e.act.charge()));
        } else if (e.m.uv) {
            e.m.charge -= 0.05 / e.act.charge();
            // An empty lamp turns UV off and shows the crank hint once.
            if (e.m.charge <= 0) {
                e.m.charge = 0;
                e.m.uv = false;
                crankHint(e, player, false);
            }
        }
        if (e.m.uv != uvWas) {
            Tremor.LOGGER.info("depth: the lantern on {}", e.m.uv ? "ultraviolet" : "light");
        }
        // Shown once, when the player first carries the lamp.
        if (!e.m.uvHinted && hasLamp(player)) {
            e.m.uvHinted = true;
            player.displayClientMessage(Component.translatable("tremor.depth.uv_hint",
                    Component.keybind("key.attack")), true);
        }
        // Keep each lamp item's stored charge in step with the play's charge.
        for (final ItemStack stack : player.getInventory().items) {
            // Items are updated when they differ by more than 0.015, or at exactly 0 or 1 when not
            // already equal, so the ends always show exactly.
            if (stack.is(TremorItems.UV_LAMP.get()) && Math.abs(UvLampItem.charge(stack) - e.m.charge) > 0.015
                    || stack.is(TremorItems.UV_LAMP.get()) && (e.m.charge == 0 || e.m.charge == 1)
                    && UvLampItem.charge(stack) != (float) e.m.charge) {
                UvLampItem.charge(stack, (float) e.m.charge);
            }
        }
    }

    /** Shows the crank hint once, or again when asked. */
    private static void crankHint(final Event e, final ServerPlayer player, final boolean again) {
        if (e.m.crankHinted && !again) {
            return;
        }
        e.m.crankHinted = true;
        player.displayClientMessage(Component.translatable("tremor.depth.crank_hint",
                Component.keybind("key.use")), true);
    }

    /** Whether the player is holding the lamp out and winding it. */
    public static boolean cranking(final Player player) {
        return player.isUsingItem() && player.getUseItem().is(TremorItems.UV_LAMP.get());
    }

    /** Whether the player carries the ultraviolet lamp at all. */
    public static boolean hasLamp(final Player player) {
        return player.getInventory().contains(new ItemStack(TremorItems.UV_LAMP.get()));
    }

    /** Whether the ultraviolet lamp is in the main hand. */
    public static boolean lampInHand(final Player player) {
        return player.getMainHandItem().is(TremorItems.UV_LAMP.get());
    }

    /** Whether the player holds the plain lamp in either hand. */
    static boolean holdsPlainLamp(final Player player) {
        return player.getMainHandItem().is(TremorItems.LAMP.get())
                || player.getOffhandItem().is(TremorItems.LAMP.get());
    }

    /** Floats a plain lamp in front of the player unless they already have one. */
    private static void floatLamp(final Event e, final ServerPlayer player,
                                  final ServerLevel level, final Vec3 eye) {
        // A lamp in the inventory, or a floating lamp still alive, means none is floated.
        if (player.getInventory().contains(new ItemStack(TremorItems.LAMP.get()))
                || e.m.floating.stream().anyMatch(i -> !i.isRemoved() && i.getItem().is(TremorItems.LAMP.get()))) {
            Tremor.LOGGER.info("depth: the player has the plain lamp already, none floated");
            return;
        }
        final Vec3 look = player.getLookAngle();
        // A look straight up or down falls back to +z.
        Vec3 flat = new Vec3(look.x, 0, look.z).lengthSqr() < 1e-4 ? new Vec3(0, 0, 1)
                : new Vec3(look.x, 0, look.z).normalize();
        if (e.direct) {
            // A direct run floats the lamp to the side of the hole's facing.
            flat = new Vec3(-e.facing[1], 0, e.facing[0]);
        }
        // The farthest free spot, from 4.5 blocks out stepping back toward the eye.
        Vec3 at = eye;
        // Each step tests the block 0.3 below the line for an empty collision shape; with no free
        // spot, the lamp floats at the eye.
        for (double d = 4.5; d >= 1.0; d -= 0.5) {
            final Vec3 p = eye.add(flat.scale(d)).add(0, -0.3, 0);
            if (level.getBlockState(BlockPos.containing(p))
                    .getCollisionShape(level, BlockPos.containing(p)).isEmpty()) {
                at = p;
                break;
            }
        }
        final ItemEntity item = new ItemEntity(level, at.x, at.y, at.z,
                new ItemStack(TremorItems.LAMP.get()), 0, 0, 0);
        // 10 ticks before it can be picked up.
        item.setPickUpDelay(10);
        floating(e, item);
        level.addFreshEntity(item);
        Tremor.LOGGER.info("depth: the lamp floats at {} {} {}",
                String.format(Locale.ROOT, "%.1f", at.x), String.format(Locale.ROOT, "%.1f", at.y),
                String.format(Locale.ROOT, "%.1f", at.z));
    }

    /** Tags an item as the play's lamp and keeps it afloat. */
    private static void floating(final Event e, final ItemEntity item) {
        item.setNoGravity(true);
        item.setUnlimitedLifetime();
        // Both tags let onEntityJoin refuse the lamp once its run is over.
        item.addTag("tremor_depth_lamp");
        item.addTag(e.runTag);
        e.m.floating.add(item);
    }

    /** Each floating plain lamp asks for full light at its spot. */
    private static void floatingLampLights(final Event e, final ServerLevel level,
                                           final Map<BlockPos, Integer> wanted) {
        // Entities removed or moved to another level are forgotten first.
        e.m.floating.removeIf(i -> i.isRemoved() || i.level() != level);
        for (final ItemEntity item : e.m.floating) {
            if (!item.getItem().is(TremorItems.LAMP.get())) {
                continue;
            }
            // The light goes in the block 0.2 above the entity's position, unless that block is
            // held in keep.
            final BlockPos pos = BlockPos.containing(item.position().add(0, 0.2, 0));
            if (!e.keep.contains(pos)) {
                wanted.merge(pos, FLOATING_LAMP_LIGHT, Math::max);
            }
        }
    }

    /** Stops the floating items' vertical motion and damps their drift. */
    private static void holdFloating(final Event e) {
        for (final ItemEntity item : e.m.floating) {
            final Vec3 v = item.getDeltaMovement();
            // Vertical motion is zeroed each tick and the horizontal halved, so a lamp stops
            // within a few ticks.
            item.setDeltaMovement(v.x * 0.5, 0, v.z * 0.5);
        }
    }

    /** Blocks in the Depth drop nothing. */
    public static void onBlockDrops(final BlockDropsEvent drops) {
        // Cancels every drop in the dimension, logging only when there were some.
        if (drops.getLevel().dimension() == KEY) {
            if (!drops.getDrops().isEmpty()) {
                Tremor.LOGGER.info("depth: {} at {} dropped nothing", drops.getState(), drops.getPos());
            }
            drops.setCanceled(true);
        }
    }

    public static void onItemToss(final ItemTossEvent toss) {
        // A lamp the player throws floats like the scene's own lamp, tagged to this run.
        final ItemStack stack = toss.getEntity().getItem();
        final Event e = of(toss.getPlayer().getUUID());
        if (e == null || !(stack.is(TremorItems.LAMP.get()) || stack.is(TremorItems.UV_LAMP.get()))) {
            return;
        }
        floating(e, toss.getEntity());
    }

    /** Drops lamp entities of ended runs and loose light items that would appear in the Depth. */
    public static void onEntityJoin(final EntityJoinLevelEvent join) {
        final Set<String> tags = join.getEntity().getTags();
        // A tagged lamp whose run tag matches no running event is refused.
        if (!join.getLevel().isClientSide() && tags.contains("tremor_depth_lamp")
                && events.values().stream().noneMatch(e -> tags.contains(e.runTag))) {
            join.setCanceled(true);
        } else if (!join.getLevel().isClientSide() && join.getLevel().dimension() == KEY
                && join.getEntity() instanceof ItemEntity item && item.getOwner() == null) {
            final ItemStack stack = item.getItem();
            // Ownerless items in the dimension that are lanterns, barrels or glow lichen are
            // refused, and lamps too when no event runs.
            if (stack.is(Blocks.LANTERN.asItem()) || stack.is(Blocks.BARREL.asItem())
                    || stack.is(Blocks.GLOW_LICHEN.asItem())
                    || (events.isEmpty() && (stack.is(TremorItems.LAMP.get()) || stack.is(TremorItems.UV_LAMP.get())))) {
                join.setCanceled(true);
            }
        }
    }

    /** Skips the opening of a play, unless it has already run for 75 seconds. */
    public static void onSkip(final Player player) {
        final Event e = of(player.getUUID());
        // Only a played, non-direct run in INSIDE, with no skip pending; at 75 s or later the call
        // does nothing.
        if (e != null && e.phase == Phase.INSIDE && e.play && !e.direct && e.skipAt == 0L
                && player instanceof ServerPlayer sp) {
            final long now = sp.level().getGameTime();
            if ((now - e.start) / 20.0 >= 75.0) {
                return;
            }
            // The jump to 77 s waits SKIP_DARK ticks, in tick.
            e.skipAt = now;
            blackout(sp, true, SKIP_DARK);
            Tremor.LOGGER.info("depth: {} skips the first frame at {} s", sp.getGameProfile().getName(),
                    String.format(Locale.ROOT, "%.1f", (now - e.start) / 20.0));
        }
    }

    public static void onUvKey(final Player player, final boolean held) {
        final Event e = of(player.getUUID());
        // Ignored before play starts or outside INSIDE.
        if (e != null && e.playing && e.phase == Phase.INSIDE && player instanceof ServerPlayer sp) {
            setUvKey(e, sp, held);
        }
    }

    /** Pressing the key with an almost empty lamp repeats the crank hint. */
    private static void setUvKey(final Event e, final ServerPlayer player, final boolean held) {
        // Only on the press, not while held: the hint repeats when the charge is under 0.05 and
        // the lamp is in hand.
        if (held && !e.m.uvKey && e.m.charge < 0.05 && lampInHand(player)) {
            crankHint(e, player, true);
        }
        e.m.uvKey = held;
    }

    private static void status(final ServerPlayer player, final String part) {
        ScriptStatus.bar(player, "depth: " + part);
    }

    private static int lookFlag(final CommandContext<CommandSourceStack> ctx, final int flag, final boolean on,
                                final String said) throws CommandSyntaxException {
        // Sets or clears the flag bits, then sends the scene again so a running event sees them at
        // once.
        lookFlags = on ? lookFlags | flag : lookFlags & ~flag;
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final Event ev = of(player.getUUID());
        if (ev != null) {
            send(ev, player);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("The Depth: " + said), false);
        return 1;
    }

    private static int uvCommand(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final Event e = of(player.getUUID());
        if (e != null && e.playing && e.phase == Phase.INSIDE) {
            // Toggles the key state as if it were pressed or released.
            setUvKey(e, player, !e.m.uvKey);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Not in the Depth's play"));
        return 0;
    }

    /** Now and then the roof over a cell ahead of the player cracks, and water drains somewhere above. */
    private static void seep(final Event e, final ServerPlayer player, final ServerLevel level, final Vec3 centre) {
        final long now = level.getGameTime();
        final RandomSource random = level.getRandom();
        // On the first call the first seep is planned 20 to 69 ticks on, and the first drain 86 to
        // 345.
        if (e.seepAt < 0L) {
            e.seepAt = now + 20L + random.nextInt(50);
            e.drainAt = now + 86L + random.nextInt(260);
        }
        final List<int[]> way = e.tunnels().way();
        if (now >= e.seepAt) {
            final boolean called = e.seepAt == 0L;
            // The next seep comes 100 to 199 ticks on.
            e.seepAt = now + SEEP_EVERY + random.nextInt(100);
            final int me = along(e, e.cells(centre));
            for (int tries = 0; me >= 0 && tries < 8; tries++) {
                // A called seep takes the cell two ahead; any other takes one two to five ahead,
                // clamped to the last cell, with up to eight tries.
                final int[] c = way.get(Math.min(way.size() - 1, me + 2 + (called ? 0 : random.nextInt(4))));
                // Needs an open way cell with rock above it.
                if (e.tunnels().kind(c[0], c[1], c[2]) == 0 && e.tunnels().kind(c[0], c[1] + 1, c[2]) == 1) {
                    e.seep = c;
                    e.seepFrom = now;
                    e.seeps++;
                    final BlockPos roof = e.cell(c[0], c[1] + 1, c[2]);
                    Tremor.LOGGER.info("depth: the roof seeps at {} {} {}, cell {} of the way, the player at {}",
                            roof.getX(), roof.getY(), roof.getZ(), way.indexOf(c), me);
                    level.playSound(null, roof, SoundEvents.DEEPSLATE_HIT, SoundSource.BLOCKS, 0.35F, 0.55F);
                    break;
                }
            }
        }
        if (e.seep != null && now - e.seepFrom <= SEEP_TICKS) {
            final long age = now - e.seepFrom;
            final int[] c = e.seep;
            // Crack stages grow over the first twelve ticks, with a breaker id cycling through four values.
            if (age <= 12L && age % 3L == 0L) {
                // Crack stages 2 to 6 at ages 0, 3, 6, 9 and 12.
                level.destroyBlockProgress(SEEP_BREAKER - e.seeps % SEEP_CRACKS, e.cell(c[0], c[1] + 1, c[2]), 2 + (int) age / 3);
            }
        }
        if (now >= e.drainAt) {
            e.drainAt = now + DRAIN_EVERY + random.nextInt(260);
            // The drain sounds 14 blocks above the player.
            level.playSound(null, player.getX(), player.getY() + 14.0, player.getZ(),
                    SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.AMBIENT, 1.6F,
                    0.5F + 0.06F * random.nextFloat());
        }
    }

    /** Index of the way cell nearest to the given cell coordinates, or -1 if none is within two cells. */
    private static int along(final Event e, final double[] c) {
        final List<int[]> way = e.tunnels().way();
        int best = -1;
        // bestD 4 is a squared distance, so only way cells within 2 of the point count.
        double bestD = 4.0;
        for (int i = 0; i < way.size(); i++) {
            final int[] w = way.get(i);
            final double d = Math.pow(w[0] + 0.5 - c[0], 2.0) + Math.pow(w[1] + 0.5 - c[1], 2.0)
                    + Math.pow(w[2] + 0.5 - c[2], 2.0);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Key of the nearest fitting tunnel cell around the player's centre, or Long.MIN_VALUE. */
    private static long target(final Event e, final ServerPlayer player) {
        final Map<Long, Integer> cells = e.tunnels().cells();
        final Vec3 centre = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
        final double[] c = e.cells(centre);
        long best = Long.MIN_VALUE;
        double bestD = Double.MAX_VALUE;
        // The 27 cells around the centre's cell; only kinds 0, 2, 3 and 8 fit.
        for (int da = -1; da <= 1; da++) {
            for (int db = -1; db <= 1; db++) {
                for (int dk = -1; dk <= 1; dk++) {
                    final int a = (int) Math.floor(c[0]) + da;
                    final int b = (int) Math.floor(c[1]) + db;
                    final int k = (int) Math.floor(c[2]) + dk;
                    final long key = DepthTunnels.key(a, b, k);
                    final int kind = cells.getOrDefault(key, -1);
                    if (kind == 0 || kind == 2 || kind == 3 || kind == 8) {
                        final double d = Math.pow(a + 0.5 - c[0], 2.0) + Math.pow(b + 0.5 - c[1], 2.0)
                                + Math.pow(k + 0.5 - c[2], 2.0);
                        if (d < bestD) {
                            bestD = d;
                            best = key;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Moves the oil's blocks to its current body, restoring what it leaves and scheduling stains around new cells. */
    private static void oil(final Event e, final ServerLevel level) {
        final Set<BlockPos> now = new HashSet<>();
        for (final Long l : bodyCells(e)) {
            final long c = l;
            now.add(e.cell(c));
        }
        for (final BlockPos pos : e.body) {
            if (!now.contains(pos)) {
                // A cell the oil leaves gets back its shut wall, else what stood there before,
                // else water; under's entry is removed either way.
                final BlockState was = e.shut.getOrDefault(pos, e.under.remove(pos));
                place(level, pos, was == null ? Blocks.WATER.defaultBlockState() : was);
            }
        }
        final BlockState oil = TremorBlocks.OIL.get().defaultBlockState();
        for (final BlockPos pos : now) {
            if (e.body.contains(pos)) {
                continue;
            }
            final BlockState here = level.getBlockState(pos);
            // What the oil covers is saved: a beam light placed in air as air, any other non-air
            // block except a lantern or a dry light as water, and air, lanterns or dry lights as
            // they were.
            e.under.put(pos,
                    e.m.airLights.remove(pos) ? Blocks.AIR.defaultBlockState()
                    : !here.isAir() && !here.is(Blocks.LANTERN) && (!here.is(Blocks.LIGHT) || ownLight(here))
                    ? Blocks.WATER.defaultBlockState() : here);
            place(level, pos, oil);
            if (!here.isAir() && here.getFluidState().isEmpty() && !here.is(Blocks.LIGHT)) {
                Tremor.LOGGER.info("depth: the oil comes through the rock at {} {} {}",
                        pos.getX(), pos.getY(), pos.getZ());
            }
            e.built.add(pos);
            // Each newly covered cell's six neighbours are due to stain after a seeded delay.
            for (final Direction d : Direction.values()) {
                final BlockPos b = pos.relative(d);
                schedule(e, level, b,
                        level.getGameTime()
                        + Math.round(20.0 * (0.4 + DepthLook.stainDelay(b.getX(), b.getY(), b.getZ(), e.seed))));
            }
        }
        // body now holds this tick's cells for the next comparison.
        e.body.clear();
        e.body.addAll(now);
        if (e.oil != null) {
            veins(e, level);
        }
        stainDue(e, level);
        // A cell the oil is blackening stains at once.
        final long black = e.oil == null ? Long.MIN_VALUE : e.oil.blackening();
        if (black != Long.MIN_VALUE) {
            stain(e, level, e.cell(black));
        }
    }

    /** Cells of the oil's body and of every filled hunt bar. */
    private static List<Long> bodyCells(final Event e) {
        // The oil body's cells come first, then each bar's filled cells in bar order.
        final List<Long> out = new ArrayList<>();
        if (e.oil != null) {
            out.addAll(e.oil.body());
        }
        if (e.oilHunt != null) {
            for (final DepthBar bar : e.oilHunt.bars()) {
                out.addAll(bar.filled());
            }
        }
        return out;
    }

    /** Stains every position whose time has come. */
    private static void stainDue(final Event e, final ServerLevel level) {
        // Due entries are removed as they come up, even when the block no longer takes a stain.
        final Iterator<Map.Entry<BlockPos, Long>> it = e.stainDue.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<BlockPos, Long> due = it.next();
            if (due.getValue() <= level.getGameTime()) {
                stain(e, level, due.getKey());
                it.remove();
            }
        }
    }

    /**
     * Records a trail mark due at tick at unless the block already has one; the result is false in
     * every case.
     */
    private static boolean vein(final Event e, final ServerLevel level, final BlockPos b, final long at) {
        e.trails.putIfAbsent(b.immutable(), at);
        return false;
    }

    /** Packed position and tick pairs near a point; trail marks carry their tick negated. */
    private static long[] stainPairs(final Event e, final BlockPos near, final double reach) {
        // Stains fill up to 800 longs, 400 pairs, and trails add more until 1200 longs in all;
        // only blocks within reach of near count.
        final List<Long> pairs = new ArrayList<>();
        for (final Map.Entry<BlockPos, Long> due : e.stainDue.entrySet()) {
            if (pairs.size() < 800 && due.getKey().distSqr(near) < reach * reach) {
                pairs.add(due.getKey().asLong());
                pairs.add(due.getValue());
            }
        }
        for (final Map.Entry<BlockPos, Long> mark : e.trails.entrySet()) {
            if (pairs.size() < 1200 && mark.getKey().distSqr(near) < reach * reach) {
                pairs.add(mark.getKey().asLong());
                pairs.add(-mark.getValue());
            }
        }
        return pairs.stream().mapToLong(Long::longValue).toArray();
    }


    /** Test command: builds a stone wall in front of the player, backed by lights or,
     *  with {@code lantern}, by water, and sets the oil moving across it. */
    private static int wallCommand(CommandContext<CommandSourceStack> ctx,
                                   boolean lantern) throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        var e = of(player.getUUID());
        if (e == null || e.phase != Phase.INSIDE) {
            ctx.getSource().sendFailure(Component.literal("Not in the Depth's scene"));
            return 0;
        }
        var level = player.serverLevel();
        var look = player.getLookAngle();
        // toward is the dominant horizontal axis of the look, and right a quarter turn from it.
        int[] toward = Math.abs(look.x) > Math.abs(look.z)
                ? new int[]{look.x > 0 ? 1 : -1, 0} : new int[]{0, look.z > 0 ? 1 : -1};
        int[] right = {-toward[1], toward[0]};
        var eye = BlockPos.containing(player.getEyePosition());
        var front = eye.offset(WALL_AT * toward[0], 0, WALL_AT * toward[1]);
        // left lies 6 to the left of the point 7 ahead, and 4 down, so the 13 by 9 wall is centred
        // on the eye's block.
        var left = front.offset(-6 * right[0], -4, -6 * right[1]);
        var light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true);
        for (int c = 0; c < WALL_WIDTH; c++) {
            for (int r = 0; r < WALL_HEIGHT; r++) {
                var at = left.offset(c * right[0], r, c * right[1]);
                // Two blocks of stone deep.
                for (int deep = 0; deep < 2; deep++) {
                    var stone = at.offset(toward[0] * deep, 0, toward[1] * deep);
                    place(level, stone, Blocks.STONE.defaultBlockState());
                    e.built.add(stone);
                }
                // b is the block one toward the player from each face cell: a light held in keep,
                // or water with lantern.
                var b = at.offset(-toward[0], 0, -toward[1]);
                place(level, b, lantern ? Blocks.WATER.defaultBlockState() : light);
                e.built.add(b);
                if (!lantern) e.keep.add(b);
            }
        }
        // Stains scheduled before the wall no longer apply.
        e.stainDue.clear();
        e.trails.clear();
        // The oil starts across one second, 20 ticks, from now.
        e.wall = new Wall(left, right, WALL_WIDTH, WALL_HEIGHT,
                level.getGameTime() + Math.round(20.0), new HashSet<>());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "The Depth: a wall, the oil coming over it"
                        + (lantern ? " under the lantern alone" : "")), false);
        return 1;
    }

    /**
     * Moves the oil front across the wall column by column, scheduling stains on
     * the columns it has reached and veins ahead of it.
     */
    private static void wall(Event e, ServerPlayer player, ServerLevel level) {
        var w = e.wall;
        long now = level.getGameTime();
        // Two seconds after the start the front is at 5.6, so columns 0 to 5 are reached.
        double front = (now - w.start()) / 20.0 * 2.8; // 2.8 columns a second

        for (int c = 0; c < w.width() && front >= 0; c++) {
            for (int r = 0; r < w.height(); r++) {
                var b = w.left().offset(w.right()[0] * c, r, w.right()[1] * c);
                // Each block is handled once, tracked in the wall's set.
                if (w.set().contains(b)) continue;

                double ahead = c - front;
                if (ahead <= 0) {
                    // Reached: stain after a short delay.
                    schedule(e, level, b, now + Math.round(20 * (0.4 + DepthLook.stainDelay(b.getX(), b.getY(), b.getZ(), e.seed))));
                    w.set().add(b);
                } else if (DepthLook.vein(b.getX(), b.getY(), b.getZ(), e.seed)
                        && ahead <= DepthLook.veinLead(b.getX(), b.getY(), b.getZ(), e.seed)
                        && vein(e, level, b, now + Math.round(20 * (0.4 + 0.6 * ahead / 5.0)))) {
                    // A vein running ahead of the front.
                    w.set().add(b);
                }
            }
        }
        stainDue(e, level);

        // The oil is shown as coming from two blocks beyond the wall's left edge.
        var from = w.left().offset(-w.right()[0] * 2, w.height() / 2, -w.right()[1] * 2);
        PacketDistributor.sendToPlayer(player, new TremorOilPayload(false,
                from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5,
                false, e.m.uv, false, (float) e.m.charge, -1L, new long[0],
                pilot, stainPairs(e, player.blockPosition(), 24.0),
                false, Long.MIN_VALUE, 0f, false));
        // sentBody is cleared, so the next oil update sends everything.
        e.sentBody = null;
    }

    private static void schedule(Event e, ServerLevel level, BlockPos pos, long at) {
        var here = level.getBlockState(pos);
        // Only dry solid blocks take a stain; lights, oil and barrels never do.
        if (here.isAir() || !here.getFluidState().isEmpty() || here.is(Blocks.LIGHT)
                || here.is(TremorBlocks.OIL_MASS.get()) || !here.isSolid()
                || here.is(Blocks.BARREL)) return;
        // merge keeps the earlier tick when the block is already due.
        e.stainDue.merge(pos.immutable(), at, Math::min);
    }

    // --- oil, lights and the wall -------------------------------------------------

    /** Starts veins in open vein blocks within reach of the oil's head, unless it is in rock. */
    private static void veins(Event e, ServerLevel level) {
        if (e.oil.inRock()) return;
        var head = e.world(e.oil.headPosition());
        var centre = BlockPos.containing(head);
        long now = level.getGameTime();
        // An 11-block cube around the head; blocks already due or marked, or not vein blocks, are
        // passed over.
        for (int dx = -5; dx <= 5; dx++)
        for (int dy = -5; dy <= 5; dy++)
        for (int dz = -5; dz <= 5; dz++) {
            var b = centre.offset(dx, dy, dz);
            if (e.stainDue.containsKey(b) || e.trails.containsKey(b)
                    || !DepthLook.vein(b.getX(), b.getY(), b.getZ(), e.seed)) continue;
            double d = Math.sqrt(head.distanceToSqr(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5));
            if (d > DepthLook.veinLead(b.getX(), b.getY(), b.getZ(), e.seed)) continue;
            boolean open = false;
            for (var dir : Direction.values()) {
                var n = level.getBlockState(b.relative(dir));
                open |= !n.getFluidState().isEmpty() || n.isAir();
            }
            // Only a vein next to air or fluid starts, and its mark is due later the farther it
            // lies: 5 blocks off gives 20 × 1.0 = 20 ticks.
            if (open) vein(e, level, b, now + Math.round(20 * (0.4 + 0.6 * d / 5.0)));
        }
    }

    /** Turns a dry solid block into an oil mass block. */
    private static void stain(Event e, ServerLevel level, BlockPos pos) {
        var here = level.getBlockState(pos);
        if (here.isAir() || !here.getFluidState().isEmpty() || here.is(Blocks.LIGHT)
                || here.is(TremorBlocks.OIL_MASS.get()) || !here.isSolid()) return;
        place(level, pos, TremorBlocks.OIL_MASS.get().defaultBlockState());
        e.built.add(pos);
        // The trail mark goes once the block is stained.
        e.trails.remove(pos);
    }

    private static void sendOil(Event e, ServerPlayer player) {
        // Body cells are sent as packed block positions.
        long[] body = bodyCells(e).stream().mapToLong(c -> e.cell(c).asLong()).toArray();
        long[] stains = stainPairs(e, player.blockPosition(), 24.0);
        // Unchanged state is not resent, except every 20 ticks.
        boolean same = e.ticks % 20 != 0
                && Arrays.equals(body, e.sentBody)
                && Arrays.equals(stains, e.sentStains);
        // Everything built counts in [0]; only what is actually sent counts in [1].
        e.oilWord[0] += (long) body.length + stains.length;
        if (!same) {
            e.sentBody = body;
            e.sentStains = stains;
            e.oilWord[1] += (long) body.length + stains.length;
        }
        // An unchanged update carries empty arrays with the same flag set.
        long[] told = same ? NOTHING : body;
        long[] toldStains = same ? NOTHING : stains;
        // Without an oil there is no head position to send.
        if (e.oil == null) {
            PacketDistributor.sendToPlayer(player, new TremorOilPayload(false,
                    0, 0, 0, false, e.m.uv, false, (float) e.m.charge, e.collapse,
                    told, pilot, toldStains, slowPilot, e.searAt, (float) e.falter, same));
            return;
        }
        var head = e.world(e.oil.headPosition());
        PacketDistributor.sendToPlayer(player, new TremorOilPayload(true,
                head.x, head.y, head.z, e.oil.inRock(), e.m.uv, e.m.held,
                (float) e.m.charge, e.collapse, told, pilot, toldStains, slowPilot,
                e.searAt, (float) e.falter, same));
    }

    private static final long[] NOTHING = new long[0];

    /**
     * The UV lamp's slot in the lamp room's barrel; the random fill never writes to it.
     */
    public static final int LAMP_SLOT = 13;

    /** Queues everything built for this event to be turned back into water and the saved ground restored. */
    private static void unbuild(Event e, ServerLevel level) {
        // keepThings reads the barrels before the put-away empties them.
        keepThings(e, level);
        if (e.out >= 0) Slides.drop(level, pos -> e.inCave(pos));
        List<BlockPos> water = new ArrayList<>(e.built);
        // After a collapse the tunnels are put back too.
        if (e.collapse >= 0) {
            // After a collapse, every tunnel cell goes back to water, not only the blocks recorded
            // as built.
            for (long c : e.tunnels().cells().keySet()) water.add(e.cell(c));
        }
        if (!water.isEmpty() || !e.ground.isEmpty() || !e.routeChunks.isEmpty())
            putting.add(new PutAway(e.run, level, water, new HashMap<>(e.ground), new HashSet<>(e.routeChunks)));
        e.ground.clear();
        e.built.clear();
        e.keep.clear();
        e.routeChunks.clear();
    }

    /**
     * Works through the queued put-aways for up to {@code nanos}: built blocks go
     * back to water, the saved ground is restored and the route tickets released.
     */
    private static void putAway(long nanos) {
        long t0 = System.nanoTime();
        // Works the head of the queue to its end before moving on; a pass cut short by the budget
        // resumes from next on the following call.
        while (!putting.isEmpty()) {
            PutAway p = putting.peek();
            long began = System.nanoTime();
            p.ticks++;
            while (p.next < p.water.size()) {
                BlockPos pos = p.water.get(p.next++);
                // Containers are emptied before they become water.
                if (p.level.getBlockEntity(pos) instanceof Container box)
                    box.clearContent();
                if (!p.level.getBlockState(pos).is(Blocks.WATER))
                    p.level.setBlock(pos, Blocks.WATER.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // The clock is read every 128 blocks.
                if ((p.next & 127) == 0 && System.nanoTime() - t0 >= nanos) {
                    p.worst = Math.max(p.worst, System.nanoTime() - began);
                    return;
                }
            }
            // Ground is restored after the water pass, since those blocks were also recorded as
            // built.
            for (var g : p.ground.entrySet())
                p.level.setBlock(g.getKey(), g.getValue(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // Tickets go last, once the blocks in those chunks are done.
            for (long chunk : p.chunks) {
                var at = new ChunkPos(chunk);
                p.level.getChunkSource().removeRegionTicket(ROUTE_TICKET, at, 0, at);
            }
            p.worst = Math.max(p.worst, System.nanoTime() - began);
            Tremor.LOGGER.info("depth: {} put away in {} ticks, the slowest {} ms, {} blocks",
                    p.run, p.ticks,
                    String.format(Locale.ROOT, "%.1f", p.worst / 1e6),
                    p.water.size());
            putting.poll();
        }
    }

    /**
     * A waterlogged light counts as one this code placed; a dry light does not.
     */
    private static boolean ownLight(BlockState state) {
        return state.is(Blocks.LIGHT) && state.getValue(LightBlock.WATERLOGGED);
    }

    /**
     * Removes the beam: discards its floating entities and puts back every light
     * it placed.
     */
    private static void clearBeam(Event e, ServerLevel level) {
        e.m.floating.forEach(f -> f.discard());
        e.m.floating.clear();
        for (var pos : e.m.lights.keySet()) unlight(e, level, pos);
        e.m.lights.clear();
    }

    /** A waterlogged light goes back to water; a light placed in air goes back to air. */
    private static void unlight(Event e, ServerLevel level, BlockPos pos) {
        var here = level.getBlockState(pos);
        if (ownLight(here)) level.setBlock(pos,
                Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        else if (e.m.airLights.remove(pos) && here.is(Blocks.LIGHT))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    // --- small things -------------------------------------------------------------

    private static void send(Event e, ServerPlayer player) {
        // The next oil update carries the whole body again.
        e.sentBody = null;
        // Before the scene starts, the start is sent as Long.MIN_VALUE; the arrival height sent is
        // always 110.
        PacketDistributor.sendToPlayer(player, new TremorDepthPayload(
                e.phase == Phase.INSIDE ? e.start : Long.MIN_VALUE, visibility,
                lookFlags, e.arriveX, 110.0, e.arriveZ, e.play, e.seed,
                e.chase, e.inTunnels));
    }

    private static void bringBack(ServerPlayer player) {
        // The event is removed before anything else, so lookups find no event for the player from
        // here on.
        var e = remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        if (e == null) return;
        var level = player.server.getLevel(KEY);
        if (level != null) { clearBeam(e, level); unbuild(e, level); }
        // A missing home dimension falls back to the overworld, and WorldLairs.home turns the
        // saved position into the spot to land on.
        var back = player.server.getLevel(e.m.fromLevel);
        if (back == null) back = player.server.overworld();
        var to = WorldLairs.home(player, back, e.m.fromPos);
        moving = true;
        try {
            player.teleportTo(back, to.x, to.y, to.z, Set.of(),
                    player.getYRot(), player.getXRot());
        } finally {
            moving = false;
        }
        player.removeEffect(MobEffects.WATER_BREATHING);
        dropLamp(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        player.setAirSupply(player.getMaxAirSupply());
    }

    /**
     * Unlike bringBack there is no teleport; the screen clears at once. Used on death and when the
     * player left the dimension without this code moving them.
     */
    private static void drop(ServerPlayer player) {
        var e = remove(player.getUUID());
        var level = player.server.getLevel(KEY);
        if (e != null && level != null) { clearBeam(e, level); unbuild(e, level); }
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        blackout(player, false, 0);
        dropLamp(player);
    }

    /** Removes both kinds of lamp from the player's inventory. */
    private static void dropLamp(ServerPlayer player) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(TremorItems.UV_LAMP.get())
                    || inv.getItem(i).is(TremorItems.LAMP.get()))
                inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /** A player who logs out mid-scene is brought back to where they came from. */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
        if (of(logout.getEntity().getUUID()) != null && logout.getEntity() instanceof ServerPlayer player)
            bringBack(player);
    }

    /** A player dying in the scene is reported and dropped from it. */
    public static void onLivingDeath(LivingDeathEvent death) {
        var e = of(death.getEntity().getUUID());
        if (e == null || !(death.getEntity() instanceof ServerPlayer player)) return;
        // Only a run in play gets a report.
        if (e.playing) {
            report(e, player.level().getGameTime(),
                    "died (" + death.getSource().getMsgId() + ")" + passed(e));
        }
        drop(player);
    }

    /** Marks the player's scene as saved; false if the player is not in one. */
    static boolean saved(ServerPlayer player) {
        // The restart itself happens on the event's next tick, in again.
        var e = of(player.getUUID());
        if (e == null) return false;
        e.m.saved = true;
        return true;
    }

    /**
     * After a totem saved the player: clears the scene and starts it again with
     * the same seed, straight into the tunnels if they had been reached.
     */
    private static void again(Event e, ServerPlayer player, ServerLevel level) {
        Tremor.LOGGER.info("depth: a totem saved the player: the {} again",
                e.inTunnels < 0 && !e.direct ? "first act" : "tunnels");
        clearBeam(e, level);
        unbuild(e, level);
        dropLamp(player);
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        // The next settings are set before the new Event is made, since its constructor reads and
        // clears them; having reached the tunnels makes the restart direct.
        nextSeed = e.seed;
        nextDirect = e.inTunnels >= 0 || e.direct;
        nextPlay = true;
        // An unfinished build is reported done, as remove does, before the new event takes its
        // place under the same run id.
        if (!e.laying.isEmpty()) TrialRuns.built(e.run);
        events.put(e.run.id, new Event(player, e.run));
        blackout(player, true, 20);
    }

    /** Ends the scene in place of a killing blow; false if the player is not in one. */
    static boolean taken(ServerPlayer player, String how) {
        var e = of(player.getUUID());
        if (e == null) return false;
        var level = player.server.getLevel(KEY);
        // Already ending: nothing more to do.
        if (e.phase == Phase.ENDING || level == null) return true;
        Tremor.LOGGER.info("depth: taken at a blow that would have killed ({})", how);
        if (e.playing) {
            report(e, level.getGameTime(), "died (" + how + ")" + passed(e));
        }
        finish(e, player, level,
                e.inTunnels >= 0 ? "The oil took you" : "The Depth swallowed you", "CAUGHT");
        return true;
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent change) {
        // Ignored while this code moves the player itself, or when the player has no event; only
        // leaving the depth drops the run.
        if (moving || of(change.getEntity().getUUID()) == null) return;
        if (change.getFrom() != KEY || !(change.getEntity() instanceof ServerPlayer player)) return;
        drop(player);
    }

    /** On shutdown every player is brought back and everything built is put away at once. */
    public static void onServerStopping(ServerStoppingEvent stopping) {
        for (var e : List.copyOf(events.values())) {
            var player = stopping.getServer().getPlayerList().getPlayer(e.m.player);
            if (player != null) bringBack(player);
        }
        var level = stopping.getServer().getLevel(KEY);
        // Events still held here belong to offline players; they are cleared and unbuilt before
        // the unlimited put-away runs.
        for (var e : events.values()) {
            if (level != null) { clearBeam(e, level); unbuild(e, level); }
        }
        events.clear();
        putAway(Long.MAX_VALUE);
    }

    private static void blackout(ServerPlayer player, boolean dark, int fadeTicks) {
        PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, fadeTicks));
    }
}
