package tremor.core.shape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tremor.core.math.SeedMix;
import tremor.core.noise.PerlinNoise;

/**
 * A smear on the block faces around a set of cells: which faces it reaches, and each face's
 * per-texel tone and thickness. Everything is a pure function of the cells, the axis and the seed.
 */
public final class WallSmear {

    public static final byte NONE = -1; // unpainted texel
    public static final byte DARK = 0;
    public static final byte FLESH = 1;
    public static final byte LIGHT = 2;

    // How far the coating spreads from the cells, widened by noise.
    static final double SPREAD = 0.45;
    static final double SPREAD_MORE = 0.35;

    // The six face-adjacent steps; side s ^ 1 is the opposite side.
    private static final int[] DX = {0, 0, 0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0, 0, 0};
    private static final int[] DZ = {0, 0, -1, 1, 0, 0};

    // A fixed rotation of the noise domain, so the grain does not line up with the world axes.
    private static final double[] TURN = {
        0.6161,  -0.3188, 0.7202,
        0.6733,  0.6877,  -0.2715,
        -0.4088, 0.6522,  0.6384,
    };

    /** Tells which blocks are solid. */
    public interface Rock {
        boolean solid(int x, int y, int z);
    }

    // Flood-fills the air from the cells, within `reach` blocks of them and up to 4000 visited
    // cells, and returns every solid face it touches as (x, y, z, side) quads.
    public static int[] faces(final Rock rock, final int[] cells, final int reach) {
        // The search box is the cells' bounding box grown by reach on every axis, a box rather
        // than a distance.
        final int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        final int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        final ArrayDeque<int[]> queue = new ArrayDeque<>();
        final Set<Long> seen = new HashSet<>();
        // A trailing partial triple is ignored, and duplicate cells are queued once.
        for (int i = 0; i + 2 < cells.length; i += 3) {
            for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], cells[i + a] - reach);
                hi[a] = Math.max(hi[a], cells[i + a] + reach);
            }
            if (seen.add(key(cells[i], cells[i + 1], cells[i + 2]))) {
                queue.add(new int[]{cells[i], cells[i + 1], cells[i + 2]});
            }
        }
        final Set<Long> found = new LinkedHashSet<>();
        final List<int[]> faces = new ArrayList<>();
        // seen counts the starting cells too, and one poll can add up to six more, so the limit
        // can be passed slightly.
        while (!queue.isEmpty() && seen.size() < 4000) {
            final int[] at = queue.poll();
            for (int s = 0; s < 6; s++) {
                final int x = at[0] + DX[s], y = at[1] + DY[s], z = at[2] + DZ[s];
                // Solid neighbours are recorded even outside the box, since the box only limits
                // which air cells are entered.
                if (rock.solid(x, y, z)) {
                    // The side is flipped so it names the solid block's face looking back at the
                    // air; it sits in the id's low three bits.
                    if (found.add(key(x, y, z) * 8 + (s ^ 1))) {
                        // Faces keep breadth-first order, which decides which ones Kept inks first
                        // under its cap.
                        faces.add(new int[]{x, y, z, s ^ 1});
                    }
                } else if (x >= lo[0] && x <= hi[0] && y >= lo[1] && y <= hi[1]
                        && z >= lo[2] && z <= hi[2] && seen.add(key(x, y, z))) {
                    queue.add(new int[]{x, y, z});
                }
            }
        }
        final int[] all = new int[4 * faces.size()];
        for (int i = 0; i < faces.size(); i++) {
            System.arraycopy(faces.get(i), 0, all, 4 * i, 4);
        }
        return all;
    }

    // One painted face: per texel its tone, thickness and distance to the nearest cell.
    public record Face(int x, int y, int z, int side, byte[] tone, byte[] thick, float[] from) {
    }

    /**
     * One smear's face images, kept between updates so that only newly found faces are inked.
     */
    public static final class Kept {
        private final int[] cells;
        private final int axis;
        private final int reach;
        private final int most;
        private final long seed;
        private boolean pending;
        // face -> ink: null is a face with no painted texel.
        private final Map<Long, Face> laid = new LinkedHashMap<>();

        public Kept(final int[] cells, final int axis, final int reach, final long seed) {
            this(cells, axis, reach, seed, Integer.MAX_VALUE);
        }

        /**
         * {@code most} caps how many new faces one update inks; the rest are left pending.
         */
        public Kept(final int[] cells, final int axis, final int reach, final long seed, final int most) {
            // The array is copied, so later changes to the caller's array do not move the smear.
            this.cells = cells.clone();
            this.axis = axis;
            this.reach = reach;
            this.seed = seed;
            this.most = most;
        }

        public boolean pending() {
            return pending;
        }

        /** True when anything changed. */
        public boolean update(final Rock rock) {
            final int[] found = WallSmear.faces(rock, cells, reach);
            final Set<Long> now = new HashSet<>();
            boolean changed = false;
            int left = most;
            // This is reset on each update and ends true only if this update deferred a face.
            pending = false;
            for (int i = 0; i + 3 < found.length; i += 4) {
                final long id = key(found[i], found[i + 1], found[i + 2]) * 8 + found[i + 3];
                now.add(id);
                // Each new face takes one from left; once left reaches 0 the rest are deferred.
                // With the default cap nothing is deferred.
                if (!laid.containsKey(id) && left-- <= 0) {
                    pending = true; // put off, not forgotten — the next update still asks
                } else if (!laid.containsKey(id)) {
                    final byte[] tone = new byte[256];
                    final byte[] thick = new byte[256];
                    final float[] from = new float[256];
                    // A face with no painted texel is stored as null so it is not inked again next
                    // update.
                    laid.put(id, face(found[i], found[i + 1], found[i + 2], found[i + 3],
                            cells, axis, seed, tone, thick, from)
                            ? new Face(found[i], found[i + 1], found[i + 2], found[i + 3], tone, thick, from)
                            : null); // no texel painted
                    changed = true;
                }
            }
            // retainAll comes first so it always runs and drops faces no longer found; if changed
            // came first, the || could skip it.
            return laid.keySet().retainAll(now) || changed;
        }

        public List<Face> faces() {
            final List<Face> on = new ArrayList<>();
            // Faces come in insertion order, skipping those with nothing painted.
            for (final Face face : laid.values()) {
                if (face != null) {
                    on.add(face);
                }
            }
            return on;
        }
    }

    // Euclidean distance from the point to the nearest cell's unit box.
    static double nearest(final int[] cells, final double[] point) {
        // With no cells the result is the square root of Double.MAX_VALUE, so base is far below
        // every threshold and no texel is painted.
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 2 < cells.length; i += 3) {
            // This is the distance to the box from the cell to the cell plus 1 on each axis, which
            // is 0 inside it.
            final double dx = Math.max(0, Math.max(cells[i] - point[0], point[0] - cells[i] - 1));
            final double dy = Math.max(0, Math.max(cells[i + 1] - point[1], point[1] - cells[i + 1] - 1));
            final double dz = Math.max(0, Math.max(cells[i + 2] - point[2], point[2] - cells[i + 2] - 1));
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(best);
    }

    private static double noise(final double[] point, final int axis, final double scale,
                                final double stretch, final int salt, final double rotation) {
        // stretch lengthens the grain along the smear's axis when that axis is 0 or 2; axis 1
        // leaves it unstretched.
        final double sx = point[0] / (axis == 0 ? scale * stretch : scale);
        final double sy = point[1] / scale;
        final double sz = point[2] / (axis == 2 ? scale * stretch : scale);
        // salt moves each call into its own region of the noise, while rotation shifts only the
        // first two coordinates.
        return PerlinNoise.noise(TURN[0] * sx + TURN[1] * sy + TURN[2] * sz + salt * 31.7 + rotation,
                TURN[3] * sx + TURN[4] * sy + TURN[5] * sz + salt * 17.3 + rotation,
                TURN[6] * sx + TURN[7] * sy + TURN[8] * sz + salt * 9.1);
    }

    private static double unit(final long seed, final long x, final long y, final long z) {
        return (SeedMix.of(seed, x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL
                ^ z * 0x165667B19E3779F9L) >>> 11) * 0x1.0p-53;
    }

    private static long key(final int x, final int y, final int z) {
        // x keeps its low 26 bits, y is taken modulo 4096 and z modulo 2^26, so coordinates
        // agreeing in those bits share a key.
        return ((long) x << 38) ^ (((long) y & 0xFFF) << 26) ^ ((long) z & 0x3FFFFFF);
    }

    /**
     * Inks one block face into {@code tone}, {@code thick} and {@code from}, 256 texels each.
     *
     * @return whether any texel is painted
     */
    public static boolean face(final int x, final int y, final int z, final int side,
                               final int[] cells, final int axis, final long seed,
                               final byte[] tone, final byte[] thick, final float[] from) {
        final int[] origin = SwallowBlots.ORIGIN[side], u = SwallowBlots.AXIS_U[side],
                v = SwallowBlots.AXIS_V[side];
        // floorMod keeps this non-negative for negative seeds, giving offsets from 0 to about 251.
        final double rotation = Math.floorMod(seed, 4096) * 0.0613; // a different noise offset per seed
        final double[] point = new double[3];
        boolean any = false;
        for (int c = 0; c < 256; c++) {
            // The low four bits of c are u and the high four v; adding 0.5 samples texel centres.
            final double uu = (c & 0xF) + 0.5, vv = (c >> 4) + 0.5;
            // Here points are in blocks, not sixteenths.
            point[0] = x + origin[0] + (u[0] * uu + v[0] * vv) / 16;
            point[1] = y + origin[1] + (u[1] * uu + v[1] * vv) / 16;
            point[2] = z + origin[2] + (u[2] * uu + v[2] * vv) / 16;
            final double near = nearest(cells, point);
            // The spread width is 0.45 to 0.8 blocks, so base is 1.15 on a cell and reaches 0 at
            // about 2.1 widths, 0.94 to 1.67 blocks out.
            final double base = 1.15 - 0.55 * near
                    / (SPREAD + SPREAD_MORE * Math.max(0, Math.min(1,
                    0.5 + 1.6 * noise(point, axis, 2.4, 1.4, 1, rotation))));
            double value = base
                    + 1.6 * noise(point, axis, 0.4375, 2.2, 2, rotation)
                    + 0.5 * noise(point, axis, 0.15625, 1, 3, rotation);
            // The grain is plus or minus 0.05 per texel, keyed on the world texel so adjoining
            // faces agree where they meet.
            value += 0.1 * (unit(seed, (long) Math.floor(point[0] * 16),
                    (long) Math.floor(point[1] * 16), (long) Math.floor(point[2] * 16)) - 0.5);
            // Blobs force paint on or off near the edge; elsewhere a few stray texels get painted.
            final long tx = (long) Math.floor(point[0] * 16);
            final long ty = (long) Math.floor(point[1] * 16);
            final long tz = (long) Math.floor(point[2] * 16);
            final double blob = noise(point, axis, 0.21875, 1, 4, rotation);
            // A positive blob forces paint unless far from the cells; 0.02 is painted, but dark.
            if (blob > 0.32 && base > -0.8) {
                value = Math.max(value, 0.02);
            } else if (blob < -0.34 && base < 1) {
                value = Math.min(value, -0.01);
            } else if (value <= 0 && base > -1
                    && unit(seed ^ 0x5BECL, tx, ty, tz) < 0.06 * (base + 1)) {
                // Strays occur with chance 0.06 times (base + 1): 6 percent where base is 0, none
                // once base is -1 or lower. 0.2 falls in the middle tone band.
                value = 0.2;
            }
            from[c] = (float) near;
            // Bare texels always get thickness 0, since both levels need a value above 0.8.
            thick[c] = (byte) (value > 1.05 && near < 0.35 ? 2 : value > 0.8 && near < 0.8 ? 1 : 0);
            if (value <= 0) {
                tone[c] = NONE;
            } else {
                // A separate salt keeps tint independent of the grain and the stray draw.
                final double tint = unit(seed ^ 0x5EA4L, tx, ty, tz);
                // Up to 0.15 is dark. Above 0.7 it is light 15 percent of the time, otherwise
                // flesh. Between the two, it is dark 20 percent of the time, otherwise flesh.
                tone[c] = value <= 0.15 ? DARK
                        : value > 0.7 ? tint > 0.85 ? LIGHT : FLESH
                        : tint < 0.2 ? DARK : FLESH;
                any = true;
            }
        }
        return any;
    }
}
