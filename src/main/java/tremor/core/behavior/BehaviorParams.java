package tremor.core.behavior;

/**
 * Every tunable number of the behavior layer.
 *
 * <p>All {@code *Seconds} fields are seconds.
 *
 * @param alertAt                 loudness at or above which a creature turns alert
 * @param huntAt                  loudness at or above which the creature hunts
 * @param awakenAt                loudness at or above which the creature awakens
 * @param hysteresis              margin the loudness must drop under the entry
 *                                thresholds before the creature may calm down
 * @param decayPerSecond          passive decay per second
 * @param quietAfterSeconds       seconds since the last disturbance before quiet decay applies
 * @param quietDecayFactor        decay multiplier under quiet
 * @param dormantReactLoudness    loudness at which a dormant creature reacts
 * @param alertFreezeSeconds      freeze time of the alert state
 * @param alertLoseInterestSeconds time before an alert creature loses interest
 * @param huntSearchRadius        radius searched around the lost spot
 * @param huntSearchSeconds       give-up timer after the quarry was lost
 * @param wanderPauseSeconds      pause between two wander spots
 * @param minWanderDistance       minimal distance for wander spots
 * @param seekSearchRadius        radius swept around the spot a seek ended at
 * @param wanderKeepAway          whether a wandering creature keeps away
 */
public record BehaviorParams(
    double alertAt,
    double huntAt,
    double awakenAt,
    double hysteresis,
    double decayPerSecond,
    double quietAfterSeconds,
    double quietDecayFactor,
    double dormantReactLoudness,
    double alertFreezeSeconds,
    double alertLoseInterestSeconds,
    double huntSearchRadius,
    double huntSearchSeconds,
    double wanderPauseSeconds,
    double minWanderDistance,
    double seekSearchRadius,
    boolean wanderKeepAway
) {
    /**
     * Thresholds must rise strictly: alert, then hunt, then awaken. Hysteresis below alertAt keeps
     * the calming level above zero. A quiet factor of at least 1 never slows decay. The boolean is
     * not checked.
     */
    public BehaviorParams {
        // Written as a negated conjunction so that NaN values are rejected too.
        if (!(0 < alertAt && alertAt < huntAt && huntAt < awakenAt
            && hysteresis >= 0 && hysteresis < alertAt && decayPerSecond >= 0
            && quietAfterSeconds >= 0 && quietDecayFactor >= 1
            && dormantReactLoudness >= 0 && alertFreezeSeconds >= 0
            && alertLoseInterestSeconds >= 0 && huntSearchRadius >= 0
            && huntSearchSeconds >= 0 && wanderPauseSeconds >= 0
            && minWanderDistance >= 0 && seekSearchRadius >= 0)) {
            throw new IllegalArgumentException("BehaviorParams[alertAt=" + alertAt + ", huntAt=" + huntAt
                + ", awakenAt=" + awakenAt + ", hysteresis=" + hysteresis + ", decayPerSecond=" + decayPerSecond
                + ", quietAfterSeconds=" + quietAfterSeconds + ", quietDecayFactor=" + quietDecayFactor
                + ", dormantReactLoudness=" + dormantReactLoudness + ", alertFreezeSeconds=" + alertFreezeSeconds
                + ", alertLoseInterestSeconds=" + alertLoseInterestSeconds + ", huntSearchRadius=" + huntSearchRadius
                + ", huntSearchSeconds=" + huntSearchSeconds + ", wanderPauseSeconds=" + wanderPauseSeconds
                + ", minWanderDistance=" + minWanderDistance + ", seekSearchRadius=" + seekSearchRadius
                + ", wanderKeepAway=" + wanderKeepAway + "]");
        }
    }

    /** The default parameters. */
    public static BehaviorParams defaults() {
        // In order: alert 25, hunt 60, awaken 100, hysteresis 3, decay 0.5/s, quiet after 20 s,
        // quiet factor 3, dormant react 0.35, freeze 2.5 s, lose interest 12 s, search radius 8,
        // search 20 s, pause 4 s, wander distance 24, seek radius 4, no keep-away.
        return new BehaviorParams(
            25, 60, 100,
            3, 0.5, 20, 3.0, 0.35,
            2.5, 12,
            8, 20,
            4, 24,
            4, false
        );
    }
}
