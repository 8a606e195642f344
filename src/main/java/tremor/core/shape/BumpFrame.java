package tremor.core.shape;

import tremor.core.math.Vec3;

/**
 * Where a bump stands: its centre on the surface, the unit normal it rises along, and the way it
 * faces. {@code forward} need not lie exactly in the surface plane; only its part across the normal
 * counts.
 */
public record BumpFrame(Vec3 center, Vec3 normal, Vec3 forward) {}
