package tremor.hollow.level;

import java.util.EnumMap;
import java.util.Map;

/**
 * Which secondary layers a level gets. Each is gated by the marks earned, and each can be
 * pinned on or off regardless.
 */
public final class Complications {

    /** A layer, with the marks it needs before it can turn up. */
    public enum Kind {
        /**
         * A layer turns up once marks reach this threshold (marks >= from).
         */
        CACHES(1),
        SLEEPERS(2),
        DARKNESS(4);

        final int from;

        Kind(int from) {
            this.from = from;
        }
    }

    /**
     * Static, so pins are shared by every level and last until released with null.
     */
    private static final Map<Kind, Boolean> FORCED = new EnumMap<>(Kind.class);
    private static boolean careful;

    private Complications() {
    }

    /** Pin a layer on or off regardless of what's earned; null releases it back to marks. */
    public static void force(Kind kind, Boolean on) {
        if (on == null) FORCED.remove(kind);
        else FORCED.put(kind, on);
    }

    /** The pin, if one is set. */
    public static Boolean forced(Kind kind) {
        return FORCED.get(kind);
    }

    public static boolean careful() {
        return careful;
    }

    public static void careful(boolean on) {
        careful = on;
    }

    /**
     * The marks a layer works with: a pin on lifts them to at least the layer's threshold,
     * a pin off gives none; otherwise the marks if enabled and reaching the threshold, else none.
     */
    static int marksFor(Kind kind, int marks, boolean marksEnabled) {
        Boolean forced = FORCED.get(kind);
        // A pin beats marksEnabled. For example, DARKNESS pinned on with 1 mark gives 4, and
        // pinned off gives 0 even with 10 marks.
        if (forced != null) return forced ? Math.max(marks, kind.from) : 0;
        return marksEnabled && marks >= kind.from ? marks : 0;
    }

    /** Caches from marks: none below one, two from three on, one otherwise. */
    static int caches(int marks) {
        // For example, 1 or 2 marks give 1 cache and 3 or more give 2.
        return marks < 1 ? 0 : marks >= 3 ? 2 : 1;
    }

    /** Sleepers from marks: none below two, then one per two marks, at most three. */
    static int sleepers(int marks) {
        // For example, 2 or 3 marks give 1, 4 or 5 give 2, and 6 or more give 3.
        return marks < 2 ? 0 : Math.max(1, Math.min(3, marks / 2));
    }
}
