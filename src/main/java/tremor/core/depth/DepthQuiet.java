package tremor.core.depth;

import java.util.Arrays;
import java.util.Random;

/**
 * Quiet-strip scenery: the small things that happen in the quiet stretches, drawn at random when they fit.
 */
public final class DepthQuiet {

	public enum Kind { CALL, MASS, BUBBLES, FALTER, DEBRIS, EYE, SILHOUETTE, HIDDEN, FLEE, CURRENT, VISITOR }

	/** Relative draw weight, in {@link Kind} order. */
	private static final int[] WEIGHT = { 3, 0, 0, 2, 1, 0, 0, 0, 3, 2, 3 };

	/** Longest each kind lasts, in {@link Kind} order. */
	public static final double[] LASTS = { 6, 14, 6, 3, 12, 5, 5, 9.5, 9, 9, 9 };

	static final double SETTLE = 4;
	static final double CALL_FROM = 10;
	static final double CALL_TO = 18;
	static final double UP_QUIET_TO = 34;
	static final double ROUTE_AFTER = 5;
	static final double FIRST_MIN = 2;
	static final double FIRST_MAX = 6;
	static final double GAP_MIN = 12;
	static final double GAP_MAX = 28;

	public static final int CELL = 24, SPAN = 12; /** 6 dirs. */ public static final int[][] STEP = { { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 }, { 1, 0, 0 }, { -1, 0, 0 } };

	private DepthQuiet() {}

	volatile public static int forced = -1;
	volatile public static boolean forcedNatural;

	/** Whether time {@code t} falls in a quiet stretch. */
	public static boolean quiet(double t, boolean up, boolean play, boolean busy) {
		if (busy) return false;
		if (t < SETTLE) return false;
		// Before 77 the quiet windows are [4,10] and [18,20], or [4,10] and [18,34] when going up.
		// From 77 up to 82 it is never quiet. From 82 on it is quiet only during play.
		if (t < 77) return t <= (up ? UP_QUIET_TO : 20) && !(t > CALL_FROM && t < CALL_TO);
		return play && t >= 82;
	}

	/** Whether the kind fits across the whole stretch it lasts, checked every half second. */
	static boolean fits(int kind, double t, boolean up, boolean play, boolean busy, boolean lanterns, boolean far, boolean lit) {
		if (kind == Kind.FALTER.ordinal() && !lanterns) return false;
		if (kind == Kind.CALL.ordinal() && t < 77) return false;
		if (kind == Kind.HIDDEN.ordinal() && !far) return false;
		if (kind == Kind.VISITOR.ordinal() && !lit) return false;
		double end = t + LASTS[kind];
		// Checked every half second and at the end itself. A 9-second kind drawn at 82 is checked
		// at 82, 82.5 … 90.5 and 91.
		for (double s = t; s < end; s += 0.5) if (!quiet(s, up, play, busy)) return false;
		return quiet(end, up, play, busy);
	}

	public static final class Clock {
		private final Random random;
		private double next = Double.NEGATIVE_INFINITY;
		private boolean open;
		private int last = -1;

		public Clock(long seed) { random = new Random(seed); }

		/** Advance one step; returns the kind drawn, or -1 if none. */
		public int tick(double t, boolean up, boolean play, boolean busy, boolean lanterns, boolean far, boolean lit) {
			if (!quiet(t, up, play, busy)) { open = false; return -1; }
			// Reopening keeps a gap still pending from the last draw; otherwise it waits 2 to 6
			// seconds.
			if (!open) { open = true; next = Math.max(next, t + between(FIRST_MIN, FIRST_MAX)); }
			if (t < next) return -1;
			int[] weight = new int[WEIGHT.length];
			int total = 0;
			// The kind drawn last is left out, so no kind comes twice running. Kinds with weight 0
			// are never drawn.
			for (int k = 0; k < weight.length; k++) if (k != last && fits(k, t, up, play, busy, lanterns, far, lit)) { weight[k] = WEIGHT[k]; total += WEIGHT[k]; }
			// When nothing fits, next is unchanged and the draw is tried again on the next tick.
			if (total == 0) return -1;
			int pick = random.nextInt(total), k = 0;
			while (pick >= weight[k]) pick -= weight[k++];
			last = k;
			// For example, FLEE drawn at 82 sets next between 103 and 119.
			next = t + LASTS[k] + between(GAP_MIN, GAP_MAX);
			return k;
		}

		private double between(double a, double b) { return a + (b - a) * random.nextDouble(); }
	}

	/** Air-facing faces of the coarse occupancy grid over the local box, each packed by {@link #pack}. */
	public static int[] coarse() {
		// 800/24 rounds up to 34 cells along i. j and k span 24 cells centred on zero, from -288
		// to 288.
		int n = (int) Math.ceil(800.0 / CELL), side = SPAN * 2;
		boolean[] in = new boolean[n * side * side];
		for (int i = 0; i < n; i++) for (int j = 0; j < side; j++) for (int k = 0; k < side; k++) in[(i * side + j) * side + k] = DepthBody.outside((i + 0.5) * CELL, (j - SPAN + 0.5) * CELL, (k - SPAN + 0.5) * CELL) < 8;
		int[] faces = new int[1024];
		int count = 0;
		for (int i = 0; i < n; i++) for (int j = 0; j < side; j++) for (int k = 0; k < side; k++) {
			if (!in[(i * side + j) * side + k]) continue;
			for (int d = 0; d < 6; d++) {
				int x = i + STEP[d][0], y = j + STEP[d][1], z = k + STEP[d][2];
				if (x < 0 || x >= n || y < 0 || y >= side || z < 0 || z >= side || !in[(x * side + y) * side + z]) {
					// Capacity doubles when full, and the result is trimmed to count.
					if (count == faces.length) faces = Arrays.copyOf(faces, count * 2);
					faces[count++] = pack(i, j, k, d);
				}
			}
		}
		return Arrays.copyOf(faces, count);
	}

	/**
	 * i, j and k take six bits each (all stay below 64 here) and d starts at bit 18. For example,
	 * pack(1,2,3,4) = 1060993.
	 */
	public static int pack(int i, int j, int k, int d) { return i | j << 6 | k << 12 | d << 18; }

}
