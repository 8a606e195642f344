package tremor.core.lair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns a lair's pool covers: plain ground within reach of the centre, trimmed until no
 * column borders open, non-solid ground outside the pool.
 */
public final class LairPool {
    /** The platform's view of the ground around the pool. */
    public interface Ground {
        /** Whether a column holds the pool in. */
        boolean solid(int qx, int qz);

        /** The column's need; columns below the reach join the pool. */
        double need(int qx, int qz);

        /** Whether a column may hold pool at all. */
        boolean plain(int qx, int qz);
    }

    /** One pool column and its depth: 0, 2 or 3. */
    public record Cell(int x, int z, int deep) {}

    private LairPool() {}

    /**
     * The pool's columns around a centre, least need first.
     */
    public static List<Cell> cells(int qCx, int qCz, double reach, Ground on) {
        // One extra column of margin around the reach.
        int r = (int) Math.ceil(reach) + 1;
        Map<Long, Double> pool = new LinkedHashMap<>();
        for (int a = qCx - r; a <= qCx + r; a++) {
            for (int b = qCz - r; b <= qCz + r; b++) {
                double need = on.need(a, b);
                if (need < reach && on.plain(a, b)) {
                    pool.put(key(a, b), need);
                }
            }
        }

        boolean closing = true;
        // Removing one column can expose its neighbours, so passes repeat until none is removed.
        // Iterating over a copy allows removal during a pass.
        while (closing) {
            closing = false;
            for (long k : List.copyOf(pool.keySet())) {
                int a = (int) (k >> 32);
                // Casting the low half to int restores a negative z.
                int b = (int) k;
                if (open(pool, on, a + 1, b) || open(pool, on, a - 1, b)
                        || open(pool, on, a, b + 1) || open(pool, on, a, b - 1)) {
                    pool.remove(k);
                    closing = true;
                }
            }
        }

        List<Cell> result = new ArrayList<>();
        for (Map.Entry<Long, Double> e : pool.entrySet()) {
            double d = e.getValue();
            // With reach 3.6: need under 1.44 gives depth 3, 2.592 or more gives 0, and anything
            // between gives 2.
            result.add(new Cell((int) (e.getKey() >> 32), (int) (long) e.getKey(),
                    d >= reach * 0.72 ? 0 : (d < reach * 0.4 ? 3 : 2)));
        }
        // The sort is stable, so ties keep the scan order, x then z.
        result.sort((x, y) -> Double.compare(pool.get(key(x.x(), x.z())),
                pool.get(key(y.x(), y.z()))));
        return result;
    }

    private static boolean open(Map<Long, Double> pool, Ground on, int a, int b) {
        return !pool.containsKey(key(a, b)) && !on.solid(a, b);
    }

    private static long key(int a, int b) {
        // The mask stops a negative z from filling the high half.
        return (long) a << 32 | b & 0xFFFFFFFFL;
    }
}
