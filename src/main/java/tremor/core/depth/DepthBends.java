package tremor.core.depth;

/**
 * Tracks how far the player has moved past a slowly following reference level, and turns that
 * excess into a sickness value.
 */
public final class DepthBends {
    public static final double SAFE_RISE = 1.0;
    public static final double SAFE_ABOVE = 8.0;
    public static final double FROM = 5.0;
    public static final double FULL = 15.0;

    /** Sheltered area around route points: this wide horizontally and this far below. */
    public static final double SHELTER_WIDE = 5.0;
    public static final double SHELTER_UNDER = 16.0;

    /** The reference level; NaN until the first step. */
    private double peace = Double.NaN;
    private double excess;

    public void step(double y, double top) {
        step(y, top, false);
    }

    public void step(double y, double top, boolean sheltered) {
        // Snap to y when unset, lower, or sheltered; otherwise follow y by at most 0.05 per step.
        if (Double.isNaN(peace) || y < peace || sheltered) peace = y;
        else peace = Math.min(y, peace + 0.05);
        // Never let the reference sit more than SAFE_ABOVE past the route's top.
        peace = Math.min(peace, top + SAFE_ABOVE);
        excess = y - peace;
    }

    public void reset() {
        // The next step snaps the reference to y, giving excess 0.
        peace = Double.NaN;
        excess = 0;
    }

    public double excess() {
        return excess;
    }

    public double sickness() {
        // 0 up to an excess of 5, rising linearly to 1 at 15.
        return Math.max(0, Math.min(1, (excess - FROM) / (FULL - FROM)));
    }

    /** Whether the point lies under one of the route's first points, within the shelter box. */
    public static boolean sheltered(DepthRoute route, double x, double y, double z) {
        // Checks route points 1 to 7 only; point 0 is skipped.
        for (int i = 1; i <= 7; i++) {
            double px = Math.floor(route.x(i)) + 1;
            double py = Math.floor(route.y(i)) + 1;
            double pz = Math.floor(route.z(i)) + 1;
            // Box from 16 below to 1.5 above the point, within a horizontal radius of 5.
            if (y <= py + 1.5 && y >= py - SHELTER_UNDER && Math.hypot(x - px, z - pz) <= SHELTER_WIDE)
                return true;
        }
        return false;
    }

    /** The route's highest point. */
    public static double top(DepthRoute route) {
        // An empty route returns negative infinity, which pins the reference there and makes
        // sickness 1.
        double top = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < route.count(); i++) top = Math.max(top, route.y(i));
        return top;
    }
}
