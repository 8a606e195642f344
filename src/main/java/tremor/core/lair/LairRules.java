package tremor.core.lair;

/**
 * Sizes, timings and verdicts of a lair.
 */
public final class LairRules {
    private LairRules() {}

    /** Radius of a fresh pool, in blocks. */
    public static final double POOL_RADIUS = 3.6;
    public static final int POOL_SPREAD_TICKS = 34;
    public static final int GROW_TICKS = 240;

    /** Recede duration: at least this many ticks, else this many per block of radius. */
    static final int RECEDE_LEAST = 60;
    static final int RECEDE_PER_BLOCK = 28;

    public static final int TAKING_TICKS = 100;
    public static final int HOME_TICKS = 160;

    /** Core radius: at least this, else this share of the crater. */
    static final double CORE_FIRST = 2.4;
    static final double CORE_SHARE = 0.55;
    public static final double CORE_DEEP = 0.72;
    public static final double CORE_DEEPEST = 0.4;

    /** Shares of the radius beyond the pool that stay black and soaked. */
    static final double BLACK_SHARE = 0.16;
    static final double SOAKED_SHARE = 0.62;

    /** Darkness of the soaked, damp and black rings. */
    public static final float SOAKED = 0.84F;
    public static final float DAMP = 0.6F;
    public static final float BLACKEST = 0.93F;

    public static final int HEAVE_RADIUS = 4;

    /** The black core's radius for a given reach. */
    public static double black(double forceRadius) {
        // Never more than forceRadius. Reach 10 gives 3.6 + 6.4·0.16 = 4.624.
        return Math.min(forceRadius, POOL_RADIUS + Math.max(0.0, forceRadius - POOL_RADIUS)
                * BLACK_SHARE);
    }

    /** The soaked ring's radius for a given reach. */
    public static double soaked(double forceRadius) {
        double black = black(forceRadius);
        // Reach 10 gives 4.624 + 5.376·0.62 ≈ 7.96.
        return black + (forceRadius - black) * SOAKED_SHARE;
    }

    /** Darkness at a distance: three stacked rings, damp, soaked and black. */
    public static double dark(double qd, double qr, double qq, double qb) {
        // Each ring ramps over one block, the damp one ending at qr. Fully inside all three gives
        // 0.6 + 0.24 + 0.09 = 0.93, which is BLACKEST.
        return DAMP * Math.max(0.0, Math.min(1.0, qr - qd))
                + (SOAKED - DAMP) * Math.max(0.0, Math.min(1.0, qq - qd + 0.5))
                + (BLACKEST - SOAKED) * Math.max(0.0, Math.min(1.0, qb - qd + 0.5));
    }

    /** What happens to an old lair when no slot is free. */
    public enum Past {
        NO_NEW,
        REPLACE_OLDEST
    }

    /** What a death leaves behind. */
    public enum Fate {
        LAIR, LAIR_FOR_OLDEST, GONE
    }

    /** The pool radius at a stage, growing from the fresh pool toward the greatest radius. */
    public static double radius(int rank, int prepared, double plan) {
        // prepared 0 counts as 1, and a plan below POOL_RADIUS keeps POOL_RADIUS. Rank 2 of 4 with
        // plan 8 gives 5.8.
        double t = Math.max(0.0, Math.min(1.0, (double) rank / Math.max(1, prepared)));
        return POOL_RADIUS + (Math.max(POOL_RADIUS, plan) - POOL_RADIUS) * t;
    }

    /** The radius at a moment, moving linearly from r0 at t0 to r1 at t1. */
    public static double radiusAt(double r0, long t0, double r1, long t1, double now) {
        // When t1 ≤ t0 the result jumps to r1 instead of dividing by zero.
        if (now >= t1 || t1 <= t0) {
            return r1;
        }
        return now <= t0 ? r0 : r0 + (r1 - r0) * (now - t0) / (t1 - t0);
    }

    /** How far the crater has grown: 0 before the first stage, 1 at the last. */
    private static double craterShare(int stage, int stages) {
        // With more than one stage, stage 1 also gives 0, so growth shows from stage 2.
        return stage < 1 ? 0.0 : stages <= 1 ? 1.0
                : Math.max(0.0, Math.min(1.0, (double) (stage - 1) / (stages - 1)));
    }

    public static int craterRadius(int stage, int stages, int greatest) {
        return (int) Math.round(greatest * craterShare(stage, stages));
    }

    public static int craterDepth(int stage, int stages, int greatest) {
        double share = craterShare(stage, stages);
        // Once growing, depth is at least min(3, greatest). Greatest 10 at share 0.1 gives 3.
        return share == 0.0 ? 0 : Math.max(Math.min(3, greatest), (int) Math.round(greatest * share));
    }

    public static int tremors(int stage, int stages, int most) {
        double share = craterShare(stage, stages);
        // At least one tremor once growing.
        return share != 0.0 && most > 0 ? Math.max(1, (int) Math.round(most * share)) : 0;
    }

    public static double mounds(int stage, int stages, int most) {
        double share = craterShare(stage, stages);
        // Runs linearly from 1 at the first growing stage to most.
        return share != 0.0 && most > 0 ? 1.0 + (most - 1) * share : 0.0;
    }

    public static double heave(int most) {
        return most <= 0 ? 0.0 : Math.max(2.5, 0.7 * most);
    }

    /** Whether the lair has reached its last stage. */
    public static boolean big(int stage, int stages) {
        return stage >= Math.max(1, stages);
    }

    public static double core(int crater) {
        return Math.max(CORE_FIRST, CORE_SHARE * crater);
    }

    public static int recedeTicks(double radius) {
        // Radius 2 gives 60 ticks, and radius 5 gives 140.
        return Math.max(RECEDE_LEAST, (int) Math.round(RECEDE_PER_BLOCK * radius));
    }

    /** What a death leaves: a lair while slots are free, else by the past rule. */
    public static Fate death(boolean enabled, int lairs, int most, Past past) {
        if (enabled && most > 0) {
            return lairs < most ? Fate.LAIR : past == Past.REPLACE_OLDEST ? Fate.LAIR_FOR_OLDEST : Fate.GONE;
        }
        return Fate.GONE;
    }

    /** Whether a distance lies within the lair. */
    public static boolean at(double distance, double radius) {
        // Anything within the pool radius always counts.
        return distance <= Math.max(POOL_RADIUS, radius);
    }

    /** Whether a taking is over: long enough, and its target gone or out of the trial. */
    public static boolean over(boolean online, boolean inTrial, long ticks) {
        return ticks >= TAKING_TICKS && (!online || !inTrial);
    }

    /** A column's depth, deepened for sink depths past two blocks. */
    public static int columnDeep(int cellDeep, double sinkDepth) {
        // The 1e-06 keeps a depth a hair over a whole number from rounding up. Sink 3.5 adds 2.
        return cellDeep == 0 ? 0 : cellDeep + Math.max(0, (int) Math.ceil(sinkDepth - 1e-06) - 2);
    }

    /** Whether feet have sunk at least the sink depth below the top of a column. */
    public static boolean sunk(int topY, double feetY, double sinkDepth) {
        // topY + 1 is the column's top surface. The 0.001 absorbs float error.
        return topY + 1 - feetY >= sinkDepth - 0.001;
    }

    /** The sweep's verdict for one target. */
    public enum Answer {
        NONE, WELL, SWALLOW
    }

    /** What a side of the crater does. */
    public enum Side {
        CLOSED, CRUST, GIVE_WAY
    }

    /** The verdict for one target: none, a well where it is empty, else a swallow. */
    public static Answer answer(boolean clay, boolean anywhere, boolean pinned, boolean whole,
                                boolean mouth) {
        // && binds first: anywhere matters only together with whole. Any NONE case wins over
        // pinned.
        if (clay || mouth || anywhere && whole) {
            return Answer.NONE;
        }
        return pinned ? Answer.WELL : Answer.SWALLOW;
    }

    /** A whole side stays closed; otherwise a kept one gives way and the rest crusts. */
    public static Side side(boolean clay, boolean eternal) {
        return clay ? Side.CLOSED : eternal ? Side.GIVE_WAY : Side.CRUST;
    }

    /** Whether a point lies within a distance of a centre while the hold lasts. */
    public static boolean cleansed(double tx, double tz, double cx, double cz, double loss, long now, long until) {
        // The squared distance avoids a square root. until is exclusive, and a point exactly at
        // the loss distance is outside.
        return now < until && (tx - cx) * (tx - cx) + (tz - cz) * (tz - cz) < loss * loss;
    }
}
