package tremor.awakening;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.config.TremorConfig;
import tremor.core.behavior.Mass;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.shape.AwakeningParams;
import tremor.core.shape.BumpParams;
import tremor.debug.DebugProbe;
import tremor.entity.Listeners;
import tremor.entity.MinorIds;
import tremor.entity.Police;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorStatePayload;
import tremor.sound.TremorSounds;

/**
 * One carry across its whole life: the quick swallow out of the street,
 * the black, the player put down under a new hill ahead of the huge
 * tremor, the wait while that hill sinks, the huge tremor running over
 * the player, and the swallow into it.
 *
 * <p>Every way the carry ends - the huge tremor gone, leaving or absorbed,
 * the player logging out, dying or leaving the dimension - frees the player.
 */
public final class Carry {

	/** Blocks from the kidnapper's bump that still counts as a grab. */
	static final double GRAB_REACH = 3.0;

	// The timetable: swallow out of the street, the black, the wait under
	// the hill, the hill gone from the light, the fall, the crossing.
	static final int SWALLOW_TICKS = 20;
	static final int FADE_TICKS = 10;
	static final int BLACK_TICKS = 16;
	static final int RISE_TICKS = 20;
	static final int LIGHT_TICKS = 30;
	static final int SINK_TICKS = 30;
	/** Ahead of the huge tremor's bump the carried is put down, in σ. */
	static final double AHEAD_SIDES = 1.5;
	/** The hold hill sinks to this share of hill height. */
	static final double HOLD_SHARE = 0.5;
	/** The crossing ends when the bump arrives within this many σ. */
	static final double RUN_OVER_SIDES = 0.5;
	/** How often the huge tremor's heading is re-aimed at the carry. */
	static final int AIM_TICKS = 10;
	/** Patience: beyond this the huge tremor takes the carried as it is. */
	static final int RUN_OVER_TICKS = 400;

	static final int SWELL_TICKS = 10;
	static final int STAND_TICKS = 20;
	static final double GONE_HEIGHT = 0.02;
	static final int GONE_TICKS = 60;

	// ---- shared plumbing -------------------------------------------------

	private enum Step { SWALLOW, DARK, HELD, RUN_OVER }

	/** A bump of its own, grown in, held, shrunk away again - and freed. */
	private static final class Hill {

		final ServerLevel level;
		final int instance = MinorIds.next();
		final Vec3 at;
		final BumpParams shape;
		final Set<UUID> told = new HashSet<>();
		double from;
		double to;
		long since;
		int ticks;
		boolean synced;
		double thenHeight;
		int thenTicks;
		/**
		 * Long.MIN_VALUE means no step is pending.
		 */
		long thenAt = Long.MIN_VALUE;

		Hill(ServerLevel level, Vec3 at) {
			this.level = level;
			this.at = at;
			BumpParams d = BumpParams.defaults();
			double sigma = SHAPE.hillSigma();
			shape = new BumpParams(SHAPE.hillHeight(), sigma, sigma, sigma,
					d.trailLag(), d.trailSigma(), 0, d.jitter());
		}

		void to(double height, int ticks, long now) {
			// Starts from the height right now, so changing course mid-ease never jumps. It also
			// drops any pending step set by then().
			from = height(now);
			to = height;
			since = now;
			this.ticks = ticks;
			thenAt = Long.MIN_VALUE;
		}

		/** From the given tick on: ease to this height. */
		void then(double height, int ticks, long at) {
			thenHeight = height;
			thenTicks = ticks;
			thenAt = at;
		}

		double height(long now) {
			// Eases with smoothstep, flat at both ends; t is clamped to 0..1, so 25% of the time
			// gives 15.6% of the way (0.0625 * 2.5). A length of zero or less jumps straight to
			// the target.
			double t = ticks <= 0 ? 1 : Math.max(0, Math.min(1, (double) (now - since) / ticks));
			return from + (to - from) * (t * t * (3 - 2 * t));
		}

		/** @return whether the hill is gone and should be forgotten */
		boolean tick(long now) {
			// A pending step comes due before the gone test, so a hill set to sink later is not
			// dropped early.
			if (thenAt != Long.MIN_VALUE && now >= thenAt) {
				to(thenHeight, thenTicks, now);
			}
			// Gone only once it eases toward zero or below and the ease has run out. The absent
			// message lets clients drop the bump.
			if (to <= 0 && now - since >= ticks) {
				PacketDistributor.sendToPlayersInDimension(level,
						TremorStatePayload.absent(instance, now));
				return true;
			}
			// Syncs on the first tick, then on game ticks divisible by the sync interval.
			if (!synced || now % TremorConfig.COMMON.syncInterval.get() == 0) {
				synced = true;
				Listeners.sync(level, instance, shape, at, Vec3.UNIT_Y, Vec3.UNIT_X,
						Vec3.ZERO, height(now), 0, told, now);
			}
			return false;
		}
	}

	// ---- statics ---------------------------------------------------------

	private static final AwakeningParams SHAPE = AwakeningParams.defaults();

	/** Police tremors that grabbed, sinking until they are gone. */
	private static final class Sinking {
		final TremorRuntime police;
		final long since;

		Sinking(TremorRuntime police, long since) {
			this.police = police;
			this.since = since;
		}
	}

	private static final Map<UUID, Carry> CARRIES = new HashMap<>();
	private static final List<Hill> HILLS = new ArrayList<>();
	private static final List<Sinking> SINKING = new ArrayList<>();

	// ---- the carry -------------------------------------------------------

	private final ServerLevel level;
	private final UUID target;
	private final ServerPlayer instance;
	private final String name;
	private final int parent;
	private final Root root = new Root();

	private Step step = Step.SWALLOW;
	private long since;
	private Hill swallow;
	private Hill hold;
	private boolean black;
	private boolean lit;
	private boolean sinking;
	private long darknessEnd = Long.MIN_VALUE;

	private Carry(ServerLevel level, ServerPlayer player, int parent) {
		this.level = level;
		this.target = player.getUUID();
		this.instance = player;
		this.name = player.getGameProfile().getName();
		this.parent = parent;
		this.since = level.getGameTime();
	}

	public static boolean carried(UUID player) {
		return CARRIES.containsKey(player);
	}

	public static boolean grabbing(TremorRuntime police) {
		for (Sinking s : SINKING) {
			// Compared by identity, as held in SINKING.
			if (s.police == police) {
				return true;
			}
		}
		return false;
	}

	/** Whether a bump is within grab reach of a player's feet. */
	static boolean grabs(Vec3 bump, Vec3 feet) {
		return AwakeningRules.reaches(bump, feet, GRAB_REACH);
	}

	/**
	 * Start a carry against a police tremor the grab test found. Fails if the
	 * player is carried already or either tremor has no entity.
	 */
	static boolean start(ServerLevel level, ServerPlayer player, TremorRuntime police,
			TremorRuntime parent) {
		// Nothing is registered or changed unless both tremors have entities and the player is
		// free.
		if (carried(player.getUUID()) || parent == null || parent.entity() == null
				|| police.entity() == null) {
			return false;
		}
		long now = level.getGameTime();
		Carry carry = new Carry(level, player, parent.entity().instance());
		// Registered first, so the player counts as carried from here on.
		CARRIES.put(carry.target, carry);
		carry.root.start(player);
		carry.darken(player);

		// The swallow: a hill of its own, swelled close under the player's feet.
		BlockPos under = BlockPos.containing(
				player.getX(), player.getY() - 0.2, player.getZ());
		carry.swallow = new Hill(level, new Vec3(
				under.getX() + 0.5, under.getY() + 0.5, under.getZ() + 0.5));
		carry.swallow.to(SHAPE.hillHeight(), SWALLOW_TICKS, now);
		HILLS.add(carry.swallow);

		// The police leaves, without AI, and sinks away.
		TremorEntity p = police.entity();
		// Leaving and without AI, it no longer counts when the command picks a police, because
		// grabbing() now finds it.
		p.setLeaving(true);
		police.setAi(false);
		SINKING.add(new Sinking(police, now));
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				TremorSounds.PULL, SoundSource.HOSTILE,
				(float) TremorConfig.COMMON.transitionVolume.getAsDouble(), 0.9f);

		Vec3 bump = p.crawler().position();
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Police #%d of tremor #%d grabs "
				+ "%s at %.1f %.1f %.1f (its bump at %.1f %.1f %.1f): the carry begins",
				p.instance(), carry.parent, carry.name, player.getX(), player.getY(),
				player.getZ(), bump.x(), bump.y(), bump.z()));
		return true;
	}

	/** Drive every carry and its hills with the world. */
	static void tick(ServerLevel level) {
		long now = level.getGameTime();
		// Iterates over a copy, because a carry may end and remove itself from CARRIES while
		// ticking.
		for (Carry carry : List.copyOf(CARRIES.values())) {
			if (carry.level == level) {
				carry.tick(now);
			}
		}
		// Hills tick after the carries, so a course set by a carry this tick takes effect at once.
		HILLS.removeIf(hill -> hill.level == level && hill.tick(now));
		SINKING.removeIf(s -> s.police.level() == level && sunk(s, now));
	}

	/** A carried player logging out ends the carry. */
	static void loggedOut(ServerPlayer player) {
		Carry carry = CARRIES.get(player.getUUID());
		if (carry != null) {
			carry.end("logged out");
		}
	}

	static void clear() {
		for (Carry carry : List.copyOf(CARRIES.values())) {
			carry.end("the server stops");
		}
		// Hills are dropped without their absent message.
		HILLS.clear();
		SINKING.clear();
	}

	/** The carries of a dimension, or null if there are none. */
	static String describe(ServerLevel level) {
		StringBuilder text = new StringBuilder();
		for (Carry carry : CARRIES.values()) {
			if (carry.level == level) {
				text.append(text.length() == 0 ? "" : "\n").append(String.format(Locale.ROOT,
						"Carry of %s to tremor #%d: %s for %.1f s", carry.name, carry.parent,
						carry.step.name().toLowerCase(Locale.ROOT).replace('_', '-'),
						(level.getGameTime() - carry.since) / 20.0));
			}
		}
		return text.length() == 0 ? null : text.toString();
	}

	// ---- /tremor carry: the scratch command ------------------------------

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("carry").executes(Carry::command);
	}

	private static int command(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = source.getLevel();
		if (!AwakeningManager.takeable(player)) {
			source.sendFailure(Component.literal(
					"You cannot be taken now: survival mode, no Awakening, not carried"));
			return 0;
		}
		if (AwakeningManager.runs(level)) {
			source.sendFailure(Component.literal("An Awakening runs here already"));
			return 0;
		}

		// Whichever police comes closest - or the probed huge tremor gets one
		// dispatched right now.
		TremorRuntime police = null;
		double best = Double.POSITIVE_INFINITY;
		for (TremorRuntime runtime : TremorManager.runtimes(level)) {
			// Nearest by squared distance, among polices that are not already grabbing.
			if (Police.parent(runtime) != null && !grabbing(runtime)) {
				double d = player.distanceToSqr(runtime.entity().crawler().position().x(),
						runtime.entity().crawler().position().y(),
						runtime.entity().crawler().position().z());
				if (d < best) {
					best = d;
					police = runtime;
				}
			}
		}
		TremorRuntime parent = police == null ? null : Police.parent(police);
		if (police == null) {
			TremorRuntime runtime = DebugProbe.tremor(level, player,
					player.getX(), player.getY(), player.getZ());
			// When the probe hits a police, its parent is used. Only a huge parent gets a police
			// sent.
			parent = runtime == null ? null : (Police.parent(runtime) != null
					? Police.parent(runtime) : runtime);
			police = parent != null && parent.entity() != null
					&& Mass.huge(parent.entity().mass())
					? Police.sendNow(parent) : null;
		}
		if (police == null || !start(level, player, police, parent)) {
			source.sendFailure(Component.literal(
					"No police and no huge tremor to send one (/tremor mass 4)"));
			return 0;
		}
		int instance = police.entity().instance();
		source.sendSuccess(() -> Component.literal("Police #" + instance + " grabs you"), false);
		// The police's instance number is the command's result.
		return instance;
	}

	// ---- a carry ticking ---------------------------------------------------

	private ServerPlayer player() {
		return level.getServer().getPlayerList().getPlayer(target);
	}

	private void tick(long now) {
		ServerPlayer player = player();
		// A respawn replaces the ServerPlayer object, so a player that is not the one seen at the
		// start counts as died.
		String gone = player == null || player.hasDisconnected() ? "logged out"
				: !player.isAlive() || player != instance ? "died"
				: player.level() != level ? "left the dimension" : null;
		if (gone != null) {
			end(gone);
			return;
		}
		// If the huge tremor is gone, leaving or absorbed, the carry ends.
		TremorRuntime big = TremorManager.byInstance(level, parent);
		if (big == null || big.entity() == null
				|| big.entity().leaving() || big.absorbed()) {
			end("its huge tremor is gone");
			return;
		}
		// The root is kept on every tick until the carry ends.
		root.hold(player);
		long t = now - since;

		switch (step) {
			case SWALLOW -> {
				darken(player);
				if (t >= SWALLOW_TICKS) {
					blackout(player, true);
					step(Step.DARK, now);
				}
			}
			case DARK -> {
				darken(player);
				if (t >= BLACK_TICKS) {
					if (move(player, big, now)) {
						step(Step.HELD, now);
					} else {
						end("no room before its huge tremor");
					}
				}
			}
			case HELD -> {
				if (!lit && t >= LIGHT_TICKS) {
					lit = true;
					undarken(player);
					blackout(player, false);
				}
				// The sink starts at 40 ticks and lasts SINK_TICKS, so it is done at 70. At that
				// point the crossing begins.
				if (!sinking && t >= 40) {
					sinking = true;
					hold.to(SHAPE.hillHeight() * HOLD_SHARE, SINK_TICKS, now);
				}
				if (t >= 70) {
					// Anger it up to hunting: it breaks for the carried.
					double hunt = TremorConfig.COMMON.huntAt.get() + 5;
					if (big.entity().anger() < hunt) {
						big.setAnger(hunt);
					}
					step(Step.RUN_OVER, now);
					// Aims at once, so it does not wait for the first AIM_TICKS boundary.
					aim(big, player);
				}
			}
			case RUN_OVER -> {
				if (t % AIM_TICKS == 0) {
					aim(big, player);
				}
				Vec3 at = big.entity().crawler().position();
				// Only the horizontal distance counts; height is ignored.
				double off = Math.hypot(at.x() - player.getX(), at.z() - player.getZ());
				// Within 0.5 sigma, or after 400 ticks (20 s) at the latest, the carried is taken
				// as they are.
				if (off <= RUN_OVER_SIDES * big.entity().shape().sigmaSide()
						|| t >= RUN_OVER_TICKS) {
					runOver(player, big, now, off);
				}
			}
		}
	}

	private void step(Step next, long now) {
		step = next;
		since = now;
	}

	/**
	 * Put the carried down on standable ground ahead of the huge tremor,
	 * under a new hill.
	 */
	private boolean move(ServerPlayer player, TremorRuntime big, long now) {
		Vec3 c = big.entity().crawler().position();
		Vec3 f = big.entity().crawler().forward();
		// Heading fallback order: the horizontal forward vector, then the direction from the bump
		// to the player, then +z.
		double fx = f.x(), fz = f.z(), length = Math.hypot(fx, fz);
		if (length < 1.0e-6) {
			fx = player.getX() - c.x();
			fz = player.getZ() - c.z();
			length = Math.hypot(fx, fz);
		}
		if (length < 1.0e-6) {
			fx = 0;
			fz = 1;
			length = 1;
		}
		double heading = Math.atan2(fz / length, fx / length);
		double ahead = AHEAD_SIDES * big.entity().shape().sigmaSide();
		BlockPos floor = null;
		for (int i = 0; i < 9 && floor == null; i++) {
			// (i + 1) / 2 is integer division. Offsets run 0, +0.45, -0.45, +0.9, -0.9 … ±1.8 rad,
			// alternating sides, each 1.5 sigma from the bump.
			double angle = heading + ((i + 1) / 2) * 0.45 * (i % 2 == 0 ? -1 : 1);
			long node = big.snap(BlockPos.containing(c.x() + Math.cos(angle) * ahead,
					c.y() + 1, c.z() + Math.sin(angle) * ahead));
			// Long.MIN_VALUE from snap means no node was found there.
			BlockPos p = node == Long.MIN_VALUE ? null
					: new BlockPos(VoxelPos.x(node), VoxelPos.y(node), VoxelPos.z(node));
			if (p != null && standable(p)) {
				floor = p;
			}
		}
		if (floor == null) {
			return false;
		}
		double x = floor.getX() + 0.5;
		double y = floor.getY() + 1;
		double z = floor.getZ() + 0.5;
		// Faces the player toward the bump. The -90 turns the math angle into a Minecraft yaw.
		float yaw = (float) Math.toDegrees(Math.atan2(c.z() - z, c.x() - x)) - 90f;
		// The root is released around the teleport and started again at the new spot.
		root.release();
		player.teleportTo(level, x, y, z, yaw, player.getXRot());
		root.start(player);

		// The hill of the street sinks; a new one rises directly under the player.
		swallow.to(0, SINK_TICKS, now);
		hold = new Hill(level, new Vec3(x, floor.getY() + 0.5, z));
		hold.to(SHAPE.hillHeight(), RISE_TICKS, now);
		HILLS.add(hold);
		Tremor.LOGGER.info(String.format(Locale.ROOT,
				"Carry: %s is put into a hill before tremor #%d at %.1f %.1f %.1f",
				name, parent, x, y, z));
		return true;
	}

	private boolean standable(BlockPos floor) {
		// Needs a solid floor block and two empty blocks above it for the player's height.
		return !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
				&& level.getBlockState(floor.above())
				.getCollisionShape(level, floor.above()).isEmpty()
				&& level.getBlockState(floor.above(2))
				.getCollisionShape(level, floor.above(2)).isEmpty();
	}

	/** Keep the big tremor's heading on the carry: it crosses over it. */
	private static void aim(TremorRuntime big, ServerPlayer player) {
		long goal = big.snap(BlockPos.containing(
				player.getX(), player.getY() - 0.2, player.getZ()));
		if (goal != Long.MIN_VALUE) {
			big.moveTo(goal, null);
		}
	}

	/** Under the bump: swallow into the huge tremor, or let go if it cannot. */
	private void runOver(ServerPlayer player, TremorRuntime big, long now, double off) {
		// Removed directly instead of through end(), so on success the darkness stays and the hold
		// hill is not sunk at once.
		CARRIES.remove(target);
		root.release();
		boolean taken = swallowInto(level, player, big);
		if (taken) {
			// The hill swells to full in 10 ticks. Its sink starts after those 10 ticks plus the
			// configured swallow ticks plus RISE_TICKS.
			hold.to(SHAPE.hillHeight(), STAND_TICKS / 2, now);
			hold.then(0, SINK_TICKS, now + STAND_TICKS / 2
					+ TremorConfig.COMMON.awakening.swallowTicks.get() + RISE_TICKS);
		} else {
			hold.to(0, SINK_TICKS, now);
		}
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Carry: tremor #%d %s %s (%.1f blocks off)",
				parent, taken ? "runs over and swallows" : "cannot swallow now (an Awakening runs here), it lets go of",
				name, off));
		if (!taken) {
			// The swallow failed: the player gets their sight back.
			undarken(player);
		}
	}

	/** The swallow itself: into whatever the huge tremor is right now. */
	private static boolean swallowInto(ServerLevel level, ServerPlayer player, TremorRuntime big) {
		return AwakeningManager.carried(level, player, big) != null;
	}

	/** Set the carried free: every marking undone, every hill gone. */
	private void end(String why) {
		// Works whatever the step: null hills are skipped, and undarken and blackout undo only
		// what was given.
		CARRIES.remove(target);
		long now = level.getGameTime();
		root.release();
		ServerPlayer player = player();
		if (player != null) {
			undarken(player);
			if (black) {
				blackout(player, false);
			}
		}
		if (swallow != null) {
			swallow.to(0, SINK_TICKS, now);
		}
		if (hold != null) {
			hold.to(0, SINK_TICKS, now);
		}
		Tremor.LOGGER.info("Carry of {} to tremor #{} ends: {}", name, parent, why);
	}

	private void blackout(ServerPlayer player, boolean dark) {
		black = dark;
		PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, FADE_TICKS));
	}

	/** Keeps darkness on the player, remembering when the darkness given here ends. */
	private void darken(ServerPlayer player) {
		MobEffectInstance current = player.getEffect(MobEffects.DARKNESS);
		// Refreshes the 80-tick darkness once it has 50 ticks or less left. It is not ambient and
		// shows no particles.
		if (current == null || current.endsWithin(50)) {
			player.addEffect(new MobEffectInstance(
					MobEffects.DARKNESS, 80, 0, false, false));
			// The end tick is kept, so undarken removes only darkness given here, not darkness
			// from elsewhere.
			darknessEnd = level.getGameTime() + 80;
		}
	}

	private void undarken(ServerPlayer player) {
		if (darknessEnd == Long.MIN_VALUE) {
			return;
		}
		MobEffectInstance current = player.getEffect(MobEffects.DARKNESS);
		if (current != null && AwakeningRules.ownDarkness(
				current.getDuration(), darknessEnd, level.getGameTime())) {
			player.removeEffect(MobEffects.DARKNESS);
		}
		// Reset, so a second call does nothing.
		darknessEnd = Long.MIN_VALUE;
	}

	/** A grabbing police despawns once it has flattened out, or after a while at the latest. */
	private static boolean sunk(Sinking s, long now) {
		TremorEntity e = s.police.entity();
		if (e == null) {
			return true;
		}
		// Despawns once the mass ease is done and it is nearly flat, or after 60 ticks regardless.
		// A police without an entity is simply dropped.
		if ((!e.massEasing(now) && e.crawler().amplitude() < GONE_HEIGHT) || now - s.since > GONE_TICKS) {
			TremorManager.despawn(s.police);
			return true;
		}
		return false;
	}
}
