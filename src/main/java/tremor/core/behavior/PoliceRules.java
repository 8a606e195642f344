package tremor.core.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import tremor.core.VoxelView;

/**
 * The tendril's search as dust: motes scattered onto known block faces, crawling those faces over
 * edges and corners, and telling when one meets a player.
 */
public final class PoliceRules {
    private PoliceRules() {
    }

    // ---- the dust's cadence -----------------------------------------------------------------

    public static final int INTERVAL_TICKS = 15;
    /** Nearest and farthest distance of a comb point from its centre ({@link #combPoint}). */
    static final double COMB_MIN = 6.0;
    static final double COMB_MAX = 12.0;
    public static final int MAX_OUT = 3;
    /** Golden angle. Each successive comb point turns by this, so every prefix of the points
     *  spreads evenly around the centre. */
    static final double TURN = Math.PI * (3 - Math.sqrt(5));
    /** Plus-or-minus this much random turn on top of {@link #TURN}. */
    static final double TURN_JITTER = Math.toRadians(20);
    /** Crawling speed on every surface, blocks/s, before the mote's pace. */
    public static final double CRAWL_SPEED = 1.0;
    /** Bounds of a mote's pace multiplier, and how fast it randomly drifts per second. */
    static final double PACE_MIN = 0.6;
    static final double PACE_MAX = 1.4;
    static final double PACE_DRIFT = 0.5;
    /** How fast a mote's turn rate randomly drifts per second, and the bound on that rate. */
    static final double TURN_DRIFT = 2.5;
    static final double MAX_TURN = 1.6;
    public static final double CRAWL_AREA = 6.0;
    /** Most horizontal distance from the mote at which a player's feet count as over it. */
    static final double UNDER_FEET = 0.5;
    /** Most height of the feet above the top of the mote's floor block. */
    static final double FEET_OVER = 0.6;
    /** Player AABB-to-mote contact margin on each axis. */
    static final double TOUCH = 0.25;
    // ---- faces: wall, ceiling, floor --------------------------------------------------------

    public static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;
    /** Outward normal of each face, indexed by the face numbers above. */
    public static final int[][] NORMAL = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** The plane the mote crawls on per face: a floor or ceiling in X-Z, a north/south wall in X-Y,
     *  a west/east wall in Z-Y. */
    public static final int[] AXIS_A = {0, 0, 0, 0, 2, 2};
    public static final int[] AXIS_B = {2, 2, 1, 1, 1, 1};
    /** Rows below and above the point that the surface search looks through for wall faces. */
    static final int WALL_BELOW = 2;
    static final int WALL_ABOVE = 4;
    /** Odds, against one, that a floor is chosen over a roof when both are found. */
    static final int FLOOR_ODDS = 3;

    /** Up to {@code count} surface points within {@code radius} of the anchor, each at least
     *  {@code spacing} from the others, drawn in at most {@code tries} attempts. */
    public static List<int[]> scatter(VoxelView world, double ax, double ay, double az,
                                      double radius, int count, double spacing, RandomGenerator rng, int tries) {
        var chosen = new ArrayList<int[]>();
        scatter(world, ax, ay, az, radius, count, spacing, rng, tries, chosen);
        return chosen;
    }

    /** {@link #scatter} adding to {@code chosen}, which may already hold points to keep apart from. */
    public static void scatter(VoxelView world, double ax, double ay, double az, double radius, int count,
                               double spacing, RandomGenerator rng, int tries, List<int[]> chosen) {
        int y = (int) Math.floor(ay);
        // The column search reaches half the radius, rounded up, but never fewer than two rows;
        // radius 10 gives 5 rows each way.
        int search = Math.max(2, (int) Math.ceil(radius / 2));
        // Stops at the try limit even if fewer than count points were found, and makes no attempt
        // when chosen already holds count.
        for (int attempt = 0; attempt < tries && chosen.size() < count; attempt++) {
            // Uniform over the disc.
            double angle = rng.nextDouble() * Math.PI * 2;
            // The square root keeps draws uniform by area; a plain random distance would crowd
            // points toward the anchor.
            double distance = radius * Math.sqrt(rng.nextDouble());
            int x = (int) Math.floor(ax + Math.cos(angle) * distance);
            int z = (int) Math.floor(az + Math.sin(angle) * distance);
            int[] hit = surface(world, x, y, z, search, rng);
            if (hit == null) continue;
            boolean apart = true;
            for (int[] other : chosen) {
                double dx = other[0] - hit[0], dy = other[1] - hit[1], dz = other[2] - hit[2];
                // Compared squared to avoid a root; a hit is checked against every point in
                // chosen, so a repeat of an existing point is dropped unless spacing is zero.
                apart &= dx * dx + dy * dy + dz * dz >= spacing * spacing;
            }
            if (apart) chosen.add(hit);
        }
    }

    /**
     * A surface point near {@code (x, y, z)} as {@code {x, y, z, face}}, or {@code null}. From open
     * space: a floor below (favoured) or a roof above. Inside solid ground: a random exposed wall
     * face in the rows around it, else any exposed face up or down the column.
     */
    static int[] surface(VoxelView world, int x, int y, int z, int search, RandomGenerator rng) {
        if (!world.isKnown(x, y, z)) return null;
        if (world.isOpen(x, y, z)) {
            // MIN_VALUE means nothing met yet; MAX_VALUE means the first non-open block was met
            // but gives no usable face. Either one ends that direction's search.
            int floor = Integer.MIN_VALUE;
            int ceiling = Integer.MIN_VALUE;
            for (int dy = 1; dy <= search && floor == Integer.MIN_VALUE; dy++) {
                // open() is false for unknown blocks, so an unknown block ends the search like a
                // solid one and yields MAX_VALUE.
                if (open(world, x, y - dy, z)) continue;
                floor = (faces(world, x, y - dy, z) >> UP & 1) != 0 ? y - dy : Integer.MAX_VALUE;
            }
            for (int dy = 1; dy <= search && ceiling == Integer.MIN_VALUE; dy++) {
                if (open(world, x, y + dy, z)) continue;
                // A roof needs a solid block with an unlit-by-sky cell under it, so open sky over
                // the point never yields one.
                ceiling = solid(world, x, y + dy, z) && !world.isSkyLit(x, y + dy - 1, z)
                        ? y + dy : Integer.MAX_VALUE;
            }
            boolean floorKnown = floor != Integer.MIN_VALUE && floor != Integer.MAX_VALUE;
            boolean ceilingKnown = ceiling != Integer.MIN_VALUE && ceiling != Integer.MAX_VALUE;
            // With both found, the floor wins 3 times in 4, since nextInt(4) is zero one time in
            // 4.
            if (floorKnown && (!ceilingKnown || rng.nextInt(FLOOR_ODDS + 1) != 0)) return new int[] {x, floor, z, UP};
            return ceilingKnown ? new int[] {x, ceiling, z, DOWN} : null;
        }
        int seen = 0;
        int[] hit = null;
        // Rows y-2 through y+4. Each exposed side face found replaces the hit with chance 1/seen,
        // so every one of them is equally likely in a single pass.
        for (int ty = y - WALL_BELOW; ty <= y + WALL_ABOVE; ty++) {
            int faces = faces(world, x, ty, z) & ~(1 << UP | 1 << DOWN);
            for (int face = 0; face < 6; face++) if ((faces >> face & 1) != 0 && rng.nextInt(++seen) == 0) {
                hit = new int[] {x, ty, z, face};
            }
        }
        if (hit != null) return hit;

        // Row y once, then at each distance the row above before the row below; the break at dy 0
        // keeps row y from being checked twice. Floor and roof faces count here.
        for (int dy = 0; dy <= search; dy++) for (int sign = 1; sign >= -1; sign -= 2) {
            int ty = y + sign * dy;
            int faces = faces(world, x, ty, z);
            if (faces != 0) {
                // skip picks one set bit uniformly; the loop returns at the bit where it reaches
                // zero.
                int skip = rng.nextInt(Integer.bitCount(faces));
                for (int face = 0; face < 6; face++) if ((faces >> face & 1) != 0 && skip-- == 0) {
                    return new int[] {x, ty, z, face};
                }
            }
            if (dy == 0) break;
        }
        return null;
    }

    /** Bit mask of the faces of a known solid block that open onto known open space. */
    static int faces(VoxelView world, int x, int y, int z) {
        // Unknown blocks and unknown neighbours never contribute a face.
        if (!solid(world, x, y, z)) return 0;
        int faces = 0;
        for (int face = 0; face < 6; face++) {
            var n = NORMAL[face];
            // The up face counts only with two open blocks above it.
            if (open(world, x + n[0], y + n[1], z + n[2]) && (face != UP || open(world, x, y + 2, z))) faces |= 1 << face;
        }
        return faces;
    }

    private static boolean solid(VoxelView world, int x, int y, int z) {
        return world.isKnown(x, y, z) && world.isSolid(x, y, z);
    }

    private static boolean open(VoxelView world, int x, int y, int z) {
        return world.isKnown(x, y, z) && world.isOpen(x, y, z);
    }

    // ---- surface geometry -------------------------------------------------------------------

    /** The player's feet are on top of the floor block under this mote and near enough to it. */
    public static boolean underFeet(double cx, int fy, double cz, double px, double py, double pz) {
        // over is the feet height above the block's top; the -0.05 lets feet sit slightly into the
        // block.
        double over = py - (fy + 1);
        return over >= -0.05 && over <= FEET_OVER && Math.hypot(px - cx, pz - cz) <= UNDER_FEET;
    }

    /**
     * Whether a point lies in the box of width by height centred at (ex, ez) from ey upward, grown
     * by TOUCH on every side; width 0.6 allows 0.55 each way in X and Z.
     */
    public static boolean touches(double x, double y, double z,
                                  double ex, double ey, double ez, double width, double height) {
        double foot = width / 2 + TOUCH;
        return Math.abs(x - ex) <= foot && Math.abs(z - ez) <= foot
                && y >= ey - TOUCH && y <= ey + height + TOUCH;
    }

    // ---- the dust: per-tendril motes --------------------------------------------------------

    /**
     * A mote crawling over block faces. Its turn rate and pace drift randomly, it stays within a
     * leash of where it was bound, and it folds its heading over edges and corners onto the next face.
     */
    public static final class Dust {
        private double x, y, z;
        private double heading;
        private double turn;
        private double pace;
        private int bx, by, bz;
        private int face;
        private final double homeX, homeY, homeZ;

        /** A dust that binds to the surface at {@code (bx, by, bz)} on the chosen face. */
        public Dust(int bx, int by, int bz, int face, double heading, double pace) {
            this.bx = bx; this.by = by; this.bz = bz; this.face = face;
            var n = NORMAL[face];
            // Starts at the centre of the chosen face: block centre plus half the normal. The up
            // face of (3, 64, 5) gives (3.5, 65.0, 5.5), which also becomes home.
            this.x = bx + 0.5 + n[0] * 0.5;
            this.y = by + 0.5 + n[1] * 0.5;
            this.z = bz + 0.5 + n[2] * 0.5;
            this.homeX = x;
            this.homeY = y;
            this.homeZ = z;
            this.heading = heading;
            this.pace = Math.max(PACE_MIN, Math.min(PACE_MAX, pace));
        }

        /** A dust on the top face of the floor block at {@code (bx, by, bz)}. */
        public Dust(int bx, int by, int bz, double heading, double pace) {
            this(bx, by, bz, UP, heading, pace);
        }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public int face() { return face; }
        public int bx() { return bx; }
        public int by() { return by; }
        public int bz() { return bz; }
        public double heading() { return heading; }

        /** Straight-line distance from where this mote was bound. */
        public double fromHome() {
            double dx = x - homeX, dy = y - homeY, dz = z - homeZ;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /**
         * One step of crawling. Returns false when the mote was held back instead of moving: turned
         * home at its leash, or turned away from a blocked or unknown edge.
         */
        public boolean step(VoxelView world, double dt, RandomGenerator rng) {
            // The turn rate takes a bounded random walk, and heading is an angle in the face's
            // (AXIS_A, AXIS_B) plane.
            turn += (rng.nextDouble() * 2 - 1) * TURN_DRIFT * dt;
            turn = Math.max(-MAX_TURN, Math.min(MAX_TURN, turn));
            pace = Math.max(PACE_MIN, Math.min(PACE_MAX, pace + (rng.nextDouble() * 2 - 1) * PACE_DRIFT * dt));
            heading += turn * dt;
            double step = CRAWL_SPEED * pace * dt;
            int a = AXIS_A[face], b = AXIS_B[face];
            double[] p = {x, y, z};
            double[] home = {homeX, homeY, homeZ};
            p[a] += Math.cos(heading) * step;
            p[b] += Math.sin(heading) * step;
            // Leash: a step that would take the mote more than six blocks from its bind point
            // turns it back toward home instead.
            double fx = p[0] - home[0], fy = p[1] - home[1], fz = p[2] - home[2];
            if (fx * fx + fy * fy + fz * fz > 36) {
                // The bearing home is taken in the face plane from the unmoved position, then
                // spread up to 60° either way; the mote does not move this step.
                double cx = b == 0 ? x : b == 1 ? y : z;
                double gate = Math.atan2(home[b] - cx, home[a] - (a == 0 ? x : a == 1 ? y : z));
                heading = gate + (rng.nextDouble() * 2 - 1) * Math.PI / 3;
                turn = 0;
                return false;
            }

            int[] block = {bx, by, bz};
            // How far the new point lies outside the block's unit cell on each in-plane axis; zero
            // while still inside.
            double oa = past(p[a], block[a]), ob = past(p[b], block[b]);
            if (oa == 0 && ob == 0) {
                x = p[0]; y = p[1]; z = p[2];
                return true;
            }
            // Only one edge is crossed per step: the axis overshot more. The point is pinned on
            // that edge and the other axis is clamped into the cell.
            int axis = Math.abs(oa) >= Math.abs(ob) ? a : b;
            int slide = axis == a ? b : a;
            int[] edge = new int[3]; // unit step across the crossed edge
            edge[axis] = (axis == a ? oa : ob) > 0 ? 1 : -1;
            p[axis] = block[axis] + (edge[axis] > 0 ? 1 : 0);
            p[slide] = Math.max(block[slide], Math.min(block[slide] + 1, p[slide]));
            var n = NORMAL[face];
            int ex = bx + edge[0], ey = by + edge[1], ez = bz + edge[2]; // block beyond the edge
            int fold;
            int neighbor;
            // Order matters: a solid block in front of the face makes an inner corner even when
            // the next block is solid too. Flat needs the next block solid with its same face
            // open. Otherwise both cells must be known and open.
            if (solid(world, ex + n[0], ey + n[1], ez + n[2])) {
                // Inner corner: climb onto the block rising in front.
                neighbor = direction(-edge[0], -edge[1], -edge[2]);
                // The new face is the block in front's face that looks back across the edge.
                bx = ex + n[0]; by = ey + n[1]; bz = ez + n[2];
                fold = 1;
            } else if (solid(world, ex, ey, ez) && open(world, ex + n[0], ey + n[1], ez + n[2])) {
                // Flat: carry on over the same face of the next block.
                bx = ex; by = ey; bz = ez;
                neighbor = face;
                fold = 0;
            } else {
                if (!open(world, ex, ey, ez) || !open(world, ex + n[0], ey + n[1], ez + n[2])) {
                    // unknown or blocked: hold and choose another way
                    heading += Math.PI / 2 + rng.nextDouble() * Math.PI;
                    turn = 0;
                    return false;
                }
                // Outer corner: wrap round onto the side of the same block.
                neighbor = direction(edge[0], edge[1], edge[2]);
                fold = -1;
            }
            if (neighbor != face) {
                // Fold the heading onto the new face: its part across the edge turns along the old normal.
                double[] way = new double[3];
                way[a] = Math.cos(heading);
                way[b] = Math.sin(heading);
                double off = way[axis] * edge[axis];
                way[axis] -= off * edge[axis];
                for (int i = 0; i < 3; i++) way[i] += fold * off * n[i];
                face = neighbor;
                heading = Math.atan2(way[AXIS_B[face]], way[AXIS_A[face]]);
            }
            x = p[0]; y = p[1]; z = p[2];
            return true;
        }

        private static double past(double v, int cell) {
            // Distance outside [cell, cell+1]; with cell 4, 5.3 gives 0.3, 3.8 gives -0.2, and 4.5
            // gives 0.
            return v > cell + 1 ? v - cell - 1 : v < cell ? v - cell : 0;
        }

        private static int direction(int x, int y, int z) {
            for (int face = 0; face < 6; face++) {
                if (NORMAL[face][0] == x && NORMAL[face][1] == y && NORMAL[face][2] == z) return face;
            }
            // Reached only for a vector that is not one of the six unit normals.
            throw new IllegalArgumentException(x + " " + y + " " + z);
        }
    }

    /**
     * Comb point {@code rank} around {@code (cx, cz)} as an XZ point: successive ranks turn by
     * {@link #TURN} from {@code base}, jittered by {@code wobble}, at a distance from
     * {@link #COMB_MIN} to {@link #COMB_MAX} set by {@code reach}.
     */
    public static double[] combPoint(double cx, double cz, int rank, double base, double wobble, double reach) {
        // wobble from 0 to 1 maps to -20° to +20°. reach is clamped to 0..1, so 0.5 gives a
        // distance of 9.0.
        double turn = base + rank * TURN + (wobble * 2 - 1) * TURN_JITTER;
        double distance = COMB_MIN
                + (COMB_MAX - COMB_MIN) * Math.max(0, Math.min(1, reach));
        return new double[] {cx + Math.cos(turn) * distance, cz + Math.sin(turn) * distance};
    }
}
