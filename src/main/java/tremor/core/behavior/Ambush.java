package tremor.core.behavior;

import tremor.core.math.Vec3;

/**
 * The rules behind ambushing — a brain lying still on the bottom. All fixed rules:
 *
 * <ul>
 *   <li>mayLurk(stage, floorNormal): only an {@code ALERT} or {@code HUNTING} brain on
 *       level ground — the normal's height decides — and, in the overload taking a mass,
 *       never a huge one.</li>
 *   <li>coming(bump, before, now, sense): something within {@code sense} is closing on the
 *       bump, or is already within half of it and walking.</li>
 *   <li>inView(eye, look, point): the point lies inside the vision cone.</li>
 *   <li>steppedIn(center, feet, radius): something stands over the bump, within the radius
 *       and the step height.</li>
 *   <li>fade(share, lurking, seconds): the share fills while lurking and empties otherwise.</li>
 *   <li>breath(seconds, share): a slow rise and fall, scaled by the share, 1 when the share
 *       is zero.</li>
 * </ul>
 */
public final class Ambush {
    private Ambush() {
    }

    /** The lowest normal height that still reads as level ground. */
    public static final double FLOOR_NORMAL_Y = 0.8;

    /** Vertical reach past which it is another floor. */
    public static final double STEP_HEIGHT = 1.5;

    /** What a meaningful closing is. */
    public static final double MIN_CLOSING = 0.5;

    /** What a move must be to count as a walk. */
    public static final double MIN_WALK = 0.5;

    /** The cosine of the vision cone's half angle. */
    public static final double VIEW_COS = Math.cos(Math.toRadians(70.0));

    /** Seconds the share takes between empty and full. */
    public static final double FADE_SECONDS = 1.5;

    /** How far the carapace mound rides above the floor at full share. */
    public static final double HEIGHT = 0.3;

    /** The mound's spread. */
    public static final double SPREAD = 1.6;

    /** How far the breathing lifts and settles the mound. */
    public static final double BREATH = 0.45;

    /** The seconds one breath takes. */
    public static final double BREATH_PERIOD = 3.2;

    /**
     * Only the normal's height is tested. For a unit normal, 0.8 allows a tilt of about 37
     * degrees.
     */
    public static boolean mayLurk(Stage stage, Vec3 floorNormal) {
        return (stage == Stage.ALERT || stage == Stage.HUNTING)
            && floorNormal.y() >= FLOOR_NORMAL_Y;
    }

    /** {@link #mayLurk(Stage, Vec3)}, but never for a huge mass. */
    public static boolean mayLurk(Stage stage, Vec3 floorNormal, int modelBlocks) {
        return !Mass.huge(modelBlocks) && mayLurk(stage, floorNormal);
    }

    /**
     * All distances are horizontal. Nothing beyond sense counts. With sense 8, going from 6 to 5
     * closes 1, which is at least 0.5, so it is coming. Within 4 it also counts when it moved 0.5
     * since it was heard.
     */
    public static boolean coming(Vec3 dead, Vec3 heard, Vec3 now, double sense) {
        var was = horizontal(dead, heard);
        var is = horizontal(dead, now);
        if (is > sense) return false;
        return was - is >= MIN_CLOSING
            || is <= sense / 2 && horizontal(heard, now) >= MIN_WALK;
    }

    public static boolean inView(Vec3 eye, Vec3 look, Vec3 point) {
        var to = point.sub(eye);
        var length = to.length();
        // A point at the eye counts as seen, which also keeps the division away from zero. The
        // test is a true cosine only if look has unit length.
        return length < 1e-6 || look.dot(to) / length >= VIEW_COS;
    }

    public static boolean steppedIn(Vec3 dead, Vec3 now, double sense) {
        return horizontal(dead, now) <= sense && Math.abs(now.y() - dead.y()) <= STEP_HEIGHT;
    }

    /** The share a stretch onward, at {@link #FADE_SECONDS} between empty and full. */
    public static double fade(double share, boolean lurking, double seconds) {
        // With FADE_SECONDS at 1.5, a 0.15 second step moves the share by 0.1. The result stays
        // within 0..1.
        var step = seconds / FADE_SECONDS;
        return lurking ? Math.min(1.0, share + step) : Math.max(0.0, share - step);
    }

    /** The vertical scale of the carapace mound over one breath. */
    public static double breath(double seconds, double share) {
        // Negated so that a NaN share also gives 1. A share above 1 is capped next, so the scale
        // stays within 1 ± 0.45.
        if (!(share > 0)) return 1;
        return 1 + Math.min(1.0, share) * BREATH * Math.sin(2 * Math.PI * seconds / BREATH_PERIOD);
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }
}
