package tremor.core.behavior;

/**
 * How deep a creature is. Fixed rules:
 *
 * <ul>
 *   <li>share(y, shallowY, deepY): 0 at the shallow, 1 at the deep, linear between.</li>
 *   <li>factor(full, share): 1 at share 0, {@code full} at share 1, linear between.</li>
 * </ul>
 */
public final class Depth {
    private Depth() {
    }

    /** 0 at the shallow, 1 at the deep; beyond them the reading holds. */
    public static double share(double y, double shallowY, double deepY) {
        // Shallow must lie above deep. Otherwise, or on NaN, the share is 0. With shallow 60 and
        // deep 20, y 40 gives 0.5.
        if (!(shallowY > deepY)) return 0;
        return Math.max(0.0, Math.min(1.0, (shallowY - y) / (shallowY - deepY)));
    }

    public static double factor(double full, double share) {
        // With full 2, a share of 0.5 gives 1.5.
        return 1 + (full - 1) * share;
    }
}
