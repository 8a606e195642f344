/*
 * Hearing state for one sleeper: a sound within OUTER wakes it when close or within INNER, and
 * otherwise makes it flinch at most once per MERGE ticks. After a wake it ignores everything for
 * SleeperSwell.TOTAL + DEAF, which is 164 ticks.
 */
package tremor.hollow;

public final class SleeperEar {

    public enum Answer { NONE, FLINCH, WAKE }

    public static final double INNER = 4.0D;

    public static final double OUTER = 7.0D;

    public static final int MERGE = 4;

    public static final int DEAF = 60;

    /**
     * Far enough back that the first sound is never muted.
     */
    private static final long NEVER = -1_000_000L;

    private long flinched = NEVER;

    private long wokeAt = NEVER;

    public Answer hear(long tick, double distance, boolean close) {
        if (tick < wokeAt + SleeperSwell.TOTAL + DEAF) return Answer.NONE;
        if (distance > OUTER) return Answer.NONE;
        if (close || distance <= INNER) {
            wokeAt = tick;
            return Answer.WAKE;
        }
        if (tick - flinched < MERGE) return Answer.NONE;
        flinched = tick;
        return Answer.FLINCH;
    }

    public long wokeAt() {
        return wokeAt;
    }
}
