package tremor.core.shape;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The drained-lake footprint: the pool's rim pulled in and made jagged, with the bed past it
 * rising in stages.
 */
public final class DrainedBed {

	/** The share of the pool's outer boundary the water keeps. */
	public static final double SHARE = 0.55;

	private DrainedBed() {}

	/** The water's boundary at this angle: a share of {@link PoolEdge#outer}, made ragged. */
	public static double outer(double angle, double phase) {
		return SHARE * PoolEdge.outer(angle, phase)
				+ 2.5 * PoolEdge.ragged(angle, phase + 53, 3.1);
	}

	/**
	 * The bed's stage field: 0 over water and values in [1,4) over the bed, each whole unit
	 * one stage. The stage boundaries are jittered per cell so every frontier is irregular.
	 */
	public static double tide(double r, double angle, int x, int z, double phase) {
		// Per-cell waterline jitter within ±0.8 blocks.
		double ragged = (hash(x * 7, z * 3) - 0.5) * 1.6;
		double water = outer(angle, phase) + ragged;
		if (r <= water) return 0;
		// measured between the waterline and the pool's outer edge at the same angle
		double u = (r - water) / Math.max(1, PoolEdge.outer(angle, phase) - water);
		double t1 = 0.30 + 0.10 * PoolEdge.ragged(angle, phase + 67, 5.3) + (hash(z * 3, x * 7) - 0.5) * 0.07;
		double t2 = 0.64 + 0.10 * PoolEdge.ragged(angle, phase + 79, 4.1) + (hash(x * 11, z * 5) - 0.5) * 0.07;
		double v = u <= t1 ? 1 + u / t1
				: u <= t2 ? 2 + (u - t1) / (t2 - t1)
				: 3 + Math.min(1, (u - t2) / (1 - t2));
		// Keeps v below the next whole number so flooring gives its stage, and below 4 so height()
		// never indexes past LEVELS.
		return Math.min(Math.min(v, Math.floor(v) + 0.999), 3.999);
	}

	/** The bed's levels, one per stage boundary. */
	public static final int[] LEVELS = {8, 17, 27, 40};
	/** The ledge each neighbour may drop below its higher neighbour. */
	public static final int STEP = 2;

	/**
	 * The bed's surface height at a tide value: {@link #tide} stages eased between their
	 * levels.
	 */
	public static double height(double tide) {
		// Water (tide 0) clamps to stage 1 with t = 0, giving LEVELS[0].
		int kind = Math.max(1, Math.min(3, (int) tide));
		double t = Math.max(0, Math.min(1, tide - kind));
		double s = Math.max(0, Math.min(1, (t - 0.5) / 0.5));
		s = s * s * (3 - 2 * s);
		// s stays 0 through the first half of a stage. Tide 2.5 gives t = 0.5 and s = 0, so the
		// height is 17 + 10·0.275 = 19.75.
		return LEVELS[kind - 1] + (LEVELS[kind] - LEVELS[kind - 1]) * (0.55 * t + 0.45 * s);
	}

	/**
	 * Settle heights into a stepped lot: every cell raises its neighbours to at least
	 * {@code its height - step}. Fixed cells are never raised. MIN_VALUE marks outside cells.
	 * Highest sources spread their height first.
	 */
	public static void relax(int[] h, boolean[] fixed, int size, int step) {
		PriorityQueue<Long> queue = new PriorityQueue<>(Comparator.reverseOrder());
		for (int i = 0; i < h.length; i++) {
			// Height goes in the high 32 bits and the index in the low bits, so the queue pops the
			// highest cell first.
			if (h[i] != Integer.MIN_VALUE) queue.add(((long) h[i] << 32) | i);
		}
		while (!queue.isEmpty()) {
			long top = queue.poll();
			int i = (int) top, at = (int) (top >> 32);
			if (at != h[i]) continue; // lazy deletion: stale entries fall through
			int x = i % size;
			// Left and right are cut off at row edges so they don't wrap; up and down are
			// bounds-checked below.
			int[] neighbours = {x > 0 ? i - 1 : -1, x < size - 1 ? i + 1 : -1, i - size, i + size};
			for (int j : neighbours) {
				if (j < 0 || j >= h.length || fixed[j] || h[j] == Integer.MIN_VALUE) continue;
				if (at - step > h[j]) {
					h[j] = at - step;
					queue.add(((long) h[j] << 32) | j);
				}
			}
		}
	}

	/** Deterministic [0,1) for a cell (xorshift-multiply finalizer). */
	public static double hash(int x, int z) {
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ 0x5DEECE66DL;
		h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
		return ((h ^ (h >>> 32)) >>> 11) * (1.0 / (1L << 53));
	}
}
