package tremor.core.depth;

/**
 * A point that drifts toward the player each tick instead of moving with them, keeping its
 * previous position so it can be interpolated between ticks.
 */
public final class DepthAnchor {
    public static final double EASE = 1.2;

    /** Fraction of the remaining distance covered per step. */
    private static final double STEP = 1 - Math.exp(-1 / 24.0);

    private double x, y, z;
    private double ox, oy, oz;

    public DepthAnchor(double x, double y, double z) {
        this.ox = this.x = x;
        this.oy = this.y = y;
        this.oz = this.z = z;
    }

    /** Server tick: eases the anchor toward the player on every axis. */
    public void step(double px, double py, double pz, double wx, double wz, boolean flank) {
        // Saved before moving, so partial 0 yields last tick's position and 1 the current one.
        ox = x;
        oy = y;
        oz = z;
        double dx = (px - x) * STEP, dz = (pz - z) * STEP;
        if (flank) {
            // Drop any pull along the side direction (-wz, wx); pulls the other way are kept.
            double toward = dx * -wz + dz * wx;
            if (toward > 0) {
                dx -= toward * -wz;
                dz -= toward * wx;
            }
        }
        x += dx;
        y += (py - y) * STEP;
        z += dz;
    }

    public double x(double partial) { return ox + (x - ox) * partial; }

    public double y(double partial) { return oy + (y - oy) * partial; }

    public double z(double partial) { return oz + (z - oz) * partial; }
}
