package tremor.core.shape;

import tremor.core.chase.ChasePace;

/**
 * Deterministic trajectory of a chasing front: the distance it has travelled
 * from its spawn and its current speed, stepped each tick from the gap ahead,
 * the distance to oil and the player's speed. {@link Follower} dead-reckons
 * the displayed position between reported snapshots.
 */
public final class FrontTrajectory {

    /** Blocks per second the front runs at with no oil ahead, and its speed cap. */
    public static final double FAR_SPEED = 20.0;
    /** Base pace handed to {@link ChasePace#wanted}; scaled by the tuning's floor
     *  it is also the lowest speed the front steers for. */
    public static final double PACE = 7.0;
    /** Blocks taken off the gap ahead before steering. */
    public static final double LEAD = 24.0;
    /** Largest speed change, blocks per second per second, either way. */
    public static final double ACCEL = 1.5;
    /** Gain on the distance to oil in the wanted gap, and the boost the lead
     *  puts on the player's best speed. */
    static final double CLOSING = 0.35;
    /** Extra wanted gap while the front has been touched fewer than twice. */
    static final double MARGIN = 18.0;

    /** Seconds the player may stay slower than {@link #best} before it is lowered. */
    static final double HOLD = 4.0;
    /** Starting player speed, and the speed at which the lead begins to grow. */
    static final double SPRINT = 5.6;
    static final double SETTLE = 2.0;
    /** Time constant (seconds) of the smoothed player speed. */
    static final double PLAYER_EASE = 1.0;

    /** Tuning at the easiest difficulty. */
    public static final ChasePace.Tuning EASY = new ChasePace.Tuning(1.4, 0.8, 1.05, 1.5, 8.0);
    /** Tuning at difficulty 2. */
    public static final ChasePace.Tuning NORMAL = new ChasePace.Tuning(1.0, 0.9, 1.12, 1.6, 6.0);
    /** Tuning at difficulty 3 and above. */
    public static final ChasePace.Tuning HARD = new ChasePace.Tuning(0.75, 0.95, 1.2, 1.8, 4.0);

    /** The tuning for this difficulty. */
    public static ChasePace.Tuning tuning(int difficulty) {
        return difficulty >= 3 ? HARD : difficulty == 2 ? NORMAL : EASY;
    }

    /** Accumulated travel from the spawn, blocks. */
    private double travelled;
    /** Current speed, blocks per second. */
    private double speed = FAR_SPEED;
    /** The player's speed, smoothed over {@link #PLAYER_EASE} seconds. */
    private double playerSpeed = SPRINT;
    /** The player's best recent smoothed speed. */
    private double best = SPRINT;
    /** Seconds the player has spent slower than {@link #best}. */
    private double held = HOLD;
    /** How often the front has been touched; from the second touch on the
     *  margin is dropped from the wanted gap. */
    private int touches;

    public double travelled() {
        return travelled;
    }

    public double speed() {
        return speed;
    }

    /** Counts a touch — see {@link #touches}. */
    public void touched() {
        touches++;
    }

    /**
     * Advances by {@code dt} seconds: {@code ahead} is the gap ahead of the
     * front, {@code toOil} the distance to oil, {@code playerSpeed} the
     * player's current speed and {@code tuning} the difficulty tuning. The
     * speed moves toward the target by at most {@link #ACCEL} per second and
     * the travel is integrated with the mean of the old and new speed.
     */
    public void step(double dt, double ahead, double toOil, double playerSpeed,
            ChasePace.Tuning tuning) {
        // Exponential smoothing: each step closes dt / PLAYER_EASE of the gap to the reported
        // speed. With dt = 0.05 that is 5%, and a step of a second or more lands on the reported
        // speed.
        this.playerSpeed += (playerSpeed - this.playerSpeed) * Math.min(1.0, dt / PLAYER_EASE);
        // The test uses the raw reported speed with 0.3 of slack, but best only ever rises to the
        // smoothed speed.
        if (playerSpeed >= best - 0.3) {
            best = Math.max(best, this.playerSpeed);
            // held starts at HOLD, so a player slower than best on the very first step lowers best
            // at once.
            held = 0;
        } else if ((held += dt) > HOLD) {
            // held is not reset here, so while the player stays slow, best tracks the smoothed
            // speed every step.
            best = this.playerSpeed;
        }
        double desired = target(ahead - LEAD, toOil, tuning);
        // Speed change is limited to ±ACCEL·dt. At dt = 0.05 that is ±0.075 blocks per second per
        // step.
        double next = speed + Math.max(-ACCEL * dt, Math.min(ACCEL * dt, desired - speed));
        // Trapezoid rule, which is exact while the acceleration is constant over the step.
        travelled += (speed + next) / 2 * dt;
        speed = next;
    }

    /** The gap the front aims to hold: {@link ChasePace#wanted} at {@link #PACE},
     *  plus, until the second touch, {@link #MARGIN} and a share of the distance
     *  to oil, weighted by {@link #lead}. */
    public double wanted(double toOil, ChasePace.Tuning tuning) {
        double base = ChasePace.wanted(tuning, PACE);
        // Only the margin and oil share are weighted by lead. The base gap always applies, and a
        // negative toOil adds nothing.
        return base + (touches < 2 ? MARGIN + CLOSING * Math.max(0, toOil) : 0) * lead(best);
    }

    /** 0→1 smoothstep of the best speed between {@link #SPRINT} and {@link #PACE}. */
    private static double lead(double best) {
        // best 5.6 gives 0 and 7.0 gives 1. For example, best 5.95 gives t = 0.25 and a lead of
        // 0.156.
        double t = Math.max(0, Math.min(1, (best - SPRINT) / (PACE - SPRINT)));
        return t * t * (3 - 2 * t);
    }

    /** The speed to steer for given {@code gap}: full speed with no oil ahead,
     *  otherwise the boosted best player speed plus an approach term for any
     *  gap beyond the wanted one, kept between the tuning's floor and
     *  {@link #FAR_SPEED}. */
    private double target(double gap, double toOil, ChasePace.Tuning tuning) {
        // No oil ahead, or none left, always means full speed.
        if (toOil <= 0) {
            return FAR_SPEED;
        }
        double brake = gap - wanted(toOil, tuning);
        // Speed from which ACCEL can stop within the excess gap, capped at half that gap. Excess 4
        // gives min(3.46, 2) = 2, and excess 30 gives min(9.49, 15) = 9.49.
        double approach = brake > 0 ? Math.min(Math.sqrt(2 * ACCEL * brake), brake / 2) : 0;
        // The floor is applied last, so it wins if floor·PACE exceeds FAR_SPEED.
        return Math.max(tuning.floor() * PACE,
                Math.min(FAR_SPEED, best * (1 + CLOSING * lead(best)) + approach));
    }

    /**
     * Client-side display reckoner between snapshots: it extrapolates the last
     * reported position at the reported speed, blends onto that prediction,
     * never moves backwards while blending, and snaps when the prediction is
     * more than {@link #SNAP} blocks away.
     */
    public static final class Follower {

        /** Seconds over which the display blends onto the prediction. */
        static final double EASE = 0.5;
        /** Distance beyond which the display jumps instead of blending. */
        static final double SNAP = 40;

        /** Displayed travel; NaN until the first step after a reset. */
        private double travelled = Double.NaN;
        /** Clock seconds of the last display step. */
        private double lastTime;
        /** Last reported travel. */
        private double reported;
        /** Last reported speed. */
        private double reportedSpeed;
        /** Clock seconds of the last report — extrapolation starts here. */
        private double reportedTime;

        /** Records a snapshot of the front's travel and speed. */
        public void report(double travelled, double speed, double time) {
            reported = travelled;
            reportedSpeed = speed;
            reportedTime = time;
        }

        /**
         * Steps the display to {@code time} and returns the travel to render.
         */
        public double at(double time) {
            // Straight-line extrapolation from the last report. A report with a time ahead of the
            // clock predicts behind it.
            double predicted = reported + reportedSpeed * (time - reportedTime);
            if (Double.isNaN(travelled) || SNAP < Math.abs(predicted - travelled)) {
                // Never jumps backwards: a prediction more than SNAP behind leaves the display
                // where it is until the prediction comes back within SNAP.
                travelled = Math.max(Double.isNaN(travelled) ? predicted : travelled, predicted);
            } else {
                // A clock that runs backwards gives no movement.
                double dt = Math.max(0, time - lastTime);
                double next = travelled + reportedSpeed * dt;
                // Advances at the reported speed, then closes dt / EASE of the remaining error
                // (10% at dt = 0.05). The total step is clamped at zero so the display never
                // retreats.
                travelled += Math.max(0, next - travelled + (predicted - next) * Math.min(1, dt / EASE));
            }
            lastTime = time;
            return travelled;
        }

        /** Drops the displayed position. */
        public void reset() {
            // The last report is kept, so the next call snaps straight onto its prediction.
            travelled = Double.NaN;
        }
    }
}
