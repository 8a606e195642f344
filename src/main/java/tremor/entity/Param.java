package tremor.entity;

import tremor.core.shape.BumpParams;

/**
 * The knobs of one tremor that a command or a part of the mod may turn for it alone: how fast it
 * crawls, how its hill follows, what a dive costs it, and the shape of its hill at mass 1. Each
 * has the value every tremor starts from; {@link TremorEntity.Params} keeps what was turned.
 */
public enum Param {
    /** Blocks per second while hunting; the other stages crawl at a share of it. */
    SPEED(4.0),
    /** Blocks per second per second. */
    ACCELERATION(6.0),
    /** Seconds the normal takes to turn toward the ground it is over. */
    NORMAL_SMOOTHING(0.25),
    /** Seconds the height takes to follow what it is asked; short to flatten out at once. */
    AMPLITUDE_SMOOTHING(0.5),
    /** What one block of dive costs against one block of crawl. */
    DIVE_COST(2.0),
    AMPLITUDE(BumpParams.defaults().amplitude()),
    SIGMA_FRONT(BumpParams.defaults().sigmaFront()),
    SIGMA_BACK(BumpParams.defaults().sigmaBack()),
    SIGMA_SIDE(BumpParams.defaults().sigmaSide()),
    TRAIL_LAG(BumpParams.defaults().trailLag()),
    TRAIL_SIGMA(BumpParams.defaults().trailSigma()),
    TRAIL_DEPTH(BumpParams.defaults().trailDepth()),
    JITTER(BumpParams.defaults().jitter());

    private final double standard;

    Param(double standard) {
        this.standard = standard;
    }

    /** The value a tremor has while nobody turned this knob. */
    public double standard() {
        return standard;
    }
}
