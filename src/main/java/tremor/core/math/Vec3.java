/*
 * Immutable triple of doubles whose arithmetic always returns new vectors. EPSILON sets one length
 * threshold shared by isNearZero and normalize, so a vector too short to turn into a direction
 * becomes ZERO instead of being divided by a tiny length.
 */
package tremor.core.math;

/**
 * An immutable vector of three doubles.
 */
public record Vec3(double x, double y, double z) {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 UNIT_X = new Vec3(1, 0, 0);
    public static final Vec3 UNIT_Y = new Vec3(0, 1, 0);

    /**
     * isNearZero compares the squared length with EPSILON squared, so both tests mean a length
     * under 1e-9.
     */
    private static final double EPSILON = 1e-9;

    /** The centre of the voxel at {@code (x, y, z)}. */
    public static Vec3 voxelCenter(int x, int y, int z) {
        // For example (2, -1, 0) gives (2.5, -0.5, 0.5).
        return new Vec3(x + 0.5, y + 0.5, z + 0.5);
    }

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 sub(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(double s) {
        return new Vec3(x * s, y * s, z * s);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public boolean isNearZero() {
        return lengthSquared() < EPSILON * EPSILON;
    }

    /** This vector at unit length; the zero vector stays zero. */
    public Vec3 normalize() {
        double len = length();
        // Returning ZERO here keeps 1 / len from producing infinite or NaN components.
        return len < EPSILON ? ZERO : scale(1 / len);
    }

    public Vec3 lerp(Vec3 to, double t) {
        // t of 0 gives this vector and 1 gives to; t outside 0..1 extrapolates.
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public double distanceSquared(Vec3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Vec3 o) {
        return Math.sqrt(distanceSquared(o));
    }

    /** A unit vector at right angles to this one. */
    public Vec3 anyPerpendicular() {
        // A cross product with a nearly parallel axis would be near zero, so Y is used once x
        // reaches 0.9 in magnitude; the zero vector still yields ZERO through normalize.
        Vec3 other = Math.abs(x) < 0.9 ? UNIT_X : UNIT_Y;
        return cross(other).normalize();
    }
}
