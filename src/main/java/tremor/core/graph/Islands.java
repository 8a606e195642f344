package tremor.core.graph;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Whether a node is connected to a home node, with answers shared through a memo. */
public final class Islands {
    private Islands() {
    }

    /**
     * Whether {@code node} reaches {@code home}. Exploring more than {@code limit}
     * nodes also counts as reaching it. Every node visited is stored in
     * {@code memo} under the same answer.
     */
    public static boolean open(Graph graph, long node, long home, int limit, Map<Long, Boolean> memo) {
        // Unlimited steps run the walk until it answers. The limit bounds how many nodes it can
        // discover.
        return new Walk(node, home, limit, memo).on(graph, Integer.MAX_VALUE);
    }

    /**
     * A breadth-first walk that can be run in slices. Nothing is written to the
     * memo until the walk has an answer.
     */
    public static final class Walk {
        private final long home;
        private final int limit;
        private final Map<Long, Boolean> memo;
        private final Set<Long> seen = new HashSet<>();
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private Boolean open;

        public Walk(long node, long home, int limit, Map<Long, Boolean> memo) {
            this.home = home;
            this.limit = limit;
            this.memo = memo;
            // A memo hit answers at once and queues no walk.
            this.open = memo.get(node);
            if (open == null) {
                seen.add(node);
                queue.add(node);
            }
        }

        /** The answer once one exists, null when the steps ran out first. */
        public Boolean on(Graph graph, int steps) {
            // Each call spends at most steps polls, and a later call resumes the same queue. Once
            // answered, calls return that answer with no work.
            while (open == null && steps > 0) {
                steps--;
                Long at = queue.poll();
                if (at == null) {
                    // The queue drained without meeting home or a true node, so everything seen is
                    // cut off.
                    end(false);
                    break;
                }
                Boolean was = memo.get(at);
                // A memoised true node reaches home, so this one does too, while a memoised false
                // is still expanded. Passing the limit also answers true, so a true in the memo
                // may mean only that the limit was hit.
                if (at == home || (was != null && was) || seen.size() > limit) {
                    end(true);
                    break;
                }
                // Edge lengths and the flag are ignored. Each neighbour is queued once.
                graph.forEachEdge(at, (to, length, walkOnly) -> {
                    if (seen.add(to)) queue.add(to);
                });
            }
            return open;
        }

        private void end(boolean answer) {
            open = answer;
            // Every seen node gets the answer, including ones queued but never expanded.
            for (long n : seen) memo.put(n, answer);
        }
    }
}
