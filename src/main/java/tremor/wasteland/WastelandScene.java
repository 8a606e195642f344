package tremor.wasteland;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.neoforge.event.level.ChunkEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.block.WastelandLayerBlock;
import tremor.core.noise.PerlinNoise;
import tremor.core.shape.AbyssFunnel;
import tremor.core.shape.DrainedBed;
import tremor.core.shape.PoolEdge;
import tremor.depth.Depth;
import tremor.fluid.TremorFluids;
import tremor.hollow.TickBudget;

/**
 * The ground of the wasteland, its relief and pale patches, and the oil scene
 * around the funnel: the pool forming, the drained bed, the cracks in it and the
 * ground coming back.
 */
public final class WastelandScene {

	/** The resting surface height. */
	static final int TOP = 63;
	static final int SHAFT_FLOOR = 2;
	static final double POOL_OUTER = 48.0;
	static final double POOL_RAGGED = 4.0;
	static final double BASIN_OUTER = 34.0;
	static final double BASIN_RAGGED = 1.5;
	static final int BASIN_DEPTH = 14;
	static final int SHAFT_TICKS = 30;
	static final int SPREAD_START = 20;
	static final double SPREAD_SPEED = 4.0;
	static final double SPREAD_FROM = 3.0;
	static final double SHORE = 26.0;
	static final double SETTLE_RATE = 0.25;

	private static final int LOW = 48;
	/**
	 * TOP + 1 + RELIEF_MAX, the tallest relief block.
	 */
	private static final int HIGH = 67;

	/** Largest relief above the resting elevation, in blocks. */
	static final int RELIEF_MAX = 3;

	static final int GROUND_LAYERS = 5;

	/** Scale of the pale patches, in blocks. */
	private static final double PATCH_PERIOD = 50.0;

	/** How far the per-block dither frays the patch edges. */
	private static final double FRAY = 0.08;

	private WastelandScene() {}

	/**
	 * Whether the ground there is pale.
	 */
	static boolean pale(int x, int z) {
		double n = PerlinNoise.noise(x / PATCH_PERIOD + 0.37, z / PATCH_PERIOD + 0.61, 13.7);
		// Per-block dither from a splitmix64-style hash of the coordinates, so the
		// patch edges come out frayed but the same every time.
		long h = (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
		h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
		// The top 53 bits scale to [0, 1), then to [-1, 1), then by FRAY, so the edge shifts by
		// less than 0.08.
		double dither = (((h >>> 11) * 0x1.0p-53 - 0.5) * 2.0) * FRAY;
		return n + dither > 0.0;
	}

	/**
	 * The skin of the ground there.
	 */
	static BlockState groundAt(int x, int z) {
		return ground(pale(x, z));
	}

	private static BlockState ground(boolean pale) {
		return (pale ? TremorBlocks.WASTELAND_GROUND_PALE : TremorBlocks.WASTELAND_GROUND).get().defaultBlockState();
	}

	private static BlockState layer(boolean pale, int layers) {
		return (pale ? TremorBlocks.WASTELAND_LAYER_PALE : TremorBlocks.WASTELAND_LAYER).get().defaultBlockState()
				.setValue(WastelandLayerBlock.LAYERS, layers);
	}

	/** The wasteland's own ground relief, as whole eighths. */
	static int relief(int x, int z) {
		double n = 0.5 + 0.6 * PerlinNoise.noise(x / 70.0 + 0.13, z / 70.0 + 0.71, 41.3)
				+ 0.15 * PerlinNoise.noise(x / 21.0 + 0.57, z / 21.0 + 0.29, 77.9);
		// The noise is clamped to [0, 1] and scaled to at most RELIEF_MAX blocks, 0 to 24 eighths.
		// For example, 0.5 gives 1.5 blocks, 12 eighths.
		double h = RELIEF_MAX * Math.max(0.0, Math.min(1.0, n));
		return (int) Math.round(h * 8);
	}

	/** What sits at a height in the plain ground, relief put back. */
	private static BlockState plain(int y, boolean pale, int eighths) {
		// The five rows TOP - 4 to TOP are ground; deeper rows are deepslate.
		if (y <= TOP)
			return y > TOP - GROUND_LAYERS ? ground(pale) : Blocks.DEEPSLATE.defaultBlockState();
		// over counts from TOP + 1. For example, 12 eighths gives a full block at TOP + 1 and a
		// 4-layer at TOP + 2.
		int over = y - TOP - 1;
		if (over < eighths / 8)
			return ground(pale);
		if (over == eighths / 8 && eighths % 8 != 0)
			return layer(pale, eighths % 8);
		return Blocks.AIR.defaultBlockState();
	}

	/** Paint one column plain, relief back in. */
	private static void plainColumn(ServerLevel level, int x, int z, int y0, int y1, BlockPos.MutableBlockPos pos) {
		boolean pale = pale(x, z);
		// Relief matters only when rows above TOP are painted.
		int eighths = y1 > TOP ? relief(x, z) : 0;
		for (int y = y0; y <= y1; y++)
			put(level, pos.set(x, y, z), plain(y, pale, eighths));
	}

	/** Where the ground rests, in blocks. */
	static double surface(int x, int z) {
		// For example, relief 12 gives 65.5.
		return TOP + 1 + relief(x, z) / 8.0;
	}

	/** A newly generated chunk: paints the plain ground and its relief into it. */
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!event.isNewChunk())
			return;
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Wasteland.KEY)
			return;
		if (!(event.getChunk() instanceof LevelChunk chunk))
			return;
		int baseX = chunk.getPos().getMinBlockX();
		int baseZ = chunk.getPos().getMinBlockZ();
		BlockState pink = TremorBlocks.WASTELAND_GROUND.get().defaultBlockState();
		// Only generated pink ground below the surface and air above it are replaced.
		for (int x = 0; x < 16; x++)
			for (int z = 0; z < 16; z++) {
				boolean pale = pale(baseX + x, baseZ + z);
				int eighths = relief(baseX + x, baseZ + z);
				for (int y = TOP - 4; y <= HIGH; y++) {
					LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
					BlockState state = plain(y, pale, eighths);
					BlockState old = section.getBlockState(x, y & 15, z);
					// Compares state identity. Below or at TOP, only generated pink ground is
					// replaced; above it, only air. Pale ground or anything else already there is
					// kept.
					if (state != old && (y > TOP ? old.isAir() : old == pink))
						section.setBlockState(x, y & 15, z, state, false);
				}
			}
		Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
		chunk.setUnsaved(true);
	}

	/**
	 * These are static, not per level, and keyed by ChunkPos.toLong. checked keeps a chunk from
	 * being queued twice in one run.
	 */
	private static final ArrayDeque<Long> stale = new ArrayDeque<>();
	private static final Set<Long> checked = new HashSet<>();

	/** Queues chunks loaded from storage for a later repaint, each once. */
	public static void onChunkLoadOld(ChunkEvent.Load event) {
		if (event.isNewChunk())
			return;
		if (!(event.getLevel() instanceof ServerLevel level)
				|| level.dimension() != Wasteland.KEY)
			return;
		if (checked.add(event.getChunk().getPos().toLong()))
			stale.add(event.getChunk().getPos().toLong());
	}

	/** Chunk coordinates are world-scoped; a new world run must re-inspect its chunks. */
	public static void onServerStopped() {
		stale.clear();
		checked.clear();
	}

	/** Give old chunks their relief, two a call. */
	static void repaint(ServerLevel level, List<int[]> spared) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int n = 0; n < 2 && !stale.isEmpty(); n++) {
			long chunk = stale.poll();
			int bx = ChunkPos.getX(chunk) * 16, bz = ChunkPos.getZ(chunk) * 16;
			// An unloaded chunk leaves checked so its next load queues it again.
			if (!level.hasChunk(bx >> 4, bz >> 4)) {
				// An unloaded chunk must be inspected again when it returns.
				checked.remove(chunk);
				continue;
			}
			for (int x = bx; x < bx + 16; x++)
				for (int z = bz; z < bz + 16; z++)
					if (!spared(spared, x, z))
						plainColumn(level, x, z, 1, HIGH, pos);
		}
	}

	/**
	 * Each entry is {x, z, radius}, inclusive of the radius.
	 */
	private static boolean spared(List<int[]> spared, int x, int z) {
		for (int[] at : spared)
			if (Math.hypot(x - at[0], z - at[1]) <= at[2])
				return true;
		return false;
	}

	/** Height of the top surface in eighths above {@code TOP}, or NaN over fluid or nothing. */
	static double surfaceEighths(ServerLevel level, int x, int z) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int y = HIGH; y >= TOP - 4; y--) {
			BlockState state = level.getBlockState(pos.set(x, y, z));
			// Light blocks are looked through like air.
			if (state.isAir() || state.is(Blocks.LIGHT))
				continue;
			if (state.getBlock() instanceof WastelandLayerBlock)
				return (y - TOP) * 8 + state.getValue(WastelandLayerBlock.LAYERS);
			if (state.is(TremorBlocks.OIL_BED.get()))
				return (y - TOP) * 8 + 6.5;
			if (!state.getFluidState().isEmpty())
				return Double.NaN;
			return (y - TOP) * 8 + 8;
		}
		return Double.NaN;
	}

	/** Reports neighbouring surface pairs, in both directions, that differ by more than the limit. */
	static String check(ServerLevel level, int cx, int cz, int radius, double limit) {
		int pairs = 0, bad = 0;
		List<double[]> worst = new ArrayList<>();
		// Each column is paired only with its +x and +z neighbour, so a pair counts once; pairs
		// with either side unloaded or NaN are not counted.
		for (int x = cx - radius; x <= cx + radius; x++)
			for (int z = cz - radius; z <= cz + radius; z++) {
				if (Math.hypot(x - cx, z - cz) > radius || !level.hasChunk(x >> 4, z >> 4))
					continue;
				double h = surfaceEighths(level, x, z);
				for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
					if (!level.hasChunk((x + d[0]) >> 4, (z + d[1]) >> 4))
						continue;
					double g = surfaceEighths(level, x + d[0], z + d[1]);
					if (Double.isNaN(h) || Double.isNaN(g))
						continue;
					pairs++;
					if (Math.abs(h - g) <= limit)
						continue;
					bad++;
					worst.add(new double[]{Math.abs(h - g), x, z, x + d[0], z + d[1]});
				}
			}
		// The list holds every bad pair; only the five largest are printed.
		worst.sort((a, b) -> Double.compare(b[0], a[0]));
		StringBuilder text = new StringBuilder(String.format(Locale.ROOT,
				"%d of %d neighbouring pairs within %d of %d %d differ by more than %.0f eighths",
				bad, pairs, radius, cx, cz, limit));
		for (int i = 0; i < Math.min(5, worst.size()); i++) {
			double[] w = worst.get(i);
			text.append(String.format(Locale.ROOT, "; %.1f at %d %d / %d %d",
					w[0], (int) w[1], (int) w[2], (int) w[3], (int) w[4]));
		}
		return text.toString();
	}

	/**
	 * Puts plain ground back row by row from {@code from}, as far as the budget
	 * allows but at least one row, and returns the next row to do.
	 */
	static int restoreRows(ServerLevel level, int cx, int cz, int from, TickBudget budget) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int dx = from;
		for (; dx <= AREA; dx++) {
			// The first row always runs; a null budget does every row.
			if (budget != null && dx != from && !budget.hasTime())
				break;
			for (int dz = -AREA; dz <= AREA; dz++) {
				if (Math.hypot(dx, dz) > AREA)
					continue;
				int x = cx + dx, z = cz + dz;
				// Around the funnel the whole column goes back, elsewhere only the top.
				int low = Math.hypot(dx, dz) <= Forming.FUNNEL_OUT + 1 ? 1 : LOW;
				plainColumn(level, x, z, low, HIGH, pos);
			}
		}
		return dx;
	}

	/**
	 * Forms the oil pool around the funnel: opens the shaft, turns the pool to
	 * bed from the middle out and settles the ground around it.
	 */
	static final class Forming {
		private static final double FUNNEL_OUT = 10.799999999999999;

		final int hx, hz;
		final Set<Long> lid = new HashSet<>();

		private final double phase;
		private final boolean basin;
		private int row = -AREA;

		private List<long[]> shaftCols = new ArrayList<>();
		private List<long[]> poolCols = new ArrayList<>();
		private List<int[]> settleCols = new ArrayList<>();

		private long[] shaft, pool, settle;
		private int[] shaftOpen, shaftFloor, poolTick;
		private int[] height, target, start;
		private final List<Integer> settling = new ArrayList<>();
		private int next, nextSettle, ticks;

		Forming(int hx, int hz, long seed, boolean basin) {
			this.hx = hx;
			this.hz = hz;
			this.phase = PoolEdge.phase(seed);
			this.basin = basin;
		}

		/**
		 * First half: lays out as many rows as the budget allows, at least one,
		 * and sorts the work once all are laid.
		 */
		boolean layOut(ServerLevel level, TickBudget budget) {
			if (shaft != null)
				return true;
			int from = row;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// At least one row is laid per call, even with no time left; a null budget lays every
			// row.
			while (row <= AREA
					&& (budget == null || row == from || budget.hasTime()))
				layRow(level, row++, pos);
			// Drop the pending fluid ticks in the basin rows just laid.
			if (basin)
				level.getFluidTicks().clearArea(new BoundingBox(
						hx + from, TOP - BASIN_DEPTH, hz - AREA,
						hx + row - 1, TOP - 1, hz + AREA));
			// finish() runs only once every row is laid, and shaft stays null until then, which
			// the check at line 329 relies on.
			if (row <= AREA)
				return false;
			finish();
			return true;
		}

		private void layRow(ServerLevel level, int dx, BlockPos.MutableBlockPos pos) {
			BlockState deep = TremorBlocks.OIL.get().defaultBlockState();

			for (int dz = -AREA; dz <= AREA; dz++) {
				double r = Math.hypot(dx, dz);
				if (r > AREA)
					continue;
				int x = hx + dx, z = hz + dz;

				int open = funnel(dx, dz);
				if (open > 0) {
					// The shaft floor is TOP + 1 - depth. For example, a depth of 62 gives
					// SHAFT_FLOOR.
					shaftCols.add(new long[]{x, z, TOP + 1 - open});
					continue;
				}

				// Columns next to the funnel are filled solid from SHAFT_FLOOR to TOP - 1, so the
				// shaft has walls.
				boolean wall = funnel(dx + 1, dz) > 0 || funnel(dx - 1, dz) > 0
						|| funnel(dx, dz + 1) > 0 || funnel(dx, dz - 1) > 0;
				if (wall) {
					BlockState ground = groundAt(x, z);
					for (int y = SHAFT_FLOOR; y < TOP; y++)
						put(level, pos.set(x, y, z), ground);
				}

				double angle = Math.atan2(dz, dx);
				double edge = PoolEdge.outer(angle, phase);
				double outer = edge + (hash(x * 5, z * 11) - 0.5) * 1.6;
				// This is the height in eighths above TOP, where 8 is the full TOP block. relief()
				// counts from TOP + 1, hence the 8.
				int now = 8 + relief(x, z);
				if (r > outer) {
					// Beyond the pool the ground steps down toward its edge.
					double beyond = r - edge;
					if (beyond <= SHORE) {
						int to;
						if (beyond <= 1 + 0.6 * hash(x, z))
							to = 7;
						else if (beyond <= 2.2)
							to = hash(z, x) < 0.5 ? 7 : 8;
						else
							to = 8 + (int) Math.round((now - 8)
									* Math.min(1, (beyond - 2) / (SHORE - 2)));
						if (to < now)
							settleCols.add(new int[]{x, z, now, to, settleTick(outer, angle)});
					}
					continue;
				}

				if (r <= BASIN_OUTER + BASIN_RAGGED
						* ragged(angle, phase + 5, 1.7)) {
					lid.add(BlockPos.asLong(x, TOP, z));
					if (basin && !wall)
						for (int y = TOP - BASIN_DEPTH; y < TOP; y++)
							if (level.getBlockState(pos.set(x, y, z)) != deep)
								level.setBlock(pos, deep, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				}

				int tick = turnTick(r, angle, x, z);
				poolCols.add(new long[]{BlockPos.asLong(x, TOP, z), tick});
				if (now > 8)
					settleCols.add(new int[]{x, z, now, 8, settleTick(r, angle)});
			}
		}

		/**
		 * Second half, once: sorts the laid columns into parallel arrays, the pool
		 * by its turn and the settling by when it has to begin.
		 */
		private void finish() {
			shaft = new long[shaftCols.size()];
			shaftOpen = new int[shaft.length];
			shaftFloor = new int[shaft.length];
			for (int i = 0; i < shaft.length; i++) {
				// Only x and z are kept; the y of the shaft key is 0.
				shaft[i] = BlockPos.asLong((int) shaftCols.get(i)[0], 0, (int) shaftCols.get(i)[1]);
				// HIGH + 1 means nothing is opened yet; tick() clears from shaftOpen - 1 down.
				shaftOpen[i] = HIGH + 1;
				shaftFloor[i] = (int) shaftCols.get(i)[2];
			}

			// Sorted by turn tick, so tick() walks the pool with a single cursor.
			poolCols.sort(Comparator.comparingLong(c -> c[1]));
			pool = new long[poolCols.size()];
			poolTick = new int[pool.length];
			for (int i = 0; i < pool.length; i++) {
				pool[i] = poolCols.get(i)[0];
				poolTick[i] = (int) poolCols.get(i)[1];
			}

			// Sorts by the tick when lowering must begin. A column drops SETTLE_RATE eighths a
			// tick and must reach its target by its start tick, so it begins (height - target) /
			// SETTLE_RATE ticks earlier. For example, 20 down to 8 at 0.25 begins 48 ticks before
			// start. The test at line 487 uses the same expression, so keep the two the same.
			settleCols.sort(Comparator.comparingDouble(
					c -> c[4] - (c[2] - c[3]) / SETTLE_RATE));
			settle = new long[settleCols.size()];
			height = new int[settle.length];
			target = new int[settle.length];
			start = new int[settle.length];
			for (int i = 0; i < settle.length; i++) {
				int[] c = settleCols.get(i);
				settle[i] = BlockPos.asLong(c[0], TOP, c[1]);
				height[i] = c[2];
				target[i] = c[3];
				start[i] = c[4];
			}
			poolCols = null;
			shaftCols = null;
			settleCols = null;
		}

		/** When a column's ground has settled, in ticks from the close. */
		private int settleTick(double r, double angle) {
			// This uses the same reach as turnTick, from the same ragged phase and scale, so the
			// ground settles along the pool front. The - 8 ends settling a little before the
			// column turns. For example, reach 23 gives 20 + 115 - 8 = 127.
			double reach = r - SPREAD_FROM + SPREAD_FROM
					* ragged(angle, phase + 31, 4.7);
			return (int) Math.round(SPREAD_START + Math.max(0, reach)
					/ SPREAD_SPEED * 20 - 8);
		}

		/** When a column turns, in ticks from the close: the speed sends the front
		 * out, the noise breaks it so it arrives ragged. */
		private int turnTick(double r, double angle, int x, int z) {
			// The front leaves SPREAD_FROM blocks out and moves SPREAD_SPEED blocks a second, that
			// is 20 ticks. The per-column hash jitters it by up to 4 ticks each way, and it is
			// never before SPREAD_START. For example, reach 23 with hash 0.5 gives tick 135.
			double reach = r - SPREAD_FROM
					+ SPREAD_FROM * ragged(angle, phase + 31, 4.7);
			return (int) Math.max(SPREAD_START, SPREAD_START + Math.round(
					Math.max(0, reach) / SPREAD_SPEED * 20 + (hash(x, z) - 0.5) * 8));
		}

		/**
		 * One tick of the forming: opens the shaft further, settles the ground due
		 * and turns the pool columns due; says whether anything is still to come.
		 */
		boolean tick(ServerLevel level) {
			ticks++;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

			// The shaft opens from the top down over SHAFT_TICKS, each column jittered.
			for (int i = 0; i < shaft.length; i++) {
				int x = BlockPos.getX(shaft[i]), z = BlockPos.getZ(shaft[i]);
				// Share runs from 0 to 1 over SHAFT_TICKS, shifted per column by up to 3 ticks.
				// The opening target falls from HIGH + 1 to SHAFT_FLOOR but never below the
				// column's own floor. For example, tick 15 with no shift gives 68 - 33 = 35.
				double share = Math.min(1, Math.max(0,
						(ticks + (hash(x, z) - 0.5) * 6) / SHAFT_TICKS));
				int target = Math.max(shaftFloor[i],
						(int) Math.round(HIGH + 1 - share * (HIGH + 1 - SHAFT_FLOOR)));
				for (int y = shaftOpen[i] - 1; y >= target; y--)
					level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(),
							y == TOP ? Block.UPDATE_ALL : Block.UPDATE_CLIENTS);
				// Only rows not yet opened are cleared, so the open height never rises.
				shaftOpen[i] = Math.min(shaftOpen[i], target);
			}

			while (nextSettle < settle.length
					&& start[nextSettle] - (height[nextSettle] - target[nextSettle]) / SETTLE_RATE <= ticks)
				settling.add(nextSettle++);
			// Walks backwards so settling.remove(k) drops by index without skipping an entry. The
			// list holds Integer, but k is an int, so this calls remove(int index) and not
			// remove(Object).
			for (int k = settling.size() - 1; k >= 0; k--) {
				int i = settling.get(k);
				if (level.getBlockState(pos.set(BlockPos.getX(settle[i]), TOP,
						BlockPos.getZ(settle[i]))).is(TremorBlocks.OIL_BED.get())) {
					// Already turned to bed: nothing left to settle there.
					settling.remove(k);
					continue;
				}
				// Aim is target + floor((start - ticks) * SETTLE_RATE), clamped between target and
				// the current height, so a column only ever goes down. For example, start 127 at
				// tick 100 aims 6 eighths above target.
				int aim = Math.max(target[i],
						Math.min(height[i], target[i]
								+ (int) Math.floor((start[i] - ticks) * SETTLE_RATE)));
				if (aim < height[i]) {
					height[i] = aim;
					column(level, BlockPos.getX(settle[i]), BlockPos.getZ(settle[i]),
							height[i], pos);
				}
				if (height[i] <= target[i])
					settling.remove(k);
			}

			BlockState bed = TremorBlocks.OIL_BED.get().defaultBlockState();
			int turned = 0;
			while (next < pool.length && poolTick[next] <= ticks) {
				long cell = pool[next++];
				int x = BlockPos.getX(cell), z = BlockPos.getZ(cell);
				for (int y = HIGH; y > TOP; y--)
					put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
				level.setBlock(pos.set(x, TOP, z), bed, Block.UPDATE_CLIENTS);
				for (Direction side : Direction.Plane.HORIZONTAL)
					if (level.getBlockState(pos.set(x, TOP, z).move(side)).isAir()) {
						level.scheduleTick(pos.set(x, TOP, z), TremorFluids.OIL.get(),
								TremorFluids.OIL.get().getTickDelay(level));
						break;
					}
				if (turned++ % 6 == 0)
					level.sendParticles(ParticleTypes.SQUID_INK,
							x + 0.5, TOP + 1.0, z + 0.5, 2, 0.3, 0.05, 0.3, 0.02);
			}

			// Runs a few ticks past SHAFT_TICKS so that columns whose jitter lags still open
			// fully.
			return next < pool.length || nextSettle < settle.length || !settling.isEmpty()
					|| ticks < SHAFT_TICKS + 4;
		}

		/** The funnel's depth at an offset, or 0 outside it. */
		private int funnel(int dx, int dz) {
			if (dx * dx + dz * dz > FUNNEL_OUT * FUNNEL_OUT)
				return 0;
			return AbyssFunnel.depth(dx, dz, phase, hash((hx + dx) * 3, (hz + dz) * 7), 62);
		}
	}

	// === drained bed ===
	public static final int AREA = 81;
	static final int DRAIN_DROP = 4;
	static final int DRAIN_POOLS = 5;
	static final int DRAIN_STREAKS = 14;
	static final int FAR_STEPS = 9;
	static final int FAR_ARRIVE = 3;
	static final double SINK_RADIUS = Crawl.RADIUS;
	public static double drainedOuter(double angle, double phase) { return DrainedBed.outer(angle, phase); }
	static double tide(double r, double angle, int x, int z, double phase) { return DrainedBed.tide(r, angle, x, z, phase); }

	/**
	 * Drains the pool into a bed over budgeted steps: clears the rim, measures the
	 * bed, fixes the shore, relaxes the heights, places them, then lays cracks and
	 * pools.
	 */
	static final class Drain {

		private static final int RIM = 0, MEASURE = 1, SHORE_ROWS = 2, RELAX = 3,
				PLACE = 4, CRACKS = 5, DONE = 6;

		private final int hx, hz;
		private final long seed;
		private final double phase;
		private final int size = 2 * AREA + 1;
		private final int lake = TOP - DRAIN_DROP;
		/**
		 * Heights are in eighths above lake. Integer.MIN_VALUE marks a cell outside the bed. The
		 * index is (dz + AREA) * size + dx + AREA, so an array row is a dz.
		 */
		private final int[] height = new int[size * size];
		private final double[] tides = new double[height.length];
		private final boolean[] fixed = new boolean[height.length];

		private final List<BlockPos> running = new ArrayList<>();
		private int step = RIM, row;
		private final long[] nanos = new long[DONE];
		private int ticks;
		private long longest;

		/** Fluid ticks held back while the drain runs, rescheduled once it is done. */
		private final List<Held> held = new ArrayList<>();

		private record Held(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {}

		Drain(ServerLevel level, int hx, int hz, long seed) {
			this.hx = hx;
			this.hz = hz;
			this.seed = seed;
			this.phase = PoolEdge.phase(seed);
			Arrays.fill(height, Integer.MIN_VALUE);
			hold(level);
		}

		/** Runs the steps the budget allows, at least one per call, and the relax
		 *  only as the first; true once the drain is done. */
		boolean step(ServerLevel level, TickBudget budget) {
			long began = System.nanoTime();
			ticks++;
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			boolean first = true;
			while (step < DONE && (budget == null || first
					|| step != RELAX && budget.hasTime())) {
				first = false;
				int at = step;
				long t0 = System.nanoTime();
				switch (step) {
				case RIM -> {
					rim(level, pos);
					step = MEASURE;
				}
				case MEASURE -> measure(level, row - AREA, pos);
				case SHORE_ROWS -> shore(level, row);
				case RELAX -> {
					DrainedBed.relax(height, fixed, size, 2);
					step = PLACE;
				}
				case PLACE -> place(level, row - AREA, pos);
				default -> {
					cracksAndPools(level, pos);
					step = DONE;
				}
				}
				// Row steps advance by one row a call and hand over to at + 1 after size rows.
				// This relies on MEASURE, SHORE_ROWS, RELAX, PLACE and CRACKS being consecutive
				// numbers.
				if ((at == MEASURE || at == SHORE_ROWS || at == PLACE) && ++row == size) {
					row = 0;
					step = at + 1;
				}
				nanos[at] += System.nanoTime() - t0;
			}
			// Ticks scheduled while the drain ran are taken out again each call. Once it is done
			// they are put back only where the same fluid still stands.
			hold(level);
			if (step == DONE) {
				for (Held h : held)
					if (level.getFluidState(h.pos).is(h.fluid))
						level.scheduleTick(h.pos, h.fluid, h.delay, h.priority);
				held.clear();
			}
			longest = Math.max(longest, System.nanoTime() - began);
			if (step < DONE)
				return false;
			Tremor.LOGGER.info("drained bed: measured in {} ms, relaxed in {} ms, placed in {} ms, "
					+ "cracks and pools {} ms, over {} ticks, the longest {} ms",
					(nanos[RIM] + nanos[MEASURE] + nanos[SHORE_ROWS]) / 1_000_000,
					nanos[RELAX] / 1_000_000, nanos[PLACE] / 1_000_000,
					nanos[CRACKS] / 1_000_000, ticks, longest / 1_000_000);
			return true;
		}

		/** Takes the scheduled fluid ticks around the pool out of the level and keeps them. */
		private void hold(ServerLevel level) {
			var box = new BoundingBox(hx - AREA, LOW, hz - AREA, hx + AREA, HIGH, hz + AREA);
			List<ScheduledTick<Fluid>> due = new ArrayList<>();
			for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
				for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
					((LevelChunkTicks<Fluid>) level.getChunk(cx, cz)
							.getFluidTicks()).getAll().filter(t -> box.isInside(t.pos()))
							.forEach(due::add);
			// Held ticks are kept in drain order, so they are rescheduled in the order they would
			// have run.
			due.sort(ScheduledTick.DRAIN_ORDER);
			long now = level.getGameTime();
			for (var t : due)
				held.add(new Held(t.pos(), t.type(),
						(int) Math.max(1, t.triggerTick() - now), t.priority()));
			level.getFluidTicks().clearArea(box);
		}

		private void rim(ServerLevel level, BlockPos.MutableBlockPos pos) {
			// Reach is ceil(FUNNEL_OUT - 1) + 1 blocks, 11 for the present radius.
			int reach = (int) Math.ceil(Forming.FUNNEL_OUT - 1) + 1;
			for (int dx = -reach; dx <= reach; dx++)
				for (int dz = -reach; dz <= reach; dz++) {
					int x = hx + dx, z = hz + dz;
					BlockState at = level.getBlockState(pos.set(x, TOP, z));
					// Oil bed counts as solid here even though it carries a fluid state.
					if (!at.isAir() && (at.getFluidState().isEmpty()
							|| at.is(TremorBlocks.OIL_BED.get())))
						continue;
					// Open or fluid at the surface: clear the column below it.
					for (int y = TOP; y >= TOP - 5; y--)
						put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
				}
		}

		private void measure(ServerLevel level, int dx, BlockPos.MutableBlockPos pos) {
			for (int dz = -AREA; dz <= AREA; dz++) {
				int x = hx + dx, z = hz + dz;
				int i = (dz + AREA) * size + dx + AREA;
				if (Math.hypot(dx, dz) > AREA
						|| !level.getBlockState(pos.set(x, TOP, z)).is(TremorBlocks.OIL_BED.get()))
					continue;
				tides[i] = tide(Math.hypot(dx, dz), Math.atan2(dz, dx), x, z, phase);
				// Tides below 1 are the open bed and stay fixed at 6 eighths above lake.
				fixed[i] = tides[i] < 1;
				height[i] = fixed[i] ? 6 : (int) Math.round(DrainedBed.height(tides[i]));
			}
		}

		private void shore(ServerLevel level, int z) {
			int i = z * size, last = i + size;
			while (i < last) {
				int x = i % size;
				// Only unset cells off the grid's border, beside at least one bed cell, are looked
				// at.
				if (height[i] == Integer.MIN_VALUE && x != 0 && z != 0 && x != size - 1
						&& z != size - 1
						&& (height[i - 1] != Integer.MIN_VALUE || height[i + 1] != Integer.MIN_VALUE
								|| height[i - size] != Integer.MIN_VALUE
								|| height[i + size] != Integer.MIN_VALUE)) {
					// The ground next to the bed holds the bed's edge at its own height.
					double shore = surfaceEighths(level, hx + x - AREA, hz + z - AREA);
					if (!Double.isNaN(shore)) {
						// surfaceEighths counts from TOP, while the grid counts from lake (TOP -
						// 4), so 32 eighths are added. A full TOP block (8) becomes 40. Fixed
						// cells keep their height through the relax.
						height[i] = (int) Math.round(shore) + 4 * 8;
						fixed[i] = true;
					}
				}
				i++;
			}
		}

		private void place(ServerLevel level, int dx, BlockPos.MutableBlockPos pos) {
			BlockState bed = TremorBlocks.OIL_BED.get().defaultBlockState();
			BlockState soaked = TremorBlocks.WASTELAND_GROUND_SOAKED.get().defaultBlockState();
			int below = lake;
			for (int dz = -AREA; dz <= AREA; dz++) {
				int x = hx + dx, z = hz + dz;
				int i = (dz + AREA) * size + dx + AREA;
				// Cells given a height only by shore() are skipped here, because their TOP is not
				// bed. Only bed cells are rebuilt.
				if (height[i] == Integer.MIN_VALUE
						|| !level.getBlockState(pos.set(x, TOP, z)).is(TremorBlocks.OIL_BED.get()))
					continue;
				double tide = tides[i];
				int kind = (int) tide;
				// The cap of 47 eighths puts the floor at most at lake + 5, which is TOP + 1, with
				// a seven-eighths layer there. For example, 40 gives floor TOP and rest 8, a full
				// soaked block at TOP.
				int eighths = Math.min(6 * 8 - 1, height[i]);
				int floor = kind == 0 ? below : below + (eighths - 1) / 8;
				for (int y = TOP; y > floor; y--)
					put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
				if (floor > below)
					put(level, pos.set(x, floor - 1, z), soaked);
				int rest = eighths - (floor - below) * 8;
				put(level, pos.set(x, floor, z),
						kind == 0 ? bed
								: rest >= 8
										? soaked
										: TremorBlocks.WASTELAND_LAYER_SOAKED.get()
												.defaultBlockState()
												.setValue(WastelandLayerBlock.LAYERS, rest));
				if (kind == 0) {
					if (open(level, x, floor, z, pos))
						running.add(new BlockPos(x, floor, z));
				} else {
					// Fluid under dry bed becomes ground.
					for (int y = floor - 1; y >= TOP - BASIN_DEPTH; y--)
						if (!level.getFluidState(pos.set(x, y, z)).isEmpty())
							put(level, pos, groundAt(x, z));
					// Solid neighbours get a soaked wall down to this floor.
					for (Direction d : Direction.Plane.HORIZONTAL) {
						// A solid neighbour top gets a soaked wall from above this floor up to TOP
						// - 1, so the step down shows soaked ground.
						BlockState top = level.getBlockState(pos.set(x, TOP, z).move(d));
						if (top.isAir() || !top.getFluidState().isEmpty())
							continue;
						for (int y = floor + 1; y < TOP; y++)
							put(level, pos.set(x + d.getStepX(), y, z + d.getStepZ()), soaked);
					}
				}
			}
		}

		private void cracksAndPools(ServerLevel level, BlockPos.MutableBlockPos pos) {
			// Streaks, cracks and pools depend only on the seed and the order of the random calls.
			// Reordering the calls changes the layout.
			Random random = new Random(seed ^ 0x5EEB5);
			int streaks = DRAIN_STREAKS + random.nextInt(15);
			for (int s = 0; s < streaks; s++) {
				double angle = random.nextDouble() * 2 * Math.PI;
				double inner = drainedOuter(angle, phase);
				double outer = PoolEdge.outer(angle, phase);
				// r lies between inner + 2.5 and outer - 2. For example, inner 20 and outer 40
				// give 22.5 to 38.
				double r = inner + 2.5 + Math.max(0, outer - inner - 4.5) * random.nextDouble();
				int across = 2 + random.nextInt(3);
				for (int c = 0; c < across; c++) {
					// The crack cells sit about 0.9 apart across the angle, centred, each nudged
					// up to 0.35.
					double side = (c - (across - 1) / 2.0) * 0.9 + (random.nextDouble() - 0.5) * 0.7;
					crack(level,
							(int) Math.floor(hx + 0.5 + Math.cos(angle) * r - Math.sin(angle) * side),
							(int) Math.floor(hz + 0.5 + Math.sin(angle) * r + Math.cos(angle) * side),
							2 + random.nextInt(3), pos);
				}
				// An oil streak running outward from the crack.
				int length = 3 + random.nextInt(7);
				double side = 0;
				for (int n = 1; n <= length; n++) {
					// The streak wanders sideways, 40% of the steps by one, kept within two of the
					// line.
					side = Math.max(-2, Math.min(2, side
							+ (random.nextDouble() < 0.4 ? (random.nextBoolean() ? 1 : -1) : 0)));
					int x = (int) Math.floor(hx + 0.5 + Math.cos(angle) * (r + n)
							- Math.sin(angle) * side * 0.9);
					int z = (int) Math.floor(hz + 0.5 + Math.sin(angle) * (r + n)
							+ Math.cos(angle) * side * 0.9);
					int y = oilAt(level, x, z, pos);
					if (y != Integer.MIN_VALUE && held(level, x, y, z, pos)) {
						layOil(level, x, y, z, pos);
						running.add(new BlockPos(x, y, z));
					}
				}
			}

			// Small oil pools lying on the drained bed.
			int pools = DRAIN_POOLS + random.nextInt(6);
			for (int s = 0; s < pools; s++) {
				double angle = random.nextDouble() * 2 * Math.PI;
				double inner = drainedOuter(angle, phase);
				double outer = PoolEdge.outer(angle, phase);
				// Pools lie 36% to 86% of the way from the drained edge to the pool edge.
				double r = inner + (outer - inner) * (0.36 + 0.50 * random.nextDouble());
				int x0 = (int) Math.floor(hx + 0.5 + Math.cos(angle) * r);
				int z0 = (int) Math.floor(hz + 0.5 + Math.sin(angle) * r);
				int y0 = oilAt(level, x0, z0, pos);
				if (y0 == Integer.MIN_VALUE)
					continue;
				List<int[]> blot = new ArrayList<>();
				blot.add(new int[]{x0, z0});
				for (int n = 2 + random.nextInt(9); n > 0; n--) {
					int[] from = blot.get(random.nextInt(blot.size()));
					int side = random.nextInt(4);
					int x = from[0] + (side == 0 ? 1 : side == 1 ? -1 : 0);
					int z = from[1] + (side == 2 ? 1 : side == 3 ? -1 : 0);
					if (oilAt(level, x, z, pos) == y0)
						blot.add(new int[]{x, z});
				}
				for (int[] c : blot)
					if (oilAt(level, c[0], c[1], pos) == y0
							&& held(level, c[0], y0, c[1], pos))
						layOil(level, c[0], y0, c[1], pos);
			}

			// Only now, with everything placed, does the oil get to flow.
			for (BlockPos p : running)
				level.scheduleTick(p, TremorFluids.OIL.get(),
						TremorFluids.OIL.get().getTickDelay(level));
		}
	}

	/** Colours the soaked ground by the tide: wet near the pool, dry further out, with tide lines. */
	static void tideBands(ServerLevel level, int hx, int hz, double phase) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		BlockState soaked = TremorBlocks.WASTELAND_GROUND_SOAKED.get().defaultBlockState();
		BlockState wet = TremorBlocks.WASTELAND_GROUND_SOAKED_WET.get().defaultBlockState();
		BlockState dry = TremorBlocks.WASTELAND_GROUND_SOAKED_DRY.get().defaultBlockState();
		BlockState[] bands = {wet, wet, soaked, dry};
		Block[] layers = {TremorBlocks.WASTELAND_LAYER_SOAKED_WET.get(),
				TremorBlocks.WASTELAND_LAYER_SOAKED_WET.get(),
				TremorBlocks.WASTELAND_LAYER_SOAKED.get(),
				TremorBlocks.WASTELAND_LAYER_SOAKED_DRY.get()};
		for (int dx = -AREA; dx <= AREA; dx++)
			for (int dz = -AREA; dz <= AREA; dz++) {
				int x = hx + dx, z = hz + dz;
				double r = Math.hypot(dx, dz);
				double angle = Math.atan2(dz, dx);
				if (r > PoolEdge.outer(angle, phase) + 4)
					continue;
				int y = soakedTop(level, x, z, pos);
				BlockState at = y == Integer.MIN_VALUE ? null : level.getBlockState(pos.set(x, y, z));
				// Only the base soaked blocks are recoloured, so a column once banded is not
				// banded again.
				boolean layer = at != null && at.is(TremorBlocks.WASTELAND_LAYER_SOAKED.get());
				if (at == null || !(at.is(soaked.getBlock()) || layer)
						|| !level.getBlockState(pos.set(x, y + 1, z)).isAir())
					continue;
				double tide = tide(r, angle, x, z, phase);
				int kind = (int) tide;
				if (kind == 0)
					continue;
				double v = tide - kind;
				double grain = hash(x * 13, z * 17);
				// Band is 1 to 3. About 10% of grains go one band drier and 8% one wetter; tide
				// lines go one wetter.
				int band = kind;
				if (grain < 0.1)
					band = Math.min(3, band + 1);
				else if (grain > 0.92)
					band = Math.max(1, band - 1);
				boolean line = v > 0.84 + 0.1 * ragged(angle, phase + 89 + kind, 6.7)
						&& hash(z * 19, x * 5) > 0.22
						|| kind == 3
								&& Math.abs(v - 0.45 - 0.15 * ragged(angle, phase + 97, 2.9)) < 0.07
								&& hash(x * 23, z * 3) > 0.3;
				if (line)
					band = Math.max(1, band - 1);
				if (layer) {
					put(level, pos.set(x, y, z), layers[band].defaultBlockState()
							.setValue(WastelandLayerBlock.LAYERS, at.getValue(WastelandLayerBlock.LAYERS)));
					// The soaked block under a layer takes the same band.
					if (level.getBlockState(pos.set(x, y - 1, z)).is(soaked.getBlock()))
						put(level, pos, bands[band]);
				} else
					put(level, pos.set(x, y, z), bands[band]);
			}
	}

	/** Whether any side of the block is air. */
	private static boolean open(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		for (Direction side : Direction.Plane.HORIZONTAL)
			if (level.getBlockState(pos.set(x, y, z).move(side)).isAir())
				return true;
		return false;
	}

	/** Whether no side of the block is air standing on something. */
	private static boolean held(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		for (Direction side : Direction.Plane.HORIZONTAL)
			if (level.getBlockState(pos.set(x, y, z).move(side)).isAir()
					&& !level.getBlockState(pos.move(0, -1, 0)).isAir())
				return false;
		return true;
	}

	/** Whether the state is soaked ground or a soaked layer. */
	static boolean soaked(BlockState state) {
		return state.is(TremorBlocks.WASTELAND_GROUND_SOAKED.get())
				|| state.is(TremorBlocks.WASTELAND_GROUND_SOAKED_WET.get())
				|| state.is(TremorBlocks.WASTELAND_GROUND_SOAKED_DRY.get())
				|| state.is(TremorBlocks.WASTELAND_LAYER_SOAKED.get())
				|| state.is(TremorBlocks.WASTELAND_LAYER_SOAKED_WET.get())
				|| state.is(TremorBlocks.WASTELAND_LAYER_SOAKED_DRY.get());
	}

	private static int oilAt(ServerLevel level, int x, int z, BlockPos.MutableBlockPos pos) {
		int y = soakedTop(level, x, z, pos);
		// Over a layer, the oil goes into the block under it; layOil then clears the layer.
		return y != Integer.MIN_VALUE
				&& level.getBlockState(pos.set(x, y, z)).getBlock() instanceof WastelandLayerBlock
				? y - 1 : y;
	}

	/** Lays an oil bed there, clearing a layer above it. */
	private static void layOil(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		if (level.getBlockState(pos.set(x, y + 1, z)).getBlock() instanceof WastelandLayerBlock)
			put(level, pos, Blocks.AIR.defaultBlockState());
		put(level, pos.set(x, y, z), TremorBlocks.OIL_BED.get().defaultBlockState());
	}

	/** The height of the column's top block if it is soaked, otherwise {@code Integer.MIN_VALUE}. */
	static int ringTop(ServerLevel level, int x, int z) {
		return soakedTop(level, x, z, new BlockPos.MutableBlockPos());
	}

	private static int soakedTop(ServerLevel level, int x, int z, BlockPos.MutableBlockPos pos) {
		for (int y = TOP; y >= TOP - 4; y--) {
			BlockState state = level.getBlockState(pos.set(x, y, z));
			if (state.isAir())
				continue;
			return soaked(state) ? y : Integer.MIN_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	/** Digs a crack into soaked ground; false where there is none. */
	static boolean crack(ServerLevel level, int x, int z, int deep, BlockPos.MutableBlockPos pos) {
		int top = soakedTop(level, x, z, pos);
		if (top == Integer.MIN_VALUE)
			return false;
		// For example, top 63 and depth 3 clear 63 to 61 and put soaked ground at 60.
		for (int y = top; y > top - deep; y--)
			dig(level, x, y, z, pos);
		put(level, pos.set(x, top - deep, z), TremorBlocks.WASTELAND_GROUND_SOAKED.get().defaultBlockState());
		return true;
	}

	private static void dig(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockState wall = level.getBlockState(pos.set(x, y, z).move(side));
			// Solid, non-fluid, non-layer sides turn soaked, so the crack walls read as soaked.
			if (!wall.isAir() && wall.getFluidState().isEmpty()
					&& !(wall.getBlock() instanceof WastelandLayerBlock))
				put(level, pos, TremorBlocks.WASTELAND_GROUND_SOAKED.get().defaultBlockState());
		}
	}

	record FarStair(double x, double y, double z, int dx, int dz, BoundingBox box, long[] open) {}

	/**
	 * Carves a stair down out of the soaked ground, walled with rock, stepping
	 * back along the main axis of the angle and ending in a turn.
	 *
	 * @return where the stair's middle stands, its direction, bounds and carved
	 *         cells; null where the column has no soaked top
	 */
	static FarStair climbOut(ServerLevel level, int x, int z, double angle, long seed) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int top = soakedTop(level, x, z, pos);
		if (top == Integer.MIN_VALUE)
			return null;
		int ground = top + 1;
		// The stair runs along the larger component of the angle, against its sign; px and pz are
		// the side direction.
		boolean alongX = Math.abs(Math.cos(angle)) >= Math.abs(Math.sin(angle));
		int fx = alongX ? -(int) Math.signum(Math.cos(angle)) : 0;
		int fz = alongX ? 0 : -(int) Math.signum(Math.sin(angle));
		int px = -fz, pz = fx;
		Random random = new Random(seed ^ 0xC1B0);
		Set<Long> open = new HashSet<>();
		// Nine steps, each one lower, three tall, with a two-tall side notch 40% of the time.
		for (int back = 0; back < FAR_STEPS; back++) {
			int cx = x - back * fx, cz = z - back * fz;
			int feet = ground - back;
			for (int y = feet; y <= feet + 2; y++)
				open.add(BlockPos.asLong(cx, y, cz));
			if (random.nextDouble() < 0.4) {
				int side = random.nextBoolean() ? 1 : -1;
				for (int y = feet; y <= feet + 1; y++)
					open.add(BlockPos.asLong(cx + px * side, y, cz + pz * side));
			}
		}
		// A turn to one side at the bottom.
		int bx = x - FAR_STEPS * fx, bz = z - FAR_STEPS * fz, feet = ground - FAR_STEPS;
		int turn = random.nextBoolean() ? 1 : -1;
		for (int n = 0; n <= 2; n++)
			for (int y = feet; y <= feet + 2; y++)
				open.add(BlockPos.asLong(bx + n * px * turn, y, bz + n * pz * turn));

		// Carve all cells first, dropping any layer left hanging above them.
		List<BlockPos> all = new ArrayList<>();
		for (long cell : open) {
			BlockPos at = BlockPos.of(cell);
			put(level, pos.set(at), Blocks.AIR.defaultBlockState());
			all.add(at);
			// A layer left above a carved cell is dropped unless that cell is carved too.
			if (!open.contains(BlockPos.asLong(at.getX(), at.getY() + 1, at.getZ()))
					&& level.getBlockState(pos.set(at.getX(), at.getY() + 1, at.getZ()))
							.getBlock() instanceof WastelandLayerBlock)
				put(level, pos, Blocks.AIR.defaultBlockState());
		}
		// Then wall the carved cells: solid neighbours that are not soaked ground become rock.
		for (long cell : open) {
			int cx = BlockPos.getX(cell), cy = BlockPos.getY(cell), cz = BlockPos.getZ(cell);
			for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}, {0, 1, 0}}) {
				long w = BlockPos.asLong(cx + d[0], cy + d[1], cz + d[2]);
				BlockState there = level.getBlockState(pos.set(w));
				if (open.contains(w) || there.getBlock() instanceof WastelandLayerBlock || soaked(there))
					continue;
				if (there.isAir())
					continue;
				put(level, pos, Depth.rock(pos));
				// Walls join the bounds; all always holds the carved cells, so orElseThrow never
				// throws.
				all.add(pos.immutable());
			}
		}
		int ax = x - 5 * fx, az = z - 5 * fz;
		return new FarStair(ax + 0.5, ground - 5, az + 0.5, fx, fz,
				BoundingBox.encapsulatingPositions(all).orElseThrow().inflatedBy(1),
				open.stream().mapToLong(Long::longValue).toArray());
	}

	/**
	 * Turns the bed around a point, away from the funnel, back into deep oil and
	 * adds it to the lid.
	 */
	static void sinkUnder(ServerLevel level, Set<Long> lid,
			double px, double pz, int hx, int hz) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		BlockState deep = TremorBlocks.OIL.get().defaultBlockState();
		int r = (int) Math.ceil(Crawl.RADIUS);
		for (int x = (int) Math.floor(px) - r; x <= (int) Math.floor(px) + r; x++)
			for (int z = (int) Math.floor(pz) - r; z <= (int) Math.floor(pz) + r; z++) {
				// The cell centre must be within RADIUS, and the column kept more than FUNNEL_OUT
				// + 0.5 from the funnel centre.
				if (Math.hypot(x + 0.5 - px, z + 0.5 - pz) > Crawl.RADIUS
						|| Math.hypot(x - hx, z - hz) <= Forming.FUNNEL_OUT + 0.5)
					continue;
				if (!level.getBlockState(pos.set(x, TOP, z)).is(TremorBlocks.OIL_BED.get()))
					continue;
				for (int y = TOP - BASIN_DEPTH; y < TOP; y++)
					put(level, pos.set(x, y, z), deep);
				lid.add(BlockPos.asLong(x, TOP, z));
			}
	}

	/**
	 * A growing circle that follows a player and lowers the ground under it
	 * until it turns to oil bed.
	 */
	static final class Crawl {

		static final double RADIUS = 4.5, GROW = 0.25,
				SPEED = 0.45, RUSH = 2.5;

		private double cx, cz, radius;
		private double lastX, lastZ;
		private final Map<Long, Integer> settling = new HashMap<>();
		private final Set<Long> touched = new HashSet<>();
		private int turned;

		Crawl(double x, double z) {
			lastX = x;
			lastZ = z;
			cx = x;
			cz = z;
		}

		/** Whether a point stands well inside the full-grown circle. */
		boolean under(double px, double pz) {
			// True only once fully grown, within 0.7 of RADIUS.
			return radius >= RADIUS && Math.hypot(px - cx, pz - cz) < RADIUS * 0.7;
		}

		void tick(ServerLevel level, double px, double pz) {
			// The circle follows faster the faster the player moves, within bounds.
			double speed = Math.max(SPEED, Math.min(RUSH,
					1.25 * Math.hypot(px - lastX, pz - lastZ)));
			lastX = px;
			lastZ = pz;
			double dx = px - cx, dz = pz - cz;
			double d = Math.hypot(dx, dz);
			// Snaps onto the player once within one step.
			cx = d > speed ? cx + dx / d * speed : px;
			cz = d > speed ? cz + dz / d * speed : pz;
			// It grows by GROW a tick, so it reaches RADIUS after 18 ticks.
			radius = Math.min(RADIUS, radius + GROW);

			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			BlockState bed = TremorBlocks.OIL_BED.get().defaultBlockState();
			int r = (int) Math.ceil(radius) + 1;
			for (int x = (int) Math.floor(cx) - r; x <= (int) Math.floor(cx) + r; x++)
				for (int z = (int) Math.floor(cz) - r; z <= (int) Math.floor(cz) + r; z++) {
					// A grained edge, so the circle does not read as round.
					double grain = radius * (0.7 + 0.45 * hash(x * 7, z * 13));
					if (Math.hypot(x + 0.5 - cx, z + 0.5 - cz) > grain)
						continue;
					long cell = BlockPos.asLong(x, TOP, z);
					Integer now = settling.get(cell);
					if (now == null) {
						double h = surfaceEighths(level, x, z);
						// A cell's height is read only on first touch. Touched cells no longer
						// settling, already bed, are left alone.
						if (touched.contains(cell) || Double.isNaN(h)
								|| level.getBlockState(pos.set(x, TOP, z)).is(TremorBlocks.OIL_BED.get()))
							continue;
						touched.add(cell);
						now = (int) Math.round(h);
					}
					// One to three eighths a tick.
					now -= 1 + (int) (3 * hash(z * 5 + turned, x * 3));
					// Above 7 eighths the column stays ground; at 7 or less it turns to bed.
					if (now > 7) {
						settling.put(cell, now);
						column(level, x, z, now, pos);
					} else {
						settling.remove(cell);
						for (int y = HIGH; y > TOP; y--)
							put(level, pos.set(x, y, z), Blocks.AIR.defaultBlockState());
						level.setBlock(pos.set(x, TOP, z), bed, Block.UPDATE_CLIENTS);
						if (turned++ % 4 == 0)
							level.sendParticles(ParticleTypes.SQUID_INK,
									x + 0.5, TOP + 1.0, z + 0.5, 2, 0.3, 0.05, 0.3, 0.02);
					}
				}
		}

		/** Puts plain ground back wherever the circle touched. */
		void restore(ServerLevel level) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			for (long cell : touched)
				plainColumn(level, BlockPos.getX(cell), BlockPos.getZ(cell),
						LOW, HIGH, pos);
		}
	}

	/** Sets a surface column to a height in eighths above {@code TOP}. */
	static void column(ServerLevel level, int x, int z, int eighths, BlockPos.MutableBlockPos pos) {
		boolean pale = pale(x, z);
		for (int y = TOP; y <= HIGH; y++) {
			// For example, 20 eighths gives full blocks at TOP and TOP + 1, a 4-layer at TOP + 2,
			// and air above.
			int fill = Math.max(0, Math.min(8, eighths - (y - TOP) * 8));
			put(level, pos.set(x, y, z),
					fill == 8 ? ground(pale) : fill == 0 ? Blocks.AIR.defaultBlockState() : layer(pale, fill));
		}
	}

	// === shared ===

	private static double hash(int x, int z) { return DrainedBed.hash(x, z); }

	private static double ragged(double angle, double phase, double scale) {
		return PoolEdge.ragged(angle, phase, scale);
	}

	private static void put(ServerLevel level, BlockPos pos, BlockState state) {
		// Compares state identity and skips unchanged blocks. It updates clients only, with no
		// neighbour updates.
		if (level.getBlockState(pos) != state)
			level.setBlock(pos, state, Block.UPDATE_CLIENTS);
	}
}
