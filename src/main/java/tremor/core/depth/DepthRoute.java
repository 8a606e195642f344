package tremor.core.depth;

import java.util.Random;

/**
 * A precomputed random course: a polyline of {@link #SHELTERS} + 2 points, each leg turning a little and
 * changing height a little.
 */
public final class DepthRoute {

	public static final int SHELTERS = 7;
	public static final double SWIM = 3.92, LEG_MIN = 39, LEG_MAX = 51,
		/** Range of the turn at each point, degrees. */ TURN_MIN_DEGREES = 8, TURN_MAX_DEGREES = 30,
		/** Range of the change in height at each point, blocks. */ DY_MIN = 3, DY_MAX = 10,
		/** Largest swing off the bearing it set off on, degrees. */ WANDER_DEGREES = 60;

	/** How far above the start height it may climb. */
	public static final double ABOVE = 18;
	/** How far below the start height it may go. */
	public static final double BELOW = 60;
	/** Lowest height it may go. */
	public static final double LOWEST = 85,
		/** Largest random bearing to set off on, degrees. */ SET_OFF_DEGREES = 40,
		/** Distance looked back over for the heading. */ CHORD = 50;

	private final double[] x, y, z, s;

	private DepthRoute(double[] x, double[] y, double[] z, double[] s) { this.x = x; this.y = y; this.z = z; this.s = s; }

	/** A route from the given start on a random bearing. */
	public static DepthRoute of(long seed, double x, double y, double z) { return of(seed, x, y, z, Double.NaN, Double.NaN); }

	/**
	 * @param setOffYaw NaN to choose one at random
	 * @param firstLeg NaN to choose the first leg at random like the others
	 */
	public static DepthRoute of(long seed, double x, double y, double z, double setOffYaw, double firstLeg) { return of(seed, x, y, z, setOffYaw, firstLeg, 3); }

	/** Shortest and longest leg for the difficulty. */
	public static double[] legs(int difficulty) { return difficulty == 1 ? new double[] { LEG_MIN / 3, LEG_MIN / 3 + 4 } : difficulty == 2 ? new double[] { LEG_MIN * 2 / 3, LEG_MIN * 2 / 3 + 6 } : new double[] { LEG_MIN, LEG_MAX }; }

	/** The open distance ahead, clamped between 12 and seven past the longest leg. */
	public static double firstLeg(int difficulty, double openTo) { return Math.max(12, Math.min(openTo, legs(difficulty)[1] + 7)); }

	public static DepthRoute of(long seed, double x, double y, double z, double setOffYaw, double firstLeg, int difficulty) {
		// Difficulty 1 gives legs of 13 to 17, 2 gives 26 to 32, and any other value gives 39 to
		// 51.
		double[] stride = legs(difficulty);
		Random random = new Random(seed);
		// SHELTERS 7 gives nine points and eight legs; hole() is index 8.
		int links = SHELTERS + 2;
		double[] xs = new double[links], ys = new double[links], zs = new double[links], s = new double[links];
		xs[0] = x; ys[0] = y; zs[0] = z;
		// The bearing is drawn even when setOffYaw is given, so a supplied yaw leaves every later
		// draw unchanged.
		double yaw = Math.toRadians((random.nextDouble() * 2 - 1) * SET_OFF_DEGREES);
		double setOff = yaw;
		if (!Double.isNaN(setOffYaw)) setOff = yaw = setOffYaw;
		double wander = Math.toRadians(WANDER_DEGREES);
		// The first leg takes no turn and runs on the set-off bearing.
		for (int i = 1; i < links; i++) {
			if (i > 1) {
				double turn = Math.toRadians(TURN_MIN_DEGREES + random.nextDouble() * (TURN_MAX_DEGREES - TURN_MIN_DEGREES));
				if (random.nextBoolean()) turn = -turn;
				// turn back rather than swing too far off the set-off bearing
				if (Math.abs(yaw + turn - setOff) > wander) turn = -turn;
				yaw += turn;
			}

			double dy = DY_MIN + random.nextDouble() * (DY_MAX - DY_MIN);
			if (random.nextBoolean()) dy = -dy;
			// A start height of 100 gives floor 85 and cap 118; a start height of 200 gives 140
			// and 218.
			double floor = Math.max(y - BELOW, LOWEST), cap = Math.max(floor, y + ABOVE);
			// A step that would leave the band is turned the other way.
			if (ys[i - 1] + dy > cap || ys[i - 1] + dy < floor) dy = -dy;
			// The leg is drawn even when firstLeg replaces it, which keeps the random sequence the
			// same.
			double leg = stride[0] + random.nextDouble() * (stride[1] - stride[0]);
			if (i == 1 && !Double.isNaN(firstLeg)) leg = firstLeg;
			// Capping dy at a third of the leg keeps the level part at least about 94% of the leg.
			dy = Math.signum(dy) * Math.min(Math.abs(dy), leg / 3);
			dy = Math.max(floor, Math.min(cap, ys[i - 1] + dy)) - ys[i - 1];
			// leg is the full sloped length added to s. The level part is shorter: leg 45 with dy
			// 9 gives about 44.09.
			double chord = Math.sqrt(leg * leg - dy * dy);
			// A yaw of 0 heads toward -z, and a positive yaw turns toward +x.
			xs[i] = xs[i - 1] + chord * Math.sin(yaw);
			ys[i] = ys[i - 1] + dy;
			zs[i] = zs[i - 1] - chord * Math.cos(yaw);
			s[i] = s[i - 1] + leg;
		}

		return new DepthRoute(xs, ys, zs, s);
	}

	public int count() { return x.length; } public double x(int i) { return x[i]; } public double y(int i) { return y[i]; } public double z(int i) { return z[i]; } public double s(int i) { return s[i]; }

	public double length() { return s[s.length - 1]; } public int hole() { return x.length - 1; }

	/** The point at the given distance along the route, extrapolated past either end. */
	public double[] point(double distance) {
		// Past the end the last leg is extended, and below zero the first one is, with frac
		// outside 0..1.
		int last = x.length - 1, i = 0;
		if (distance >= s[last]) i = last - 1; else if (distance > 0) { while (s[i + 1] < distance) i++; }
		double frac = (distance - s[i]) / (s[i + 1] - s[i]);
		return new double[] { x[i] + (x[i + 1] - x[i]) * frac, y[i] + (y[i + 1] - y[i]) * frac, z[i] + (z[i + 1] - z[i]) * frac };
	}

	/** Unit direction from the point {@link #CHORD} back to the point at the given distance. */
	public double[] heading(double distance) { double[] a = point(distance - CHORD), b = point(distance); double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2]; double l = Math.sqrt(dx * dx + dy * dy + dz * dz); return new double[] { dx / l, dy / l, dz / l }; }
}
