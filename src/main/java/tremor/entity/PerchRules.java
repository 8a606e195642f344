package tremor.entity;

import java.util.List;
import java.util.function.IntPredicate;

import tremor.core.math.VoxelPos;

/**
 * The noise in a perch: legs between nodes that lean aside at random but
 * deterministic steps, so the same perch is always built the same.
 */
final class PerchRules {
    /** The chance that a leg leans at a step. */
    static final double LEG_LEAN_CHANCE = 0.3;

    /** The most a leg leans from the straight line, in blocks. */
    static final int LEG_LEAN_MAX = 2;

    private PerchRules() {
    }

    /**
     * A hash of a cell and a seed, uniform in [0, 1), so two builds of the
     * same perch draw the same.
     */
    static double draw(long voxel, long signature) {
        // The same voxel and signature always give the same draw.
        long h = voxel ^ signature;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC55L;
        h = h ^ (h >>> 33);
        // The top 53 bits times 2^-53 lie in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * The first height above {@code shoulder} that is not solid, or
     * {@code cap} when every height below it is.
     */
    static int cutTop(int shoulder, int cap, IntPredicate solid) {
        // When shoulder + 1 is already at or past cap, that height comes back without being
        // tested.
        int y = shoulder + 1;
        while (y < cap && solid.test(y)) {
            y++;
        }
        return y;
    }

    /**
     * Appends the cells of a leg from {@code from} to {@code to}, leaving out
     * {@code from} itself. The leg follows the straight line but leans aside
     * at random steps by no more than {@link #LEG_LEAN_MAX}, coming back to
     * the line at {@code to}, and has no gaps between its cells.
     */
    static void leg(long from, long to, long signature, List<Long> into) {
        int x0 = VoxelPos.x(from);
        int y0 = VoxelPos.y(from);
        int z0 = VoxelPos.z(from);
        int dx = VoxelPos.x(to) - x0;
        int dy = VoxelPos.y(to) - y0;
        int dz = VoxelPos.z(to) - z0;
        // The steps are the largest axis distance. When from equals to there are none, and nothing
        // is added.
        int steps = Math.max(Math.abs(dy), Math.max(Math.abs(dx), Math.abs(dz)));

        int ox = 0;
        int oz = 0;
        int px = x0;
        int py = y0;
        int pz = z0;
        for (int step = 1; step <= steps; step++) {
            // The draw is keyed on the straight-line cell, not the leaned one, so a lean does not
            // change the later draws.
            double d = draw(VoxelPos.pack(
                    x0 + (int) Math.round(dx * (double) step / steps),
                    y0 + (int) Math.round(dy * (double) step / steps),
                    z0 + (int) Math.round(dz * (double) step / steps)), signature);
            if (d < LEG_LEAN_CHANCE) {
                // d below 0.3 is scaled to 0 to 3: +x, -x, +z and -z each come with a chance of
                // 0.075.
                int way = (int) (d / LEG_LEAN_CHANCE * 4);
                ox += way == 0 ? 1 : way == 1 ? -1 : 0;
                oz += way == 2 ? 1 : way == 3 ? -1 : 0;
            }
            // The bound shrinks to 0 at the last step, so the leg ends exactly at to. With 5
            // steps, step 4 allows a lean of 1.
            int bound = Math.min(LEG_LEAN_MAX, steps - step);
            ox = Math.max(-bound, Math.min(bound, ox));
            oz = Math.max(-bound, Math.min(bound, oz));
            int cx = x0 + (int) Math.round(dx * (double) step / steps) + ox;
            int cz = z0 + (int) Math.round(dz * (double) step / steps) + oz;
            // fill in the cells a lean jumped over
            while (Math.abs(cx - px) > 1 || Math.abs(y0 + (int) Math.round(dy * (double) step / steps) - py) > 1 || Math.abs(cz - pz) > 1) {
                px += Integer.signum(cx - px);
                py += Integer.signum(y0 + (int) Math.round(dy * (double) step / steps) - py);
                pz += Integer.signum(cz - pz);
                add(VoxelPos.pack(px, py, pz), into);
            }
            px = cx;
            py = y0 + (int) Math.round(dy * (double) step / steps);
            pz = cz;
            add(VoxelPos.pack(px, py, pz), into);
        }
    }

    private static void add(long voxel, List<Long> into) {
        // A cell shared with an earlier leg is kept only once.
        if (!into.contains(voxel)) {
            into.add(voxel);
        }
    }
}
