package tremor.core.shape;

import java.util.ArrayList;
import java.util.List;

import tremor.core.math.Vec3;

/**
 * The Hollow's ground for one frame: a ripple goes out from a heart at each of its beats and
 * travels along the distance walked from that heart, so it follows the passages instead of
 * crossing walls. Ripples that overlap add.
 */
public final class HollowField implements GroundField {

    /** The walked distance from a heart to a point; NaN where it is not known. */
    @FunctionalInterface
    public interface Paths {
        double at(Vec3 heart, double x, double y, double z);
    }

    /** One beat: the heart that beat and the seconds since. */
    public record Beat(Vec3 heart, double seconds) {}

    private final RippleParams ring;
    private final double shown;
    private final Paths paths;
    private final Vec3 center;
    private final double radius;
    private final int height;
    private final double reach;
    /** The beats whose ripple is still running. */
    private final List<Beat> running = new ArrayList<>();

    /**
     * @param ring   the ripple each beat sends out
     * @param shown  0..1, how much of the ripples is shown
     * @param beats  the recent beats; those whose ripple is over are dropped
     * @param paths  the walked distances the ripples travel along
     * @param center the centre of the region to scan, with its radius and height
     */
    public HollowField(RippleParams ring, double shown, List<Beat> beats, Paths paths,
                       Vec3 center, double radius, int height) {
        this.ring = ring;
        this.shown = shown;
        this.paths = paths;
        this.center = center;
        this.radius = radius;
        this.height = height;
        this.reach = Ripple.maxRadius(ring);
        for (Beat b : beats) {
            if (Ripple.active(ring, b.seconds())) running.add(b);
        }
    }

    @Override
    public double at(double x, double y, double z) {
        if (shown <= 0) return 0;
        double h = 0;
        for (Beat b : running) {
            // An unknown distance is NaN, which Ripple.height answers with 0: no ripple where the
            // heart's walk did not reach.
            h += Ripple.height(ring, paths.at(b.heart(), x, y, z), b.seconds());
        }
        return h * shown;
    }

    @Override
    public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
        if (shown <= 0) return false;
        for (Beat b : running) {
            // A walk is never shorter than the straight line, so a heart farther than the reach
            // from the box cannot raise it.
            Vec3 o = b.heart();
            double dx = Math.max(0, Math.max(minX - o.x(), o.x() - maxX));
            double dz = Math.max(0, Math.max(minZ - o.z(), o.z() - maxZ));
            if (dx * dx + dz * dz < reach * reach) return true;
        }
        return false;
    }

    @Override
    public double maxHeight() {
        // One amplitude per running ripple.
        return ring.amplitude() * shown * running.size();
    }

    @Override
    public double ahead(double x, double y, double z) {
        if (shown <= 0) return 0;
        double h = 0;
        for (Beat b : running) {
            Vec3 o = b.heart();
            if (Math.hypot(x - o.x(), z - o.z()) < reach) h += ring.amplitude() * shown;
        }
        return h;
    }

    @Override
    public Vec3 scanCenter() {
        return center;
    }

    @Override
    public double scanRadius() {
        return radius;
    }

    @Override
    public int scanHeight() {
        return height;
    }

    @Override
    public boolean scanFollows() {
        return false;
    }

    @Override
    public List<AwakeningField.Ring> rings() {
        return List.of();
    }

    @Override
    public double ringShare(double x, double y, double z) {
        return 0;
    }

    @Override
    public List<Heave> heaves() {
        return List.of();
    }
}
