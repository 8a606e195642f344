package tremor.entity;

/**
 * Entity ids for the minor parts of a tremor. They count down from
 * -1,000,000,000 in three separate ranges, one after the other: general ids,
 * pulses, then calls. Each counter wraps within its own range.
 */
public final class MinorIds {
    /**
     * General ids run from -1,000,000,000 to -1,134,217,727 (134,217,728 of them). Pulses then run
     * to -1,201,326,591, and calls to -1,268,435,455 (67,108,864 each), so the ranges never
     * overlap.
     */
    private static final int BASE = -1_000_000_000;
    private static final int PULSE_BASE = -1_134_217_728;
    private static final int CALL_BASE = -1_201_326_592;

    private static int next;
    private static int nextPulse;
    private static int nextCall;

    private MinorIds() {
    }

    /** The next id in the general range. */
    public static int next() {
        int id = BASE - next;
        // After the wrap, ids come around again from the top of the range.
        next = (next + 1) % 134217728;
        return id;
    }

    /** The next id in the pulse range. */
    static int nextPulse() {
        int id = PULSE_BASE - nextPulse;
        nextPulse = (nextPulse + 1) % 67108864;
        return id;
    }

    /** The next id in the call range. */
    static int nextCall() {
        int id = CALL_BASE - nextCall;
        nextCall = (nextCall + 1) % 67108864;
        return id;
    }
}
