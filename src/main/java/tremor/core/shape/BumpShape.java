package tremor.core.shape;

import tremor.core.math.Vec3;
import tremor.core.noise.PerlinNoise;

/**
 * The height of a bump at a point. The point is measured in the frame's plane only, along the
 * forward and side directions; how far it lies off that plane along the normal is left to the
 * caller. Pure, no state.
 */
public final class BumpShape {

    /** Spatial scale of the jitter noise, in blocks. It is taken in world space, so the ground's
     *  texture stays put while the bump moves through it. */
    static final double JITTER_SCALE = 1.5;

    /** At full raggedness the outline's exponent is stretched or shrunk by up to this share. */
    static final double RAGGED_REACH = 0.6;

    /** Outline lumps per side sigma. */
    static final double LUMPS = 1.3;

    private BumpShape() {}

    /**
     * The rise along the frame's normal at {@code (x, y, z)}: the Gaussian body minus the trail's
     * trough, both scaled by the jitter. Negative where the trough is deeper than the body.
     */
    public static double height(BumpParams p, BumpFrame frame, double x, double y, double z) {
        Vec3 c = frame.center(), n = frame.normal();
        // side = n × forward and ahead = side × n: with n up and forward +x, side is -z and ahead
        // is +x. Only the part of forward across the normal counts.
        Vec3 side = n.cross(frame.forward()).normalize();
        Vec3 ahead = side.cross(n);
        double dx = x - c.x(), dy = y - c.y(), dz = z - c.z();
        double a = dx * ahead.x() + dy * ahead.y() + dz * ahead.z();
        double s = dx * side.x() + dy * side.y() + dz * side.z();

        // Ahead of the centre the front sigma applies, behind it the back one.
        double along = a >= 0 ? p.sigmaFront() : p.sigmaBack();
        double q = a * a / (along * along) + s * s / (p.sigmaSide() * p.sigmaSide());
        if (p.ragged() > 0) {
            // Noise in the bump's own coordinates, so its lumps travel with it. The factor stays
            // within 0.4..1.6, so the exponent never turns negative.
            double lump = PerlinNoise.noise(a / p.sigmaSide() * LUMPS + 0.37,
                    s / p.sigmaSide() * LUMPS + 0.71, 0.53);
            q *= 1 + RAGGED_REACH * p.ragged() * lump;
        }
        // At one sigma out the body stands at 1/e of the amplitude.
        double h = p.amplitude() * Math.exp(-q);

        if (p.trailDepth() != 0) {
            double t = a + p.trailLag();
            h -= p.trailDepth() * Math.exp(-(t * t + s * s) / (p.trailSigma() * p.trailSigma()));
        }
        if (p.jitter() != 0) {
            // Offsets keep the samples off the noise lattice, where it is always zero.
            h *= 1 + p.jitter() * PerlinNoise.noise(x / JITTER_SCALE + 0.13, y / JITTER_SCALE + 0.29,
                    z / JITTER_SCALE + 0.47);
        }
        return h;
    }
}
