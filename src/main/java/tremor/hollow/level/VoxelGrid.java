package tremor.hollow.level;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The level builder's box of cells: rock, air or water, kept apart from any world so plans can be
 * tried and thrown away. Cells outside the box read as rock.
 */
public final class VoxelGrid {

    /** What a cell holds. 0 is rock, so a fresh grid is solid. */
    public static final int ROCK = 0, AIR = 1;

    /** Where a builder may change cells. */
    @FunctionalInterface
    public interface Region {
        boolean allows(int x, int y, int z);
    }

    private final int minX, minY, minZ, maxX, maxY, maxZ;
    /** Side lengths; the index runs x fastest, then z, then y. */
    private final int sx, sz;
    private final byte[] cells;

    /** A solid box from the min corner to the max corner, both included. */
    public VoxelGrid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(minX, minY, minZ, maxX, maxY, maxZ,
                new byte[(maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1)]);
    }

    private VoxelGrid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, byte[] cells) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.sx = maxX - minX + 1;
        this.sz = maxZ - minZ + 1;
        this.cells = cells;
    }

    public VoxelGrid copy() {
        return new VoxelGrid(minX, minY, minZ, maxX, maxY, maxZ, Arrays.copyOf(cells, cells.length));
    }

    public int minX() {
        return minX;
    }

    public int maxX() {
        return maxX;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxZ() {
        return maxZ;
    }

    /** How many cells the box holds; every index is below this. */
    public int volume() {
        return cells.length;
    }

    /**
     * The cell's place in the arrays sized by {@link #volume}: x fastest, then z, then y. Not checked;
     * ask {@link #contains} first for cells that may lie outside.
     */
    public int index(int x, int y, int z) {
        return (x - minX) + sx * ((z - minZ) + sz * (y - minY));
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** What the cell holds; rock outside the box. */
    public int get(int x, int y, int z) {
        return contains(x, y, z) ? cells[index(x, y, z)] : ROCK;
    }

    public void set(int x, int y, int z, int v) {
        cells[index(x, y, z)] = (byte) v;
    }

    /** Not rock: air or water. */
    public boolean open(int x, int y, int z) {
        return get(x, y, z) != ROCK;
    }

    /** A body can be in it: air or water, inside the box. */
    public boolean passable(int x, int y, int z) {
        return open(x, y, z);
    }

    /** Open and not water. */
    public boolean dry(int x, int y, int z) {
        return get(x, y, z) == AIR;
    }

    /** Feet and head room, with rock of the box under the feet. */
    public boolean standable(int x, int y, int z) {
        return passable(x, y, z) && passable(x, y + 1, z) && contains(x, y - 1, z) && !open(x, y - 1, z);
    }

    /** Opens the cell to air; cells outside the box are left. */
    public void carve(long cell) {
        int x = CellKey.x(cell), y = CellKey.y(cell), z = CellKey.z(cell);
        if (contains(x, y, z)) set(x, y, z, AIR);
    }

    /** Fills the cell with rock; cells outside the box are left. */
    public void fill(long cell) {
        int x = CellKey.x(cell), y = CellKey.y(cell), z = CellKey.z(cell);
        if (contains(x, y, z)) set(x, y, z, ROCK);
    }

    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * The open cells sharing a side with a carved cell that are neither carved nor kept: where the
     * carve would break into other air. In the order they are met.
     */
    public Collection<Long> leaksAround(Set<Long> carve, Set<Long> keep) {
        Set<Long> leaks = new LinkedHashSet<>();
        for (long cell : carve) {
            int x = CellKey.x(cell), y = CellKey.y(cell), z = CellKey.z(cell);
            for (int[] s : SIDES) {
                long next = CellKey.of(x + s[0], y + s[1], z + s[2]);
                if (open(x + s[0], y + s[1], z + s[2]) && !carve.contains(next) && !keep.contains(next)) {
                    leaks.add(next);
                }
            }
        }
        return leaks;
    }
}
