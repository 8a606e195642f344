package tremor.hollow.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import tremor.entity.StalactiteCrawlers;
import tremor.hollow.parts.HollowParts;

/**
 * The vault's teeth: stalactite crawlers on the roof over a way. Where the
 * roof is low, a vault is carved up into the rock first. At nightmare a
 * second crawler is set a few steps further on.
 */
final class Teeth extends Placed {

    /** Roofs lower than this get a vault carved over the way. */
    static final int HALL = 4;
    /** Roofs this high or higher are out of reach. */
    static final int MOST = 14;

    /**
     * Ids returned by StalactiteCrawlers.spawn, one for each crawler that took; all of them are
     * sunk at the end.
     */
    private final List<Integer> crawlers = new ArrayList<>();

    private Teeth() {
        super(EventKind.TEETH);
    }

    /**
     * Lays crawlers on the roof over a candidate step of way {@code w},
     * carving a vault first where the roof is low.
     *
     * @return the event, or {@code null} when no step takes one
     */
    static Teeth lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, 2, 3, 5)) {
            BlockPos cell = path.get(i);
            int high = 0;
            // This counts passable cells up from the step, so high is the roof's height over the
            // floor cell, from 0 to MOST.
            while (high < MOST && HollowParts.passable(level, cell.above(high))) {
                high++;
            }
            if (high >= MOST) {
                ways.miss("no roof in reach");
                continue;
            }
            // A roof under HALL blocks gets a vault carved before any crawler is placed.
            if (high < HALL) {
                if (!vault(ways, cell, high)) {
                    ways.miss("no rock over the way for a vault");
                    continue;
                }
                // measure the roof again over the fresh vault
                high = 0;
                while (high < MOST && HollowParts.passable(level, cell.above(high))) {
                    high++;
                }
            }

            Teeth event = new Teeth();
            // One crawler is set, or two at nightmare. The second sits 3 steps on, clamped to the
            // last step of the path.
            for (int k = 0, wave = ways.nightmare ? 2 : 1; k < wave; k++) {
                BlockPos at = path.get(Math.min(path.size() - 1, i + 3 * k));
                // A null id means no crawler took; the event needs at least one.
                Integer id = StalactiteCrawlers.spawn(level, at.above(2),
                        "a hollow's event, the vault's teeth");
                if (id == null) {
                    continue;
                }
                event.crawlers.add(id);
            }
            if (event.crawlers.isEmpty()) {
                ways.miss("no ceiling a crawler takes");
                continue;
            }
            Vec3 roof = StalactiteCrawlers.at(level, event.crawlers.get(0));

            event.path = path;
            event.answerStep = i;
            event.senseStep = i;
            // When the crawler's position is not found, this falls back to the cell just under the
            // measured roof.
            event.sense = event.answer = roof != null ? roof : Vec3.atCenterOf(cell.above(high - 1));

            event.where = event.crawlers.size() + " crawler(s) on the roof "
                    + high + " blocks over " + text(cell);
            // This covers i - 2 to i + 3, which includes the second crawler's step.
            ways.take(w, i - 2, i + 3);
            return event;
        }
        return null;
    }

    /**
     * Carves a rough dome into the rock over the way cell, highest in the
     * middle. False when there is no unopened solid rock straight up from
     * the roof to six blocks over the cell.
     */
    private static boolean vault(Ways ways, BlockPos cell, int high) {
        ServerLevel level = ways.level;
        // The column from the roof up to HALL + 2 = 6 over the cell must be loaded, unopened and
        // solid before anything is cut.
        for (int up = high; up <= HALL + 2; up++) {
            BlockPos at = cell.above(up);
            if (!level.isLoaded(at) || ways.open.contains(at.asLong()) || !HollowParts.solid(level, at)) {
                return false;
            }
        }
        Random random = new Random(ways.seed ^ cell.asLong() * 11L);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Dome height falls 1.1 per block from the middle, with up to half a block of
                // jitter. The middle tops out at 5 or 6, and a corner at distance 2.83 at 2 or 3.
                // Columns whose top is at or under high cut nothing.
                int top = (int) Math.round(5.5 - 1.1 * Math.hypot(dx, dz) + random.nextDouble() - 0.5);
                for (int up = high; up < top; up++) {
                    BlockPos at = cell.offset(dx, up, dz);
                    if (!HollowParts.solid(level, at) || !HollowParts.solid(level, at.above())
                            || ways.open.contains(at.asLong())
                            || level.getBlockState(at).hasBlockEntity()) {
                        break; // stop the column at anything that is not plain rock under rock
                    }
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
                    ways.open.add(at.asLong());
                }
            }
        }
        return true;
    }

    @Override
    void end(ServerLevel level) {
        super.end(level);
        crawlers.forEach(id -> StalactiteCrawlers.sink(level, id));
    }

    @Override
    String describe() {
        return super.describe() + " (" + crawlers.size() + " crawler(s): " + crawlers + ")";
    }
}
