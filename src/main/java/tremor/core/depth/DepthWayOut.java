package tremor.core.depth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.LongPredicate;

/** The cheapest way from a start cell to a goal, walking, stepping up, swimming and falling,
    with cells that are not already kept costing more. Returns the cells to keep along it, or
    an empty set if none is found within the search budget. */
public final class DepthWayOut {
    private DepthWayOut() {}

    public interface Cells {
        boolean open(int i, int jW, int j);

        boolean water(int i, int jW, int j);
    }

    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Extra cost for each cell of a step that is not already kept. */
    static final int DEAR = 2;

    public static Set<Long> keep(int[] body, Set<Long> goal, Cells open, LongPredicate kept, int most) {
        long start = DepthTunnels.key(body[0], body[1], body[2]);
        Map<Long, Long> cost = new HashMap<>(), through = new HashMap<>();
        // Ties on cost fall back to the key, so the search order is repeatable.
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        cost.put(start, 0L);
        queue.add(new long[] {0, start});
        for (int seen = 0; !queue.isEmpty() && seen < most; seen++) {
            long[] q = queue.poll();
            long at = q[1];
            // A stale queue entry does not count against the budget.
            if (q[0] > cost.get(at)) { seen--; continue; }
            int i = DepthTunnels.a(at), jW = DepthTunnels.b(at), j = DepthTunnels.k(at);
            // Reaching a goal cell or standing just below one both count.
            if (goal.contains(at) || goal.contains(DepthTunnels.key(i, jW + 1, j))) return cells(at, through);
            boolean swim = open.water(i, jW, j);
            // On dry ground with open space below, the only move is to fall. Nothing else is tried
            // from this cell.
            if (!swim && open.open(i, jW - 1, j)) { visit(q[0], at, i, jW - 1, j, kept, cost, through, queue); continue; }
            // Swimming up needs two open cells above, room for the body and its head.
            if (swim && open.open(i, jW + 1, j) && open.open(i, jW + 2, j))
                visit(q[0], at, i, jW + 1, j, kept, cost, through, queue);
            if (swim && open.water(i, jW - 1, j)) visit(q[0], at, i, jW - 1, j, kept, cost, through, queue);
            for (int[] dirs : SIDES) {
                int ni = i + dirs[0], nj = j + dirs[1];
                // A side step needs the next cell and the one above it open. A step up needs the
                // side cell blocked, two open cells above it, and head room two above the current
                // cell.
                if (open.open(ni, jW, nj) && open.open(ni, jW + 1, nj)) visit(q[0], at, ni, jW, nj, kept, cost, through, queue);
                else if (!open.open(ni, jW, nj) && open.open(ni, jW + 1, nj) && open.open(ni, jW + 2, nj) && open.open(i, jW + 2, j))
                    visit(q[0], at, ni, jW + 1, nj, kept, cost, through, queue);
            }
        }
        // Empty when the queue runs dry or the budget of most cells is spent.
        return Set.of();
    }

    private static void visit(long c, long from, int i, int jW, int j, LongPredicate kept,
            Map<Long, Long> cost, Map<Long, Long> through, PriorityQueue<long[]> rq) {
        long at = DepthTunnels.key(i, jW, j);
        // A step costs 1, plus DEAR for each of the cell and its head cell that is not kept. It
        // costs 5 through unkept rock and 1 through kept cells.
        long next = c + 1 + (kept.test(at) ? 0 : DEAR) + (kept.test(DepthTunnels.key(i, jW + 1, j)) ? 0 : DEAR);
        // On equal cost, the first way found is kept.
        if (next < cost.getOrDefault(at, Long.MAX_VALUE)) {
            cost.put(at, next);
            through.put(at, from);
            rq.add(new long[] {next, at});
        }
    }

    /** Every cell on the path and the one above it. */
    private static Set<Long> cells(long at, Map<Long, Long> through) {
        Set<Long> out = new HashSet<>();
        // The walk ends at the start, which has no through entry.
        for (Long p = at; p != null; p = through.get(p)) {
            int i = DepthTunnels.a(p), jW = DepthTunnels.b(p), j = DepthTunnels.k(p);
            out.add(p);
            out.add(DepthTunnels.key(i, jW + 1, j));
            // A step up to the side also needs head room above the cell it left.
            Long before = through.get(p);
            if (before != null && DepthTunnels.b(before) == jW - 1
                && (DepthTunnels.a(before) != i || DepthTunnels.k(before) != j))
                    out.add(DepthTunnels.key(DepthTunnels.a(before), jW + 1, DepthTunnels.k(before)));
        }
        return out;
    }
}
