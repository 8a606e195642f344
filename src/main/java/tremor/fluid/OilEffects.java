package tremor.fluid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidType;

import tremor.sound.TrialCues;

/**
 * Client-side splash and drip effects for players standing or falling in oil; this class holds no
 * server state.
 */
public final class OilEffects {
	/** Mud sounds with the oil step, at full volume and lowered pitch. */
	public static final SoundType BED_SOUND = new SoundType(
			1.0f, 0.6f,
			SoundEvents.MUD_BREAK, TrialCues.OIL_STEP, SoundEvents.MUD_PLACE,
			SoundEvents.MUD_HIT, SoundEvents.MUD_FALL);

	/** The depth at which a player counts as having gone deep into the oil. */
	private static final double DEEP = 0.6;

	/** Everybody's last depth - weak, so leaving the world takes this with it. */
	private static final Map<Player, Double> DEPTH = new WeakHashMap<>();

	private OilEffects() {}

	/** Client side: ink splashes when dropping into oil, and small drops while walking through it. */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		var player = event.getEntity();
		var level = player.level();
		if (!level.isClientSide || player.isSpectator()) return;
		//  nothing while out of the oil or with the eyes under it
		var depth = player.getFluidTypeHeight(TremorFluids.OIL_TYPE.get());
		// Returns the previous depth, or null on the first tick in oil. Leaving oil removes the
		// entry, so the next entry counts as fresh.
		var prev = depth > 0 ? DEPTH.put(player, depth) : DEPTH.remove(player);
		// The depth is stored before this check, so a player who surfaces is not treated as a
		// fresh entry.
		if (depth <= 0 || player.isEyeInFluidType(TremorFluids.OIL_TYPE.get())) return;

		var here = prev == null ? 0 : prev;
		var sinking = -player.getDeltaMovement().y;
		// This branch is checked first. If the first tick in oil is already at DEEP while sinking,
		// it is taken, and the entry splash below does not show.
		if (here < DEEP && depth >= DEEP && sinking > 0.05) {
			//  sinking past the deep line: no drops
		} else if (prev == null && sinking > 0.2) {
			// Entry splash: the first tick in oil while falling faster than 0.2 blocks per tick.
			drops(level, player, 6, 0.25);
		} else if (player.onGround() && player.getDeltaMovement().horizontalDistanceSqr() > 0.001
				&& player.tickCount % 5 == 0) {
			// Walking drips: on the ground, moving faster than about 0.03 blocks per tick (the
			// square root of 0.001), on every fifth tick.
			drops(level, player, 2, 0.1);
		}
	}

	/** Ink drops thrown up around the feet. */
	private static void drops(Level level, Player player, int n, double down) {
		var random = player.getRandom();
		for (int i = 0; i < n; i++) {
			var angle = random.nextDouble() * Math.PI * 2;
			// Each drop starts within one bounding-box width of the feet, in a random direction.
			var dist = random.nextDouble() * player.getBbWidth();
			// With down = 0.25, a drop moves outward at 0.075 and upward at 0.1 to 0.35.
			level.addParticle(ParticleTypes.SQUID_INK,
					player.getX() + Math.cos(angle) * dist,
					player.getY() + 0.1,
					player.getZ() + Math.sin(angle) * dist,
					Math.cos(angle) * down * 0.3,
					down * (0.4 + random.nextDouble()),
					Math.sin(angle) * down * 0.3);
		}
	}

}
