package tremor.hollow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.RubbleCacheBlock;
import tremor.block.RubbleCacheBlockEntity;
import tremor.block.TremorBlocks;
import tremor.hollow.level.Complications;
import tremor.network.TremorCachePullPayload;

/**
 *  The careful pull: under careful rules a rubble cache is not mined but pulled in four stages,
 *  each of which needs the player's look to follow the seam. Looking away too long slips the
 *  pull back a stage, loudly.
 */
public final class CarefulPull {
	/** Letting go this long ago still counts as holding. */
	private static final int LET_GO_TICKS = 14;
	/** How far the player's look lags behind the server tick. */
	private static final int LAG_TICKS = 2;

	/**
	 * One player's pull in progress: stages 0 to 3, each lasting 34 ticks after its stageStart.
	 */
	private static final class Pull {
		final BlockPos pos;
		final Direction face;
		final long seed;
		int stage;
		long stageStart;
		boolean held = true;
		long letGo;
		/** consecutive ticks the look has been off the seam */
		int off;

		Pull(BlockPos pos, Direction face, long seed, long now) {
			this.pos = pos; this.face = face; this.seed = seed;
			//  the first stage starts a little after the press
			this.stageStart = now + Seam.STAGE_GAP;
		}
	}

	/**
	 * Holds at most one pull per player, keyed by UUID. Starting on another cache replaces the
	 * entry.
	 */
	private static final Map<UUID, Pull> PULLS = new HashMap<>();

	/** Sent to the client with every pull update. */
	private static boolean autopilot;

	/**
	 * Takes effect with the next payload sent.
	 */
	public static void autopilot(boolean on) { autopilot = on; }

	private CarefulPull() {}

	private static boolean isCache(ServerLevel level, BlockPos pos) {
		return level.getBlockState(pos).is(TremorBlocks.RUBBLE_CACHE.get());
	}

	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (!Complications.careful() || !(event.getEntity() instanceof ServerPlayer player)
				|| !(player.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		var pull = PULLS.get(player.getUUID());
		var same = pull != null && pull.pos.equals(event.getPos());

		// Only the first release is recorded, so the grace period counts from it.
		if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
			//  any other action on the pulled block means the button was let go
			if (same && pull.held) {
				pull.held = false;
				pull.letGo = now;
			}
			return;
		}
		// Pressing again on the same block resumes the hold with the stage kept.
		if (same) { pull.held = true; return; }
		if (!isCache(level, event.getPos())) return;

		//  the clicked face, or the top if none, seeds the seam
		var face = event.getFace() == null ? Direction.UP : event.getFace();
		pull = new Pull(event.getPos().immutable(), face,
				Seam.seed(event.getPos().asLong(), face.get3DDataValue()), now);
		PULLS.put(player.getUUID(), pull);
		send(player, pull, true);
		Tremor.LOGGER.info("Careful pull: {} begins at {} by its {} face",
				player.getGameProfile().getName(), pull.pos.toShortString(), pull.face.getName());
	}

	/** Under careful rules a cache cannot be mined; only the pull removes it. */
	public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
		// The break speed is zero, so under careful rules the cache can only be removed by
		// destroyBlock in onPlayerTick.
		if (Complications.careful() && event.getState().is(TremorBlocks.RUBBLE_CACHE.get()))
			event.setNewSpeed(0f);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(player.level() instanceof ServerLevel level)) return;
		var pull = PULLS.get(player.getUUID());
		if (pull == null) return;
		long now = level.getGameTime();
		var grace = now - pull.letGo <= LET_GO_TICKS;
		// The pull ends if the cache is gone, if it was released beyond the grace period, or if
		// the player is more than 6 blocks (the square root of 36) from the cache's centre.
		if (!isCache(level, pull.pos) || (!pull.held && !grace) || player.distanceToSqr(Vec3.atCenterOf(pull.pos)) > 36) {
			end(player, level, pull, "let go at stage " + pull.stage);
			return;
		}
		// For example, a press at tick 100 starts stage 0 at 110, and it completes at 144. Each
		// stage takes 44 ticks in all, so an unbroken pull finishes 176 ticks after the press.
		var share = (now - pull.stageStart) / 34.0;
		if (share >= 1) {
			pull.stage++;
			if (pull.stage >= Seam.STAGES) {
				end(player, level, pull, "done");
				// Passing false means the block drops nothing itself.
				level.destroyBlock(pull.pos, false, player);
				return;
			}
			//  the next stage starts fresh
			pull.stageStart = now + Seam.STAGE_GAP;
			pull.off = 0;
			send(player, pull, true);
			return;
		}
		// During the lead-in before a stage starts, the look is not checked.
		if (share < 0) return;

		var eye = player.getEyePosition();
		var look = player.getLookAngle();
		// The seam is taken where it was LAG_TICKS earlier, so the delay of the player's look is
		// not counted as looking away.
		var live = Seam.offKnot(pull.pos.getX(), pull.pos.getY(), pull.pos.getZ(), pull.face.get3DDataValue(), pull.seed,
				pull.stage, (now - LAG_TICKS - pull.stageStart) / 34.0,
				new double[] {eye.x, eye.y, eye.z}, new double[] {look.x, look.y, look.z}) <= Seam.TOLERANCE_DEGREES;
		pull.off = live ? 0 : pull.off + 1;
		//  more than seven ticks in a row off the seam is a slip
		if (pull.off > Seam.OFF_TICKS) slip(player, level, pull, now);
	}

	/** Sets the pull back one stage, with noise and a game event the world can hear. */
	private static void slip(ServerPlayer player, ServerLevel level, Pull pull, long now) {
		// The stage never goes below 0. The pause before the stage restarts is 16 ticks, longer
		// than the usual 10.
		pull.stage = Math.max(0, pull.stage - 1);
		pull.stageStart = now + Seam.SLIP_PAUSE;
		pull.off = 0;
		var at = Vec3.atCenterOf(pull.pos);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.SUSPICIOUS_GRAVEL_BREAK, SoundSource.BLOCKS, 1.2f, 0.55f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 1.0f, 0.5f);
		// A block-destroy game event is emitted, so vibration listeners pick up the slip even
		// though no block broke.
		level.gameEvent(GameEvent.BLOCK_DESTROY, pull.pos, GameEvent.Context.of(player));
		send(player, pull, true);
		Tremor.LOGGER.info("Careful pull: {} slipped at {}, back to stage {}",
				player.getGameProfile().getName(), pull.pos.toShortString(), pull.stage);
	}

	/** Nothing comes of a pull that was cancelled half-made: the cache stays right as you found it. */
	private static void end(ServerPlayer player, ServerLevel level, Pull pull, String why) {
		// Removes the pull and tells the client it is no longer active.
		PULLS.remove(player.getUUID());
		send(player, pull, false);
		Tremor.LOGGER.info("Careful pull: {} at {}: {}",
				player.getGameProfile().getName(), pull.pos.toShortString(), why);
	}

	private static void send(ServerPlayer player, Pull pull, boolean active) {
		PacketDistributor.sendToPlayer(player, new TremorCachePullPayload(active,
				pull.pos, pull.face.get3DDataValue(), pull.seed, pull.stage, pull.stageStart, autopilot));
	}

	/** The test fixture: a stocked cache two blocks in front of the player. */
	public static BlockPos placeTestCache(ServerPlayer player) {
		// The cache goes two blocks ahead in the facing direction at foot level, replacing
		// whatever is there.
		var pos = player.blockPosition().relative(player.getDirection(), 2);
		var level = player.serverLevel();
		level.setBlock(pos, TremorBlocks.RUBBLE_CACHE.get().defaultBlockState(), Block.UPDATE_ALL);
		// Items are added only if the block entity there is a RubbleCacheBlockEntity.
		if (level.getBlockEntity(pos) instanceof RubbleCacheBlockEntity cache) {
			cache.add(List.of(new ItemStack(Items.BREAD, 5), new ItemStack(Items.TORCH, 12),
					new ItemStack(Items.IRON_INGOT, 3)));
		}
		return pos;
	}
}
