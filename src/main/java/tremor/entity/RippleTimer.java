package tremor.entity;

import tremor.core.shape.RippleParams;

/**
 * The clock of one ripple's travel. A freeze starts it a charge's length
 * ahead of now; its age counts from that start.
 */
final class RippleTimer {

    /** The echo's duration in ticks. */
    static final long RUN_TICKS = Math.round(RippleParams.echo().duration() / 0.05);
    /** Ticks of charge before the ripple starts. */
    static final long CHARGE_TICKS = 20;
    /**
     * Marks a timer that was never frozen.
     */
    private static final long NEVER = Long.MIN_VALUE;

    private long start = NEVER;

    /**
     * Starts the ripple a charge's length from {@code now}, unless diving
     * or a ripple is already running.
     *
     * @return whether a ripple was started.
     */
    boolean freeze(long now, boolean diving) {
        // A freeze during the charge or the run is refused.
        if (diving || running(now)) return false;
        start = now + CHARGE_TICKS;
        return true;
    }

    /**
     * Whether the ripple is on its way at {@code now}, the charge included.
     */
    boolean running(long now) {
        // Freezing at tick 100 sets start to 120; it runs from tick 100 until tick 120 + RUN_TICKS
        // - 1.
        return start != NEVER && now >= start - CHARGE_TICKS && now - start < RUN_TICKS;
    }

    /** Ticks since the start; 65535 before the start, when never started,
     * or once it reaches that. */
    int age(long now) {
        // 65535 stands both for not started yet and for too old.
        return start == NEVER || now < start || now - start >= 65535
                ? 65535 : (int) (now - start);
    }
}
