package tremor.core.behavior;

/**
 * The trap rules worked out as plain numbers. Each is a pure function, so it can be put under
 * test without the running game.
 */
public final class TrapRules {

    /** How hard a strike lands. */
    public enum Strike {
        BREAK,
        TEAR,
        PULL;
    }

    /** What happens after a catch. */
    public static Catch afterCatch(int held, int capacity, double roll) {
        // A catch of exactly capacity is not a burst; only strictly more bursts.
        if (held > capacity) return Catch.BURST;
        // A spill needs both a nearly full trap and a roll below SPILL_CHANCE; otherwise
        // everything is held.
        return nearlyFull(held, capacity) && roll < SPILL_CHANCE ? Catch.SPILL : Catch.HELD;
    }

    public enum Catch {
        /** Everything caught stays inside. */
        HELD,
        /** Part of the catch spills out. */
        SPILL,
        /** Over capacity: the crate bursts. */
        BURST;
    }

    /** Whether a catch is far enough from empty to count as nearly full. */
    public static boolean nearlyFull(int held, int capacity) {
        // The held > 0 test stops an empty trap of capacity 0 from counting, since ceil(0) is 0.
        // Capacity 10 needs ceil(7.5) = 8.
        return held > 0 && held >= Math.ceil(capacity * NEARLY);
    }

    /** How full, as one of {@link #STAGES} stages; 0 when empty. */
    public static int stage(int held, int capacity) {
        if (held <= 0) return 0;
        // Capacity 10: held 3 gives ceil(1.2) = 2, held 10 gives 4, and anything over capacity
        // stays at STAGES.
        return Math.min(STAGES, Math.max(1, (int) Math.ceil((double) (STAGES * held) / capacity)));
    }

    /** The comparator signal, 1..15 while anything is held. */
    public static int comparator(int held, int capacity) {
        if (held <= 0) return 0;
        // Capacity 64 with 1 held rounds to 0, so the floor of 1 keeps any catch visible; over
        // capacity stays at 15.
        return Math.max(1, Math.min(15, (int) Math.round(15.0 * held / capacity)));
    }

    /** Radius of the crater blasted out; 0 below half full. */
    public static int craterRadius(int held, int capacity) {
        double share = (double) held / capacity;
        // Half full gives 2, full gives round(6) = 6, and only a catch over capacity reaches the
        // cap of 7.
        return share < 0.5 ? 0 : (int) Math.min(CRATER_MOST, Math.round(CRATER_LEAST + CRATER_GROWTH * (share - 0.5)));
    }

    /** The length of the rift torn when the catch is over capacity; 0 otherwise. */
    public static int riftLength(int held, int capacity) {
        // 17 per held, clamped: 5 held gives 110, 7 gives 119, 9 gives 150.
        return held <= capacity ? 0 : (int) Math.max(RIFT_LEAST, Math.min(RIFT_MOST, Math.round(RIFT_PER_HELD * held)));
    }

    /** How wide the sink runs from the crate while it fills, as a radius. */
    public static double poolRadius(int held, int capacity) {
        // Empty is 0, not POOL_LEAST; any catch starts near 0.8 and reaches 3.5 at full or over.
        if (held <= 0) return 0.0;
        double t = Math.min(1.0, (double) held / capacity);
        return POOL_LEAST + POOL_GROWTH * t;
    }

    /**
     * How far cracked a block at the given distance is: {@code -1} for none, otherwise a 0..9
     * break stage.
     */
    public static int crack(double presentedChance, double distance, double roll) {
        double longestRow = CRACK_LEAST + CRACK_GROWTH * presentedChance;
        if (distance > longestRow) return -1;
        // Chance 1, roll 0 and distance 0 give 10.8, capped to 9; at distance 3 it is 8.4,
        // truncated to 8.
        double stage = (presentedChance - 0.1 - 0.4 * roll) * 12.0 - 0.8 * distance;
        return stage < 0.0 ? -1 : (int) Math.min(9, stage);
    }

    /**
     * The beat, in ticks, at a stage: empty waits longest and the beats close together as it fills.
     */
    public static int beatTicks(int stage) {
        // Out-of-range stages are clamped, so BEAT_TICKS must hold STAGES + 1 entries.
        return BEAT_TICKS[Math.max(0, Math.min(STAGES, stage))];
    }

    /** How loud the hum is: nothing until nearly full, then swelling with the catch. */
    public static double humLoudness(int held, int capacity) {
        return nearlyFull(held, capacity) ? HUM_LOUDNESS * Math.min(1.0, (double) held / capacity) : 0.0;
    }

    static final double NEARLY = 0.75;
    static final double SPILL_CHANCE = 0.5;
    static final int CRATER_LEAST = 2;
    static final double CRATER_GROWTH = 8.0;
    static final int CRATER_MOST = 7;
    static final double RIFT_PER_HELD = 17.0;
    static final int RIFT_LEAST = 110;
    static final int RIFT_MOST = 150;
    public static final double RIFT_WIDE = 1.4;
    static final double POOL_LEAST = 0.8;
    static final double POOL_GROWTH = 2.7;
    static final double CRACK_LEAST = 1.5;
    static final double CRACK_GROWTH = 3.5;
    /** Beat length for stages 0..4, shortening as the trap fills. */
    private static final int[] BEAT_TICKS = {64, 48, 32, 16, 10};
    /** Loudness of the hum when full. */
    static final double HUM_LOUDNESS = 8.0;

    // Phases of the strike, in ticks, in the order they play out.
    public static final int LIFT = 26;
    public static final int HANG = 4;
    public static final int FALL = 2;
    public static final int SETTLE = 2;
    public static final int CLICK = 5;
    public static final int BLOW = 32;

    // When and how far the trap calls out.
    public static final int CALL_AFTER = 3600;
    public static final int CALL_EVERY = 2400;
    public static final double CALL_LEAST = 28.0;
    public static final double CALL_MOST = 40.0;
    public static final int CALL_GAP = 60;

    // How far the collar rises, and how far it sinks below rest after the fall.
    static final double TRAVEL = 4.0 * 2.0;
    static final double SINK = 2.0;

    private TrapRules() {}

    /** How hard a strike of the given mass lands. */
    public static Strike strike(int strength) {
        // Strength 4 and up breaks, 2 or 3 tears, and 1, 0 or less pulls.
        return strength >= HUGE ? Strike.BREAK : strength > 1 ? Strike.TEAR : Strike.PULL;
    }

    /** The mass from which a strike breaks. */
    public static final int HUGE = 4;

    /** The number of fill stages. */
    public static final int STAGES = 4;

    /** The collar's height at a tick of the strike: lifted, held, dropped past rest, and settled back. */
    public static double collar(double ticks) {
        // The negated test also sends NaN to rest. The motion spans LIFT + HANG + FALL + SETTLE =
        // 34 ticks; CLICK and BLOW play no part here.
        if (!(ticks > 0.0 && ticks < LIFT + HANG + FALL + SETTLE)) return 0.0;
        if (ticks < LIFT) return TRAVEL * ticks / LIFT;
        if (ticks < LIFT + HANG) return TRAVEL;
        if (ticks < LIFT + HANG + FALL) {
            double f = (ticks - LIFT - HANG) / FALL;
            // The fall ends at -SINK, not 0: at f = 1 it is 8 - 10 = -2, and halfway, at tick 31,
            // it is 5.5.
            return TRAVEL - (TRAVEL + SINK) * f * f;
        }
        // Rises linearly from -SINK back to 0 over SETTLE ticks.
        return -SINK * (1.0 - (ticks - (LIFT + HANG + FALL)) / SETTLE);
    }
}
