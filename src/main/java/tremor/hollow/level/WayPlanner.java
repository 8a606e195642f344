package tremor.hollow.level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Walking through a {@link VoxelGrid}, and planning the level's ways. A walker stands in a cell with
 * its head in the cell above; a step goes into one of the four side columns, level, one up or one
 * down, and where it meets an open column it drops down it (see {@link Scree#fall}).
 *
 * <p>A way is planned from the start to a goal as the cheapest walk through the grid, digging where
 * it must: every rock cell it opens costs, a turn costs, a floor it has to lay costs, and a seeded
 * noise makes some stretches dearer than others, so the ways wind but keep straight runs.
 */
public final class WayPlanner {

    /** Neighbours in order +x, +z, -x, -z. */
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DZ = {0, 1, 0, -1};

    /** What each opened rock cell adds to a step. */
    static final double DIG = 2.0;
    /** What a step adds when it has to lay a floor. */
    static final double FLOOR = 3.0;
    /** What a step up or down adds. */
    static final double CLIMB = 3.0;
    /** What a change of heading adds. */
    static final double TURN = 3.0;
    /** The most the noise adds to a step. */
    static final double WANDER = 3.0;
    /** What a step on another way's cells adds, so the ways keep apart. */
    static final double SHARE = 4.0;
    /** Within this many blocks of the start the ways may share cells freely. */
    static final int COMMON = 3;
    /** The noise's length scale, in blocks. */
    static final double WANDER_LENGTH = 5.0;
    /**
     * How much the search leans toward the goal: the blocks still to go count this many times over.
     * Above 1 the way found may cost a little more than the cheapest, for a search that ends far sooner.
     */
    static final double GREED = 3.0;

    private WayPlanner() {
    }

    /**
     * The y a walker standing at (x, y, z) stands at after a step into the column (nx, nz): level, one
     * up (with head room over where it stood) or one down; {@link Integer#MIN_VALUE} when none.
     */
    public static int landing(VoxelGrid grid, int x, int y, int z, int nx, int nz) {
        if (grid.standable(nx, y, nz)) {
            return y;
        }
        if (grid.standable(nx, y + 1, nz) && grid.passable(x, y + 2, z)) {
            return y + 1;
        }
        if (grid.passable(nx, y + 1, nz) && grid.standable(nx, y - 1, nz)) {
            return y - 1;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Breadth first back from the targets: for every cell from which steps and drops lead to a
     * target, how many steps it takes, written to {@code dist} (cells already at 0 or more are not
     * visited again, so the caller fills it with -1 first). Stops at {@code max} steps.
     *
     * @return how many cells were written to {@code queue}, targets included
     */
    public static int walkBack(VoxelGrid grid, int[] targets, int max, int[] dist, int[] queue) {
        int n = 0;
        for (int t : targets) {
            if (dist[t] < 0) {
                dist[t] = 0;
                queue[n++] = t;
            }
        }
        int sx = grid.maxX() - grid.minX() + 1;
        int sz = grid.maxZ() - grid.minZ() + 1;
        for (int i = 0; i < n; i++) {
            int c = queue[i];
            if (dist[c] >= max) {
                continue;
            }
            int x = grid.minX() + c % sx;
            int z = grid.minZ() + c / sx % sz;
            int y = grid.minY() + c / sx / sz;
            for (int d = 0; d < 4; d++) {
                int px = x + DX[d];
                int pz = z + DZ[d];
                // level, from one below and from one above
                for (int py = y - 1; py <= y + 1; py++) {
                    if (grid.standable(px, py, pz) && landing(grid, px, py, pz, x, z) == y) {
                        n = visit(grid, grid.index(px, py, pz), dist[c] + 1, dist, queue, n);
                    }
                }
                // drops: this column open from here up to the head of a walker stepping in from
                // higher up, which then falls all the way down to this cell
                if (!grid.standable(x, y, z)) {
                    continue;
                }
                for (int py = y + 2; grid.passable(x, py, z) && grid.passable(x, py + 1, z); py++) {
                    if (grid.standable(px, py, pz) && landing(grid, px, py, pz, x, z) == Integer.MIN_VALUE) {
                        n = visit(grid, grid.index(px, py, pz), dist[c] + 1, dist, queue, n);
                    }
                }
            }
        }
        return n;
    }

    private static int visit(VoxelGrid grid, int index, int d, int[] dist, int[] queue, int n) {
        if (dist[index] >= 0) {
            return n;
        }
        dist[index] = d;
        queue[n] = index;
        return n + 1;
    }

    /** Steps from one cell to every cell walked to. */
    public static final class Distances {
        private final VoxelGrid grid;
        private final int[] dist;

        private Distances(VoxelGrid grid, int[] dist) {
            this.grid = grid;
            this.dist = dist;
        }

        /** Steps to the cell; below 0 when it is not reached. */
        public int distance(int x, int y, int z) {
            return grid.contains(x, y, z) ? dist[grid.index(x, y, z)] : -1;
        }
    }

    /** Breadth first from (x, y, z) by steps and drops, up to {@code max} steps. */
    public static Distances distances(VoxelGrid grid, int x, int y, int z, int max) {
        int[] dist = new int[grid.volume()];
        Arrays.fill(dist, -1);
        if (!grid.contains(x, y, z)) {
            return new Distances(grid, dist);
        }
        int[] queue = new int[grid.volume()];
        int sx = grid.maxX() - grid.minX() + 1;
        int sz = grid.maxZ() - grid.minZ() + 1;
        int n = 0;
        dist[grid.index(x, y, z)] = 0;
        queue[n++] = grid.index(x, y, z);
        for (int i = 0; i < n; i++) {
            int c = queue[i];
            if (dist[c] >= max) {
                continue;
            }
            int cx = grid.minX() + c % sx;
            int cz = grid.minZ() + c / sx % sz;
            int cy = grid.minY() + c / sx / sz;
            for (int d = 0; d < 4; d++) {
                int ny = Scree.fall(grid, cx, cy, cz, cx + DX[d], cz + DZ[d]);
                if (ny != Integer.MIN_VALUE) {
                    n = visit(grid, grid.index(cx + DX[d], ny, cz + DZ[d]), dist[c] + 1, dist, queue, n);
                }
            }
        }
        return new Distances(grid, dist);
    }

    /**
     * The planned ways: each way's cells from the start to its goal, where the walker's feet go
     * ({@link #nodes}); every cell the ways need open ({@link #network}); and the floors laid under
     * them ({@link #fill}).
     */
    public record Plan(List<List<Long>> paths, Set<Long> nodes, Set<Long> network, Set<Long> fill) {

        /** Digs the ways into the grid: the network opened, then the floors filled. */
        public void applyTo(VoxelGrid grid) {
            network.forEach(grid::carve);
            fill.forEach(grid::fill);
        }
    }

    /**
     * Plans a way from the start to each goal, in order, each through the grid with the ways before
     * it dug in. A goal that cannot be reached gets an empty way. Only cells the region allows are
     * opened or filled; the grid itself is left as it is.
     */
    public static Plan plan(VoxelGrid grid, VoxelGrid.Region region, long start, List<Long> goals, long seed) {
        VoxelGrid dug = grid.copy();
        List<List<Long>> paths = new ArrayList<>();
        Set<Long> nodes = new LinkedHashSet<>();
        Set<Long> network = new LinkedHashSet<>();
        Set<Long> fill = new LinkedHashSet<>();
        for (int w = 0; w < goals.size(); w++) {
            List<Long> path = find(dug, region, start, goals.get(w), seed, w, network, fill);
            paths.add(path);
            Set<Long> open = new LinkedHashSet<>();
            Set<Long> floor = new LinkedHashSet<>();
            for (int i = 0; i < path.size(); i++) {
                long cell = path.get(i);
                open.add(cell);
                open.add(CellKey.above(cell, 1));
                floor.add(CellKey.above(cell, -1));
                if (i > 0 && CellKey.y(path.get(i - 1)) != CellKey.y(cell)) {
                    open.addAll(climb(path.get(i - 1), cell));
                }
            }
            nodes.addAll(path);
            network.addAll(open);
            for (long cell : floor) {
                if (dug.open(CellKey.x(cell), CellKey.y(cell), CellKey.z(cell)) && !network.contains(cell)) {
                    fill.add(cell);
                }
            }
            open.forEach(dug::carve);
            fill.forEach(dug::fill);
        }
        return new Plan(paths, nodes, network, fill);
    }

    /** The cells a step up or down needs open: three up from the lower foot, two from the higher. */
    private static List<Long> climb(long a, long b) {
        long low = CellKey.y(a) < CellKey.y(b) ? a : b;
        long high = low == a ? b : a;
        return List.of(low, CellKey.above(low, 1), CellKey.above(low, 2), high, CellKey.above(high, 1));
    }

    /** A cheap way from start to goal by A* over cells and headings; empty when there is none. */
    private static List<Long> find(VoxelGrid grid, VoxelGrid.Region region, long start, long goal, long seed,
            int way, Set<Long> network, Set<Long> fill) {
        int headings = 5; // four headings, and none for the start
        int[] parent = new int[grid.volume() * headings];
        double[] cost = new double[grid.volume() * headings];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        Arrays.fill(parent, -1);
        // The noise of each cell, worked out the first time a step goes there.
        double[] wander = new double[grid.volume()];
        Arrays.fill(wander, Double.NaN);
        int sx = grid.maxX() - grid.minX() + 1;
        int sz = grid.maxZ() - grid.minZ() + 1;
        int gx = CellKey.x(goal), gy = CellKey.y(goal), gz = CellKey.z(goal);
        int x0 = CellKey.x(start), y0 = CellKey.y(start), z0 = CellKey.z(start);
        if (!grid.contains(x0, y0, z0) || !grid.contains(gx, gy, gz)) {
            return List.of();
        }
        // Entries are {f, g, state}; the state packs the cell index and the heading.
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        int first = grid.index(x0, y0, z0) * headings + 4;
        cost[first] = 0;
        open.add(new double[] {heuristic(x0, y0, z0, gx, gy, gz), 0, first});
        int found = -1;
        while (!open.isEmpty()) {
            double[] top = open.poll();
            int state = (int) top[2];
            if (top[1] > cost[state]) {
                continue;
            }
            int c = state / headings;
            int heading = state % headings;
            int x = grid.minX() + c % sx;
            int z = grid.minZ() + c / sx % sz;
            int y = grid.minY() + c / sx / sz;
            if (x == gx && y == gy && z == gz) {
                found = state;
                break;
            }
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d], nz = z + DZ[d];
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    double step = step(grid, region, x, y, z, nx, ny, nz, network, fill);
                    if (Double.isNaN(step)) {
                        continue;
                    }
                    int cell = grid.index(nx, ny, nz);
                    if (Double.isNaN(wander[cell])) {
                        wander[cell] = WANDER * (0.5 + 0.5 * LevelNoise.at(seed, 11 + way,
                                nx / WANDER_LENGTH, ny / WANDER_LENGTH, nz / WANDER_LENGTH));
                    }
                    boolean near = Math.abs(nx - x0) + Math.abs(nz - z0) <= COMMON;
                    double g = top[1] + step
                            + (heading != 4 && heading != d ? TURN : 0)
                            + (dy != 0 ? CLIMB : 0)
                            + wander[cell]
                            + (!near && network.contains(CellKey.of(nx, ny, nz)) ? SHARE : 0);
                    int next = cell * headings + d;
                    if (g < cost[next]) {
                        cost[next] = g;
                        parent[next] = state;
                        open.add(new double[] {g + heuristic(nx, ny, nz, gx, gy, gz), g, next});
                    }
                }
            }
        }
        if (found < 0) {
            return List.of();
        }
        List<Long> path = new ArrayList<>();
        for (int s = found; s >= 0; s = parent[s]) {
            int c = s / headings;
            path.add(CellKey.of(grid.minX() + c % sx, grid.minY() + c / sx / sz, grid.minZ() + c / sx % sz));
        }
        Collections.reverse(path);
        return path;
    }

    /** Every step moves one block across; the blocks still to go, leaned on by {@link #GREED}. */
    private static double heuristic(int x, int y, int z, int gx, int gy, int gz) {
        return GREED * (Math.abs(gx - x) + Math.abs(gz - z));
    }

    /**
     * What a step from (x, y, z) to (nx, ny, nz) costs in digging and floors, NaN when it cannot be
     * made: a cell to open or fill outside the region, an opened cell that is another way's floor,
     * or a floor that would have to be laid in another way's open cells.
     */
    private static double step(VoxelGrid grid, VoxelGrid.Region region, int x, int y, int z,
            int nx, int ny, int nz, Set<Long> network, Set<Long> fill) {
        double cost = 1;
        // the feet and head cells, and for a climb the head room over the lower foot
        int cells = ny == y ? 2 : 3;
        for (int k = 0; k < cells; k++) {
            int cx = k < 2 ? nx : ny < y ? nx : x;
            int cz = k < 2 ? nz : ny < y ? nz : z;
            int cy = k < 2 ? ny + k : Math.min(y, ny) + 2;
            if (grid.open(cx, cy, cz)) {
                continue;
            }
            if (!region.allows(cx, cy, cz) || fill.contains(CellKey.of(cx, cy, cz))) {
                return Double.NaN;
            }
            cost += DIG;
        }
        if (grid.open(nx, ny - 1, nz)) {
            if (!region.allows(nx, ny - 1, nz) || network.contains(CellKey.of(nx, ny - 1, nz))) {
                return Double.NaN;
            }
            cost += FLOOR;
        }
        return cost;
    }
}
