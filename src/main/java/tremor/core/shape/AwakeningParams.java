package tremor.core.shape;

/**
 * Tuning of the awakening's shapes: the hill a carried player is put down under, its peak height
 * and its width (one sigma every way), in blocks.
 */
public record AwakeningParams(double hillHeight, double hillSigma) {

    private static final AwakeningParams DEFAULTS = new AwakeningParams(3.0, 2.5);

    public static AwakeningParams defaults() {
        return DEFAULTS;
    }
}
