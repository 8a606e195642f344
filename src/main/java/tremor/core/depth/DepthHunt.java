package tremor.core.depth;

import tremor.core.chase.ChasePace;

/**
 * A pursuer that steers toward the player with a bounded turn rate and a
 * bounded acceleration, or drifts around a hold point while it waits.
 */

public final class DepthHunt {

    /** Top turn rate of the heading. */
    public static final double TURN = Math.toRadians(9);

    /** How fast the turn rate itself may change. */
    public static final double SPIN_UP = Math.toRadians(6);

    /** Sideways and vertical drift around a hold point: amplitudes and periods. */
    public static final double SWAY = 6, SWAY_PERIOD = 18;

    public static final double RISE = 2, RISE_PERIOD = 13;

    /** Share of the tuning's grace that makes up the lurk band. */
    public static final double GRACE = 0.75;

    /** Lower bound on the lurk band. */
    public static final double LEAST_GRACE = 4.0;

    /** Most change in velocity per unit of time. */
    public static final double ACCEL = 2.5;

    /** Extra distance a hold point keeps back. */
    public static final double LURK_BACK = 2.0;

    /** How far past the visibility range the hunt spawns. */
    public static final double SPAWN_BEYOND = 15.0;

    /**
     * Largest y component the unit heading may keep; level clamps to it so the hunt never faces
     * straight up or down.
     */
    private static final double MAX_PITCH = 0.85;

    private double x, y, z;
    private double time;
    private final double[] f;
    private final double[] v = new double[3];
    /**
     * Angular velocity: axis times turn rate, changed by at most SPIN_UP per unit of time.
     */
    private final double[] spin = new double[3];

    public DepthHunt(double x, double y, double z, double[] forward) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Copied so the caller's array is not shared. It must have non-zero length, since level
        // divides by it.
        this.f = forward.clone();
        level(f);
    }

    /**
     * Spawns the hunt out along (bx, bz) from the player, facing back toward them.
     *
     * @param bx horizontal direction to spawn in, need not be a unit vector
     */
    public static DepthHunt behind(double px, double py, double pz, double bx, double bz,
                                   double visibility, double depth) {
        double l = Math.max(1e-9, Math.hypot(bx, bz));
        // Depth pulls the spawn closer, down to 4. Example: visibility 40 at depth 10 gives 45
        // blocks out.
        double d = Math.max(4.0, visibility + SPAWN_BEYOND - depth);
        return new DepthHunt(px + bx / l * d, py, pz + bz / l * d, new double[]{-bx / l, 0, -bz / l});
    }

    /**
     * @param hold  the point to wait around, or {@code null} to chase
     * @param pace  the value driving the chase speed
     * @param px,py,pz  aim point
     * @param vx,vy,vz  target velocity
     */
    public void step(double dt, ChasePace.Tuning tuning, double pace,
                     double px, double py, double pz, double vx, double vy, double vz, double[] hold) {
        time += dt;
        turn(px - x, py - y, pz - z, dt);

        double[] want;
        if (hold != null) {
            // drift sideways and up and down around the hold point
            double ox = hold[0] - px, oz = hold[2] - pz;
            double ol = Math.max(1e-9, Math.hypot(ox, oz));
            double side = SWAY * Math.sin(2 * Math.PI * time / SWAY_PERIOD);
            double up = RISE * Math.sin(2 * Math.PI * time / RISE_PERIOD);
            // (-oz, ox) / ol is the horizontal unit vector across the player-to-hold line, so the
            // sway runs sideways to it.
            double hx = hold[0] - oz / ol * side - x;
            double hy = hold[1] + up - y;
            double hz = hold[2] + ox / ol * side - z;
            double d = Math.sqrt(hx * hx + hy * hy + hz * hz);
            // Capping at half the remaining gap slows the hunt as it reaches the moving drift
            // point.
            double s = Math.min(ChasePace.speed(tuning, pace, d + ChasePace.wanted(tuning, pace), 0),
                d / 2);
            want = d < 1e-6 ? new double[3] : new double[]{hx / d * s, hy / d * s, hz / d * s};
        } else {
            double far = behind(px, py, pz);
            // chase along the heading, no faster than it can still brake within the gap
            double fleeing = vx * f[0] + vy * f[1] + vz * f[2];
            // sqrt(2 * ACCEL * far) is the closing speed that can still brake to rest within the
            // gap. Example: far 5 gives 5.
            double s = Math.min(ChasePace.speed(tuning, pace, far, fleeing),
                Math.max(0, fleeing) + Math.sqrt(2 * ACCEL * far));
            // Velocity is wanted along the heading, not straight at the player, so the turn rate
            // shapes the path.
            want = new double[]{f[0] * s, f[1] * s, f[2] * s};
        }

        double dvx = want[0] - v[0], dvy = want[1] - v[1], dvz = want[2] - v[2];
        double dvl = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
        double va = ACCEL * dt, k = dvl > va ? va / dvl : 1.0;
        v[0] += dvx * k;
        v[1] += dvy * k;
        v[2] += dvz * k;

        x += v[0] * dt;
        y += v[1] * dt;
        z += v[2] * dt;
    }

    /**
     * A point out from (ux, uy, uz) along (bx, bz), the wanted distance plus
     * {@link #LURK_BACK} and three more blocks away.
     */
    public static double[] holdPoint(double ux, double uy, double uz,
                                     double bx, double bz, ChasePace.Tuning tuning, double pace) {
        double l = Math.max(1e-9, Math.hypot(bx, bz));
        double dist = ChasePace.wanted(tuning, pace) + LURK_BACK + 3.0;
        return new double[]{ux + bx / l * dist, uy, uz + bz / l * dist};
    }

    /** Whether a player sheltered this long is still inside the lurk band. */
    public static boolean lurks(ChasePace.Tuning tuning, double sheltered) {
        // Lurk band: three quarters of grace, at least LEAST_GRACE, never above grace. Example:
        // grace 20 gives 15, grace 3 gives 3.
        return sheltered < Math.min(tuning.grace(),
            Math.max(LEAST_GRACE, tuning.grace() * GRACE));
    }

    /**
     * Rotates {@link #f} toward the given direction at a bounded turn rate
     * and a bounded change of that rate.
     */
    private void turn(double dx, double dy, double dz, double dt) {
        double tx = 0, ty = 0, tz = 0;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl > 1e-6) {
            dx /= dl;
            dy /= dl;
            dz /= dl;
            double angle = Math.acos(Math.max(-1, Math.min(1, f[0] * dx + f[1] * dy + f[2] * dz)));
            double ax = f[1] * dz - f[2] * dy;
            double ay = f[2] * dx - f[0] * dz;
            double az = f[0] * dy - f[1] * dx;
            double al = Math.sqrt(ax * ax + ay * ay + az * az);
            // A zero cross product means aligned or opposite; angle > 1 picks out opposite, while
            // aligned leaves the target spin at zero.
            if (al < 1e-6 && angle > 1) {
                // facing directly away: any perpendicular will do
                ax = 0;
                ay = 1;
                az = 0;
                al = 1;
            }
            if (al >= 1e-6) {
                // Same braking rule as the chase, so the spin winds down before the heading
                // overshoots; dividing by al makes the axis unit length.
                double rate = Math.min(TURN, Math.sqrt(2 * SPIN_UP * angle)) / al;
                tx = ax * rate;
                ty = ay * rate;
                tz = az * rate;
            }
        }

        double vx = tx - spin[0], vy = ty - spin[1], vz = tz - spin[2];
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double k = vl > SPIN_UP * dt ? SPIN_UP * dt / vl : 1.0;
        spin[0] += vx * k;
        spin[1] += vy * k;
        spin[2] += vz * k;

        double rate = Math.sqrt(spin[0] * spin[0] + spin[1] * spin[1] + spin[2] * spin[2]);
        if (rate < 1e-12) {
            return;
        }
        double ux = spin[0] / rate, uy = spin[1] / rate, uz = spin[2] / rate;
        double c = Math.cos(rate * dt), s = Math.sin(rate * dt);
        double dot = ux * f[0] + uy * f[1] + uz * f[2];
        double cx = uy * f[2] - uz * f[1], cy = uz * f[0] - ux * f[2], cz = ux * f[1] - uy * f[0];
        f[0] = f[0] * c + cx * s + ux * dot * (1 - c);
        f[1] = f[1] * c + cy * s + uy * dot * (1 - c);
        f[2] = f[2] * c + cz * s + uz * dot * (1 - c);
        level(f);
    }

    /** Normalises the heading and clamps its pitch to {@link #MAX_PITCH}. */
    private static void level(double[] v) {
        double dl = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= dl;
        v[1] /= dl;
        v[2] /= dl;
        if (Math.abs(v[1]) > MAX_PITCH) {
            double h = Math.hypot(v[0], v[2]);
            // For a non-vertical heading this scales the horizontal part to sqrt(1 - 0.85²) ≈
            // 0.527, keeping unit length.
            double keep = Math.sqrt(1 - MAX_PITCH * MAX_PITCH) / Math.max(1e-9, h);
            // straight up or down: fall back to +x for the horizontal part
            v[0] = h < 1e-9 ? Math.sqrt(1 - MAX_PITCH * MAX_PITCH) : v[0] * keep;
            v[2] = h < 1e-9 ? 0 : v[2] * keep;
            v[1] = Math.signum(v[1]) * MAX_PITCH;
        }
    }

    public DepthChase.Pose pose() {
        // The pose bobs 0.8 with period 11; x, y, z do not, but behind and touches measure from
        // the pose.
        return DepthChase.Pose.facing(x, y + 0.8 * Math.sin(2 * Math.PI * time / 11), z, f);
    }

    /**
     * Distance from the player to the body's surface, less three blocks of
     * reach, never negative.
     */
    public double behind(double px, double py, double pz) {
        double[] q = pose().body(px, py, pz);
        double front = front(Math.hypot(q[1], q[2]));
        // In front of the curved cap the gap is measured along the axis; elsewhere
        // DepthBody.outside gives it.
        double d = q[0] < front ? front - q[0] : DepthBody.outside(q[0], q[1], q[2]);
        return Math.max(0, d - 3.0);
    }

    /** Whether the player is within {@code marginal} of the body's surface. */
    public boolean touches(double px, double py, double pz, double marginal) {
        double[] q = pose().body(px, py, pz);
        double front = front(Math.hypot(q[1], q[2]));
        if (q[0] < front) {
            return front - q[0] < marginal;
        }
        return q[0] < 800 && DepthBody.outside(q[0], q[1], q[2]) < marginal;
    }

    /** Whether the player stands in the shelter column around (cx, cy, cz). */
    public static boolean underShelter(double px, double py, double pz, double cx, double cy, double cz) {
        return Math.hypot(px - cx, pz - cz) < 2.5 && py < cy + 1.5 && py > cy - 9.0;
    }

    /** How far the curved front cap reaches back at radius {@code r} from the axis. */
    private static double front(double r) {
        double a = Math.min(1.0, r / 142.0);
        // A circular cap of radius 142 scaled by 70/142: 0 on the axis, 70 from radius 142 out.
        // Example: r = 71 gives about 9.4.
        return 70.0 * (1 - Math.sqrt(1 - a * a));
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double[] heading() {
        return f.clone();
    }

    public double speed() {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
}
