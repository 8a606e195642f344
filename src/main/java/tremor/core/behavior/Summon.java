package tremor.core.behavior;

import java.util.List;

/**
 * The summons: the caller's clock that decides when the call sounds, and the rules for which body
 * answers it and how fast that body comes.
 */
public final class Summon {
    private Summon() {
    }

    public static final int HOLD_TICKS = 20;
    public static final double GIVE_UP_SECONDS = 90;

    // ---- the answer ------------------------------------------------------------------------

    public static final double ANSWER_RANGE = 128;
    public static final double RUSH = 4.0 / 3;
    public static final double AIM_AHEAD = 6;
    /** Gap to contact within which the answerer meets the caller instead of rushing. */
    public static final double SLOW_NEAR = 2;

    // ---- the caller clock ------------------------------------------------------------------

    public static final class Clock {
        private double seconds;

        /** The accrued patience. */
        public double seconds() {
            return seconds;
        }

        /**
         * Whether the call sounds this tick. Patience accrues while the caller is at least
         * {@link Stage#HUNTING}, has not taken, and its mass is not huge; it holds while quiet, is
         * capped at {@code afterSeconds}, and sounds once full with nobody answering. Otherwise it
         * resets.
         */
        public boolean tick(double dt, Stage stage, boolean took, int mass,
                            boolean answering, boolean quiet, double afterSeconds) {
            // Taking, a stage below HUNTING, or a huge mass clears all patience.
            if (took || stage.ordinal() < Stage.HUNTING.ordinal() || Mass.huge(mass)) {
                seconds = 0;
                return false;
            }
            // While quiet, patience neither grows nor resets.
            if (quiet) return false;
            // The cap keeps patience from building past one full wait while an answer is under
            // way.
            seconds = Math.min(seconds + dt, afterSeconds);
            // When full but answered, it stays at the cap and sounds on the first tick nobody
            // answers.
            if (seconds >= afterSeconds && !answering) {
                // Cleared after sounding, so each call needs a fresh full wait.
                seconds = 0;
                return true;
            }
            return false;
        }
    }

    // ---- the answer gate -------------------------------------------------------------------

    public record Candidate(double distance, boolean free, boolean natural, boolean busy) {}

    public static boolean mayAnswer(Candidate c) {
        // The range bound is inclusive.
        return c.free() && c.natural() && !c.busy() && c.distance() <= ANSWER_RANGE;
    }

    /** The answerer's speed: within {@link #SLOW_NEAR} of contact, the caller's speed plus the
     *  meeting speed; farther out, its own speed or {@link #RUSH} times the caller's, whichever
     *  is faster. */
    public static double answerSpeed(double caller, double base, double gap, double eruptionGap) {
        // gap minus eruptionGap is the distance left to contact. Farther out, a caller at 3 gives
        // at least 4.
        return gap - eruptionGap <= SLOW_NEAR ? caller + Mass.meetingSpeed(gap, eruptionGap)
                : Math.max(base, caller * RUSH);
    }

    /**
     * The nearest candidate that may answer, {@code -1} when none may; distance ties go to the
     * lower index.
     */
    public static int answerer(List<Candidate> roster) {
        int best = -1;
        for (int i = 0; i < roster.size(); i++) {
            var c = roster.get(i);
            // The strict comparison keeps the lower index on ties; an empty roster gives -1.
            if (mayAnswer(c) && (best < 0 || c.distance() < roster.get(best).distance())) best = i;
        }
        return best;
    }

}
