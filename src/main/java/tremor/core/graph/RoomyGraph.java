/*
 * Hides every node that fails the roomy check with minimum min, filtering both isNode and each
 * edge's target through one cached check that admits the start node unchecked.
 */
package tremor.core.graph;

import java.util.HashMap;
import java.util.Map;

import tremor.core.VoxelView;
import tremor.core.math.VoxelPos;
import tremor.core.surface.Room;

/**
 * A Graph seen only through its roomy nodes; results of the roomy check are cached.
 */
public final class RoomyGraph implements Graph {
    private final Graph graph;
    private final VoxelView view;
    private final long start;
    private final int min;
    /**
     * Cache of roomy answers per node id, filled lazily and never cleared.
     */
    private final Map<Long, Boolean> roomy = new HashMap<>();

    /**
     * The start node always counts as roomy.
     */
    public RoomyGraph(Graph graph, VoxelView view, long start, int min) {
        this.graph = graph;
        this.view = view;
        this.start = start;
        this.min = min;
    }

    @Override
    public boolean isNode(long node) {
        return graph.isNode(node) && roomy(node);
    }

    @Override
    public void forEachEdge(long node, Graph.EdgeConsumer consumer) {
        // Only the target is checked, so edges are listed even from a node that is not roomy.
        graph.forEachEdge(node, (to, length, walkOnly) -> {
            if (roomy(to)) consumer.accept(to, length, walkOnly);
        });
    }

    private boolean roomy(long node) {
        // The start node is answered before the cache, so it is never stored there.
        return node == start || roomy.computeIfAbsent(node,
                n -> Room.roomy(view, VoxelPos.x(n), VoxelPos.y(n), VoxelPos.z(n), min));
    }
}
