package tremor.core.shape;

import java.util.List;

import tremor.core.math.Vec3;

/**
 * A field of ground heights for one frame: how far the ground rises at each point, plus the
 * bounds the renderer needs to know where to look.
 */
public interface GroundField {

    /** A patch of ground on its way up: its centre, radius and rate of rise in blocks a second. */
    record Heave(Vec3 center, double radius, double rate) {}

    /** How far the ground rises at the point, in blocks. */
    double at(double x, double y, double z);

    /** False only when nothing in the box can rise; true whenever it cannot be sure. */
    boolean mayRaise(double minX, double minZ, double maxX, double maxZ);

    /** An upper bound of {@link #at} over the whole field. */
    double maxHeight();

    /** An upper bound of what the column at the point may soon reach; 0 where nothing is coming. */
    double ahead(double x, double y, double z);

    /** The centre of the region to scan. */
    Vec3 scanCenter();

    /** The horizontal radius of the region to scan. */
    double scanRadius();

    /** How far above and below the centre to scan, in blocks. */
    int scanHeight();

    /** Whether the scan region moves along with the viewer. */
    boolean scanFollows();

    /** The rings standing in the field this frame. */
    List<AwakeningField.Ring> rings();

    /** The share, 0..1, of the rise at the point that comes from {@link #rings}. */
    double ringShare(double x, double y, double z);

    /** The patches rising this frame. */
    List<Heave> heaves();
}
