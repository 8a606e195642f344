package tremor.hollow.events;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * Bookkeeping for placing things along the level's ways: which path cells are already
 * claimed, why placements were refused, and helpers for straight runs, sight lines and faces.
 */
final class Ways {

    /** How many steps from the start of a way a claim must keep. */
    static final int FROM_START = 7;
    /** How many steps short of the end of a way a claim must keep. */
    static final int HEART_ZONE = 10;
    /**
     * At least GAP unclaimed cells lie between two claimed runs on one way, because take marks GAP
     * cells on either side and free refuses any run touching a mark.
     */
    static final int GAP = 2;

    final ServerLevel level;
    final List<List<BlockPos>> paths;
    final List<BlockPos> hearts;
    final BlockPos start;
    final LongSet open;
    final long seed;
    final boolean nightmare;

    /**
     * One flag per cell of each way, indexed [way][step] and sized once from each way's length at
     * construction.
     */
    private final boolean[][] taken;
    final SurfacePath.Solid rock;
    /** How often each reason refused a placement. */
    final Map<String, Integer> misses = new TreeMap<>();

    Ways(ServerLevel level, List<List<BlockPos>> paths, List<BlockPos> hearts, BlockPos start,
            LongSet open, long seed, boolean nightmare) {
        this.level = level;
        this.paths = paths;
        this.hearts = hearts;
        this.start = start;
        this.open = open;
        this.seed = seed;
        this.nightmare = nightmare;
        this.taken = new boolean[paths.size()][];
        for (int w = 0; w < paths.size(); w++) taken[w] = new boolean[paths.get(w).size()];
        this.rock = (x, y, z) -> HollowParts.solid(level, new BlockPos(x, y, z));
    }

    /** Count a refusal under its reason; always false so it can be returned directly. */
    boolean miss(String why) {
        misses.merge(why, 1, Integer::sum);
        return false;
    }

    List<BlockPos> path(int w) { return paths.get(w); }

    /**
     * Is the whole run unclaimed by {@link #take} — and, unless at a heart, clear of both
     * ends of the way and of the start.
     */
    boolean free(int w, int from, int to, boolean atHeart) {
        List<BlockPos> path = paths.get(w);
        // Runs that reach past either end are refused rather than throwing.
        if (from < 0 || to >= path.size()) return false;
        if (!atHeart) {
            // For example, on a 30-cell way a run must lie within steps 7 through 19 (30 - 1 -
            // 10).
            if (from < FROM_START || to > path.size() - 1 - HEART_ZONE) return false;
            // This also refuses a run whose first cell is within 7 blocks of the start in a
            // straight line, even far along the way. Squared distances are compared (49).
            if (path.get(from).distSqr(start) < (double) FROM_START * FROM_START) return false;
        }
        for (int i = from; i <= to; i++) if (taken[w][i]) return false;
        return true;
    }

    /** Reserve a run and {@link #GAP} cells on either side of it. */
    void take(int w, int from, int to) {
        // The margin is clamped to the array, so a run near either end reserves fewer than GAP
        // cells on that side.
        for (int i = Math.max(0, from - GAP); i <= Math.min(taken[w].length - 1, to + GAP); i++)
            taken[w][i] = true;
    }

    /**
     * Every position on way {@code w} whose run of {@code before} cells behind and
     * {@code after} ahead is free, shuffled by the seed and then ordered longest straight
     * run first.
     */
    List<Integer> candidates(int w, int before, int after, long salt) {
        List<Integer> found = new ArrayList<>();
        List<BlockPos> path = paths.get(w);
        // i starts at before and stops where after cells still fit, so the run from i - before to
        // i + after always lies inside the way.
        for (int i = before; i + after < path.size(); i++) {
            if (free(w, i - before, i + after, false)) found.add(i);
        }
        // Multiplication binds tighter than xor, so this is seed ^ (salt * K) ^ w. The same seed,
        // salt and way always give the same order.
        Collections.shuffle(found, new Random(seed ^ salt * -7046029254386353131L ^ w));
        int[] run = new int[path.size()];
        // The straight run is measured back from the run's far end and capped a little past the
        // run's own length.
        for (int i : found) run[i] = straightRun(path, i + after, before + after + 3);
        // List.sort is stable, so candidates with equal runs keep their seeded shuffled order.
        found.sort((a, b) -> Integer.compare(run[b], run[a]));
        return found;
    }

    /** How many steps back from {@code to} the way keeps its heading, up to {@code most}. */
    static int straightRun(List<BlockPos> path, int to, int most) {
        Direction heading = straight(path, to);
        int run = 0;
        while (heading != null && run < most && straight(path, to - run) == heading) run++;
        return run;
    }

    /** The one horizontal step between neighbours, or null. */
    static Direction step(BlockPos a, BlockPos b) {
        int dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
        // Only a single horizontal neighbour step counts. Diagonal, longer or zero moves give
        // null, and height is ignored here.
        if (Math.abs(dx) + Math.abs(dz) != 1) return null;
        return Direction.fromDelta(dx, 0, dz);
    }

    /** The heading the way keeps straight through {@code i}, or null. */
    static Direction straight(List<BlockPos> path, int i) {
        // The first and last cells lack a neighbour on one side, so they have no heading.
        if (i < 1 || i + 1 >= path.size()) return null;
        BlockPos a = path.get(i - 1), b = path.get(i), c = path.get(i + 1);
        Direction in = step(a, b), out = step(b, c);
        // A rise or drop of more than one block on either side breaks the straight.
        return in != null && in == out && Math.abs(a.getY() - b.getY()) <= 1
                && Math.abs(b.getY() - c.getY()) <= 1 ? in : null;
    }

    /** A person standing on {@code stand} seeing {@code at} within {@code most}, through nothing solid. */
    boolean seen(BlockPos stand, Vec3 at, double most) {
        // The eye sits EYE blocks above the bottom centre of stand. Distance is compared squared.
        Vec3 eye = Vec3.atBottomCenterOf(stand).add(0, EYE, 0);
        return eye.distanceToSqr(at) <= most * most && HollowParts.sees(level, eye, at);
    }

    static final double EYE = 1.62;

    /**
     * The two horizontal sides at right angles to heading, clockwise first.
     */
    static Direction[] across(Direction heading) {
        return new Direction[] { heading.getClockWise(), heading.getCounterClockWise() };
    }

    static long face(BlockPos pos, Direction side) {
        return SurfacePath.face(pos.getX(), pos.getY(), pos.getZ(), side.get3DDataValue());
    }

    /** A point {@code out} off a face's middle, along the face's side. */
    static Vec3 off(long face, double out) {
        double[] m = SurfacePath.middle(face);
        int s = SurfacePath.side(face);
        // DX, DY and DZ are indexed by the side stored in the face.
        return new Vec3(m[0] + out * SurfacePath.DX[s], m[1] + out * SurfacePath.DY[s], m[2] + out * SurfacePath.DZ[s]);
    }
}
