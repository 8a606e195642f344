package tremor.wasteland;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.config.TremorConfig;
import tremor.core.shape.BellyLayout;
import tremor.core.shape.PoolEdge;
import tremor.depth.Depth;
import tremor.depth.Slides;
import tremor.depth.TrialRuns;
import tremor.entity.Belly;
import tremor.hollow.TickBudget;
import tremor.item.BellyLureItem;
import tremor.item.TremorItems;
import tremor.lair.Lairs;
import tremor.lair.WorldLairs;
import tremor.network.TremorBellyPayload;
import tremor.network.TremorBellyStainPayload;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorShaftPayload;
import tremor.sound.TrialCues;

/// The belly's ending in the Wasteland: a pool forms, the player's kept mobs rise on its shore to be taken
/// with the lure, and the player is brought home, where those taken rise around her.
public final class BellyEnding {
	private BellyEnding() {}

	enum Phase {
		ENTERING,
		/// On the shore, the kept mobs rising.
		SHORE,
		/// Fading out, before going home.
		LEAVING,
		/// Back home, the taken mobs rising around the player.
		HOME,
	}

	static final int FADE_TICKS = 20;
	/// Ticks after landing before the shore begins.
	static final int ARRIVE_TICKS = 30;

	/// The pool's centre, before the run's offset.
	static final int HOLE_X = -1600;

	static final int HOLE_Z = 1600;
	/// How far beyond the drained edge the arrival stair sits.
	static final double ARRIVE_BACK = 10.0;

	/// Mobs on the shore at once.
	static final int SHORE_MAX = 12;

	static final int FIRST_RISE = 170;
	/// Ticks between rises.
	static final int RISE_EVERY = 22;

	/// How long a rise takes.
	static final int RISE_TICKS = 50;

	static final double RISE_IN = 2.0;
	static final double RISE_OUT = 1.5;
	static final double RISE_SPAN = 2.5;

	static final int HALF_HOLD = 30, DRIP_TICKS = 80;
	static final double SHORE_WIDTH = 30.0, SHORE_OUT = 5.0, ROAM = 3.0;

	/// Blocks a rising mob wades per tick, and how far past the edge it wades.
	static final double WADE_STEP = 0.07, WADE_OUT = 1.5;
	/// Speed a mob in the oil is steered back to its spot at.
	static final double WADE_SPEED = 0.8;

	static final double WADE_SINK = 0.5, WADE_CLIMB = 0.1;
	/// After a take: the pause, the sinking, the stain staying and receding.
	static final int SINK_DELAY = 10, SINK_TICKS = 30, STAIN_STAY = 25, STAIN_RECEDE = 30;

	static final double BLOT_MORE = 1.0, STAIN_START = 0.05, STAIN_OUT = 0.3;
	/// Own stacks per cache, and the most own caches.
	static final int CACHE_STACKS = 3, CACHES_MAX = 4;

	static final ResourceKey<LootTable> OLD_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
			ResourceLocation.fromNamespaceAndPath("tremor", "chests/belly_cache"));
	/// Within this of the pool's centre the player walks into the light.
	static final double LIGHT_REACH = 6.0;

	/// Past this from the pool the oil comes for the player.
	static final double BORDER = 192.0;

	static final int HOME_DEPTH = 3, STAIN_AT = 40, LIFT_AT = 30, LIFT_TIMEOUT = 200;

	static final int HOME_FIRST = 15, HOME_EVERY = 25, HOME_RISE = 40, HOME_HOLD = 40, HOME_RECEDE = 50;

	static final double HOME_RIM_IN = 1.9, HOME_RIM_OUT = 2.8;
	static final double HOME_SPREAD = Math.toRadians(35.0);
	static final String SHADE = "tremor.belly_shade";

	private static final class Member {
		final UUID player;
		final ResourceKey<Level> fromLevel;
		final Vec3 fromPos;
		final float fromYaw, fromPitch;
		/// The oil column she comes home in, and the cell she stands in.
		OilPatch pool;
		OilPatch.Cell centre;
		double target = Double.NaN;
		boolean up, lair;
		int homeStain = -1, upAt, lastRiseEnd, nextHome;
		long homeRecede = -1, homeStart;
		double homeX, homeY, homeZ;

		Member(UUID player, TrialRuns.Home home) {
			this.player = player;
			fromLevel = home.level();
			fromPos = home.pos();
			fromYaw = home.yaw();
			fromPitch = home.pitch();
		}
	}

	/// A kept mob risen from the oil.
	private static final class Riser {
		final Belly.KeptMob kept;
		final Mob mob;
		final boolean noAi, noGravity, invulnerable;
		final double x, z, fromY, toY;
		/**
		 * Its state: 0 rising, 4 wading out, 1 about on the shore or settled at home, 2 sinking
		 * after a take, 3 gone. Only states 1 and 4 can be taken, and state 3 is skipped on every
		 * tick.
		 */
		int state, t;
		/// The shore slot held while it is about, or -1.
		int slot = -1;
		boolean half;
		BlockPos shore, wade;
		double sinkFrom, sinkTo;

		Riser(Belly.KeptMob kept, Mob mob, double x, double z, double fromY, double toY) {
			this.kept = kept;
			this.mob = mob;
			noAi = mob.isNoAi();
			noGravity = mob.isNoGravity();
			invulnerable = mob.isInvulnerable();
			this.x = x;
			this.z = z;
			this.fromY = fromY;
			this.toY = toY;
		}
	}

	private record Blot(int id, double x, double y, double z, long start, int recedeAt, float hold) {
	}

	private static final class Event {
		final TrialRuns.Run run;
		final Member m;
		final int holeX, holeZ;
		final long seed;
		Phase phase = Phase.ENTERING;
		int ticks;
		WastelandScene.Forming forming;
		WastelandScene.Drain drain;
		boolean formed, prepared, waited;
		/// The restore's next row, or MAX_VALUE when not restoring.
		int restoreDx = Integer.MAX_VALUE, layoutFrom = -1;
		boolean banded;
		WastelandScene.FarStair far;
		/// Where she climbed in from: along, across and up from the step (clamped in use), the yaw
		/// offset and the pitch; null otherwise.
		double[] pose;
		/// The tick of landing, or -1 before it.
		int arrivedAt = -1;
		/// The pool's edge phase and the angle of arrival.
		double phaseOfEdge, arriveAngle;
		final List<Riser> risers = new ArrayList<>();
		/// Not yet risen.
		final Deque<Belly.KeptMob> waiting = new ArrayDeque<>();
		/// Taken with the lure, to rise at home.
		final List<Belly.KeptMob> taken = new ArrayList<>();

		final List<ShoreCaches.Cache> caches = new ArrayList<>();
		/// Seed for the old caches' loot.
		long oldSeed;
		final List<Blot> blots = new ArrayList<>();
		final boolean[] slots = new boolean[SHORE_MAX];
		final double[] slotAt;
		int nextRise = FIRST_RISE;
		WastelandScene.Crawl crawl;
		/// Taken by the oil past the border.
		boolean takenAtBorder;

		Event(ServerPlayer p, TrialRuns.Run run) {
			this.run = run;
			m = new Member(p.getUUID(), run.home(p.getUUID()));
			holeX = HOLE_X + run.dx;
			holeZ = HOLE_Z + run.dz;
			// A seed set by command is used once and then cleared.
			seed = nextSeed != null ? nextSeed : p.getRandom().nextLong();
			nextSeed = null;
			// Slot offsets are arc lengths sorted by distance from the arrival bearing. Since the
			// lowest free slot is filled first, mobs rise nearest the arrival first.
			slotAt = Arrays.stream(BellyLayout.spread(BellyLayout.mix(seed, 3), SHORE_MAX, ARRIVE_BACK * 3))
					.boxed().sorted(Comparator.comparingDouble(Math::abs)).mapToDouble(Double::doubleValue).toArray();
			Tremor.LOGGER.info("belly ending: seed {}, the pool at {} {} ({})", seed, holeX, holeZ, run);
		}

		ChunkPos shoreChunk() {
			// The shift floors even for negative coordinates: -1600 >> 4 is -100.
			return new ChunkPos(holeX >> 4, holeZ >> 4);
		}
	}

	/// Endings under way, by run id.
	private static final Map<Integer, Event> events = new LinkedHashMap<>();
	private static Long nextSeed;
	private static int nextStain;
	/// Set while this class teleports, so the dimension change is not taken as leaving.
	private static boolean moving;

	private static Event of(UUID player) {
		for (Event e : events.values()) if (e.m.player.equals(player)) return e;
		return null;
	}

	/// Whether the position is inside a landed ending's shaft.
	public static boolean swallows(ServerLevel level, BlockPos pos) {
		if (level.dimension() != Wasteland.KEY) return false;
		// Only counts once she has landed; before that the shaft may exist while she is still
		// elsewhere.
		for (Event e : events.values()) if (e.far != null && e.far.box() != null && e.arrivedAt >= 0
				&& e.far.box().isInside(pos)) return true;
		return false;
	}

	public static boolean holds(TrialRuns.Run run) {
		return events.containsKey(run.id);
	}

	/// Each pool's centre and height.
	static List<int[]> pools() {
		List<int[]> pools = new ArrayList<>();
		for (Event e : events.values()) pools.add(new int[]{e.holeX, e.holeZ, 89});
		return pools;
	}

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("ending")
				.executes(BellyEnding::startCommand)
				.then(Commands.literal("take")
						.executes(ctx -> takeCommand(ctx, -1))
						.then(Commands.argument("index", IntegerArgumentType.integer(0))
								.executes(ctx -> takeCommand(ctx, IntegerArgumentType.getInteger(ctx, "index")))))
				.then(Commands.literal("cache")
						.executes(ctx -> cacheCommand(ctx, 0))
						.then(Commands.literal("near").executes(ctx -> cacheCommand(ctx, 3.5)))
						.then(Commands.literal("far").executes(ctx -> cacheCommand(ctx, 10))))
				.then(Commands.literal("seed")
						.then(Commands.argument("seed", LongArgumentType.longArg()).executes(ctx -> {
							nextSeed = LongArgumentType.getLong(ctx, "seed");
							ctx.getSource().sendSuccess(() -> Component.literal("The next ending's seed: " + nextSeed), false);
							return 1;
						})))
				.then(Commands.literal("leave").executes(BellyEnding::leaveCommand))
				.then(Commands.literal("status").executes(BellyEnding::statusCommand));
	}

	/// <b>[DEBUG]</b> Starts the ending for the caller, opening a run when she has none outside the Wasteland.
	private static int startCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		TrialRuns.Run run = TrialRuns.of(player);
		if (run == null && !Wasteland.is(player.level())) run = TrialRuns.open(player);
		if (run == null || holds(run) || player.server.getLevel(Wasteland.KEY) == null) {
			ctx.getSource().sendFailure(Component.literal("The belly's ending cannot start now"));
			return 0;
		}
		Event e = new Event(player, run);
		events.put(run.id, e);
		loadAhead(player.server.getLevel(Wasteland.KEY), e);
		blackout(player, true, FADE_TICKS);
		ctx.getSource().sendSuccess(() -> Component.literal("Into the belly"), false);
		return 1;
	}

	/// <b>[DEBUG]</b> Takes the nth mob about with the lure, nearest first when no index is given.
	private static int takeCommand(CommandContext<CommandSourceStack> ctx, int index)
			throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		Event e = of(player.getUUID());
		ItemStack lure = ItemStack.EMPTY;
		for (ItemStack stack : player.getInventory().items) if (stack.is(TremorItems.BELLY_LURE.get())) {
			lure = stack;
			break;
		}
		List<Riser> about = e == null ? List.of() : e.risers.stream()
				.filter(r -> r.state == 1 || r.state == 4)
				.sorted(Comparator.comparingDouble(r -> index >= 0 ? 0 : r.mob.distanceToSqr(player))).toList();
		int i = Math.max(0, index);
		if (lure.isEmpty() || i >= about.size() || !take(player, about.get(i).mob, lure)) {
			ctx.getSource().sendFailure(Component.literal("Nothing to take"));
			return 0;
		}
		return 1;
	}

	/// <b>[DEBUG]</b> Opens the nearest cache, or with 'near'/'far' stands the player that far out from
	/// an unopened one, looking at it.
	private static int cacheCommand(CommandContext<CommandSourceStack> ctx, double off) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		Event e = of(player.getUUID());
		ShoreCaches.Cache nearest = e == null || e.phase != Phase.SHORE ? null
				: e.caches.stream().filter(c -> off > 0 ? c.state == 0 : c.state < 3)
				.min(Comparator.comparingDouble(c -> Math.hypot(c.x - player.getX(), c.z - player.getZ())))
				.orElse(null);
		if (nearest == null) {
			ctx.getSource().sendFailure(Component.literal("No cache"));
			return 0;
		}
		ServerLevel level = (ServerLevel) player.level();
		if (off > 0) {
			// Stands her off along the line from the pool's centre through the cache. 1.62 is her
			// eye height, used to aim the pitch at the cache.
			double dx = nearest.x - (e.holeX + 0.5), dz = nearest.z - (e.holeZ + 0.5), d = Math.hypot(dx, dz);
			double x = nearest.x + dx / d * off, z = nearest.z + dz / d * off;
			double y = surface(level, (int) Math.floor(x), (int) Math.floor(z));
			float yaw = (float) Math.toDegrees(Math.atan2(-(nearest.x - x), nearest.z - z));
			float pitch = (float) Math.toDegrees(Math.atan2(y + 1.62 - nearest.y - 0.3, off));
			player.teleportTo(level, x, y, z, Set.of(), yaw, pitch);
			return 1;
		}
		ShoreCaches.open(nearest, level, player);
		return 1;
	}

	/// <b>[DEBUG]</b> Leaves the shore now.
	private static int leaveCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		Event e = of(player.getUUID());
		if (e == null || e.phase != Phase.SHORE) return 0;
		leave(e, player);
		return 1;
	}

	/// <b>[DEBUG]</b> Every ending's state, the caller's first.
	private static int statusCommand(CommandContext<CommandSourceStack> ctx) {
		List<Event> all = new ArrayList<>(events.values());
		ServerPlayer asking = ctx.getSource().getPlayer();
		// false sorts before true, so the caller's ending comes first.
		all.sort(Comparator.comparing(e -> asking == null || !e.m.player.equals(asking.getUUID())));
		StringBuilder text = new StringBuilder(all.isEmpty() ? "Belly ending: none" : "");
		for (Event e : all) text
				.append(text.isEmpty() ? "" : "\n")
				.append(String.format(Locale.ROOT,
						"Belly ending: %s, tick %d, seed %d, %d about, %d waiting, %d taken, "
								+ "%d caches holding %d stacks, pool %s, at %d %d (%s)",
						e.phase, e.ticks, e.seed, e.risers.stream().filter(r -> r.state < 3).count(),
						e.waiting.size(), e.taken.size(), e.caches.size(),
						e.caches.stream().mapToInt(ShoreCaches.Cache::left).sum(),
						e.m.pool == null ? "none" : e.m.pool.cells().size() + " cells", e.holeX, e.holeZ, e.run));

		text.append("\n").append(TrialRuns.describe());

		String said = text.toString();
		ctx.getSource().sendSuccess(() -> Component.literal(said), false);
		return 1;
	}

	/// Time allowed each tick for building the shore.
	private static final TickBudget BUDGET = new TickBudget(System::nanoTime);

	/// Keeps the shore's chunks loaded while the ending runs.
	private static final TicketType<ChunkPos> SHORE_TICKET =
			TicketType.create("tremor_shore", Comparator.comparingLong(ChunkPos::toLong));
	private static final int SHORE_CHUNKS = 7;

	private static void loadAhead(ServerLevel level, Event e) {
		level.getChunkSource().addRegionTicket(SHORE_TICKET, e.shoreChunk(), SHORE_CHUNKS, e.shoreChunk());
	}

	private static boolean shoreLoaded(ServerLevel level, Event e) {
		// Checks the 13 by 13 chunks around the pool's chunk.
		int reach = 6, cx = e.holeX >> 4, cz = e.holeZ >> 4;
		for (int x = cx - reach; x <= cx + reach; x++)
			for (int z = cz - reach; z <= cz + reach; z++)
				if (level.getChunkSource().getChunkNow(x, z) == null) return false;
		return true;
	}

	/// <b>[BUILD]</b> Starts building the shore ahead of the climb out; the player lands once she has
	/// climbed in.
	public static void prepare(ServerPlayer player, TrialRuns.Run run) {
		ServerLevel level = player.server.getLevel(Wasteland.KEY);
		if (holds(run) || level == null) return;
		Event e = new Event(player, run);
		e.prepared = true;
		// Starting one short means the first tick already reaches FADE_TICKS, so the fade wait is
		// skipped and the restore begins at once.
		e.ticks = FADE_TICKS - 1;
		events.put(run.id, e);
		loadAhead(level, e);
		Tremor.LOGGER.info("belly ending: the shore made ready ahead of the climb out");
	}

	public static boolean readyFor(ServerPlayer player) {
		Event e = of(player.getUUID());
		// Only one climb lands her: once a pose is set, this is false.
		return e != null && e.prepared && e.phase == Phase.ENTERING && e.pose == null;
	}

	/// The climb in: keeps her pose relative to the step and lands her in the shaft once it is ready.
	public static void climbIn(ServerPlayer player, double along, double across, double up, float yaw, float pitch) {
		Event e = of(player.getUUID());
		if (!readyFor(player)) return;
		e.pose = new double[]{along, across, up, yaw, pitch};
		// If the shaft is not ready, the pose is kept and entering lands her when it is.
		if (e.far != null) land(e, player, player.server.getLevel(Wasteland.KEY));
	}

	/// Starts the ending for a player coming out of the dark.
	public static boolean enterFromDark(ServerPlayer player, TrialRuns.Run run) {
		if (holds(run) || player.server.getLevel(Wasteland.KEY) == null) return false;
		Event e = new Event(player, run);
		// Starts one short of FADE_TICKS for the same reason as a prepared ending: the fade is
		// already over when she comes out of the dark.
		e.ticks = FADE_TICKS - 1;
		events.put(run.id, e);
		loadAhead(player.server.getLevel(Wasteland.KEY), e);
		return true;
	}

	public static void onServerTick(ServerTickEvent.Post tick) {
		// Iterates a copy because tick can end an event and remove it from the map.
		for (Event e : List.copyOf(events.values())) tick(e, tick.getServer());
	}

	private static void tick(Event e, MinecraftServer server) {
		ServerPlayer player = server.getPlayerList().getPlayer(e.m.player);
		ServerLevel level = server.getLevel(Wasteland.KEY);
		if (player == null || level == null) {
			end(e, server, false);
			return;
		}
		e.ticks++;
		switch (e.phase) {
			case ENTERING -> entering(e, player, level);
			case SHORE -> shore(e, player, level);
			case LEAVING -> {
				tickShore(e, player, level);
				/// Taken at the border, she takes no fall damage.
				if (e.takenAtBorder) player.resetFallDistance();
				// goHome runs once, 22 ticks into LEAVING, after the fade to black.
				if (e.ticks == FADE_TICKS + 2) goHome(e, player, level);
			}
			case HOME -> home(e, player);
			default -> {
			}
		}
	}

	private static void entering(Event e, ServerPlayer player, ServerLevel level) {
		if (e.far == null && e.ticks >= FADE_TICKS) {
			/// Waits for the shore's chunks and the run's build.
			if (!shoreLoaded(level, e) || !TrialRuns.build(e.run)) {
				if (!e.waited) {
					e.waited = true;
					Tremor.LOGGER.info("belly ending: {} waits for its chunks or another run's build", e.run);
				}
				// Holding ticks back keeps them at FADE_TICKS, so the restore below starts on the
				// first tick the chunks and the build are ready.
				e.ticks--;
				return;
			}
		}
		// The budget is in nanoseconds: 8 ms while a prepared player is still below in the depth,
		// and 20 ms otherwise.
		BUDGET.start(e.prepared ? 8_000_000 : 20_000_000);
		if (e.ticks == FADE_TICKS) {
			// Rows run from -81 to 81 around the pool. restoreRows returns the next row to do, and
			// a value past 81 means all rows are done.
			e.restoreDx = -81;
		}
		if (e.restoreDx != Integer.MAX_VALUE) {
			e.restoreDx = WastelandScene.restoreRows(level, e.holeX, e.holeZ, e.restoreDx, BUDGET);
			if (e.restoreDx > 81) {
				e.restoreDx = Integer.MAX_VALUE;
				e.forming = new WastelandScene.Forming(e.holeX, e.holeZ, BellyLayout.mix(e.seed, 2), false);
				e.layoutFrom = e.ticks;
				Tremor.LOGGER.info("belly ending: restored in {} server ticks", e.ticks - FADE_TICKS + 1);
			}
		} else if (e.forming != null && !e.forming.layOut(level, BUDGET)) {
			/// Still laying out; goes on next tick.
		} else if (e.forming != null) {
			if (e.layoutFrom >= 0) {
				Tremor.LOGGER.info("belly ending: the forming laid out in {} server ticks", e.ticks - e.layoutFrom);
				e.layoutFrom = -1;
			}
			// Each call to tick does one step and returns true while more remain. When the budget
			// runs out the forming is kept, and the loop picks up again next tick.
			do {
				if (!BUDGET.hasTime()) return;
			} while (e.forming.tick(level));
			e.forming = null;
			e.drain = new WastelandScene.Drain(level, e.holeX, e.holeZ, BellyLayout.mix(e.seed, 2));
			Tremor.LOGGER.info("belly ending: the pool formed in {} server ticks", e.ticks - FADE_TICKS);
		} else if (e.drain != null) {
			if (e.drain.step(level, BUDGET)) {
				e.drain = null;
				e.formed = true;
			}
		} else if (e.formed && !e.banded) {
			long t0 = System.nanoTime();
			bands(e, level);
			Tremor.LOGGER.info("belly ending: the tide bands laid in {} ms", (System.nanoTime() - t0) / 1_000_000);
		} else if (e.formed && e.far == null) {
			ready(e, level);
			TrialRuns.built(e.run);
			/// A prepared ending lands only once the player has climbed in.
			if (!e.prepared || e.pose != null) land(e, player, level);
		} else if (e.prepared && e.arrivedAt < 0 && e.pose == null && !Depth.is(player.level())) {
			/// Prepared, but the player left the depth without climbing in.
			end(e, player.server, false);
		} else if (!e.prepared && e.arrivedAt >= 0 && e.ticks == e.arrivedAt + ARRIVE_TICKS) {
			blackout(player, false, FADE_TICKS);
			e.phase = Phase.SHORE;
			e.ticks = 0;
			Tremor.LOGGER.info("belly ending: on the shore, {} waiting, {} caches", e.waiting.size(),
					e.caches.size());
			status(player, "SHORE");
		}
	}

	private static void bands(Event e, ServerLevel level) {
		WastelandScene.tideBands(level, e.holeX, e.holeZ, PoolEdge.phase(BellyLayout.mix(e.seed, 2)));
		e.banded = true;
	}

	private static void ready(Event e, ServerLevel level) {
		e.phaseOfEdge = PoolEdge.phase(BellyLayout.mix(e.seed, 2));
		e.arriveAngle = new Random(BellyLayout.mix(e.seed, 1)).nextDouble() * 2 * Math.PI;
		// Snaps the arrival to the nearest quarter turn, so the stair runs along x or z. For
		// example 1.0 rad is 0.64 of a quarter, which rounds to 1, giving π/2.
		e.arriveAngle = Math.round(e.arriveAngle / (Math.PI / 2)) * (Math.PI / 2);
		double r = WastelandScene.drainedOuter(e.arriveAngle, e.phaseOfEdge) + ARRIVE_BACK;
		int cx = (int) Math.floor(e.holeX + 0.5 + Math.cos(e.arriveAngle) * r);
		int cz = (int) Math.floor(e.holeZ + 0.5 + Math.sin(e.arriveAngle) * r);
		int upper = 62;
		/// Moves along the bearing, either way, until the step and two blocks toward the pool stand high enough.
		double ox = -Math.cos(e.arriveAngle), oz = -Math.sin(e.arriveAngle);
		for (int k = 0; k <= SHORE_MAX * 2; k++) {
			if (WastelandScene.ringTop(level, cx, cz) >= upper
					&& WastelandScene.ringTop(level, (int) Math.floor(cx + 0.5 + 2 * ox), (int) Math.floor(cz + 0.5 + 2 * oz)) >= upper)
				break;
			// Tries offsets of 0, -0.8, +0.8, -1.6, +1.6 and so on out to 9.6 blocks, using
			// integer halves of k. If no column stands high enough, the last one tried is used.
			double rk = r + (k % 2 == 0 ? k / 2 : -(k + 1) / 2) * 0.8;
			cx = (int) Math.floor(e.holeX + 0.5 + Math.cos(e.arriveAngle) * rk);
			cz = (int) Math.floor(e.holeZ + 0.5 + Math.sin(e.arriveAngle) * rk);
		}
		e.far = WastelandScene.climbOut(level, cx, cz, e.arriveAngle, BellyLayout.mix(e.seed, 7));
		// With no shaft built, a bare step on the surface is used instead. Its dx and dz are each
		// -1, 0 or 1 and point toward the pool, which is possible because the angle was snapped.
		if (e.far == null) e.far = new WastelandScene.FarStair(cx + 0.5, surface(level, cx, cz), cz + 0.5,
				(int) -Math.signum(Math.round(Math.cos(e.arriveAngle))), (int) -Math.signum(Math.round(Math.sin(e.arriveAngle))),
				null, new long[0]);
		Tremor.LOGGER.info("belly ending: the shaft ready, the step one comes up on at {} {} {}",
				e.far.x(), e.far.y(), e.far.z());
	}

	private static void land(Event e, ServerPlayer player, ServerLevel level) {
		e.arrivedAt = e.ticks;
		WastelandScene.FarStair f = e.far;
		// This is Minecraft yaw, where 0 faces +z. Facing along (dx, dz) gives atan2(-dx, dz).
		float stairYaw = (float) Math.toDegrees(Math.atan2(-f.dx(), f.dz())), yaw = stairYaw, pitch = 5;
		double x = f.x(), y = f.y(), z = f.z();
		if (e.pose != null) {
			// Along and across are clamped to ±0.7 and the rise to 0 to 1.2, so she lands on the
			// step. Across is taken at right angles to the stair's direction.
			double along = Math.max(-0.7, Math.min(0.7, e.pose[0])), across = Math.max(-0.7, Math.min(0.7, e.pose[1]));
			x += along * f.dx() - across * f.dz();
			z += along * f.dz() + across * f.dx();
			y += Math.max(0, Math.min(1.2, e.pose[2]));
			yaw = stairYaw + (float) e.pose[3];
			pitch = (float) e.pose[4];
		}
		Tremor.LOGGER.info("belly ending: arriving at {} {} {}", x, y, z);
		Vec3 motion = player.getDeltaMovement();
		// While this is set, onChangedDimension ignores the teleport. The finally block clears it
		// even if the teleport throws.
		moving = true;
		try {
			player.teleportTo(level, x, y, z, Set.of(), yaw, pitch);
		} finally {
			moving = false;
		}
		PacketDistributor.sendToPlayer(player,
				new TremorShaftPayload(f.open(), BellyLayout.mix(e.seed, 7)));
		// A climbed-in player goes to SHORE at once. Without a pose the phase stays ENTERING until
		// ARRIVE_TICKS after landing.
		if (e.pose != null) {
			/// Keeps only her upward motion from the climb.
			player.setDeltaMovement(new Vec3(0, Math.max(0, motion.y), 0));
			player.hurtMarked = true;
			PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(false, ARRIVE_TICKS, 0x040406, 1));
			e.phase = Phase.SHORE;
			e.ticks = 0;
			Tremor.LOGGER.info("belly ending: climbed in from the cave, in the shaft on the shore, the oil drawing back");
		}
		if (e.pose == null) player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
		TremorTriggers.fire(TremorTriggers.SHORE, player);
		PacketDistributor.sendToPlayer(player,
				new TremorBellyPayload(1, e.holeX + 0.5, 64.0, e.holeZ + 0.5,
						level.getGameTime() - 40));
		/// The bulkiest mob rises first.
		e.waiting.addAll(Belly.mobsOf(player.server, player.getUUID()));
		e.waiting.stream().max(Comparator.comparingDouble(BellyEnding::bulk))
				.ifPresent(big -> {
					// Removing the bulkiest mob and adding it again at the front puts it first in
					// the rise order.
					e.waiting.remove(big);
					e.waiting.addFirst(big);
				});
		e.oldSeed = BellyLayout.mix(e.seed, 5);
		List<List<ShoreCaches.Thing>> olds = new ArrayList<>();
		for (int j = 0; j < TremorConfig.COMMON.bellyOldCaches.get(); j++)
			olds.add(oldLoot(level, BellyLayout.mix(e.oldSeed, j)).stream()
					.map(ShoreCaches.Thing::new).toList());
		layCaches(e, level, player, ShoreCaches.things(Belly.itemsOf(player.server, player.getUUID()),
				BellyLayout.mix(e.seed, 8)), olds);
		/// A lure to take them with, in her hand when it is free.
		if (!e.waiting.isEmpty()) {
			ItemStack lure = new ItemStack(TremorItems.BELLY_LURE.get());
			int hand = player.getInventory().selected;
			if (player.getInventory().getItem(hand).isEmpty()) {
				player.getInventory().setItem(hand, lure);
			} else if (!player.getInventory().add(lure)) {
				player.drop(lure, false);
			}
		}
	}

	private static List<ItemStack> oldLoot(ServerLevel level, long seed) {
		LootTable table = level.getServer().reloadableRegistries().getLootTable(OLD_LOOT);
		return table.getRandomItems(new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, new Vec3(HOLE_X + 0.5, 64.0, HOLE_Z + 0.5))
				.create(LootContextParamSets.CHEST), seed);
	}

	private static double bulk(Belly.KeptMob kept) {
		return EntityType.byString(kept.type()).map(t -> (double) t.getWidth() * t.getWidth() * t.getHeight()).orElse(0.0);
	}

	/// The shore's height at a column.
	private static double surface(ServerLevel level, int x, int z) {
		double eighths = WastelandScene.surfaceEighths(level, x, z);
		// A column with no surface counts as a full eighth, giving 64.0. Four eighths, for
		// example, give 63.5.
		return 63.0 + (Double.isNaN(eighths) ? 8.0 : eighths) / 8.0;
	}

	/// Whether the first solid block down a column is the oil bed.
	private static boolean oil(ServerLevel level, int x, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Scans from y 63 down to 59, passing over air and light blocks. A column that is all air
		// there is not oil.
		for (int y = 63; y >= 59; y--) {
			BlockState state = level.getBlockState(pos.set(x, y, z));
			if (!state.isAir() && !state.is(Blocks.LIGHT))
				return state.is(TremorBlocks.OIL_BED.get());
		}
		return false;
	}

	/// The block at a distance beyond the drained edge, along an angle.
	private static BlockPos edge(Event e, double angle, double beyond) {
		double r = WastelandScene.drainedOuter(angle, e.phaseOfEdge) + beyond;
		return BlockPos.containing(e.holeX + 0.5 + Math.cos(angle) * r, 59, e.holeZ + 0.5 + Math.sin(angle) * r);
	}

	/// Lays the caches of her own items and of the old loot around the arrival, stepping each out of the
	/// oil when it falls on the bed.
	private static void layCaches(Event e, ServerLevel level, ServerPlayer player,
								  List<ShoreCaches.Thing> own, List<List<ShoreCaches.Thing>> olds) {
		// One own cache per CACHE_STACKS stacks, rounded up and capped at CACHES_MAX. For example
		// 7 stacks give 3 caches and 20 give 4.
		int n = Math.min(CACHES_MAX, (own.size() + CACHE_STACKS - 1) / CACHE_STACKS), m = olds.size();
		double[][] about = BellyLayout.caches(BellyLayout.mix(e.seed, 6), n, m, 10);
		double r = WastelandScene.drainedOuter(e.arriveAngle, e.phaseOfEdge);
		for (int i = 0; i < n + m; i++) {
			boolean old = i >= n;
			int j = old ? i - n : i;
			List<ShoreCaches.Thing> held = new ArrayList<>();
			// Stacks are dealt round robin (i, i+n, ...), so every own stack lands in some cache.
			// With 20 stacks in 4 caches each holds 5, more than CACHE_STACKS.
			for (int k = i; !old && k < own.size(); k += n) held.add(own.get(k));
			if (old) held.addAll(olds.get(j));
			long seed = BellyLayout.mix(old ? e.oldSeed : e.seed, 16 + j);
			// The layout gives an arc length along the edge. Dividing by the edge radius turns it
			// into an angle.
			double angle = e.arriveAngle + about[i][0] / r;
			double beyond = about[i][1];
			BlockPos column = edge(e, angle, beyond);
			// Steps the column out by 0.7, at most 4 times, while it sits on the oil bed or has no
			// surface.
			for (int k = 0; k < 4 && (level.getBlockState(column).is(TremorBlocks.OIL_BED.get())
					|| Double.isNaN(WastelandScene.surfaceEighths(level, column.getX(), column.getZ())));
				 k++, beyond += 0.7, column = edge(e, angle, beyond)) ;
			double d = WastelandScene.drainedOuter(angle, e.phaseOfEdge) + beyond;
			ShoreCaches.Cache cache = ShoreCaches.lay(level, player, old, e.holeX + 0.5 + Math.cos(angle) * d,
					e.holeZ + 0.5 + Math.sin(angle) * d, seed, held);
			e.caches.add(cache);
			Tremor.LOGGER.info("belly ending: {} cache at {} {} with {}", old ? "old" : "own",
					String.format(Locale.ROOT, "%.1f", cache.x), String.format(Locale.ROOT, "%.1f", cache.z),
					cache.things.stream().map(t -> t.left).toList());
		}
	}

	private static void shore(Event e, ServerPlayer player, ServerLevel level) {
		if (e.pose != null && e.ticks == 5) status(player, "SHORE");
		tickShore(e, player, level);
		if (border(e, player, level)) return;
		if (Math.hypot(player.getX() - (e.holeX + 0.5), player.getZ() - (e.holeZ + 0.5)) <= LIGHT_REACH) leave(e, player);
	}

	/// Past the border the oil crawls after the player and takes her; true when it has.
	private static boolean border(Event e, ServerPlayer player, ServerLevel level) {
		double x = player.getX(), z = player.getZ();
		// Spectators and creative players are never taken.
		if (player.isSpectator() || player.isCreative() || Math.hypot(x - (e.holeX + 0.5), z - (e.holeZ + 0.5)) < BORDER)
			return false;
		if (e.crawl == null) {
			e.crawl = new WastelandScene.Crawl(x, z);
			TrialCues.stain(level, x, 64.0, z, false);
			status(player, "BORDER");
			Tremor.LOGGER.info(String.format(Locale.ROOT,
					"belly ending: past the shore's border at %.1f %.1f %.1f, the oil comes for %s (%s)",
					x, player.getY(), z, player.getGameProfile().getName(), e.run));
		}
		e.crawl.tick(level, x, z);
		boolean inOil = level.getBlockState(player.blockPosition()).is(TremorBlocks.OIL_BED.get());
		/// It takes her in the oil, or in the air over the crawl.
		if (!inOil && (player.onGround() || !e.crawl.under(x, z))) return false;
		Tremor.LOGGER.info(String.format(Locale.ROOT,
				"belly ending: the border's oil has %s %s at %.1f %.1f %.1f, %.0f blocks from the pool (%s)",
				player.getGameProfile().getName(), inOil ? "in it" : "in the air over it", x,
				player.getY(), z, Math.hypot(x - (e.holeX + 0.5), z - (e.holeZ + 0.5)), e.run));
		e.takenAtBorder = true;
		e.phase = Phase.LEAVING;
		e.ticks = 0;
		blackout(player, true, FADE_TICKS);
		status(player, "TAKEN");
		return true;
	}

	private static void leave(Event e, ServerPlayer player) {
		e.phase = Phase.LEAVING;
		e.ticks = 0;
		blackout(player, true, FADE_TICKS);
		TrialCues.intoLight(player);
		Tremor.LOGGER.info("belly ending: into the light, {} taken", e.taken.size());
		status(player, "LEAVING");
	}

	/// The stains, caches, rises and risen mobs, on the shore and while leaving.
	private static void tickShore(Event e, ServerPlayer player, ServerLevel level) {
		// Goes backwards so removing a blot does not skip the next one.
		for (int i = e.blots.size() - 1; i >= 0; i--) {
			Blot b = e.blots.get(i);
			if (e.ticks >= b.recedeAt) {
				stain(player, b.id, b.x, b.y, b.z, b.start, level.getGameTime(), STAIN_RECEDE, b.hold);
				e.blots.remove(i);
			}
		}
		if (e.phase == Phase.SHORE) ShoreCaches.tick(e.caches, level, player);
		// At most one rise per RISE_EVERY ticks, and only into a free slot.
		if (e.phase == Phase.SHORE && e.ticks >= e.nextRise && !e.waiting.isEmpty()) {
			for (int s = 0; s < SHORE_MAX; s++) if (!e.slots[s]) {
				// If the mob cannot be revived it has already left the queue, and its slot stays
				// free.
				rise(e, player, level, e.waiting.poll(), s);
				e.nextRise = e.ticks + RISE_EVERY;
				break;
			}
		}
		for (Riser r : e.risers) {
			if (r.state == 3) continue;
			r.t++;
			if (!r.mob.isAlive()) {
				r.state = 3;
				free(e, r);
				continue;
			}
			switch (r.state) {
				case 0 -> {
					/// A half rise holds part way up before going on.
					int end = r.half ? RISE_TICKS + HALF_HOLD : RISE_TICKS;
					double k = !r.half ? smooth((double) r.t / RISE_TICKS)
							: r.t < 25 ? 0.55 * smooth(r.t / 25.0)
							: r.t < 25 + HALF_HOLD ? 0.55 : 0.55 + 0.45 * smooth((r.t - 25.0 - HALF_HOLD) / 25.0);
					r.mob.setPos(r.x, r.fromY + (r.toY - r.fromY) * k, r.z);
					drip(level, r.mob, r.toY, 2);
					if (r.t >= end) {
						r.state = 4;
						r.t = 0;
					}
				}
				case 1, 4 -> {
					// The chance of a drip falls from 1 to 0 over DRIP_TICKS; at t = 40 it is one
					// half.
					if (r.t < DRIP_TICKS && level.random.nextDouble() < 1.0 - (double) r.t / DRIP_TICKS)
						drip(level, r.mob, Double.NEGATIVE_INFINITY, 1);
					if (r.state == 4) {
						wade(r, level);
					} else {
						calm(r);
					}
				}
				case 2 -> sink(e, r, level);
				default -> {
				}
			}
		}
	}

	/// Raises a kept mob out of the oil inside the edge, in a shore slot.
	private static void rise(Event e, ServerPlayer player, ServerLevel level, Belly.KeptMob kept, int slot) {
		Mob mob = Belly.revive(level, kept);
		if (mob == null) return;
		mob.setUUID(UUID.randomUUID());
		/// The wade ends out where the shore has a top.
		double r = WastelandScene.drainedOuter(e.arriveAngle, e.phaseOfEdge);
		double angle = e.arriveAngle + e.slotAt[slot] / r;
		// The wade ends 1.5 to 4.0 blocks past the edge. It steps out by 0.8, up to 7 times, until
		// the ring has a top there.
		double beyond = RISE_OUT + RISE_SPAN * BellyLayout.hash(slot, 7, e.seed);
		for (int k = 0; k < 8; k++) {
			BlockPos c = edge(e, angle, beyond + 0.8 * k);
			if (WastelandScene.ringTop(level, c.getX(), c.getZ()) != Integer.MIN_VALUE) {
				beyond += 0.8 * k;
				break;
			}
		}
		/// An oil cell inside the edge that no other mob is rising in.
		double in = RISE_IN + RISE_SPAN * BellyLayout.hash(slot, 17, e.seed);
		BlockPos cell = edge(e, angle, -in);
		for (int k = 0; k < 8; k++) {
			BlockPos c = edge(e, angle, -in - 0.8 * k);
			boolean taken = false;
			for (Riser other : e.risers) taken |= other.state < 3
					&& Math.hypot(other.x - c.getX() - 0.5, other.z - c.getZ() - 0.5) < 1.2;
			if (!taken && oil(level, c.getX(), c.getZ())) {
				cell = c;
				break;
			}
		}
		double top = surface(level, cell.getX(), cell.getZ());
		// The Riser is built before startRise, so it records the mob's own AI, gravity and
		// invulnerability flags for release and settle to give back. The mob starts with its top
		// 0.3 below the surface, and its end height sinks WADE_SINK into oil.
		Riser riser = new Riser(kept, mob, cell.getX() + 0.5, cell.getZ() + 0.5, top - mob.getBbHeight() - 0.3,
				top - (oil(level, cell.getX(), cell.getZ()) ? WADE_SINK : 0));
		riser.slot = slot;
		// Odd slots do the half rise.
		riser.half = slot % 2 == 1;
		riser.wade = edge(e, angle, beyond + WADE_OUT);
		riser.shore = edge(e, angle, SHORE_OUT + 2 * BellyLayout.hash(slot, 11, e.seed));
		/// The spot stands on the surface.
		riser.shore = new BlockPos(riser.shore.getX(), (int) Math.floor(surface(level, riser.shore.getX(), riser.shore.getZ())),
				riser.shore.getZ());
		e.slots[slot] = true;
		mob.addTag(SHADE);
		mob.setPersistenceRequired();
		// Faces away from the pool, turned by up to ±60 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-(e.holeX + 0.5 - riser.x), e.holeZ + 0.5 - riser.z))
				+ 180 + (float) (BellyLayout.hash(slot, 13, e.seed) - 0.5) * 120;
		startRise(riser, yaw);
		level.addFreshEntity(mob);
		e.risers.add(riser);
		TrialCues.rises(level, riser.x, top, riser.z);
		status(player, "RISE " + mob.getName().getString());

		Tremor.LOGGER.info("belly ending: {} rises at {} {} {}, its spot {}", mob.getName().getString(),
				cell.getX(), cell.getY(), cell.getZ(), riser.shore.toShortString());
	}

	private static void startRise(Riser r, float yaw) {
		r.mob.setInvulnerable(true);
		r.mob.setNoAi(true);
		r.mob.setNoGravity(true);
		// noPhysics and no gravity stop the mob's own movement from fighting the setPos steps of
		// the rise.
		r.mob.noPhysics = true;
		r.mob.moveTo(r.x, r.fromY, r.z, yaw, 0);
		r.mob.setYHeadRot(yaw);
		r.mob.setYBodyRot(yaw);
	}

	/// Walks the risen mob out to its wade point, following the surface a little at a step.
	private static void wade(Riser r, ServerLevel level) {
		double dx = r.wade.getX() + 0.5 - r.mob.getX(), dz = r.wade.getZ() + 0.5 - r.mob.getZ();
		double d = Math.hypot(dx, dz);
		// The mob is released once it is within one step of the wade point, so it never overshoots
		// it.
		if (d < WADE_STEP) {
			release(r);
			r.state = 1;
			return;
		}
		double x = r.mob.getX() + dx / d * WADE_STEP, z = r.mob.getZ() + dz / d * WADE_STEP;
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
		double to = surface(level, ix, iz) - (oil(level, ix, iz) ? WADE_SINK : 0);
		// Height follows the surface, but changes by at most WADE_CLIMB per tick.
		r.mob.setPos(x, r.mob.getY() + Math.max(-WADE_CLIMB, Math.min(WADE_CLIMB, to - r.mob.getY())), z);
		r.mob.setYRot(yaw);
		r.mob.setYHeadRot(yaw);
		r.mob.setYBodyRot(yaw);
	}

	/// Hands the mob back its physics and AI, kept near its spot.
	private static void release(Riser r) {
		r.mob.noPhysics = false;
		r.mob.setNoGravity(r.noGravity);
		r.mob.setNoAi(r.noAi);
		r.mob.restrictTo(r.shore, 3);
		r.mob.getNavigation().moveTo(r.shore.getX() + 0.5, r.shore.getY(), r.shore.getZ() + 0.5, 1.0);
	}

	/// Keeps a mob on the shore peaceful: no target, creepers unswell, tame pets sit.
	private static void calm(Riser r) {
		r.mob.setTarget(null);
		r.mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
		if (r.mob instanceof Creeper creeper) creeper.setSwellDir(-1);
		boolean inOil = !r.mob.level().getFluidState(r.mob.blockPosition()).isEmpty();
		/// Out of the oil, a pet sits once at its spot or after a while.
		if (r.mob instanceof TamableAnimal pet
				&& pet.isTame() && !pet.isOrderedToSit()
				&& !inOil && (r.mob.distanceToSqr(Vec3.atBottomCenterOf(r.shore)) < 2.5 || r.t > 100)) {
			pet.setOrderedToSit(true);
			pet.setInSittingPose(true);
		}
		/// In the oil it is steered straight to its spot.
		if (inOil) {
			r.mob.getNavigation().stop();
			r.mob.getMoveControl().setWantedPosition(r.shore.getX() + 0.5, r.shore.getY(), r.shore.getZ() + 0.5,
					WADE_SPEED);
		} else if (r.t % 40 == 0 && r.mob.distanceToSqr(Vec3.atBottomCenterOf(r.shore)) > 49) {
			/// Far from its spot, it walks back.
			r.mob.getNavigation().moveTo(r.shore.getX() + 0.5, r.shore.getY(), r.shore.getZ() + 0.5, 1.0);
		}
	}

	/// Takes a risen mob into the oil with the lure; true when it is taken.
	public static boolean take(ServerPlayer player, Mob mob, ItemStack lure) {
		Event e = of(player.getUUID());
		if (e == null || e.phase != Phase.SHORE) return false;
		for (Riser r : e.risers) if (r.mob == mob && (r.state == 1 || r.state == 4)) {
			ServerLevel level = (ServerLevel) mob.level();
			r.state = 2;
			r.t = 0;
			r.mob.getNavigation().stop();
			r.mob.setNoAi(true);
			/// The stain's hold grows with the mob's width.
			float hold = (float) (STAIN_START + STAIN_OUT * (mob.getBbWidth() / 2.0f + 1));
			Blot blot = new Blot(nextStain++, mob.getX(), mob.getY(), mob.getZ(), level.getGameTime(),
					e.ticks + SINK_DELAY + SINK_TICKS + STAIN_STAY, hold);
			stain(player, blot.id, blot.x, blot.y, blot.z, blot.start, -1, 0, hold);
			e.blots.add(blot);
			r.sinkFrom = mob.getY();
			// Sinks by the mob's height and 0.4 more, so it goes fully under.
			r.sinkTo = mob.getY() - mob.getBbHeight() - 0.4;
			e.taken.add(r.kept);
			BellyLureItem.spend(lure);
			TrialCues.swallows(level, mob.getX(), mob.getY(), mob.getZ());
			Tremor.LOGGER.info("belly ending: taken {}", mob.getName().getString());
			return true;
		}
		return false;
	}

	private static void sink(Event e, Riser r, ServerLevel level) {
		if (r.t < SINK_DELAY) return;
		if (r.t == SINK_DELAY) {
			r.mob.noPhysics = true;
			r.mob.setNoGravity(true);
		}
		double k = smooth((r.t - SINK_DELAY) / (double) SINK_TICKS);
		r.mob.setPos(r.mob.getX(), r.sinkFrom + (r.sinkTo - r.sinkFrom) * k, r.mob.getZ());
		drip(level, r.mob, r.sinkFrom - 0.2, 1);
		if (r.t >= SINK_DELAY + SINK_TICKS) {
			r.mob.discard();
			r.state = 3;
			free(e, r);
		}
	}

	private static void free(Event e, Riser r) {
		if (r.slot < 0) return;
		e.slots[r.slot] = false;
		// A freed slot delays the next rise by at least RISE_EVERY / 2 = 11 ticks.
		e.nextRise = Math.max(e.nextRise, e.ticks + RISE_EVERY / 2);
	}

	/// Oil specks in the mob's box, above `surface`.
	private static void drip(ServerLevel level, Mob mob, double surface, int count) {
		double lo = Math.max(mob.getY(), surface), hi = mob.getY() + mob.getBbHeight();
		if (hi <= lo) return;
		OilPatch.specks(level, mob.getX(), (lo + hi) / 2, mob.getZ(), count,
				mob.getBbWidth() * 0.4, (hi - lo) / 3);
	}

	/**
	 * This is smoothstep on a value clamped to 0..1; for example 0.25 gives 0.15625 and 0.5 gives
	 * 0.5.
	 */
	private static double smooth(double v) {
		v = Math.max(0, Math.min(1, v));
		return v * v * (3 - 2 * v);
	}

	// Home

	private static void goHome(Event e, ServerPlayer player, ServerLevel wasteland) {
		PacketDistributor.sendToPlayer(player, TremorBellyPayload.INACTIVE);
		endShore(e, player, wasteland);
		ServerLevel home = player.server.getLevel(e.m.fromLevel);
		if (home == null) home = player.server.overworld();
		Vec3 from = WorldLairs.home(player, home, e.m.fromPos);
		/// The block under her return point.
		BlockPos under = BlockPos.containing(from).below();
		double x = from.x, y = from.y, z = from.z;
		float yaw = e.m.fromYaw;
		/// A lair's shore replaces the oil column.
		double[] shore = Lairs.shore(home, player.getUUID());
		if (shore != null) {
			e.m.up = e.m.lair = true;
			x = shore[0];
			y = shore[1];
			z = shore[2];
			yaw = (float) shore[3];
			e.m.homeY = y;
		} else {
			e.m.pool = new OilPatch(home, under, 0, 0, 1);
			e.m.centre = e.m.pool.at(under.getX(), under.getZ());
			if (e.m.centre == null) {
				/// No column: she is up at once.
				e.m.up = true;
				e.m.homeY = from.y;
			} else {
				int depth = e.m.pool.deepen(e.m.centre, HOME_DEPTH);
				x = e.m.centre.top.getX() + 0.5;
				z = e.m.centre.top.getZ() + 0.5;
				// For example, with top at y 70 and a depth of 3 she starts at 68.05, is lifted
				// toward 71.04, and stands at 71.
				y = e.m.centre.top.getY() - depth + 1 + 0.05;
				e.m.target = e.m.centre.top.getY() + 1.04;
				e.m.homeY = e.m.centre.top.getY() + 1;
			}
		}
		e.m.homeX = x;
		e.m.homeZ = z;
		moving = true;
		try {
			player.teleportTo(home, x, y, z, Set.of(), yaw, 0);
		} finally {
			moving = false;
		}
		player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
		player.setAirSupply(player.getMaxAirSupply());
		e.phase = Phase.HOME;
		e.ticks = 0;
		Tremor.LOGGER.info("belly ending: home, {}, {} to come",
				e.m.lair ? String.format(Locale.ROOT, "on the lair's shore at %.1f %.1f %.1f", x, y, z)
						: e.m.centre != null ? "a column of oil" : "no column", e.taken.size());
		status(player, "HOME");
	}

	private static void home(Event e, ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		if (e.ticks == 2) blackout(player, false, LIFT_AT);
		/// The stain where she came up, kept until the recede.
		if (e.ticks == STAIN_AT && !e.m.lair) {
			e.m.homeStain = nextStain++;
			e.m.homeStart = level.getGameTime();
			stain(player, e.m.homeStain, e.m.homeX, e.m.homeY, e.m.homeZ, e.m.homeStart, -1, 0, 0);
			TrialCues.stain(level, e.m.homeX, e.m.homeY, e.m.homeZ, false);
		}
		if (e.ticks == 30 && !e.m.up)
			PacketDistributor.sendToPlayer(player, new TremorBellyPayload(2, 0, e.m.target, 0, 0));
		// She counts as clear within 0.005 of the block above the column's top.
		boolean clear = e.m.centre != null && player.getY() >= e.m.centre.top.getY() + 1 - 0.005;
		// After LIFT_AT + LIFT_TIMEOUT = 230 ticks she is up regardless. The column is restored
		// here only if she came clear.
		if (!e.m.up && e.ticks > LIFT_AT && (clear || e.ticks > LIFT_AT + LIFT_TIMEOUT)) {
			e.m.up = true;
			e.m.upAt = e.ticks;
			/// Out of the column: it is restored.
			if (clear) e.m.pool.restoreNow();
			PacketDistributor.sendToPlayer(player, TremorBellyPayload.INACTIVE);
			status(player, "UP");
		}
		// The first mob comes HOME_FIRST ticks after the later of her rise and tick 60, then one
		// every HOME_EVERY. With upAt 45 that is ticks 75, 100 and 125.
		if (e.m.up && e.m.nextHome < e.taken.size() && e.ticks >= Math.max(e.m.upAt, 60)
				+ HOME_FIRST + e.m.nextHome * HOME_EVERY) {
			surface(e, player, level, e.taken.get(e.m.nextHome++));
		}
		for (Riser r : e.risers) {
			if (r.state != 0) continue;
			r.t++;
			r.mob.setPos(r.x, r.fromY + (r.toY - r.fromY) * smooth((double) r.t / HOME_RISE), r.z);
			drip(level, r.mob, r.toY, 2);
			if (r.t >= HOME_RISE) {
				settle(r);
				e.m.lastRiseEnd = e.ticks;
			}
		}
		boolean allUp = e.m.up && e.m.nextHome >= e.taken.size() && e.risers.stream().allMatch(r -> r.state != 0);
		// On a lair there is no stain, so the ending closes HOME_HOLD ticks after the last rise,
		// and never before tick 120.
		if (e.m.lair && allUp && e.ticks >= Math.max(80, e.m.lastRiseEnd) + HOME_HOLD) {
			Tremor.LOGGER.info("belly ending: done, on the lair's shore");
			status(player, "DONE");
			end(e, player.server, false);
			return;
		}
		if (allUp && e.m.homeRecede < 0 && e.m.homeStain >= 0 && e.ticks >= Math.max(Math.max(e.m.upAt, 80),
				e.m.lastRiseEnd) + HOME_HOLD) {
			e.m.homeRecede = level.getGameTime();
			stain(player, e.m.homeStain, e.m.homeX, e.m.homeY, e.m.homeZ, e.m.homeStart, e.m.homeRecede, HOME_RECEDE, 0);
			TrialCues.stain(level, e.m.homeX, e.m.homeY, e.m.homeZ, true);
			status(player, "RECEDE");
		}
		// The ending closes HOME_RECEDE game ticks after the recede starts.
		if (e.m.homeRecede >= 0 && level.getGameTime() >= e.m.homeRecede + HOME_RECEDE) {
			Tremor.LOGGER.info("belly ending: done, the ground whole");
			status(player, "DONE");
			end(e, player.server, false);
		}
	}

	private static void stain(
			ServerPlayer player,
			int id,
			double x,
			double y,
			double z,
			long start,
			long recede,
			int recedeTicks,
			float hold) {
		PacketDistributor.sendToPlayer(player,
				new TremorBellyStainPayload(id, x, y, z, start, recede, recedeTicks, hold));
	}

	private static void surface(Event e, ServerPlayer player, ServerLevel home, Belly.KeptMob kept) {
		Mob mob = Belly.revive(home, kept);
		if (mob == null) {
			Tremor.LOGGER.warn("belly ending: cannot make {} again", kept.type());
			return;
		}
		// The kept mob is forgotten only once it has been revived.
		Belly.forget(player.server, kept);
		/// A spot in front of the player, the one with the most room of a few tries.
		double facing = Math.toRadians(player.getYRot() + 90);
		double x = e.m.homeX, z = e.m.homeZ, top = e.m.homeY, bestRoom = -1;
		// Of 24 random spots 1.9 to 2.8 blocks out, within ±35 degrees of her facing, the one
		// farthest from her and from the other risers is taken. If none has dry ground, the mob
		// rises where she stands.
		for (int k = 0; k < 24; k++) {
			double a = facing + (home.random.nextDouble() - 0.5) * 2 * HOME_SPREAD;
			double d = HOME_RIM_IN + (HOME_RIM_OUT - HOME_RIM_IN) * home.random.nextDouble();
			double cx = Math.floor(e.m.homeX + Math.cos(a) * d) + 0.5, cz = Math.floor(e.m.homeZ + Math.sin(a) * d) + 0.5;
			double ground = ground(home, (int) Math.floor(cx), (int) Math.floor(e.m.homeY), (int) Math.floor(cz));
			if (Double.isNaN(ground) || !home.getFluidState(BlockPos.containing(cx, ground, cz)).isEmpty()) continue;
			double room = Math.hypot(cx - player.getX(), cz - player.getZ());
			for (Riser r : e.risers) room = Math.min(room, Math.hypot(cx - r.x, cz - r.z));
			if (room > bestRoom) {
				bestRoom = room;
				x = cx;
				z = cz;
				top = ground;
			}
		}
		Riser r = new Riser(kept, mob, x, z, top - mob.getBbHeight() - 0.3, top);
		startRise(r, home.random.nextFloat() * 360);
		home.addFreshEntity(mob);
		e.risers.add(r);
		TrialCues.rises(home, x, top, z);
	}

	/// The top of the first full block down from a little above y, or NaN when it has no room above it or none is found.
	private static double ground(ServerLevel level, int x, int y, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Looks from two above y down to three below it for a full block, and rejects it when the
		// block above is also full.
		for (int at = y + 2; at >= y - 3; at--) if (level.getBlockState(pos.set(x, at, z))
				.isCollisionShapeFullBlock(level, pos))
			return level.getBlockState(pos.set(x, at + 1, z)).isCollisionShapeFullBlock(level, pos)
					? Double.NaN : at + 1;
		return Double.NaN;
	}

	private static void settle(Riser r) {
		r.mob.setPos(r.x, r.toY, r.z);
		r.mob.noPhysics = false;
		r.mob.setNoGravity(r.noGravity);
		r.mob.setNoAi(r.noAi);
		r.mob.setInvulnerable(r.invulnerable);
		// Settled mobs count as about (state 1), which also ends their rise at home.
		r.state = 1;
	}

	/// Clears the shore: the shaft, the risen mobs, the stains, the crawl, the caches and her lures.
	private static void endShore(Event e, ServerPlayer player, ServerLevel level) {
		if (e.far != null && e.far.box() != null) Slides.drop(level, e.far.box()::isInside);
		for (Riser r : e.risers) if (r.state != 3) r.mob.discard();
		e.risers.clear();
		if (player != null) for (Blot b : e.blots) stain(player, b.id, b.x, b.y, b.z, b.start, 0, 0, b.hold);
		e.blots.clear();
		if (e.crawl != null) e.crawl.restore(level);
		ShoreCaches.clear(e.caches, player);
		if (player != null) player.getInventory().clearOrCountMatchingItems(
				s -> s.is(TremorItems.BELLY_LURE.get()), -1, player.inventoryMenu.getCraftSlots());
	}

	private static void end(Event e, MinecraftServer server, boolean bringHome) {
		// Ending twice does nothing, since the second remove finds nothing; death followed by a
		// dimension change, for example, calls this twice.
		if (e == null || events.remove(e.run.id) == null) return;
		ServerPlayer player = server.getPlayerList().getPlayer(e.m.player);
		ServerLevel wasteland = server.getLevel(Wasteland.KEY);
		if (wasteland != null)
			wasteland.getChunkSource().removeRegionTicket(SHORE_TICKET, e.shoreChunk(), SHORE_CHUNKS, e.shoreChunk());
		if (e.phase != Phase.HOME && wasteland != null) {
			endShore(e, player, wasteland);
			if (bringHome && player != null && Wasteland.is(player.level())) {
				ServerLevel home = server.getLevel(e.m.fromLevel);
				home = home != null ? home : server.overworld();
				Vec3 to = WorldLairs.home(player, home, e.m.fromPos);
				moving = true;
				try {
					player.teleportTo(home, to.x, to.y, to.z, Set.of(), e.m.fromYaw, e.m.fromPitch);
				} finally {
					moving = false;
				}
			}
		} else if (e.phase == Phase.HOME) {
			/// Cut short at home: the rising mobs settle, the column is restored and the stain recedes.
			for (Riser r : e.risers) if (r.state == 0) settle(r);
			// Fills the column before restoring the pool.
			if (e.m.centre != null) e.m.pool.fill(e.m.centre);
			if (e.m.pool != null) e.m.pool.restoreNow();
			if (player != null && e.m.homeStain >= 0 && e.m.homeRecede < 0)
				stain(player, e.m.homeStain, e.m.homeX, e.m.homeY, e.m.homeZ, e.m.homeStart,
						player.level().getGameTime(), HOME_RECEDE, 0);
		}
		if (player != null) PacketDistributor.sendToPlayer(player, TremorBellyPayload.INACTIVE);
	}

	/// Logging out mid-ending ends it and brings the player home.
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
		Event e = of(logout.getEntity().getUUID());
		if (e != null) end(e, logout.getEntity().getServer(), true);
	}

	public static void onLivingDeath(LivingDeathEvent death) {
		Event e = of(death.getEntity().getUUID());
		if (e != null && death.getEntity() instanceof ServerPlayer player) {
			end(e, player.server, false);
			blackout(player, false, 0);
		}
	}

	/// Whether the player is in an ending; on the shore she leaves it.
	public static boolean taken(ServerPlayer player) {
		Event e = of(player.getUUID());
		if (e == null) return false;
		// Returns true in every phase, not only on the shore.
		if (e.phase == Phase.SHORE) leave(e, player);
		return true;
	}

	/// Any dimension change not made by this class ends the ending.
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent change) {
		Event e = of(change.getEntity().getUUID());
		if (!moving && e != null && change.getEntity() instanceof ServerPlayer player) {
			end(e, player.server, false);
			blackout(player, false, 0);
		}
	}

	public static void onServerStopping(ServerStoppingEvent stopping) {
		for (Event e : List.copyOf(events.values())) end(e, stopping.getServer(), true);
	}

	public static void onEntityInteract(PlayerInteractEvent.EntityInteract use) {
		ItemStack held = use.getItemStack();
		if (!held.is(TremorItems.BELLY_LURE.get()) || !(use.getTarget() instanceof Mob mob)
				|| !Wasteland.is(use.getLevel())) return;
		if (use.getEntity() instanceof ServerPlayer p) take(p, mob, held);
		// Any lure use on a mob in the Wasteland is cancelled, whether or not the take succeeds.
		use.setCanceled(true);
		use.setCancellationResult(InteractionResult.SUCCESS);
	}

	public static void onEntityJoin(EntityJoinLevelEvent join) {
		/// The shore's mobs are never loaded back from disk.
		if (join.loadedFromDisk() && join.getEntity().getTags().contains(SHADE)) join.setCanceled(true);
	}

	/// The debug status bar.
	private static void status(ServerPlayer player, String phase) {
		ScriptStatus.bar(player, "belly: " + phase);
	}

	private static void blackout(ServerPlayer player, boolean dark, int fadeTicks) {
		PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, fadeTicks));
	}
}
