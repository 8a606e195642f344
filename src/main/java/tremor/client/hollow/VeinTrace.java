package tremor.client.hollow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tremor.core.path.PathMap;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WebTexels;

/**
 * Traces veins from a start cell down each heart's path map, links the floor cells they cross, branches
 * cache paths onto that trunk, and lays out the texels each vein cell draws on its surrounding faces.
 */
final class VeinTrace {
    /** Horizontal offsets per side. */
    static final int[] DX = {1, 0, -1, 0};
    static final int[] DZ = {0, 1, 0, -1};
    /** Face direction per side, used for the face looking back from the neighbour on that side. */
    private static final int[] FACE = {5, 3, 4, 2};
    private static final int UP = 1;

    /** A floor cell crossed by at least one vein. */
    static final class Cell {
        final int x, y, z;
        final int[] width = new int[4];  // drawn width per side; 0 where nothing leaves that side
        /** Height step to the linked neighbour on each side. */
        final int[] dy = new int[4];
        /** Per side, a bit mask of the hearts whose paths leave through it. */
        int[] hearts = new int[4];
        /** This cell's path map value per heart (NaN = not reached). */
        double[] s;
        double[][] edge;   // per side then heart: the value at the shared edge (NaN = not linked)
        /** Side masks: sides ending in a stub, and sides carrying branch paths. */
        int stubs, twigs;
        List<int[]> nodes;
        /** Set on the open cell directly above a heart node; its floor is left unpainted. */
        boolean overHeart;
        double born = Double.NaN;
        double gone = Double.NaN;
        Drawing drawing;
        Cell(int x, int y, int z, int heartCount) {
            this.x = x; this.y = y; this.z = z;
            s = nan(heartCount);
            edge = new double[4][];
            for (int d = 0; d < 4; d++) edge[d] = nan(heartCount);
        }
        /** Whether both cells would draw the same shape. */
        boolean sameShape(Cell o) {
            return Arrays.equals(width, o.width)
                && Arrays.equals(dy, o.dy)
                && stubs == o.stubs
                && twigs == o.twigs
                && overHeart == o.overHeart;
        }
        /** Shares the other cell's heart readings. */
        void take(Cell o) { s = o.s; edge = o.edge; hearts = o.hearts; nodes = o.nodes; }
    }

    /** The texels a cell draws, with the faces they lie on ({@code faces} holds x, y, z, dir per face). */
    static final class Drawing {
        final int[] faces;
        final int[] face, u, v, side;
        final float[] along;
        final float[] n;
        final float[] lag;
        final int[] strand;
        /** Number of texels in the arrays. */
        final int count;
        Drawing(int[] faces, int count, int[] face, int[] u, int[] v, int[] side,
            float[] along, float[] n, float[] lag, int[] strand) {
            this.faces = faces; this.count = count;
            this.face = face; this.u = u; this.v = v; this.side = side;
            this.along = along; this.n = n; this.lag = lag; this.strand = strand;
        }
    }

    private VeinTrace() {}

    static final double NEAR = 10.0;
    static final double MIDDLE = 25.0;

    /** Packs a block position: x and z in 26 bits each, y in the low 12 bits. */
    static long key(int x, int y, int z) {
        // Each field is masked to its width, so negative x and z keep their two's-complement low
        // bits, and y values 4096 apart share a key. Example: key(1, 2, 3) = (1 << 38) | (3 << 12)
        // | 2 = 274877919234.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    private static double[] nan(int heartCount) {
        double[] a = new double[heartCount];
        Arrays.fill(a, Double.NaN);
        return a;
    }

    /**
     * Follows each heart's path map down from (nx, ny, nz) and links the floor cells on the way, marks the
     * cell above each heart node, then joins every cache to the nearest heart's trunk with branch paths.
     */
    static Map<Long, Cell> trace(PathMap.Cells field, List<PathMap> perHeart, List<int[]> nodes,
            int nx, int ny, int nz, List<int[]> nave) {
        Map<Long, Cell> cells = new HashMap<>();
        int n = perHeart.size();
        for (int heart = 0; heart < n; heart++) {
            PathMap gradient = perHeart.get(heart);
            List<int[]> halls = descend(field, gradient, nx, ny, nz, null);
            if (halls.isEmpty()) continue;
            for (int i = 0; i < halls.size(); i++) {
                int[] h = halls.get(i);
                Cell cell = cell(cells, h, n);
                cell.s[heart] = gradient.at(h[0] + 0.5, h[1] + 0.5, h[2] + 0.5);
                if (i > 0) link(cells, halls.get(i - 1), h, heart, false);
            }
            int[] last = halls.get(halls.size() - 1);
            int[] node = nodes.get(heart);
            int side = side(last, node);
            if (side >= 0) {
                Cell drop = cells.get(key(last[0], last[1], last[2]));
                drop.stubs |= 1 << side;
                drop.hearts[side] |= 1 << heart;
                // An edge value of zero is below NEAR, so a stub into a heart node always gets the
                // widest width.
                drop.edge[side][heart] = 0;
            }
            // the open cell right above the heart node
            int[] top = { node[0], node[1] + 1, node[2] };
            if (field.open(top[0], top[1], top[2])) {
                boolean standsOnRoof = last[0] == top[0] && last[1] == top[1] && last[2] == top[2];
                if (standsOnRoof || side(last, top) >= 0) {
                    Cell roof = cell(cells, top, n);
                    // A roof reached from beside reads 0.5, so the linking edge value is the mean
                    // of the last cell's reading and 0.5.
                    if (!standsOnRoof) { roof.s[heart] = 0.5; link(cells, last, top, heart, false); }
                    // every closed side of that cell gets a stub for this heart
                    roof.overHeart = true;
                    for (int dir = 0; dir < 4; dir++) {
                        if (!field.open(top[0] + DX[dir], top[1], top[2] + DZ[dir])) {
                            roof.stubs |= 1 << dir;
                            roof.hearts[dir] |= 1 << heart;
                            roof.edge[dir][heart] = 0;
                        }
                    }
                }
            }
        }
        // branches: each cache walks down its nearest heart's map until it meets the trunk
        Set<Long> trunks = new HashSet<>(cells.keySet());
        // trunks is a copy of the heart-path keys taken before any branch is added, so a branch
        // ends only on a heart trunk, never on an earlier branch.
        if (!trunks.isEmpty()) {
          for (int[] seep : nave) {
            int near = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                // NaN readings never win, so a cache no heart reached keeps near at -1 and is
                // skipped.
                double d = perHeart.get(i).at(seep[0] + 0.5, seep[1] + 0.5, seep[2] + 0.5);
                if (d < best) { best = d; near = i; }
            }
            if (near < 0) continue;
            // start from the lowest open neighbour of the cache
            int[] start = seep;
            // If no horizontal neighbour is open, the walk starts at the cache cell itself.
            double startD = Double.MAX_VALUE;
            for (int dir = 0; dir < 4; dir++) {
                int ox = seep[0] + DX[dir], oz = seep[2] + DZ[dir];
                double d = perHeart.get(near).at(ox + 0.5, seep[1] + 0.5, oz + 0.5);
                if (field.open(ox, seep[1], oz) && d < startD) {
                    startD = d;
                    start = new int[] { ox, seep[1], oz };
                }
            }
            List<int[]> halls = descend(field, perHeart.get(near), start[0], start[1], start[2], trunks);
            if (halls.isEmpty() || !trunks.contains(key(halls.get(halls.size() - 1)))) {
                // the walk never reached the trunk: no branch
                continue;
            }
            for (int i = 0; i < halls.size(); i++) {
                cell(cells, halls.get(i), n);
                if (i > 0) link(cells, halls.get(i - 1), halls.get(i), -1, true);
            }
            // a stub toward the cache at the branch's first cell, unless that cell is part of the trunk
            int[] mouth = halls.get(0);
            int from = side(mouth, seep);
            Cell cell = cells.get(key(mouth));
            if (from >= 0 && !trunks.contains(key(mouth))) {
                cell.stubs |= 1 << from;
                cell.twigs |= 1 << from;
            }
          }
        }
        for (Cell cell : cells.values()) {
            cell.nodes = nodes;
            for (int side = 0; side < 4; side++) {
                int drinks = cell.hearts[side];
                if (drinks != 0) {
                    // A NaN edge value makes stand NaN; no threshold test then holds, giving width
                    // 1. Example: 12 shared by two hearts gives 2 + 1 = 3, and a single heart at
                    // 30 gives 1.
                    double stand = Double.MAX_VALUE;
                    for (int heart = 0; heart < n; heart++)
                        if (((drinks >> heart) & 1) != 0) stand = Math.min(stand, cell.edge[side][heart]);
                    // wider near a heart, and one wider where several hearts share the side
                    cell.width[side] = (stand < NEAR ? 3 : stand < MIDDLE ? 2 : 1)
                        + (Integer.bitCount(drinks) > 1 ? 1 : 0);
                    // a heart path on this side takes precedence over a branch
                    cell.twigs &= ~(1 << side);
                } else if (((cell.twigs >> side) & 1) != 0) cell.width[side] = 1;
            }
        }
        return cells;
    }

    private static long key(int[] h) {
        return key(h[0], h[1], h[2]);
    }

    private static Cell cell(Map<Long, Cell> cells, int[] h, int n) {
        return cells.computeIfAbsent(key(h), k -> new Cell(h[0], h[1], h[2], n));
    }

    /** The side of {@code hall} that {@code heart} lies on, allowing a height difference of one; -1 if not adjacent. */
    private static int side(int[] hall, int[] heart) {
        if (heart[1] < hall[1] - 1 || heart[1] > hall[1] + 1) return -1;
        for (int dir = 0; dir < 4; dir++)
            if (hall[0] + DX[dir] == heart[0] && hall[2] + DZ[dir] == heart[2]) return dir;
        return -1;
    }

    private static void link(Map<Long, Cell> cells, int[] from, int[] to, int idx, boolean twig) {
        // from is moved to to's height first, so the side is found however large the height step.
        // dy then records that step on both cells, negated on the far one.
        int side = side(new int[] {from[0], to[1], from[2]}, new int[] {to[0], to[1], to[2]});
        if (side < 0) return;   // not horizontally adjacent
        Cell a = cells.get(key(from)), b = cells.get(key(to));
        // Sides are ordered +x, +z, -x, -z, so adding two gives the opposite side.
        int back = (side + 2) % 4;
        a.dy[side] = to[1] - from[1];
        b.dy[back] = from[1] - to[1];
        if (twig) {
            a.twigs |= 1 << side;  b.twigs |= 1 << back;
            return;
        }
        a.hearts[side] |= 1 << idx;  b.hearts[back] |= 1 << idx;
        double s = (a.s[idx] + b.s[idx]) / 2;  // edge value: mean of both cells' readings
        a.edge[side][idx] = s;  b.edge[back][idx] = s;
    }

    /**
     * Steepest descent on {@code map} from (x, y, z), returning the floor cells passed, one per column step.
     * Stops when no neighbour is lower, when the map reaches zero, or, if {@code stop} is given, at the first
     * floor cell whose key is in it.
     */
    static List<int[]> descend(PathMap.Cells field, PathMap map, int x, int y, int z, Set<Long> stop) {
        List<int[]> out = new ArrayList<>();
        double current = map.at(x + 0.5, y + 0.5, z + 0.5);
        // An unreached start gives an empty list, which trace treats as no path from that heart.
        if (Double.isNaN(current)) return out;
        int[] last = null;  // previous floor cell; vertical moves in the same column add nothing
        // Caps the walk at 4096 moves.
        for (int steps = 0; steps < 4096; steps++) {
            if (field.open(x, y, z)) {
                int[] floor = WebTexels.floor(field, x, y, z);
                // Only the column is compared, so climbing or dropping in place adds no second
                // cell.
                boolean dup = last != null && floor[0] == last[0] && floor[2] == last[2];
                if (!dup) {
                    // The matching cell is added before the walk stops, so a stopped walk always
                    // ends on a stop key. trace uses this to tell a branch that met the trunk from
                    // one that ran out.
                    out.add(floor);
                    last = floor;
                    if (stop != null && stop.contains(key(floor))) break;
                }
            }
            int bx = 0, by = 0, bz = 0;
            double best = current;
            for (int dir = 0; dir < 6; dir++) {
                int ox = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int oy = y + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                int oz = z + (dir == 4 ? 1 : dir == 5 ? -1 : 0);
                double d = map.at(ox + 0.5, oy + 0.5, oz + 0.5);
                // A NaN reading never compares lower, so unreached cells are never entered. A zero
                // cell is taken even when closed, so the walk can end on a closed heart node.
                if (d < best && (d == 0 || field.open(ox, oy, oz))) { best = d; bx = ox; by = oy; bz = oz; }
            }
            // A best still equal to current means no neighbour was strictly lower. Reaching zero
            // ends the walk without moving onto the zero cell, so the heart node itself is never
            // in the result.
            if (best >= current || best == 0) break;
            x = bx; y = by; z = bz;
            current = best;
        }
        return out;
    }

    static double hash(int x, int y, int z, int salt) { return PulseShade.hash(x, y, z, salt); }

    /** Offset of a side's strand on its edge, hashed from the edge so both cells sharing it agree. */
    private static int offset(int x, int z, int side) {
        int cx = side == 2 ? x - 1 : x;
        int cz = side == 3 ? z - 1 : z;
        // Sides 2 and 3 use the west or north neighbour's coordinates, and side % 2 separates
        // x-edges from z-edges. So a cell's side 2 and its west neighbour's side 0 hash the same
        // inputs. For hash values in [0, 1) the result lies in -4..4.
        return (int) Math.floor(hash(cx, side % 2, cz, 21) * 9) - 4;
    }

    /** Strand count for an edge value: more strands closer to the heart. */
    static int strands(double drinking) {
        // Example: 10 gives 4 strands, 3.9 gives 6, and 35 or more, or NaN, gives 1.
        return drinking < 4 ? 6 : drinking < 8 ? 5 : drinking < 14 ? 4 : drinking < 22 ? 3 : drinking < 35 ? 2 : 1;
    }

    /** Growable texel and face lists for one drawing. */
    private static final class Texels {
        int count;
        int[] face = new int[256], u = new int[256], v = new int[256], side = new int[256], strand = new int[256];
        float[] along = new float[256], n = new float[256], lag = new float[256];
        int[] faces = new int[64];
        int nf;
        final Map<Long, Integer> faceIndex = new HashMap<>();
        final Set<Long> taken = new HashSet<>();  // one texel per face position

        int face(int x, int y, int z, int dir) {
            // Multiplying by 8 leaves the low three bits for dir, so each block face gets one
            // index.
            return faceIndex.computeIfAbsent(key(x, y, z) * 8 + dir, k -> {
                // Each face takes four ints, so the array doubles before the next four would
                // overflow it.
                if ((nf + 1) * 4 > faces.length) faces = Arrays.copyOf(faces, faces.length * 2);
                faces[nf * 4] = x; faces[nf * 4 + 1] = y; faces[nf * 4 + 2] = z; faces[nf * 4 + 3] = dir;
                return nf++;
            });
        }

        void add(int face, int u, int v, int side, float along, float n, float lag, int strand) {
            // Texels outside the 16 by 16 face are dropped.
            if (u < 0 || u > 15 || v < 0 || v > 15) return;
            // u and v take four bits each under the face index. Example: face 2, u 3, v 5 gives
            // 512 + 80 + 3 = 595. The first texel placed at a position keeps it.
            if (!taken.add(((long) face << 8) | (v << 4) | u)) return;
            if (count == this.face.length) {
                int grown = count * 2;
                this.face = Arrays.copyOf(this.face, grown);
                this.u = Arrays.copyOf(this.u, grown); this.v = Arrays.copyOf(this.v, grown);
                this.side = Arrays.copyOf(this.side, grown); this.strand = Arrays.copyOf(this.strand, grown);
                this.along = Arrays.copyOf(this.along, grown); this.n = Arrays.copyOf(this.n, grown);
                this.lag = Arrays.copyOf(this.lag, grown);
            }
            this.face[count] = face; this.u[count] = u; this.v[count] = v;
            this.side[count] = side; this.strand[count] = strand;
            this.along[count] = along; this.n[count] = n; this.lag[count] = lag;
            count++;
        }
    }

    /**
     * Lays out the texels of a cell: for each used side, strands run from the side's edge toward the cell
     * centre along the perimeter formed by the floor, the closed walls beside the run and the ceiling; steps
     * up to a neighbour get a vertical strand on the neighbour's face.
     */
    static Drawing draw(Cell cell, PathMap.Cells field) {
        Texels out = new Texels();
        // Registered first, so the floor face is always index 0.
        out.face(cell.x, cell.y - 1, cell.z, UP);
        // open height above the floor, capped at 4
        int headroom = 1;
        while (headroom < 4 && field.open(cell.x, cell.y + headroom, cell.z)) headroom++;
        for (int side = 0; side < 4; side++) {
            if (cell.width[side] == 0) continue;
            boolean twig = ((cell.twigs >> side) & 1) != 0;
            double drinking = Double.MAX_VALUE;
            for (int h2 = 0; h2 < cell.edge[side].length; h2++)
                if (((cell.hearts[side] >> h2) & 1) != 0) drinking = Math.min(drinking, cell.edge[side][h2]);
            int strands = twig ? 1 : strands(drinking) + (Integer.bitCount(cell.hearts[side]) > 1 ? 1 : 0);
            int width = !twig && drinking < NEAR ? 2 : 1;  // strands are doubled near a heart
            boolean facesX = DX[side] != 0;
            int hx = facesX ? 0 : 1;
            int hz = facesX ? 1 : 0;
            // the perimeter runs over the floor, then the closed walls on either side and the closed ceiling
            boolean reaches = !twig && !field.open(cell.x + hx, cell.y, cell.z + hz);
            boolean atStart = !twig && !field.open(cell.x - hx, cell.y, cell.z - hz);
            // A headroom below 4 means the scan stopped on a closed block, which then serves as
            // the ceiling.
            boolean roof = !twig && headroom < 4 && !field.open(cell.x, cell.y + headroom, cell.z);
            int wall = 16 * headroom;
            // Positions 0..15 are the floor, then the +side wall bottom to top, the ceiling, and
            // the -side wall top to bottom, forming one loop. Example: headroom 2 with both walls
            // and the ceiling closed gives 16 + 32 + 16 + 32 = 96.
            int perimeter = 16 + (reaches ? wall : 0) + (roof ? 16 : 0) + (atStart ? wall : 0);
            // texel column at the side's edge, and the direction toward the cell centre
            int edge = DX[side] > 0 ? cell.x * 16 + 15 : DX[side] < 0 ? cell.x * 16
                : DZ[side] > 0 ? cell.z * 16 + 15 : cell.z * 16;
            int step = DX[side] + DZ[side] > 0 ? -1 : 1;
            int axis = facesX ? cell.z * 16 : cell.x * 16;
            int vx = side == 2 ? cell.x - 1 : cell.x;
            int vz = side == 3 ? cell.z - 1 : cell.z;
            for (int strand = 0; strand < strands; strand++) {
                double startU, startV;
                // Strand 0 and branch strands use the edge-hashed offset, so neighbouring cells
                // meet there. The other strands spread with jitter.
                if (!twig && strand != 0) {
                    if (perimeter == 16) {
                        // With only a floor, strands spread evenly across its 16 texels.
                        startU = 16.0 * ((strand + 0.5) + (hash(vx, strand, vz, 31 + side % 2) - 0.5) * 0.8) / strands;
                        startV = 16.0 * ((strand + 0.5) + (hash(cell.x, cell.y * 8 + strand, cell.z, 37) - 0.5) * 0.9) / strands;
                    } else {
                        // This spreads strands 1 and up over the positions past the floor.
                        // Reaching here needs at least 2 strands, so strands - 1 is never zero.
                        startU = 8.0 + (perimeter - 16) * ((strand - 0.5) + (hash(vx, strand, vz, 31 + side % 2) - 0.5) * 0.8) / (strands - 1) + 8.0;
                        startV = 8.0 + (perimeter - 16) * ((strand - 0.5) + (hash(cell.x, cell.y * 8 + strand, cell.z, 37) - 0.5) * 0.9) / (strands - 1) + 8.0;
                    }
                } else {
                    // startU is where the strand crosses the side's edge and uses the shared edge
                    // hash. startV is where it ends near the centre and uses the cell's own hash.
                    startU = 8 + offset(cell.x, cell.z, side) + 0.5;
                    startV = 8 + (int) Math.floor(hash(cell.x, cell.y, cell.z, 23) * 7) - 3 + 0.5;
                }
                // shortest way around the perimeter
                double dq = startV - startU;
                // Takes the shorter way round. Example: perimeter 96, startU 10.5, startV 90.5
                // gives dq 80, above 48, so dq becomes -16 and wraps backward.
                if (dq > perimeter / 2.0) {
                    dq -= (double) perimeter;
                } else if (dq < -perimeter / 2.0) {
                    dq += (double) perimeter;
                }
                // At least 8 steps, so a covers all 8 columns. There are more steps when the
                // strand crosses more positions, so q moves at most one texel per step.
                int steps = (int) Math.max(8.0, Math.ceil(Math.abs(dq)));
                float lag = (float) ((hash(strand, side, cell.x * 31 + cell.z, 41) - 0.5) * 1.5);
                for (int i = 0; i <= steps; i++) {
                    double a = 8.0 * i / steps;
                    double q = startU + dq * i / steps;
                    // t moves from the edge column toward the centre and stops after 8 columns,
                    // half the cell.
                    int t = edge + step * (int) Math.min(8L, Math.round(a));
                    double r = hash(t, (int) Math.floor(q), strand, 11);
                    // No jitter on the first two or last two steps, keeping the ends on startU and
                    // startV.
                    int jitter = i > 1 && i < steps - 1 ? (r < 0.2 ? -1 : r > 0.8 ? 1 : 0) : 0;
                    int extra = hash(t, (int) Math.floor(q), strand, 13) < 0.1 ? 1 : 0;
                    for (int o = 0; o < width + extra; o++) {
                        // floorMod wraps the negative positions that a backward dq produces.
                        int qq = Math.floorMod((int) Math.floor(q) + jitter + o, perimeter);
                        place(out, field, cell, side, strand, facesX, hx, hz, reaches, roof, atStart, headroom, axis, t, qq,
                            (float) (a / 8.0), (float) hash(t, qq, strand, 1), lag);
                    }
                }
                // a step up to the neighbour without a stub: a vertical strand on the neighbour's face
                int qe = Math.floorMod((int) Math.floor(startU), perimeter);
                // Only when the strand leaves the edge on the floor (qe < 16), the neighbour is
                // higher, and no stub ends that side.
                if (cell.dy[side] > 0 && ((cell.stubs >> side) & 1) == 0 && qe < 16) {
                    int across = axis + qe;
                    // One neighbour block per unit of rise, from this cell's floor level upward.
                    for (int j = 0; j < cell.dy[side]; j++) {
                        int bx = cell.x + DX[side];
                        int by = cell.y + j;
                        int bz = cell.z + DZ[side];
                        // FACE of the opposite side gives the neighbour's face that looks back
                        // toward this cell.
                        int f = FACE[(side + 2) % 4];
                        int fi = out.face(bx, by, bz, f);
                        for (int row = 0; row < 16; row++) {
                            double r = hash(across, by * 16 + row, side, 17);
                            int jitter = row > 0 && row < 15 ? (r < 0.15 ? -1 : r > 0.85 ? 1 : 0) : 0;
                            for (int o = 0; o < width; o++) {
                                int ta = across + jitter + o;
                                double wx = facesX ? bx + (DX[side] > 0 ? 0 : 1) : (ta + 0.5) / 16.0;
                                double wz = facesX ? (ta + 0.5) / 16.0 : bz + (DZ[side] > 0 ? 0 : 1);
                                double wy = by + (row + 0.5) / 16.0;
                                out.add(fi,
                                    grid(SwallowBlots.AXIS_U[f], SwallowBlots.ORIGIN[f], bx, by, bz, wx, wy, wz),
                                    grid(SwallowBlots.AXIS_V[f], SwallowBlots.ORIGIN[f], bx, by, bz, wx, wy, wz),
                                    side, 0.0F, (float) hash(ta, by * 16 + row, side, 1), lag, strand);
                            }
                        }
                    }
                }
            }
        }
        // Only faces is trimmed. The texel arrays keep their spare capacity, so count gives their
        // valid length.
        return new Drawing(Arrays.copyOf(out.faces, 4 * out.nf), out.count,
            out.face, out.u, out.v, out.side, out.along, out.n, out.lag, out.strand);
    }

    /** Maps perimeter position {@code q} at column {@code t} to a face texel and adds it if that face is solid. */
    private static void place(Texels out, PathMap.Cells field, Cell c, int side, int strand,
        boolean facesX, int hx, int hz, boolean reaches, boolean roof, boolean atStart,
        int headroom, int start, int t, int q, float along, float n, float lag) {
        int wall = 16 * headroom;
        int bx, by, bz; int dir; double wa, wy;
        // Floor texels are skipped above a heart node. Ceiling positions run reversed (15 - k) and
        // the -side wall runs top down (kb), so the loop stays continuous. Positions past that
        // wall are dropped.
        if (q < 16) { if (c.overHeart) return; bx = c.x; by = c.y - 1; bz = c.z; dir = UP; wa = (start + q + 0.5) / 16; wy = c.y; }
        else if (reaches && q - 16 < wall) { int k = q - 16; bx = c.x + hx; by = c.y + k / 16; bz = c.z + hz; dir = facesX ? 2 : 4; wa = facesX ? c.z + 1 : c.x + 1; wy = c.y + (k + 0.5) / 16; }
        else { int k = q - 16 - (reaches ? wall : 0); if (roof && k < 16) { bx = c.x; by = c.y + headroom; bz = c.z; dir = 0; wa = (start + 15 - k + 0.5) / 16; wy = c.y + headroom; }
            else { k -= roof ? 16 : 0; if (!atStart || k < 0 || k >= wall) return; int kb = wall - 1 - k; bx = c.x - hx; by = c.y + kb / 16; bz = c.z - hz; dir = facesX ? 3 : 5; wa = facesX ? c.z : c.x; wy = c.y + (kb + 0.5) / 16; } }
        // An open block has no face to carry the texel.
        if (field.open(bx, by, bz)) return;
        double wt = (t + 0.5) / 16.0;
        double wx = facesX ? wt : wa;
        double wz = facesX ? wa : wt;
        out.add(out.face(bx, by, bz, dir),
            grid(SwallowBlots.AXIS_U[dir], SwallowBlots.ORIGIN[dir], bx, by, bz, wx, wy, wz),
            grid(SwallowBlots.AXIS_V[dir], SwallowBlots.ORIGIN[dir], bx, by, bz, wx, wy, wz),
            side, along, n, lag, strand);
    }

    /** Texel coordinate of a world point along one face axis of block (x, y, z). */
    private static int grid(int[] axis, int[] origin, int x, int y, int z, double wx, double wy, double wz) {
        double du = axis[0] * (wx - x - origin[0]) + axis[1] * (wy - y - origin[1]) + axis[2] * (wz - z - origin[2]);
        // floor rather than truncation, so points just below the origin map to -1 and add then
        // drops them.
        return (int) Math.floor(16 * du);
    }
}
