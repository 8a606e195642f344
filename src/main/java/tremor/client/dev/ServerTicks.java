package tremor.client.dev;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * How long the server's recent ticks took, for the {@code ticks} probe. A ring of the last {@link #KEPT} ticks, so it
 * can be read back later without having been asked beforehand.
 */
final class ServerTicks {
    /**
     * At 20 ticks a second, 4096 ticks hold roughly 205 seconds of history.
     */
    static final int KEPT = 4096;
    private static final long[] TIMES = new long[KEPT];
    private static long started;
    /** Ticks ended so far; the time of end N is stored at TIMES[N % KEPT]. */
    private static int ended;

    private ServerTicks() {
    }

    static void onStart(ServerTickEvent.Pre e) {
        started = System.nanoTime();
    }

    static void onEnd(ServerTickEvent.Post e) {
        long took = System.nanoTime() - started;
        synchronized (TIMES) {
            // Slots are reused: end N and end N + 4096 share one slot, so the oldest time is
            // overwritten.
            TIMES[ended++ % KEPT] = took;
        }
    }

    /** The count, not the previous tick's index: an index read before the tick ends is already the next tick's slot. */
    static int ended() {
        synchronized (TIMES) {
            return ended;
        }
    }

    /**
     * An index older than ended() - KEPT reads whichever newer tick now holds the slot.
     */
    static long took(int index) {
        synchronized (TIMES) {
            return TIMES[index % KEPT];
        }
    }
}
