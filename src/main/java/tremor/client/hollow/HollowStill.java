package tremor.client.hollow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

import tremor.client.hollow.cut.MembraneClient;
import tremor.core.math.Vec3;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.SurfacePath;

/**
 * The sources near the player that can be stood still above: points taken from the hollow's
 * part entities, plus the membrane's patches, which are not entities and are read separately.
 *
 * <p>The lookup is done at most once per game tick and level, and filtered by distance on each call.
 */
final class HollowStill {

    private HollowStill() {}

    /** Reach of a single-point source. */
    static final double STILL = 1.0;
    /** Reach passed for membrane patches. */
    static final double PAST = 0.5;

    /** Radius searched for hollow parts around the player. */
    private static final double LOOK = 24.0;

    /** Every source found, as packed {x, y, z, reach}. */
    private static double[] patches = new double[0];
    /** The game time and level they were looked up for. */
    private static long looked = Long.MIN_VALUE;
    private static ClientLevel lookedIn;

    /** Flat {x, y, z, reach} of every source close enough to the player to matter, in a new array. */
    static double[] near(ClientLevel level, Vec3 player, double reach) {
        if (level == null) {
            return new double[0];
        }
        // One lookup per game tick and level, centred where the player stood on that tick's first
        // call. Later calls in the same tick reuse it with their own position and reach.
        if (level.getGameTime() != looked || level != lookedIn) {
            looked = level.getGameTime();
            lookedIn = level;
            patches = look(level, player);
        }

        // Keep the sources within the given reach, padded by each source's own reach.
        int n = 0;
        // Sized for every source and trimmed to the kept count on return.
        double[] near = new double[patches.length];
        // The i + 3 bound ignores a trailing group shorter than four.
        for (int i = 0; i + 3 < patches.length; i += 4) {
            // For example, with a reach of 0.5 and a point source of 1.0, the cutoff is 3.0
            // blocks, so 9.0 squared.
            double far = reach + patches[i + 3] + 1.5;
            double dx = patches[i] - player.x();
            double dy = patches[i + 1] - player.y();
            double dz = patches[i + 2] - player.z();
            if (dx * dx + dy * dy + dz * dz < far * far) {
                System.arraycopy(patches, i, near, n, 4);
                n += 4;
            }
        }
        return Arrays.copyOf(near, n);
    }

    private static double[] look(ClientLevel level, Vec3 player) {
        List<double[]> found = new ArrayList<>();
        // A zero-size box inflated by 24 gives a 48-block cube around the player.
        AABB box = new AABB(player.x(), player.y(), player.z(),
            player.x(), player.y(), player.z()).inflate(LOOK);
        for (HollowPart part : level.getEntitiesOfClass(HollowPart.class, box)) {
            CompoundTag geom = part.geom();
            switch (part.kind()) {
                case 4 -> {
                    BlockPos at = part.heart();
                    found.add(new double[]{at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, STILL});
                }
                case 5 -> {
                    // Each end present in geom adds its own point. A missing end adds nothing.
                    for (String side : new String[]{"a", "b"}) {
                        if (geom.contains(side)) {
                            BlockPos p = BlockPos.of(geom.getLong(side));
                            found.add(new double[]{p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, STILL});
                        }
                    }
                }
                case 0, 2, 3 -> {
                    if (geom.contains("face")) {
                        double[] mid = SurfacePath.middle(geom.getLong("face"));
                        found.add(new double[]{mid[0], mid[1], mid[2], STILL});
                    }
                }
                case 1 -> {
                    // One band around the part, wide enough to cover its furthest cell.
                    int[] cells = geom.getIntArray("cells");
                    double reach = 0.0;
                    // Cells are packed as x, y, z triples, and a trailing partial triple is
                    // skipped. Reach is the largest per-axis distance to a cell centre plus half a
                    // cell. A cell at x = 2 with the part at 0 gives 2.5 + 0.5 = 3.0, and the band
                    // becomes 3.5. With no cells the band is 0.5.
                    for (int i = 0; i + 2 < cells.length; i += 3) {
                        reach = Math.max(reach, 0.5 + Math.max(Math.abs(cells[i + 1] + 0.5 - part.getY()),
                            Math.max(Math.abs(cells[i] + 0.5 - part.getX()),
                                Math.abs(cells[i + 2] + 0.5 - part.getZ()))));
                    }
                    found.add(new double[]{part.getX(), part.getY(), part.getZ(), reach + 0.5});
                }
                default -> {
                    // Other kinds contribute no source.
                }
            }
        }

        // Membrane cells are not entities, so they are gathered separately.
        found.addAll(MembraneClient.patches(level, PAST));

        double[] all = new double[4 * found.size()];
        for (int i = 0; i < found.size(); i++) {
            System.arraycopy(found.get(i), 0, all, 4 * i, 4);
        }
        return all;
    }

    /**
     * A null level matches no loaded level, so the next near() looks up again.
     */
    static void reset() {
        patches = new double[0];
        looked = Long.MIN_VALUE;
        lookedIn = null;
    }
}
