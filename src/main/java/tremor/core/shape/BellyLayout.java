package tremor.core.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Seeded layout helpers for the belly: blots, spreads, caches and part splits. Pure
 * java.util.Random — no Minecraft or rendering types.
 */
public final class BellyLayout {

	/** The smallest part {@link #parts} deals, when the cap allows. */
	public static final int LEAST = 16;

	private BellyLayout() {}

	/**
	 * One flat dome of overlapping blots: each cell within the radius gets the tick at which
	 * it opens, so the silhouette grows as a blob.
	 */
	public static List<int[]> blots(long seed, double radius, int ticks) {
		Random rng = new Random(seed);
		// Radius 5 gives 3 + 6 = 9 blots.
		int n = 3 + (int) Math.round(radius * 1.2);
		double grow = ticks * 0.3;
		// each blot centre has its own arrival tick
		double[][] blot = new double[n][];
		// Blot 0 sits on the centre and arrives at tick 0.
		blot[0] = new double[]{0, 0, Math.max(0.9, radius * (0.35 + 0.2 * rng.nextDouble())), 0};
		for (int i = 1; i < n; i++) {
			double a = rng.nextDouble() * Math.PI * 2;
			double d = radius * (0.25 + 0.6 * Math.sqrt(rng.nextDouble()));
			double r = Math.max(0.8, radius * (0.2 + 0.3 * rng.nextDouble()));
			// the blot arrives later the farther out it sits, jittered, and capped so it
			// still has time to grow
			double start = Math.min(ticks - grow, ticks * (0.05 + 0.55 * d / radius)
					* (0.6 + 0.8 * rng.nextDouble()));
			blot[i] = new double[]{Math.cos(a) * d, Math.sin(a) * d, r, Math.max(0, start)};
		}
		List<int[]> cells = new ArrayList<>();
		int reach = (int) Math.ceil(radius) + 1;
		for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
			if (Math.hypot(dx, dz) > radius + 0.5) continue;
			// the rim position is per-cell: the outline breaks up instead of running along one circle
			double fray = (hash(dx, dz, seed) - 0.5) * 0.8;
			// a blot opens its cell at its own arrival plus how deep in it sits
			double best = Double.POSITIVE_INFINITY;
			for (double[] b : blot) {
				double d = Math.hypot(dx - b[0], dz - b[1]) + fray;
				// Fray can push d below zero; the clamp keeps a cell from opening before its blot
				// arrives.
				if (d <= b[2]) best = Math.min(best, b[3] + Math.max(0, d) / b[2] * grow);
			}
			// The centre opens at tick 0 whatever its fray.
			if (dx == 0 && dz == 0) best = 0;
			if (best <= ticks) cells.add(new int[]{dx, dz, (int) Math.round(best)});
		}
		return cells;
	}

	/**
	 * One centred coordinate per part, stratified across {@code width} so no slot is
	 * starved, then shuffled by the seed.
	 */
	public static double[] spread(long seed, int n, double width) {
		Random rng = new Random(seed);
		double[] at = new double[n];
		for (int i = 0; i < n; i++) {
			// Part i lands in the middle 70% of slot i: n=4 and width=8 put part 0 in [-3.7,
			// -2.3].
			at[i] = -width / 2 + width * (i + 0.15 + 0.7 * rng.nextDouble()) / n;
		}
		// Fisher–Yates shuffle, so the returned order no longer follows the slots.
		for (int i = n - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			double t = at[i]; at[i] = at[j]; at[j] = t;
		}
		return at;
	}

	/**
	 * The caches' layout: {@code own} caches ahead within {@code arrive}'s reach, then
	 * {@code old} caches scattered off to alternating sides. Each spot is the best of a few
	 * draws at keeping clear of the caches placed before it.
	 */
	public static double[][] caches(long seed, int own, int old, double arrive) {
		Random rng = new Random(seed);
		double[][] at = new double[own + old][];
		// the old caches start off to one side
		int side = rng.nextBoolean() ? 1 : -1;
		for (int i = 0; i < at.length; i++) {
			double most = -1;
			for (int k = 0; k < 30; k++) {
				double[] p;
				// With own == 0 the first cache falls through to the old branch.
				if (i == 0 && own > 0) {
					// the first cache: just short of arrival, near the centre line
					p = new double[]{(rng.nextDouble() - 0.5) * 1.4, arrive - 4 - rng.nextDouble()};
				} else if (i < own) {
					// the rest of the own caches, inside a widening wedge ahead
					double ahead = 3 + (arrive - 4.5) * rng.nextDouble();
					p = new double[]{(2 * rng.nextDouble() - 1) * 1.6 * ahead, arrive - ahead};
				} else {
					p = new double[]{side * (16 + 22 * rng.nextDouble()), 3 + 8 * rng.nextDouble()};
				}
				// The first spot has nothing to keep clear of, so its first draw is taken.
				double room = Double.MAX_VALUE;
				for (int j = 0; j < i; j++) room = Math.min(room, Math.hypot(p[0] - at[j][0], p[1] - at[j][1]));
				if (room > most) { most = room; at[i] = p; }
				if (room >= 4) break; // clear enough — don't burn draws hunting for perfect spots
			}
			// Only the old caches alternate sides.
			if (i >= own) side = -side;
		}
		return at;
	}

	/** A seeded stream index mixed off a seed (splitmix-style finalizer). */
	public static long mix(long seed, long index) {
		// The + 1 keeps index 0 from leaving the seed unshifted.
		long z = seed + 0x9E3779B97F4A7C15L * (index + 1);
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/** Deterministic [0,1) for a cell (xorshift-multiply finalizer). */
	public static double hash(int x, int z, long seed) {
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed * 0x5DEECE66DL;
		h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
		// Keeps the top 53 bits, a double's mantissa width, so the result lies in [0,1).
		return ((h ^ (h >>> 32)) >>> 11) * (1.0 / (1L << 53));
	}

	/** Seeded split of {@code total} into parts of at most {@code most} each. */
	public static int[] parts(int total, int most, long seed) {
		if (total <= 0) return new int[0];
		Random rng = new Random(mix(seed, 0));
		// a cap of zero would divide by zero below
		most = Math.max(1, most);
		int least = Math.min(BellyLayout.LEAST, most);
		// the fewest parts the cap allows, sometimes one more
		int n = (total + most - 1) / most;
		if (n == 1) {
			// a total under the cap may still split into two or three parts
			int ways = Math.min(3, total / BellyLayout.LEAST);
			n = ways >= 2 && rng.nextBoolean() ? 2 + rng.nextInt(ways - 1) : 1;
		} else if (total / (n + 1) >= least && rng.nextBoolean()) n++;
		// the floor follows this split's count
		least = Math.min(least, total / n);
		// start from an even deal
		int[] parts = new int[n];
		// The remainder goes to the first parts: 50 over 3 deals 17, 17, 16.
		for (int i = 0; i < n; i++) parts[i] = total / n + (i < total % n ? 1 : 0);
		// each adjacent cut may shift, while both neighbours keep the floor and the cap holds
		for (int i = 0; i + 1 < n; i++) {
			int give = Math.min(parts[i] - least, most - parts[i + 1]);
			int take = Math.min(parts[i + 1] - least, most - parts[i]);
			// d lies in [-give, take]. A positive d moves units from part i+1 into part i, and the
			// total never changes.
			int d = rng.nextInt(give + take + 1) - give;
			parts[i] += d;
			parts[i + 1] -= d;
		}
		return parts;
	}

	/** Deals the counts out over the parts in order: each part's share of each count. */
	public static int[][] shares(int[] counts, int[] parts) {
		int[][] share = new int[parts.length][counts.length];
		// Zero counts are stepped over. If the parts sum past the counts, the extra need stays
		// unfilled; counts left over go to no part. Counts {5,3} over parts {4,4} give {4,0} and
		// {1,3}.
		int e = 0, left = counts.length > 0 ? counts[0] : 0;
		for (int p = 0; p < parts.length; p++) {
			int need = parts[p];
			while (need > 0 && e < counts.length) {
				int d = Math.min(need, left);
				share[p][e] += d;
				need -= d;
				if ((left -= d) == 0) {
					if (++e < counts.length) left = counts[e];
				}
			}
		}
		return share;
	}
}
