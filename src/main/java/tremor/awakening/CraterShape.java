package tremor.awakening;

import java.util.Locale;

import tremor.core.math.SeedMix;
import tremor.core.noise.PerlinNoise;

/**
 * The round crater: a bowl, deepest at its middle, whose rim lies up to a quarter nearer or
 * farther by direction. It gives way from the middle outwards, each column a little early or
 * late.
 */
public final class CraterShape implements CraterRules.Shape {

	/** How far the rim wanders from the radius, as a share of it. */
	static final double WANDER = 0.25;

	/** How many rim waves go round the crater. */
	static final double WAVES = 1.0;

	/** Ticks a column waits per block it lies from the middle. */
	static final double SPREAD = 1.0;

	/** The most ticks a column gives way late. */
	static final int JITTER = 3;

	/** Rubble lies only where the floor is deeper than this. */
	static final int RUBBLE_ROOM = 3;

	/** Frequency of the rubble noise on the floor. */
	private static final double RUBBLE_FREQUENCY = 0.45;

	/** Gain applied to raw Perlin noise before it is clamped to [-1, 1]. */
	private static final double GAIN = 2.2;

	private final int radius;
	private final int depth;
	private final long seed;
	/** The noise plane the rim and the rubble are read from, drawn from the seed. */
	private final double plane;
	private final int reach;

	public CraterShape(int radius, int depth, long seed) {
		this.radius = radius;
		this.depth = depth;
		this.seed = seed;
		// The top 53 bits of the mixed seed as a share of 256: a plane of its own per seed.
		this.plane = (SeedMix.of(seed, 1L) >>> 11) * 0x1.0p-53 * 256.0;
		// The rim reaches a quarter past the radius at the most.
		this.reach = (int) Math.ceil(radius * (1.0 + WANDER));
	}

	/** The per-column delay jitter, 0 to {@link #JITTER} ticks, fixed by the seed and the column. */
	public static int jitter(long seed, int dx, int dz) {
		// x goes into the high 32 bits and z into the low ones; the mask keeps a negative z off x.
		long column = (long) dx << 32 | dz & 0xffffffffL;
		return (int) Long.remainderUnsigned(SeedMix.of(seed, column), JITTER + 1);
	}

	/** {@inheritDoc} */
	@Override
	public int depth() {
		return depth;
	}

	/** {@inheritDoc} */
	@Override
	public int reach() {
		return reach;
	}

	/** {@inheritDoc} */
	@Override
	public int depthAt(int dx, int dz) {
		// The middle column is always dug to the full depth.
		if (dx == 0 && dz == 0) {
			return depth;
		}
		double d = Math.hypot(dx, dz);
		double rim = rim(Math.atan2(dz, dx));
		if (d >= rim) {
			return 0;
		}
		double s = d / rim;
		// A parabola: radius 8 and depth 8 give 6 at distance 4; every cut column loses at least
		// one block.
		return (int) Math.max(1, Math.round(depth * (1.0 - s * s)));
	}

	/** A round crater has no overhangs: nothing stays as roof. */
	@Override
	public int roofAt(int dx, int dz) {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int rubbleAt(int dx, int dz) {
		int room = depthAt(dx, dz) - RUBBLE_ROOM;
		if (room <= 0) {
			return 0;
		}
		double c = PerlinNoise.noise(plane + RUBBLE_FREQUENCY * dx, plane + RUBBLE_FREQUENCY * dz, plane + 0.75);
		// One layer where the noise is above nothing, none elsewhere.
		return c > 0.0 ? 1 : 0;
	}

	/** {@inheritDoc} */
	@Override
	public int delayAt(int dx, int dz) {
		// Columns farther out give way later, with the jitter on top.
		return (int) Math.round(Math.hypot(dx, dz) * SPREAD) + jitter(seed, dx, dz);
	}

	/** How far out the rim lies in this direction (radians, from +x towards +z). */
	private double rim(double angle) {
		// The noise is read round a circle, so the rim closes on itself without a seam.
		double wave = Math.max(-1.0, Math.min(1.0, GAIN * PerlinNoise.noise(
				plane + WAVES * Math.cos(angle), plane + WAVES * Math.sin(angle), plane)));
		return radius * (1.0 + WANDER * wave);
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "crater of radius %d, %d deep", radius, depth);
	}
}
