package tremor.hollow.level;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

/**
 * The lifeline: a connected way from where the player stands to an exit.
 */
final class Lifeline {
    private Lifeline() {}

    /** Most cells the search reaches before giving up. */
    static final int MAX_CELLS = 6000;

    /**
     * Cells are packed long keys as built by CellKey.
     */
    interface Cells {
        boolean passable(long cell);
        boolean firm(long cell);
        boolean water(long cell);
    }

    /**
     * The cells to keep open for a way from the feet to a cell the exit accepts. Empty when already
     * out, null when no way was found.
     */
    static Set<Long> find(Cells cells, LongPredicate exit, long feet, int bottom) {
        Set<Long> keep = new HashSet<>();
        // drop down to the floor or the water below the feet, keeping the shaft open
        long start = cells.passable(feet) ? feet : CellKey.above(feet, 1);
        while (CellKey.y(start) > bottom && !cells.water(start) && cells.passable(CellKey.above(start, -1))) {
            keep.add(start);
            start = CellKey.above(start, -1);
        }
        // A cell passes when it or the cell above, at head height, is accepted.
        if (exit.test(start) || exit.test(CellKey.above(start, 1))) {
            return Set.of(); // already out
        }
        // parent also marks visited cells. start maps to itself, which ends the walk back.
        Map<Long, Long> parent = new HashMap<>(Map.of(start, start));
        ArrayDeque<Long> queue = new ArrayDeque<>(Set.of(start));
        long found = Long.MIN_VALUE;
        search:
        while (!queue.isEmpty() && parent.size() < MAX_CELLS) {
            long cell = queue.poll();
            int x = CellKey.x(cell);
            int y = CellKey.y(cell);
            int z = CellKey.z(cell);
            // from water with air above, swim up a cell
            if (cells.water(cell) && cells.passable(CellKey.above(cell, 2))) {
                found = visit(parent, queue, exit, CellKey.above(cell, 1), cell);
            }
            // The key picks a first direction (top two bits) and a stride of 1 or 3. Both strides
            // are odd, so all four sides come up once. Turn 2 with step 3 gives 2, 1, 0, 3.
            long hash = cell * 0x9E3779B97F4A7C15L;
            int turn = (int) (hash >>> 62);
            int step = ((hash >>> 61) & 1) == 0 ? 1 : 3;
            for (int i = 0; i < 4 && found == Long.MIN_VALUE; i++) {
                int dir = (turn + i * step) & 3;
                long side = CellKey.of(x + DX[dir], y, z + DZ[dir]);
                long sideUp = CellKey.above(side, 1);
                if (cells.passable(side) && cells.passable(sideUp)) {
                    long land = side;
                    while (CellKey.y(land) > bottom && !cells.water(land)
                            && cells.passable(CellKey.above(land, -1))) {
                        land = CellKey.above(land, -1);
                    }
                    // A fall that reaches bottom without firm ground or water is dropped.
                    if (cells.water(land) || cells.firm(CellKey.above(land, -1))) {
                        found = visit(parent, queue, exit, land, cell);
                    }
                } else if (cells.firm(side) && cells.passable(sideUp)
                        && cells.passable(CellKey.above(side, 2))) {
                    // a step up needs room over the cell we come from
                    if (!cells.passable(CellKey.above(cell, 2))) {
                        continue;
                    }
                    found = visit(parent, queue, exit, sideUp, cell);
                }
            }
            // Breadth first, so the first exit found takes the fewest moves within the cap.
            if (found != Long.MIN_VALUE) {
                break search;
            }
        }
        if (found == Long.MIN_VALUE) {
            return null; // no way out found
        }
        keep.add(start);
        keep.add(CellKey.above(start, 1));
        long cell = found;
        while (cell != start) {
            long from = parent.get(cell);
            keep.add(cell);
            keep.add(CellKey.above(cell, 1));
            // a sideways move: keep headroom for a step up, or the whole column of a drop
            if (CellKey.x(cell) != CellKey.x(from) || CellKey.z(cell) != CellKey.z(from)) {
                if (CellKey.y(cell) > CellKey.y(from)) {
                    keep.add(CellKey.above(from, 2));
                } else {
                    // A drop from y 10 to y 7 keeps y 7 to 11 in the landing column.
                    for (int y = CellKey.y(cell); y <= CellKey.y(from) + 1; y++) {
                        keep.add(CellKey.of(CellKey.x(cell), y, CellKey.z(cell)));
                    }
                }
            }
            cell = from;
        }
        return keep;
    }

    /**
     * Returns the cell when the exit accepts it, else Long.MIN_VALUE. Exit cells are not queued.
     */
    private static long visit(Map<Long, Long> parent, ArrayDeque<Long> queue, LongPredicate exit,
            long next, long from) {
        if (parent.containsKey(next)) {
            return Long.MIN_VALUE;
        }
        parent.put(next, from);
        if (exit.test(next) || exit.test(CellKey.above(next, 1))) {
            return next;
        }
        queue.add(next);
        return Long.MIN_VALUE;
    }

    /**
     * Neighbours in order +x, +z, -x, -z.
     */
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DZ = {0, 1, 0, -1};
}
