package tremor.hollow.events;

/** The trap's bite and rest, written once so every caller agrees on when a bite fires. */
public final class BiteRules {
	/** Damage of one bite. */
	public static final float TRAP_BITE = 12f;

	/** Three seconds between bites. */
	public static final int TRAP_REST_TICKS = 60;

	/** Ticks for the jaw to open. */
	public static final int TRAP_OPENS_TICKS = 38;

	private BiteRules() {
	}

	/** Whether the trap bites: stood on it, not sprung, and rested since the last bite. */
	public static boolean trapBites(boolean sprung, long bitAt, long now, boolean stoodOn) {
		return stoodOn && !sprung && !resting(bitAt, now);
	}

	/** Whether it is still resting since the last bite. */
	public static boolean resting(long bitAt, long now) {
		// Long.MIN_VALUE means never bitten, so the first bite is not held back. After a bite at
		// tick 100 it rests through 159 and may bite at 160.
		return bitAt != Long.MIN_VALUE && now - bitAt < TRAP_REST_TICKS;
	}
}
