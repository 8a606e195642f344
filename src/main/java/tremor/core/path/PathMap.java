package tremor.core.path;

import java.util.Arrays;

/**
 * Shortest-path distance over a dense box of cells, computed once outward from one goal cell
 * and then queried from any start point.
 *
 * <p>Distance is kept in fixed point (one block = {@link #STEP}) so that a diagonal step can cost
 * {@link #SLANT}, about 1.4 blocks, without floating point. Since every step adds at most
 * {@link #SLANT}, the queue is a small ring of buckets rather than a heap.
 */
public final class PathMap {
	private static final int STEP = 5;  // fixed point: a face-adjacent step
	/**
	 * 7/5 = 1.4 against √2 ≈ 1.414, so diagonal routes come out slightly short.
	 */
	private static final int SLANT = 7; // ≈ 5·√2 — a through-corner diagonal step
	private static final int NONE = Integer.MAX_VALUE;

	private final int minX, minY, minZ, sx, sy, sz;
	private final int[] dist;

	private PathMap(int minX, int minY, int minZ, int sx, int sy, int sz) {
		this.minX = minX; this.minY = minY; this.minZ = minZ;
		this.sx = sx; this.sy = sy; this.sz = sz;
		this.dist = new int[sx * sy * sz];
		Arrays.fill(this.dist, NONE);
	}

	/**
	 * Walks outward from {@code (nx,ny,nz)}, entering only cells {@code cells.open} accepts. For a
	 * goal outside the box {@code (minX..maxX, minY..maxY, minZ..maxZ)} nothing is walked, so
	 * {@link #at} is {@code NaN} for any query.
	 */
	public static PathMap walk(Cells cells, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
			int nx, int ny, int nz) {
		PathMap map = new PathMap(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
		if (!map.inside(nx, ny, nz)) return map;
		int n = map.dist.length;
		// the open-cell screen as a dense mask
		boolean[] open = new boolean[n];
		for (int y = 0; y < map.sy; y++)
			for (int z = 0; z < map.sz; z++)
				for (int x = 0; x < map.sx; x++)
					open[map.index(x, y, z)] = cells.open(minX + x, minY + y, minZ + z);
		// bucket queue over fixed-point distances; every step adds at most seven, so eight
		// buckets never wrap around onto live work
		int[][] bucket = new int[8][16];
		int[] size = new int[8];
		// The goal cell is seeded at distance 0 without being checked against the open mask.
		int start = map.index(nx - minX, ny - minY, nz - minZ);
		map.dist[start] = 0;
		bucket[0][size[0]++] = start;
		// Counts every queued entry, stale ones included; the walk ends once all of them have been
		// popped.
		int queued = 1;
		int plane = map.sx * map.sz;
		for (int d = 0; queued > 0; d++) {
			int b = d % 8;
			for (int i = 0; i < size[b]; i++) {
				int cell = bucket[b][i];
				queued--;
				if (map.dist[cell] != d) continue; // lazy deletion: a shorter route got here first
				// Inverts index(): with sx=4 and sz=3, cell 23 gives x=3, z=2, y=1.
				int x = cell % map.sx, z = (cell / map.sx) % map.sz, y = cell / plane;
				for (int k = 0; k < 6; k++) {
					int ax = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
					int ay = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
					int az = z + (k == 4 ? 1 : k == 5 ? -1 : 0);
					queued += map.reach(open, bucket, size, ax, ay, az, d + STEP, d);
				}
				for (int k = 0; k < 4; k++) {
					int ddx = (k & 1) == 0 ? 1 : -1, ddz = (k & 2) == 0 ? 1 : -1;
					// Diagonals stay in the horizontal plane and need both side cells open, so a
					// route never squeezes through a corner.
					if (map.openAt(open, x + ddx, y, z) && map.openAt(open, x, y, z + ddz))
						queued += map.reach(open, bucket, size, x + ddx, y, z + ddz, d + SLANT, d);
				}
			}
			// Clearing loses nothing: steps of 5 and 7 never put a new entry back into bucket d %
			// 8.
			size[b] = 0;
		}
		return map;
	}

	/** Distance in blocks from {@code pos} to the walk's end, or {@code NaN} when no path exists. */
	public double at(double x, double y, double z) {
		// Flooring maps -0.5 to cell -1 rather than truncating it to 0.
		int cx = (int) Math.floor(x) - minX, cy = (int) Math.floor(y) - minY, cz = (int) Math.floor(z) - minZ;
		if (cx < 0 || cy < 0 || cz < 0 || cx >= sx || cy >= sy || cz >= sz) return Double.NaN;
		int d = dist[index(cx, cy, cz)];
		// Fixed point back to blocks: 12 reads as 2.4.
		return d == NONE ? Double.NaN : d / (double) STEP;
	}

	/**
	 * Returns 1 only when the cell was queued, which keeps the caller's count of entries exact.
	 */
	private int reach(boolean[] open, int[][] bucket, int[] size, int x, int y, int z, int to, int from) {
		if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return 0;
		int cell = index(x, y, z);
		// Only a strictly shorter route overwrites; an equal one is dropped.
		if (to >= dist[cell]) return 0;
		dist[cell] = to;
		if (!open[cell]) return 0; // a known distance to a closed cell, a place not to stand
		int b = to % 8;
		if (size[b] == bucket[b].length) bucket[b] = Arrays.copyOf(bucket[b], size[b] * 2);
		bucket[b][size[b]++] = cell;
		return 1;
	}

	private boolean openAt(boolean[] open, int x, int y, int z) {
		return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz && open[index(x, y, z)];
	}

	private boolean inside(int x, int y, int z) {
		return x >= minX && y >= minY && z >= minZ && x < minX + sx && y < minY + sy && z < minZ + sz;
	}

	private int index(int x, int y, int z) {
		// x varies fastest, then z, then y.
		return (y * sz + z) * sx + x;
	}

	/** The cell test the walk enters by. */
	public interface Cells {
		boolean open(int x, int y, int z);
	}
}
