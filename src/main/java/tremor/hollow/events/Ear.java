package tremor.hollow.events;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredBlock;

import tremor.Tremor;
import tremor.block.HollowEarBlock;
import tremor.block.TremorBlocks;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;

/**
 * The ear, set beside the way: it hears a noise within four and a half blocks, stays active a
 * while, then is deaf for a while, and once the sound has run along its cord its answer is due.
 */
final class Ear {
	/** How far off it hears a noise. */
	static final double HEAR = 4.5;

	/** It stays active this long after it hears. */
	static final int ACTIVE = 30;

	/** Nor does it hear again for this long after that. */
	static final int DEAF = 60;

	/** How far the way's cells may be from it to see it. */
	static final double SEEN = 4.0;

	private static final DeferredBlock<HollowEarBlock> EAR = TremorBlocks.HOLLOW_EAR;

	final BlockPos block;
	HollowPart cord;
	private long activeUntil = Long.MIN_VALUE;
	private long deafUntil = Long.MIN_VALUE;
	private long due = Long.MIN_VALUE;

	private Ear(BlockPos block) {
		this.block = block;
	}

	/**
	 * Where the ear sits along the way: beside it first, else on the step itself if there is
	 * headroom. It must also be seen from the two steps before.
	 */
	static BlockPos spot(Ways ways, List<BlockPos> path, int k, Direction heading) {
		ServerLevel level = ways.level;
		BlockPos cell = path.get(k);
		// The first step has no step before it, so the way's heading decides which sides are
		// beside it.
		Direction here = k > 0 ? Ways.step(path.get(k - 1), cell) : null;
		Direction facing = here != null ? here : heading;
		for (Direction across : Ways.across(facing)) {
			BlockPos beside = cell.relative(across);
			// A spot on another step of the way is skipped, so the ear never stands in the path.
			if (!path.contains(beside)
					&& HollowParts.standable(level, beside)
					&& HollowParts.solid(level, beside.below())
					&& seen(ways, path, k, beside)) {
				return beside;
			}
		}
		if (HollowParts.standable(level, cell)
				&& HollowParts.solid(level, cell.below())
				&& HollowParts.passable(level, cell.above(2))
				&& seen(ways, path, k, cell)) {
			return cell;
		}
		return null;
	}

	/** Whether the two steps already walked see it. */
	private static boolean seen(Ways ways, List<BlockPos> path, int k, BlockPos at) {
		Vec3 eye = Vec3.atBottomCenterOf(at).add(0, 0.3, 0);
		// Steps 0 and 1 can never hold an ear, since two earlier steps must see it.
		return k >= 2
				&& ways.seen(path.get(k - 1), eye, SEEN)
				&& ways.seen(path.get(k - 2), eye, SEEN);
	}

	/** Sets the block. The cord is the caller's to lay. */
	static Ear set(ServerLevel level, BlockPos block) {
		level.setBlock(block, EAR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
		return new Ear(block);
	}

	boolean alive(ServerLevel level) {
		// The cord must be laid before this is asked; it is read without a null check.
		return level.getBlockState(block).is(EAR.get()) && !cord.gone();
	}

	/** A noise is made. Returns whether the ear heard it. */
	boolean hear(ServerLevel level, Vec3 at, double loudness, long now) {
		// deafUntil covers both windows. A noise heard at 100 keeps it active until 130 and deaf
		// until 190.
		if (loudness <= 0 || now < deafUntil || !alive(level) || at.distanceTo(Vec3.atCenterOf(block)) > HEAR) {
			return false;
		}
		level.playSound(null, block, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE,
				1f, 0.6f + 0.1f * level.getRandom().nextFloat());
		activeUntil = now + ACTIVE;
		deafUntil = now + ACTIVE + DEAF;
		cord.mark(true);
		// Five ticks, then a second per six blocks of cord.
		due = now + Math.round(5 + cord.geom().getDouble("length") / 6 * 20);
		Tremor.LOGGER.info("Hollow events: the ear at {} heard a noise {} blocks off",
				Placed.text(block), String.format(Locale.ROOT, "%.1f", at.distanceTo(Vec3.atCenterOf(block))));
		return true;
	}

	/** @return whether its answer has just come due; once per hearing. */
	boolean tick(ServerLevel level, long now) {
		// Cleared on the spot so the closing sound plays once; it stays silent if the block is
		// gone.
		if (activeUntil != Long.MIN_VALUE && now >= activeUntil) {
			activeUntil = Long.MIN_VALUE;
			if (level.getBlockState(block).is(EAR.get())) {
				level.playSound(null, block, SoundEvents.SLIME_BLOCK_STEP, SoundSource.HOSTILE, 0.8f, 0.6f);
			}
		}
		// A broken ear ends its cord and drops any answer still due.
		if (!cord.gone() && !level.getBlockState(block).is(EAR.get())) {
			cord.end();
			due = Long.MIN_VALUE;
			Tremor.LOGGER.info("Hollow events: the ear at {} was broken", Placed.text(block));
		}
		if (due != Long.MIN_VALUE && now >= due) {
			// Cleared before returning so each hearing answers once.
			due = Long.MIN_VALUE;
			return true;
		}
		return false;
	}

	/** Takes it out of the rock. */
	void end(ServerLevel level) {
		// Only an ear is removed, so a block placed there since is left alone.
		if (level.getBlockState(block).is(EAR.get())) {
			level.setBlock(block, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
	}
}
