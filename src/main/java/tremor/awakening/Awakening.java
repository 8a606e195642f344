package tremor.awakening;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.entity.TremorRuntime;
import tremor.hollow.HollowEvent;
import tremor.hollow.HollowManager;
import tremor.network.TremorAwakeningPayload;
import tremor.network.TremorAwakeningPayload.Phase;
import tremor.network.TremorBlackoutPayload;
import tremor.sound.TremorSounds;

/**
 * One awakening: an awakened tremor taking one player. The ground builds up under them, then
 * either opens into quicksand at once (an ambush) or the tremor rises round them; either way they
 * are swallowed, held under a while, and handed to the hollow. Until the hollow has ended it
 * stays, so the player counts as taken, and it puts the ground back when it is over.
 *
 * <p>Its tremor is absorbed the whole time: its bump is the awakening's to move.
 */
public final class Awakening {

	/** Ticks an ambush builds up before the sand opens. */
	static final int AMBUSH_BUILDUP = 10;

	/** Ticks the risen tremor takes to close over the player. */
	static final int CLOSE_TICKS = 20;

	/** How often the tremor is sent anew to under the focus. */
	static final int AIM_TICKS = 10;

	/** How often the ground thumps while it builds up. */
	static final int THUMP_TICKS = 20;

	/** Ticks past the end of the pull after which the player is taken wherever they are. */
	static final int TAKE_GRACE = 20;

	/** How long the screen takes to go black, and to come back in the hollow. */
	static final int FADE_TICKS = 20;
	static final int ARRIVE_FADE = 40;

	/** How fast a held player is drawn down, at the least and at the end of the pull (blocks per tick). */
	static final double DRAW = 0.04;
	static final double DRAW_MORE = 0.08;

	private final ServerLevel level;
	private final UUID target;
	/** The player object seen at the start; another one (a respawn) means they died. */
	private final ServerPlayer instance;
	private final String name;
	private final TremorRuntime runtime;
	/** Swallowed at once into a huge tremor that ran over a carried player. */
	private final boolean carried;
	private final int tremor;
	private final long began;
	private final Root root = new Root();

	private boolean ambush;
	private Vec3 focus;
	private Phase phase = Phase.BUILDUP;
	private PhaseClock clock;
	private Quicksand mud;
	private boolean gripped;
	private boolean black;
	/** Game time it swallowed the player; Long.MIN_VALUE before. */
	private long swallowedAt = Long.MIN_VALUE;
	/** The hollow the player was handed to; null before. */
	private HollowEvent hollow;
	private boolean finished;

	Awakening(ServerLevel level, ServerPlayer player, TremorRuntime runtime, boolean ambush, boolean carried) {
		this.level = level;
		this.target = player.getUUID();
		this.instance = player;
		this.name = player.getGameProfile().getName();
		this.runtime = runtime;
		this.ambush = ambush;
		this.carried = carried;
		this.tremor = runtime.entity() == null ? 0 : runtime.entity().instance();
		this.began = level.getGameTime();
		this.focus = feet(player);
	}

	/** The target, while logged in; null otherwise. */
	public ServerPlayer player() {
		return level.getServer().getPlayerList().getPlayer(target);
	}

	ServerLevel level() {
		return level;
	}

	UUID target() {
		return target;
	}

	HollowEvent hollow() {
		return hollow;
	}

	/** Whether the player has been handed to the hollow. */
	boolean handed() {
		return hollow != null;
	}

	/** Begins: the tremor is taken for it, and the ground starts to build up (or, carried, swallows at once). */
	void begin(ServerPlayer player) {
		long now = level.getGameTime();
		runtime.setAbsorbed(true);
		TremorTriggers.fire(TremorTriggers.AWAKENING, player);
		if (carried) {
			ambush = false;
			phase = Phase.SWALLOWING;
			clock = new PhaseClock(now, 0);
			swallowed(player, now);
		} else {
			clock = new PhaseClock(now, ambush ? AMBUSH_BUILDUP
					: Difficulty.current().buildupTicks(AwakeningRules.BUILDUP_SECONDS));
			aim();
			level.playSound(null, focus.x(), focus.y(), focus.z(), TremorSounds.RUMBLE.get(), SoundSource.HOSTILE,
					2.0F, 0.6F);
		}
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Awakening: tremor #%d %s %s at %.1f %.1f %.1f%s", tremor,
				carried ? "swallows" : "awakens under", name, focus.x(), focus.y(), focus.z(),
				carried ? " (carried to it)" : ambush ? " (an ambush)" : ""));
		send();
	}

	/** One tick; the reason it ends, or null while it goes on. */
	String tick(long now) {
		ServerPlayer player = player();
		if (hollow != null) {
			// The hollow is being drawn while the player waits under the ground: they are held,
			// and let go once it has them.
			if (player != null && player.level() == level && player.isAlive()) {
				hold(player);
			} else {
				root.release();
			}
			return null;
		}
		// A respawn replaces the player object, so another one than at the start counts as died.
		String gone = player == null || player.hasDisconnected() ? "logged out"
				: !player.isAlive() || player != instance ? "died"
				: player.level() != level ? "left the dimension"
				: player.isCreative() || player.isSpectator() ? "no longer in survival" : null;
		if (gone != null) {
			return gone;
		}
		if (runtime.entity() == null) {
			return "its tremor is gone";
		}
		return switch (phase) {
			case BUILDUP -> buildup(player, now);
			case EMERGING -> emerging(player, now);
			case SWALLOWING -> swallowing(player, now);
			case OVER -> null;
		};
	}

	/** The ground builds up under the player, following them; then it opens or the tremor rises. */
	private String buildup(ServerPlayer player, long now) {
		if (player.onGround()) {
			focus = feet(player);
		}
		// Only a build-up can be outrun: once the ground gives way it is too late.
		Vec3 bump = runtime.entity().crawler().position();
		if (Math.hypot(bump.x() - player.getX(), bump.z() - player.getZ()) > AwakeningRules.OUTRUN) {
			return "outran it";
		}
		long t = clock.elapsed(now);
		// The tremor follows under the focus, and clients are told where it is now.
		if (t % AIM_TICKS == 0) {
			aim();
			send();
		}
		if (t % THUMP_TICKS == 0) {
			level.playSound(null, focus.x(), focus.y(), focus.z(), TremorSounds.THUMP.get(), SoundSource.HOSTILE,
					1.5F, 0.6F);
		}
		if (!clock.over(now)) {
			return null;
		}
		// An ambush needs ground that takes the sand; elsewhere the tremor rises instead.
		if (ambush && !Quicksand.fits(level, focus, AwakeningRules.SAND_RADIUS)) {
			ambush = false;
		}
		if (ambush) {
			mud = new Quicksand(level, focus, AwakeningRules.SAND_RADIUS);
			enter(Phase.SWALLOWING, AwakeningRules.PULL_TICKS, now);
			level.playSound(null, focus.x(), focus.y(), focus.z(), TremorSounds.PULL.get(), SoundSource.HOSTILE,
					(float) TremorConfig.COMMON.transitionVolume.getAsDouble(), 0.8F);
		} else {
			root.start(player);
			aim();
			enter(Phase.EMERGING, AwakeningRules.EMERGE_TICKS, now);
			level.playSound(null, focus.x(), focus.y(), focus.z(), TremorSounds.RAGE.get(), SoundSource.HOSTILE,
					2.0F, 0.7F);
		}
		return null;
	}

	/** The tremor rises round the rooted player, then closes over them. */
	private String emerging(ServerPlayer player, long now) {
		root.hold(player);
		if (clock.over(now)) {
			enter(Phase.SWALLOWING, CLOSE_TICKS, now);
			blackout(player, true);
		}
		return null;
	}

	/** The pull: out of the sand while it can still be left, or under it. */
	private String swallowing(ServerPlayer player, long now) {
		if (swallowedAt != Long.MIN_VALUE) {
			hold(player);
			return now - swallowedAt >= TremorConfig.COMMON.awakening.swallowTicks.get() ? take(player) : null;
		}
		if (mud == null) {
			// The risen tremor closes over them.
			root.hold(player);
			if (clock.over(now)) {
				swallowed(player, now);
			}
			return null;
		}
		double progress = AwakeningRules.progress(clock.elapsed(now), clock.ticks());
		boolean escapable = AwakeningRules.escapable(progress);
		// The sand is softened first, so only one who stands on firm ground past it is out.
		mud.pull(this, player, progress, AwakeningRules.ESCAPE, !escapable);
		if (escapable && mud.out(player, focus)) {
			return "got out of the sand";
		}
		Root.grip(player, true);
		gripped = true;
		if (!escapable) {
			// Past the escape point the sand draws them down, harder towards the end.
			double down = DRAW + DRAW_MORE * AwakeningRules.push(progress);
			player.setDeltaMovement(0, Math.min(player.getDeltaMovement().y, -down), 0);
			player.hurtMarked = true;
		}
		if (Quicksand.headUnder(player, focus) || clock.elapsed(now) >= clock.ticks() + TAKE_GRACE) {
			swallowed(player, now);
		}
		return null;
	}

	/** Under: held where they are, in the black, until the hollow takes them. */
	private void swallowed(ServerPlayer player, long now) {
		swallowedAt = now;
		if (mud != null) {
			mud.swallowed(this);
			Root.grip(player, false);
			gripped = false;
		}
		root.release();
		root.start(player);
		if (!black) {
			blackout(player, true);
		}
		level.playSound(null, focus.x(), focus.y(), focus.z(), TremorSounds.PULL.get(), SoundSource.HOSTILE,
				(float) TremorConfig.COMMON.transitionVolume.getAsDouble(), 0.6F);
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Awakening: %s is swallowed at %.1f %.1f %.1f, %.1f under",
				name, player.getX(), player.getY(), player.getZ(), Quicksand.sink(player, focus)));
	}

	/** Kept where the ground took them. */
	private void hold(ServerPlayer player) {
		root.hold(player);
		if (mud != null) {
			mud.hold(player, Quicksand.MAX_DEPTH);
		}
	}

	/** Handed to the hollow, with the hearts its tremor is worth; the tremor is done with them. */
	private String take(ServerPlayer player) {
		int mass = runtime.entity() == null ? 0 : runtime.entity().mass();
		hollow = HollowManager.enter(player, mass);
		if (hollow == null) {
			return "no hollow takes them";
		}
		phase = Phase.OVER;
		runtime.setAbsorbed(false);
		// A huge tremor a carried player was swallowed into goes on as it was; any other sinks away sated.
		if (!carried) {
			runtime.leave("it took " + name);
		}
		Tremor.LOGGER.info("Awakening: {} is handed to hollow #{}", name, hollow.id());
		send();
		return null;
	}

	/** The player arrived in the hollow: the black lifts there. */
	void arrived(ServerPlayer player) {
		if (black) {
			black = false;
			PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(false, ARRIVE_FADE));
		}
	}

	/** Ends it: a hollow it handed the player to ends first, and through its end this one. */
	void end(String why) {
		if (hollow != null && hollow.outcome() == null) {
			HollowManager.end(hollow, HollowEvent.Outcome.LEFT, why);
		}
		finish(why);
	}

	/**
	 * Over: the player is let go and lifted out of the sand, the sand settles, and a tremor still
	 * held goes back to hunting.
	 */
	void finish(String why) {
		if (finished) {
			return;
		}
		finished = true;
		AwakeningManager.forget(this);
		ServerPlayer player = player();
		root.release();
		if (player != null && gripped) {
			Root.grip(player, false);
		}
		if (mud != null) {
			mud.release(this, player, focus);
		}
		if (player != null && black) {
			blackout(player, false);
		}
		if (runtime.absorbed()) {
			runtime.setAbsorbed(false);
			runtime.setAnger(TremorConfig.COMMON.huntAt.get());
		}
		phase = Phase.OVER;
		send();
		Tremor.LOGGER.info(String.format(Locale.ROOT, "Awakening of %s by tremor #%d ends after %.1f s: %s", name,
				tremor, (level.getGameTime() - began) / 20.0, why));
	}

	/** The state as clients see it. */
	TremorAwakeningPayload payload() {
		return new TremorAwakeningPayload(ambush, phase, target, focus);
	}

	/** To everyone in the dimension, and to the player wherever they are. */
	private void send() {
		TremorAwakeningPayload payload = payload();
		PacketDistributor.sendToPlayersInDimension(level, payload);
		ServerPlayer player = player();
		if (player != null && player.level() != level) {
			PacketDistributor.sendToPlayer(player, payload);
		}
	}

	private void enter(Phase next, int ticks, long now) {
		phase = next;
		clock = new PhaseClock(now, ticks);
		send();
	}

	/** Sends the tremor to under the focus. */
	private void aim() {
		long node = runtime.snap(BlockPos.containing(focus.x(), focus.y() - 0.2, focus.z()));
		if (node != Long.MIN_VALUE) {
			runtime.moveTo(node, null);
		}
	}

	private void blackout(ServerPlayer player, boolean dark) {
		black = dark;
		PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, FADE_TICKS));
	}

	private static Vec3 feet(ServerPlayer player) {
		return new Vec3(player.getX(), player.getY(), player.getZ());
	}

	/** What it is doing, for the debug panel; x and z are the asker's. */
	String describe(double x, double z) {
		long now = level.getGameTime();
		return String.format(Locale.ROOT, "Awakening of %s by tremor #%d%s: %s for %.1f s, at %.1f %.1f %.1f"
						+ " (%.0f blocks from you)%s",
				name, tremor, carried ? " (carried)" : ambush ? " (ambush)" : "",
				swallowedAt != Long.MIN_VALUE && hollow == null ? "swallowed" : phase.name().toLowerCase(Locale.ROOT),
				(now - (clock == null ? began : clock.start())) / 20.0, focus.x(), focus.y(), focus.z(),
				Math.hypot(focus.x() - x, focus.z() - z), hollow == null ? "" : ", in hollow #" + hollow.id());
	}
}
