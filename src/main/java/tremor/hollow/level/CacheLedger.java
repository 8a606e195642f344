package tremor.hollow.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which entries are held at which spot — generic over where and what, so it works
 * without a server world.
 */
final class CacheLedger<P, E> {

    /**
     * Insertion-ordered, so spots() and clear() follow the order spots were first laid. Laying on
     * an existing spot keeps its old position.
     */
    private final Map<P, List<E>> held = new LinkedHashMap<>();

    /**
     * Divide the pool across the spots, in order, up to {@code per} entries each.
     * @return what went into each spot; spots left once the pool runs out are not included
     */
    Map<P, List<E>> lay(List<P> spots, List<E> pool, int per) {
        Map<P, List<E>> laid = new LinkedHashMap<>();
        int next = 0;
        for (int i = 0; i < spots.size() && next < pool.size(); i++) {
            // The entries are copied out of the pool, and the last spot may get fewer than per. A
            // per of 0 gives every spot an empty list.
            List<E> take = List.copyOf(pool.subList(next, Math.min(pool.size(), next + per)));
            next += take.size();
            // Laying on a spot already held replaces its entries, and the old ones are not
            // returned.
            held.put(spots.get(i), take);
            laid.put(spots.get(i), take);
        }
        return laid;
    }

    /**
     * A spill: the spot's entries leave the ledger and are handed back, or an empty list if
     * it held none.
     */
    List<E> spilled(P spot) {
        List<E> entries = held.remove(spot);
        return entries == null ? List.of() : entries;
    }

    /** Every held entry, out of every spot at once; the ledger is empty afterwards. */
    List<E> clear() {
        List<E> back = new ArrayList<>();
        held.values().forEach(back::addAll);
        held.clear();
        return back;
    }

    boolean holds(P spot) {
        return held.containsKey(spot);
    }

    List<P> spots() {
        return List.copyOf(held.keySet());
    }
}
