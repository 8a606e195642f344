package tremor.entity;

import tremor.core.math.Vec3;

/**
 * The throw of a struck player: how fast to send them sideways so that, lifted at a given speed,
 * they come down on a target and clear the edge of what they stand on. Worked out by the game's own
 * flight of a body: gravity each tick, and the air slowing it.
 */
final class Strike {
    /** What gravity takes off the upward speed each tick, in blocks per tick. */
    static final double GRAVITY = 0.08;
    /** What is left of the upward speed after each tick in the air. */
    static final double DRAG = 0.98;
    /** What is left of the sideways speed after each tick in the air. */
    static final double AIR = 0.91;
    /** The longest flight counted, in ticks. */
    static final int MOST_TICKS = 200;

    private Strike() {}

    /**
     * The motion, in blocks per tick, that sends a body at {@code feet} toward {@code target}: its
     * upward part is {@code lift}, its sideways part points at the target and is as fast as it
     * must be to come down on it, and at least fast enough to be {@code clear} blocks out by the
     * time it is back at the height it left, but never faster than {@code maxThrow}. A target
     * straight above or below gets no sideways part.
     */
    static Vec3 aimed(Vec3 feet, Vec3 target, double lift, double maxThrow, double clear) {
        double dx = target.x() - feet.x();
        double dz = target.z() - feet.z();
        double d = Math.hypot(dx, dz);
        if (d < 1e-6) return new Vec3(0, lift, 0);
        // Ticks until it comes down to the target's height, and until it is back at its own.
        double onTarget = carry(air(lift, feet.y() - target.y()));
        double overEdge = carry(air(lift, 0));
        // For example, a lift of 0.5 dropping 5 blocks flies 21 ticks; a target 4 blocks off over
        // 15 ticks (8.4 blocks a unit of speed) asks for 0.48 blocks a tick, and a clearance of 2.2
        // over 12 ticks (7.5 blocks a unit) for 0.29.
        double speed = Math.min(maxThrow, Math.max(d / onTarget, clear / overEdge));
        return new Vec3(dx / d * speed, lift, dz / d * speed);
    }

    /**
     * The ticks a body thrown up at {@code lift} stays in the air until it has come down
     * {@code drop} blocks below where it left; at least one.
     */
    static int air(double lift, double drop) {
        double y = 0;
        double v = lift;
        int ticks = 0;
        // It has to be on the way down before the height counts, so a throw that starts level
        // still flies its arc.
        while (ticks < MOST_TICKS) {
            y += v;
            v = (v - GRAVITY) * DRAG;
            ticks++;
            if (v < 0 && y <= -drop) break;
        }
        return ticks;
    }

    /** How far one unit of sideways speed carries over this many ticks in the air. */
    static double carry(int ticks) {
        // The sum of AIR^k for k below ticks: 10 ticks carry about 6.8 blocks a unit of speed.
        return (1 - Math.pow(AIR, ticks)) / (1 - AIR);
    }
}
