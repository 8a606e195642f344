package tremor.awakening;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SplittableRandom;

import tremor.core.noise.PerlinNoise;

/**
 * A {@link CraterRules.Shape} that, instead of one wide hole, opens a fissure: a long,
 * meandering groove with a few short cracks branching off it.
 *
 * <p>Every wall -- crack placement aside -- is a Perlin function of the along-rift coordinate,
 * so the silhouette varies continuously along the rift.
 */
public final class RiftShape implements CraterRules.Shape
{
	/** Breach length, along the rift's axis. */
	public static final int MIN_LENGTH = 40;

	public static final int MAX_LENGTH = 60;
	/** Shortest length a caller may ask for. */
	public static final int SHORTEST = 8;

	static final int MIN_DEPTH = 20, MAX_DEPTH = 40;

	/** Width of the groove, before the taper and the split between its two sides. */
	static final double MIN_WIDTH = 3.0, MAX_WIDTH = 9.0;
	/** Narrowest the groove tapers to towards the tips. */
	static final double TIP_WIDTH = 2.0;
	/** How far the centre may sit off the middle of the length, as a fraction of half the length. */
	static final double ASYMMETRY = 0.15;
	/**
	 * Side irregularity: the share of the width that falls on either side of the centre-line
	 * varies along the rift.
	 */
	private static final double SHARE = 0.18, SHARE_SCALE = 7.0;
	/** How deep the ledges along the groove's edges step down, as fractions of the local depth. */
	private static final double LEDGE_MIN = 0.30, LEDGE_MAX = 0.65;
	/**
	 * Overhangs: above this much of the overhang noise, the groove undercuts its wall by up to
	 * {@link #BULGE} columns, fading in across the rest of the noise's range.
	 */
	private static final double OVERHANG_ABOVE = 0.20, BULGE = 2.0;
	/** Rock left standing as roof over an overhang. */
	static final int ROOF_MIN = 2, ROOF_MAX = 4;
	/** How deep an overhang's undercut reaches, as a fraction of the local depth. */
	private static final double UNDER_MIN = 0.50, UNDER_MAX = 0.85;
	/** Shallowest local depth that gets overhangs, and the overhang noise's length scale. */
	private static final int OVERHANG_DEPTH = 8;
	private static final double OVERHANG_SCALE = 6.0;
	/** Shallowest any cut column is dug. */
	private static final int SHALLOWEST = 2;
	/**
	 * Ledges: where the ledge noise is above {@link #LEDGE_ABOVE}, the outer part of a wall at
	 * least {@link #LEDGE_WALL} wide, beyond {@link #LEDGE_FROM} of it, steps down only partway.
	 */
	private static final double LEDGE_ABOVE = 0.15, LEDGE_FROM = 0.55, LEDGE_WALL = 2.0, LEDGE_SCALE = 7.0;

	/** Branch cracks per rift, and the angle each leaves the rift at. */
	static final int MIN_CRACKS = 2, MAX_CRACKS = 5;
	private static final double CRACK_MIN_ANGLE = 35.0, CRACK_MAX_ANGLE = 75.0;
	/** How far a crack reaches beyond the groove's wall, in columns. */
	private static final double CRACK_MIN_LENGTH = 4.0, CRACK_MAX_LENGTH = 11.0;
	/** How far from the centre a branch may spring, as a fraction of that side's length. */
	private static final double CRACK_SPREAD = 0.70;
	private static final double CRACK_MIN_WIDTH = 2.4, CRACK_MAX_WIDTH = 3.4;
	/** Crack depth as a fraction of the fissure's depth at the point it springs from. */
	private static final double CRACK_DEPTH = 0.50;
	/** How far a crack may wander from its own straight line, in columns. */
	private static final double CRACK_WIGGLE = 0.5;

	/** Frequency of the rubble noise on the floor. */
	private static final double RUBBLE_FREQUENCY = 0.45;
	/** Above this rubble noise, two layers of rubble lie instead of one. */
	private static final double SECOND_LAYER = 0.10;
	/** Rubble only lies where the floor is deeper than this. */
	private static final int RUBBLE_ROOM = 3;

	/** Length scale of the centre-line's wander, in columns along the rift. */
	private static final double WANDER_SCALE = 16.0;
	/** Wander amplitude: how far the groove's centre-line may drift from the rift axis. */
	static final double WANDER = 3.0;
	/** A short-scale meander on top of the wander, and its length scale. */
	static final double ZIGZAG = 0.8;
	private static final double ZIGZAG_SCALE = 3.5;

	/** Length scales of the width and depth noise, and the depth noise's amplitude. */
	private static final double WIDTH_SCALE = 10.0, DEPTH_NOISE = 0.15, DEPTH_SCALE = 8.0;

	/** Power of the width taper towards the tips. */
	private static final double TAPER_POWER = 3.0;

	/** Floor roughness, in columns, and its noise's length scale. */
	private static final double FLOOR_ROUGHNESS = 1.2, FLOOR_SCALE = 3.0;

	static final double SPLIT = 0.5;

	/** Gain applied to raw Perlin noise before it is clamped to [-1, 1]. */
	private static final double GAIN = 2.2;

	/** Length and depth of the rift, in columns. */
	private final int length;
	private final int depth;
	/** Columns of rift ahead of and behind the centre, along the axis. */
	private final double front, back;
	/** Unit vector along the rift's axis, as a direction in the plane. */
	private final double ux, uz;
	/** The seed the rift was rolled from, also used for the delay jitter. */
	private final long seed;
	/** Width multiplier of the groove. */
	private final double wide;
	/** Offsets into the noise for each of the groove's noise voices. */
	private final double wanderAt, zigzagAt, widthAt, shareAt, depthAt;
	/** Offsets into the noise for the floor and the rubble, and the noise plane. */
	private final double floorAt, rubbleAt, plane;
	/** Bounding box of everything the rift cuts, in the axis' own frame. */
	private final double minAlong, maxAlong, minAcross, maxAcross;
	/** Largest distance along either world axis from the centre to anything the rift cuts. */
	private final int reach;

	public RiftShape(int length, double yaw, long seed)
	{
		this(length, yaw, seed, 1.0);
	}

	/**
	 * @param widen how much wider the groove runs than the default: 1 is the default width.
	 */
	public RiftShape(int length, double yaw, long seed, double widen)
	{
		// This must be set before the crack loop, which reads it through halfWidth.
		this.wide = widen;

		// A length of 0 means roll one from MIN_LENGTH to MAX_LENGTH; any other length below
		// SHORTEST, including a negative one, is rejected.
		if (length != 0 && length < SHORTEST)
			throw new IllegalArgumentException("length " + length);
		// Every draw from this generator is taken in a fixed order, so a seed always rebuilds the
		// same rift; reordering, adding or removing a draw changes every rift rolled from an
		// existing seed.
		SplittableRandom random = new SplittableRandom(seed);
		this.seed = seed;

		// The length consumes a draw only when it is rolled, so passing an explicit length shifts
		// every later draw and gives a different depth, walls and cracks for the same seed.
		this.length = length != 0 ? length : MIN_LENGTH + random.nextInt(MAX_LENGTH - MIN_LENGTH + 1);
		this.depth = MIN_DEPTH + random.nextInt(MAX_DEPTH - MIN_DEPTH + 1);

		/* The centre sits somewhat off the middle of the length. */
		double skew = (2.0 * random.nextDouble() - 1.0) * ASYMMETRY;
		// The skew lies in [-0.15, 0.15); for example, length 50 with skew 0.1 gives 27.5 ahead
		// and 22.5 behind.
		this.front  = this.length / 2.0 * (1.0 + skew);
		this.back   = this.length - front;

		double angle = Math.toRadians(yaw);
		// Yaw 0 points the axis along +z; yaw 90 points it along -x.
		this.ux = -Math.sin(angle);
		this.uz =  Math.cos(angle);

		// All noise offsets must be drawn before the crack loop, because halfWidth, centre and
		// depthAlong read them to place each crack.
		this.wanderAt  = random.nextDouble(256.0);
		this.zigzagAt  = random.nextDouble(256.0);
		this.widthAt   = random.nextDouble(256.0);
		this.shareAt   = random.nextDouble(256.0);
		this.depthAt   = random.nextDouble(256.0);
		this.floorAt   = random.nextDouble(256.0);
		this.rubbleAt  = random.nextDouble(256.0);
		this.plane     = random.nextDouble(256.0);

		/* Each side's ledges and overhangs roll separately. */
		for (int side = 0; side < 2; side++)
		{
			// These arrays and the crack list are field initialisers, which run before this
			// constructor body, so they already exist here even though they are declared further
			// down.
			ledgeAt[side]      = random.nextDouble(256.0);
			ledgeDepthAt[side] = random.nextDouble(256.0);
			overhangAt[side]   = random.nextDouble(256.0);
			roofAt[side]       = random.nextDouble(256.0);
			underAt[side]      = random.nextDouble(256.0);
		}

		/*
		 * A branch springs from somewhere along the fissure's centre-line and heads off to one
		 * side at an angle.
		 */
		int crackCount = MIN_CRACKS + random.nextInt(MAX_CRACKS - MIN_CRACKS + 1);
		for (int i = 0; i < crackCount; ++i)
		{
			double springs = (2.0 * random.nextDouble() - 1.0) * CRACK_SPREAD;
			// Scales by the side it falls on, so a crack springs within 70% of that side's length.
			double distance = springs * (springs >= 0.0 ? front : back);
			double angle2 = Math.toRadians(CRACK_MIN_ANGLE
				+ random.nextDouble() * (CRACK_MAX_ANGLE - CRACK_MIN_ANGLE));
			double wayAlong  = (random.nextBoolean() ? 1 : -1) * Math.cos(angle2);
			int side         = random.nextBoolean() ? 1 : -1;
			double wayAcross = side * Math.sin(angle2);

			/* A crack has to reach out of the groove first, measured through the wall on the
			 * side it heads to, and then beyond it. */
			double beyond = this.halfWidth(distance, side) / Math.sin(angle2);
			double over = CRACK_MIN_LENGTH + random.nextDouble() * (CRACK_MAX_LENGTH - CRACK_MIN_LENGTH);

			cracks.add(new Crack(distance, centre(distance),
				wayAlong, wayAcross,
				beyond + over,
				(CRACK_MIN_WIDTH + random.nextDouble() * (CRACK_MAX_WIDTH - CRACK_MIN_WIDTH)) / 2.0,
				Math.max(SHALLOWEST + 1.0, CRACK_DEPTH * depthAlong(distance)),
				random.nextDouble(256.0)));
		}

		/*
		 * How far anything of the rift can stand, in the axis' own frame: out to each wall
		 * (with two columns of margin) or a crack's far end.
		 */
		double minAlong = -back, maxAlong = front, minAcross = 0.0, maxAcross = 0.0;
		for (double along = -back; along <= front; along += 0.5)
		{
			/* Two neighbouring centres give the local slope of the centre-line. */
			double here = centre(along);
			// Samples half a column to either side, so the slope is per one column; dip is the
			// secant factor that widens a slanted groove measured across the axis.
			double slope = centre(along + 0.5) - centre(along - 0.5);
			double dip = Math.sqrt(1.0 + slope * slope);

			minAcross = Math.min(minAcross, here - halfWidth(along, -1) * dip - 2.0);
			maxAcross = Math.max(maxAcross, here + halfWidth(along, 1) * dip + 2.0);
		}
		for (Crack crack : cracks)
		{
			double endAlong  = crack.along  + crack.length * crack.wayAlong;
			double endAcross = crack.across + crack.length * crack.wayAcross;
			double slope = crack.halfWidth + 0.5;

			minAlong  = Math.min(minAlong,  Math.min(crack.along,  endAlong)  - slope);
			maxAlong  = Math.max(maxAlong,  Math.max(crack.along,  endAlong)  + slope);
			minAcross = Math.min(minAcross, Math.min(crack.across, endAcross) - slope);
			maxAcross = Math.max(maxAcross, Math.max(crack.across, endAcross) + slope);
		}
		/* One more column of margin all round. */
		this.minAlong  = minAlong  - 1.0;
		this.maxAlong  = maxAlong  + 1.0;
		this.minAcross = minAcross - 1.0;
		this.maxAcross = maxAcross + 1.0;

		/* The farthest corner of the extent, along either world axis. */
		double reach = 0.0;
		for (double a : new double[] { minAlong, maxAlong })
			for (double c : new double[] { minAcross, maxAcross })
				reach = Math.max(reach, Math.max(Math.abs(a * ux - c * uz), Math.abs(a * uz + c * ux)));
		this.reach = (int) Math.ceil(reach);
	}

	/**
	 * Finds the smallest sideways shift, across the rift's axis, that keeps the rift clear of a
	 * round footprint of radius {@code foot} at ({@code x}, {@code z}): returns {@code {dx, dz}}
	 * such that the footprint at ({@code x - dx}, {@code z - dz}) is spared, or null if no shift
	 * up to twice the reach does.
	 */
	public int[] sparing(double x, double z, double foot)
	{
		/* Shifts grow outwards, trying both sides of the axis at each distance. */
		for (int ring = 0; ring <= 2 * this.reach; ++ring)
		{
			// Ring 0 is tried once; every larger ring tries the positive side first, then the
			// negative.
			for (int sign = 1; sign >= (ring == 0 ? 1 : -1); sign -= 2)
			{
				// The shift runs across the axis and is rounded to whole columns, so on a slanted
				// axis neighbouring rings can round to the same shift and be tested again.
				int dx = (int) Math.round( sign * ring * this.uz);
				int dz = (int) Math.round(-sign * ring * this.ux);

				if (this.spares(x - dx, z - dz, foot))
					return new int[] { dx, dz };
			}
		}

		return null;
	}

	/** Is no column within {@code foot} of ({@code x}, {@code z}) cut by the rift? */
	boolean spares(double x, double z, double foot)
	{
		// The offsets are relative to the rift's centre, and depthAt(0, 0) is always the full
		// depth, so a footprint covering the centre is never spared.
		int reach = (int) Math.ceil(foot);
		int cx = (int) Math.floor(x), cz = (int) Math.floor(z);

		for (int dx = -reach; dx <= reach; ++dx)
			for (int dz = -reach; dz <= reach; ++dz)
				if (dx * dx + dz * dz <= foot * foot && this.depthAt(cx + dx, cz + dz) > 0)
					return false;

		return true;
	}

	/** @return the rift's length along its axis, in columns */
	public int length()     { return this.length; }
	/** {@inheritDoc} */
	@Override public int depth()    { return this.depth; }
	/** {@inheritDoc} */
	@Override public int reach()    { return this.reach; }

	/** {@inheritDoc} */
	@Override
	public int depthAt(int dx, int dz)
	{
		/* The centre column is always dug to the full depth. */
		return dx == 0 && dz == 0 ? this.depth : this.cut(dx, dz).depth;
	}

	/** {@inheritDoc} */
	@Override
	public int roofAt(int dx, int dz)
	{
		return this.cut(dx, dz).roof;
	}

	/** {@inheritDoc} */
	@Override
	public int rubbleAt(int dx, int dz)
	{
		Cut cut  = this.cut(dx, dz);
		// Uses depthAt so that the centre column counts at full depth; rubble needs a depth of at
		// least 4, and a depth of 4 allows only 1 layer.
		int room = this.depthAt(dx, dz) - RUBBLE_ROOM;

		/* Rubble lies only on the floor proper (and the centre), where there is room for it. */
		if ((cut.floor || (dx == 0 && dz == 0)) && room > 0)
		{
			double c = PerlinNoise.noise(
				this.rubbleAt + RUBBLE_FREQUENCY * dx,
				this.rubbleAt + RUBBLE_FREQUENCY * dz,
				this.plane + 0.75);

			return Math.min(room, c > SECOND_LAYER ? 2 : 1);
		}

		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int delayAt(int dx, int dz)
	{
		/* Columns further along the axis break later, with the crater's jitter on top. */
		return (int) Math.round(Math.abs(this.along(dx, dz)) * 0.5)
			+ CraterShape.jitter(this.seed, dx, dz);
	}

	/**
	 * The cut columns along the rift's centre-line, each as {@code {dx, dz, distance}} with its
	 * rounded distance from the centre along the axis, sorted by that distance. A diagonal step
	 * gets the shared neighbour in between, so the line stays edge-connected.
	 */
	public List<int[]> line()
	{
		List<int[]> line = new ArrayList<>();
		Set<Long> laid = new HashSet<>();

		for (int sign : new int[] { 1, -1 })
		{
			int ex = 0, ez = 0;

			/* Walked in quarter-column steps, so no column of the centre-line is skipped. */
			for (double along = 0.0; along <= (sign > 0 ? this.front : this.back); along += 0.25)
			{
				double a = sign * along;
				double c = this.centre(a);

				int x = (int) Math.round(a * this.ux - c * this.uz);
				int z = (int) Math.round(a * this.uz + c * this.ux);
				// A skipped column does not update ex and ez, so the next diagonal check compares
				// against the last column actually laid.
				if (this.depthAt(x, z) == 0) continue;

				/* A diagonal step: add whichever shared neighbour is cut, else the other. */
				if (x != ex && z != ez)
				{
					// Prefers the neighbour sharing the new x when it is cut; otherwise it takes
					// the other neighbour without checking whether that one is cut.
					int cx = this.depthAt(x, ez) > 0 ? x : ex;
					int cz = cx == x ? ez : z;

					// Packs x into the high 32 bits and z into the low 32; the mask stops a
					// negative z from sign-extending over x.
					if (laid.add((long) cx << 32 | cz & 0xffffffffL))
						line.add(new int[] { cx, cz, (int) Math.round(along) });
				}

				if (laid.add((long) x << 32 | z & 0xffffffffL))
					line.add(new int[] { x, z, (int) Math.round(along) });

				ex = x;
				ez = z;
			}
		}

		// List.sort is stable, so columns with the same rounded distance keep their walk order,
		// and the two directions interleave by distance.
		line.sort(Comparator.comparingInt(p -> p[2]));
		return line;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Locale.ROOT keeps the output independent of the default locale.
		return String.format(Locale.ROOT, "rift %d long (%.0f ahead, %.0f behind), %d deep, %d cracks",
			this.length, this.front, this.back, this.depth, this.cracks.size());
	}

	/* ------------------------------------------------------------------------------------------ */

	/**
	 * A branch crack: where it springs, its heading, its length, half-width and depth, and its
	 * wiggle's noise offset.
	 */
	private record Crack(double along, double across, /* unit vector off the fissure */ double wayAlong,
		double wayAcross, double length, double halfWidth, double depth, double wiggleAt)
	{
	}

	/** A column's cut: how deep, how much rock stays as roof over it, and whether it is floor. */
	private record Cut(int depth, int roof, boolean floor)
	{
		static final Cut NONE = new Cut(0, 0, false);
	}

	/**
	 * Filled once by the constructor, which runs after this initialiser.
	 */
	private final List<Crack> cracks = new ArrayList<>();

	/** The ledge noise, and the ledge depth noise, per side. */
	private final double[] ledgeAt = new double[2];
	private final double[] ledgeDepthAt = new double[2];
	/** The overhang noise, per side. */
	private final double[] overhangAt = new double[2];
	/** The roof thickness noise over an overhang, per side. */
	private final double[] roofAt = new double[2];
	/** How deep an overhang's undercut reaches, per side. */
	private final double[] underAt = new double[2];

	/** Signed distance of a column along the axis from the centre. */
	private double along(int dx, int dz)
	{
		return dx * this.ux + dz * this.uz;
	}

	/** What the rift cuts at a column: the open groove or a crack, else an overhang. */
	private Cut cut(int dx, int dz)
	{
		double along  = this.along(dx, dz);
		double across = -dx * this.uz + dz * this.ux;

		// Columns outside the bounding box cut nothing, which skips the noise work for them.
		if (along < this.minAlong || along > this.maxAlong || across < this.minAcross || across > this.maxAcross)
			return Cut.NONE;

		Cut cut = this.open(along, across);
		// Only the four neighbours' open cuts are tested, not their own isolation, so this does
		// not recurse.
		if (cut.depth > 0)
			/* A lone open column with no open neighbour is left uncut. */
			return this.opensBeside(dx, dz, 0) ? cut : Cut.NONE;
		return this.overhang(dx, dz, along, across);
	}

	/** Is any of the column's four neighbours open deeper than {@code roof}? */
	private boolean opensBeside(int dx, int dz, int roof)
	{
		for (int[] neighbour : new int[][] {{ 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }})
		{
			int nx = dx + neighbour[0], nz = dz + neighbour[1];

			if (this.open(this.along(nx, nz), -nx * this.uz + nz * this.ux).depth > roof)
				return true;
		}

		return false;
	}

	/** The groove or a crack, whichever is cut deeper here. */
	private Cut open(double along, double across)
	{
		Cut rift = this.rift(along, across);
		int crack = this.crack(along, across);

		// A crack's cut is never floor and has no roof, so no rubble lies in cracks.
		return crack > rift.depth
			? new Cut(Math.min(this.depth, crack), 0, false)
			: rift;
	}

	/** The groove's cut: a rough floor, or a ledge near the walls. */
	private Cut rift(double along, double across)
	{
		double down = this.depthAlong(along);
		if (down <= 0) return Cut.NONE;

		/* The centre-line wanders, so the groove is centred on it, not on the axis. */
		double centre = this.centre(along);
		double off = across - centre;
		// A column exactly on the centre-line counts as the positive side.
		int side = off < 0 ? -1 : 1;
		/* Where the centre-line runs slanted, the width across the axis grows accordingly. */
		double slope = this.centre(along + 0.5) - this.centre(along - 0.5);
		double width = this.halfWidth(along, side) * Math.sqrt(1.0 + slope * slope);
		if (Math.abs(off) >= width) return Cut.NONE;

		int s = side < 0 ? 0 : 1;

		/*
		 * The ledges are a property of the wall, not of each column: one noise along the rift
		 * decides where the outer band of a wall steps down only partway.
		 */
		if (width >= LEDGE_WALL && Math.abs(off) > LEDGE_FROM * width
			&& wave(along / LEDGE_SCALE, this.ledgeAt[s]) > LEDGE_ABOVE)
		{
			// The ledge fraction lies in [0.30, 0.65]; for example, noise 0 gives 0.475, and a
			// local depth of 30 then gives 14.
			double ledge = LEDGE_MIN + (LEDGE_MAX - LEDGE_MIN) * (0.5 + 0.5 * wave(along / 5.0, this.ledgeDepthAt[s]));
			return new Cut(this.clamp(down * ledge), 0, false);
		}

		/* The floor is roughened by its own noise. */
		double floor = FLOOR_ROUGHNESS * Math.max(-1.0, Math.min(+1.0,
			GAIN * PerlinNoise.noise(this.floorAt + along / FLOOR_SCALE, this.floorAt + across / FLOOR_SCALE, this.plane + 0.25)));

		return new Cut(this.clamp(down + floor), 0, true);
	}

	/** The deepest crack cut here, 0 if none. */
	private int crack(double along, double across)
	{
		int cut = 0;

		for (Crack crack : this.cracks)
		{
			double da = along  - crack.along;
			double dc = across - crack.across;
			/* Down the crack's own axis, and out of it. */
			double d = da * crack.wayAlong + dc * crack.wayAcross;
			// A crack is cut only ahead of its spring point, between 0 and its length along its
			// own heading.
			if (d < 0.0 || d > crack.length) continue;

			double t = d / crack.length;
			double perp = -da * crack.wayAcross + dc * crack.wayAlong;
			perp -= CRACK_WIGGLE * wave(d / 2.5, crack.wiggleAt);

			/* Narrowing and shallowing towards the far end. */
			double width = Math.max(1.0, crack.halfWidth * (1.0 - 0.5 * t));
			if (Math.abs(perp) < width)
				cut = Math.max(cut, this.clamp(crack.depth * Math.pow(1.0 - t, 1.3)));
		}

		return cut;
	}

	/** How far towards the tip on its side: 0 at the centre, 1 at the tip. */
	private double t(double along)
	{
		// Exceeds 1 past either tip; callers treat that as outside the rift.
		return along >= 0.0 ? along / this.front : -along / this.back;
	}

	/**
	 * An undercut beyond the groove's wall, under a roof, where the overhang noise is high
	 * enough -- else NONE.
	 */
	private Cut overhang(int dx, int dz, double along, double across)
	{
		double down = this.depthAlong(along);
		if (down < OVERHANG_DEPTH) return Cut.NONE;

		double centre = this.centre(along);
		double off = across - centre;
		int side = off < 0.0 ? -1 : 1;
		int s = side < 0 ? 0 : 1;
		/* How far the undercut reaches beyond the wall; none where the noise is low. */
		double bulge = BULGE * (wave(along / OVERHANG_SCALE, this.overhangAt[s]) - OVERHANG_ABOVE) / (1.0 - OVERHANG_ABOVE);
		if (bulge <= 0.0 || Math.abs(off) - this.halfWidth(along, side) >= bulge) return Cut.NONE;

		// The roof is 2 to 4 columns thick.
		int overshoot = ROOF_MIN + (int) Math.round((ROOF_MAX - ROOF_MIN) * (0.5 + 0.5 * wave(along / 4.0, this.roofAt[s])));
		int under     = this.clamp(down * (UNDER_MIN + (UNDER_MAX - UNDER_MIN) * (0.5 + 0.5 * wave(along / 5.0, this.underAt[s]))));
		// The undercut must clear the roof by at least SHALLOWEST, or no overhang is cut.
		if (under < overshoot + SHALLOWEST) return Cut.NONE;

		// The undercut needs a neighbour open deeper than its roof, so it always joins the groove
		// below the roof rock.
		return this.opensBeside(dx, dz, overshoot) ? new Cut(under, overshoot, false) : Cut.NONE;
	}

	/** The centre-line's offset across the axis; 0 at the centre. */
	private double centre(double along)
	{
		// Subtracting the noise at 0 pins centre(0) to 0, so the centre column lies on the
		// centre-line; the drift can reach up to twice each amplitude.
		return WANDER * (wave(along / WANDER_SCALE, this.wanderAt) - wave(0.0, this.wanderAt))
			+ ZIGZAG * (wave(along / ZIGZAG_SCALE, this.zigzagAt) - wave(0.0, this.zigzagAt));
	}

	/** Width of the groove on one side of the centre-line; 0 at and past the tips. */
	private double halfWidth(double along, int side)
	{
		double t = this.t(along);
		if (t >= 1.0) return 0.0;

		// The base width is 3 to 9 columns times the widen factor.
		double wide = this.wide * (MIN_WIDTH + (MAX_WIDTH - MIN_WIDTH) * (0.5 + 0.5 * wave(along / WIDTH_SCALE, this.widthAt)));
		/* Tapered towards the tips, but never narrower than TIP_WIDTH. */
		wide = Math.max(TIP_WIDTH, wide * Math.sqrt(1.0 - Math.pow(t, TAPER_POWER)));

		// The share lies in [0.32, 0.68]; the two sides always sum to the whole width, and the
		// TIP_WIDTH floor applies before the split.
		double share = 0.5 + SHARE * wave(along / SHARE_SCALE, this.shareAt);
		return wide * (side < 0 ? share : 1.0 - share);
	}

	/** The groove's depth along the axis; 0 at and past the tips. */
	private double depthAlong(double along)
	{
		double t = this.t(along);
		if (t >= 1.0) return 0.0;

		// The factor lies in [0.85, 1.15] and is exactly 1 at the centre.
		double dip = 1.0 + DEPTH_NOISE * (wave(along / DEPTH_SCALE, this.depthAt) - wave(0.0, this.depthAt)) / 2.0;
		// For example, depth 30 at t = 0.5 gives 22.5.
		return this.depth * (1.0 - t * t) * dip;
	}

	/** Rounds a depth, clamped between {@link #SHALLOWEST} and the rift's depth. */
	private int clamp(double down)
	{
		return (int) Math.max(SHALLOWEST, Math.min(this.depth, Math.round(down)));
	}

	/** Bounded noise along one voice, in [-1, 1]. */
	private double wave(double along, double seed)
	{
		// The second coordinate derives from the voice's offset, so each voice samples its own row
		// of the noise field.
		return Math.max(-1.0, Math.min(+1.0, GAIN * PerlinNoise.noise(seed + along, seed * 0.618 + 0.37, this.plane)));
	}
}
