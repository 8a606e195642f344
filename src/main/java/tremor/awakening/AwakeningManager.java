package tremor.awakening;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.entity.Police;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.hollow.HollowEvent;

/**
 * The awakenings: at most one per dimension. An awakened tremor that has its player within reach
 * takes them; a police of a huge tremor that has a player over it grabs them for a carry. Also
 * drives the carries and the quicksand, and answers who can be taken.
 */
public final class AwakeningManager {

	/** The awakening of each dimension that has one. */
	private static final Map<ServerLevel, Awakening> RUNNING = new LinkedHashMap<>();

	private AwakeningManager() {}

	/** Whether the player can be taken now: survival mode, no Awakening on them, not carried. */
	public static boolean takeable(ServerPlayer player) {
		return !player.isCreative() && !player.isSpectator() && of(player.getUUID()) == null
				&& !Carry.carried(player.getUUID());
	}

	/** Whether an Awakening runs in this dimension. */
	public static boolean runs(ServerLevel level) {
		return RUNNING.containsKey(level);
	}

	/**
	 * A carried player is swallowed into the huge tremor that ran over them, as it is right now.
	 *
	 * @return the awakening it starts, or null when one runs here already or the player cannot be taken
	 */
	public static Awakening carried(ServerLevel level, ServerPlayer player, TremorRuntime big) {
		if (runs(level) || !takeable(player) || big.entity() == null) {
			return null;
		}
		return start(level, player, big, false, true);
	}

	/** The awakening and the carries of a dimension, a line each, or null if there are none. */
	public static String describe(ServerLevel level, double x, double z) {
		Awakening awakening = RUNNING.get(level);
		String carries = Carry.describe(level);
		if (awakening == null) {
			return carries;
		}
		String text = awakening.describe(x, z);
		return carries == null ? text : text + "\n" + carries;
	}

	/** Calls off the Awakening on this player; false when there is none. */
	public static boolean callOff(ServerPlayer player, String why) {
		Awakening awakening = of(player.getUUID());
		if (awakening == null) {
			return false;
		}
		awakening.end(why);
		return true;
	}

	/** Calls off the Awakening of this dimension, if one runs. */
	public static void cancelAll(ServerLevel level, String why) {
		Awakening awakening = RUNNING.get(level);
		if (awakening != null) {
			awakening.end(why);
		}
	}

	/** An awakening that is over leaves the list. */
	static void forget(Awakening awakening) {
		RUNNING.remove(awakening.level(), awakening);
	}

	/** The awakening on this player, wherever it runs; null if none. */
	private static Awakening of(UUID player) {
		for (Awakening awakening : RUNNING.values()) {
			if (awakening.target().equals(player)) {
				return awakening;
			}
		}
		return null;
	}

	private static Awakening start(ServerLevel level, ServerPlayer player, TremorRuntime runtime, boolean ambush,
			boolean carried) {
		Awakening awakening = new Awakening(level, player, runtime, ambush, carried);
		RUNNING.put(level, awakening);
		awakening.begin(player);
		return awakening;
	}

	// ---- the tick ------------------------------------------------------------------------------

	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		long now = level.getGameTime();
		Quicksand.tick(level);
		Carry.tick(level);
		Awakening awakening = RUNNING.get(level);
		if (awakening != null) {
			String over = awakening.tick(now);
			if (over != null) {
				awakening.end(over);
			}
			return;
		}
		awaken(level);
		if (!runs(level)) {
			grab(level);
		}
	}

	/** An awakened tremor with a player within reach of its bump takes them. */
	private static void awaken(ServerLevel level) {
		for (TremorRuntime runtime : TremorManager.runtimes(level)) {
			TremorEntity entity = runtime.entity();
			// A huge tremor takes its players through its police and the carry; a police grabs.
			if (entity == null || entity.stage() != Stage.AWAKENING || entity.leaving() || entity.absorbed()
					|| !entity.aiEnabled() || Mass.huge(entity.mass()) || Police.parent(runtime) != null) {
				continue;
			}
			Vec3 bump = entity.crawler().position();
			double reach = Math.max(AwakeningRules.TAKE_REACH, entity.shape().sigmaSide());
			// Its quarry if it has one in reach, otherwise the nearest player in reach.
			ServerPlayer taken = null;
			double best = Double.POSITIVE_INFINITY;
			UUID quarry = runtime.quarry();
			for (ServerPlayer player : level.players()) {
				Vec3 feet = new Vec3(player.getX(), player.getY(), player.getZ());
				if (!takeable(player) || !player.isAlive() || !AwakeningRules.reaches(bump, feet, reach)) {
					continue;
				}
				double d = player.getUUID().equals(quarry) ? -1 : bump.distance(feet);
				if (d < best) {
					best = d;
					taken = player;
				}
			}
			if (taken != null) {
				boolean ambush = level.getRandom().nextDouble()
						< Difficulty.current().ambushChance(AwakeningRules.AMBUSH_CHANCE);
				start(level, taken, runtime, ambush, false);
				return;
			}
		}
	}

	/** A police of a huge tremor with a player over its bump grabs them: the carry begins. */
	private static void grab(ServerLevel level) {
		for (TremorRuntime police : TremorManager.runtimes(level)) {
			TremorEntity entity = police.entity();
			TremorRuntime parent = entity == null || entity.leaving() ? null : Police.parent(police);
			if (parent == null || parent.entity() == null || !Mass.huge(parent.entity().mass())
					|| Carry.grabbing(police)) {
				continue;
			}
			Vec3 bump = entity.crawler().position();
			for (ServerPlayer player : level.players()) {
				if (takeable(player) && player.isAlive()
						&& Carry.grabs(bump, new Vec3(player.getX(), player.getY(), player.getZ()))
						&& Carry.start(level, player, police, parent)) {
					break;
				}
			}
		}
	}

	// ---- the hooks -----------------------------------------------------------------------------

	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level && RUNNING.containsKey(level)) {
			RUNNING.get(level).end("its dimension unloads");
		}
	}

	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Carry.loggedOut(player);
		Awakening awakening = of(player.getUUID());
		if (awakening != null) {
			awakening.end("logged out");
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Awakening awakening = of(player.getUUID());
		if (awakening == null) {
			tell(player);
			return;
		}
		// Handed over, the player arrives in the hollow; any other way out of the dimension ends it.
		HollowEvent hollow = awakening.hollow();
		if (hollow != null && player.level() == hollow.level()) {
			awakening.arrived(player);
		} else if (!awakening.handed()) {
			awakening.end("left the dimension");
		}
		tell(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			tell(player);
		}
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			tell(player);
		}
	}

	/** A player who comes into a dimension is told of the awakening running there, if one does. */
	private static void tell(ServerPlayer player) {
		Awakening awakening = RUNNING.get(player.serverLevel());
		if (awakening != null) {
			PacketDistributor.sendToPlayer(player, awakening.payload());
		}
	}

	/** The taken player's death, once every other handler has had it, ends the awakening. */
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Awakening awakening = of(player.getUUID());
		// In the hollow, the hollow sees to a death.
		if (awakening != null && !awakening.handed()) {
			awakening.end("died");
		}
	}

	/** A taken or carried player's falls neither hurt nor sound. */
	public static void onLivingFall(LivingFallEvent event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& (of(player.getUUID()) != null || Carry.carried(player.getUUID()))) {
			event.setCanceled(true);
		}
	}

	/** Before anything else stops: every awakening and carry is ended and the sand is put back. */
	public static void onServerStopping(ServerStoppingEvent event) {
		for (Awakening awakening : new ArrayList<>(RUNNING.values())) {
			awakening.end("the server stops");
		}
		Carry.clear();
		Quicksand.stopAll();
	}

	/** A hollow the awakening handed its player to has ended: the awakening is over with it. */
	public static void onHollowEnded(HollowEvent event) {
		for (Awakening awakening : List.copyOf(RUNNING.values())) {
			if (awakening.hollow() == event) {
				awakening.finish(event.outcome().id() + ": " + event.why());
			}
		}
	}
}
