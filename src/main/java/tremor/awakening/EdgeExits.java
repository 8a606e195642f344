package tremor.awakening;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.hollow.HollowEvent;
import tremor.network.TremorBlackoutPayload;
import tremor.sound.TremorSounds;

/**
 * The way out for a player who got over a hollow's edge: back home they are held a while in the
 * dark under the ground that took them, then thrown up out of it a little way off, at the edge
 * of that ground, and float down.
 */
public final class EdgeExits {

	/** Ticks held in the dark before coming out. */
	static final int DARK_TICKS = 40;

	/** How far from where they were taken they come out, at the least and at the most. */
	static final double NEAR = 8.0;
	static final double FAR = 14.0;

	/** Spots tried for ground that is not liquid before the last one is taken as it is. */
	static final int TRIES = 8;

	/** The upward speed they come out with (blocks per tick). */
	static final double THROW = 0.9;

	/** How long they float down. */
	static final int FLOAT_TICKS = 80;

	/** How long the black takes to come and to go. */
	static final int FADE_TICKS = 10;

	/** One player on the way out. */
	private static final class Exit {
		final UUID player;
		final ResourceKey<Level> dimension;
		final Vec3 from;
		final long at;
		final Root root = new Root();
		boolean rooted;

		Exit(UUID player, ResourceKey<Level> dimension, Vec3 from, long at) {
			this.player = player;
			this.dimension = dimension;
			this.from = from;
			this.at = at;
		}
	}

	private static final List<Exit> EXITS = new ArrayList<>();

	private EdgeExits() {}

	/** The player, just put back from the hollow's edge, is held in the dark, then comes out. */
	static void exit(ServerPlayer player, HollowEvent event) {
		EXITS.removeIf(e -> e.player.equals(player.getUUID()));
		EXITS.add(new Exit(player.getUUID(), event.fromDimension(), event.fromPos(),
				player.serverLevel().getGameTime() + DARK_TICKS));
		PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(true, FADE_TICKS));
		Tremor.LOGGER.info("Edge exits: {} came over the edge of hollow #{}; out in {} ticks", event.name(),
				event.id(), DARK_TICKS);
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		if (EXITS.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		for (Exit exit : List.copyOf(EXITS)) {
			ServerPlayer player = server.getPlayerList().getPlayer(exit.player);
			// Gone, dead or elsewhere: the way out is dropped, and the black lifted for whoever is still here.
			if (player == null || !player.isAlive() || player.level().dimension() != exit.dimension) {
				EXITS.remove(exit);
				exit.root.release();
				if (player != null) {
					PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(false, FADE_TICKS));
				}
				continue;
			}
			// Rooted from the first tick on, once the awakening has lifted them to where they were taken.
			if (!exit.rooted) {
				exit.rooted = true;
				exit.root.start(player);
			}
			if (player.serverLevel().getGameTime() < exit.at) {
				exit.root.hold(player);
				continue;
			}
			EXITS.remove(exit);
			out(player.serverLevel(), player, exit);
		}
	}

	/** Thrown up out of the ground at a spot a little way off. */
	private static void out(ServerLevel level, ServerPlayer player, Exit exit) {
		BlockPos spot = null;
		for (int i = 0; i < TRIES && (spot == null || !level.getFluidState(spot.below()).isEmpty()); i++) {
			double angle = level.getRandom().nextDouble() * 2 * Math.PI;
			double d = NEAR + (FAR - NEAR) * level.getRandom().nextDouble();
			int x = (int) Math.floor(exit.from.x + Math.cos(angle) * d);
			int z = (int) Math.floor(exit.from.z + Math.sin(angle) * d);
			spot = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
		}
		exit.root.release();
		player.teleportTo(level, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, player.getYRot(),
				player.getXRot());
		player.setDeltaMovement(0, THROW, 0);
		player.hurtMarked = true;
		player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, FLOAT_TICKS, 0, false, false));
		PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(false, FADE_TICKS));
		BlockState ground = level.getBlockState(spot.below());
		if (!ground.isAir()) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), spot.getX() + 0.5,
					spot.getY() + 0.1, spot.getZ() + 0.5, 30, 0.6, 0.2, 0.6, 0.2);
		}
		level.playSound(null, spot, TremorSounds.RELEASE.get(), SoundSource.HOSTILE, 1.5F, 0.9F);
		Tremor.LOGGER.info("Edge exits: {} comes out of the ground at {}", player.getGameProfile().getName(),
				spot.toShortString());
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		EXITS.clear();
	}
}
