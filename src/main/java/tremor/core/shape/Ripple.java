package tremor.core.shape;

import tremor.core.math.Vec3;

/**
 * An expanding ring of crests around a point. The front leaves the centre at age 0 and travels
 * at the ripple's speed; behind it stand its crests, each the raised half of a sine, so the ground
 * never sinks. Pure, no state.
 */
public final class Ripple {

    private Ripple() {}

    /** The farthest the front gets: where it stands when the ripple ends. */
    public static double maxRadius(RippleParams p) {
        // Speed 5 over 0.8 s reaches 4 blocks.
        return p.speed() * p.duration();
    }

    /** Whether the ripple is still running {@code age} seconds after it started. */
    public static boolean active(RippleParams p, double age) {
        return age >= 0 && age < p.duration();
    }

    /**
     * The rise {@code distance} from the centre, {@code age} seconds after the start: 0 ahead of
     * the front, past the last wave, and once the ripple is over; a NaN distance also gives 0.
     */
    public static double height(RippleParams p, double distance, double age) {
        if (!active(p, age)) return 0;
        // How far the front has passed the point. Each crest peaks a quarter wavelength behind the
        // front: with speed 20 and wavelength 8, 1 s in, the first crest stands at 18.
        double behind = p.speed() * age - distance;
        if (!(behind > 0 && behind < p.waves() * p.wavelength())) return 0;
        double fade = Math.pow(1 - age / p.duration(), p.fadePower());
        return p.amplitude() * fade * Math.max(0, Math.sin(2 * Math.PI * behind / p.wavelength()));
    }

    /**
     * The axis of a call ring: the grid axis nearest the crawler's normal, pointing the same way,
     * so the ring lies flat across the blocks. Ties go to y, then x.
     */
    public static Vec3 ringNormal(Vec3 normal) {
        double ax = Math.abs(normal.x()), ay = Math.abs(normal.y()), az = Math.abs(normal.z());
        if (ay >= ax && ay >= az) return new Vec3(0, normal.y() >= 0 ? 1 : -1, 0);
        if (ax >= az) return new Vec3(normal.x() >= 0 ? 1 : -1, 0, 0);
        return new Vec3(0, 0, normal.z() >= 0 ? 1 : -1);
    }
}
