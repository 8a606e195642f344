package tremor.awakening;

/**
 * A phase timed against world game time: the tick it started at and its
 * length in ticks.
 */
public record PhaseClock(long start, int ticks) {

	/**
	 * Zero is allowed: such a phase is never over and has nothing left.
	 */
	public PhaseClock {
		if (ticks < 0) {
			throw new IllegalArgumentException("negative phase length " + ticks);
		}
	}

	/** Ticks since the phase began, never negative. */
	public long elapsed(long now) {
		return Math.max(0, now - start);
	}

	/** Ticks left, never negative; zero for a zero-length phase. */
	public long remaining(long now) {
		// With start 100 and 20 ticks: at 112, 8 are left; at 90, all 20.
		return ticks == 0 ? 0 : Math.max(0, ticks - elapsed(now));
	}

	/** Whether a phase of positive length has run its course. */
	public boolean over(long now) {
		return ticks > 0 && elapsed(now) >= ticks;
	}
}
