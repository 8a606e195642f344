package tremor.core.hearing;

/**
 * Tuning knobs for hearing. All values must be positive.
 */
public record HearingParams(
        /** Minimum level that is still heard. */
        double threshold,
        /** Maximum search distance. */
        double maxDistance,
        /** Step along the ray. */
        double sampleStep,
        /** Floor conductivity during the walk. */
        double minConductivity
) {
    public HearingParams {
        // Written as a negated conjunction so that NaN, which fails every comparison, is rejected
        // too.
        if (!(threshold > 0 && maxDistance > 0 && sampleStep > 0
                && minConductivity > 0)) {
            throw new IllegalArgumentException("HearingParams[threshold=" + threshold
                    + ", maxDistance=" + maxDistance + ", sampleStep=" + sampleStep
                    + ", minConductivity=" + minConductivity + "]");
        }
    }

    public static HearingParams defaults() {
        return new HearingParams(0.05, 96, 0.5, 0.01);
    }
}
