package tremor.core.shape;

/**
 * Where a swallow's stain has spread at a given time, block by block and at one block face's
 * texture resolution. Everything here is deterministic from the stain's origin, so a face's mask
 * can be computed anywhere from the same few numbers.
 */
public final class SwallowStain {

    // Arrival time: START plus OUT per block of horizontal distance from the origin.
    private static final double START = 0.05;
    /**
     * Arrival grows by 0.3 s per block, so before noise the front moves about 3.3 blocks per
     * second.
     */
    private static final double OUT = 0.3;

    // Noise and per-block jitter on the arrival time.
    private static final double WAVER = 0.35;
    private static final double WAVER_SCALE = 0.09;
    private static final double JITTER = 0.08;

    // The stain's horizontal extent and its rim, which is cut by noise that drifts over time.
    private static final double REACH = 2.9;
    private static final double REACH_MORE = 1.4;
    private static final double REACH_SCALE = 0.025;
    private static final double RIM = 1.1;
    private static final double RIM_SCALE = 0.13;
    private static final double RIM_RATE = 0.25;

    // The separate drops, each a sphere with its own arrival.
    private static final int DROP_CELL = 6;
    private static final double DROP_CHANCE = 0.18;
    private static final double DROP_SIZE = 1.8;
    private static final double DROP_LEAD = 0.55;

    // Lobe sizes: tongues push the edge out, bays pull it in.
    private static final double TONGUE = 2.0;
    private static final double BAY = 1.3;

    /**
     * Arrivals later than LAST times strength never ink, and reach stops growing there too, so
     * strength sets how long the stain spreads: 2.37 s at strength 1.
     */
    private static final double LAST = 2.37;

    // How high a texel may be climbed, from noise and grain.
    private static final double CREEP = 0.1;
    private static final double CREEP_MORE = 0.75;
    private static final double CREEP_SCALE = 0.12;
    private static final double CREEP_GRAIN = 0.15;

    // Seconds per unit of rise for the climb.
    private static final double CLIMB = 0.7;

    // The largest value creep can return.
    public static final double CREEP_MOST = 1.0;

    private SwallowStain() {
    }

    /** The reached distance, in blocks, at the given time and strength. */
    public static double reach(final double elapsedSeconds, final double strength) {
        // This is the most any texel can arrive ahead of START plus OUT per block. The noise term
        // can pull a texel 0.35 early. A drop can pull it DROP_LEAD early plus OUT times a drop
        // radius of DROP_SIZE / 16 blocks: 0.55 + 0.03375 = 0.58375. Keep it in step with those
        // constants, or reach falls short of inked texels.
        final double soonest = Math.max(0.35, 0.58375);
        // At 1 s and strength 1 this is (1 - 0.05 + 0.58375) / 0.3, about 5.11 blocks.
        return Math.max(0, (Math.min(elapsedSeconds, LAST * strength) - START + soonest) / OUT);
    }

    public static boolean inked(final int x, final int y, final int z,
                                final double elapsedSeconds, final double originX,
                                final double originZ, final double strength) {
        // Only slots 0 and 1 are filled, since the block's own coordinates are passed on directly.
        final float[] p = new float[2];
        prepare(x, y, z, originX, originZ, p, 0);
        return inked(p[0], p[1], x, y, z, elapsedSeconds, strength);
    }

    /** Slot 0 is the arrival time, slot 1 the rim that {@link #inked} cuts by. */
    private static void prepare(final int x, final int y, final int z, final double ox, final double oz,
                                final float[] out, final int at) {
        // Coordinates are in sixteenths of a block; the texel centre is taken and turned into
        // blocks to compare with the origin.
        final double cx = (x + 0.5) / 16, cz = (z + 0.5) / 16;
        final double horizontal = Math.hypot(cx - ox, cz - oz);
        // The noise is sampled at y 0, so the cap is the same down a whole column; lobes can
        // shrink it as well as grow it.
        final double cap = REACH + REACH_MORE * noise(x * REACH_SCALE, 0, z * REACH_SCALE, 3)
                + lobes(Math.atan2(cz - oz, cx - ox), ox, oz);
        // Outside the cap the arrival is infinite, so the texel never inks at any time.
        if (horizontal >= cap) {
            out[at] = Float.POSITIVE_INFINITY;
            out[at + 1] = 0;
            return;
        }
        // The noise term spans plus or minus WAVER, while the jitter only ever delays, by less
        // than JITTER.
        final double reached = START + OUT * horizontal
                + WAVER * (2 * noise(x * WAVER_SCALE, y * WAVER_SCALE, z * WAVER_SCALE, 5) - 1)
                + JITTER * unit(x, y, z, 7);
        // A drop may arrive sooner, but never before the block's own floor time.
        out[at] = (float) Math.max(START + JITTER * unit(x, y, z, 8), Math.min(reached, drop(x, y, z, ox, oz)));
        // Rim is depth inside the cap in units of RIM. At 0.55 blocks in it is 0.5, inked wherever
        // the drifting noise is below 0.5; at 1.1 or more blocks in it always inks.
        out[at + 1] = (float) ((cap - horizontal) / RIM);
    }

    /** The single predicate, so the mask and the block-by-block test cannot disagree. */
    private static boolean inked(final float t, final float rim, final int x, final int y, final int z,
                                 final double elapsedSeconds, final double strength) {
        // An infinite arrival fails the first test at every time.
        if (elapsedSeconds < t || t > LAST * strength) {
            return false;
        }
        // Inside the rim everything is inked; in the rim a noise field drifting with time decides.
        return rim >= 1 || rim > noise(x * RIM_SCALE, y * RIM_SCALE + elapsedSeconds * RIM_RATE, z * RIM_SCALE, 11);
    }

    // Angular lobes around the origin, added to the stain's reach in that direction.
    static double lobes(final double angle, final double ox, final double oz) {
        // Lobes depend only on the origin rounded to a sixteenth, so origins within the same texel
        // share one outline.
        final int px = (int) Math.round(ox * 16), pz = (int) Math.round(oz * 16);
        double more = 0;
        for (int k = 0; k < 4; k++) {
            final boolean tongue = k < 2; // one at least, always
            // Odd slots, the second tongue and the second bay, are each dropped half the time;
            // slots 0 and 2 always exist.
            if (k % 2 == 1 && unit(px, pz, k, 21) < 0.5) {
                continue;
            }
            final double point = 2 * Math.PI * unit(px, pz, k, 22);
            // Sharpness runs from 4 to 14; higher powers give narrower lobes.
            final double sharpness = 4 + 10 * unit(px, pz, k, 23);
            // Clamping to 0 keeps each lobe off every direction more than a quarter turn from its
            // point.
            final double facing = Math.max(0, Math.cos(angle - point));
            // A tongue adds up to TONGUE blocks and a bay removes up to BAY, each at least half
            // its full size.
            final double size = (0.5 + 0.5 * unit(px, pz, k, 24)) * (tongue ? TONGUE : -BAY);
            more += size * Math.pow(facing, sharpness);
        }
        return more;
    }

    /** The soonest any drop sphere covering this block arrives, or infinity if none covers it. */
    private static double drop(final int x, final int y, final int z,
                               final double ox, final double oz) {
        double soonest = Double.POSITIVE_INFINITY;
        // No radius exceeds DROP_SIZE, so any centre covering this texel lies within 2 texels;
        // only cells overlapping that range are searched.
        final int spread = (int) Math.ceil(DROP_SIZE);
        for (int cx = Math.floorDiv(x - spread, DROP_CELL); cx <= Math.floorDiv(x + spread, DROP_CELL); cx++) {
            for (int cy = Math.floorDiv(y - spread, DROP_CELL); cy <= Math.floorDiv(y + spread, DROP_CELL); cy++) {
                for (int cz = Math.floorDiv(z - spread, DROP_CELL); cz <= Math.floorDiv(z + spread, DROP_CELL); cz++) {
                    // About 18 percent of cells hold a drop.
                    if (unit(cx, cy, cz, 13) >= DROP_CHANCE) {
                        continue;
                    }
                    // The centre may fall anywhere inside its cell of DROP_CELL texels.
                    final double dx = cx * DROP_CELL + unit(cx, cy, cz, 14) * DROP_CELL;
                    final double dy = cy * DROP_CELL + unit(cx, cy, cz, 15) * DROP_CELL;
                    final double dz = cz * DROP_CELL + unit(cx, cy, cz, 16) * DROP_CELL;
                    // Radius is between 0.6 and DROP_SIZE texels.
                    final double radius = 0.6 + (DROP_SIZE - 0.6) * unit(cx, cy, cz, 17);
                    final double d2 = (x + 0.5 - dx) * (x + 0.5 - dx)
                            + (y + 0.5 - dy) * (y + 0.5 - dy) + (z + 0.5 - dz) * (z + 0.5 - dz);
                    if (d2 >= radius * radius) {
                        continue;
                    }
                    // The drop arrives ahead of the front at its centre by part of DROP_LEAD.
                    final double drop = Math.hypot(dx / 16 - ox, dz / 16 - oz);
                    // The whole sphere shares one arrival, 0.22 to 0.55 s ahead of the front at
                    // its centre, but never below the fixed floor.
                    soonest = Math.min(soonest, Math.max(0.15000000000000002,
                            START + OUT * drop - DROP_LEAD * (0.4 + 0.6 * unit(cx, cy, cz, 18))));
                }
            }
        }
        return soonest;
    }

    /** Bit i of {@code rows[at + v]} is texel {@code (u = i, v)} of the {@code side} quad. */
    public static int mask(final int x, final int y, final int z, final int side, final double elapsedSeconds,
                           final double originX, final double originZ, final double strength,
                           final int[] rows, final int at) {
        // This rebuilds the field on every call; to test one face at many times, build it once
        // with face and use the other overload.
        return mask(face(x, y, z, side, originX, originZ), elapsedSeconds, strength, rows, at);
    }

    /** Five slots per texel, in the layout {@link #mask} reads — packed once, read many. */
    public static float[] face(final int x, final int y, final int z, final int side,
                               final double originX, final double originZ) {
        final int[] cell = {x, y, z};
        final int[] origin = SwallowBlots.ORIGIN[side], u = SwallowBlots.AXIS_U[side], v = SwallowBlots.AXIS_V[side];
        final int[] base = new int[3];
        final int[] sampleAt = new int[3];
        for (int i = 0; i < 3; i++) {
            // This gives the texel coordinates of the quad's first texel. On an axis that runs
            // negative, start one texel lower so samples stay inside the block. A face on the far
            // side of its normal axis samples the block's own last layer, not the next block's
            // first.
            base[i] = 16 * (cell[i] + origin[i])
                    - (u[i] < 0 || v[i] < 0 ? 1 : 0)
                    - (u[i] == 0 && v[i] == 0 && origin[i] == 1 ? 1 : 0);
        }
        // Per texel: arrival, rim, then x, y and z stored as int bits.
        final float[] out = new float[5 * 256];
        for (int vv = 0; vv < 16; vv++) {
            for (int uu = 0; uu < 16; uu++) {
                for (int i = 0; i < 3; i++) {
                    sampleAt[i] = base[i] + u[i] * uu + v[i] * vv;
                }
                final int k = 5 * (vv * 16 + uu);
                prepare(sampleAt[0], sampleAt[1], sampleAt[2], originX, originZ, out, k);
                out[k + 2] = Float.intBitsToFloat(sampleAt[0]);
                out[k + 3] = Float.intBitsToFloat(sampleAt[1]);
                out[k + 4] = Float.intBitsToFloat(sampleAt[2]);
            }
        }
        return out;
    }

    /**
     * Whether the stain has climbed a texel at the given rise: the rise must be within the texel's
     * creep, and the climb takes CLIMB seconds per unit of rise after the arrival time.
     */
    public static boolean climbs(final int x, final int z, final double rise, final double t,
                                 final double elapsedSeconds) {
        // With arrival 1 s and rise 0.5, the texel is climbed from 1.35 s, provided creep there is
        // at least 0.5; a negative rise adds no delay.
        return rise <= creep(x, z) && elapsedSeconds >= t + CLIMB * Math.max(0, rise);
    }

    // A texel's creep: how high the stain may climb there, at most CREEP_MOST.
    static double creep(final int x, final int z) {
        // This ranges from 0.1 up to 0.1 + 0.75 + 0.15 = 1.0, which is CREEP_MOST.
        return CREEP
                + CREEP_MORE * noise(x * CREEP_SCALE, 0, z * CREEP_SCALE, 31)
                + CREEP_GRAIN * unit(x, 0, z, 32);
    }

    /** Returns the mask's popcount. */
    public static int mask(final float[] field, final double elapsedSeconds, final double strength,
                           final int[] rows, final int at) {
        int popcount = 0;
        for (int vv = 0; vv < 16; vv++) {
            int row = 0;
            for (int uu = 0; uu < 16; uu++) {
                final int k = 5 * (vv * 16 + uu);
                // The coordinate slots must be read in the raw form: many ints, -1 among them, are
                // NaN bit patterns, and floatToIntBits would collapse them to one value.
                if (inked(field[k], field[k + 1], Float.floatToRawIntBits(field[k + 2]),
                        Float.floatToRawIntBits(field[k + 3]), Float.floatToRawIntBits(field[k + 4]),
                        elapsedSeconds, strength)) {
                    // Bit uu is texel uu, so only the low 16 bits of a row are used.
                    row |= 1 << uu;
                }
            }
            rows[at + vv] = row;
            popcount += Integer.bitCount(row);
        }
        return popcount;
    }

    /** Smoothed value noise in [0, 1], interpolated between lattice corners. */
    static double noise(final double x, final double y, final double z, final int salt) {
        // This uses floor, not a cast, so negative coordinates land on the lower lattice corner.
        final int fx = (int) Math.floor(x), fy = (int) Math.floor(y), fz = (int) Math.floor(z);
        // Smoothstep has zero slope at lattice lines, which hides the grid.
        final double tx = ease(x - fx), ty = ease(y - fy), tz = ease(z - fz);
        double sum = 0;
        for (int corner = 0; corner < 8; corner++) {
            final int dx = corner & 1, dy = (corner >> 1) & 1, dz = (corner >> 2) & 1;
            final double weight = (dx == 1 ? tx : 1 - tx) * (dy == 1 ? ty : 1 - ty) * (dz == 1 ? tz : 1 - tz);
            // The eight weights sum to 1, so the result stays in [0, 1).
            sum += weight * unit(fx + dx, fy + dy, fz + dz, salt);
        }
        return sum;
    }

    private static double ease(final double t) {
        return t * t * (3 - 2 * t);
    }

    private static double unit(final int x, final int y, final int z, final int salt) {
        // Each caller passes its own salt so the fields do not correlate.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL
                ^ z * 0x165667B19E3779F9L ^ salt * 0xD6E8FEB86659FD93L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2 to the minus 53 give a value in [0, 1), never 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
