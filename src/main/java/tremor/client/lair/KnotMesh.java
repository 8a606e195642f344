package tremor.client.lair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tremor.core.lair.Knot;
import tremor.core.lair.LairShape;
import tremor.core.math.SeedMix;
import tremor.core.shape.SwallowBlots;

/**
 * A knot: lumps and strands grown over one face of a {@link Knot}.
 * Built once by {@link #build}.
 */
public final class KnotMesh {

	public static final int CORE = 0;
	public static final int BODY = 1;
	public static final int CORD = 2;

	/**
	 * One bulb of the knot, positioned in the face frame relative to the
	 * knot's centre; {@code floor} is the surface offset found under it.
	 */
	public static final class Lump {
		public final int kind;
		public final int strand;
		public final double x, z;
		public final double floor;
		public final double w, l, h, top;
		public final double bearing, phase;
		public final float yaw, tilt;

		Lump(int kind, int strand, double x, double z, double floor, double w, double l, double h, double top,
				float yaw, float tilt, double phase) {
			this.kind = kind;
			this.strand = strand;
			this.x = x;
			this.z = z;
			this.floor = floor;
			this.w = w;
			this.l = l;
			this.h = h;
			this.top = top;
			this.yaw = yaw;
			this.tilt = tilt;
			this.bearing = Math.atan2(z, x);
			this.phase = phase;
		}
	}

	public static final class Strand {
		public final boolean twig;
		public final double length;
		final int ex, ey, ez;
		/**
		 * Least value of the vein faces found around the strand's end
		 * cell; NaN until {@link #arcs} has run or when none is found.
		 */
		public double base = Double.NaN;

		Strand(boolean twig, double length, int ex, int ey, int ez) {
			this.twig = twig;
			this.length = length;
			this.ex = ex;
			this.ey = ey;
			this.ez = ez;
		}

		public double arrives() {
			return base + length;
		}
	}

	public static final class Face {
		public final int x, y, z;
		public final int side;
		/**
		 * u | v&lt;&lt;4 | shade&lt;&lt;8 | number&lt;&lt;12, sorted
		 * by v*16+u.
		 */
		public final int[] texels;
		/** distance along the owning strand to its tip, parallel to {@link #texels} */
		public final float[] inward;
		/** strand of each texel, parallel to {@link #texels} */
		public final byte[] strand;
		/** rects of the texels with shade at least 2, from {@link SwallowBlots#rects} */
		public final int[] middle;
		/** likewise for the background shade */
		public final int[] rim;
		public int light;
		public int looked = -100_000;
		public boolean shown;

		Face(int x, int y, int z, int side, int[] texels, float[] inward, byte[] strand) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.side = side;
			this.texels = texels;
			this.inward = inward;
			this.strand = strand;
			this.middle = rects(texels, true);
			this.rim = rects(texels, false);
		}
	}

	public final Knot knot;
	/** the face's frame: A and B are the face axes from {@link SwallowBlots}, N the normal */
	public final int[] A, B, N;
	/** radial extent, block units */
	public final double radius;
	/** farthest strand end from the centre, plus half a block */
	public final double reach;
	public final List<Lump> lumps = new ArrayList<>();
	public final List<Strand> strands = new ArrayList<>();
	public final List<Face> faces = new ArrayList<>();
	/** Whether strand bases were set against a vein (see {@link #arcs}). */
	public boolean arcs;

	private final LairShape shape;
	private final Random random;
	private final Map<Long, Grid> grids = new HashMap<>();
	private double far;

	/** highest strand index; strand ids are stored as bytes */
	private static final int FORK = 126;

	private static final double HIGH = 0.5;
	private static final double HIDDEN = 0.72;

	private static final double STEP = 0.03125;

	public static KnotMesh build(LairShape shape, int node, long seed) {
		KnotMesh knot = new KnotMesh(shape, node, seed);
		// bake each grid into a face
		for (Grid g : knot.grids.values()) {
			int n = 0;
			for (int c = 0; c < 256; c++)
				n += g.shade[c] >= 0 ? 1 : 0;
			int[] texels = new int[n];
			float[] inward = new float[n];
			byte[] strand = new byte[n];
			n = 0;
			for (int c = 0; c < 256; c++) {
				if (g.shade[c] < 0)
					continue;
				int u = c & 0xf;
				int v = c >> 4;
				int number = number(g.x, g.y, g.z, g.side, c);
				// Bits 0..3 hold u, 4..7 v, 8..9 shade (0..3) and 12..19 number. Ascending c gives
				// the v*16+u order.
				texels[n] = u | (v << 4) | (g.shade[c] << 8) | (number << 12);
				inward[n] = g.inward[c];
				strand[n] = g.strand[c];
				n++;
			}
			knot.faces.add(new Face(g.x, g.y, g.z, g.side, texels, inward, strand));
		}
		// Grids are only build scaffolding; faces hold the result.
		knot.grids.clear();
		return knot;
	}

	/** world position of a point given in the face frame (x along B, height along N, z along A) */
	public double[] point(double x, double h, double z) {
		return new double[] {
				knot.mx + B[0] * x + N[0] * h + A[0] * z,
				knot.my + B[1] * x + N[1] * h + A[1] * z,
				knot.mz + B[2] * x + N[2] * h + A[2] * z };
	}

	public static int u(int t) {
		return t & 0xf;
	}

	public static int v(int t) {
		return (t >> 4) & 0xf;
	}

	/** 0..1 background, 2..3 bright middle */
	public static int shade(int t) {
		return (t >> 8) & 3;
	}

	/** stable per-texel fraction in (0, 1) */
	public static float n(int t) {
		// For example, number 0 gives 0.5/256 ≈ 0.002 and 255 gives 255.5/256 ≈ 0.998, so 0 and 1
		// are never reached.
		return (((t >> 12) & 0xff) + 0.5F) / 256.0F;
	}

	private static int number(int x, int y, int z, int side, int cell) {
		// The top 8 bits of the mix give 0..255, the range n() expects.
		return (int) (SeedMix.of((x * 31L + y) * 31 + z, side * 256L + cell) >>> 56);
	}

	private KnotMesh(LairShape shape, int node, long seed) {
		this.shape = shape;
		this.knot = Knot.of(shape, seed, node);
		this.A = SwallowBlots.AXIS_U[knot.side];
		this.B = SwallowBlots.AXIS_V[knot.side];
		this.N = new int[] { Knot.DX[knot.side], Knot.DY[knot.side], Knot.DZ[knot.side] };
		// XOR with a fixed constant gives a random stream distinct from SeedMix.of(seed, node).
		this.random = new Random(SeedMix.of(seed ^ 0x4b4e4f54L, node));
		this.radius = 1.15 + random.nextDouble() * 0.3;
		lay();
		// far is set only while lay grows strands, so reach must be read after it.
		this.reach = far;
	}

	private void lay() {
		// strands radiating from the centre, each carrying one or two
		// cord lumps near the rim
		int strands = 3 + random.nextInt(4);
		double width = random.nextDouble() * 2 * Math.PI;
		List<double[]> rooted = new ArrayList<>(); // {bearing, index}
		for (int i = 0; i < strands; i++) {
			double y = width + 2 * Math.PI * (i + 0.45 * (random.nextDouble() - 0.5)) / strands;
			double grip = y + (random.nextDouble() - 0.5) * 0.9;
			double r0 = 0.3 + 0.3 * random.nextDouble();
			int s = this.strands.size();
			double[] grow = strand(false, point(r0 * Math.cos(grip), 0, r0 * Math.sin(grip)), knot.side,
					direction(y + (random.nextDouble() - 0.5) * 0.8),
					random.nextDouble() < 0.25 ? 1.2 + 0.8 * random.nextDouble() : 2.4 + 2.4 * random.nextDouble());
			if (grow == null)
				continue;
			// bearing where the strand actually runs, not where it started
			double[] drift = local(grow, point(grow, radius * 0.8));
			rooted.add(new double[] { Math.atan2(drift[1], drift[0]), s });
			for (int j = 0; j < (random.nextDouble() < 0.5 ? 2 : 1); j++) {
				// The first cord sits at 0.95 to 1.05 of the radius and an optional second at 0.76
				// to 0.84.
				int jp = point(grow, radius * (j == 0 ? 0.95 + 0.1 * random.nextDouble() : 0.76 + 0.08 * random.nextDouble()));
				double[] a = local(grow, jp);
				// The point 4 steps back (0.125 blocks) gives the strand's local direction. It is
				// clamped to index 0 near the start.
				double[] b = local(grow, Math.max(0, jp - 4));
				double dir = Math.atan2(a[1] - b[1], a[0] - b[0]);
				double gap = j == 0 ? 0.1 + 0.05 * random.nextDouble() : 0.17 + 0.06 * random.nextDouble();
				add(new Lump(CORD, s, a[0], a[1], 0, 0.2 + 0.08 * random.nextDouble(), 0.42 + 0.16 * random.nextDouble(),
						gap + 0.1 + 0.04 * random.nextDouble(), gap,
						(float) (Math.PI / 2 - dir + (random.nextDouble() - 0.5) * 0.3), (float) -(0.2 + 0.15 * random.nextDouble()),
						random.nextDouble()));
			}
		}
		// the masses: sunflower packing of domes, the outer ones tied to
		// the strand nearest their bearing
		int lumps = 10 + random.nextInt(4);
		double spin = random.nextDouble() * 2 * Math.PI;
		for (int i = 0; i < lumps; i++) {
			double radius = Math.sqrt((i + 0.3 + 0.4 * random.nextDouble()) / lumps);
			double r = this.radius * 0.86 * radius;
			// 2.39996 rad is the golden angle. Together with sqrt(i/lumps) for the radius, it
			// spreads the lumps evenly over the disc.
			double direction = spin + i * 2.39996 + (random.nextDouble() - 0.5) * 0.5;
			double w = 0.48 + 0.36 * (1 - radius) + 0.14 * random.nextDouble();
			double rise = 0.5 * Math.pow(1 - 0.6 * radius * radius, 0.7) * (0.85 + 0.25 * random.nextDouble());
			int strand = -1;
			// Only lumps beyond 0.42 of the radius may be tied to a strand, and only within 1.2
			// rad of its bearing. Nearer ones keep strand -1.
			double miss = r > 0.42 * this.radius ? 1.2 : 0;
			for (double[] root : rooted) {
				double off = Math.abs(Math.IEEEremainder(direction - root[0], 2 * Math.PI));
				if (off < miss) {
					miss = off;
					strand = (int) root[1];
				}
			}
			add(new Lump(r < 0.42 * this.radius ? CORE : BODY, strand, r * Math.cos(direction), r * Math.sin(direction), 0,
					w,
					w * (0.75 + 0.5 * random.nextDouble()),
					rise + 0.12 + 0.08 * random.nextDouble(), rise,
					(float) (Math.PI / 2 - direction + (random.nextDouble() - 0.5) * 0.9),
					(float) (0.08 + 0.4 * radius * (0.6 + 0.6 * random.nextDouble())),
					random.nextDouble()));
		}
	}

	private double[] direction(double bearing) {
		double c = Math.cos(bearing), s = Math.sin(bearing);
		return new double[] { B[0] * c + A[0] * s, B[1] * c + A[1] * s, B[2] * c + A[2] * s };
	}

	/** the path point as coordinates along B and A, relative to the centre */
	private double[] local(double[] grow, int p) {
		double dx = grow[3 * p] - knot.mx;
		double dy = grow[3 * p + 1] - knot.my;
		double dz = grow[3 * p + 2] - knot.mz;
		return new double[] { dx * B[0] + dy * B[1] + dz * B[2], dx * A[0] + dy * A[1] + dz * A[2] };
	}

	/** first path index at least {@code radially} blocks from the centre, else the last one */
	private int point(double[] grow, double radially) {
		int i = 0;
		while (i < grow.length / 3 - 1) {
			double d = Math.sqrt(sq(grow[3 * i] - knot.mx) + sq(grow[3 * i + 1] - knot.my) + sq(grow[3 * i + 2] - knot.mz));
			if (d >= radially)
				break;
			i++;
		}
		return i;
	}

	private static double sq(double a) {
		return a * a;
	}

	/**
	 * Adds a bulb only if its footprint sits level — every probe point
	 * finds a surface at the same height. Retreats toward the centre
	 * until the ground flattens; drops the bulb if it never does.
	 */
	private void add(Lump lump) {
		double reach = 0.4 * Math.max(lump.w, lump.l);
		// Tries the footprint at 1, 0.7 and 0.4 of its offset; the next value, about 0.1, ends the
		// loop.
		for (double pull = 1; pull > 0.35; pull -= 0.3) {
			double x = lump.x * pull, z = lump.z * pull;
			int ground = Integer.MIN_VALUE;
			boolean level = true;
			for (int p = 0; p < 5 && level; p++) {
				double px = x + (p == 1 ? reach : p == 2 ? -reach : 0);
				double pz = z + (p == 3 ? reach : p == 4 ? -reach : 0);
				int g = level(px, pz);
				// All five probes, the centre and ±reach along each face axis, must find a surface
				// at the centre's offset.
				level = g != Integer.MIN_VALUE && (p == 0 || g == ground);
				ground = g;
			}
			if (level) {
				lumps.add(new Lump(lump.kind, lump.strand, x, z, ground, lump.w, lump.l, lump.h, lump.top, lump.yaw, lump.tilt, lump.phase));
				return;
			}
		}
	}

	/**
	 * Surface height under a footprint point: the first of the offsets
	 * 0, 1, -1 where a solid cell has open space in front of it, else
	 * {@link Integer#MIN_VALUE}.
	 */
	private int level(double x, double z) {
		// Offset 0 is tried first, so a flat surface wins over a step up or down.
		for (int offset : new int[] { 0, 1, -1 }) {
			double[] p = point(x, offset, z);
			// the cell just behind the point
			int ox = (int) Math.floor(p[0] - N[0] * 0.5);
			int oy = (int) Math.floor(p[1] - N[1] * 0.5);
			int oz = (int) Math.floor(p[2] - N[2] * 0.5);
			if (solid(ox, oy, oz) && !solid(ox + N[0], oy + N[1], oz + N[2]))
				return offset;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Grows one strand over the cell faces from {@code start}, wrapping
	 * around edges onto neighbouring faces, marking texels as it goes
	 * and branching twigs at fork points. A twig never forks itself.
	 * Returns the path points, or null if the strand could not start.
	 */
	private double[] strand(boolean twig, double[] start, int side, double[] heading, double goal) {
		int bx = (int) Math.floor(start[0] - Knot.DX[side] * 0.5);
		int by = (int) Math.floor(start[1] - Knot.DY[side] * 0.5);
		int bz = (int) Math.floor(start[2] - Knot.DZ[side] * 0.5);
		// Strand ids are cast to byte in mark, so an id above FORK (126) is refused before
		// anything is marked, keeping every stored id non-negative.
		int id = strands.size();
		// the start must lie on an exposed face of a solid cell
		if (!solid(bx, by, bz) || solid(bx + Knot.DX[side], by + Knot.DY[side], bz + Knot.DZ[side]) || id > FORK)
			return null;
		strands.add(null); // reserves the index while the strand grows
		double px = start[0], py = start[1], pz = start[2];
		double dx = heading[0], dy = heading[1], dz = heading[2];
		// a touch of left/right spiral, so the strand is never straight
		double skew = (random.nextDouble() - 0.5) * 0.04;
		double size = twig ? 1.0 : 0.7 + 0.6 * random.nextDouble();
		// The loop runs at most about goal/STEP steps, and the +2 covers rounding in the t sum.
		// For example, goal 2.4 gives 76 + 2 = 78 points for 77 steps.
		double[] path = new double[3 * ((int) (goal / STEP) + 2)];
		int n = 0;
		List<double[]> forks = new ArrayList<>();
		// The first fork comes radius+0.2 to radius+1.4 from the start. After each fork there is a
		// 50% chance of another 0.8 to 2.2 further on.
		double fork = twig ? Double.MAX_VALUE : radius + 0.2 + random.nextDouble() * 1.2;
		double rag = 0; // width jitter, re-rolled every few steps
		double fx = px, fy = py, fz = pz;
		double t = 0;
		for (; t < goal; t += STEP) {
			// Curl per step is held within ±0.05 rad.
			skew = Math.max(-0.05, Math.min(0.05, skew + (random.nextDouble() - 0.5) * 0.02));
			int nx = Knot.DX[side], ny = Knot.DY[side], nz = Knot.DZ[side];
			if (side == knot.side) {
				// steer back toward the starting heading once it strays too far
				double b = dx * heading[0] + dy * heading[1] + dz * heading[2];
				double cxp = ny * dz - nz * dy;
				double cyp = nz * dx - nx * dz;
				double czp = nx * dy - ny * dx;
				// The sign of (n × d)·heading tells which side of the starting heading d has
				// drifted to.
				double sign = cxp * heading[0] + cyp * heading[1] + czp * heading[2];
				double off = Math.atan2(-sign, b);
				if (Math.abs(off) > (twig ? 1.5 : 1.2))
					skew -= Math.signum(off) * 0.004;
			} else {
				skew *= 0.97;
			}
			// turn about the current face normal
			double kx = ny * dz - nz * dy, ky = nz * dx - nx * dz, kz = nx * dy - ny * dx;
			double c = Math.cos(skew), s = Math.sin(skew);
			dx = dx * c + kx * s;
			dy = dy * c + ky * s;
			dz = dz * c + kz * s;
			fx = px + dx * STEP;
			fy = py + dy * STEP;
			fz = pz + dz * STEP;
			int[] org = SwallowBlots.ORIGIN[side], au = SwallowBlots.AXIS_U[side], av = SwallowBlots.AXIS_V[side];
			double u = (fx - bx - org[0]) * au[0] + (fy - by - org[1]) * au[1] + (fz - bz - org[2]) * au[2];
			double v = (fx - bx - org[0]) * av[0] + (fy - by - org[1]) * av[1] + (fz - bz - org[2]) * av[2];
			if (u < 0 || u >= 1 || v < 0 || v >= 1) {
				// the step crossed a cell edge: wrap over a convex edge onto
				// the neighbour, slide onto the next cell of the same plane,
				// or turn up onto the face of an inside corner
				boolean byU = Math.max(-u, u - 1) >= Math.max(-v, v - 1);
				int sign = byU ? (u < 0 ? -1 : 1) : (v < 0 ? -1 : 1);
				int[] edge = byU ? SwallowBlots.AXIS_U[side] : SwallowBlots.AXIS_V[side];
				int ex = sign * edge[0], ey = sign * edge[1], ez = sign * edge[2];
				double over = dx * ex + dy * ey + dz * ez;
				// The cell diagonally ahead and above is solid, so the strand meets a wall. It
				// climbs onto that cell's face looking back along -edge, and the forward part of
				// the heading is moved from the edge onto the old normal.
				if (solid(bx + nx + ex, by + ny + ey, bz + nz + ez)) {
					bx += nx + ex;
					by += ny + ey;
					bz += nz + ez;
					side = side(-ex, -ey, -ez);
					dx += over * (nx - ex);
					dy += over * (ny - ey);
					dz += over * (nz - ez);
				} else if (solid(bx + ex, by + ey, bz + ez)) {
					// The next cell in the same plane is solid, so the strand slides on with the
					// side and heading unchanged.
					bx += ex;
					by += ey;
					bz += ez;
				} else {
					// Nothing ahead, so this is an outside edge. The strand stays in this cell and
					// turns onto its side facing the edge, and the heading bends down along
					// -normal.
					side = side(ex, ey, ez);
					dx -= over * (ex + nx);
					dy -= over * (ey + ny);
					dz -= over * (ez + nz);
				}
				// If the turn leaves no heading, the strand ends here with the path grown so far.
				double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (m < 1e-6)
					break;
				dx /= m;
				dy /= m;
				dz /= m;
				// Clamping to 0.001..0.999 puts the point strictly inside the new face, so the
				// next step's u and v are measured from the new cell.
				double[] on = onto(fx, fy, fz, bx, by, bz, side);
				fx = on[0];
				fy = on[1];
				fz = on[2];
			}
			px = fx;
			py = fy;
			pz = fz;
			path[3 * n] = px;
			path[3 * n + 1] = py;
			path[3 * n + 2] = pz;
			n++;
			// Re-rolled about every 6 steps (6 × STEP = 0.1875 blocks); t is a running float sum,
			// so the spacing is approximate.
			if ((int) (t / STEP) % 6 == 0)
				rag = (random.nextDouble() - 0.5) * 0.9;
			across(px, py, pz, dx, dy, dz, bx, by, bz, side, size * width(twig, t, goal) + rag, t, goal, id);
			if (t >= fork) {
				forks.add(new double[] { px, py, pz, dx, dy, dz, side });
				fork = random.nextDouble() < 0.5 ? t + 0.8 + random.nextDouble() * 1.4 : Double.MAX_VALUE;
			}
		}
		if (n == 0) {
			// Only a break on the very first step leaves n at 0. No fork, twig or mark has
			// happened by then, so the reserved slot is still the last element and no texel
			// carries this id.
			this.strands.remove(id);
			return null;
		}
		// length is the distance actually grown, which is short of goal if the heading vanished.
		// The end cell is where the path stopped.
		strands.set(id, new Strand(twig, t, bx, by, bz));
		this.far = Math.max(this.far, Math.sqrt(sq(px - knot.mx) + sq(py - knot.my) + sq(pz - knot.mz)) + 0.5);
		// Twigs are grown only after this strand's slot is filled. Each twig converts its own
		// texels before returning, so the conversion below touches only this id.
		for (double[] a : forks) {
			int s = (int) a[6];
			double turn = (random.nextBoolean() ? 1 : -1) * (0.45 + 0.5 * random.nextDouble());
			double qx = Knot.DY[s] * a[5] - Knot.DZ[s] * a[4];
			double qy = Knot.DZ[s] * a[3] - Knot.DX[s] * a[5];
			double qz = Knot.DX[s] * a[4] - Knot.DY[s] * a[3];
			strand(true, new double[] { a[0], a[1], a[2] }, s,
					new double[] { a[3] * Math.cos(turn) + qx * Math.sin(turn), a[4] * Math.cos(turn) + qy * Math.sin(turn),
							a[5] * Math.cos(turn) + qz * Math.sin(turn) }, 0.6 + 1.3 * random.nextDouble());
		}
		// turn this strand's stored distances from the start into
		// distances to its tip
		for (Grid g : this.grids.values())
			for (int c = 0; c < 256; c++)
				if (g.shade[c] >= 0 && g.strand[c] == id)
					g.inward[c] = (float) (t - g.inward[c]);
		return Arrays.copyOf(path, 3 * n);
	}

	private static double[] onto(double fx, double fy, double fz, int bx, int by, int bz, int side) {
		int[] org = SwallowBlots.ORIGIN[side], au = SwallowBlots.AXIS_U[side], av = SwallowBlots.AXIS_V[side];
		double u = (fx - bx - org[0]) * au[0] + (fy - by - org[1]) * au[1] + (fz - bz - org[2]) * au[2];
		double v = (fx - bx - org[0]) * av[0] + (fy - by - org[1]) * av[1] + (fz - bz - org[2]) * av[2];
		u = Math.max(0.001, Math.min(0.999, u));
		v = Math.max(0.001, Math.min(0.999, v));
		return new double[] { bx + org[0] + au[0] * u + av[0] * v, by + org[1] + au[1] * u + av[1] * v,
				bz + org[2] + au[2] * u + av[2] * v };
	}

	private boolean solid(int x, int y, int z) {
		return !shape.air(x, y, z);
	}

	private static int side(int dx, int dy, int dz) {
		int s = 0;
		while (Knot.DX[s] != dx || Knot.DY[s] != dy || Knot.DZ[s] != dz)
			s++;
		return s;
	}

	/**
	 * Strand width in texels at distance {@code t}: trunks are wide near
	 * the centre and taper outward, twigs taper along their length.
	 */
	private double width(boolean twig, double t, double goal) {
		if (twig)
			return 1.6 - 0.8 * Math.min(1, t / goal);
		double throat = 0.75 * radius;
		if (t < throat)
			return 2.6;
		// For example, with radius 1.3 the throat is 0.975. With goal 4 the taper spans 1.825, so
		// at t 1.9 thin ≈ 0.49 and width ≈ 1 + 1.6 × 0.40 ≈ 1.64.
		double thin = Math.max(0, 1 - (t - throat) / Math.max(0.5, 0.7 * goal - throat));
		return 1.0 + 1.6 * Math.pow(thin, 1.3);
	}

	/**
	 * Marks the texels across the strand at one step, skipping the
	 * knot's middle and thinning them out near the tip; texels close to
	 * the strand's centre line get the bright shades.
	 */
	private void across(double px, double py, double pz, double dx, double dy, double dz, int bx, int by, int bz, int side,
			double size, double t, double goal, int id) {
		int nx = Knot.DX[side], ny = Knot.DY[side], nz = Knot.DZ[side];
		// across-direction: (n x d) — stays in the face plane
		double ax = ny * dz - nz * dy;
		double ay = nz * dx - nx * dz;
		double az = nx * dy - ny * dx;
		double half = Math.max(0.5, size / 2);
		// fades out over the last stretch before the tip
		double blot = Math.min(1, (goal - t) / 0.55);
		int[] org = SwallowBlots.ORIGIN[side], au = SwallowBlots.AXIS_U[side], av = SwallowBlots.AXIS_V[side];
		// Samples are half a texel apart (steps/16 blocks), and at least three are taken even for
		// a thin strand.
		for (double steps = -half; steps <= half + 1e-9; steps += 0.5) {
			double wx = px + ax * steps / 16.0, wy = py + ay * steps / 16.0, wz = pz + az * steps / 16.0;
			if (Math.sqrt(sq(wx - knot.mx) + sq(wy - knot.my) + sq(wz - knot.mz)) < HIDDEN * radius)
				continue; // inside the knot's middle
			int u = (int) Math.floor(16 * ((wx - bx - org[0]) * au[0] + (wy - by - org[1]) * au[1] + (wz - bz - org[2]) * au[2]));
			int v = (int) Math.floor(16 * ((wx - bx - org[0]) * av[0] + (wy - by - org[1]) * av[1] + (wz - bz - org[2]) * av[2]));
			// Samples that fall off the current cell are dropped, not carried onto the neighbour.
			if (u < 0 || u > 15 || v < 0 || v > 15)
				continue;
			double jitter = unit((long) Math.floor(wx * 16), (long) Math.floor(wy * 16) * 7L + side,
					(long) Math.floor(wz * 16));
			boolean lifted = Math.abs(steps) < 0.75;
			// Centre samples use the larger threshold, so they persist closer to the tip than the
			// edges do.
			if (blot < 1 && jitter > blot * (lifted ? 1.3 : 0.8))
				continue; // gaps open up toward the tip
			mark(bx, by, bz, side, u, v, lifted ? jitter < 0.3 ? 3 : 2 : jitter < 0.35 ? 0 : 1, t, id);
		}
	}

	private void mark(int bx, int by, int bz, int side, int u, int v, int shade, double inward, int id) {
		// Side (0..5) takes the low three bits of the key.
		Grid g = grids.computeIfAbsent((bx * 4096L + by) * 4096 * 8 + bz * 8L + side, key -> new Grid(bx, by, bz, side));
		int c = v * 16 + u;
		// the first strand to reach a texel owns it; the owner keeps the
		// smallest distance it marks there
		if (g.shade[c] < 0 || (g.strand[c] == id && inward < g.inward[c])) {
			g.inward[c] = (float) inward;
			g.strand[c] = (byte) id;
		}
		// Shade keeps the brightest mark from any strand, so it can come from a strand other than
		// the owner.
		g.shade[c] = Math.max(g.shade[c], shade);
	}

	/**
	 * Sets each strand's base to the least value of the vein faces around
	 * its end cell, searching outward up to two cells until one is found.
	 */
	public void arcs(VeinMesh mesh) {
		for (Strand s : strands) {
			double best = Double.NaN;
			// A wider ring is searched only when the narrower one found no face at all; each ring
			// also revisits the cells of the smaller ones.
			for (int r = 0; r <= 2 && Double.isNaN(best); r++)
				for (int dx = -r; dx <= r; dx++)
					for (int dy = -r; dy <= r; dy++)
						for (int dz = -r; dz <= r; dz++)
							for (int side = 0; side < 6; side++) {
								VeinMesh.Face f = mesh.at(s.ex + dx, s.ey + dy, s.ez + dz, side);
								// Any comparison with NaN is false, so the first face found always
								// sets best; later faces can only lower it.
								if (f == null || f.least >= best)
									continue;
								best = f.least;
							}
			s.base = best;
		}
		this.arcs = true;
	}

	/**
	 * The shade &gt;= 2 (or &lt; 2) texels as axis-aligned rects in the
	 * face's u-v grid.
	 */
	private static int[] rects(int[] texels, boolean bright) {
		int[] rows = new int[16];
		int[] out = new int[1024];
		for (int t : texels)
			if ((shade(t) >= 2) == bright)
				rows[v(t)] |= 1 << u(t);
		// out has four ints per rect, so the result is cut to four times the count returned.
		return Arrays.copyOf(out, 4 * SwallowBlots.rects(rows, 0, out));
	}

	/** hash of three values to [0, 1) */
	private static double unit(long a, long b, long c) {
		long h = SeedMix.of(a * 73856093L ^ b * 19349663L, c * 83492791L);
		// The top 53 bits scaled by 2^-53 give a double in [0, 1).
		return (h >>> 11) * (1.0 / (1L << 53));
	}

	private static final class Grid {
		final int x, y, z, side;
		final int[] shade = new int[256]; // -1 none
		final float[] inward = new float[256]; // owner's distance along its strand
		final byte[] strand = new byte[256]; // owning strand

		Grid(int x, int y, int z, int side) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.side = side;
			Arrays.fill(shade, -1);
		}
	}

}
