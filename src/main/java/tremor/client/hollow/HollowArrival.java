package tremor.client.hollow;

/**
 * When the Hollow's arrival is drawn on this client: only once the last round has been reached, and then either after
 * a long wait, or sooner for the player's own arrival.
 */
final class HollowArrival {
    /** Wait after which the player's own arrival is drawn even while still loading or busy. */
    static final int EASE_TICKS = 60;
    /** Wait after which any arrival is drawn. */
    static final int LAST_TICKS = 160;

    private HollowArrival() {
    }

    /** Whether this client should draw the arrival: at round 9, once {@link #LAST_TICKS} have passed, or for the
     *  player's own arrival once {@link #EASE_TICKS} have passed or nothing is loading and the player is idle. */
    static boolean drawn(int waited, boolean loading, boolean own, boolean idle, int round) {
        // && binds before ||, so the waits and idleness only count for the player's own arrival,
        // and round must be exactly 9.
        return round == 9 && (waited >= LAST_TICKS || own
                && (waited >= EASE_TICKS || !loading && idle));
    }
}
