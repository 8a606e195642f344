package tremor.core.hearing;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;

/**
 * How loud a vibration arrives at a listener: the share of it that goes into the ground, spread
 * over the distance, and worn down by every cell the straight line between them passes.
 */
public final class Hearing {

    private Hearing() {
    }

    /**
     * The level heard at {@code at} of a vibration of {@code loudness} made at {@code source}:
     * {@code loudness · footing · (1 − foliage) · T / (1 + d)}, with {@code d} the distance and
     * {@code T} the product over the samples of the line of each cell's conductivity (never below
     * {@link HearingParams#minConductivity()}) raised to the length the sample stands for. The
     * line is cut into samples no longer than {@link HearingParams#sampleStep()}, each taken at
     * its middle. Past {@link HearingParams#maxDistance()} nothing is heard. The threshold is left
     * to the caller.
     *
     * @param footing how much of the vibration goes into the ground, 0 to 1
     * @param foliage how much of it the foliage around the source soaks up, 0 to 1
     */
    public static double perceived(VoxelView view, Vec3 source, Vec3 at, double loudness, double footing,
                                   double foliage, HearingParams params) {
        double d = source.distance(at);
        if (d > params.maxDistance()) return 0;
        int samples = Math.max(1, (int) Math.ceil(d / params.sampleStep()));
        double length = d / samples;
        double through = 1;
        for (int i = 0; i < samples; i++) {
            Vec3 p = source.lerp(at, (i + 0.5) / samples);
            double c = view.conductivity((int) Math.floor(p.x()), (int) Math.floor(p.y()), (int) Math.floor(p.z()));
            through *= Math.pow(Math.max(params.minConductivity(), c), length);
        }
        return loudness * footing * (1 - foliage) * through / (1 + d);
    }
}
