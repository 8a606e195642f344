package tremor.core.lair;

/**
 * Mounds of earth raised around a lair's rim: seeded lobes spaced along the ring, plus the
 * delay and duration of each column's rise.
 */
public final class LairMounds {
    private LairMounds() {}

    /** Spacing of lobe slots along the rim, in blocks. */
    private static final double SPACING = 7.5;

    /** Chance that a lobe slot holds a lobe. */
    private static final double PRESENT = 0.78;

    /** Lobe size range, in blocks, before small rings shrink it. */
    private static final double LUMP = 2.0;
    private static final double LUMP_MORE = 2.2;

    /** A lobe's least height share, and the noise added to its top. */
    private static final double LOWEST = 0.45;
    private static final double UNEVEN = 0.45;

    /** Lone one-block bumps near the rim: their chance and hash salt. */
    private static final double STRAYS = 0.045;
    private static final int STRAY = 6;

    /** Rise delay spread and rise duration bounds, in ticks. */
    public static final int RISE_SPREAD = 40;
    public static final int RISE_LEAST = 30;
    public static final int RISE_MORE = 26;

    /** Farthest offset a mound can reach: the outermost lobe centre plus the largest lobe. */
    public static int reach(int keepOut) {
        // 5.46 is the largest lobe, 4.2, plus its 0.3 share pushed outward, 1.26; 1.24 is the
        // highest ride factor. For keepOut 10: ceil(12.4 + 1 + 5.46) + 1 = 20.
        return (int) Math.ceil(keepOut * 1.24 + 1.0 + 5.460000000000001) + 1;
    }

    /**
     * Mound height, in blocks, at an offset from the lair's centre; 0 where there is none.
     */
    public static int height(long seed, int keepOut, double standing, int qx, int qz) {
        if (keepOut < 1 || standing <= 0.0) {
            return 0;
        }
        double ring = Math.hypot(qx, qz);
        // Columns beyond reach or inside 0.7·keepOut get nothing, even where a lobe's edge would
        // reach them.
        if (ring > reach(keepOut) || ring < keepOut * 0.7) {
            return 0;
        }
        // One slot per 7.5 blocks of the ring at keepOut + 2, at least three. For keepOut 10:
        // 2π·12 / 7.5 ≈ 10 slots.
        int lobes = Math.max(3, (int) Math.round(2.0 * Math.PI * (keepOut + 2) / SPACING));
        double best = 0.0;
        for (int j = 0; j < lobes; j++) {
            // Salts 1 to 5 give each lobe independent draws that depend only on seed and slot, so
            // the lobes are the same for every column.
            if (unit(seed, j, 1, 0) >= PRESENT) {
                continue;
            }
            // The bearing stays within 0.15 to 0.85 of its own slot, so neighbouring lobes never
            // swap places.
            double bearing = 2.0 * Math.PI * (j + 0.15 + 0.7 * unit(seed, j, 2, 0)) / lobes;
            double radius = (LUMP + LUMP_MORE * unit(seed, j, 3, 0))
                    * Math.min(1.0, 0.55 + keepOut / 14.0);
            double ride = keepOut * (1.02 + 0.22 * unit(seed, j, 4, 0)) + 1.0 + radius * 0.3;
            double far = Math.pow(qx - Math.cos(bearing) * ride, 2.0)
                    + Math.pow(qz - Math.sin(bearing) * ride, 2.0);
            double inside = far / (radius * radius);
            if (inside < 1.0) {
                // Overlapping lobes take the tallest rather than adding up. The height falls
                // linearly with squared distance from the lobe centre.
                best = Math.max(best, standing
                        * (LOWEST + 0.55 * unit(seed, j, 5, 0)) * (1.0 - inside));
            }
        }
        // Written as !(best > 0.2) so NaN also falls through. Stray bumps appear only where no
        // lobe stands.
        if (!(best > 0.2)) {
            return ring >= keepOut && ring <= keepOut * 1.25 + 6.0
                    && unit(seed, qx, STRAY, qz) < STRAYS ? 1 : 0;
        }
        // Noise lies in [0,1), so the top shifts by at most ±0.45.
        best += UNEVEN * (2.0 * noise(seed, qx * 0.7, qz * 0.7) - 1.0);
        return (int) Math.max(0, Math.min(Math.ceil(standing) + 1, Math.round(best)));
    }

    /**
     * Delay before a mound column rises, in ticks: smooth noise over the offset plus some
     * per-column scatter.
     */
    public static int riseDelay(long seed, int qx, int qz) {
        // The weights 0.65 and 0.35 sum to 1, so delays run from 0 to 40 ticks.
        return (int) Math.round(RISE_SPREAD * (0.65
                * noise(seed ^ 0x5eedL, qx * 0.3, qz * 0.3) + 0.35 * unit(seed, qx, 8, qz)));
    }

    /** A mound's rise duration, in ticks, scattered per offset. */
    public static int riseTicks(long seed, int qx, int qz) {
        // From 30 up to 55 ticks.
        return RISE_LEAST + (int) (RISE_MORE * unit(seed, qx, 9, qz));
    }

    private static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        return (1.0 - fx) * (1.0 - fz) * unit(seed, x0, 7, z0)
                + fx * (1.0 - fz) * unit(seed, x0 + 1, 7, z0)
                + (1.0 - fx) * fz * unit(seed, x0, 7, z0 + 1)
                + fx * fz * unit(seed, x0 + 1, 7, z0 + 1);
    }

    /**
     * Each salt gives its own stream. The shift-multiply rounds spread every input bit, and the
     * top 53 bits map to [0,1).
     */
    private static double unit(long seed, int x, int salt, int z) {
        long h = x * -7046029254386353131L ^ z * 1609587929392839161L
                ^ salt * -2960836687051489901L ^ seed * -6884282663029611473L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }
}
