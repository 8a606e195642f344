package tremor.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;

/**
 * The numbers of gnawing: how long a tremor takes over a block, how many
 * blocks one bite takes, how far it reaches, and which blocks it may eat.
 *
 * <p>Everything here is pure and in block units.
 */
final class GnawRules {
    private GnawRules() {
    }

    /** The seconds to gnaw a block of no hardness at mass 1. */
    static final double BASE_SECONDS = 4.0;
    /** The seconds added per unit of hardness. */
    static final double SECONDS_PER_HARDNESS = 4.0;
    /** The most seconds any block is given before speedups. */
    static final double MAX_SECONDS = 90.0;
    /** The fraction of the time a block spreads, one way or the other. */
    static final double SPREAD = 0.4;
    static final double LATE = 0.6;
    /** The exponent of how much mass speeds the gnawing up. */
    static final double MASS_POWER = 0.75;
    /** The extra speed a frenzy has over a hunt. */
    static final double FRENZY_SPEEDUP = 3.0;

    static final double SEEK = 16.0;
    /** The reach sideways, in blocks. */
    static final double RANGE = 6.0;
    /** The reach up and down, in blocks. */
    static final double HEIGHT = 5.0;
    /** The reach sideways in a frenzy. */
    static final double FRENZY_RANGE = 12.0;
    /** The reach up and down in a frenzy. */
    static final double FRENZY_HEIGHT = 24.0;

    /** The fewest blocks one bite takes below mass 2. */
    static final int BITE = 2;
    /** The fewest blocks one bite takes from mass 2 on. */
    static final int HEAVY_BITE = 3;
    /** The fewest blocks one bite takes in a frenzy. */
    static final int FRENZY_BITE = 4;
    /** The most extra blocks a bite below mass 2 may take. */
    static final int BITE_MORE = 1;
    /** The most extra blocks a bite from mass 2 on may take. */
    static final int HEAVY_BITE_MORE = 2;
    /** The most extra blocks a frenzy's bite may take. */
    static final int FRENZY_BITE_MORE = 3;
    /** The largest random amount added to a neighbour's distance to the prey. */
    static final double JITTER = 1.5;
    /** The spacing of the samples along a line, in blocks. */
    static final double STEP = 0.2;
    /** The value meaning "no block". */
    static final long NONE = Long.MIN_VALUE;

    /** How many times faster than a calm tremor of mass 1 this one gnaws. */
    static double speedup(double mass, boolean frenzy) {
        // Mass below 1 counts as 1, so no tremor gnaws slower than a calm one of mass 1. Mass 16
        // gives 16^0.75 = 8, and 24 in a frenzy.
        return Math.pow(Math.max(1.0, mass), MASS_POWER) * (frenzy ? FRENZY_SPEEDUP : 1.0);
    }

    /**
     * How long it takes a tremor to gnaw a block of this hardness, at this
     * mass, given a roll in [0, 1). The roll spreads the time by
     * {@link #SPREAD} either way.
     */
    static double blockSeconds(double hardness, double mass, boolean frenzy, double roll) {
        // Negative hardness counts as 0 and the result is capped at 90. Hardness 1.5 gives 4 + 1.5
        // * 4 = 10 seconds, and the cap is reached at hardness 21.5.
        double base = Math.min(MAX_SECONDS, BASE_SECONDS + Math.max(0.0, hardness) * SECONDS_PER_HARDNESS);
        // Roll 0 gives a factor of 0.6 and roll 0.5 gives 1.0; a roll near 1 gives nearly 1.4.
        // Hardness 1.5, mass 16, calm and roll 0.5 take 10 / 8 = 1.25 seconds.
        double spread = 1.0 + SPREAD * (2.0 * roll - 1.0);
        return base * spread / speedup(mass, frenzy);
    }

    /** How many blocks one bite takes. */
    static int biteSize(double mass, boolean frenzy, Random roll) {
        if (frenzy) {
            // nextInt excludes its bound, so a frenzy bite takes 4 to 7 blocks.
            return FRENZY_BITE + roll.nextInt(FRENZY_BITE_MORE + 1);
        }
        // From mass 2 a bite takes 3 to 5 blocks, below it 2 or 3.
        return mass >= 2.0 ? HEAVY_BITE + roll.nextInt(HEAVY_BITE_MORE + 1) : BITE + roll.nextInt(BITE_MORE + 1);
    }

    /**
     * The blocks one bite takes: the one it is aimed at, then the eatable
     * neighbours of it closest to the prey, with some jitter. Neighbours
     * below are only taken in a frenzy.
     */
    static List<Long> bite(long first, Vec3 prey, int size, boolean frenzy, Random roll, LongPredicate eatable) {
        List<Long> candidates = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        // Only a frenzy looks one layer down. The layer of the block and the one above give up to
        // 17 neighbours, and a frenzy gives up to 26.
        int reach = frenzy ? 1 : 0;
        for (int y = -reach; y <= 1; y++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long cell = VoxelPos.offset(first, dx, y, dz);
                    if ((dx != 0 || y != 0 || dz != 0) && eatable.test(cell)) {
                        candidates.add(cell);
                        // Each candidate gets its jitter once, so its rank stays fixed for the
                        // whole bite. How many rolls are used depends on how many neighbours are
                        // eatable.
                        scores.add(VoxelPos.center(cell).distance(prey) + roll.nextDouble() * JITTER);
                    }
                }
            }
        }
        // The aimed block always comes first, even if it is not eatable. With too few eatable
        // neighbours the bite is smaller than size, and a size of 1 or less returns just this
        // block.
        List<Long> bite = new ArrayList<>(List.of(first));
        while (bite.size() < size && !candidates.isEmpty()) {
            int best = 0;
            for (int i = 1; i < candidates.size(); i++) {
                // Strictly less, so on a tie the candidate found earlier wins.
                if (scores.get(i) < scores.get(best)) {
                    best = i;
                }
            }
            bite.add(candidates.remove(best));
            scores.remove(best);
        }
        return bite;
    }

    static double range(boolean frenzy) {
        return frenzy ? FRENZY_RANGE : RANGE;
    }

    static double height(boolean frenzy) {
        return frenzy ? FRENZY_HEIGHT : HEIGHT;
    }

    /**
     * Whether taking the block at {@code cubeY} brings down everything above
     * it up to {@code topY}: every cell in between must fall, and the block
     * must not be above {@code topY}.
     */
    static boolean bringsDown(int cubeY, int topY, IntPredicate solid) {
        for (int y = cubeY + 1; y <= topY; y++) {
            if (!solid.test(y)) {
                return false;
            }
        }
        // When cubeY is at or above topY the loop does not run, and this alone decides. Equal
        // gives true, and above gives false.
        return cubeY <= topY;
    }

    /**
     * What a tremor may eat: not air, not unbreakable, not protected, not its
     * own, and a block that holds things only when containers are allowed.
     */
    static boolean eatable(boolean air, double hardness, boolean isProtected, boolean ours, boolean holds,
            boolean containers) {
        return !air && hardness >= 0.0 && !isProtected && !ours && (containers || !holds);
    }

    /**
     * The first solid block along a straight line of at most 64 blocks,
     * skipping the block the line starts in and the given one, or
     * {@link #NONE}.
     */
    static long firstSolid(VoxelView level, Vec3 from, Vec3 to, long skip) {
        double length = from.distance(to);
        // Longer lines are not sampled at all.
        if (length > 64.0) {
            return NONE;
        }
        long home = VoxelPos.containing(from);
        // Samples are at most 0.2 apart, so a line of length 1 gives 5 samples. A line of length 0
        // gives none and returns NONE.
        int count = (int) Math.ceil(length / STEP);
        // Starting at 1 leaves out the start point. f reaches 1, so the cell holding the end point
        // is tested.
        for (int i = 1; i <= count; i++) {
            double f = (double) i / count;
            long cell = VoxelPos.containing(new Vec3(
                    from.x() + (to.x() - from.x()) * f,
                    from.y() + (to.y() - from.y()) * f,
                    from.z() + (to.z() - from.z()) * f));
            if (cell != home && cell != skip
                    && level.isSolid(VoxelPos.x(cell), VoxelPos.y(cell), VoxelPos.z(cell))) {
                return cell;
            }
        }
        return NONE;
    }
}
