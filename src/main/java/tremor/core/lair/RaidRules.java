package tremor.core.lair;

/**
 * The raid's numbers: wave sizes from {@link #minis}, release pacing from
 * {@link #releaseGap} and {@link #release}, the end of a wave from
 * {@link #over}, all scaled by the number of players through {@link #crowd}
 * and by earlier failures through {@link #strength}.
 */
public final class RaidRules {
    public static final int LEAD_TICKS = 160;
    public static final int NEXT_TICKS = 60;
    /** Base ticks between releases, shortened by crowd and strength. */
    public static final int RELEASE_GAP = 26;
    /** Ticks after a wave's last release before the wave is over. */
    public static final int WAVE_REST = 100;
    public static final int TRICKLE_EVERY = 160;
    public static final int TRICKLE_MORE = 80;
    /** Base number alive at once, scaled by crowd and strength. */
    public static final int MAX_ALIVE = 7;

    /** The crowd curve: tempo added per extra player, counting at most {@link #CROWD} players. */
    public static final double MORE_EACH = 0.5;
    public static final int CROWD = 4;

    /** Strength added per failed raid, counting at most {@link #FAILED_MOST} failures. */
    public static final double FAILED_EACH = 0.25;
    public static final int FAILED_MOST = 4;

    /** The most extra fingers earlier failures add. */
    public static final int MORE_FINGERS = 2;

    /** The number of stages; see {@link #stage}. */
    public static final int STAGES = 4;
    public static final int LATCH_TICKS = 10;
    public static final int MEND_TICKS = 30;
    public static final int DROP_TICKS = 10;
    public static final int REOPEN_TICKS = 80;
    public static final int HITS = 3;
    public static final int HITS_HARD = 2;
    public static final int CRACKED = 6;

    public static final int EASE_TICKS = 60;

    public static final int FEED_TICKS = 60;

    public static final double AWAY = 6.0;

    public static final double SURFACE_REACH = 3.0;
    public static final double SURFACE_HEIGHT = 2.50;
    public static final double RISE_AT = 2.3;
    public static final int GAP_CELLS = 2;

    public static final int UP_TICKS = 26;
    public static final int RISE_TICKS = 6;
    public static final int SINK_TICKS = 7;
    public static final int BITE_AT = 9;
    public static final int HIT_FROM = 3;
    public static final int HIT_UNTIL = 22;
    public static final double BITE_REACH = 2.9;

    public static final int REST_TICKS = 30;

    /** A mini's speed in the first wave. */
    public static final double MINI_SPEED = 0.095;
    /** What each later wave adds to a mini's speed. */
    public static final double MINI_SPEED_WAVE = 0.008;

    public static final int BURST_TICKS = 8;

    /** Base ambush interval and cap, scaled by {@link #crowd}. */
    public static final int AMBUSH_EVERY = 160;
    public static final int AMBUSH_MORE = 60;
    public static final int AMBUSH_AHEAD = 10;
    public static final int AMBUSH_SPREAD = 4;
    public static final int AMBUSH_MOST = 2;
    public static final int AMBUSH_CLEAR = 12;

    private RaidRules() {
    }

    /** Minis in wave {@code wave}: none before the first, then two more than the wave number. */
    public static int minis(int wave) {
        return wave <= 0 ? 0 : 2 + wave;
    }

    /** The wave's release index for one player, or {@code -1} on a tick that releases nothing. */
    public static int release(long into, int wave) {
        return release(into, wave, 1);
    }

    /** Whether the wave is over for one player. */
    public static boolean over(long into, int wave) {
        return over(into, wave, 1);
    }

    /**
     * The tempo factor for {@code players} players: 1 for one, rising by
     * {@link #MORE_EACH} per extra player up to {@link #CROWD}.
     */
    public static double crowd(int players) {
        // Players below 1 count as 1, above 4 as 4: 3 players give 2.0, the most is 2.5.
        int extra = Math.min(CROWD, Math.max(1, players)) - 1;
        return 1.0 + MORE_EACH * extra;
    }

    /**
     * The strength factor (>=1) after {@code failed} failed raids, rising by
     * {@link #FAILED_EACH} each, capped at {@link #FAILED_MOST} failures.
     */
    public static double strength(int failed) {
        // Negative failure counts count as 0; four or more give 2.0.
        return 1.0 + FAILED_EACH * Math.min(FAILED_MOST, Math.max(0, failed));
    }

    /** Extra fingers after {@code failed} failed raids, at most {@link #MORE_FINGERS}. */
    public static int moreFingers(int failed) {
        return Math.min(MORE_FINGERS, Math.max(0, failed));
    }

    /** Minis in a wave with {@code players} players. */
    public static int minis(int wave, int players) {
        return minis(wave, players, 0);
    }

    /** Minis in a wave, scaled by crowd and strength. */
    public static int minis(int wave, int players, int failed) {
        // Wave 3, 2 players, 1 failure: 5 × 1.5 × 1.25 = 9.375, so 9.
        return (int) Math.round(minis(wave) * crowd(players) * strength(failed));
    }

    /** Ticks between releases with {@code players} players. */
    public static int releaseGap(int players) {
        return releaseGap(players, 0);
    }

    /** Ticks between releases, shortened by crowd and strength. */
    public static int releaseGap(int players, int failed) {
        // 26 at base and 5 at most crowd and strength (26 / 5 = 5.2), never 0, so release() can
        // divide by it.
        return (int) Math.round(RELEASE_GAP / (crowd(players) * strength(failed)));
    }

    /** How many may be alive at once with {@code players} players. */
    public static int maxAlive(int players) {
        return maxAlive(players, 0);
    }

    /** How many may be alive at once, scaled by crowd and strength. */
    public static int maxAlive(int players, int failed) {
        return (int) Math.round(MAX_ALIVE * crowd(players) * strength(failed));
    }

    /** The surge size with {@code players} players: the crowd factor, rounded. */
    public static int surge(int players) {
        // Math.round rounds halves up: 2 players give 2, 4 give 3.
        return (int) Math.round(crowd(players));
    }

    /** The ambush cap with {@code players} players. */
    public static int ambushMost(int players) {
        return (int) Math.round(AMBUSH_MOST * crowd(players));
    }

    /** The ambush interval with {@code players} players; more players, shorter. */
    public static int ambushEvery(int players) {
        // One player gives 160 ticks; four give 64.
        return (int) Math.round(AMBUSH_EVERY / crowd(players));
    }

    /** The wave's release index with {@code players} players, or {@code -1}. */
    public static int release(long into, int wave, int players) {
        return release(into, wave, players, 0);
    }

    /** The index of the mini released {@code into} ticks into the wave, or {@code -1} on any other tick and once all are out. */
    public static int release(long into, int wave, int players, int failed) {
        int gap = releaseGap(players, failed);
        // Only ticks on the gap grid release. Negative ticks and wave 0 (no minis) never do.
        if (into < 0 || into % gap != 0) return -1;
        long i = into / gap;
        return i < minis(wave, players, failed) ? (int) i : -1;
    }

    /** Whether the wave is over with {@code players} players. */
    public static boolean over(long into, int wave, int players) {
        return over(into, wave, players, 0);
    }

    /** The wave is over {@link #WAVE_REST} ticks after its last release. */
    public static boolean over(long into, int wave, int players, int failed) {
        // The last release comes at (n - 1) × gap. Wave 1 alone: 3 minis, gap 26, over from tick
        // 152. With no minis this falls to WAVE_REST - gap.
        return into >= (long) (minis(wave, players, failed) - 1) * releaseGap(players, failed) + WAVE_REST;
    }

    /**
     * The runner to follow: the current one while it is still in, otherwise
     * the one in that is nearest the heart; {@code -1} if none is in.
     */
    public static int runner(int runner, boolean[] in, double[] toHeart) {
        // The current runner is kept while in, even if another is nearer, so the follow target
        // doesn't flicker. in and toHeart must be the same length.
        if (runner >= 0 && in[runner]) return runner;
        int best = -1;
        for (int i = 0; i < in.length; i++)
            if (in[i] && (best < 0 || toHeart[i] < toHeart[best]))
                best = i;
        return best;
    }

    /** The stage after {@code spirals} are broken: one more, at most {@link #STAGES}. */
    public static int stage(int spirals) {
        // 0 spirals give stage 1; 3 or more give STAGES.
        return Math.min(STAGES, 1 + spirals);
    }

    /** The bite's value at a difficulty: none at 0, highest from 3 on. */
    public static float bite(int difficulty) {
        // Negative difficulties also fall to the default.
        return switch (difficulty) {
            case 0 -> 0f;
            case 1 -> 2f;
            case 2 -> 3f;
            default -> 4.5f;
        };
    }

    /**
     * A mini's speed in wave {@code wave}: {@link #MINI_SPEED}, plus
     * {@link #MINI_SPEED_WAVE} for each wave after the first.
     */
    public static double miniSpeed(int wave) {
        // Waves 0 and 1 use the base speed. Wave 5 gives 0.095 + 4 × 0.008 = 0.127.
        return MINI_SPEED + MINI_SPEED_WAVE * Math.max(0, wave - 1);
    }
}
