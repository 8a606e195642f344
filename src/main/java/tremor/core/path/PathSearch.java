package tremor.core.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import tremor.core.graph.Graph;
import tremor.core.math.VoxelPos;

/**
 * A* from one node to another over a {@link Graph} of {@link VoxelPos} ids. A walk edge costs its
 * length, a dive edge its length times the dive cost; the straight distance between voxels is the
 * estimate still to go.
 */
public final class PathSearch {

    /** How a search ended. */
    public enum Status {
        /** A path was found; {@link #path()} holds it. */
        FOUND,
        /** Every node reachable from the start was expanded without meeting the goal. */
        UNREACHABLE,
        /** The node limit ran out first. */
        LIMIT
    }

    /** One node of a path, and whether the edge into it is a dive (false for the first). */
    public record Step(long node, boolean dive) {
    }

    private final Graph graph;
    private final long start;
    private final long goal;
    private final int maxNodes;
    private final double diveCost;
    private List<Step> path = List.of();

    /**
     * @param maxNodes the most nodes expanded before the search gives up with {@link Status#LIMIT}
     * @param diveCost what one block of dive costs against one block of walk
     */
    public PathSearch(Graph graph, long start, long goal, int maxNodes, double diveCost) {
        this.graph = graph;
        this.start = start;
        this.goal = goal;
        this.maxNodes = maxNodes;
        this.diveCost = diveCost;
    }

    /** Runs the search. The start itself is not checked to be a node. */
    public Status run() {
        Map<Long, Double> cost = new HashMap<>();
        Map<Long, Long> from = new HashMap<>();
        Set<Long> dives = new HashSet<>();
        Set<Long> closed = new HashSet<>();
        PriorityQueue<Open> open = new PriorityQueue<>();
        cost.put(start, 0.0);
        open.add(new Open(start, 0.0, estimate(start)));
        while (!open.isEmpty()) {
            Open at = open.poll();
            // Stale entries: the node was closed, or reached cheaper after this was queued.
            if (closed.contains(at.node) || at.cost > cost.get(at.node)) continue;
            if (at.node == goal) {
                path = trace(from, dives);
                return Status.FOUND;
            }
            if (closed.size() >= maxNodes) return Status.LIMIT;
            closed.add(at.node);
            graph.forEachEdge(at.node, (to, length, dive) -> {
                if (closed.contains(to)) return;
                double c = at.cost + length * (dive ? diveCost : 1.0);
                Double known = cost.get(to);
                if (known != null && known <= c) return;
                cost.put(to, c);
                from.put(to, at.node);
                if (dive) dives.add(to);
                else dives.remove(to);
                open.add(new Open(to, c, c + estimate(to)));
            });
        }
        return Status.UNREACHABLE;
    }

    /** The path from start to goal once {@link #run()} returned FOUND, otherwise empty. */
    public List<Step> path() {
        return path;
    }

    private double estimate(long node) {
        double dx = VoxelPos.x(node) - VoxelPos.x(goal);
        double dy = VoxelPos.y(node) - VoxelPos.y(goal);
        double dz = VoxelPos.z(node) - VoxelPos.z(goal);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private List<Step> trace(Map<Long, Long> from, Set<Long> dives) {
        List<Step> steps = new ArrayList<>();
        for (long n = goal; n != start; n = from.get(n)) steps.add(new Step(n, dives.contains(n)));
        steps.add(new Step(start, false));
        Collections.reverse(steps);
        return List.copyOf(steps);
    }

    private record Open(long node, double cost, double score) implements Comparable<Open> {
        @Override
        public int compareTo(Open o) {
            return Double.compare(score, o.score);
        }
    }
}
