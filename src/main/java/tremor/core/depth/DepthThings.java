package tremor.core.depth;

import java.util.ArrayList;
import java.util.List;

/** Where the barrels go in one tunnel set; pure layout. */
public final class DepthThings {
    private DepthThings() {}

    public static final int SLOTS = 27;
    public static final int MOST = 3;

    /** How many barrels the stacks need; never more than MOST. */
    public static int barrels(int stacks) { return Math.min(MOST, (stacks + SLOTS - 1) / SLOTS); }

    /** The places barrels go: on the side away from t.barrel(), stepping past kind 8 cells,
        one step apart along k. */
    public static List<int[]> cells(DepthTunnels t, int count) {
        // A barrel x of zero or less sends the barrels to the positive side.
        int away = t.barrel()[0] > 0 ? -1 : 1;
        List<int[]> out = new ArrayList<>();
        int k = 5;
        // k runs from 5 to 9, so fewer than count places come back if the row runs out first.
        while (out.size() < Math.min(count, MOST) && k < 10) {
            int a = away;
            while (t.kind(a, 1, k) == 8) a += away;
            // The fourth entry faces back toward the barrel's side.
            out.add(new int[] {a, 1, k, -away});
            k++;
        }
        return out;
    }
}
