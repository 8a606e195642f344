package tremor.core.graph;

/**
 * A weighted graph over long node ids.
 */
public interface Graph {

    boolean isNode(long id);

    void forEachEdge(long id, EdgeConsumer consumer);

    @FunctionalInterface
    interface EdgeConsumer {
        /**
         * Callers in this package read only the neighbour, or pass all three through unchanged.
         */
        void accept(long neighbour, double length, boolean walkOnly);
    }
}
