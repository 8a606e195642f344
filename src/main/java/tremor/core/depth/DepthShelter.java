package tremor.core.depth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tremor.core.math.SeedMix;

/**
 * The shelter around the room: a seeded, lumpy shell of voxels with a hollow room in it
 * and a lamp in its roof. Pure logic, no storage. Cells are keyed by their offset from
 * the room, whose cells run from 0 to 1 on every axis.
 */
public final class DepthShelter {

    public static final int AIR = 3;  // kind of the room's own hollow cells
    public static final int LIGHT = 4; // kind of the lamp cell

    /** Centre of the room. */
    public static final double POCKET_X = 1.0;
    public static final double POCKET_Y = 1.0;
    public static final double POCKET_Z = 1.0;

    /** Position of the shelter's mouth. */
    public static final double MOUTH_X = 1.0;
    public static final double MOUTH_Y = -1.0;
    public static final double MOUTH_Z = 1.0;

    private DepthShelter() {
    }

    /** True when the cell is inside the room. */
    public static boolean pocket(int x, int y, int z) {
        return x >= 0 && x <= 1 && z >= 0 && z <= 1 && y >= 0 && y <= 1;
    }

    /** True when the cell sits in one of the columns under the room. */
    private static boolean below(int x, int y, int z) {
        return x >= 0 && x <= 1 && z >= 0 && z <= 1 && y < 0;
    }

    /**
     * Every cell of the shelter as {x, y, z, kind}, nearest the room's centre first. Shell
     * cells have kinds 0 to 2, the lamp is [LIGHT] and the room's eight cells are [AIR];
     * nothing is placed under the room. [index] (0 to 3) picks the lamp's corner and,
     * with the seed, the shape.
     */
    public static List<int[]> cells(long seed, int index) {
        // Each index gets its own stream from the same seed. Every draw below comes from this one
        // generator in a fixed order, so adding, removing or reordering a draw changes every
        // shelter from that point on.
        java.util.Random rng = new java.util.Random(
                SeedMix.of(SeedMix.of(seed, 7146057691288625177L), index));
        Map<Long, Integer> cells = new HashMap<>();

        // The shell: a tilted ellipsoid around the room with a seeded, lumpy outline.
        double rx = 1.9 + rng.nextDouble() * 1.4;
        double ry = 1.7 + rng.nextDouble() * 1.8;
        double rz = 1.9 + rng.nextDouble() * 1.4;
        double levelX = rng.nextDouble() * 0.9 - 0.45; // how far it leans across
        double levelZ = rng.nextDouble() * 0.9 - 0.45;
        double[] g = new double[6]; // its own pattern of bumps
        for (int n = 0; n < g.length; n++) g[n] = rng.nextDouble() * 2 * Math.PI;

        // Shell cells come only from this box, offsets -4 to 5 across and -3 to 5 up. A radius of
        // 3.3 times a bump of 1.8 reaches past it, so the outline can be cut flat at the box's
        // faces.
        for (int x = -4; x <= 5; x++) for (int y = -3; y <= 5; y++) for (int z = -4; z <= 5; z++) {
            double dx = x + .5 - POCKET_X;
            // Shearing dy by the horizontal offsets tilts the whole ellipsoid; a lean of 0.45
            // lifts a cell two across by 0.9.
            double dy = y + .5 - POCKET_Y + levelX * dx + levelZ * (z + .5 - POCKET_Z);
            double dz = z + .5 - POCKET_Z;
            double ang = Math.atan2(dz, dx);
            double low = Math.atan2(dy, Math.hypot(dx, dz));
            double bump = 1 + 0.30 * Math.sin(2 * ang + g[0]) * Math.cos(low + g[1])
                    + 0.22 * Math.sin(3 * ang + g[2] + 2 * low)
                    + 0.16 * Math.sin(5 * ang + g[3]) * Math.sin(3 * low + g[4])
                    + 0.12 * Math.sin(4 * low + g[5]);
            double r = Math.sqrt(dx * dx / (rx * rx) + dy * dy / (ry * ry) + dz * dz / (rz * rz));
            // r is 1 on the plain ellipsoid. bump runs from 0.2 to 1.8, so the outline swings
            // between a fifth and nearly twice the radii.
            if (r >= bump) continue;
            // One kind is drawn per kept cell, so the number of draws here depends on the shape.
            put(cells, x, y, z, rng.nextInt(3));
        }

        // Bites: a few short gaps carved out of the shell.
        int bites = 3 + rng.nextInt(4);
        for (int n = 0; n < bites; n++) {
            double ang = rng.nextDouble() * 2 * Math.PI;
            double low = (rng.nextDouble() - .3) * 1.4;
            // Bites sit about 3.2 from the centre. low runs from -0.42 to 0.98, so they are mostly
            // level with the room or above it. Each removes the cell, its +x neighbour and the
            // cell below.
            int bx = (int) Math.floor(POCKET_X + 3.2 * Math.cos(ang) * Math.cos(low));
            int bz = (int) Math.floor(POCKET_Z + 3.2 * Math.sin(ang) * Math.cos(low));
            int by = (int) Math.floor(POCKET_Y + 3.0 * Math.sin(low));
            for (int k = 0; k < 3; k++) {
                cells.remove(key(bx + (k == 1 ? 1 : 0), by + (k == 2 ? -1 : 0), bz));
            }
        }

        // Spurs: short runs of cells reaching outward from the shell.
        int spurs = 2 + rng.nextInt(4);
        // Spurs come after the bites, so no bite cuts into a spur; put keeps any shell kind
        // already there.
        for (int n = 0; n < spurs; n++) {
            double ang = rng.nextDouble() * 2 * Math.PI;
            double low = (rng.nextDouble() - .4) * 1.6;
            double x = POCKET_X + 2.4 * Math.cos(ang) * Math.cos(low);
            double y = POCKET_Y + 2.2 * Math.sin(low);
            double z = POCKET_Z + 2.4 * Math.sin(ang) * Math.cos(low);
            int length = 1 + rng.nextInt(4);
            int kind = rng.nextInt(3);
            for (int k = 0; k < length; k++) {
                // Each step is about one cell long with up to 0.3 jitter per axis, so two steps
                // can land in the same cell.
                x += Math.cos(ang) * Math.cos(low) + (rng.nextDouble() - .5) * .6;
                y += Math.sin(low) + (rng.nextDouble() - .5) * .6;
                z += Math.sin(ang) * Math.cos(low) + (rng.nextDouble() - .5) * .6;
                put(cells, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), kind);
            }
        }

        // Walls along the room's sides up to y = 1, and a roof over it.
        for (int x = -1; x <= 2; x++) for (int y = 0; y <= 2; y++) for (int z = -1; z <= 2; z++) {
            // The != keeps the side columns and drops the four corners, where both x and z are on
            // the outer ring. Walls and roof come after the bites, so any wall or roof cell a bite
            // removed is put back.
            boolean post = (x == -1 || x == 2) != (z == -1 || z == 2) && y <= 1;
            boolean roof = y == 2 && x >= 0 && x <= 1 && z >= 0 && z <= 1;
            if (!post && !roof) continue;
            // Checked before drawing so an occupied cell uses no draw; without it the kind would
            // stay the same but every later draw would shift.
            if (cells.containsKey(key(x, y, z))) continue;
            put(cells, x, y, z, rng.nextInt(3));
        }

        // The lamp: the roof cell over the corner picked by index, backed by shell on its
        // two outer sides and above.
        int lx = index & 1, lz = (index >> 1) & 1;
        // Index 0 to 3 gives corners (0,0), (1,0), (0,1), (1,1) in (x, z). Plain put, so the lamp
        // replaces any shell cell already there.
        cells.put(key(lx, 2, lz), LIGHT);
        put(cells, lx == 0 ? -1 : 2, 2, lz, rng.nextInt(3));
        put(cells, lx, 2, lz == 0 ? -1 : 2, rng.nextInt(3));
        put(cells, lx, 3, lz, rng.nextInt(3));

        // Shell cells inside the room or under it are dropped; the room's cells are added
        // as AIR.
        List<int[]> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : cells.entrySet()) {
            long k = e.getKey();
            // Reverses key: x from the top bits, y and z from their 20-bit fields.
            int x = (int) (k >> 40) - 512;
            int y = (int) ((k >> 20) & 0xFFFFF) - 512;
            int z = (int) (k & 0xFFFFF) - 512;
            // Drops shell cells overlapping the room and everything in the room's columns below y
            // = 0, spurs included.
            if (pocket(x, y, z) || below(x, y, z)) continue;
            out.add(new int[]{x, y, z, e.getValue()});
        }
        for (int x = 0; x <= 1; x++) for (int y = 0; y <= 1; y++) for (int z = 0; z <= 1; z++) {
            out.add(new int[]{x, y, z, AIR});
        }

        // Nearest the room's centre first.
        out.sort((p, n) -> Double.compare(dist(p), dist(n)));
        return out;
    }

    /**
     * The shelter with the cells below the room floor cut away on the side facing away
     * from (ax, az), each cell at its own seeded threshold.
     */
    public static List<int[]> cells(long seed, int index, double ax, double az) {
        // With (ax, az) = (0, 0) every toward is 0, below the lowest edge of 0.05, so nothing is
        // cut.
        double aLen = Math.max(1e-9, Math.hypot(ax, az));
        List<int[]> out = new ArrayList<>();
        for (int[] c : cells(seed, index)) {
            double dx = c[0] + .5 - POCKET_X;
            double dz = c[2] + .5 - POCKET_Z;
            double cLen = Math.max(1e-9, Math.hypot(dx, dz));
            double toward = -(dx * ax + dz * az) / (cLen * aLen); // 1 = straight away from (ax, az)
            // edge runs from 0.05 to 0.40. A cell at right angles to (ax, az) has toward 0 and is
            // never cut; one straight away always is.
            double edge = 0.05 + 0.35 * unit(seed, index, c[0], c[1], c[2]);
            // Only cells at y = -1 and below are cut, so walls, roof and lamp always stay.
            if (c[1] <= -1 && toward > edge) continue;
            out.add(c);
        }
        return out;
    }

    /** A number in [0, 1), fixed for that shelter at that cell. */
    private static double unit(long seed, int index, int x, int y, int z) {
        // The same seed, index and cell always give the same number, so the cut is the same on
        // every call.
        long h = seed * 0x9e3779b97f4a7c15L + index * 0xc2b2ae3d27d4eb4fL
                + x * 0x165667b19e3779f9L + y * 31L + z * 0x27d4eb2fL;
        h ^= h >>> 29;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 32;
        // The top 53 bits of h times 2^-53 give a double in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Columns just outside the room's walls, as {x, z}. */
    private static final int[][] BESIDE = {
            {-1, 0}, {2, 1}, {0, -1}, {1, 2}, {-1, 1}, {2, 0}, {1, -1}, {0, 2},
    };
    public static final int CLUSTER = 4;
    public static final int CLUSTER_LINKS = 5;

    /**
     * Where the lamp's chain ends: one cell under the lowest shell cell of the first wall
     * column that has any, tried in an order set by (ax, az) and the seed. Falls back to
     * {-1, -1, 0}.
     */
    public static int[] chain(long seed, int index, double ax, double az) {
        List<int[]> kept = cells(seed, index, ax, az);
        double aLen = Math.max(1e-9, Math.hypot(ax, az));
        // Seeded: which side of (ax, az) is tried first.
        boolean along = (SeedMix.of(SeedMix.of(seed, 0x1fL), index) & 1) == 1;
        int[][] faces = BESIDE.clone();
        // Columns across (ax, az) rank first; among equals, the seeded side first.
        java.util.Arrays.sort(faces, java.util.Comparator.comparingDouble(face -> {
            // Offset from the room's centre to the column's middle; (-1, 0) gives (-1.5, -0.5).
            double fx = face[0] - .5, fz = face[1] - .5;
            double fLen = Math.hypot(fx, fz);
            double pref = Math.abs(fx * ax + fz * az) / (fLen * aLen);
            double side = (fx * az - fz * ax) / (fLen * aLen);
            // pref is 0 across (ax, az) and 1 along it. Rounding to tenths makes buckets a whole
            // step apart, so the half-step for the other side only reorders within a bucket.
            // Arrays.sort on objects is stable, so remaining ties keep BESIDE's order.
            return Math.round(pref * 10.0) + (along == side > 0 ? 0.0 : 0.5);
        }));
        for (int[] face : faces) {
            int lowest = java.lang.Integer.MAX_VALUE;
            for (int[] c : kept) {
                if (c[0] == face[0] && c[2] == face[1] && c[3] < AIR) lowest = Math.min(lowest, c[1]);
            }
            // Every column here is a wall post with shell at y = 0 and 1, which the cut never
            // removes, so the end lands at y = -1 or lower.
            if (lowest == java.lang.Integer.MAX_VALUE) continue;
            // One cell under the column's lowest shell cell.
            return new int[]{face[0], lowest - 1, face[1]};
        }
        return new int[]{-1, -1, 0};
    }

    /**
     * Where the rope ends: the chain's column mirrored through the room's centre, one cell
     * under its lowest shell cell, or at y = -1 when that column has none.
     */
    public static int[] rope(long seed, int index, double ax, double az) {
        int[] lamp = chain(seed, index, ax, az);
        // 1 - x swaps -1 with 2 and 0 with 1, so a wall column maps to the one across the room;
        // (-1, 0) becomes (2, 1).
        int x = 2 - 1 - lamp[0]; // mirrored through the room's centre
        int z = 2 - 1 - lamp[2];
        int lowest = java.lang.Integer.MAX_VALUE;
        for (int[] c : cells(seed, index, ax, az)) {
            if (c[0] == x && c[2] == z && c[3] < AIR) lowest = Math.min(lowest, c[1]);
        }
        return new int[]{x, lowest == java.lang.Integer.MAX_VALUE ? -1 : lowest - 1, z};
    }

    /**
     * Up to [CLUSTER] hanging spots outside the room as {x, y, z, length}, kept apart from
     * each other and from the chain and rope, each with its own length from 1 to
     * [CLUSTER_LINKS].
     */
    public static List<int[]> cluster(long seed, int index, double ax, double az) {
        List<int[]> cells = cells(seed, index, ax, az);

        // Where the lamp and the rope already hang; no spot is placed near them.
        int[] lamp = chain(seed, index, ax, az);
        int[] rope = rope(seed, index, ax, az);

        // The lowest shell cell of every column, outside the room's own columns.
        Map<Long, Integer> down = new HashMap<>();
        // y is fixed at 0 in the key so a whole column shares one entry; merge keeps its lowest y.
        for (int[] c : cells) if (c[3] < AIR) down.merge(key(c[0], 0, c[2]), c[1], Math::min);
        List<int[]> ground = new ArrayList<>();
        for (var e : down.entrySet()) {
            long k = e.getKey();
            int x = (int) (k >> 40) - 512, z = (int) (k & 0xFFFFF) - 512;
            // The room's own columns are left out.
            if (x >= 0 && x <= 1 && z >= 0 && z <= 1) continue;
            ground.add(new int[]{x, e.getValue() - 1, z});
        }
        // Fixed column order first, then one seeded shuffle, so the result does not
        // depend on HashMap iteration order.
        ground.sort((p, n) -> p[0] != n[0] ? p[0] - n[0] : p[2] - n[2]);
        java.util.Random rng = new java.util.Random(SeedMix.of(SeedMix.of(seed, 77L), index));
        java.util.Collections.shuffle(ground, rng);
        List<Integer> lengths = new ArrayList<>();
        for (int n = 1; n <= CLUSTER_LINKS; n++) lengths.add(n);
        // Each spot takes the next shuffled length, so no two spots share one; this needs CLUSTER
        // no larger than CLUSTER_LINKS.
        java.util.Collections.shuffle(lengths, rng);
        // Keep spots two cells apart if possible, else settle for one.
        List<int[]> taken = new ArrayList<>(java.util.List.of(lamp, rope));
        List<int[]> out = new ArrayList<>();
        // Distance is the larger of the x and z gaps. The pass at spacing 1 only fills what the
        // first left short, and never takes a column twice, since a taken column is 0 from itself.
        for (int spacing = 2; spacing >= 1 && out.size() < CLUSTER; spacing--) {
            for (int[] c : ground) {
                if (out.size() == CLUSTER) break;
                boolean clear = true;
                for (int[] t : taken)
                    clear &= Math.max(Math.abs(t[0] - c[0]), Math.abs(t[2] - c[2])) >= spacing;
                if (!clear) continue;
                taken.add(c);
                out.add(new int[]{c[0], c[1], c[2], lengths.get(out.size())});
            }
        }
        return out;
    }

    /** Squared distance from the room's centre to the cell's middle. */
    private static double dist(int[] c) {
        double dx = c[0] + .5 - POCKET_X;
        double dy = c[1] + .5 - POCKET_Y;
        double dz = c[2] + .5 - POCKET_Z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Adds a cell, but never over one already there. */
    private static void put(Map<Long, Integer> cells, int x, int y, int z, int kind) {
        cells.putIfAbsent(key(x, y, z), kind);
    }

    /** Packs a cell's offset into one key. */
    private static long key(int x, int y, int z) {
        return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
    }
}
