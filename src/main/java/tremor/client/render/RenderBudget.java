package tremor.client.render;

import tremor.core.shape.AwakeningShape;

/**
 * Distance-based fading for render cuts.
 */
final class RenderBudget {

    private RenderBudget() {}

    /** Width of the soft band before a cut. */
    static final double SOFT_EDGE = 4;
    /** Fades from 1 towards 0 over SOFT_EDGE as the distance nears the cut. */
    static double fade(double distance, double cut) {
        // At the cut the argument is 0; four blocks before it, 1; two blocks before, 0.5.
        return AwakeningShape.smoothstep((cut - distance) / SOFT_EDGE);
    }
}
