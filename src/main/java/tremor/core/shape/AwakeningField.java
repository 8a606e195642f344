package tremor.core.shape;

import tremor.core.math.Vec3;

/**
 * The awakening's ground field. So far only its ring type is used, as the element of
 * {@link GroundField#rings()}.
 */
public final class AwakeningField {

    private AwakeningField() {}

    /** A ring of raised ground: its centre, the radius of its crest line and its width, in blocks. */
    public record Ring(Vec3 center, double radius, double width) {}
}
