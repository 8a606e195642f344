package tremor.spawn;

/**
 * The shared cooldown rule: a window of {@code length} ticks running from a stamped game time.
 */
final class Cooldown {
    private Cooldown() {}

    /** How many ticks of the window stamped at {@code since} are left at {@code now}. An unset
     *  stamp ({@link Long#MIN_VALUE}), a stamp in the future or a non-positive length means no
     *  wait. 0 means the window is over. */
    static long remaining(long now, long since, long length) {
        if (since == Long.MIN_VALUE || since > now || length <= 0)
            return 0;
        long elapsed = now - since;
        // now - since can overflow to negative when since lies far below now; that counts as over.
        // Now 100, since 40, length 100 leaves 40.
        return elapsed < 0 || elapsed >= length ? 0 : length - elapsed;
    }
}
