package tremor.core.depth;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar at a crossing: the cells it owns along a line, and how far it has grown across them.
 *
 * The bar wakes once the player comes within range, grows while its recoil says so and shrinks
 * back when the recoil reverses. After the light goes out, a grace period scaled by the player's
 * distance holds off regrowth.
 */
public final class DepthBar {
    public static final int AWAKE = 18;
    public static final double WELL = 2.0;
    public static final double REST = 0.0;
    public static final double OUT = 1.0;
    public static final double BACK = 0.0;
    public static final double LENGTH = 4.0;
    public static final double TOUCH = 0.9;
    private final DepthTunnels.Crossing crossing;
    /** Each bar cell's key paired with the raw bits of its position along the line. */
    private final List<long[]> line = new java.util.ArrayList<>();
    private double front = 0;
    private boolean wasLit;
    private boolean awake;
    public static final double WAVER = 4.75;
    private final DepthOil.Recoil recoil = new DepthOil.Recoil(WAVER);
    public static final double PASS = 2.5;
    private double extra;

    /** The crossing cell and its two neighbours on the way, plus the crossing's side cells. */
    public DepthBar(DepthTunnels.Crossing crossing, List<int[]> way) {
        this.crossing = crossing;
        int j = crossing.at();
        // Line positions: the way neighbours sit at 1.5, the crossing at 0.5, and side cells at
        // -0.5, -1.5 and so on. at() must have a way cell on each side.
        add(way.get(j - 1), 1.5);
        add(way.get(j + 1), 1.5);
        add(way.get(j), 0.5);
        List<int[]> side = crossing.side();
        for (int i = 0; i < side.size(); i++) add(side.get(i), -0.5 - i);
    }

    private void add(int[] c, double at) {
        // Stored as raw bits so the key and the position fit in one long[].
        line.add(new long[]{DepthTunnels.key(c[0], c[1], c[2]), Double.doubleToLongBits(at)});
    }

    public DepthTunnels.Crossing crossing() {
        return crossing;
    }

    /**
     * @param near    distance to the nearest player
     * @param lit     whether the bar is lit this step
     * @param inReach whether the recoil may start
     * @param retreat how fast the front shrinks, per second
     */
    public void step(double dt, int near, boolean lit, boolean inReach, double retreat) {
        // Latches; nothing clears it.
        awake |= near <= AWAKE;
        // When the light goes out, grant a grace period that grows with distance.
        if (wasLit && !lit) extra = Math.max(0, (near + 1.5) / PASS - WAVER);
        wasLit = lit;
        // The recoil may only start once the bar has some growth.
        int way = recoil.step(dt, lit, inReach && front > 0);
        // The grace period holds growth back until it runs out.
        if (way > 0 && extra > 0) {
            // The grace period runs down only on steps that would otherwise grow.
            extra = Math.max(0, extra - dt);
            way = 0;
        }
        if (way < 0) front = Math.max(0, front - retreat * dt);
        // Only an awake bar grows.
        else if (way > 0 && awake) front = Math.min(1, front + 2.0 * dt);
    }

    /** Whether the cell at this line position is filled at the current front. */
    private boolean fills(double c) {
        // With front at most 1, negative positions fill once front is above 0, the crossing (0.5)
        // fills once front passes 0.5, and 1.5 never fills.
        return front > 0 && c < front && (c < 0 || c > front - 4);
    }

    /** The keys of all cells filled right now. */
    public List<Long> filled() {
        List<Long> out = new java.util.ArrayList<>();
        for (long[] c : line)
            if (fills(Double.longBitsToDouble(c[1]))) out.add(c[0]);
        return out;
    }

    public boolean open() {
        // True exactly while the crossing cell at 0.5 is unfilled.
        return front <= 0.5;
    }

    public boolean lit() {
        return recoil.lit();
    }

    public boolean awake() {
        return awake;
    }

    /** How far the bar has grown, from 0 to 1. */
    public double front() {
        return front;
    }

    /** The filled cell furthest along the line, or {@code Long.MIN_VALUE} if none is filled. */
    public long frontCell() {
        long best = Long.MIN_VALUE;
        double bestAt = -1e9;
        for (long[] c : line) {
            double at = Double.longBitsToDouble(c[1]);
            if (fills(at) && at > bestAt) {
                bestAt = at;
                best = c[0];
            }
        }
        return best;
    }

    /**
     * Whether the point touches any filled cell. Cells ahead of the line start are tested as a
     * sphere around the cell centre, the others as the cell's cube.
     */
    public boolean touches(double a, double b, double k) {
        for (long[] cell : line) {
            double at = Double.longBitsToDouble(cell[1]);
            if (!fills(at)) continue;
            long c = cell[0];
            double da = a - DepthTunnels.a(c) - 0.5, db = b - DepthTunnels.b(c) - 0.5,
                   dk = k - DepthTunnels.k(c) - 0.5;
            // Positive positions use a radius-0.9 sphere (0.81 is 0.9²); side cells use the unit
            // cube. The 0.5 offsets measure from the cell centre.
            boolean hit = at > 0
                    ? da * da + db * db + dk * dk < 0.81
                    : Math.abs(da) < 0.5 && Math.abs(db) < 0.5 && Math.abs(dk) < 0.5;
            if (hit) return true;
        }
        return false;
    }

}
