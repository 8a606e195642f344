package tremor.core.motion;

import java.util.List;
import java.util.function.Function;

import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.path.PathSearch;

/**
 * A bump moving through the ground along a path of voxel centres: it speeds up and brakes within
 * its acceleration, turns its normal toward the ground it is over, and lets its height follow the
 * asked amplitude, sinking to nothing while it dives.
 */
public final class Crawler {
    /** Radians of phase per block travelled. */
    static final double PHASE_PER_BLOCK = 1.0;

    private Vec3 position;
    private Vec3 normal;
    private Vec3 forward;
    private Vec3 velocity = Vec3.ZERO;
    private double speed;
    private double amplitude;
    private double phase;

    private List<PathSearch.Step> path;
    /** Index of the step being headed for. */
    private int next;
    /** For each step, the length of the path from it to the end. */
    private double[] rest;
    private boolean diving;
    private boolean braking;
    private boolean arrived;

    public Crawler(Vec3 position, Vec3 normal, Vec3 forward, double amplitude, double phase) {
        this.position = position;
        this.normal = normal;
        this.forward = forward;
        this.amplitude = amplitude;
        this.phase = phase;
    }

    /** Sets off along {@code path} from wherever the crawler is, keeping its speed. */
    public void follow(List<PathSearch.Step> path) {
        this.path = path;
        // A first step it already stands past, on its way to the second, is not gone back to.
        this.next = path.size() > 1 && position.distance(center(1)) < center(0).distance(center(1)) ? 1 : 0;
        this.rest = new double[path.size()];
        for (int i = path.size() - 2; i >= 0; i--) {
            rest[i] = rest[i + 1] + VoxelPos.center(path.get(i).node()).distance(VoxelPos.center(path.get(i + 1).node()));
        }
        arrived = false;
    }

    /** Drops the path and stands still. */
    public void stop() {
        path = null;
        speed = 0;
        diving = false;
        braking = false;
        arrived = false;
    }

    /** Turns to look along {@code direction}, laid flat onto the surface; a direction along the normal is ignored. */
    public void face(Vec3 direction) {
        Vec3 flat = flat(direction);
        if (!flat.isNearZero()) forward = flat;
    }

    /**
     * Advances by {@code dt} seconds. {@code normalAt} gives the surface normal at a point, or
     * zero where there is none; the crawler then keeps its own.
     */
    public void tick(double dt, MotionParams params, Function<Vec3, Vec3> normalAt) {
        Vec3 was = position;
        braking = false;
        if (path == null) {
            speed = 0;
        } else {
            // Toward the cruise speed within the acceleration, then no faster than can still stop
            // at the end of the path.
            double a = params.acceleration();
            speed = speed > params.maxSpeed()
                    ? Math.max(params.maxSpeed(), speed - a * dt)
                    : Math.min(params.maxSpeed(), speed + a * dt);
            double left = position.distance(center(next)) + rest[next];
            double stopping = Math.sqrt(2 * a * left);
            if (stopping < speed) {
                speed = stopping;
                braking = true;
            }
            move(speed * dt);
        }

        Vec3 target = normalAt.apply(position);
        if (!target.isNearZero()) {
            Vec3 turned = normal.lerp(target.normalize(), share(dt, params.normalSmoothingSeconds())).normalize();
            normal = turned.isNearZero() ? target.normalize() : turned;
        }

        Vec3 moved = position.sub(was);
        Vec3 ahead = flat(moved.isNearZero() ? forward : moved);
        if (ahead.isNearZero()) ahead = normal.isNearZero() ? forward : normal.anyPerpendicular();
        forward = ahead;

        double height = diving ? 0 : params.amplitude();
        amplitude += (height - amplitude) * share(dt, params.amplitudeSmoothingSeconds());
        phase += moved.length() * PHASE_PER_BLOCK;
        velocity = moved.scale(1 / dt);
    }

    /** Moves {@code distance} along the path, passing steps as it reaches them. */
    private void move(double distance) {
        while (next < path.size()) {
            Vec3 to = center(next);
            double gap = position.distance(to);
            diving = path.get(next).dive();
            if (gap > distance) {
                position = position.add(to.sub(position).scale(distance / gap));
                return;
            }
            position = to;
            distance -= gap;
            next++;
        }
        // The last step is reached.
        path = null;
        speed = 0;
        diving = false;
        braking = false;
        arrived = true;
    }

    private Vec3 center(int step) {
        return VoxelPos.center(path.get(step).node());
    }

    /** {@code v} laid into the plane of the normal, at unit length (zero if nothing is left). */
    private Vec3 flat(Vec3 v) {
        return v.sub(normal.scale(v.dot(normal))).normalize();
    }

    /** How far toward a target an exponential smoothing over {@code seconds} moves in {@code dt}. */
    private static double share(double dt, double seconds) {
        return seconds <= 0 ? 1 : 1 - Math.exp(-dt / seconds);
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 normal() {
        return normal;
    }

    public Vec3 forward() {
        return forward;
    }

    /** The displacement of the last tick per second. */
    public Vec3 velocity() {
        return velocity;
    }

    /** Blocks per second along the path. */
    public double speed() {
        return speed;
    }

    public double amplitude() {
        return amplitude;
    }

    /** Grows without bound as the crawler travels. */
    public double phase() {
        return phase;
    }

    /** Whether the edge being followed is a dive. */
    public boolean diving() {
        return diving;
    }

    /** Whether the last tick held the speed down to stop at the end of the path. */
    public boolean braking() {
        return braking;
    }

    /** Whether the last path was followed to its end; cleared by {@link #follow} and {@link #stop}. */
    public boolean arrived() {
        return arrived;
    }
}
