package tremor.core.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Rules of the ritual: shard thresholds, the multitude that rises around a point, and the ring
 * geometry its bodies move by.
 */
public final class RitualRules {
    private RitualRules() {
    }

    public static final int CALL_SHARDS = 8;
    /** Radius around a point within which takes count toward it ({@link #gathered}). */
    public static final double CALL_RADIUS = 4.0;
    public static final int ANSWER_TICKS = 30;
    /** Shards below which no rift opens. */
    public static final int RIFT_SHARDS = 16;
    /** Rift length at {@link #RIFT_SHARDS}, added length per shard past it, and the longest rift. */
    static final int RIFT_LEAST = 20;
    static final int RIFT_PER_SHARD = 3;
    static final int RIFT_MOST = 60;
    /** Most tremors in a frenzy. */
    public static final int FRENZY_MOST = 4;
    public static final int HOLD_TICKS = 40;
    /** Size of the multitude: at least {@link #FEWEST}, up to {@link #MORE} beyond. */
    public static final int FEWEST = 20;
    public static final int MORE = 8;
    /** Nearest and farthest a riser stands from the centre. */
    public static final double NEAREST = 40.0;
    public static final double FARTHEST = 54.0;
    /** A riser's angular wobble, as a share of its even slot around the ring. */
    public static final double ANGLE_JITTER = 0.45;
    /** Longest delay of a riser after the first. */
    public static final int RISE_SPREAD = 24;
    public static final double RUSH_SPEED = 6.5;
    public static final double RUSH_ACCELERATION = 9.0;
    public static final double MOST_RISE = 10.0;
    public static final double GROWING_SHARE = 0.9;
    public static final double POURING_SHARE = 0.6;
    public static final double POUR_SMOOTHING = 0.08;
    public static final double RING_LEAST = 14.0;
    public static int riftLength(int shards) {
        // 16 shards give 20, 20 give 32; the 60 cap is reached from 30 shards on. Fewer than 16
        // give 0.
        return shards < RIFT_SHARDS ? 0
                : Math.min(RIFT_MOST, RIFT_LEAST + RIFT_PER_SHARD * (shards - RIFT_SHARDS));
    }
    /**
     * Always 1 to 4, even for zero or negative shards.
     */
    public static int frenzyTremors(int shards) { return Math.max(1, Math.min(FRENZY_MOST, shards)); }

    public static final double CIRCLE_STEP = Math.toRadians(40);
    public static final double CONTACT_SIDES = 2.2;
    public static final int POUR_TICKS = 20;
    public static final int STRAGGLERS = 2;
    public static final double GATHER_SLACK = 8.0;
    public static final int CLOSE_CAP_TICKS = 180;
    public static final double FAR_SIDE = Math.toRadians(75);
    public static final int GATHER_CAP_TICKS = 80;
    public static final double TAKE_SPEED = 3.6;
    public static final double COVER_SIDES = 1.0;
    public static final int CLOSE_TICKS = 24;
    public static final int TAKE_TICKS = 30;
    /** How far past the point a take carries on, in side lengths ({@link #past}). */
    public static final double OVERSHOOT_SIDES = 2.5;
    public static final int TAKE_CAP_TICKS = 160;
    public static final int ALONE_TICKS = 5 * 20;
    public static final int GIVE_UP_TICKS = 40 * 20;

    /** One measured take: where, and how many tendrils. */
    public record Take(double x, double z, int count) {}

    /** The total count of the takes within {@link #CALL_RADIUS} of a point. */
    public static int gathered(java.util.List<Take> takes, double x, double z) {
        int weight = 0;
        for (var take : takes) {
            // The radius is inclusive. Counts add up, so several takes at one spot weigh together;
            // no takes gives 0.
            if (Math.hypot(take.x() - x, take.z() - z) <= CALL_RADIUS) weight += take.count();
        }
        return weight;
    }

    // ---- the multitude ----------------------------------------------------------------------

    /** One arrival in the multitude: which way, from how far, and how long it waits. */
    public record Riser(double angle, double distance, int delay) {}

    /**
     * The multitude: {@link #FEWEST} to {@link #FEWEST} + {@link #MORE} risers, evenly ringed from a
     * random starting angle with {@link #ANGLE_JITTER} of wobble, between {@link #NEAREST} and
     * {@link #FARTHEST} out. The first rises at once, the rest within {@link #RISE_SPREAD}.
     */
    public static java.util.List<Riser> multitude(Random rng) {
        int count = FEWEST + rng.nextInt(9); // 20-28
        // step is one even slot around the ring.
        double rotation = rng.nextDouble() * 2 * Math.PI, step = 2 * Math.PI / count;
        var risers = new java.util.ArrayList<Riser>(count);
        for (int i = 0; i < count; i++) {
            // Jitter stays within ±0.45 of a slot, so neighbouring risers never swap order or
            // share an angle.
            double angle = rotation + step * (i + (rng.nextDouble() * 2 - 1) * ANGLE_JITTER);
            double distance = NEAREST + rng.nextDouble() * (FARTHEST - NEAREST);
            // The first riser has delay 0; the others draw from 0 to 24 inclusive.
            risers.add(new Riser(angle, distance, i == 0 ? 0 : rng.nextInt(RISE_SPREAD + 1)));
        }
        return risers;
    }

    // ---- motion to a target -----------------------------------------------------------------

    /** {@code (x, z)} pulled in along its line from {@code (px, pz)} to at most {@code ring} away. */
    public static double[] onRing(double x, double z, double px, double pz, double ring) {
        double dx = x - px, dz = z - pz;
        double d = Math.hypot(dx, dz);
        // A point on the centre has no direction and maps to the centre itself.
        if (d < 1e-6) return new double[] {px, pz};
        // Points already inside the ring are left where they are; only farther ones are pulled in.
        double r = Math.min(ring, d);
        return new double[] {px + dx / d * r, pz + dz / d * r};
    }

    /** The point on the ring of radius {@code ring} round {@code (px, pz)}, turned {@code turn}
     *  radians on from the bearing of {@code (x, z)}. */
    public static double[] circle(double x, double z, double px, double pz, double ring, double turn) {
        double angle = Math.atan2(z - pz, x - px) + turn;
        return new double[] {px + Math.cos(angle) * ring, pz + Math.sin(angle) * ring};
    }

    /** One step of at most {@code step} radians round the ring toward the goal {@code (gx, gz)},
     *  the shorter way; the goal itself once it is within that step. */
    public static double[] toward(double x, double z, double px, double pz, double gx, double gz, double ring,
                                  double step) {
        double from = Math.atan2(z - pz, x - px);
        double to = Math.atan2(gz - pz, gx - px);
        // Wraps the difference into -π..π, so the sign picks the shorter way round.
        double turn = Math.IEEEremainder(to - from, 2 * Math.PI);
        // Returns the goal as given, even when it is off the ring.
        if (Math.abs(turn) <= step) return new double[] {gx, gz};
        return circle(x, z, px, pz, ring, Math.signum(turn) * step);
    }

    public static double smoothSpeed(double height, double sigmaFront) {
        return 10.0 * sigmaFront / (Math.sqrt(0.7357588823428847) * Math.max(height, 1e-6));
    }

    /** The angle round {@code (px, pz)} between {@code (x, z)} and {@code (gx, gz)}, from 0 to π. */
    public static double round(double x, double z, double px, double pz, double gx, double gz) {
        return Math.abs(Math.IEEEremainder(
                Math.atan2(gz - pz, gx - px) - Math.atan2(z - pz, x - px), 2 * Math.PI));
    }

    /** The point {@code radius} in front of {@code (px, pz)} when facing {@code yaw} degrees. */
    public static double[] gatherAt(double px, double pz, double yaw, double radius) {
        double a = Math.toRadians(yaw);
        // Yaw 0 faces +z and yaw 90 faces -x.
        return new double[] {px - Math.sin(a) * radius, pz + Math.cos(a) * radius};
    }

    /** Disjoint index pairs of points within the larger of their two reaches, closest pairs first. */
    public static List<int[]> pairs(double[][] xz, double[] reach) {
        List<int[]> candidates = new ArrayList<>();
        for (int i = 0; i < xz.length; i++) {
            for (int j = i + 1; j < xz.length; j++) {
                // reach is indexed like xz. Each pair is kept if it is within the larger of the
                // two reaches.
                if (distance(xz, i, j) <= Math.max(reach[i], reach[j])) candidates.add(new int[] {i, j});
            }
        }
        // The sort is stable, so equal distances keep i-then-j order.
        candidates.sort((a, b) -> Double.compare(distance(xz, a[0], a[1]), distance(xz, b[0], b[1])));
        boolean[] taken = new boolean[xz.length];
        List<int[]> pairs = new ArrayList<>();
        // Greedy closest-first: each index joins at most one pair, and a later, farther pair loses
        // an index already taken.
        for (int[] c : candidates) {
            if (taken[c[0]] || taken[c[1]]) continue;
            taken[c[0]] = true;
            taken[c[1]] = true;
            pairs.add(c);
        }
        return pairs;
    }

    /** The point {@link #OVERSHOOT_SIDES} sides beyond {@code (px, pz)} on the line from
     *  {@code (x, z)}; {@code (px, pz)} itself when the two coincide. */
    public static double[] past(double x, double z, double px, double pz, double sigmaSide) {
        double dx = px - x, dz = pz - z;
        double d = Math.hypot(dx, dz);
        if (d < 1e-6) return new double[] {px, pz};
        // sigmaSide 2 carries the point 5 past (px, pz).
        double on = OVERSHOOT_SIDES * sigmaSide;
        return new double[] {px + dx / d * on, pz + dz / d * on};
    }

    private static double distance(double[][] xz, int i, int j) {
        return Math.hypot(xz[i][0] - xz[j][0], xz[i][1] - xz[j][1]);
    }
}
