package tremor.entity;

/** Timing rule for drops left behind by a death. */
final class DeathDrops {
    private DeathDrops() {}

    /** {@code true} when {@code now} lies within {@code closeTicks} ticks after {@code diedAt}. */
    static boolean spared(long diedAt, long now, long closeTicks) {
        long age = now - diedAt;
        // Spared only within [diedAt, diedAt + closeTicks). A clock before the death or a
        // closeTicks of 0 or less never spares.
        return age >= 0 && age < closeTicks;
    }
}
