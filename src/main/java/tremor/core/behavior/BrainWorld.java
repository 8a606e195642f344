package tremor.core.behavior;

import java.util.random.RandomGenerator;

import tremor.core.math.Vec3;

/**
 * The brain's only view of the outside world: two terrain queries.
 */
public interface BrainWorld {
    /** Random spot for a wander step: at most {@code maxDistance} from {@code from}. */
    Vec3 wanderTarget(Vec3 from, double maxDistance, RandomGenerator random);

    /** Random spot for a hunt search step: within {@code maxDistance} of the lost spot. */
    Vec3 searchTarget(Vec3 around, double maxDistance, RandomGenerator random);
}
