package tremor.lair;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.awakening.Craters;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.config.LairConfig;
import tremor.config.TremorConfig;
import tremor.core.lair.LairMounds;
import tremor.core.lair.LairPool;
import tremor.core.lair.LairRules;
import tremor.core.lair.LairStain;
import tremor.core.math.SeedMix;
import tremor.depth.Depth;
import tremor.depth.TrialRules;
import tremor.entity.Belly;
import tremor.entity.PerchBuild;
import tremor.entity.Ritual;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.fluid.TremorFluids;
import tremor.network.TremorLairPayload;
import tremor.sound.TrialCues;
import tremor.wasteland.Swallowing;
import tremor.wasteland.Wasteland;
import tremor.world.TremorTags;

/**
 * Drives the lairs in the world: the pools a taken player leaves behind, their growth in
 * stages, their craters, oil and tremors, and their ending.
 */
public final class Lairs {
	/** How near a player must be for a lair to be sent to them. */
	static final double TRACK = 192.0;
	/** How far past its radius a lair still holds a tremor. */
	static final double HOLD_MORE = 28.0;
	/** Ticks a player may be gripped before being let go. */
	static final int SINK_MOST = 100;
	/** Ticks before a let-go player may be gripped again. */
	static final int SINK_AGAIN = 100;
	/** The least distance from the centre a small tremor rises at. */
	static final double RISE_LEAST = 7.0;
	/** How far a scattered tremor is sent away. */
	static final double SCATTER = 48.0;
	static final int WITHER_TRIES = 48;
	static final int HEAP_RETRY_TICKS = 20;
	static final int HEAP_RETRIES = 12;
	static final float HEAP_SCALE = 1.004F;
	static final int HEAP_HOLD = 10;
	static final int MEND_EVERY = 4;
	static final int MEND_PER_TURN = 3;
	static final float SWALLOW_DEPTH = 1.15F;
	static final int SWALLOW_TICKS = 16;
	static final int SWALLOW_TICKS_MORE = 10;
	private static final int FLAGS = 18;

	/** Players in a lair's grip: the lair's id and the ticks held. */
	private static final Map<UUID, int[]> SINKING = new HashMap<>();
	/** The earliest tick a player may be gripped again. */
	private static final Map<UUID, Long> NOT_BEFORE = new HashMap<>();
	/** Players who came back out of a lair's trial: the lair's id and the ticks spent out of its oil. */
	private static final Map<UUID, int[]> CAME_BACK = new HashMap<>();
	private static final int OUT_TICKS = 20;
	/** The blocks a lair's heaps have set, for it to take back. */
	private static final Map<LairData.Lair, Set<BlockPos>> HEAPED = new WeakHashMap<>();

	private Lairs() {
	}

	// ---- wiring ----

	public static void register(IEventBus game) {
		game.addListener(Lairs::onServerTick);
		game.addListener(Lairs::onLoggedOut);
		game.addListener(Lairs::onRespawn);
		game.addListener(Lairs::onChangedDimension);
		game.addListener(Lairs::onJoin);
		game.addListener(Lairs::onPlace);
		game.addListener(Lairs::onServerStopped);
	}

	// ---- where a lair comes from: the player ----

	/**
	 * A player is taken into the trial. A whole taking in the overworld joins the lair it
	 * happened in, or makes a new pool there.
	 */
	public static void taken(ServerPlayer player, boolean whole) {
		ServerLevel level = player.serverLevel();
		// Only a whole taking outside the trial's own levels makes or joins a lair.
		if (!whole || Wasteland.is(level) || Depth.is(level) || WorldLairs.taking(player)) {
			return;
		}
		LairData data = LairData.get(level);
		long now = level.getGameTime();
		LairData.Lair lair = at(data, player.getX(), player.getZ(), now);
		if (lair == null) {
			lair = make(level, data, player.position(), now, level.random.nextLong());
		}
		lair.runners.add(player.getUUID());
		lair.takenAt = now;
		lair.won = false;
		lair.homeTicks = 0;
		// Bumping the version makes `sync` send the lair to nearby players again.
		lair.version++;
		data.setDirty();
		Tremor.LOGGER.info("Lair #{}: {} is taken at {} {} {} (stage {})", lair.id,
				player.getGameProfile().getName(), (int) lair.x, (int) lair.y, (int) lair.z, lair.stage);
		status(level, "lair: TAKEN");
	}

	/**
	 * The trial is over. If it was won, every lair the player ran is theirs to win; failing
	 * that, an unrun lair at their home position is.
	 */
	public static void trialOver(ServerPlayer player, boolean won, ResourceKey<Level> homeLevel, Vec3 home) {
		WorldLairs.trialOver(player, won);
		if (!won) {
			return;
		}
		boolean through = false;
		for (ServerLevel level : player.server.getAllLevels()) {
			LairData data = LairData.get(level);
			for (LairData.Lair lair : data.lairs()) {
				if (lair.runners.contains(player.getUUID()) && !lair.ending) {
					won(data, lair, player);
					through = true;
				}
			}
		}
		ServerLevel level = player.server.getLevel(homeLevel);
		// An unrun lair at home is won only when the player ran no lair.
		if (!through && level != null) {
			LairData data = LairData.get(level);
			LairData.Lair lair = at(data, home.x, home.z, level.getGameTime());
			if (lair != null && lair.runners.isEmpty()) {
				lair.runners.add(player.getUUID());
				won(data, lair, player);
			}
		}
	}

	/**
	 * A dry spot just outside a won lair's oil for the winner to come back at, as
	 * {x, y, z, yaw} facing the centre, or {@code null}.
	 */
	public static double[] shore(ServerLevel level, UUID player) {
		for (LairData.Lair lair : LairData.get(level).lairs()) {
			// The first lair with a spot found gives the answer. A lair without oil gives none.
			if (!lair.won || !lair.runners.contains(player) || lair.oil.isEmpty()) {
				continue;
			}
			int over = Integer.MIN_VALUE;
			// The oil's highest block sets the height where the search for ground starts, 2 above
			// it.
			for (long p : lair.oil.keySet()) {
				over = Math.max(over, BlockPos.getY(p));
			}
			double reach = LairRules.core(lair.craterRadius);
			double start = level.random.nextDouble() * 2 * Math.PI;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// Rings go from half a block to 6 blocks past the oil's reach, each with 24 points 15
			// degrees apart, starting at a random angle.
			for (double d = reach + 0.5; d <= reach + 6; d += 0.5) {
				for (int k = 0; k < 24; k++) {
					double a = start + k * Math.PI / 12;
					int x = (int) Math.floor(lair.x + Math.cos(a) * d);
					int z = (int) Math.floor(lair.z + Math.sin(a) * d);
					int g = ground(level, x, over + 2, z, 6);
					if (g == Integer.MIN_VALUE || lair.oil.containsKey(BlockPos.asLong(x, g, z))
							|| lair.oil.containsKey(BlockPos.asLong(x, g + 1, z)) || whole(level, pos.set(x, g + 2, z))
							|| !level.getFluidState(pos.set(x, g + 1, z)).isEmpty()) {
						continue;
					}
					// The yaw follows the game's convention, `atan2(-dx, dz)`, pointed from the
					// block's middle toward the centre.
					double yaw = Math.toDegrees(Math.atan2(-(lair.x - x - 0.5), lair.z - z - 0.5));
					return new double[] {x + 0.5, g + 1, z + 0.5, yaw};
				}
			}
		}
		return null;
	}

	/** Marks a lair won by one player; it ends once they are home. */
	private static void won(LairData data, LairData.Lair lair, ServerPlayer player) {
		lair.runners.retainAll(Set.of(player.getUUID()));
		lair.won = true;
		lair.homeTicks = 0;
		data.setDirty();
		Tremor.LOGGER.info("Lair #{}: {} has won; it draws back once they are home", lair.id,
				player.getGameProfile().getName());
	}

	/** The nearest living, unwon lair a point is in, if any. */
	private static LairData.Lair at(LairData data, double x, double z, long now) {
		LairData.Lair lair = null;
		for (LairData.Lair l : data.lairs()) {
			if (l.ending || l.won || !LairRules.at(l.distance(x, z), l.radius(now))) {
				continue;
			}
			if (lair == null || l.distance(x, z) < lair.distance(x, z)) {
				lair = l;
			}
		}
		return lair;
	}

	/** Whether a tremor may rise at a place: not while it is cleansed. */
	public static boolean mayRise(ServerLevel level, double x, double z) {
		double distance = TremorConfig.COMMON.lair.cleansedDistance.get();
		long now = level.getGameTime();
		for (LairData.Cleansed c : LairData.get(level).cleansed()) {
			if (LairRules.cleansed(x, z, c.x(), c.z(), distance, now, c.until())) {
				return false;
			}
		}
		return true;
	}

	// ---- the crawler asks ----

	/**
	 * Where a tremor of a mass is drawn to by the nearest drawing lair, as
	 * {x, y, z, inner, outer}, or {@code null}.
	 */
	public static double[] home(ServerLevel level, tremor.core.math.Vec3 from, int mass) {
		LairConfig config = TremorConfig.COMMON.lair;
		long now = level.getGameTime();
		LairData.Lair nearest = null;
		for (LairData.Lair lair : LairData.get(level).lairs()) {
			if (draws(lair, config) && lair.distance(from.x(), from.z()) <= config.drawDistance.get()
					&& (nearest == null
							|| lair.distance(from.x(), from.z()) < nearest.distance(from.x(), from.z()))) {
				nearest = lair;
			}
		}
		if (nearest == null) {
			return null;
		}
		double radius = nearest.radius(now);
		// A big-mass setting below 2 turns the big one off here, as it does in `tremors`.
		boolean big = config.bigMass.get() >= 2 && mass >= config.bigMass.get();
		// A big tremor is drawn to the crater floor, within half the crater's radius and at least
		// 4 blocks. A small one is drawn to a ring from 0.45 of the radius to 8 blocks past it.
		return big
				? new double[] {nearest.x, nearest.y - nearest.craterDepth, nearest.z, 0, Math.max(4,
						0.5 * nearest.craterRadius)}
				: new double[] {nearest.x, nearest.y, nearest.z, 0.45 * radius, radius + 8};
	}

	/** Whether one drawing lair holds both points. */
	public static boolean gathered(ServerLevel level, double ax, double az, double bx, double bz) {
		long now = level.getGameTime();
		for (LairData.Lair lair : LairData.get(level).lairs()) {
			if (draws(lair, TremorConfig.COMMON.lair) && holds(lair, ax, az, now)
					&& holds(lair, bx, bz, now)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a tremor is held by a drawing lair at a stage with the big one. */
	public static boolean keepsWhole(ServerLevel level, TremorEntity entity) {
		LairConfig config = TremorConfig.COMMON.lair;
		tremor.core.math.Vec3 at = entity.crawler().position();
		long now = level.getGameTime();
		for (LairData.Lair lair : LairData.get(level).lairs()) {
			if (draws(lair, config) && LairRules.big(lair.stage, config.stages.get())
					&& holds(lair, at.x(), at.z(), now)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a lair draws tremors: living, unwon, and at a stage that has some. */
	private static boolean draws(LairData.Lair lair, LairConfig config) {
		return !lair.ending && !lair.won
				&& LairRules.tremors(lair.stage, config.stages.get(), config.tremors.get()) > 0;
	}

	/** Whether a point is in a lair's reach: its radius, plus the hold margin. */
	private static boolean holds(LairData.Lair lair, double x, double z, long now) {
		// For example, a radius of 20 holds tremors out to 48 blocks from the centre.
		return lair.distance(x, z) <= lair.radius(now) + HOLD_MORE;
	}

	// ---- the tick ----

	private static void onServerTick(ServerTickEvent.Post event) {
		// Columns of every level are stepped here, once per server tick, before any level's lairs
		// tick. The caving index and the count are cleared only once every column has finished.
		COLUMNS.removeIf(Lairs::step);
		if (COLUMNS.isEmpty()) {
			CAVING.clear();
			caved = 0;
		}
		sink();
		for (ServerLevel level : event.getServer().getAllLevels()) {
			LairData data = LairData.get(level);
			// A level whose tick rate is frozen or stepping is skipped.
			if (level.tickRateManager().runsNormally()
					&& (!data.lairs().isEmpty() || !data.cleansed().isEmpty())) {
				tick(level, data);
			}
		}
	}

	private static void tick(ServerLevel level, LairData data) {
		long now = level.getGameTime();
		LairConfig config = TremorConfig.COMMON.lair;
		// The list is copied, because ending and removing a lair change it during the loop.
		for (LairData.Lair lair : List.copyOf(data.lairs())) {
			if (lair.ending) {
				if (now >= lair.t1) {
					remove(level, data, lair);
				}
				continue;
			}
			// Items are swallowed every 5 ticks, by pools too.
			if (now % 5 == 2) {
				swallowThings(level, lair);
			}
			if (!lair.runners.isEmpty()) {
				run(level, data, lair, now);
			}
			// `run` may win or end the lair, so its state is checked again after it.
			if (lair.stage < 1 || lair.won || lair.ending) {
				continue;
			}
			grow(level, data, lair, now, config);
			if (now % 10 == 0) {
				core(level, data, lair);
				wither(level, lair, now);
			}
			if (now % MEND_EVERY == 0) {
				mend(level, data, lair);
			}
			sinking(level, lair, now);
			// Each lair checks its tremors once a second, spread over the ticks by its id.
			if (now % 20 == Math.floorMod(lair.id, 20)) {
				tremors(level, data, lair, now, config);
			}
		}
		if (now % 20 == 0) {
			cleanse(level, data, now, config);
		}
		sync(level, data);
	}

	// ---- what the lair does: its trial ends ----

	/**
	 * Follows the lair's runners: a won lair ends once its winner is home, and a lair whose
	 * runners are all gone meets the fate of a death in the trial.
	 */
	private static void run(ServerLevel level, LairData data, LairData.Lair lair, long now) {
		if (lair.won) {
			// The winner must stand off the oil at home before it may draw back.
			ServerPlayer player = level.getServer().getPlayerList()
					.getPlayer(lair.runners.iterator().next());
			// `won` keeps only the winner in the runners, and `run` is reached only while there
			// are runners, so `next()` has exactly one to return.
			boolean home = player != null && player.isAlive() && player.level() == level
					&& !lair.oil.containsKey(BlockPos.containing(player.getX(), player.getY() + 0.1,
							player.getZ()).asLong());
			// The winner must stand off the oil in this level for 160 ticks in a row (8 seconds).
			// A winner who is offline ends the lair at once.
			lair.homeTicks = home ? lair.homeTicks + 1 : 0;
			if (player == null || lair.homeTicks >= LairRules.HOME_TICKS) {
				end(level, data, lair, true);
			}
			return;
		}
		for (UUID runner : List.copyOf(lair.runners)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(runner);
			boolean inTrial = player != null && (Wasteland.is(player.level()) || Depth.is(player.level()));
			if (LairRules.over(player != null, inTrial, now - lair.takenAt)) {
				if (player != null) {
					// A runner who came back is marked, so this lair's oil does not grip them
					// again right away.
					CAME_BACK.put(runner, new int[] {lair.id, 0});
				}
				lair.runners.remove(runner);
				lair.version++;
				data.setDirty();
			}
		}
		if (!lair.runners.isEmpty()) {
			return;
		}
		// A lair past the pool stage only logs the loss and keeps on. Only a pool meets a fate.
		if (lair.stage >= 1) {
			Tremor.LOGGER.info("Lair #{}: the one who went in through it did not come out", lair.id);
			return;
		}
		LairConfig config = TremorConfig.COMMON.lair;
		LairRules.Fate fate = LairRules.death(config.enabled.get(), count(level.getServer()),
				config.maxLairs.get(), config.pastLimit.get());
		Tremor.LOGGER.info("Lair #{}: its player died in the trial: {}", lair.id, fate);
		if (fate == LairRules.Fate.GONE) {
			end(level, data, lair, false);
		} else {
			if (fate == LairRules.Fate.LAIR_FOR_OLDEST) {
				// The oldest lair is ended while this pool is still at stage 0, so it can never be
				// the one ended.
				endOldest(level.getServer());
			}
			becomeLair(level, data, lair, now, stageTicks(config));
		}
	}

	/** One stage's length, in ticks. */
	private static long stageTicks(LairConfig config) {
		// 1200 ticks are one minute, so 2.5 minutes gives 3000. The floor of 1 keeps a zero
		// setting from making a stage length of zero.
		return Math.max(1, Math.round(config.stageMinutes.get() * 1200.0));
	}

	/** How many living lairs there are, pools not counted. */
	private static int count(MinecraftServer server) {
		int n = 0;
		for (ServerLevel level : server.getAllLevels()) {
			for (LairData.Lair lair : LairData.get(level).lairs()) {
				n += lair.stage >= 1 && !lair.ending ? 1 : 0;
			}
		}
		return n;
	}

	/** Ends the oldest living lair nobody is running. */
	private static void endOldest(MinecraftServer server) {
		ServerLevel where = null;
		LairData.Lair oldest = null;
		for (ServerLevel level : server.getAllLevels()) {
			for (LairData.Lair lair : LairData.get(level).lairs()) {
				if (lair.stage >= 1 && !lair.ending && lair.runners.isEmpty()
						&& (oldest == null || lair.born < oldest.born)) {
					oldest = lair;
					where = level;
				}
			}
		}
		if (oldest != null) {
			end(where, LairData.get(where), oldest, false);
		}
	}

	/** A pool becomes a lair at stage 1. */
	private static void becomeLair(ServerLevel level, LairData data, LairData.Lair lair, long now, long spreadTicks) {
		LairConfig config = TremorConfig.COMMON.lair;
		lair.stage = 1;
		lair.stageSince = now;
		lair.spread(now, LairRules.radius(1, config.stages.get(), config.stainRadius.get()), spreadTicks);
		heap(level, lair, 4, 1, LairRules.heave(config.moundHeight.get()));
		data.setDirty();
		TrialCues.lairGrows(level, lair.x, lair.y, lair.z, 1);
		status(level, "lair: STAGE 1");
	}

	/** The timed stages and the crater digs that follow them. */
	private static void grow(ServerLevel level, LairData data, LairData.Lair lair, long now, LairConfig config) {
		int stages = config.stages.get();
		long ticks = stageTicks(config);
		// At most one stage is gained per tick.
		if (config.enabled.get() && lair.stage < stages && now >= lair.stageSince + ticks) {
			stage(level, data, lair, now, lair.stage + 1, ticks);
		}
		int radius = LairRules.craterRadius(lair.stage, stages, config.craterRadius.get());
		// A wider crater first takes back the heaps in its way, and digs once they have sunk.
		if (config.crater.get() && !lair.digging && now >= lair.digAfter && lair.crater < lair.stage
				&& radius > lair.craterRadius) {
			// Heaps taken back here leave the heaped set. On a later tick this call finds nothing
			// in the way, returns 0, and the dig goes ahead.
			int sinking = unheap(level, lair, radius, now);
			if (sinking > 0) {
				lair.digAfter = now + sinking;
			} else {
				dig(level, data, lair, radius, LairRules.craterDepth(lair.stage, stages,
						config.craterDepth.get()), lair.stage);
			}
		}
	}

	/** Moves a lair to a stage and spreads its stain to match. */
	private static void stage(ServerLevel level, LairData data, LairData.Lair lair, long now, int stage,
			long spreadTicks) {
		LairConfig config = TremorConfig.COMMON.lair;
		lair.stage = stage;
		lair.stageSince = now;
		lair.spread(now, LairRules.radius(stage, config.stages.get(), config.stainRadius.get()), spreadTicks);
		data.setDirty();
		TrialCues.lairGrows(level, lair.x, lair.y, lair.z, stage);
		Tremor.LOGGER.info("Lair #{}: stage {} of {}", lair.id, stage, config.stages.get());
		status(level, "lair: STAGE " + stage);
	}

	/** Digs the crater for a stage. */
	private static void dig(ServerLevel level, LairData data, LairData.Lair lair, int radius, int depth, int stage) {
		// The oil is put back before the ground is dug away. Because oil and want are emptied,
		// `core` lays the oil again at the new crater's reach once the dig is done.
		uncore(level, data, lair);
		lair.digging = true;
		lair.version++;
		BlockPos top = BlockPos.containing(lair.x, lair.y, lair.z);
		Craters.dig(level, top, "lair #" + lair.id, radius, depth,
				() -> data.lairs().contains(lair) && !lair.ending && !lair.won,
				crater -> {
			lair.digging = false;
			if (crater.bottom() == null) {
				// 600 ticks is 30 seconds.
				lair.digAfter = level.getGameTime() + 600; // it failed: try again later
			} else {
				lair.crater = stage;
				lair.craterRadius = radius;
				lair.craterDepth = depth;
				// The dug earth heaps up in mounds round the crater.
				heap(level, lair, radius, stage, LairRules.mounds(stage, TremorConfig.COMMON.lair.stages.get(),
						TremorConfig.COMMON.lair.moundHeight.get()));
			}
			lair.version++;
			data.setDirty();
			status(level, "lair: DUG " + stage);
			},
				(pos, state) -> cave(level, lair, pos, state));
	}

	/**
	 * Shows one block the dig removes falling into the crater. Blocks removed from the
	 * same column join one falling column.
	 */
	private static void cave(ServerLevel level, LairData.Lair lair, BlockPos pos, BlockState state) {
		// At most 1200 falling displays are shown at once. The count drops again only when a
		// carved column finishes, and it is reset once no columns are left.
		if (caved >= CAVED_MOST || state.isAir() || !state.getFluidState().isEmpty()) {
			return;
		}
		long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
		long now = level.getGameTime();
		long seed = lair.seed + lair.version;
		int dx = pos.getX() - (int) Math.floor(lair.x);
		int dz = pos.getZ() - (int) Math.floor(lair.z);
		// Falling columns are keyed by x and z with y set to 0, so every block the dig removes
		// from one column joins the same falling column.
		Column c = CAVING.get(key);
		// A new column starts if there is none yet, if the old one has already begun to fall
		// (`step` is 0 or more), or if the old one belongs to another level.
		boolean top = c == null || c.step >= 0 || c.level != level;
		if (top) {
			c = new Column(level, lair, false, new ArrayList<>(List.of(pos.immutable())),
					new ArrayList<>(List.of(state)), now,
					LairMounds.riseTicks(seed, dx, dz) * 4 / 5, new Random(seed ^ key));
			c.carved = true;
			// Where the stain is dark enough, the column is shown as oil mass.
			c.oil = dark(lair, pos, now) > 0.8849999904632568;
			CAVING.put(key, c);
			COLUMNS.add(c);
		} else {
			c.cells.add(pos.immutable());
			c.states.add(state);
		}
		// Each added block pushes the fall start later, so a column does not fall until the dig
		// has stopped adding to it.
		c.at = now + CAVE_AFTER + LairMounds.riseDelay(seed, dx, dz) / 2;
		Display.BlockDisplay shown = PerchBuild.made(level, c.oil
				? TremorBlocks.OIL_MASS.get().defaultBlockState() : state, pos, 0, 0, 0);
		PerchBuild.move(shown, 0, 0, 0, c.ax, c.az, 0, HEAP_SCALE, 0);
		// Lit by the light above the column's top.
		if (c.oil) {
			BlockPos over = c.cells.get(0).above();
			bright(shown, level.getBrightness(LightLayer.BLOCK, over),
					level.getBrightness(LightLayer.SKY, over));
		} else {
			shade(shown, level, c.cells.get(0).above());
		}
		c.shown.add(PerchBuild.join(shown));
		caved++;
	}

	/** How many falling blocks the dig is showing; capped. */
	private static int caved;
	private static final int CAVED_MOST = 1200;

	private static final int CAVE_AFTER = 3;

	/** Falling columns the dig is still filling, by their column. */
	private static final Map<Long, Column> CAVING = new HashMap<>();

	/** The blocks the dug earth heaps up as. */
	private static final Block[] SPOILS = {Blocks.COARSE_DIRT, Blocks.COARSE_DIRT, Blocks.COARSE_DIRT, Blocks.DIRT,
			Blocks.DIRT, Blocks.ROOTED_DIRT, Blocks.GRAVEL, Blocks.GRAVEL, Blocks.TUFF};

	/**
	 * Heaps the dug earth in mounds round the crater: each column rises out of the ground
	 * as displays and is then set as blocks.
	 */
	private static void heap(ServerLevel level, LairData.Lair lair, int radius, int stage, double high) {
		if (high <= 0) {
			return;
		}
		int cx = (int) Math.floor(lair.x);
		int cy = (int) Math.floor(lair.y);
		int cz = (int) Math.floor(lair.z);
		int reach = LairMounds.reach(radius);
		long now = level.getGameTime();
		long seed = SeedMix.of(lair.seed, stage);
		Random random = new Random(seed);
		int count = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				int h = LairMounds.height(lair.seed, radius, high, dx, dz);
				if (h == 0 || !level.isLoaded(pos.set(cx + dx, cy, cz + dz))) {
					continue;
				}
				// The heightmap gives the first free height, so subtracting 1 gives the top block.
				// A heap only rises from ground between 3 below and 6 above the lair's height.
				int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx + dx, cz + dz) - 1;
				if (g < cy - 3 || g > cy + 6 || !plain(level, pos.set(cx + dx, g, cz + dz))
						|| !earth(level.getBlockState(pos))) {
					continue;
				}
				List<BlockPos> cells = new ArrayList<>();
				List<BlockState> states = new ArrayList<>();
				for (int up = 1; up <= h; up++) {
					long mix = (lair.seed ^ pos.set(cx + dx, g + up, cz + dz).asLong()) * 0x9E3779B97F4A7C15L;
					cells.add(pos.immutable());
					// The `>>>` shift keeps the mixed value non-negative, so the index is always
					// in range. The pick depends only on the seed and the position, so coarse dirt
					// comes up 3 times in 9.
					states.add(SPOILS[(int) ((mix >>> 33) % SPOILS.length)].defaultBlockState());
				}
				COLUMNS.add(new Column(level, lair, true, cells, states, now + LairMounds.riseDelay(seed, dx, dz),
						LairMounds.riseTicks(seed, dx, dz), random));
				count += h;
			}
		}
		Tremor.LOGGER.info("Lair #{}: {} blocks of dug earth come up round its crater, up to {} high",
				lair.id, count, String.format(Locale.ROOT, "%.1f", high));
	}

	/**
	 * Sinks the heaped blocks in a wider crater's way back into the ground. Returns how many
	 * ticks that takes; zero if there was nothing to sink.
	 */
	private static int unheap(ServerLevel level, LairData.Lair lair, int radius, long now) {
		Set<BlockPos> heaped = HEAPED.get(lair);
		if (heaped == null || heaped.isEmpty()) {
			return 0;
		}
		double way = radius * 1.25 + 1;
		Map<Long, List<BlockPos>> byColumn = new HashMap<>();
		// A heaped position inside the crater's way is dropped from the set even if its block is
		// no longer spoil. Only blocks that are still spoil are sunk.
		for (Iterator<BlockPos> it = heaped.iterator(); it.hasNext();) {
			BlockPos p = it.next();
			if (lair.distance(p.getX() + 0.5, p.getZ() + 0.5) > way) {
				continue;
			}
			it.remove();
			// Only blocks still of the heap are taken back.
			if (level.isLoaded(p) && Arrays.asList(SPOILS).contains(level.getBlockState(p).getBlock())) {
				byColumn.computeIfAbsent(BlockPos.asLong(p.getX(), 0, p.getZ()), k -> new ArrayList<>()).add(p);
			}
		}
		Random random = new Random(now);
		int last = 0;
		for (List<BlockPos> cells : byColumn.values()) {
			cells.sort(Comparator.comparingInt(Vec3i::getY));
			List<BlockState> states = new ArrayList<>();
			for (BlockPos p : cells) {
				states.add(level.getBlockState(p));
			}
			int dx = cells.get(0).getX();
			int dz = cells.get(0).getZ();
			int delay = LairMounds.riseDelay(now, dx, dz) / 2;
			int ticks = LairMounds.riseTicks(now, dx, dz) * 4 / 5;
			COLUMNS.add(new Column(level, lair, false, cells, states, now + delay, ticks, random));
			// A sinking column finishes at step ticks+2 after its delay. The +3 makes the returned
			// wait end a tick after the last column.
			last = Math.max(last, delay + ticks + 3);
		}
		return last;
	}

	/** One column of blocks shown rising out of the ground, or sinking into it. */
	private static final class Column {
		final ServerLevel level;
		final LairData.Lair lair;
		/** Rising to stand, or falling back into the ground. */
		final boolean up;
		/** Bottom up. */
		final List<BlockPos> cells;
		final List<BlockState> states;
		final float ox, oz, ax, az, angle;
		final int ticks;
		long at;
		int tries;
		int step = -1;
		final List<Display.BlockDisplay> shown = new ArrayList<>();
		/** Whether each cell's block was set; those displays are discarded. */
		boolean[] laid;
		/** Carved by the dig: its displays are already shown and it only falls. */
		boolean carved;
		/** Shown as oil mass. */
		boolean oil;

		Column(ServerLevel level, LairData.Lair lair, boolean up, List<BlockPos> cells, List<BlockState> states,
				long at, int ticks, Random random) {
			this.level = level;
			this.lair = lair;
			this.up = up;
			this.cells = cells;
			this.states = states;
			this.at = at;
			this.ticks = ticks;
			// `inX` and `inZ` point from the column toward the lair's centre. The length is at
			// least 0.01, so a column right on the centre does not divide by zero.
			double inX = lair.x - cells.get(0).getX() - 0.5;
			double inZ = lair.z - cells.get(0).getZ() - 0.5;
			double len = Math.max(0.01, Math.hypot(inX, inZ));
			double push = 0.2 + 0.35 * random.nextDouble();
			double turn = (random.nextDouble() - 0.5) * 0.9;
			// The sideways shift points toward the centre, turned by up to 0.45 radians either way
			// and scaled by 0.2 to 0.55 blocks.
			ox = (float) ((inX * Math.cos(turn) - inZ * Math.sin(turn)) / len * push);
			oz = (float) ((inX * Math.sin(turn) + inZ * Math.cos(turn)) / len * push);
			// The tilt axis lies flat and at right angles to the direction of the centre, so
			// blocks lean toward or away from the crater.
			ax = (float) (-inZ / len);
			az = (float) (inX / len);
			angle = (float) ((0.06 + 0.12 * random.nextDouble()) * (random.nextBoolean() ? 1 : -1));
		}
	}

	private static final List<Column> COLUMNS = new ArrayList<>();

	/** Advances one column by a tick and reports whether it is finished. */
	private static boolean step(Column c) {
		long now = c.level.getGameTime();
		if (now < c.at) {
			return false;
		}
		c.step++;
		int h = c.cells.size();
		int slow = c.ticks * 2 / 5;
		int fast = c.ticks - slow;
		if (c.step == 0) {
			if (c.up) {
				if (!c.level.isLoaded(c.cells.get(0)) || !whole(c.level, c.cells.get(0).below())) {
					return true;
				}
				// Wait for anything standing in the column to move, a few times.
				for (BlockPos p : c.cells) {
					if (!nobody(c.level, p)) {
						c.step = -1;
						c.at = now + HEAP_RETRY_TICKS;
						// A blocked start retries every 20 ticks. The post-increment gives up on
						// the thirteenth blocked check, after twelve retries, so at most 240 ticks
						// of waiting.
						return c.tries++ >= HEAP_RETRIES;
					}
				}
				// Only the free run from the bottom rises.
				int free;
				for (free = 0; free < h && free(c.level, c.cells.get(free)); free++) {
				}
				c.cells.subList(free, h).clear();
				c.states.subList(free, h).clear();
				h = free;
				if (h == 0) {
					return true;
				}
				BlockPos ground = c.cells.get(0).below();
				c.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
						c.level.getBlockState(ground)), ground.getX() + 0.5, ground.getY() + 1.05,
						ground.getZ() + 0.5, 3 + 2 * h, 0.35, 0.05, 0.35, 0.05);
				if (c.level.random.nextInt(4) == 0) {
					c.level.playSound(null, ground, c.states.get(0).getSoundType().getPlaceSound(),
							SoundSource.BLOCKS, 0.6f, 0.5f + c.level.random.nextFloat() * 0.25f);
				}
			}
			// A carved column was already given its displays, one per block, as the dig removed
			// them. It only falls from here.
			if (c.carved) {
				return false; // its displays are already shown
			}
			BlockPos air = c.cells.get(h - 1).above();
			for (int i = 0; i < h; i++) {
				Display.BlockDisplay shown = PerchBuild.made(c.level, c.states.get(i), c.cells.get(i), 0, 0, 0);
				shade(shown, c.level, air);
				c.shown.add(shown);
			}
			move(c, c.up ? 1 : 0, 0);
			c.shown.forEach(PerchBuild::join);
		} else if (c.up) {
			if (c.step == 1) {
				move(c, 0.15f, fast);
			} else if (c.step == 1 + fast) {
				move(c, 0, slow);
			} else if (c.step == 1 + c.ticks) {
				c.laid = new boolean[h];
				Set<BlockPos> heaped = HEAPED.computeIfAbsent(c.lair, l -> new HashSet<>());
				for (int i = 0; i < h; i++) {
					BlockPos p = c.cells.get(i);
					// Each cell is checked again when it is set, because the ground or an entity
					// may have changed while the column rose. A cell that fails keeps its display,
					// which is sent falling instead of becoming a block.
					if (free(c.level, p) && whole(c.level, p.below()) && nobody(c.level, p)) {
						c.level.setBlock(p, c.states.get(i), 3);
						heaped.add(p);
						c.laid[i] = true;
					} else {
						PerchBuild.move(c.shown.get(i), c.ox, -h, c.oz, c.ax, c.az, c.angle, HEAP_SCALE, 16);
					}
				}
			} else if (c.step == 1 + c.ticks + HEAP_HOLD) {
				for (int i = 0; i < h; i++) {
					if (c.laid[i]) {
						c.shown.get(i).discard(); // the real block is already there
					}
				}
			} else if (c.step >= c.ticks + 18) {
				c.shown.forEach(Entity::discard);
				return true;
			}
		} else if (c.step == 1) {
			// A carved column's blocks were already taken out by the dig. Only a heap being taken
			// back sets its own cells to air, and it uses the quiet flags.
			for (BlockPos p : c.carved ? List.<BlockPos>of() : c.cells) {
				c.level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
			}
			move(c, 0.85f, slow);
		} else if (c.step == 1 + slow) {
			move(c, 1.0f, fast);
		} else if (c.step >= 2 + c.ticks) {
			c.shown.forEach(Entity::discard);
			if (c.carved) {
				caved -= c.shown.size();
			}
			return true;
		}
		return false;
	}

	/** Moves a column's displays to a share of their way under the ground. */
	private static void move(Column c, float share, int ticks) {
		// A carved column sinks one block deeper than its height, so the top block ends under the
		// ground as well.
		int h = c.carved ? c.cells.size() + 1 : c.cells.size();
		for (Display.BlockDisplay shown : c.shown) {
			PerchBuild.move(shown, c.ox * share, -h * share, c.oz * share, c.ax, c.az, c.angle * share,
					HEAP_SCALE, ticks);
		}
	}

	/** Lights a displayed block by the light at a position. */
	private static void shade(Display.BlockDisplay shown, ServerLevel level, BlockPos air) {
		bright(shown, level.getBrightness(LightLayer.BLOCK, air), level.getBrightness(LightLayer.SKY, air));
	}

	/** Gives a displayed block a fixed light level. */
	private static void bright(Display.BlockDisplay shown, int block, int sky) {
		// The brightness is set by saving the display's data, editing it and loading it back. The
		// light is taken from the air above the column, not from where the display sits inside the
		// ground.
		CompoundTag tag = shown.saveWithoutId(new CompoundTag());
		CompoundTag lit = new CompoundTag();
		lit.putInt("block", block);
		lit.putInt("sky", sky);
		tag.put("brightness", lit);
		shown.load(tag);
	}

	// ---- timed growth: the stain, the oil ----

	/** How dark the stain is at a block. */
	private static double dark(LairData.Lair lair, BlockPos pos, long at) {
		double radius = lair.radius(at);
		// Stain positions are in sixteenths of a block: the middle of the block across, and just
		// under its top.
		return LairRules.dark(stain(lair).need(16 * pos.getX() + 8, 16 * pos.getY() + 15, 16 * pos.getZ() + 8),
				radius, LairRules.soaked(radius), LairRules.black(radius));
	}

	/** Whether a loaded block is air, or replaceable and dry. */
	private static boolean free(ServerLevel level, BlockPos pos) {
		BlockState there = level.getBlockState(pos);
		return level.isLoaded(pos)
				&& (there.isAir() || there.canBeReplaced() && there.getFluidState().isEmpty());
	}

	/** Whether no living entity is in a block. */
	private static boolean nobody(ServerLevel level, BlockPos pos) {
		return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty();
	}

	/** Whether a block is natural earth or stone. */
	private static boolean earth(BlockState state) {
		return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
				|| state.is(BlockTags.TERRACOTTA) || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK)
				|| state.is(Blocks.CLAY) || state.is(Blocks.END_STONE);
	}

	/** Lays the crater's oil, once no player is near enough to see it happen. */
	private static void core(ServerLevel level, LairData data, LairData.Lair lair) {
		// The oil is laid only while the lair has none and no dig is under way.
		if (!lair.oil.isEmpty() || lair.digging) {
			return;
		}
		double reach = LairRules.core(lair.craterRadius);
		for (ServerPlayer player : level.players()) {
			// Any non-spectator player within the oil's reach plus 1.5 blocks, and between 3 below
			// the crater floor and 3 above the lair's height, holds the oil back.
			if (!player.isSpectator() && lair.distance(player.getX(), player.getZ()) < reach + 1.5
					&& player.getY() > lair.y - lair.craterDepth - 3 && player.getY() < lair.y + 3) {
				return;
			}
		}
		lay(level, data, lair, reach);
	}

	/** Lays the oil over a reach round the centre, where the ground lets it lie. */
	private static void lay(ServerLevel level, LairData data, LairData.Lair lair, double reach) {
		int cx = (int) Math.floor(lair.x);
		int cz = (int) Math.floor(lair.z);
		int r = (int) Math.ceil(reach) + 1;
		// The oil is laid only when every chunk in the square around the centre is loaded.
		// Otherwise the next check tries again.
		if (!level.hasChunksAt(cx - r, cz - r, cx + r, cz + r)) {
			return;
		}
		// Every oil cell is laid at this one ground height, found from 2 above the lair's height
		// down through as much as 48 blocks.
		int g = ground(level, cx, (int) Math.floor(lair.y) + 2, cz, 48);
		if (g == Integer.MIN_VALUE) {
			return;
		}
		LairStain stain = stain(lair);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		List<LairPool.Cell> cells = LairPool.cells(cx, cz, reach, new LairPool.Ground() {
			@Override
			public boolean plain(int x, int z) {
				return Lairs.plain(level, pos.set(x, g, z));
			}

			@Override
			public boolean solid(int x, int z) {
				return whole(level, pos.set(x, g, z));
			}

			@Override
			public double need(int x, int z) {
				return stain.need(16 * x + 8, 16 * g + 15, 16 * z + 8);
			}
		});
		BlockState oil = TremorBlocks.OIL.get().defaultBlockState();
		BlockState bed = TremorBlocks.OIL_BED.get().defaultBlockState();
		for (LairPool.Cell cell : cells) {
			int x = cell.x();
			int z = cell.z();
			put(level, lair, pos.set(x, g + 1, z), Blocks.AIR.defaultBlockState());
			put(level, lair, pos.set(x, g, z), cell.deep() > 0 ? oil : bed);
			// Deep cells go down as far as plain ground or hollows allow.
			int deep = LairRules.columnDeep(cell.deep(), TremorConfig.COMMON.lair.sinkDepth.get());
			for (int down = 1; down < deep
					&& (plainBody(level, pos.set(x, g - down, z)) || hollow(level, pos)); down++) {
				put(level, lair, pos, oil);
			}
		}
		crust(level, lair, true);
		if (!cells.isEmpty()) {
			lair.version++;
			data.setDirty();
			TrialCues.rises(level, lair.x, g + 1, lair.z);
			Tremor.LOGGER.info("Lair #{}: its oil wells up at {} {} {}, {} columns", lair.id, cx,
					g, cz, cells.size());
			status(level, "lair: OIL");
		}
	}

	/** Sets a block of the lair's shape, recording what was there first. */
	private static void put(ServerLevel level, LairData.Lair lair, BlockPos pos, BlockState state) {
		// A kept block is never recorded or replaced, so it stays a hole in the lair's shape.
		if (kept(level, pos)) {
			return;
		}
		// `putIfAbsent` keeps the first block that stood here, so laying oil again or crusting
		// does not replace the block to put back with the lair's own.
		lair.oil.putIfAbsent(pos.asLong(), level.getBlockState(pos));
		lair.want.put(pos.asLong(), state);
		level.setBlock(pos, state, Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
	}

	/** The crust that closes the oil's open sides. */
	private static BlockState crustState() {
		return TremorBlocks.OIL_MASS.get().defaultBlockState();
	}

	private static final Direction[] CRUST_SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST,
			Direction.EAST, Direction.DOWN};

	/**
	 * Closes the sides where the oil would run out with crust, at once or as wanted blocks.
	 * Oil beside a side that gives way becomes crust itself. Returns whether any side was open.
	 */
	private static boolean crust(ServerLevel level, LairData.Lair lair, boolean now) {
		List<BlockPos> open = new ArrayList<>();
		List<BlockPos> giveWay = new ArrayList<>();
		for (Map.Entry<Long, BlockState> e : lair.want.entrySet()) {
			if (e.getValue().getFluidState().isEmpty()) {
				continue;
			}
			BlockPos at = BlockPos.of(e.getKey());
			List<BlockPos> sides = new ArrayList<>();
			boolean gives = false;
			for (Direction side : CRUST_SIDES) {
				BlockPos n = at.relative(side);
				// Neighbours that are part of the shape, or in unloaded chunks, are never crusted.
				// UP is not among the sides, so the oil's top stays open.
				if (lair.want.containsKey(n.asLong()) || !level.isLoaded(n)) {
					continue;
				}
				switch (LairRules.side(whole(level, n), kept(level, n))) {
					case CRUST -> sides.add(n);
					case GIVE_WAY -> gives = true;
					default -> {
					}
				}
			}
			// An oil cell beside a side that gives way becomes crust itself, and its other open
			// sides are not crusted.
			if (gives) {
				giveWay.add(at);
				continue;
			}
			for (BlockPos n : sides) {
				if (!open.contains(n)) {
					open.add(n);
				}
			}
		}
		for (BlockPos at : giveWay) {
			if (now) {
				put(level, lair, at, crustState());
			} else {
				lair.want.put(at.asLong(), crustState());
			}
		}
		for (BlockPos n : open) {
			if (now) {
				put(level, lair, n, crustState());
			} else {
				// When crust is only wanted, the block it will replace is recorded now, so
				// `uncore` can put that block back later.
				lair.oil.putIfAbsent(n.asLong(), level.getBlockState(n));
				lair.want.put(n.asLong(), crustState());
			}
		}
		return !open.isEmpty();
	}

	/**
	 * Keeps the lair's shape: crust is put back at once, and a few other broken or
	 * covered blocks each turn.
	 */
	private static void mend(ServerLevel level, LairData data, LairData.Lair lair) {
		if (lair.want.isEmpty() || lair.digging) {
			return;
		}
		if (crust(level, lair, false)) {
			data.setDirty();
		}
		List<BlockPos> due = new ArrayList<>();
		for (Map.Entry<Long, BlockState> e : List.copyOf(lair.want.entrySet())) {
			BlockPos pos = BlockPos.of(e.getKey());
			if (!level.isLoaded(pos)) {
				continue;
			}
			LairRules.Answer answer = answer(level, pos, e.getValue());
			// Crust that can well back is put back every turn, without waiting its turn among the
			// other repairs.
			if (answer == LairRules.Answer.WELL && e.getValue().is(TremorBlocks.OIL_MASS.get())) {
				mend(level, lair, pos, e.getValue(), answer);
				continue;
			}
			if (answer == LairRules.Answer.NONE) {
				continue;
			}
			due.add(pos);
		}
		Util.shuffle(due, level.random);
		// At most 3 other broken or covered blocks are put back per turn, picked at random. The
		// answer is worked out again because the world may have changed during this pass.
		for (int i = 0; i < Math.min(MEND_PER_TURN, due.size()); i++) {
			BlockState want = lair.want.get(due.get(i).asLong());
			mend(level, lair, due.get(i), want, answer(level, due.get(i), want));
		}
	}

	private static LairRules.Answer answer(ServerLevel level, BlockPos pos, BlockState want) {
		BlockState now = level.getBlockState(pos);
		// Air, the lair's own blocks, and replaceable blocks without a block entity all count as
		// empty room for the shape.
		boolean empty = now.isAir()
				|| ours(now)
				|| now.canBeReplaced() && !now.hasBlockEntity();
		return LairRules.answer(now == want, want.is(TremorBlocks.OIL_MASS.get()), empty,
				whole(level, pos), now.is(Blocks.MOVING_PISTON));
	}

	/** Puts one block of the shape back: oil wells back, crust closes, or what is in the way is swallowed. */
	private static void mend(ServerLevel level, LairData.Lair lair, BlockPos pos, BlockState want,
			LairRules.Answer answer) {
		BlockState now = level.getBlockState(pos);
		// Crust is not set where something living stands.
		if (want.is(TremorBlocks.OIL_MASS.get())
				&& !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
			return;
		}
		double x = pos.getX() + 0.5;
		double y = pos.getY() + 0.5;
		double z = pos.getZ() + 0.5;
		var black = new BlockParticleOption(ParticleTypes.BLOCK, crustState());
		String what = BuiltInRegistries.BLOCK.getKey(now.getBlock()).toString();
		List<ItemStack> into = null;
		switch (answer) {
			case WELL -> {
				// Another fluid hisses as the oil takes its place.
				if (!now.getFluidState().isEmpty()
						&& !now.getFluidState().is(TremorFluids.OIL_TAG)) {
					level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.7f, 0.5f);
					level.sendParticles(ParticleTypes.SMOKE, x, y + 0.6, z, 8, 0.3, 0.1, 0.3, 0.01);
				} else {
					level.playSound(null, pos, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.8f,
							0.4f + level.random.nextFloat() * 0.2f);
				}
				level.sendParticles(black, x, y + 0.3, z, 6, 0.3, 0.2, 0.3, 0.05);
				if (!want.is(TremorBlocks.OIL_MASS.get())) {
					TrialCues.rises(level, x, y, z);
				}
			}
			case SWALLOW -> {
				into = take(level, lair, pos, now);
				TrialCues.swallows(level, x, y, z);
				level.playSound(null, pos, now.getSoundType().getBreakSound(),
						SoundSource.BLOCKS, 0.8f, 0.5f);
				level.playSound(null, pos, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 1.0f, 0.35f);
				level.sendParticles(black, x, y + 0.5, z, 10, 0.4, 0.1, 0.4, 0.05);
			}
			default -> {
				return;
			}
		}
		if (!want.getCollisionShape(level, pos).isEmpty()) {
			Block.pushEntitiesUp(level.getBlockState(pos), want, level, pos);
		}
		// Items dropped while the block is set are caught into the list instead of spawning.
		catching = into;
		try {
			level.setBlock(pos, want, Block.UPDATE_ALL);
		} finally {
			catching = null;
		}
		if (into != null) {
			Map<Long, UUID> placed = PLACED.get(level.dimension());
			// The placer's record is removed once their block is swallowed, so it credits them
			// once.
			UUID owner = placed == null ? null : placed.remove(pos.asLong());
			into.forEach(stack -> Belly.keep(level, stack, owner));
			ServerPlayer setter = owner == null ? null
					: level.getServer().getPlayerList().getPlayer(owner);
			what += owner == null ? ", set by nobody known"
					: ", set by " + (setter != null ? setter.getGameProfile().getName() : owner.toString());
		}
		Tremor.LOGGER.info("Lair #{}: {} {} at {} {} {}{}", lair.id,
				switch (answer) {
					case WELL -> want.is(TremorBlocks.OIL_MASS.get()) ? "crusts over" : "wells back over";
					default -> "swallows";
				}, what, pos.getX(), pos.getY(), pos.getZ(),
				into != null && !into.isEmpty() ? ", into the belly " + into : "");
		status(level, "lair: " + (answer == LairRules.Answer.WELL
				? (want.is(TremorBlocks.OIL_MASS.get()) ? "CRUST" : "WELL") : answer.name()));
	}

	/**
	 * Takes a block into the oil, with its other half if it has one: its contents and its
	 * silk-touch drops are returned.
	 */
	private static List<ItemStack> take(ServerLevel level, LairData.Lair lair, BlockPos pos, BlockState state) {
		List<ItemStack> into = new ArrayList<>();
		BlockPos other = other(pos, state);
		// The other half is taken first. It is set with the quiet flags, which send no neighbour
		// updates, and becomes whatever the shape wants there, or air.
		if (other != null && level.getBlockState(other).is(state.getBlock())) {
			BlockState half = level.getBlockState(other);
			give(level, other, half, into);
			swallow(level, other, half);
			level.setBlock(other, lair.want.getOrDefault(other.asLong(), Blocks.AIR.defaultBlockState()),
					Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
		}
		give(level, pos, state, into);
		swallow(level, pos, state);
		return into;
	}

	/** The other half of a bed or a two-high block, if it is one. */
	private static BlockPos other(BlockPos pos, BlockState state) {
		if (state.getBlock() instanceof BedBlock) {
			return pos.relative(BedBlock.getConnectedDirection(state));
		}
		if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
			return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
					? pos.above() : pos.below();
		}
		return null;
	}

	private static void give(ServerLevel level, BlockPos pos, BlockState state, List<ItemStack> into) {
		BlockEntity entity = level.getBlockEntity(pos);
		// Only blocks with a block entity give items. A plain block is swallowed with nothing
		// going into the belly.
		if (entity == null) {
			return;
		}
		if (entity instanceof Container box) {
			for (int i = 0; i < box.getContainerSize(); i++) {
				ItemStack stack = box.removeItemNoUpdate(i);
				if (!stack.isEmpty()) {
					into.add(stack);
				}
			}
		}
		// The drops are worked out as if mined with a silk-touch netherite pickaxe, after the
		// container has been emptied.
		ItemStack pick = new ItemStack(Items.NETHERITE_PICKAXE);
		pick.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
				.getHolderOrThrow(Enchantments.SILK_TOUCH), 1);
		into.addAll(Block.getDrops(state, level, pos, entity, null, pick));
	}

	/** Who placed a block where a lair wants its shape, by level and position. */
	private static final Map<ResourceKey<Level>, Map<Long, UUID>> PLACED = new HashMap<>();

	private static void onPlace(BlockEvent.EntityPlaceEvent place) {
		if (!(place.getEntity() instanceof ServerPlayer player)
				|| !(place.getLevel() instanceof ServerLevel level)) {
			return;
		}
		long at = place.getPos().asLong();
		for (LairData.Lair lair : LairData.get(level).lairs()) {
			// The placer is recorded only where a lair wants the block. The first lair that wants
			// the position ends the search.
			if (lair.want.containsKey(at)) {
				PLACED.computeIfAbsent(level.dimension(), k -> new HashMap<>()).put(at, player.getUUID());
				break;
			}
		}
	}

	/** Swallows the settled items lying in or on the lair's oil. */
	private static void swallowThings(ServerLevel level, LairData.Lair lair) {
		// Items are looked for out to 2 blocks past the stain's black edge, whichever of its two
		// radii is larger. The box reaches 8 below and 4 above the lair.
		double r = LairRules.black(Math.max(lair.r0, lair.r1)) + 2;
		for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
				new AABB(lair.x - r, lair.y - 8, lair.z - r, lair.x + r, lair.y + 4, lair.z + r))) {
			// An item must be at least 20 ticks old and resting on the ground or in fluid, so
			// items still falling are left.
			if (item.isRemoved() || item.tickCount < 20 || item.isNoGravity()
					|| !item.onGround() && !item.isInFluidType()) {
				continue;
			}
			BlockPos at = item.blockPosition();
			if (!pooled(level, lair, at) && !pooled(level, lair, at.below())) {
				continue;
			}
			Swallowing.intoLair(level, item);
			Tremor.LOGGER.info("Lair #{}: its oil swallows {} {}", lair.id, item.getItem().getCount(),
					item.getItem().getHoverName().getString());
			status(level, "lair: SWALLOW");
		}
	}

	/** Where items dropped while a block is swallowed go, while it is; otherwise {@code null}. */
	private static List<ItemStack> catching;

	/** Shows a swallowed block sinking into the oil. */
	private static void swallow(ServerLevel level, BlockPos pos, BlockState state) {
		RenderShape shape = state.getRenderShape();
		// Only model blocks and animated blocks are shown sinking. The foot half of a bed is not
		// shown.
		if (shape != RenderShape.MODEL && (shape != RenderShape.ENTITYBLOCK_ANIMATED
				|| state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.FOOT)) {
			return;
		}
		var shown = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
		shown.setPos(pos.getX(), pos.getY(), pos.getZ());
		CompoundTag tag = shown.saveWithoutId(new CompoundTag());
		Quaternionf rest = rest(state);
		tag.put("block_state", NbtUtils.writeBlockState(state));
		tag.put("transformation", transformation(0, 0, rest));
		CompoundTag dark = new CompoundTag();
		dark.putInt("block", 0);
		dark.putInt("sky", 0);
		tag.put("brightness", dark);
		shown.load(tag);
		level.addFreshEntity(shown);
		shown.addTag("tremor_devoured");
		// The slide starts the next tick and lasts 16 to 26 ticks. The display is removed 2 ticks
		// after it ends.
		SWALLOWED.add(new Swallowed(shown, level.getGameTime() + 1,
				SWALLOW_TICKS + level.random.nextInt(SWALLOW_TICKS_MORE + 1), rest));
	}

	/** The turn a block is shown in: an animated block keeps its horizontal facing. */
	private static Quaternionf rest(BlockState state) {
		var facing = BlockStateProperties.HORIZONTAL_FACING;
		return state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED
				&& state.hasProperty(facing)
				? new Quaternionf().rotationY((float) Math.toRadians(
						-state.getValue(facing).toYRot())) : new Quaternionf();
	}

	/** Swallowed blocks being shown sinking. */
	private static final List<Swallowed> SWALLOWED = new ArrayList<>();

	/** A swallowed block's slide, then its removal. */
	private static final class Swallowed {
		final Display.BlockDisplay shown;
		final long slideAt;
		final long goneAt;
		final int ticks;
		final Quaternionf rest;
		boolean slid;

		Swallowed(Display.BlockDisplay shown, long slideAt, int ticks, Quaternionf rest) {
			this.shown = shown;
			this.slideAt = slideAt;
			this.ticks = ticks;
			this.rest = rest;
			goneAt = slideAt + ticks + 2;
		}
	}

	/** Slides swallowed blocks down into the oil, then removes them. */
	private static void sink() {
		SWALLOWED.removeIf(s -> {
			if (s.shown.isRemoved()) {
				return true;
			}
			long now = s.shown.level().getGameTime();
			if (!s.slid && now >= s.slideAt) {
				s.slid = true;
				CompoundTag tag = s.shown.saveWithoutId(new CompoundTag());
				// The tilt comes from the display's entity id, so blocks sinking side by side lean
				// differently.
				tag.put("transformation", transformation(-SWALLOW_DEPTH, (s.shown.getId() % 7 - 3) * 0.035f, s.rest));
				tag.putInt("interpolation_duration", s.ticks);
				tag.putInt("start_interpolation", 0);
				s.shown.load(tag);
			}
			if (now >= s.goneAt) {
				s.shown.discard();
				return true;
			}
			return false;
		});
	}

	/** A display transformation turned about the block's centre, lowered and tilted. */
	private static CompoundTag transformation(float dy, float tilt, Quaternionf rest) {
		CompoundTag t = new CompoundTag();
		Quaternionf q = new Quaternionf().rotateXYZ(tilt, 0, -tilt * 0.6f);
		Vector3f turned = rest.transform(new Vector3f(0.5f));
		// The rest turn is applied about the block's centre. With no tilt, the centre stays at
		// (0.5, 0.5, 0.5) whatever the rest turn.
		Vector3f back = q.transform(new Vector3f(0.5f).sub(turned));
		q.mul(rest);
		t.put("translation", floats(back.x, back.y + dy, back.z));
		t.put("left_rotation", floats(q.x, q.y, q.z, q.w));
		t.put("right_rotation", floats(0, 0, 0, 1));
		t.put("scale", floats(1, 1, 1));
		return t;
	}

	private static ListTag floats(float... values) {
		ListTag list = new ListTag();
		for (float v : values) {
			list.add(FloatTag.valueOf(v));
		}
		return list;
	}

	/**
	 * What the oil must not take: a block entity, a protected block, or an unbreakable one.
	 * The lair's own blocks are never kept.
	 */
	private static boolean kept(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (ours(state)) {
			return false;
		}
		return state.hasBlockEntity() || state.is(TremorTags.PROTECTED)
				|| state.getDestroySpeed(level, pos) < 0;
	}

	/** Whether a block is one of the lair's own. */
	private static boolean ours(BlockState state) {
		return state.is(TremorBlocks.OIL.get()) || state.is(TremorBlocks.OIL_BED.get())
				|| state.is(TremorBlocks.OIL_MASS.get());
	}

	/** Open ground the oil may fill: not whole, replaceable or fluid, and not kept. */
	private static boolean hollow(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return !whole(level, pos)
				&& (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty())
				&& !state.hasBlockEntity()
				&& !state.is(TremorTags.PROTECTED);
	}

	/**
	 * Puts back what the oil replaced, in the reverse of the order it was laid, wherever
	 * the lair's blocks or air still stand.
	 */
	private static void uncore(ServerLevel level, LairData data, LairData.Lair lair) {
		if (lair.oil.isEmpty()) {
			return;
		}
		List<Map.Entry<Long, BlockState>> blocks = new ArrayList<>(lair.oil.entrySet());
		for (int i = blocks.size() - 1; i >= 0; i--) {
			BlockPos pos = BlockPos.of(blocks.get(i).getKey());
			BlockState now = level.getBlockState(pos);
			BlockState was = blocks.get(i).getValue();
			// A block that was oil before this lair is put back as air.
			if (was.getFluidState().is(TremorFluids.OIL_TAG)) {
				was = Blocks.AIR.defaultBlockState();
			}
			// Only the lair's own blocks and air are put back. Anything built or placed there
			// since is left alone.
			if (now.is(TremorBlocks.OIL.get()) || now.is(TremorBlocks.OIL_BED.get()) || now.is(TremorBlocks.OIL_MASS.get()) || now.isAir()) {
				Block.pushEntitiesUp(now, was, level, pos);
				level.setBlock(pos, was, Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
			}
		}
		lair.oil.clear();
		lair.want.clear();
		lair.version++;
		data.setDirty();
	}

	/** The first whole block with no whole block over it, down from a start, or {@code Integer.MIN_VALUE}. */
	private static int ground(ServerLevel level, int x, int from, int z, int depth) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = from; y >= from - depth; y--) {
			// The search runs from `from` down to `from - depth` inclusive. For example, from 66
			// with depth 6 it looks at 66 down to 60.
			if (whole(level, pos.set(x, y, z)) && !whole(level, pos.set(x, y + 1, z))) {
				return y;
			}
		}
		return Integer.MIN_VALUE;
	}

	/** Whether a block is a dry full block, leaves aside. */
	private static boolean whole(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(level, pos)
				&& !(state.getBlock() instanceof LeavesBlock);
	}

	/** A whole block that is not kept. */
	private static boolean plainBody(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return whole(level, pos) && !state.hasBlockEntity()
				&& !state.is(TremorTags.PROTECTED)
				&& state.getDestroySpeed(level, pos) >= 0;
	}

	/** A plain block with dry, open room above it. The position is left where it was. */
	private static boolean plain(ServerLevel level, BlockPos.MutableBlockPos pos) {
		if (!plainBody(level, pos)) {
			return false;
		}
		// The mutable position is moved up and back down, so the caller's position is unchanged.
		BlockState over = level.getBlockState(pos.move(Direction.UP));
		pos.move(Direction.DOWN);
		return over.getFluidState().isEmpty() && (over.isAir() || over.canBeReplaced())
				&& !over.hasBlockEntity();
	}

	private static void wither(ServerLevel level, LairData.Lair lair, long now) {
		wither(level, lair.x, lair.y, lair.z, lair.radius(now), stain(lair));
	}

	/**
	 * Withers plants at random spots inside a stain: loose leaves and bushes break, and some
	 * bushes leave a dead bush behind.
	 */
	static void wither(ServerLevel level, double cx, double cy, double cz, double radius, LairStain stain) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int n = 0; n < WITHER_TRIES; n++) {
			double angle = level.random.nextDouble() * 2 * Math.PI;
			// The square root spreads the tries evenly over the disc's area instead of crowding
			// them toward the centre.
			double d = radius * Math.sqrt(level.random.nextDouble());
			int x = (int) Math.floor(cx + Math.cos(angle) * d);
			int z = (int) Math.floor(cz + Math.sin(angle) * d);
			if (!level.isLoaded(pos.set(x, (int) cy, z))) {
				continue;
			}
			int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
			BlockState state = level.getBlockState(pos.set(x, y, z));
			boolean leaves = state.getBlock() instanceof LeavesBlock
					&& !state.getValue(LeavesBlock.PERSISTENT);
			if ((leaves || state.getBlock() instanceof BushBlock && !state.is(Blocks.DEAD_BUSH)
					&& state.getFluidState().isEmpty())
					&& !(stain.need(16 * x + 8, 16 * y, 16 * z + 8) >= radius - 2)) {
				level.destroyBlock(pos, false);
				if (!leaves && level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
						&& Blocks.DEAD_BUSH.defaultBlockState().canSurvive(level, pos)) {
					level.setBlock(pos, Blocks.DEAD_BUSH.defaultBlockState(), Block.UPDATE_ALL);
				}
			}
		}
	}

	/** The stain of a lair, made once and kept while the lair is. */
	private static LairStain stain(LairData.Lair lair) {
		// The map holds a lair weakly, so a stain goes once nothing else holds its lair.
		return STAINS.computeIfAbsent(lair, l -> new LairStain(l.x, l.z, l.seed));
	}

	// ---- birth and the commands ----

	/** Makes a new pool on the ground under a position. */
	private static LairData.Lair make(ServerLevel level, LairData data, Vec3 at, long now,
			long seed) {
		int g = ground(level, (int) Math.floor(at.x), (int) Math.floor(at.y + 0.5), (int) Math.floor(at.z), 12);
		// With no ground within 12 blocks below, the pool sits at the player's own height.
		LairData.Lair lair = data.add(at.x, g == Integer.MIN_VALUE ? at.y : g + 1, at.z, seed, now);
		lair.spread(now, LairRules.POOL_RADIUS, LairRules.POOL_SPREAD_TICKS);
		TrialCues.stain(level, lair.x, lair.y, lair.z, false);
		status(level, "lair: POOL");
		return lair;
	}

	/** Shows a lair status on every player's action bar. */
	private static void status(ServerLevel level, String text) {
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			ScriptStatus.bar(player, text);
		}
	}

	/** {@code /lair} — make a pool, grow, end, list or clear the lairs. */
	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("lair")
				.then(Commands.literal("make")
						.executes(ctx -> makeCommand(ctx, null))
						.then(Commands.argument("seed", LongArgumentType.longArg())
								.executes(ctx -> makeCommand(ctx, LongArgumentType.getLong(ctx, "seed")))))
				.then(Commands.literal("grow").executes(Lairs::growCommand))
				.then(Commands.literal("end").executes(Lairs::endCommand))
				.then(Commands.literal("list").executes(Lairs::listCommand))
				.then(Commands.literal("clear").executes(Lairs::clearCommand));
	}

	/** The living lair nearest the source within 96 blocks, or {@code null} with a failure sent. */
	private static LairData.Lair nearest(CommandContext<CommandSourceStack> ctx) {
		Vec3 at = ctx.getSource().getPosition();
		LairData.Lair nearest = null;
		for (LairData.Lair lair : LairData.get(ctx.getSource().getLevel()).lairs()) {
			if (!lair.ending && lair.distance(at.x, at.z) <= 96
					&& (nearest == null || lair.distance(at.x, at.z) < nearest.distance(at.x, at.z))) {
				nearest = lair;
			}
		}
		if (nearest == null) {
			ctx.getSource().sendFailure(Component.literal("No pool or lair within 96 blocks"));
		}
		return nearest;
	}

	/** Makes a pool at the source. */
	private static int makeCommand(CommandContext<CommandSourceStack> ctx, Long seed) {
		ServerLevel level = ctx.getSource().getLevel();
		LairData.Lair lair = make(level, LairData.get(level), ctx.getSource().getPosition(),
				level.getGameTime(), seed != null ? seed : level.random.nextLong());
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d: a pool at %.1f %.1f %.1f", lair.id, lair.x, lair.y, lair.z)), false);
		return lair.id;
	}

	/** Grows the nearest lair by one stage, spreading quickly. */
	private static int growCommand(CommandContext<CommandSourceStack> ctx) {
		LairData.Lair lair = nearest(ctx);
		if (lair == null) {
			return 0;
		}
		ServerLevel level = ctx.getSource().getLevel();
		LairData data = LairData.get(level);
		LairConfig config = TremorConfig.COMMON.lair;
		long now = level.getGameTime();
		int stages = config.stages.get();
		if (lair.stage == 0) {
			// The runners are cleared first, so `run` does not give this lair a fate as a pool
			// whose players died.
			lair.runners.clear();
			// 240 ticks is a 12-second spread.
			becomeLair(level, data, lair, now, LairRules.GROW_TICKS);
		} else if (lair.stage < stages) {
			stage(level, data, lair, now, lair.stage + 1, LairRules.GROW_TICKS);
		} else {
			lair.spread(now, LairRules.radius(stages, stages, config.stainRadius.get()),
					LairRules.GROW_TICKS);
		}
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
				"Lair #%d: stage %d of %d, its stain to %.1f blocks, crater %d by %d, %d tremors%s", lair.id,
				lair.stage, stages, lair.r1, LairRules.craterRadius(lair.stage, stages, config.craterRadius.get()),
				LairRules.craterDepth(lair.stage, stages, config.craterDepth.get()),
				LairRules.tremors(lair.stage, stages, config.tremors.get()),
				LairRules.big(lair.stage, stages) && config.bigMass.get() >= 2 ? " and the big one" : "")),
				false);
		return lair.stage;
	}

	/** Ends the nearest lair, cleansing the place. */
	private static int endCommand(CommandContext<CommandSourceStack> ctx) {
		LairData.Lair lair = nearest(ctx);
		if (lair == null) {
			return 0;
		}
		ServerLevel level = ctx.getSource().getLevel();
		end(level, LairData.get(level), lair, true);
		ctx.getSource().sendSuccess(() -> Component.literal("Lair #" + lair.id
				+ " ends: it draws back over " + (lair.t1 - lair.t0) / 20 + " s, and the place is cleansed"),
				false);
		return 1;
	}

	/** Lists every lair and cleansed place in every level. */
	private static int listCommand(CommandContext<CommandSourceStack> ctx) {
		StringBuilder text = new StringBuilder();
		LairConfig config = TremorConfig.COMMON.lair;
		for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
			LairData data = LairData.get(level);
			long now = level.getGameTime();
			for (LairData.Lair lair : data.lairs()) {
				int near = 0;
				for (TremorRuntime runtime : TremorManager.runtimes(level)) {
					TremorEntity entity = runtime.entity();
					near += entity != null && holds(lair, entity.crawler().position().x(),
							entity.crawler().position().z(), now) ? 1 : 0;
				}
				text.append(text.isEmpty() ? "" : "\n").append(String.format(Locale.ROOT,
						"Lair #%d in %s at %.0f %.0f %.0f: %s, stain %.1f of %.1f blocks, crater %d, oil %d blocks, %d tremors%s",
						lair.id, level.dimension().location(), lair.x, lair.y, lair.z,
						lair.ending ? "drawing back" : lair.stage == 0 ? "a pool"
								: "stage " + lair.stage + " of " + config.stages.get()
										+ String.format(Locale.ROOT, " (%.0f s into it)",
												(now - lair.stageSince) / 20.0),
						lair.radius(now), lair.r1, lair.craterRadius, lair.oil.size(), near,
						lair.runners.isEmpty() ? "" : (lair.won ? ", its player has won"
								: ", " + lair.runners.size() + " of its players in the trial")));
			}
			for (LairData.Cleansed c : data.cleansed()) {
				text.append(text.isEmpty() ? "" : "\n").append(String.format(Locale.ROOT,
						"Cleansed in %s round %.0f %.0f for %.0f s more", level.dimension().location(),
						c.x(), c.z(), (c.until() - now) / 20.0));
			}
		}
		String all = text.isEmpty() ? "No pools or lairs" : text.toString();
		ctx.getSource().sendSuccess(() -> Component.literal(all), false);
		return 1;
	}

	/** Removes every pool, lair and cleansed place at once, putting back what their oil replaced. */
	private static int clearCommand(CommandContext<CommandSourceStack> ctx) {
		int n = 0;
		for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
			LairData data = LairData.get(level);
			for (LairData.Lair lair : List.copyOf(data.lairs())) {
				uncore(level, data, lair);
				letGo(level, lair, level.getGameTime());
				lair.ending = true;
				remove(level, data, lair);
				n++;
			}
			if (!data.cleansed().isEmpty()) {
				data.cleansed().clear();
				data.setDirty();
			}
		}
		int gone = n;
		ctx.getSource().sendSuccess(() -> Component.literal(gone + " pools and lairs cleared"), false);
		return n;
	}

	// ---- ending: recede, cleanse, remove ----

	/**
	 * Sets off a lair's end: its oil is undone, its tremors scatter, and its stain draws back
	 * to nothing; a cleansed end keeps tremors from the place for a while.
	 */
	private static void end(ServerLevel level, LairData data, LairData.Lair lair, boolean cleansed) {
		long now = level.getGameTime();
		LairConfig config = TremorConfig.COMMON.lair;
		uncore(level, data, lair);
		TrialCues.lairEnds(level, lair.x, lair.y, lair.z, lair.stage, cleansed);
		if (lair.stage >= 1) {
			scatter(level, lair, now);
		}
		lair.runners.clear();
		lair.won = false;
		lair.ending = true;
		// The stain draws back to nothing. The lair is removed once `t1` is reached.
		lair.spread(now, 0.0, LairRules.recedeTicks(lair.radius(now)));
		// A cleansed place is kept only when both its distance and its minutes are set above zero.
		if (cleansed && config.cleansedDistance.get() > 0 && config.cleansedMinutes.get() > 0) {
			data.cleansed().add(new LairData.Cleansed(lair.x, lair.z,
					now + Math.round(config.cleansedMinutes.get() * 1200.0)));
		}
		data.setDirty();
		letGo(level, lair, now);
		Tremor.LOGGER.info("Lair #{} ends{}: it draws back over {} ticks", lair.id,
				cleansed ? ", the place cleansed" : "", lair.t1 - lair.t0);
		status(level, "lair: ENDING");
	}

	/** Removes a lair and tells the players it was sent to. */
	private static void remove(ServerLevel level, LairData data, LairData.Lair lair) {
		data.lairs().remove(lair);
		data.setDirty();
		for (ServerPlayer player : level.players()) {
			Sent sent = SENT.get(player.getUUID());
			// The removal is sent only to players this lair was sent to.
			if (sent != null && sent.versions.remove(Integer.valueOf(lair.id)) != null) {
				PacketDistributor.sendToPlayer(player, TremorLairPayload.of(TremorLairPayload.GONE, lair.id));
			}
		}
		Tremor.LOGGER.info("Lair #{} is gone, the ground whole", lair.id);
		status(level, "lair: GONE");
	}

	/** Sends the tremors a lair holds away from it. */
	private static void scatter(ServerLevel level, LairData.Lair lair, long now) {
		for (TremorRuntime runtime : TremorManager.runtimes(level)) {
			TremorEntity entity = runtime.entity();
			if (entity == null || entity.leaving() || entity.absorbed()) {
				continue;
			}
			tremor.core.math.Vec3 at = entity.crawler().position();
			if (!holds(lair, at.x(), at.z(), now)) {
				continue;
			}
			double dx = at.x() - lair.x;
			double dz = at.z() - lair.z;
			double d = Math.hypot(dx, dz);
			// Right on the centre: pick a way at random.
			if (d < 0.001) {
				double angle = level.random.nextDouble() * 2 * Math.PI;
				dx = Math.cos(angle);
				dz = Math.sin(angle);
				d = 1.0;
			}
			entity.setLeaving(true);
			// Each held tremor is sent 48 blocks straight away from the centre. If no spot is
			// found there, it is still marked as leaving but given no goal.
			long goal = runtime.snap(BlockPos.containing(at.x() + dx / d * SCATTER, at.y() + 2,
					at.z() + dz / d * SCATTER));
			if (goal != Long.MIN_VALUE) {
				runtime.moveTo(goal, null);
			}
			Tremor.LOGGER.info("Lair #{}: tremor #{} scatters", lair.id, entity.instance());
		}
	}

	/** Drops expired cleansed places, and sinks away natural tremors that walk into one. */
	private static void cleanse(ServerLevel level, LairData data, long now, LairConfig config) {
		if (data.cleansed().removeIf(c -> now >= c.until())) {
			data.setDirty();
		}
		if (data.cleansed().isEmpty()) {
			return;
		}
		for (TremorRuntime runtime : TremorManager.runtimes(level)) {
			TremorEntity entity = runtime.entity();
			// Only natural tremors under AI control and not in a frenzy are sunk away.
			if (entity == null || entity.leaving() || entity.absorbed() || entity.frenzy() || !entity.aiEnabled()
					|| !entity.natural()) {
				continue;
			}
			tremor.core.math.Vec3 at = entity.crawler().position();
			if (!mayRise(level, at.x(), at.z())) {
				entity.setLeaving(true);
				runtime.stop();
				Tremor.LOGGER.info("Tremor #{} came into a cleansed place: it sinks away", entity.instance());
			}
		}
	}

	// ---- the player ----

	private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		SENT.remove(id);
		SINKING.remove(id);
		// `CAME_BACK` is left as it is on logout.
		NOT_BEFORE.remove(id);
	}

	private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		SENT.remove(event.getEntity().getUUID());
		SINKING.remove(event.getEntity().getUUID());
	}

	private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		SENT.remove(event.getEntity().getUUID());
	}

	/** Catches the items that drop while a block is being swallowed. */
	private static void onJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().isClientSide() && catching != null
				&& event.getEntity() instanceof ItemEntity item) {
			catching.add(item.getItem());
			event.setCanceled(true);
		}
	}

	/** The lair versions a player has been sent, in the level they were sent in. */
	private record Sent(ResourceKey<Level> level, Map<Integer, Integer> versions) {
	}

	private static final Map<UUID, Sent> SENT = new HashMap<>();

	/** Sends each player the lairs near them whose version they have not seen. */
	private static void sync(ServerLevel level, LairData data) {
		for (ServerPlayer player : level.players()) {
			Sent sent = SENT.get(player.getUUID());
			// Moving to another level starts the record afresh, so every lair there is sent again.
			if (sent == null || sent.level != level.dimension()) {
				sent = new Sent(level.dimension(), new HashMap<>());
				SENT.put(player.getUUID(), sent);
			}
			for (LairData.Lair lair : data.lairs()) {
				// Only lairs within 192 blocks are sent. Walking out of range does not clear the
				// record, so nothing is resent on coming back unless the version changed.
				if (lair.distance(player.getX(), player.getZ()) <= TRACK
						&& !Integer.valueOf(lair.version).equals(sent.versions.get(lair.id))) {
					sent.versions.put(lair.id, lair.version);
					PacketDistributor.sendToPlayer(player,
							new TremorLairPayload(TremorLairPayload.STATE, lair.id, lair.x, lair.y, lair.z, lair.seed, lair.r0, lair.t0,
									lair.r1, lair.t1, lair.stage,
									lair.oil.isEmpty() ? 0.0f : (float) LairRules.core(lair.craterRadius),
									lair.digging ? TremorLairPayload.DIGGING : 0));
				}
			}
		}
	}

	// ---- sinking into the oil ----

	/**
	 * Grips players who wade into the lair's oil: one sunk deep enough is taken into the
	 * trial, and one held too long or out of the oil is let go.
	 */
	private static void sinking(ServerLevel level, LairData.Lair lair, long now) {
		if (lair.oil.isEmpty() || lair.won) {
			letGo(level, lair, now);
			return;
		}
		for (ServerPlayer player : level.players()) {
			UUID id = player.getUUID();
			int[] sink = SINKING.get(id);
			// A player gripped by one lair is passed over by every other lair, so only one lair
			// holds them at a time.
			if (sink != null && sink[0] != lair.id) {
				continue;
			}
			// Raised by 0.1, so a player settled a little below a block top counts as in the block
			// above it.
			BlockPos feet = BlockPos.containing(player.getX(), player.getY() + 0.1, player.getZ());
			boolean in = player.isAlive() && !player.isSpectator() && !player.isCreative()
					&& pooled(level, lair, feet);
			boolean deep = in && LairRules.sunk(top(level, lair, feet), player.getY(),
					TremorConfig.COMMON.lair.sinkDepth.get());
			if (sink == null) {
				// One who came back out of this lair's trial is left alone until out of its oil a while.
				int[] back = CAME_BACK.get(id);
				if (back != null && back[0] == lair.id) {
					// The count starts again whenever they step back into the oil. They must stay
					// out for 20 ticks in a row before this lair may grip them again.
					back[1] = in ? 0 : back[1] + 1;
					if (back[1] >= OUT_TICKS) {
						CAME_BACK.remove(id);
					}
					continue;
				}
				// With no entry, `getOrDefault` returns 0, so a player never let go may be gripped
				// at once.
				if (in && now >= NOT_BEFORE.getOrDefault(id, 0L) && !TrialRules.busy(player)
						&& !Ritual.calls(player)) {
					if (deep) {
						take(player, now);
						continue;
					}
					SINKING.put(id, new int[] {lair.id, 0});
					PacketDistributor.sendToPlayer(player, TremorLairPayload.of(TremorLairPayload.SINK, lair.id));
					TrialCues.grip(level, player.getX(), player.getY(), player.getZ());
					status(level, "lair: SINK");
				}
				continue;
			}
			// `sink[1]` counts the ticks held. After 100 ticks (5 seconds) without sinking deep
			// enough, the player is let go for 100 ticks.
			sink[1]++;
			if (in && !Ritual.calls(player)) {
				if (deep) {
					SINKING.remove(id);
					take(player, now);
					continue;
				}
				if (sink[1] >= SINK_MOST) {
					release(player, now, SINK_AGAIN);
				}
				continue;
			}
			// Leaving the oil, dying, turning spectator or creative, or being called by a ritual
			// lets go with a 20-tick wait.
			release(player, now, 20);
		}
	}

	/** Takes a sunk player into the trial; let go if that is refused. */
	private static void take(ServerPlayer player, long now) {
		Tremor.LOGGER.info("Lair: {} has sunk {} blocks under its oil and is taken",
				player.getGameProfile().getName(), TremorConfig.COMMON.lair.sinkDepth.get());
		// If entering the trial is refused, the player is let go and cannot be gripped for 100
		// ticks.
		if (!Wasteland.enter(player, null, true)) {
			release(player, now, SINK_AGAIN);
		}
	}

	/** Lets go every player gripped by a lair, not to be gripped again for 20 ticks. */
	private static void letGo(ServerLevel level, LairData.Lair lair, long now) {
		for (ServerPlayer player : level.players()) {
			int[] sink = SINKING.get(player.getUUID());
			if (sink != null && sink[0] == lair.id) {
				release(player, now, 20);
			}
		}
	}

	/** Lets a player go, not to be gripped again for some ticks. */
	private static void release(ServerPlayer player, long now, int again) {
		SINKING.remove(player.getUUID());
		NOT_BEFORE.put(player.getUUID(), now + again);
		PacketDistributor.sendToPlayer(player, TremorLairPayload.of(TremorLairPayload.RELEASE, 0));
	}

	/** Whether a block is the lair's oil, wanted and there. */
	private static boolean pooled(ServerLevel level, LairData.Lair lair, BlockPos pos) {
		BlockState want = lair.want.get(pos.asLong());
		return want != null && want.is(TremorBlocks.OIL.get())
				&& level.getBlockState(pos).is(TremorBlocks.OIL.get());
	}

	/** The height of the topmost oil block in a column, up from the feet. */
	private static int top(ServerLevel level, LairData.Lair lair, BlockPos feet) {
		BlockPos.MutableBlockPos pos = feet.mutable();
		// The loop starts one block above the feet and stops one block past the last oil. If there
		// is no oil above the feet, the result is the feet's own height.
		while (pooled(level, lair, pos.move(Direction.UP))) {
		}
		return pos.getY() - 1;
	}

	// ---- tremors ----

	/**
	 * Raises tremors while a player is near: small ones up to the stage's count, then the
	 * big one in the crater at a stage that has it.
	 */
	private static void tremors(ServerLevel level, LairData data, LairData.Lair lair, long now, LairConfig config) {
		int wanted = LairRules.tremors(lair.stage, config.stages.get(), config.tremors.get());
		// A lair raises nothing while digging, within the rise cooldown (`riseSeconds` times 20
		// ticks), while tremors are switched off, on peaceful difficulty unless allowed, or in a
		// cleansed place.
		if (wanted == 0 || lair.digging || now - lair.lastRise < config.riseSeconds.get() * 20L
				|| TremorSwitch.off(level) || level.getDifficulty() == Difficulty.PEACEFUL
						&& !TremorConfig.COMMON.spawn.allowPeaceful.get()
				|| !mayRise(level, lair.x, lair.z)) {
			return;
		}
		boolean near = false;
		for (ServerPlayer player : level.players()) {
			near |= !player.isSpectator()
					&& lair.distance(player.getX(), player.getZ()) <= config.drawDistance.get();
		}
		if (!near) {
			return;
		}
		int bigMass = config.bigMass.get();
		int small = 0;
		boolean big = false;
		for (TremorRuntime runtime : TremorManager.runtimes(level)) {
			TremorEntity entity = runtime.entity();
			if (entity != null && !entity.leaving()
					&& holds(lair, entity.crawler().position().x(), entity.crawler().position().z(), now)) {
				// The big one is not counted toward the small ones.
				if (bigMass >= 2 && entity.mass() >= bigMass) {
					big = true;
					continue;
				}
				small++;
			}
		}
		double radius = lair.radius(now);
		if (small < wanted) {
			for (int attempt = 0; attempt < 4; attempt++) {
				double angle = level.random.nextDouble() * 2 * Math.PI;
				// For example, at a radius of 30 a tremor rises 7 to 24 blocks out. The spread is
				// at least 1 block however small the radius.
				double d = RISE_LEAST + level.random.nextDouble() * Math.max(1.0, radius * 0.8 - RISE_LEAST);
				TremorEntity risen = TremorManager.spawn(level,
						BlockPos.containing(lair.x + Math.cos(angle) * d, lair.y + 1,
								lair.z + Math.sin(angle) * d), true, false);
				if (risen != null) {
					risen(level, data, lair, risen, now, "a tremor");
					// At most one tremor rises per check. Four tries are made to find a spot for
					// it.
					return;
				}
			}
		} else if (bigMass >= 2 && !big && LairRules.big(lair.stage, config.stages.get())) {
			TremorEntity risen = TremorManager.spawn(level,
					BlockPos.containing(lair.x, lair.y - lair.craterDepth + 1, lair.z), true, false);
			if (risen != null) {
				risen.setMass(bigMass);
				// The big one's mass is eased up from 0.
				risen.easeMass(0.0, bigMass, now);
				risen(level, data, lair, risen, now, "the big one, of mass " + bigMass + ",");
			}
		}
	}

	/** Records a tremor risen from a lair. */
	private static void risen(ServerLevel level, LairData data, LairData.Lair lair, TremorEntity risen, long now,
			String what) {
		lair.lastRise = now;
		data.setDirty();
		tremor.core.math.Vec3 at = risen.crawler().position();
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Lair #%d: %s rises at %.0f %.0f %.0f (tremor #%d)",
				lair.id, what, at.x(), at.y(), at.z(), risen.instance()));
		status(level, "lair: RISE");
	}

	private static void onServerStopped(ServerStoppedEvent event) {
		COLUMNS.clear();
		CAVING.clear();
		caved = 0;
		// Heaped positions are kept only in memory. After a restart a wider crater has no heaps to
		// take back and digs at once.
		HEAPED.clear();
		SWALLOWED.clear();
		CAME_BACK.clear();
		SENT.clear();
		SINKING.clear();
		NOT_BEFORE.clear();
		STAINS.clear();
		PLACED.clear();
	}

	private static final Map<LairData.Lair, LairStain> STAINS = new WeakHashMap<>();
}
