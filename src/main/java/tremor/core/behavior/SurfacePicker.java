package tremor.core.behavior;

import java.util.SplittableRandom;

import tremor.core.graph.SurfaceGraph;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;

/**
 * Picks a spot on the ground to send a body to: a random floor node near a point, so bodies sent
 * to one point spread over the ground around it instead of piling onto one block.
 */
public final class SurfacePicker {
    private SurfacePicker() {
    }

    /** A node whose normal points at least this far up is ground to stand on. */
    static final double FLOOR = 0.7;

    /**
     * A random ground node within {@code radius} of {@code point}, drawn from up to {@code tries}
     * samples of the ball around it; failing that the nearest node of any facing within reach, or
     * {@code null} when there is none. Returns the node's centre.
     */
    public static Vec3 searchTarget(SurfaceGraph graph, Vec3 point, double radius, SplittableRandom rng, int tries) {
        for (int t = 0; t < tries; t++) {
            // Uniform in the ball: draws in the cube around it, those outside the ball thrown back.
            double dx, dy, dz;
            do {
                dx = rng.nextDouble() * 2 - 1;
                dy = rng.nextDouble() * 2 - 1;
                dz = rng.nextDouble() * 2 - 1;
            } while (dx * dx + dy * dy + dz * dz > 1);
            int x = (int) Math.floor(point.x() + dx * radius);
            int y = (int) Math.floor(point.y() + dy * radius);
            int z = (int) Math.floor(point.z() + dz * radius);
            if (graph.isNode(x, y, z) && graph.normal(x, y, z).y() >= FLOOR) {
                return Vec3.voxelCenter(x, y, z);
            }
        }
        long node = graph.nearestNode(point, (int) Math.ceil(radius));
        return node == Long.MIN_VALUE ? null : VoxelPos.center(node);
    }
}
