package tremor.core.depth;

import tremor.core.chase.ChasePace;

/**
 * Per-difficulty tuning for the depth act. EASY and NORMAL currently share the same values.
 */
public record DepthAct(
        double charge,
        double crank,
        double retreat,
        int barred,
        double room) {

    public static final DepthAct EASY = new DepthAct(5, 1.0, 2.6, 1, 11);
    public static final DepthAct NORMAL = new DepthAct(5, 1.0, 2.6, 1, 11);
    public static final DepthAct HARD = new DepthAct(3.2, 1.0, 2.0, 3, 6);

    public static final double SWIM = 3.3;

    /**
     * Any value below 2, including zero or negative, falls back to EASY.
     */
    public static DepthAct of(int difficulty) {
        return difficulty >= 3 ? HARD : difficulty == 2 ? NORMAL : EASY;
    }

    /** The chase pace for this difficulty; only hard uses the tighter one. */
    public static ChasePace.Tuning pace(int difficulty) {
        // Difficulty 2 gets ChasePace.EASY, not a separate normal pace.
        return difficulty >= 3 ? ChasePace.HARD : ChasePace.EASY;
    }
}
