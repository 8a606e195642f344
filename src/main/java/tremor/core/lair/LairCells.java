/*
 * Lays a lair's cells out in one flat array, each with a zone: the sealing flesh first, then the
 * backing wall, then the shape's air cells. The constructor takes the wall as every non-air face
 * neighbour of air and grows two more shells outward from it breadth-first. It then fills the
 * parallel cells, zones, xs and zs arrays through put, so one index means the same cell in all
 * four. Callers use seal and walls as range bounds and in() to visit indices by column.
 */
package tremor.core.lair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

public final class LairCells {
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * The wall counts as depth 1, so the shells run d = 2..SEAL, which gives two sealing shells.
     */
    public static final int SEAL = 3;

    /**
     * cells[0..seal) are the sealing flesh; [seal..walls) the backing wall; the air after that.
     */
    public final long[] cells;
    /**
     * A wall or seal cell takes the lowest zone among the cells that reached it; a wall cell
     * touching air of zones 4 and 2 gets 2.
     */
    public final int[] zones;
    public final int seal, walls;

    /**
     * Cached column coordinates let in() test the box without decoding keys.
     */
    private final int[] xs, zs;

    public LairCells(LairShape shape) {
        // The backing wall: every non-air cell touching air, with the lowest neighbouring zone.
        Map<Long, Integer> wall = new HashMap<>();
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
            int[] c = LairShape.cell(e.getKey());
            for (int[] s : SIDES) {
                long n = LairShape.key(c[0] + s[0], c[1] + s[1], c[2] + s[2]);
                if (!shape.air.containsKey(n))
                    wall.merge(n, e.getValue(), Math::min);
            }
        }
        // The sealing flesh, a breadth-first shell at a time off the wall.
        List<Map<Long, Integer>> layers = new ArrayList<>();
        Map<Long, Integer> last = wall;
        for (int d = 2; d <= SEAL; d++) {
            Map<Long, Integer> next = new HashMap<>();
            for (Map.Entry<Long, Integer> e : last.entrySet()) {
                int[] c = LairShape.cell(e.getKey());
                for (int[] s : SIDES) {
                    long n = LairShape.key(c[0] + s[0], c[1] + s[1], c[2] + s[2]);
                    // Skipping air, wall and every earlier shell (last included) keeps the shells
                    // from overlapping.
                    if (!shape.air.containsKey(n) && !wall.containsKey(n)
                            && layers.stream().noneMatch(l -> l.containsKey(n)))
                        next.merge(n, e.getValue(), Math::min);
                }
            }
            layers.add(next);
            last = next;
        }
        int sealed = layers.stream().mapToInt(Map::size).sum();
        int size = sealed + wall.size() + shape.air.size();
        cells = new long[size];
        zones = new int[size];
        xs = new int[size];
        zs = new int[size];
        int i = 0;
        for (int d = layers.size() - 1; d >= 0; d--) // the deepest of the seal first
            for (Map.Entry<Long, Integer> e : layers.get(d).entrySet())
                put(i++, e.getKey(), e.getValue());
        seal = i;
        for (Map.Entry<Long, Integer> e : wall.entrySet())
            put(i++, e.getKey(), e.getValue());
        walls = i;
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) // air last
            put(i++, e.getKey(), e.getValue());
    }

    private void put(int i, long key, int zone) {
        int[] c = LairShape.cell(key);
        cells[i] = key;
        zones[i] = zone;
        xs[i] = c[0];
        zs[i] = c[2];
    }

    /**
     * Every laid cell whose column lies in the box, in array order.
     */
    public void in(int minX, int minZ, int maxX, int maxZ, IntConsumer each) {
        // A linear scan over every cell; y is ignored and the bounds are inclusive.
        for (int i = 0; i < cells.length; i++)
            if (xs[i] >= minX && xs[i] <= maxX && zs[i] >= minZ && zs[i] <= maxZ)
                each.accept(i);
    }
}
