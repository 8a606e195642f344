package tremor.hollow.level;

import java.util.List;

// Tells whether the part of a path ending at a given index runs straight.
final class Stretch {
    // How many steps back from the index the check looks.
    static final int STRAIGHT_CELLS = 7;
    // Least horizontal distance between the two ends of the checked part.
    static final double STRAIGHT_REACH = 6.0;

    private Stretch() {}

    // True when the cells from i - STRAIGHT_CELLS to i lie within one cell of the line
    // between the two ends, within one cell of the end's height, and the ends are at
    // least STRAIGHT_REACH apart. Always false while i < STRAIGHT_CELLS.
    static boolean straight(List<Long> path, int i) {
        if (i < STRAIGHT_CELLS) {
            return false;
        }
        long end = path.get(i);
        long back = path.get(i - STRAIGHT_CELLS);
        double dx = CellKey.x(end) - CellKey.x(back);
        double dz = CellKey.z(end) - CellKey.z(back);
        // Horizontal distance only; the height is checked per cell below.
        double length = Math.hypot(dx, dz);
        if (length < STRAIGHT_REACH) {
            return false;
        }
        // Checks STRAIGHT_CELLS + 1 cells, both ends included.
        for (int k = i - STRAIGHT_CELLS; k <= i; k++) {
            long cell = path.get(k);
            // Distance from the line via the cross product. With back (0, 0) and end (6, 0), cell
            // (3, 1) is 6 / 6 = 1 off and still passes.
            double off = Math.abs((CellKey.x(cell) - CellKey.x(back)) * dz
                - (CellKey.z(cell) - CellKey.z(back)) * dx) / length;
            if (off > 1.0 || Math.abs(CellKey.y(cell) - CellKey.y(end)) > 1) {
                return false;
            }
        }
        return true;
    }
}
