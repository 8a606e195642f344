package tremor.core.graph;

import java.util.HashMap;
import java.util.Map;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.surface.Surface;
import tremor.core.surface.SurfaceNormals;

/**
 * The graph a body crawls on: its nodes are surface voxels (solid, with open space on a face)
 * whose ground is deep enough to carry it, keyed by {@link VoxelPos} longs.
 *
 * <p>Three kinds of edge leave a node. A walk goes to one of the 26 neighbours when the open
 * cells on their faces touch. A dive goes straight into the ground, away from an open face,
 * through at most {@code maxDiveDepth} solid cells to the node where the ground ends; its flag
 * is {@code true}. A leap goes straight out of an open face across at most {@link #maxLeap()}
 * open cells to the node it lands on. Lengths are distances between voxel centres.
 *
 * <p>Node tests and normals are cached for the life of the graph, so a graph built before the
 * terrain changed keeps answering for the old terrain.
 */
public final class SurfaceGraph implements Graph {
    /** A node whose normal points further down than this faces down: a ceiling. */
    static final double CEILING_NORMAL = -0.5;

    /** The six face directions. */
    private static final int[] DX = {1, -1, 0, 0, 0, 0}, DY = {0, 0, 1, -1, 0, 0}, DZ = {0, 0, 0, 0, 1, -1};

    /** Bit set in a cached cell once it is known to be a node. */
    private static final int NODE = 1 << 6;

    private final VoxelView view;
    private final int maxDiveDepth;
    private final int minGroundWidth;
    private final boolean ceilings;
    private int maxLeap;

    /** Per voxel: the six open-face bits, plus {@link #NODE}. */
    private final Map<Long, Integer> cells = new HashMap<>();
    private final Map<Long, Vec3> normals = new HashMap<>();

    /**
     * @param view           the terrain
     * @param maxDiveDepth   the most solid cells a dive passes; 0 turns dives off
     * @param minGroundWidth how deep the ground behind an open face must run for a node
     * @param ceilings       whether nodes facing down count
     */
    public SurfaceGraph(VoxelView view, int maxDiveDepth, int minGroundWidth, boolean ceilings) {
        this.view = view;
        this.maxDiveDepth = maxDiveDepth;
        this.minGroundWidth = minGroundWidth;
        this.ceilings = ceilings;
    }

    public VoxelView view() {
        return view;
    }

    /** The most open cells a leap crosses; 0, the start value, means no leaps. */
    public int maxLeap() {
        return maxLeap;
    }

    public void setMaxLeap(int maxLeap) {
        this.maxLeap = maxLeap;
    }

    @Override
    public boolean isNode(long id) {
        return (cell(id) & NODE) != 0;
    }

    public boolean isNode(int x, int y, int z) {
        return isNode(VoxelPos.pack(x, y, z));
    }

    /** The smoothed outward normal of the voxel, cached. */
    public Vec3 normal(int x, int y, int z) {
        return normals.computeIfAbsent(VoxelPos.pack(x, y, z), n -> SurfaceNormals.smoothNormal(view, x, y, z));
    }

    /**
     * The node whose centre lies nearest {@code p}, among voxels centred within {@code radius} of
     * it; {@code Long.MIN_VALUE} when there is none. Of equally near nodes the first found wins,
     * scanning y, then z, then x upward.
     */
    public long nearestNode(Vec3 p, int radius) {
        long c = VoxelPos.containing(p);
        int cx = VoxelPos.x(c), cy = VoxelPos.y(c), cz = VoxelPos.z(c);
        long best = Long.MIN_VALUE;
        double bestD2 = (double) radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    double d2 = Vec3.voxelCenter(x, y, z).distanceSquared(p);
                    // Strictly nearer than the best so far, or the first within the radius.
                    if (d2 > bestD2 || best != Long.MIN_VALUE && d2 >= bestD2) continue;
                    if (!isNode(x, y, z)) continue;
                    best = VoxelPos.pack(x, y, z);
                    bestD2 = d2;
                }
            }
        }
        return best;
    }

    @Override
    public void forEachEdge(long id, EdgeConsumer consumer) {
        int x = VoxelPos.x(id), y = VoxelPos.y(id), z = VoxelPos.z(id);
        int air = cell(id) & 63;
        // Walks: neighbours whose open cells touch ours.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    long to = VoxelPos.pack(x + dx, y + dy, z + dz);
                    if (isNode(to) && touch(air, cell(to) & 63, dx, dy, dz)) {
                        consumer.accept(to, Math.sqrt(dx * dx + dy * dy + dz * dz), false);
                    }
                }
            }
        }
        for (int f = 0; f < 6; f++) {
            if ((air & (1 << f)) == 0) continue;
            // A dive runs into the ground, against the open face.
            for (int k = 1; k <= maxDiveDepth + 1; k++) {
                if (view.isSolid(x - k * DX[f], y - k * DY[f], z - k * DZ[f])) continue;
                int d = k - 1;
                long to = VoxelPos.pack(x - d * DX[f], y - d * DY[f], z - d * DZ[f]);
                // One cell deep is a neighbour; it dives only where no walk joins the two.
                if (d >= 1 && isNode(to)
                        && (d > 1 || !touch(air, cell(to) & 63, -DX[f], -DY[f], -DZ[f]))) {
                    consumer.accept(to, d, true);
                }
                break;
            }
            // A leap runs out of the open face and lands on the first solid cell.
            for (int k = 1; k <= maxLeap + 1; k++) {
                int lx = x + k * DX[f], ly = y + k * DY[f], lz = z + k * DZ[f];
                if (view.isOpen(lx, ly, lz)) continue;
                long to = VoxelPos.pack(lx, ly, lz);
                // The cell past the face is open, so k is at least 2 here.
                if (view.isSolid(lx, ly, lz) && isNode(to)) consumer.accept(to, k, false);
                break;
            }
        }
    }

    /**
     * Whether some open cell beside a voxel (faces {@code a}) is within one step, diagonals
     * included, of some open cell beside the voxel at offset {@code (ox, oy, oz)} (faces
     * {@code b}).
     */
    private static boolean touch(int a, int b, int ox, int oy, int oz) {
        for (int i = 0; i < 6; i++) {
            if ((a & (1 << i)) == 0) continue;
            for (int j = 0; j < 6; j++) {
                if ((b & (1 << j)) == 0) continue;
                if (Math.abs(ox + DX[j] - DX[i]) <= 1 && Math.abs(oy + DY[j] - DY[i]) <= 1
                        && Math.abs(oz + DZ[j] - DZ[i]) <= 1) return true;
            }
        }
        return false;
    }

    /** The cached open-face bits and node bit of a voxel. */
    private int cell(long id) {
        Integer known = cells.get(id);
        if (known != null) return known;
        int x = VoxelPos.x(id), y = VoxelPos.y(id), z = VoxelPos.z(id);
        int bits = 0;
        if (view.isSolid(x, y, z)) {
            for (int f = 0; f < 6; f++) {
                if (view.isOpen(x + DX[f], y + DY[f], z + DZ[f])) bits |= 1 << f;
            }
            if (bits != 0 && Surface.isSurface(view, x, y, z) && deep(x, y, z, bits)
                    && (ceilings || normal(x, y, z).y() >= CEILING_NORMAL)) bits |= NODE;
        }
        cells.put(id, bits);
        return bits;
    }

    /** Whether behind one of the open faces the ground runs at least minGroundWidth deep. */
    private boolean deep(int x, int y, int z, int air) {
        for (int f = 0; f < 6; f++) {
            if ((air & (1 << f)) == 0) continue;
            int run = 1;
            while (run < minGroundWidth && view.isSolid(x - run * DX[f], y - run * DY[f], z - run * DZ[f])) run++;
            if (run >= minGroundWidth) return true;
        }
        return false;
    }
}
