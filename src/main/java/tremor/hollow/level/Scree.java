/*
 * Each round fills dist from the start and live cells through WayPlanner.walkBack, with -1 marking
 * cells it did not reach, then walks forward from the start by steps and drops and takes the dry
 * cells reached that still read -1 as stranded. Stranded cells are grouped into pockets by flood.
 * In the early rounds heap tries to build each pocket up toward a rim that leads back, and the
 * pockets left over go to cap. Every cell either writes is set to 0 and added to the returned set,
 * so the loop stops once a round adds nothing.
 */
package tremor.hollow.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// Fills pockets that can be fallen into from the start but that lead back to none
// of the targets. In the first few rounds a pocket is raised by a sloped heap up to
// a reachable rim; pockets that cannot be heaped get a one-cell lid over the cells
// that drop into them. Rounds repeat until nothing is stranded or nothing changes.
final class Scree {
    // What one construction changed and what it had to leave.
    record Result(Set<Long> fill, int heaps, int caps, int left) {}

    /**
     * Heaping is tried only in rounds 1 to 3; from round 4 every pocket goes straight to capping.
     */
    private static final int HEAP_ROUNDS = 3;
    /**
     * Rounds after this one do no work, so reachable stays the same and lay returns in round 9 at
     * the latest.
     */
    private static final int ROUNDS = 8;
    /**
     * Highest rise above a pocket column's floor that heap will scan for a rim.
     */
    private static final int MAX_RISE = 32;
    /**
     * A mound's drop per ring is drawn once per heap between these two values.
     */
    private static final double SLOPE_MIN = 0.6;
    private static final double SLOPE_MAX = 0.85;
    /**
     * The four sideways neighbours: +x, +z, -x, -z.
     */
    private static final int[] DX = { 1, 0, -1, 0 };
    private static final int[] DZ = { 0, 1, 0, -1 };

    private Scree() {}

    static Result lay(VoxelGrid grid, VoxelGrid.Region region, long salt,
                      Collection<Long> live, Set<Long> reserved, long seed) {
        // Every random choice in heap comes from this generator, so the same seed and grid give
        // the same choices.
        Random rng = new Random(seed);
        int volume = grid.volume();
        int[] dist = new int[volume];
        int[] bfsQueue = new int[volume];
        // stampA marks fallWalk visits with the round, stampC marks stranded cells with the round,
        // and stampB holds each cell's pocket id; tagging them instead of clearing them saves a
        // full pass each round.
        int[] stampA = new int[volume];
        int[] stampB = new int[volume];
        int[] stampC = new int[volume];
        int[] queue = new int[volume];
        Arrays.fill(dist, -1);
        // s is both the forward walk's start and the first entry of components; live cells outside
        // the grid are skipped.
        int s = grid.index(CellKey.x(salt), CellKey.y(salt), CellKey.z(salt));
        List<Integer> liveStarts = new ArrayList<>();
        liveStarts.add(s);
        for (long v : live) {
            int x = CellKey.x(v);
            int y = CellKey.y(v);
            int z = CellKey.z(v);
            if (grid.contains(x, y, z)) {
                liveStarts.add(grid.index(x, y, z));
            }
        }
        int[] components = liveStarts.stream().mapToInt(Integer::intValue).toArray();
        Set<Long> reachable = new LinkedHashSet<>();
        int heaps = 0;
        int caps = 0;
        int rocks = 0;
        int round = 1;
        while (true) {
            int nBfs = WayPlanner.walkBack(grid, components, Integer.MAX_VALUE, dist, bfsQueue);
            int n = fallWalk(grid, s, round, stampA, queue);
            List<Integer> stranded = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int c = queue[i];
                if (dist[c] >= 0) {
                    continue;
                }
                int x = wx(grid, c);
                int y = wy(grid, c);
                int z = wz(grid, c);
                // Only dry cells count as stranded; other reached cells that read -1 are left
                // alone and are not counted in left.
                if (grid.dry(x, y, z)) {
                    stampC[c] = round;
                    stranded.add(c);
                }
            }
            int beforeRound = reachable.size();
            if (!stranded.isEmpty() && round <= ROUNDS) {
                // rocks never resets, so every pocket id from this round exceeds any id from
                // earlier rounds; a start whose stampB is already at least slopeId was swept into
                // a pocket flooded earlier in this round.
                int slopeId = rocks + 1;
                Set<Integer> caught = new HashSet<>();
                for (int start : stranded) {
                    if (stampB[start] >= slopeId) {
                        continue;
                    }
                    rocks++;
                    List<Integer> slope = flood(grid, start, rocks, round, stampC, stampB);
                    // A pocket that heap cannot fill, or any pocket after round 3, is kept by id
                    // for cap.
                    if (round <= HEAP_ROUNDS && heap(grid, region, reserved, slope, dist, rng,
                            reachable)) {
                        heaps++;
                    } else {
                        caught.add(rocks);
                    }
                }
                if (!caught.isEmpty()) {
                    caps += cap(grid, region, reserved, queue, n, round, stampC, stampB, caught, reachable);
                }
            }
            // A round that finds stranded cells but neither heaps nor caps anything leaves
            // reachable unchanged and returns with those cells as left; left is 0 only when
            // nothing was stranded.
            if (stranded.isEmpty() || reachable.size() == beforeRound) {
                return new Result(reachable, heaps, caps, stranded.size());
            }
            // Only the cells walkBack listed are reset, so they read -1 again before the next
            // round's walk.
            for (int i = 0; i < nBfs; i++) {
                dist[bfsQueue[i]] = -1;
            }
            round++;
        }
    }

    // The y a step from (x, y, z) into column (nx, nz) ends at: the planner's landing
    // if it has one, otherwise the first standable cell found by dropping down an open
    // column. Integer.MIN_VALUE when there is neither.
    static int fall(VoxelGrid grid, int x, int y, int z, int nx, int nz) {
        // When the planner gives no landing and the neighbour column is open at y and y+1, the
        // drop below is scanned; otherwise the planner's answer, found or not, stands.
        int to = WayPlanner.landing(grid, x, y, z, nx, nz);
        if (to != Integer.MIN_VALUE || !grid.passable(nx, y, nz) || !grid.passable(nx, y + 1, nz)) {
            return to;
        }
        // The scan stops above minY, so a standable cell at minY itself is never returned.
        // Example: from y=10 with passable cells at 9 to 7 and 7 standable, it returns 7.
        for (int ly = y - 1; ly > grid.minY() && grid.passable(nx, ly, nz); ly--) {
            if (grid.standable(nx, ly, nz)) {
                return ly;
            }
        }
        return Integer.MIN_VALUE;
    }

    // Every cell that steps and falls can carry you to from s, in breadth-first order;
    // returns how many were written to queue.
    private static int fallWalk(VoxelGrid grid, int s, int round, int[] visit, int[] queue) {
        // visit holds the round of the last walk that reached a cell, so marks from earlier rounds
        // need no clearing; each cell enters queue at most once, which keeps n within volume.
        visit[s] = round;
        queue[0] = s;
        int n = 1;
        for (int i = 0; i < n; i++) {
            int c = queue[i];
            int x = wx(grid, c);
            int y = wy(grid, c);
            int z = wz(grid, c);
            for (int d = 0; d < 4; d++) {
                // A step may land higher, level or lower; the landing cell, not the cell stepped
                // into, is enqueued.
                int ny = fall(grid, x, y, z, x + DX[d], z + DZ[d]);
                if (ny == Integer.MIN_VALUE) {
                    continue;
                }
                int index = grid.index(x + DX[d], ny, z + DZ[d]);
                if (visit[index] != round) {
                    visit[index] = round;
                    queue[n++] = index;
                }
            }
        }
        return n;
    }

    // Groups the stranded cells connected to start (sideways, within two cells up or
    // down) under slopeId.
    private static List<Integer> flood(VoxelGrid grid, int start, int slopeId, int round,
                                       int[] stranded, int[] stampB) {
        List<Integer> slope = new ArrayList<>();
        // Though named stack, poll and add make this first-in first-out.
        ArrayDeque<Integer> stack = new ArrayDeque<>(List.of(start));
        stampB[start] = slopeId;
        while (!stack.isEmpty()) {
            int c = stack.poll();
            slope.add(c);
            for (int d = 0; d < 4; d++) {
                // Links reach up to two cells up or down in a side column, but never straight up
                // or down the same column.
                for (int dy = -2; dy <= 2; dy++) {
                    int nx = wx(grid, c) + DX[d];
                    int ny = wy(grid, c) + dy;
                    int nz = wz(grid, c) + DZ[d];
                    if (grid.contains(nx, ny, nz) && stranded[grid.index(nx, ny, nz)] == round
                            && stampB[grid.index(nx, ny, nz)] != slopeId) {
                        stampB[grid.index(nx, ny, nz)] = slopeId;
                        stack.add(grid.index(nx, ny, nz));
                    }
                }
            }
        }
        return slope;
    }

    // Picks the lowest rim next to the pocket that leads back to a target and fills
    // the pocket's columns with a mound sloping down from it. False if no rim was
    // found or nothing could be filled.
    private static boolean heap(VoxelGrid grid, VoxelGrid.Region region, Set<Long> reserved,
                                List<Integer> slope, int[] dist, Random rng, Set<Long> reachable) {
        Map<Long, Integer> floor = new HashMap<>();
        for (int c : slope) {
            // Columns are keyed with y set to 0; each keeps the lowest stranded y in it as its
            // floor.
            floor.merge(CellKey.of(wx(grid, c), 0, wz(grid, c)), wy(grid, c), Math::min);
        }
        long summit = 0;
        int summitFloor = 0;
        int best = Integer.MAX_VALUE;
        int count = 0;
        for (var entry : floor.entrySet()) {
            int x = CellKey.x(entry.getKey());
            int z = CellKey.z(entry.getKey());
            int y0 = entry.getValue();
            for (int d = 0; d < 4; d++) {
                int rx = x + DX[d];
                int rz = z + DZ[d];
                // Rises start at two and are capped by MAX_RISE and by the best rise found so far,
                // so later columns never look higher than the current pick.
                for (int y = y0 + 2; y - y0 <= Math.min(MAX_RISE, best); y++) {
                    // The first standable cell with a distance is the only one tried in this
                    // direction, since the break below ends the scan whether or not it qualifies.
                    if (!grid.standable(rx, y, rz) || dist[grid.index(rx, y, rz)] < 0) {
                        continue;
                    }
                    // The pocket column must be open at y-1, y and y+1, and the region must allow
                    // y-2, the highest cell a mound can fill there.
                    if (grid.passable(x, y - 1, z) && grid.passable(x, y, z)
                            && grid.passable(x, y + 1, z) && region.allows(x, y - 2, z)) {
                        // Reservoir pick: a lower rise restarts the count, and the k-th tie
                        // replaces the pick with chance 1/k, so ties are chosen evenly. Example:
                        // y0=10 with a rim at 14 sets best to 4.
                        if (y - y0 < best) {
                            best = y - y0;
                            count = 0;
                        }
                        count++;
                        if (rng.nextInt(count) == 0) {
                            summit = entry.getKey();
                            summitFloor = y;
                        }
                    }
                    break;
                }
            }
        }
        if (best == Integer.MAX_VALUE) {
            return false;
        }
        // slope2 lies in [0.6, 0.85).
        double slope2 = SLOPE_MIN + (SLOPE_MAX - SLOPE_MIN) * rng.nextDouble();
        Map<Long, Integer> ring = new HashMap<>(Map.of(summit, 1));
        ArrayDeque<Long> grow = new ArrayDeque<>(List.of(summit));
        int filled = 0;
        while (!grow.isEmpty()) {
            long column = grow.poll();
            int x = CellKey.x(column);
            int z = CellKey.z(column);
            int rr = ring.get(column);
            // The amount subtracted lies in [rr*slope2, rr*slope2+1-slope2), so its ceiling is 1
            // on the summit ring and that column fills up to summitFloor-2. Example: summitFloor
            // 14, slope2 0.7, rr 3 and a draw of 0.5 give ceil(2.25)=3 and top 11, filling up to y
            // 10.
            int top = summitFloor - (int) Math.ceil(rr * slope2 + (1 - slope2) * rng.nextDouble());
            for (int y = floor.get(column); y < top; y++) {
                long key = CellKey.of(x, y, z);
                // Closed, disallowed and reserved cells are skipped without stopping the column,
                // so a mound can have gaps.
                if (!grid.open(x, y, z) || !region.allows(x, y, z) || reserved.contains(key)) {
                    continue;
                }
                grid.set(x, y, z, 0);
                reachable.add(key);
                filled++;
            }
            for (int d = 0; d < 4; d++) {
                long col2 = CellKey.of(x + DX[d], 0, z + DZ[d]);
                // Growth stays on pocket columns and ring records each column's step count from
                // the summit; columns not joined to the summit through pocket columns stay
                // unfilled.
                if (floor.containsKey(col2) && !ring.containsKey(col2)) {
                    ring.put(col2, rr + 1);
                    grow.add(col2);
                }
            }
        }
        // A rim with no open, allowed cell to fill still counts as a failure, so the pocket falls
        // to cap.
        return filled > 0;
    }

    // Closes the cell just below the edge wherever a reached cell outside the pockets
    // drops down into one of the given pockets.
    private static int cap(VoxelGrid grid, VoxelGrid.Region region, Set<Long> reserved, int[] bfsQueue,
                           int nBfs, int round, int[] dist, int[] stampB, Set<Integer> slopes,
                           Set<Long> reachable) {
        // Here bfsQueue and nBfs are fallWalk's queue and count, and dist is the stranded stamp
        // array, so dist[c] == round means c is stranded this round.
        int caps = 0;
        for (int i = 0; i < nBfs; i++) {
            int c = bfsQueue[i];
            // Lids are placed only from reached cells outside the pockets.
            if (dist[c] == round) {
                continue;
            }
            int x = wx(grid, c);
            int y = wy(grid, c);
            int z = wz(grid, c);
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d];
                int nz = z + DZ[d];
                int ny = fall(grid, x, y, z, nx, nz);
                // Only real drops count; a step that lands level or higher cannot fall into a
                // pocket.
                if (ny == Integer.MIN_VALUE || ny >= y) {
                    continue;
                }
                int caught = grid.index(nx, ny, nz);
                // The lid is the cell one below the step's height in the neighbour column.
                // Example: stepping from y=12 into a column that drops to 5 targets (nx, 11, nz).
                long lid = CellKey.of(nx, y - 1, nz);
                // The landing must be stranded this round and belong to a pocket in slopes, the
                // ids heap did not fill.
                if (dist[caught] != round || !slopes.contains(stampB[caught])
                        || !grid.open(nx, y - 1, nz) || !region.allows(nx, y - 1, nz)
                        || reserved.contains(lid)) {
                    continue;
                }
                grid.set(nx, y - 1, nz, 0);
                reachable.add(lid);
                caps++;
            }
        }
        return caps;
    }

    /**
     * These three invert an index with x varying fastest, then z, then y. Example: with 4 x-cells
     * and 3 z-cells, index 17 gives x offset 1, z offset 4%3=1 and y offset 4/3=1, and
     * 1+4*(1+3*1)=17.
     */
    private static int wx(VoxelGrid grid, int index) {
        return grid.minX() + index % (grid.maxX() - grid.minX() + 1);
    }

    private static int wy(VoxelGrid grid, int index) {
        int sx = grid.maxX() - grid.minX() + 1;
        return grid.minY() + index / sx / (grid.maxZ() - grid.minZ() + 1);
    }

    private static int wz(VoxelGrid grid, int index) {
        int sx = grid.maxX() - grid.minX() + 1;
        return grid.minZ() + index / sx % (grid.maxZ() - grid.minZ() + 1);
    }
}
