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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import tremor.command.ScriptStatus;
import tremor.config.Difficulty;
import tremor.core.depth.DepthAct;
import tremor.core.depth.DepthAnchor;
import tremor.core.depth.DepthBends;
import tremor.core.depth.DepthHunt;
import tremor.core.depth.DepthOil;
import tremor.core.depth.DepthOilHunt;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthTunnels;
import tremor.core.depth.DepthWall;
import tremor.entity.Belly;

/**
 * The Depth: the runs held in the tremor:depth dimension, and the /depth command.
 */
public final class Depth {
	/** Work waiting to be laid, with the chunks it touches. */
	record Piece(Set<Long> chunks, Runnable work) {}

	/** Look flags; bits 17 to 24 hold the tail's blocks per second. */
	private static int lookFlags;

	/** A wall of a run. */
	private record Wall(BlockPos left, int[] right, int width, int height,
			long start, Set<BlockPos> set) {}

	/** Blocks of a run waiting to be put away over the following ticks. */
	private static final class PutAway {
		final TrialRuns.Run run;
		final ServerLevel level;
		final List<BlockPos> water;
		final Map<BlockPos, BlockState> ground;
		final Set<Long> chunks;
		int next;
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
	 * Put-aways waiting to finish over later ticks. A run found here still counts as held.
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

	static final double[] BEAM_AT = {2, 5, 8, 11};
	static final int[] BEAM_LEVEL = {15, 14, 13, 12};
	static final int[] UV_LEVEL = {12, 11, 10, 9};
	static final double UV_REACH = 10;
	static final double UV_EDGE = 1.5;
	static final int BEAM_TICKS = 2;

	enum Phase {
		ENTERING,
		INSIDE,
		ENDING
	}

	/**
	 * Insertion order is kept, so scans here visit runs in the order they started.
	 */
	private static final Map<Integer, Event> events = new LinkedHashMap<>();

	private static boolean moving;

	/** The visibility last given to the enter or look command. */
	private static int visibility = 48;
	/** Whether the next run plays; the "scene" setting clears it. */
	private static boolean nextPlay = true;
	/** The seed of the next run, or null for a random one. */
	private static Long nextSeed;
	private static boolean pilot;
	private static boolean slowPilot;

	/** Whether the next run is a direct one; used up by the run that reads it. */
	private static boolean nextDirect;

	private static boolean nextUp = true;

	/** The autopilot level. */
	private static int autopilot;

	static final double WAY_SLANT = 30.0;
	static final double FIRST_SHORT_OF_SIGHT = 14.0;
	static final double ROUTE_TOP = 150.0;
	static final double ROUTE_FROM_ARRIVAL = 500.0;
	static final double SETS_OFF_ANYWAY = 30.0;

	/** A player in a run, and where they came from. */
	private static final class Member {
		final UUID player;
		final ResourceKey<Level> fromLevel;
		final Vec3 fromPos;
		final DepthBends bends = new DepthBends();
		final double[] sheltered = new double[8];
		String said;
		boolean saved;
		boolean barred;
		final Map<BlockPos, Belly.KeptItem[]> thingsAt = new java.util.LinkedHashMap<>();
		final Map<BlockPos, Integer> lights = new HashMap<>();
		final Set<BlockPos> airLights = new HashSet<>();
		boolean uv;
		boolean held;
		boolean uvKey;
		final List<ItemEntity> floating = new ArrayList<>();
		double charge = 1;
		boolean cranking;
		/** Whether each device's one-time hint was given. */
		boolean uvHinted;
		boolean crankHinted;

		/**
		 * The home is read once, when the member is made.
		 */
		Member(UUID player, TrialRuns.Home home) {
			this.player = player;
			this.fromLevel = home.level();
			this.fromPos = home.pos();
		}
	}

	private static final class Event {
		final TrialRuns.Run run;
		final Member m;
		final double arriveX;
		final double arriveZ;
		final boolean play;
		final long seed;
		/** Built off-thread from the seed; read through tunnels(). */
		private DepthTunnels tunnels;
		private CompletableFuture<DepthTunnels> tunnelsAhead;
		DepthRoute route;
		double routeX;
		double routeY;
		double routeZ;
		double routeYaw;
		/** -1 for a direct run, 0 otherwise. */
		double routeFirst;
		int routeLegs = 3;
		final boolean up;
		double wayX = 1;
		double wayZ;
		boolean wayChosen;
		final DepthAnchor anchor;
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
		final long[] eaten = new long[8];
		Vec3 lastCentre;
		Vec3 velocity = Vec3.ZERO;
		double least = Double.MAX_VALUE;
		double sumBehind;
		int swum;
		int lastShelter;
		Phase phase = Phase.ENTERING;
		int ticks;
		long start = -1;
		String part = "";
		boolean playing;
		final Set<BlockPos> built = new LinkedHashSet<>();
		final ArrayDeque<Piece> laying = new ArrayDeque<>();
		long layWorst;
		int layTicks;
		long[] sentBody;
		long[] sentStains;
		final long[] oilWord = new long[2];
		final Set<Long> routeChunks = new HashSet<>();
		Vec3 lampFrom;
		boolean waitedTurn;
		final Set<BlockPos> keep = new HashSet<>();
		final Map<Integer, List<BlockPos>> shelters = new HashMap<>();
		final boolean direct;
		long skipAt;
		/**
		 * A fresh random tag for each event, so two runs never share one.
		 */
		final String runTag = "tremor_depth_run_" + UUID.randomUUID();
		final DepthAct act;

		DepthTunnels tunnels() {
			// The first call waits on the off-thread build; later calls return the kept result. If
			// that build threw, join() throws CompletionException here.
			if (tunnels == null)
				tunnels = tunnelsAhead != null ? tunnelsAhead.join() : DepthTunnels.of(seed);
			return tunnels;
		}

		long collapse = -1;
		boolean sealed;
		long out = -1;
		long leftPool = -1;
		long leftRoom = -1;
		long seepAt = -1;
		long seepFrom = -1;
		long drainAt = -1;
		int[] seep;
		int seeps;
		int stood;

		Event(ServerPlayer p, TrialRuns.Run run) {
			this.run = run;
			m = new Member(p.getUUID(), run.home(p.getUUID()));
			arriveX = ARRIVE_X + run.dx;
			arriveZ = ARRIVE_Z + run.dz;
			anchor = new DepthAnchor(arriveX, ARRIVE_Y, arriveZ);
			play = nextPlay;
			// A set seed serves one run only. It is cleared once read, and the following run takes
			// a random seed.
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
			// nextDirect is used up the same way. nextPlay and nextUp are only read, so they carry
			// over to later runs.
			direct = nextDirect;
			nextDirect = false;
			routeFirst = direct ? -1 : 0;
			facing = DepthWall.facing(route);
			int hole = route.hole();
			mouth = BlockPos.containing(route.x(hole), route.y(hole), route.z(hole));
			// Every slot starts at -1, the same unset mark that lunge, chase and the other times
			// use.
			Arrays.fill(eaten, -1);
			// The level's difficulty id is mapped through the configured difficulty before
			// choosing the act.
			act = DepthAct.of(Difficulty.current().gameLevel(p.level().getDifficulty().getId()));
		}

		/**
		 * Takes another route, with the facing and mouth of its hole.
		 */
		void lay(DepthRoute r) {
			// Facing and mouth together place every cell, so cell(), world() and cells() all
			// follow the new route from here on.
			route = r;
			facing = DepthWall.facing(r);
			int hole = r.hole();
			mouth = BlockPos.containing(r.x(hole), r.y(hole), r.z(hole));
		}

		/** The cave's bounds in cell space, min then max per axis; computed on first use. */
		private int[] caveBox;

		int[] facing;
		BlockPos mouth;
		long inTunnels = -1;
		DepthOil oil;
		DepthOilHunt oilHunt;
		double falter;
		long searAt = Long.MIN_VALUE;
		double lurkFor;
		long barLogged;

		double oilAim;
		double oilLevel;
		long cutAt = -1;
		long leftPocket;
		long oilPocket;
		final List<BlockPos> closing = new ArrayList<>();
		final List<Long> closingAt = new ArrayList<>();
		int closingDue;
		final List<BlockPos> due = new ArrayList<>();
		final Set<BlockPos> body = new HashSet<>();
		final Map<BlockPos, Long> stainDue = new HashMap<>();
		Wall wall;
		final Map<BlockPos, Long> trails = new HashMap<>();
		final Map<BlockPos, BlockState> under = new HashMap<>();
		final Map<BlockPos, BlockState> shut = new HashMap<>();
		final Map<BlockPos, BlockState> ground = new HashMap<>();

		/**
		 * Whether a block lies in the box, in cell space, around the cave cells (kinds 4, 5
		 * and 6), widened by three cells on every side.
		 */
		boolean inCave(BlockPos pos) {
			// The box is built once and kept. It is in cell space, and the tunnels depend on the
			// seed alone, so a later lay() does not make it stale. If there are no cave cells, the
			// minimums stay at MAX_VALUE and the maximums at MIN_VALUE, so inCave() is always
			// false.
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
						// Each cave cell widens the box by 2 + 1 = 3 cells on each side. A cell at
						// a = 10 gives a range from 7 to 13.
						box[axis] = Math.min(box[axis], at[axis] - 2 - 1);
						box[axis + 3] = Math.max(box[axis + 3], at[axis] + 2 + 1);
					}
				}
				caveBox = box;
			}
			double[] point = cells(Vec3.atCenterOf(pos));
			for (int axis = 0; axis < 3; axis++) {
				// floor rather than a cast, so negative cell coordinates round down. For example,
				// -0.5 gives -1, not 0.
				int v = (int) Math.floor(point[axis]);
				if (v < caveBox[axis] || v > caveBox[axis + 3])
					return false;
			}
			return true;
		}

		/** The block of a tunnel cell, placed from the mouth along the facing. */
		BlockPos cell(int a, int b, int k) {
			// Cells are offset from the mouth, turned by the facing.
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

	private interface Run {
		int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
	}

	private Depth() {
	}

	private static Event of(UUID player) {
		// A linear scan that returns the first event with this player, or null if there is none.
		for (Event e : events.values())
			if (e.m.player.equals(player))
				return e;
		return null;
	}

	private static Event of(CommandContext<CommandSourceStack> ctx) {
		ServerPlayer player = ctx.getSource().getPlayer();
		// Null when the command comes from a source without a player, such as the console.
		return player == null ? null : of(player.getUUID());
	}

	private static Event remove(UUID player) {
		Event e = of(player);
		if (e != null) {
			// Events are keyed by run id. TrialRuns.built is called only when pieces were still
			// queued for laying.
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
		// ResourceKey instances are interned, so comparing by identity finds the dimension.
		if (level.dimension() != KEY)
			return false;
		for (Event e : events.values())
			if (e.out >= 0 && e.phase == Phase.INSIDE && e.inCave(pos))
				return true;
		return false;
	}

	/** Whether the run is still held here, running or being put away. */
	public static boolean holds(TrialRuns.Run run) {
		// A run stays held after its event is removed, for as long as a put-away of it is still
		// queued.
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
							// A seep can only be forced once the run has reached the tunnels, that
							// is, when inTunnels is not -1.
							if (e == null || e.inTunnels < 0) {
								ctx.getSource().sendFailure(Component.literal("Not in the tunnels"));
								return 0;
							}
							// Set to 0 rather than -1, since -1 marks no seep.
							e.seepAt = 0;
							return 1;
						}))
				.then(Commands.literal("uv")
						.executes(Depth::uvCommand))
				.then(Commands.literal("breathe")
						.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 600))
								.executes(ctx -> {
									// Seconds become ticks at 20 a second, so 600 seconds is 12000
									// ticks. The amplifier 0 is level I, and the three false flags
									// make the effect not ambient, with no particles and no icon.
									ctx.getSource().getPlayerOrException()
											.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING,
													IntegerArgumentType.getInteger(ctx, "seconds") * 20, 0, false,
													false, false));
									return 1;
								})))
				.then(Commands.literal("quiet")
						.then(Commands.literal("on").executes(ctx -> {
							// The flag is inverted: "quiet on" sets the status to false.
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
							// A plain toggle always drops the slow pace, so turning the pilot back
							// on needs "slow" again to be slow.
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
							int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
							// The mask 0xfe01ffff clears bits 17 to 24 so an old count does not
							// mix with the new one, and keeps the tail flag in bit 16. For
							// example, 3 blocks a second is 3 << 17 = 0x60000. The argument is
							// capped at 255, so the shifted count fits in eight bits and never
							// reaches bit 25.
							lookFlags &= 0xfe01ffff;
							return lookFlag(ctx, blocks << 17, true, "the tail sheds " + blocks + " blocks a second");
						})))
				.then(Commands.literal("leave").executes(Depth::leaveCommand))
				.then(Commands.literal("status").executes(Depth::statusCommand));
	}

	private static ArgumentBuilder<CommandSourceStack, ?> settings(Run run, boolean modes) {
		// The visibility must lie between 8 and 160. Only enter offers "scene", which starts the
		// next run without playing.
		ArgumentBuilder<CommandSourceStack, ?> vis = Commands.argument("visibility", IntegerArgumentType.integer(8, 160))
				.executes(ctx -> settings(ctx, run, true));
		if (modes)
			vis.then(Commands.literal("scene").executes(ctx -> settings(ctx, run, false)));
		return vis;
	}

	private static int settings(CommandContext<CommandSourceStack> ctx, Run run, boolean play)
			throws CommandSyntaxException {
		// Both values are stored before the command runs so that it reads them. They also stay set
		// for every later run until changed.
		visibility = IntegerArgumentType.getInteger(ctx, "visibility");
		nextPlay = play;
		return run.run(ctx);
	}
}
