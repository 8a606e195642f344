package tremor.config;

import java.util.Locale;

/**
 * Presets over the same knobs. NORMAL leaves the settings as they are; the other rungs scale them:
 * how much the tremor hears, how angry it gets, how fast, how many, how long the build-up and the
 * time in the hollow last, how far the node is, how fast it closes in, how often it ambushes, how
 * hard it strikes, and what a defeat does.
 */
public enum Difficulty {
    /**
     * Hears less, angers slower, moves slower, spawns less often, gathers fewer tremors, builds up
     * longer, strikes softer, and a defeat does not kill.
     */
    CALM(1.5, 0.6, 0.85, 0.5, -2, 1.7, 1.5, 0.75, 0.75, 0.45, 0.5, Defeat.SPARED),
    /** The settings as the player has them. */
    NORMAL(1.0, 1.0, 1.0, 1.0, 0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, Defeat.AS_SET),
    /** Harsher than the settings, and a defeat kills. */
    HARD(0.75, 1.3, 1.15, 1.5, 1, 0.7, 0.83, 1.17, 1.25, 1.4, 1.5, Defeat.LETHAL),
    /** The harshest: swiftest, angriest, and a defeat kills and takes everything. */
    NIGHTMARE(0.6, 1.6, 1.3, 2.0, 2, 0.55, 0.67, 1.33, 1.5, 2.0, 2.0, Defeat.LETHAL_EMPTY);

    /** What a lost struggle does to the body. */
    public enum Defeat {SPARED, AS_SET, LETHAL, LETHAL_EMPTY}

    /**
     * Each is a factor where 1.0 leaves the setting unchanged, except moreTremors, which is added.
     * hearing scales a threshold, so above 1 hears less: CALM turns a threshold of 10 into 15.
     */
    private final double hearing;
    private final double anger;
    private final double speed;
    private final double spawns;
    private final int moreTremors;
    private final double buildup;
    private final double hollowTime;
    private final double nodeDistance;
    private final double closing;
    private final double ambush;
    private final double damage;
    private final Defeat defeat;

    /**
     * The constants list these by position, so moving a parameter shifts that value in every
     * preset.
     */
    Difficulty(double hearing, double anger, double speed, double spawns, int moreTremors, double buildup,
               double hollowTime, double nodeDistance, double closing, double ambush, double damage, Defeat defeat) {
        this.hearing = hearing;
        this.anger = anger;
        this.speed = speed;
        this.spawns = spawns;
        this.moreTremors = moreTremors;
        this.buildup = buildup;
        this.hollowTime = hollowTime;
        this.nodeDistance = nodeDistance;
        this.closing = closing;
        this.ambush = ambush;
        this.damage = damage;
        this.defeat = defeat;
    }

    /**
     * Read from the config on every call, never kept here.
     */
    public static Difficulty current() {
        return TremorConfig.COMMON.difficulty.get();
    }

    /** The configured hearing threshold, scaled by the rung. */
    public double hearingThreshold(double configured) {
        return configured * hearing;
    }

    /** The configured anger, scaled by the rung. */
    public double anger(double configured) {
        return configured * anger;
    }

    /** Multiplies the tremor's movement and pace. */
    public double speed() {
        return speed;
    }

    /** The configured spawn chance, scaled by the rung and capped at 1. */
    public double spawnChance(double configured) {
        // Capped because a rung can push a chance past 1: 0.6 on NIGHTMARE (x2.0) is 1.2, returned
        // as 1.0.
        return Math.min(1.0, configured * spawns);
    }

    /** At least one tremor ever roams, whatever the rung asks of it. */
    public int maxTremors(int configured) {
        // CALM's -2 on a configured 1 gives -1, which this floor raises to 1.
        return Math.max(1, configured + moreTremors);
    }

    /** The build-up in ticks, scaled by the rung; at least one second. */
    public int buildupTicks(int seconds) {
        // Seconds times 20 ticks, scaled and rounded. 10 s on CALM is 10 * 20 * 1.7 = 340 ticks; 0
        // s gets the 20-tick floor.
        return Math.max(20, (int) Math.round(seconds * 20 * buildup));
    }

    /** The configured time in the hollow, scaled by the rung. */
    public double hollowSeconds(double configured) {
        return configured * hollowTime;
    }

    /** The configured node distance, scaled by the rung. */
    public double nodeDistance(double configured) {
        return configured * nodeDistance;
    }

    /** How fast the tremor closes in. */
    public double closeSpeed(double configured) {
        return configured * closing;
    }

    /** The configured ambush chance, scaled by the rung and capped at 1. */
    public double ambushChance(double configured) {
        return Math.min(1.0, configured * ambush);
    }

    /** The configured damage, scaled by the rung. */
    public double damage(double configured) {
        return configured * damage;
    }

    /** Whether a lost struggle kills: never, as configured, or always, depending on the rung. */
    public boolean lethal(boolean configured) {
        // LETHAL_EMPTY kills just as LETHAL does; whether it also takes everything is read through
        // takesEverything.
        return switch (defeat) {
            case SPARED -> false;
            case AS_SET -> configured;
            case LETHAL, LETHAL_EMPTY -> true;
        };
    }

    /** Whether a defeat takes everything too. */
    public boolean takesEverything() {
        return defeat == Defeat.LETHAL_EMPTY;
    }

    /** The preset's name as a word, for what is said about it. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** What a preset is, spelled out for the player who asks. */
    public String summary() {
        // NORMAL's factors are all 1 and its defeat is AS_SET, so the table would say nothing. One
        // plain line stands for it.
        if (this == NORMAL) {
            return "normal: everything as the settings say";
        }
        String what = switch (defeat) {
            case SPARED -> "does not kill";
            case AS_SET -> "as awakening.lethal says";
            case LETHAL -> "kills";
            case LETHAL_EMPTY -> "kills and takes everything";
        };
        // Locale.ROOT keeps the decimal point a dot on any server. %+d always prints the sign, so
        // CALM reads -2 and HARD +1.
        return String.format(Locale.ROOT,
                "%s: hearing threshold x%.2f, anger x%.2f, speed x%.2f, spawns x%.2f (%+d tremors at most), "
                        + "build-up x%.2f, time in the hollow x%.2f, node x%.2f, closing x%.2f, ambush x%.2f, "
                        + "strikes x%.2f; a defeat %s",
                id(), hearing, anger, speed, spawns, moreTremors, buildup, hollowTime, nodeDistance, closing,
                ambush, damage, what);
    }

    /** A level from 0 to 3 for this preset: 0 when the game level is 0, otherwise by rung. */
    public int gameLevel(int game) {
        // A game level of 0 beats any rung. Any other value, negative included, maps by rung
        // alone.
        return game == 0 ? 0 : switch (this) {
            case CALM -> 1;
            case NORMAL -> 2;
            case HARD, NIGHTMARE -> 3;
        };
    }
}
