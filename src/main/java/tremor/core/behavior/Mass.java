package tremor.core.behavior;

import tremor.core.shape.BumpParams;

/**
 * Body mass: how a creature's shape, speed and hearing scale with the mass, and when
 * creatures join or split.
 */
public final class Mass {
    /** The highest a form may rise, in blocks. */
    public static final double MAX_HEIGHT = 8;

    public static final int FLOW_TICKS = 40;

    private Mass() {
    }

    public static double height(double amplitude, double doublings) {
        // With amplitude 2 and doublings 4 the height is 4. Negative doublings give 0, and no
        // height exceeds 8.
        return Math.min(MAX_HEIGHT, amplitude * Math.sqrt(Math.max(0.0, doublings)));
    }

    /** The smallest length scale a form is given. */
    static final double MIN_LENGTH_SCALE = 0.3;

    public static double lengthScale(double doublings) {
        // Doublings of 8 give 2. At 0 or below the floor of 0.3 applies.
        return Math.max(MIN_LENGTH_SCALE, Math.cbrt(Math.max(0.0, doublings)));
    }

    /** 1 below a huge mass, then falling off with the fourth root of the mass. */
    public static double speedScale(double mass) {
        // Speed jumps from 1 to about 0.71 at mass 4. Mass 16 gives 0.5.
        return mass < 4 ? 1.0 : 1.0 / Math.sqrt(Math.sqrt(mass));
    }

    /** Falls off with the fourth root of the mass, from mass 1 on. */
    public static double heavyScale(double mass) {
        // Masses below 1 count as 1. Mass 16 gives 0.5.
        return 1 / Math.sqrt(Math.sqrt(Math.max(1.0, mass)));
    }

    /** Eases from 0 at mass 1 to 1 one {@link #SMOOTH_MASS} later. */
    public static double ragged(double mass) {
        // With SMOOTH_MASS at 1, mass 1.5 gives 0.5, and any mass of 2 or more gives 1.
        return eased(0.0, 1.0, (mass - 1) / (SMOOTH_MASS));
    }

    public static BumpParams shape(BumpParams at, double mass) {
        return at.scaled(lengthScale(mass))
            .withAmplitude(height(at.amplitude(), mass))
            .withRagged(ragged(mass));
    }

    /** The mass from which a creature counts as huge. */
    public static final int HUGE = 4;

    /** The distance within which two hunters join by themselves. */
    public static final double JOIN_DISTANCE = 16;

    /** The largest mass a join may produce. */
    public static final int MAX_JOINED = 9;

    public static boolean huge(int modelBlocks) {
        return modelBlocks >= HUGE;
    }

    public static final double CONTACT_SIDES = 3;

    static final double MEET_SPEED = 1;

    static final double MEET_SLOWING = 2;

    public static final int CALM_TICKS = 600;

    static final double AWAY_SIDES = 3;

    static final double AWAY_MORE = 3;

    /** The largest turn off the sideways direction a split may take. */
    static final double AWAY_TURN = Math.toRadians(35);

    static final double SMOOTH_MASS = 1;

    static final double TORN_MASS = 2;

    /** Whether two hunters of the same quarry could join without passing {@link #MAX_JOINED}. */
    public static boolean wouldJoin(Stage a, Object quarryA, int massA, Stage b, Object quarryB, int massB) {
        // Both creatures must be HUNTING or AWAKENING with an equal, non-null quarry. Masses 5 and
        // 4 may join; 5 and 5 may not.
        return hunting(a) && hunting(b) && quarryA != null && quarryA.equals(quarryB)
            && massA + massB <= MAX_JOINED;
    }

    /** {@link #wouldJoin}, for creatures at most {@link #JOIN_DISTANCE} apart. */
    public static boolean joinsByItself(Stage a, Object quarryA, int massA, Stage b, Object quarryB, int massB,
                                        double distance) {
        return distance <= JOIN_DISTANCE && wouldJoin(a, quarryA, massA, b, quarryB, massB);
    }

    /** Whether the first of two joining creatures is kept: the heavier, on a tie the lower instance. */
    public static boolean firstKeeps(int massA, int instanceA, int massB, int instanceB) {
        // On equal mass and equal instance neither is first, so this gives false.
        return massA != massB ? massA > massB : instanceA < instanceB;
    }

    /** The indices of the two horizontally nearest points, or {@code null} for fewer than two. */
    public static int[] nearestPair(double[][] xz) {
        int[] best = null;
        var bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < xz.length; i++) {
            for (int j = i + 1; j < xz.length; j++) {
                var d = Math.hypot(xz[i][0] - xz[j][0], xz[i][1] - xz[j][1]);
                // The strict comparison keeps the earlier pair on equal distances.
                if (d < bestDistance) {
                    bestDistance = d;
                    best = new int[]{i, j};
                }
            }
        }
        return best;
    }

    /** Splits a mass in two, the larger half first. */
    public static int[] halves(int mass) {
        // A mass of 5 gives 3 and 2. A mass of 1 gives 1 and 0.
        return new int[]{(mass + 1) / 2, mass / 2};
    }

    /** Approach speed when meeting: grows with the distance beyond contact. */
    public static double meetingSpeed(double distance, double contact) {
        // At or inside contact the speed is 1. Distance 7 with contact 3 gives 1 + 4/2 = 3.
        return MEET_SPEED + Math.max(0.0, distance - contact) / MEET_SLOWING;
    }

    /**
     * Where a split lands: sideways of the forward direction, to the left or right by
     * {@code side}, turned by up to {@link #AWAY_TURN} by {@code turn} (0..1).
     */
    public static double[] away(double x, double z, double vx, double vz,
                                double sigmaSide, double side, double more, double turn) {
        var length = Math.hypot(vx, vz);
        // With no velocity the heading falls back to +x.
        var heading = length < 1e-9 ? 0 : Math.atan2(vz, vx);
        // Side below 0.5 turns -90 degrees, otherwise +90. Turn 0..1 maps to -35..+35 degrees.
        var bearing = heading + (side < 0.5 ? -Math.PI / 2 : Math.PI / 2)
            + (turn * 2 - 1) * AWAY_TURN;
        // With sigmaSide 2 and more 1 the reach is 3*2 + 3*1 = 9.
        var reach = AWAY_SIDES * sigmaSide + AWAY_MORE * more;
        return new double[]{x + Math.cos(bearing) * reach, z + Math.sin(bearing) * reach};
    }

    private static boolean hunting(Stage stage) {
        return stage == Stage.HUNTING || stage == Stage.AWAKENING;
    }

    /** Smoothstep from {@code from} to {@code to}, with {@code t} clamped to 0..1. */
    public static double eased(double from, double to, double t) {
        var clamped = Math.max(0.0, Math.min(1.0, t));
        // A t of 0.5 lands halfway, and the curve is flat at both ends.
        return from + (to - from) * clamped * clamped * (3 - 2 * clamped);
    }
}
