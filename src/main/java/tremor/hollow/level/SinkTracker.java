package tremor.hollow.level;

/**
 * How far a player has sunk into the floor, and how soft the layers of a sinking column are. Shared by
 * the server, which softens the ground, and the client, which draws the sinking.
 */
public final class SinkTracker {

    /** Softness is counted in 32nds of a block: 0 a whole block, 32 nothing left of it. */
    public static final int STEPS = 32;

    private SinkTracker() {
    }

    /**
     * How far the feet are below the focus, as a share of the standing eye height: 0 at or above the
     * focus, 1 once the eyes are under it.
     */
    public static double sink(double focusY, double feetY, float standingEyeHeight) {
        if (standingEyeHeight <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (focusY - feetY) / standingEyeHeight));
    }

    /**
     * The softness of the layer'th block down of a column sunk to {@code depth} blocks: how many 32nds
     * of that block are gone. 0 or less means the layer is untouched, and so is every layer under it.
     */
    public static int softness(double depth, int layer) {
        // Whole 32nds only, rounded down, so the ground never gives more than the depth asked for.
        // A depth of 2.96875 leaves the third layer at 31, a sliver still to stand on.
        return Math.min(STEPS, (int) Math.floor((depth - layer) * STEPS));
    }
}
