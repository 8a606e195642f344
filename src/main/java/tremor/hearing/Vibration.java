package tremor.hearing;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;

/**
 * One vibration made in the world: what made it, where, how loud, and how much of it went into
 * the ground. Whoever hears it works out with {@code Hearing.perceived} how much arrives.
 *
 * @param event   what made it, e.g. {@code step} or {@code thumper}
 * @param source  where it was made
 * @param loudness how loud it was where it was made
 * @param footing how much of it went into the ground, 0 to 1
 * @param note    a word on it for the logs and the probe, or {@code null}
 * @param mob     whether a mob made it rather than a player or a device
 */
public record Vibration(String event, Vec3 source, double loudness, double footing, String note,
                        boolean mob) {

    /**
     * How far round the source the soaking cells are looked for: one cell each way makes a 3×3×3
     * block of 27 cells.
     */
    static final int AROUND = 1;

    /** A cell conducting less than this soaks a vibration up (wool, moss and the like). */
    static final float SOAKING = 0.5F;

    /**
     * How much of it the cells round the source soak up, 0 to 1: the share of the cells of the
     * block round the source that conduct less than {@link #SOAKING}. A step on a wool floor
     * between wool walls is mostly soaked; one on stone in the open not at all.
     */
    public double foliage(VoxelView view) {
        int x = (int) Math.floor(source.x());
        int y = (int) Math.floor(source.y());
        int z = (int) Math.floor(source.z());
        int soaking = 0;
        int cells = 0;
        for (int dy = -AROUND; dy <= AROUND; dy++) {
            for (int dz = -AROUND; dz <= AROUND; dz++) {
                for (int dx = -AROUND; dx <= AROUND; dx++) {
                    cells++;
                    if (view.conductivity(x + dx, y + dy, z + dz) < SOAKING) soaking++;
                }
            }
        }
        return (double) soaking / cells;
    }
}
