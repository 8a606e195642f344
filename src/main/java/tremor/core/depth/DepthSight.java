package tremor.core.depth;

import java.util.Map;

/**
 * Line-of-sight checks for a beam cast from an eye through the tunnel cells.
 */
public final class DepthSight {

    /** How far the beam reaches. */
    public static final double REACH = 10;

    /** Half-angle of the beam's cone, in degrees. */
    public static final double CONE = 12;

    /** Extra reach allowed when testing the lamps. */
    public static final double EDGE = 1.5;

    /** How far short of the point the clear check stops. */
    public static final double SLACK = 0.6;

    private DepthSight() {
    }

    /**
     * True when the point is ahead of the eye, within the reach and inside the cone; close
     * to the eye the cone is never narrower than 0.75.
     */
    public static boolean inBeam(double[] eye, double[] dir, double[] point, double reach) {
        double px = point[0] - eye[0], py = point[1] - eye[1], pz = point[2] - eye[2];
        double distance = Math.sqrt(px * px + py * py + pz * pz);
        // ahead and the sideways part are only right when dir has unit length.
        double ahead = px * dir[0] + py * dir[1] + pz * dir[2];
        double leftX = px - dir[0] * ahead, leftY = py - dir[1] * ahead, leftZ = pz - dir[2] * ahead;
        double wide = Math.sqrt(leftX * leftX + leftY * leftY + leftZ * leftZ);
        // tan 12° is about 0.213, so the 0.75 floor decides until about 3.5 ahead.
        return distance <= reach && ahead > 0
                && wide <= Math.max(ahead * Math.tan(Math.toRadians(CONE)), 0.75);
    }

    /**
     * True when every cell on the line from the eye toward the point, stopping [SLACK]
     * short of it, is open.
     */
    public static boolean clear(Map<Long, Integer> cells, double[] eye, double[] point) {
        double px = point[0] - eye[0], py = point[1] - eye[1], pz = point[2] - eye[2];
        double distance = Math.sqrt(px * px + py * py + pz * pz);
        // Stopping SLACK short keeps a filled target cell from blocking its own check. A point
        // within 0.6 of the eye is always clear, and a distance of 0 never reaches the division.
        for (double s = 0; s < distance - SLACK; s += 0.05) {
            double t = s / distance;
            long c = DepthTunnels.key(
                    (int) Math.floor(eye[0] + px * t),
                    (int) Math.floor(eye[1] + py * t),
                    (int) Math.floor(eye[2] + pz * t));
            // Cells missing from the map are tested as kind -1.
            if (!DepthTunnels.open(cells.getOrDefault(c, -1))) return false;
        }
        return true;
    }

    /** True when any filled cell of the bar is in the beam and in clear sight of the eye. */
    public static boolean lights(Map<Long, Integer> cells, DepthBar bar, double[] eye, double[] dir) {
        for (long c : bar.filled()) {
            double[] at = middle(c);
            // Lamps are tested out to REACH + EDGE = 11.5.
            if (inBeam(eye, dir, at, REACH + EDGE) && clear(cells, eye, at)) return true;
        }
        return false;
    }

    /** The middle of the cell a key names. */
    public static double[] middle(long c) {
        return new double[]{DepthTunnels.a(c) + 0.5, DepthTunnels.b(c) + 0.5, DepthTunnels.k(c) + 0.5};
    }
}
