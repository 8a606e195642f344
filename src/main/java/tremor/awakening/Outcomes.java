package tremor.awakening;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.entity.Belly;
import tremor.hollow.HollowEvent;
import tremor.hollow.HollowManager;
import tremor.sound.TremorSounds;

/**
 * What the end of a hollow does to the player, back where they were taken from. A victory lets
 * the ground there sigh and settle. Over the edge, they come out of the ground a little way off
 * ({@link EdgeExits}). A defeat leaves a crater where they were taken, and, as the difficulty
 * and the settings say, kills them, or takes everything first.
 */
public final class Outcomes {

	/** The crater a defeat leaves where the player was taken: its radius and its depth. */
	static final int DEFEAT_RADIUS = 6;
	static final int DEFEAT_DEPTH = 6;

	/** How long a spared player stays in the dark after a defeat. */
	static final int SPARED_TICKS = 100;

	private Outcomes() {}

	/** Told first of every hollow that ends, after the player has been put back. */
	public static void onHollowEnded(HollowEvent event) {
		MinecraftServer server = event.level().getServer();
		ServerPlayer player = server.getPlayerList().getPlayer(event.player());
		switch (event.outcome()) {
			case VICTORY -> victory(server, event);
			case EDGE -> {
				// A player who died on the way out has no way out to come through.
				if (player != null && player.isAlive()) {
					EdgeExits.exit(player, event);
				}
			}
			case DEFEAT -> defeat(server, event, player);
			case LEFT -> { }
		}
	}

	/** Every heart broken: the ground where they were taken gives up. */
	private static void victory(MinecraftServer server, HollowEvent event) {
		ServerLevel home = server.getLevel(event.fromDimension());
		if (home != null) {
			home.playSound(null, event.fromPos().x, event.fromPos().y, event.fromPos().z, TremorSounds.SIGH.get(),
					SoundSource.HOSTILE, 2.0F, 1.0F);
		}
		Tremor.LOGGER.info("Outcomes: {} broke every heart of hollow #{} and is free", event.name(), event.id());
	}

	/** The floor took them: a crater where they were taken, and death or darkness by the difficulty. */
	private static void defeat(MinecraftServer server, HollowEvent event, ServerPlayer player) {
		Difficulty difficulty = Difficulty.current();
		boolean lethal = difficulty.lethal(TremorConfig.COMMON.awakening.lethal.get());
		String what = "crater only";
		// One who died in the hollow has lost already; the crater still opens.
		if (player != null && player.isAlive()) {
			if (lethal) {
				if (difficulty.takesEverything()) {
					takeEverything(server, player);
				}
				player.hurt(player.serverLevel().damageSources().genericKill(), Float.MAX_VALUE);
				what = difficulty.takesEverything() ? "killed, everything taken" : "killed";
			} else {
				player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, SPARED_TICKS, 0, false, false));
				what = "spared";
			}
		}
		ServerLevel home = server.getLevel(event.fromDimension());
		if (home != null) {
			Craters.dig(home, BlockPos.containing(event.fromPos()), "the defeat of " + event.name(), DEFEAT_RADIUS,
					DEFEAT_DEPTH, () -> true, crater -> {});
		}
		Tremor.LOGGER.info("Outcomes: {} lost hollow #{} ({}): {}", event.name(), event.id(), event.why(), what);
	}

	/** The player's every stack goes into the belly, kept as theirs. */
	private static void takeEverything(MinecraftServer server, ServerPlayer player) {
		Inventory inventory = player.getInventory();
		List<ItemStack> things = new ArrayList<>();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			things.add(inventory.getItem(i).copy());
		}
		// keepThings copies the stacks and skips the empty ones.
		Belly.keepThings(server, player.getUUID(), things);
		inventory.clearContent();
	}

	/**
	 * The hollows still running end before the server stops, so their players are put back and
	 * saved where they were taken from, not in the hollow level.
	 */
	public static void onServerStopping(ServerStoppingEvent event) {
		for (HollowEvent hollow : HollowManager.all()) {
			HollowManager.end(hollow, HollowEvent.Outcome.LEFT, "the server stops");
		}
	}
}
