package tremor.entity;

import java.util.List;

/**
 * The belly's mob selection and cargo caps, kept free of Minecraft types so tests can probe them
 * directly.
 */
final class BellyRules {
    /** How many creatures the belly banks. */
    static final int MAX_MOBS = 64;

    /** How many dropped stacks the belly banks. */
    static final int MAX_ITEMS = 256;

    private BellyRules() {}

    /**
     * Should a living thing go into the belly? Anything named, owned, trading or tagged does;
     * players never do.
     */
    static boolean keepsMob(boolean isPlayer, boolean named, boolean tamed, boolean trades, boolean tagged) {
        // A player is never kept, even when named or tagged.
        return !isPlayer && (named || tamed || trades || tagged);
    }

    /**
     * Appends {@code entry} and trims the list to {@code cap} from the front, leaving the newest
     * arrivals in.
     */
    static <T> void add(List<T> list, T entry, int cap) {
        // Adds first and trims after, oldest first. With cap 3, adding d to [a, b, c] leaves [b,
        // c, d]; a cap of 0 leaves the list empty.
        list.add(entry);
        while (list.size() > cap) list.remove(0);
    }
}
