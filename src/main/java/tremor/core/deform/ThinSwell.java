package tremor.core.deform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.noise.PerlinNoise;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.core.shape.BumpShape;
import tremor.core.surface.Surface;
import tremor.core.surface.SurfaceNormals;

/**
 * A swell's treatment of wall too thin to hold a column. Over a bridge only the tops are raised;
 * around a thin structure the points facing open space are kept and the open cells nearby are
 * filled so the rise arrives whole.
 */
public final class ThinSwell {

    private ThinSwell() {}

    /** A run of solid shorter than this along the wall counts as thin. */
    static final int THIN_WIDTH = 3;

    /** How far a thin structure's swell reaches, as a share of the bump's height. */
    public static final double SWELL = 0.65;

    public static final double HILL_SWELL = 1.0;

    /** The farthest a fill reaches from its structure cell. */
    public static final double MAX_REACH = 3.5;

    /** Amplitude of the breathing. */
    static final double BREATH = 0.15;

    /** Seconds per breath. */
    static final double BREATH_PERIOD = 2.8;

    /** Spatial scale of the breathing's phase noise. */
    static final double BREATH_SCALE = 3.0;

    /** Below this reach a structure cell fills nothing. */
    static final double MIN_SWELL = 0.05;

    static final int BRIDGE_THICKNESS = 3;

    /** The share of solid cells with open space close behind them that makes the ground a bridge. */
    static final double BRIDGE_SHARE = 0.5;

    /** How far behind a bridge cell open space is looked for, and the height band tops are taken from. */
    static final int BRIDGE_BAND = 3;

    /** Cap on the cells a structure grows to. */
    static final int MAX_STRUCTURE = 1024;

    /** The six steps along the grid axes. */
    private static final int[][] STEPS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /** The offsets within {@link #MAX_REACH}, nearest first, with their squared length. */
    private static final int[][] OFFSETS;

    /** Each offset's length. */
    private static final double[] OFFSET_LENGTHS;

    static {
        // With MAX_REACH 3.5 the cube spans -4..4, and only offsets with squared length 1 to 12
        // are kept.
        int r = (int) Math.ceil(MAX_REACH);
        var offsets = new java.util.ArrayList<int[]>();
        for (int dy = -r; dy <= r; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > 0 && d2 <= MAX_REACH * MAX_REACH) {
                        offsets.add(new int[] {dx, dy, dz, d2});
                    }
                }
            }
        }
        // Nearest first, so fills can stop at the first offset past the reach.
        offsets.sort((a, b) -> Integer.compare(a[3], b[3]));
        OFFSETS = offsets.toArray(new int[0][]);
        // Same index as OFFSETS; computed once so the fill loop takes no square roots.
        OFFSET_LENGTHS = java.util.Arrays.stream(OFFSETS).mapToDouble(o -> Math.sqrt(o[3])).toArray();
    }

    /** An open cell to fill, the structure cell it grows from, the cell to take its look from, and its distance. */
    public record Fill(int x, int y, int z, int sourceX, int sourceY, int sourceZ,
                       int lookX, int lookY, int lookZ, double distance) {}

    /** The points kept, and the cells to fill. */
    public record Result(List<SurfacePoint> points, List<Fill> fills) {}

    /** How far the swell reaches at a point. */
    @FunctionalInterface
    public interface Swell {
        double at(double x, double y, double z);
    }

    public static Result apply(
            VoxelView view, BumpFrame frame, BumpParams params, double breadth, List<SurfacePoint> points) {
        // Points are judged in the given order, and the kept list follows that order.
        Sort sort = new Sort(view, frame, params, breadth);
        for (SurfacePoint p : points) sort.keep(p);
        return sort.result();
    }

    /** The same treatment, taken a point at a time. */
    public static final class Sort {

        private final VoxelView view;
        private final BumpFrame frame;
        private final BumpParams params;
        private final List<SurfacePoint> tops;
        private final int[] axis;
        private final Vec3 along;
        private final Set<Long> structure;
        private final List<SurfacePoint> kept = new java.util.ArrayList<>();

        public Sort(VoxelView view, BumpFrame frame, BumpParams params, double breadth) {
            this.view = view;
            this.frame = frame;
            this.params = params;
            // A level normal counts as facing up.
            int dir = frame.normal().y() < 0 ? -1 : 1;

            // Over a bridge only its tops are raised.
            int[] a = anchor(view, frame.center(), frame.normal());
            // A bridge needs an anchor and at least half its solid neighbours with open space
            // close behind; when it is one, no structure is built.
            this.tops = a != null && bridgeShare(view, a, dir) >= BRIDGE_SHARE
                    ? bridgeTops(view, frame.center(), breadth, dir)
                    : null;

            this.axis = axisStep(frame.normal());
            this.along = new Vec3(axis[0], axis[1], axis[2]);
            this.structure =
                    tops == null ? structure(view, frame.center(), frame.normal(), breadth) : Set.of();
        }

        /** Judges one point: kept, kept facing along the frame's axis, or dropped. */
        public void keep(SurfacePoint p) {
            if (tops != null) return; // the bridge tops replace every point

            if (structure.contains(VoxelPos.pack(p.x(), p.y(), p.z()))) {
                // Structure cells are grown by fills instead.
                return;
            }
            // Thinness is measured across the point's own normal. A point facing the frame's axis
            // and open on that side is a top and is kept as it is.
            if (thin(view, p.x(), p.y(), p.z(), axisStep(p.normal()))
                    && !isTop(view, p, axis)) {
                if (view.isOpen(p.x() + axis[0], p.y() + axis[1], p.z() + axis[2])) {
                    // A thin point open along the frame's axis is raised along that axis.
                    kept.add(new SurfacePoint(p.x(), p.y(), p.z(), along));
                }
                return;
            }
            kept.add(p);
        }

        /** What this kept, and the cells to fill. */
        public Result result() {
            if (tops != null) return new Result(tops, List.of());
            if (structure.isEmpty()) return new Result(kept, List.of());
            // Negative bump heights give no reach, so such cells fill nothing.
            Swell swell = (x, y, z) -> {
                double rise = SWELL * Math.max(0.0, BumpShape.height(params, frame, x, y, z))
                        * falloff(frame, params.sigmaSide(), x, y, z);
                return rise;
            };
            // The result shares the kept list itself, so points judged after this call appear in
            // it.
            return new Result(kept, fills(view, structure, kept, swell));
        }
    }

    /**
     * Whether the voxel is thin: solid with a short run along x or z, or a one-block slab beside
     * another slab cell.
     */
    public static boolean thin(VoxelView view, int x, int y, int z) {
        return thin(view, x, y, z, null);
    }

    static boolean thin(VoxelView view, int x, int y, int z, int[] depth) {
        // An open neighbour also counts as a slab, so a one-block slab at its edge is thin. The |
        // operators evaluate all four neighbours.
        return narrow(view, x, y, z, depth)
                || view.isSolid(x, y, z)
                        && slab(view, x, y, z)
                        && (slab(view, x + 1, y, z)
                                | slab(view, x - 1, y, z)
                                | slab(view, x, y, z + 1)
                                | slab(view, x, y, z - 1));
    }

    /** Solid with a run shorter than {@link #THIN_WIDTH} along x or z, skipping an axis the depth runs along. */
    static boolean narrow(VoxelView view, int x, int y, int z, int[] depth) {
        // A run along the depth axis measures thickness behind the face rather than width, so it
        // is skipped; a vertical depth skips neither.
        boolean byX = depth == null || depth[0] == 0;
        boolean byZ = depth == null || depth[2] == 0;
        return view.isSolid(x, y, z)
                && (byX && run(view, x, y, z, 1, 0) < THIN_WIDTH
                        || byZ && run(view, x, y, z, 0, 1) < THIN_WIDTH);
    }

    private static boolean slab(VoxelView view, int x, int y, int z) {
        // An open cell passes, and so does a solid cell that is open both above and below.
        return !view.isSolid(x, y, z)
                || (!view.isSolid(x, y + 1, z) && !view.isSolid(x, y - 1, z));
    }

    /**
     * The normal to draw with: tilted toward straight up or down as far as the ground at the point
     * reads as a bridge.
     */
    public static Vec3 drawnNormal(VoxelView view, Vec3 point, Vec3 normal) {
        int[] a = anchor(view, point, normal);
        if (a == null) return normal;
        int dir = normal.y() < 0 ? -1 : 1;
        // A share of 0.25 gives w 0.5, halfway to upright; a share of 0.5 or more gives fully
        // upright.
        double w = Math.min(1.0, bridgeShare(view, a, dir) / BRIDGE_SHARE);
        if (w == 0) return normal;
        Vec3 upright = new Vec3(0, dir, 0);
        Vec3 n = normal.lerp(upright, w);
        // A blend that cancels out falls back to upright instead of normalizing a near-zero
        // vector.
        return n.isNearZero() ? upright : n.normalize();
    }

    /**
     * The share of solid cells in the 5x5 around the anchor that have known open space within
     * {@link #BRIDGE_BAND} blocks behind them.
     */
    static double bridgeShare(VoxelView view, int[] a, int dir) {
        int solid = 0, thin = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                int x = a[0] + dx, z = a[2] + dz;
                if (!view.isSolid(x, a[1], z)) continue;
                solid++;
                for (int k = 1; k <= BRIDGE_BAND; k++) {
                    // Looks against dir, so below an upward-facing anchor. Open cells that are not
                    // known do not count.
                    int y = a[1] - k * dir;
                    if (view.isOpen(x, y, z) && view.isKnown(x, y, z)) {
                        thin++;
                        break;
                    }
                }
            }
        }
        // No solid cells reads as no bridge rather than dividing by zero.
        return solid == 0 ? 0 : (double) thin / solid;
    }

    /** The solid cells with known open space on the given side, within the radius and height band. */
    private static List<SurfacePoint> bridgeTops(VoxelView view, Vec3 center, double breadth, int dir) {
        Vec3 up = new Vec3(0, dir, 0);
        int r = (int) Math.ceil(breadth);
        int cx = (int) Math.floor(center.x()), cy = (int) Math.floor(center.y()), cz = (int) Math.floor(center.z());
        var tops = new java.util.ArrayList<SurfacePoint>();
        for (int y = cy - BRIDGE_BAND; y <= cy + BRIDGE_BAND; y++) {
            for (int z = cz - r; z <= cz + r; z++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    double ex = x + 0.5 - center.x(), ez = z + 0.5 - center.z();
                    // Square bounds first, then a circle test on cell centers in x and z only.
                    if (ex * ex + ez * ez > breadth * breadth) continue;
                    if (view.isSolid(x, y, z) && view.isOpen(x, y + dir, z) && view.isKnown(x, y + dir, z)) {
                        tops.add(new SurfacePoint(x, y, z, up));
                    }
                }
            }
        }
        return tops;
    }

    /** How much of a cell at the given distance a reach covers: 1 within it, fading to 0 a block past. */
    public static double coverage(double reachAtCenter, double span) {
        // Reach 2 at span 2.5 covers 0.5. A span within the reach covers fully, and a span a full
        // block past covers nothing.
        double out = reachAtCenter - span + 1;
        return out <= 0 ? 0 : Math.min(1.0, out);
    }

    /**
     * A slow rate in [1 - {@link #BREATH}, 1 + {@link #BREATH}], its phase shifted by position
     * through noise.
     */
    public static double breath(double time, int x, int y, int z) {
        double region = PerlinNoise.noise(x / BREATH_SCALE + 0.31, y / BREATH_SCALE + 0.17, z / BREATH_SCALE + 0.53);
        // Stays within 0.85..1.15 over a 2.8-second period; the noise only shifts the phase.
        return 1 + BREATH * Math.sin(2 * Math.PI * time / BREATH_PERIOD + 2.5 * region);
    }

    /** Gaussian falloff with the distance from the frame's plane along its normal. */
    public static double falloff(BumpFrame frame, double sigma, double x, double y, double z) {
        Vec3 c = frame.center(), n = frame.normal();
        double e = (x - c.x()) * n.x() + (y - c.y()) * n.y() + (z - c.z()) * n.z();
        // With a unit normal, e is the signed distance from the plane; at e = sigma the falloff is
        // about 0.37.
        return Math.exp(-(e * e) / (sigma * sigma));
    }

    /** The run of solid voxels through (x,y,z) along the axis given, capped at {@link #THIN_WIDTH}. */
    private static int run(VoxelView view, int x, int y, int z, int dx, int dz) {
        int count = 1;
        // Counts forward first, then backward only while under the cap. Solid at x and x+1 with
        // x-1 and x+2 open gives 2, which is thin.
        for (int k = 1; k < THIN_WIDTH; k++) {
            if (view.isSolid(x + k * dx, y, z + k * dz)) count++;
            else break;
        }
        for (int k = 1; k < THIN_WIDTH && count < THIN_WIDTH; k++) {
            if (view.isSolid(x - k * dx, y, z - k * dz)) count++;
            else break;
        }
        return count;
    }

    /** The grid axis step nearest to the vector. */
    static int[] axisStep(Vec3 n) {
        double ax = Math.abs(n.x()), ay = Math.abs(n.y()), az = Math.abs(n.z());
        // Ties go to y, then x; a zero vector gives straight up.
        if (ay >= ax && ay >= az) return new int[] {0, n.y() >= 0 ? 1 : -1, 0};
        if (ax >= az) return new int[] {n.x() >= 0 ? 1 : -1, 0, 0};
        return new int[] {0, 0, n.z() >= 0 ? 1 : -1};
    }

    private static boolean isTop(VoxelView view, SurfacePoint p, int[] axis) {
        int[] own = axisStep(p.normal());
        return Arrays.equals(own, axis) && view.isOpen(p.x() + axis[0], p.y() + axis[1], p.z() + axis[2]);
    }

    /** The surface voxel nearest the point pushed half a block into the wall, or null if none is within a block. */
    static int[] anchor(VoxelView view, Vec3 point, Vec3 normal) {
        Vec3 c = point, n = normal;
        // Half a block back into the wall, so a point on the face lands in the voxel behind it.
        double px = c.x() - 0.5 * n.x(), py = c.y() - 0.5 * n.y(), pz = c.z() - 0.5 * n.z();
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int[] best = null;
        double bestD2 = Double.MAX_VALUE;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int x = bx + dx, y = by + dy, z = bz + dz;
                    if (!Surface.isSurface(view, x, y, z)) continue;
                    double ex = x + 0.5 - px, ey = y + 0.5 - py, ez = z + 0.5 - pz;
                    double d2 = ex * ex + ey * ey + ez * ez;
                    // The strict comparison keeps the first of equally near voxels, scanning y,
                    // then z, then x, each from -1.
                    if (d2 < bestD2) {
                        bestD2 = d2;
                        best = new int[] {x, y, z};
                    }
                }
            }
        }
        return best;
    }

    /**
     * The thin voxels connected to the anchor, grown from it through known thin cells within the
     * radius of the point; empty when the anchor itself is not narrow.
     */
    public static Set<Long> structure(VoxelView view, Vec3 point, Vec3 normal, double breadth) {
        int[] anchor = anchor(view, point, normal);
        if (anchor == null) return Set.of();
        Vec3 own = SurfaceNormals.smoothNormal(view, anchor[0], anchor[1], anchor[2]);
        // A near-zero smoothed normal leaves depth null, so both horizontal runs are tested.
        int[] depth = own.isNearZero() ? null : axisStep(own);
        // Growth starts only from a narrow anchor; the slab rule alone is not enough.
        if (!narrow(view, anchor[0], anchor[1], anchor[2], depth)) return Set.of();
        var c = point;
        var seen = new HashSet<Long>();
        var queue = new ArrayDeque<Long>();
        long start = VoxelPos.pack(anchor[0], anchor[1], anchor[2]);
        seen.add(start);
        queue.add(start);
        // The cap is checked once per cell polled, so the set can end up to five cells past
        // MAX_STRUCTURE.
        while (!queue.isEmpty() && seen.size() < MAX_STRUCTURE) {
            long v = queue.poll();
            int x = VoxelPos.x(v), y = VoxelPos.y(v), z = VoxelPos.z(v);
            for (var s : STEPS) {
                int nx = x + s[0], ny = y + s[1], nz = z + s[2];
                long key = VoxelPos.pack(nx, ny, nz);
                // Unknown cells and cells that are not thin stop the growth; the anchor's depth
                // axis is used throughout.
                if (seen.contains(key) || !view.isKnown(nx, ny, nz) || !thin(view, nx, ny, nz, depth)) {
                    continue;
                }
                // Measured from voxel centers to the given point, not to the anchor.
                if (Vec3.voxelCenter(nx, ny, nz).distanceSquared(c) > breadth * breadth) continue;
                seen.add(key);
                queue.add(key);
            }
        }
        return seen;
    }

    /**
     * The open cells to fill around the structure, each taken by the nearest structure cell whose
     * swell reaches it, skipping cells a kept column already rises into; sorted from the bottom up.
     */
    public static List<Fill> fills(VoxelView view, Set<Long> structure, List<SurfacePoint> columns, Swell swell) {
        var axes = new HashMap<Long, int[]>();
        for (var p : columns) axes.put(VoxelPos.pack(p.x(), p.y(), p.z()), axisStep(p.normal()));
        var best = new HashMap<Long, double[]>(); // cell -> {distance, reach, source x, y, z}
        for (long v : structure) {
            int x = VoxelPos.x(v), y = VoxelPos.y(v), z = VoxelPos.z(v);
            double reach = swell.at(x + 0.5, y + 0.5, z + 0.5);
            // Negated so that a NaN reach is skipped too.
            if (!(reach >= MIN_SWELL)) continue;
            for (int i = 0; i < OFFSETS.length; i++) {
                // Cells up to 1.5 past the reach are still taken. A reach of 2 admits every
                // offset, since the farthest is sqrt(12), about 3.46.
                double length = OFFSET_LENGTHS[i];
                // Offsets are sorted, so nothing past this reaches.
                if (length > reach + 1.5) break;
                var o = OFFSETS[i];

                int qx = x + o[0], qy = y + o[1], qz = z + o[2];
                if (view.isOpen(qx, qy, qz) && view.isKnown(qx, qy, qz)) {
                    long key = VoxelPos.pack(qx, qy, qz);
                    var old = best.get(key);
                    // Lengths are square roots of integers, so the epsilon makes equal lengths
                    // tie. On equal reach the first source visited keeps the cell, following the
                    // structure set's iteration order.
                    boolean nearer = old == null
                            || length < old[0] - 1.0e-9
                            // On a tie in distance the stronger reach wins.
                            || (length < old[0] + 1.0e-9 && reach > old[1]);
                    if (nearer) best.put(key, new double[] {length, reach, x, y, z});
                }
            }
        }
        // Map order is arbitrary; the sort below fixes the output order.
        var fills = new ArrayList<Fill>(best.size());
        for (var entry : best.entrySet()) {
            long key = entry.getKey();
            int qx = VoxelPos.x(key), qy = VoxelPos.y(key), qz = VoxelPos.z(key);
            if (risenThrough(axes, qx, qy, qz)) continue; // a kept column already rises into this cell
            var b = entry.getValue();
            int sx = (int) b[2], sy = (int) b[3], sz = (int) b[4];
            // A covered cell takes its look from below the source when that is known solid.
            boolean covered = best.containsKey(VoxelPos.pack(qx, qy + 1, qz)) || view.isSolid(qx, qy + 1, qz);
            int lookY = covered && view.isSolid(sx, sy - 1, sz) && view.isKnown(sx, sy - 1, sz) ? sy - 1 : sy;
            fills.add(new Fill(qx, qy, qz, sx, sy, sz, sx, lookY, sz, b[0]));
        }
        // From the bottom up, then by z and x.
        fills.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y())
                : a.z() != b.z() ? Integer.compare(a.z(), b.z()) : Integer.compare(a.x(), b.x()));
        return fills;
    }

    /**
     * Whether a kept column within {@link #MAX_REACH} of the cell, along one of the axes, is raised
     * toward it.
     */
    private static boolean risenThrough(Map<Long, int[]> columns, int x, int y, int z) {
        // Four steps, one past MAX_REACH. Only columns whose axis points at the cell count, and
        // nothing between them and the cell is checked.
        int reach = (int) Math.ceil(MAX_REACH);
        for (var s : STEPS) {
            for (int k = 1; k <= reach; k++) {
                int[] axis = columns.get(VoxelPos.pack(x - k * s[0], y - k * s[1], z - k * s[2]));
                if (axis != null && axis[0] == s[0] && axis[1] == s[1] && axis[2] == s[2]) return true;
            }
        }
        return false;
    }
}
