package tremor.core.shape;

/**
 * The shape of one bump, in blocks.
 *
 * <p>A Gaussian of height {@code amplitude} along the frame's normal, {@code sigmaFront} wide
 * ahead of the centre, {@code sigmaBack} behind it and {@code sigmaSide} across. A trough
 * {@code trailDepth} deep and {@code trailSigma} wide sits {@code trailLag} behind the centre.
 * {@code jitter} is the share by which surface noise lifts or lowers the height, and
 * {@code ragged} (0..1) how far the outline is broken into lumps. See {@link BumpShape}.
 */
public record BumpParams(double amplitude, double sigmaFront, double sigmaBack, double sigmaSide,
                         double trailLag, double trailSigma, double trailDepth, double jitter,
                         double ragged) {

    /** The shape every tremor starts from: two high, longer behind than ahead, with a shallow wake. */
    private static final BumpParams DEFAULTS = new BumpParams(2.0, 2.0, 3.0, 2.0, 3.0, 2.0, 0.3, 0.15);

    /** A smooth outline: {@code ragged} 0, as for a single body (see Mass.ragged). */
    public BumpParams(double amplitude, double sigmaFront, double sigmaBack, double sigmaSide,
                      double trailLag, double trailSigma, double trailDepth, double jitter) {
        this(amplitude, sigmaFront, sigmaBack, sigmaSide, trailLag, trailSigma, trailDepth, jitter, 0.0);
    }

    public static BumpParams defaults() {
        return DEFAULTS;
    }

    /**
     * The lengths across the ground (the sigmas and the trail's lag and width) times {@code s}.
     * Heights (amplitude, trail depth), jitter and raggedness are kept.
     */
    public BumpParams scaled(double s) {
        // Defaults scaled by 0.5 give sigmas 1, 1.5, 1 and a trail 1.5 behind, 1 wide.
        return new BumpParams(amplitude, sigmaFront * s, sigmaBack * s, sigmaSide * s,
                trailLag * s, trailSigma * s, trailDepth, jitter, ragged);
    }

    public BumpParams withAmplitude(double amplitude) {
        return new BumpParams(amplitude, sigmaFront, sigmaBack, sigmaSide,
                trailLag, trailSigma, trailDepth, jitter, ragged);
    }

    public BumpParams withRagged(double ragged) {
        return new BumpParams(amplitude, sigmaFront, sigmaBack, sigmaSide,
                trailLag, trailSigma, trailDepth, jitter, ragged);
    }
}
