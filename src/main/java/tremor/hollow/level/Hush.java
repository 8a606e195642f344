package tremor.hollow.level;

/**
 * The level's noise: jumps up on loud ticks, holds for a while once quiet, then fades.
 */
final class Hush {

    /** The least level a loud tick leaves. */
    static final double STEP = 0.7;
    /** What each loud tick adds. */
    static final double MORE = 0.3;
    /** Quiet ticks before the fade starts. */
    static final int HOLD = 20;
    /** Ticks a full level takes to fade away. */
    static final int FADE = 80;

    private double level;
    private int quiet;

    /** Advance one tick, loud or quiet. */
    void tick(boolean loud) {
        if (loud) {
            // The first loud tick from silence jumps to 0.7. The next one reaches the cap of 1.
            level = Math.min(1, Math.max(level + MORE, STEP));
            quiet = 0;
        } else if (++quiet > HOLD) {
            level = Math.max(0, level - 1.0 / FADE);
        }
    }

    double level() {
        return level;
    }
}
