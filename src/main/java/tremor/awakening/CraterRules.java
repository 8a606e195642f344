package tremor.awakening;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import tremor.config.TremorConfig;
import tremor.world.TremorTags;

/**
 * What a crater is and what it may take: the shape every dig follows, column by column, and the
 * blocks it leaves standing.
 */
public final class CraterRules {

	/** Layers one column loses per tick once its turn has come. */
	static final int LAYERS_PER_TICK = 2;

	/** The most blocks all digs together take out in one tick; the rest wait for the next. */
	static final int BLOCKS_PER_TICK = 4096;

	/**
	 * How far above the top a column is looked at for its ground: a hill standing over the
	 * crater is cut down with it, from at most this high.
	 */
	static final int ABOVE = 6;

	private CraterRules() {}

	/**
	 * The hole, as offsets from its top column: how deep each column goes below the top, how
	 * much rock stays as roof over it, how much rubble lies on its floor and when it gives way.
	 */
	public interface Shape {

		/** The deepest any column goes, in blocks below the top. */
		int depth();

		/** The farthest any cut column lies from the top column along either axis. */
		int reach();

		/** How many blocks below the top this column is dug to; 0 where it is not cut. */
		int depthAt(int dx, int dz);

		/** How many blocks at the top of this column are left standing as roof over the cut. */
		int roofAt(int dx, int dz);

		/** How many layers of rubble lie on this column's floor once it is dug. */
		int rubbleAt(int dx, int dz);

		/** Ticks after the dig begins before this column starts to give way. */
		int delayAt(int dx, int dz);
	}

	/**
	 * Everything but air, protected and unbreakable blocks, blocks outside the world border and
	 * the spawn's protection is taken.
	 */
	static boolean takes(ServerLevel level, BlockPos pos, BlockState state) {
		if (state.isAir() || state.is(TremorTags.PROTECTED) || state.getDestroySpeed(level, pos) < 0
				|| !level.getWorldBorder().isWithinBounds(pos)) {
			return false;
		}
		int protect = TremorConfig.spawnProtection(level);
		BlockPos spawn = level.getSharedSpawnPos();
		// The spawn's protection is a square, measured by the larger of the x and z distances.
		return protect <= 0
				|| Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) > protect;
	}
}
