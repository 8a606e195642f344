package tremor.core.shape;

/**
 * The abyss's shape: a deep column whose walls taper from a wide mouth at the rim down to a
 * narrow throat, its centreline wandering as it goes down.
 */
public final class AbyssFunnel {

	/** The mouth's half-width at the rim, in blocks. */
	public static final double RIM = 7.0;
	/** The tightest the walls close on, at the bottom of the column. */
	public static final double THROAT = 2.8;
	/** Blocks below the rim at which the walls reach the throat width. */
	public static final double DEPTH = 14.0;
	/** How far the walls tear at the rim and at the throat. */
	static final double RIM_TEAR = 2.2, THROAT_TEAR = 0.7;
	/** How far the column's centreline wanders, scaled by depth. */
	static final double WANDER = 0.7;

	/** Scale of the centreline's wander at full depth. */
	public static final double REACH = WANDER * DEPTH;

	private AbyssFunnel() {}

	/** How many blocks below the rim the column stays open, in [0, {@code deepest}] — 0 means no gap. */
	public static int depth(int dx, int dz, double phase, double fray, int deepest) {
		int d = 0;
		while (d < deepest && open(dx, dz, d, phase, fray)) d++;
		return d;
	}

	/** Whether the (dx,dz) column offset is open {@code d} blocks below the rim. */
	static boolean open(int dx, int dz, int d, double phase, double fray) {
		// down reaches 1 at DEPTH and stays there, so k runs from 1 at the rim to 0. At d=7 the
		// wall half-width is 2.8 + 4.2·0.25 = 3.85.
		double down = Math.min(1.0, d / DEPTH), k = 1 - down;
		// the centreline wanders; the walls widen, wobble and tear toward the rim
		double ox = dx - WANDER * down * Math.sin(d * 0.21 + phase);
		double oz = dz - WANDER * down * Math.cos(d * 0.17 + phase * 1.3);
		double wide = THROAT + (RIM - THROAT) * k * k;
		double tear = (THROAT_TEAR + (RIM_TEAR - THROAT_TEAR) * k)
				* PoolEdge.ragged(Math.atan2(oz, ox) + d * 0.25, phase + 3.0 + d * 0.07, 1.7)
				// the per-cell fray counts most near the rim
				+ (fray - 0.5) * 1.2 * k;
		return Math.hypot(ox, oz) <= wide + tear;
	}
}
