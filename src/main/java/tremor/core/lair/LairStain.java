package tremor.core.lair;

import tremor.core.shape.SwallowBlots;

/**
 * The stain a lair spreads: one number per texel, its {@link #need}, a lobed
 * and noisy distance from the centre in blocks. A texel is inked while its
 * need is below the current radius, with a fringe of {@link #RIM} that fades
 * through drifting noise.
 *
 * <p>The need is the plain distance divided by a lobed ring (a few harmonics
 * of the bearing plus tongues and bites), roughened by bearing streaks, two
 * noise scales, elongated blots and spatters, all fading in over the first
 * {@link #FAR} blocks, and finished with a skin noise, a per-texel jitter and
 * sparse drops that pull texels inside.
 */
public final class LairStain {
    /**
     * The lobe table's resolution: one entry per half degree of bearing.
     */
    private static final int LOBE_STEPS = 720;
    /** The lobe table's smallest value; the largest is 1. */
    static final double LOBE_LEAST = 0.7;
    /** Amplitude and texel scale of the broad waver noise, and the distance (blocks) over which the far-out terms fade in. */
    static final double WAVER = 1.6, WAVER_SCALE = 1.0 / 96.0, FAR = 6.0;
    /** Amplitude and texel scale of the finer 3D finger noise. */
    static final double FINGER = 1.0, FINGER_SCALE = 1.0 / 28.0;

    /** Amplitude and bearing count of the coarse streaks. */
    static final double STREAK = 1.3;
    private static final int STREAKS = 37;
    /** Fine streaks at a second bearing count, coprime with the first. */
    static final double STREAK_FINE = 0.7;
    private static final int STREAKS_FINE = 101;
    /** Amplitude and texel scale of the skin noise, applied at every distance. */
    static final double FINE = 0.4, FINE_SCALE = 0.09;
    /** Amplitude of the per-texel jitter. */
    static final double JITTER = 0.09;

    // --- Rim blots and spatters: sparse elongated splashes, fading in with
    // distance like the other far-out terms. ---
    private static final int BLOT_CELL = 56, BLOT_SMALL = 10, BLOT_BIG = 30;
    /** Chance a cell holds a blot, chance a blot bulges the body rather than biting into it, and its strength range. */
    private static final double BLOT_CHANCE = 1.0 / 2.0, BLOT_EARLY = 3.0 / 5.0, BLOT_LEAST = 1.2, BLOT_MOST = 3.2;
    private static final int SPATTER_CELL = 22, SPATTER_SMALL = 3, SPATTER_BIG = 9;
    private static final double SPATTER_CHANCE = 2.0 / 5.0, SPATTER_LEAST = 0.8, SPATTER_MOST = 2.4;
    /** Sparse drops: cell size, chance per cell, largest radius (texels) and how far they pull a texel inside. */
    private static final int DROP_CELL = 6;
    private static final double DROP_CHANCE = 9.0 / 50.0, DROP_SIZE = 1.8, DROP_LEAD = 1.1;

    /** The width of the rim's fading fringe, and its noise scale and drift rate. */
    public static final double RIM = 1.1;
    private static final double RIM_SCALE = 0.13, RIM_RATE = 1.0 / 4.0;

    /** How far the whole border breathes in and out. */
    public static final double BREATH = 0.45;
    /** The floor under every texel's need, before its jitter. */
    static final double FIRST = 1.0 / 20.0;

    /** The body's centre, in blocks. */
    private final double fx, fz;
    private final long seed;
    /**
     * One entry more than LOBE_STEPS, so lobe() can read i + 1 at the last step without wrapping.
     */
    private final float[] lobes = new float[LOBE_STEPS + 1];

    public LairStain(double fx, double fz, long seed) {
        this.fx = fx;
        this.fz = fz;
        this.seed = seed;
        // one low-frequency harmonic spectrum, normalised to LOBE_LEAST..1
        double[] raw = new double[LOBE_STEPS];
        // most starts at 0, but the seven harmonics together can shift r by at most about 0.76, so
        // most always ends above it.
        double most = 0, least = Double.MAX_VALUE;
        for (int i = 0; i < LOBE_STEPS; i++) {
            double a = Math.PI * 2 * i / LOBE_STEPS;
            double r = 1;
            for (int k = 1; k <= 7; k++)
                r += 0.16 / Math.pow(k, 0.8) * (0.6 + 0.8 * chance(k, 1)) * Math.cos(k * a + Math.PI * 2 * chance(k, 2));
            // up to three "tongues" and three "bites": a slime is not round
            for (int k = 0; k < 6; k++)
                if (k % 3 != 2 || chance(k, 3) >= 0.5) {
                    boolean tongue = k < 3;
                    double c = Math.max(0, Math.cos(a - Math.PI * 2 * chance(k, 4)));
                    // cos clipped at 0 and raised to a power of 5..21 makes a narrow bump facing
                    // one bearing and leaves the rest of the ring unchanged.
                    r += (tongue ? 0.25 + 0.25 * chance(k, 5) : -0.2 - 0.25 * chance(k, 5)) * Math.pow(c, 5 + 16 * chance(k, 6));
                }
            raw[i] = r;
            most = Math.max(most, r);
            least = Math.min(least, r);
        }
        // The closing entry copies entry 0, so interpolation near a full turn blends back into the
        // start.
        for (int i = 0; i <= LOBE_STEPS; i++)
            lobes[i] = (float) (LOBE_LEAST + (1 - LOBE_LEAST) * (raw[i % LOBE_STEPS] - least) / (most - least));
    }

    /** The centre's x, in blocks. */
    public double x() {
        return fx;
    }

    public double z() {
        return fz;
    }

    /** The ring's relative radius at a bearing (radians), interpolated from the lobe table. */
    public double lobe(double bearing) {
        // Double % keeps the sign, so +1 and % 1 again map any bearing into [0, 1); -pi/2 gives
        // 0.75, so at is 540.
        double at = (((bearing / (Math.PI * 2)) % 1) + 1) % 1 * LOBE_STEPS;
        int i = (int) at;
        return lobes[i] + (lobes[i + 1] - lobes[i]) * (at - i);
    }

    /** {@code r} widened by the breath, every term {@link #need} can subtract at most, and the rim fringe. */
    public static double reach(double r) {
        return r + BREATH + WAVER + FINGER + STREAK + STREAK_FINE + BLOT_MOST + SPATTER_MOST + FINE + DROP_LEAD + RIM;
    }

    /** The texel's need: a lobed, roughened distance from the centre in blocks, never below a jittered floor. */
    public double need(int tx, int ty, int tz) {
        // Texel centres in blocks, 16 texels per block; texel 0 sits at 0.03125.
        double x = (tx + 0.5) / 16.0, z = (tz + 0.5) / 16.0;
        double dx = x - fx, dz = z - fz;
        double d = Math.hypot(dx, dz);
        // the streaks, noises and blots fade in over the first FAR blocks from the centre
        double far = Math.min(1, d / FAR);
        // In turns (-0.5..0.5); ring() takes turns, while lobe() gets radians back.
        double bearing = Math.atan2(dz, dx) / (Math.PI * 2);
        // Each noise term maps 0..1 to -1..1 before scaling. The coarse streaks change pattern
        // every FAR blocks of distance, the fine ones every 3.5.
        double need = d / lobe(bearing * 2 * Math.PI)
                + far * STREAK * (2 * ring(bearing, STREAKS, d / FAR, 41) - 1)
                + far * STREAK_FINE * (2 * ring(bearing, STREAKS_FINE, d / 3.5, 42) - 1)
                + far * WAVER * (2 * noise(tx * WAVER_SCALE, 0.5, tz * WAVER_SCALE, 5) - 1)
                + far * FINGER * (2 * noise(tx * FINGER_SCALE, ty * FINGER_SCALE, tz * FINGER_SCALE, 9) - 1)
                // fat puddle blots with long axes, and small spatter clusters on top
                + far * (blots(tx, tz, BLOT_CELL, BLOT_SMALL, BLOT_BIG, BLOT_CHANCE, BLOT_EARLY, BLOT_LEAST, BLOT_MOST, 31)
                + blots(tx, tz, SPATTER_CELL, SPATTER_SMALL, SPATTER_BIG, SPATTER_CHANCE, 1, SPATTER_LEAST, SPATTER_MOST, 51))
                + FINE * (2 * noise(tx * FINE_SCALE, ty * FINE_SCALE, tz * FINE_SCALE, 6) - 1)
                + JITTER * unit(tx, ty, tz, 7)
                - drop(tx, ty, tz);
        // The floor ranges from 0.05 to 0.14, so a radius of 0.05 or less inks nothing.
        return Math.max(FIRST + JITTER * unit(tx, ty, tz, 8), need);
    }

    /** Is a texel with this need inked at the given radius? Texels more than {@link #RIM} inside always are; the last {@link #RIM} fades through noise drifting with {@code animation}. */
    public boolean inked(double need, int tx, int ty, int tz, double tolerance, double animation) {
        // Past the edge nothing is inked. In the fringe, depth over RIM (0..1) is compared with
        // the noise: a texel 0.55 deep is inked where the noise is below 0.5.
        if (need >= tolerance) return false;
        // the fringe within RIM of the edge thins out through drifting noise
        return need < tolerance - RIM || (tolerance - need) / RIM > noise(tx * RIM_SCALE, ty * RIM_SCALE + animation * RIM_RATE, tz * RIM_SCALE, 11);
    }

    public boolean inked(int tx, int ty, int tz, double tolerance, double animation) {
        return inked(need(tx, ty, tz), tx, ty, tz, tolerance, animation);
    }

    /**
     * A slow, low-amplitude wave of the whole border — the lair breathing:
     * a sine cycle gated by a slow envelope plus a little drift.
     * Seconds; range ±{@link #BREATH}.
     */
    public double breath(double seconds) {
        // Between 0.55 and 1, so the pulse swells and fades over roughly 9-second spans.
        double envelope = 0.55 + 0.45 * noise(seconds / 9.0, 0.5, 0.5, 21);
        // A period of 6.5 seconds, with a slowly wandering phase of up to 6 radians.
        double pulse = Math.sin(Math.PI * 2 * seconds / 6.5 + 6 * noise(seconds / 23.0, 0.5, 0.5, 22));
        // 0.7 + 0.3 of unit terms keeps the result within ±BREATH.
        return BREATH * (0.7 * envelope * pulse + 0.3 * (2 * noise(seconds / 2.3, 0.5, 0.5, 23) - 1));
    }

    /**
     * One block face's 16x16 map of {@linkplain #need needs}, with its bounds,
     * so wholly inked or bare faces can skip the per-texel test.
     */
    public static final class Face {
        /** The texels' needs, row-major. */
        public final float[] need = new float[16 * 16];
        /** The smallest and largest needs on the face. */
        public float least = Float.POSITIVE_INFINITY, greatest;
        /** Texel coordinate of the face's first sample, per axis. */
        final int[] base = new int[3];
        /** The face index. */
        final int f;

        Face(int f) {
            this.f = f;
        }

        /** Every texel is inked at this radius, fringe included. */
        public boolean whole(double tolerance) {
            // Every texel lies deeper than the fringe, so no noise test is needed.
            return greatest < tolerance - RIM;
        }

        /** No texel is inked at this radius. */
        public boolean bare(double tolerance) {
            return least >= tolerance;
        }
    }

    /** The need map of face {@code f} of block {@code (x,y,z)}, sampled along the face's two axes. */
    public Face face(int x, int y, int z, int f) {
        int[] v = {x, y, z}, o = SwallowBlots.ORIGIN[f], a = SwallowBlots.AXIS_U[f], b = SwallowBlots.AXIS_V[f];
        Face face = new Face(f);
        // the first texel on the face: one back where an axis runs negative,
        // and inside the block on a high-side face
        for (int i = 0; i < 3; i++)
            face.base[i] = 16 * (v[i] + o[i]) - (a[i] >= 0 && b[i] >= 0 ? 0 : 1) - (a[i] == 0 && b[i] == 0 && o[i] == 1 ? 1 : 0);
        for (int cu = 0; cu < 16; cu++)
            for (int cv = 0; cv < 16; cv++) {
                float c = (float) need(face.base[0] + a[0] * cu + b[0] * cv,
                        face.base[1] + a[1] * cu + b[1] * cv,
                        face.base[2] + a[2] * cu + b[2] * cv);
                // Row-major by cv, so row cv of mask() reads need[cv * 16 .. cv * 16 + 15].
                face.need[cv * 16 + cu] = c;
                face.least = Math.min(face.least, c);
                face.greatest = Math.max(face.greatest, c);
            }
        return face;
    }

    /**
     * Packs the face's inked texels into 16 row bitmasks at
     * {@code rows[at..at+15]}, bit {@code u} per texel, with the same test as
     * {@link #inked(double, int, int, int, double, double)}; returns how many
     * texels are inked.
     */
    public int mask(Face face, double tolerance, double animation, int[] rows, int at) {
        int[] a = SwallowBlots.AXIS_U[face.f], b = SwallowBlots.AXIS_V[face.f];
        int ink = 0;
        for (int cv = 0; cv < 16; cv++) {
            int bits = 0;
            for (int cu = 0; cu < 16; cu++) {
                float c = face.need[cv * 16 + cu];
                // deep texels are inked outright; only the fringe asks the noise
                if (c < tolerance && (c < tolerance - RIM || inked(c, face.base[0] + a[0] * cu + b[0] * cv, face.base[1] + a[1] * cu + b[1] * cv, face.base[2] + a[2] * cu + b[2] * cv, tolerance, animation)))
                    bits |= 1 << cu;
            }
            rows[at + cv] = bits;
            ink += Integer.bitCount(bits);
        }
        return ink;
    }

    /**
     * Elongated blot splashes: each {@code cell}-wide grid cell seeds one with
     * probability {@code chance} at a hashed position, a rotated ellipse of
     * radius {@code small..big} (rippled by noise) adding {@code least..most}
     * to the need, lowering it instead with probability {@code early}, and
     * fading to its rim. Only cells within the largest rippled, stretched
     * radius of the texel are read.
     */
    private double blots(int tx, int tz, int cell, int small, int big, double chance, double early, double least, double most, int salt) {
        double sum = 0;
        // The ripple widens r by up to 1.4 and the stretch lengthens the lie axis by up to 2.4.
        int span = (int) Math.ceil(big * 1.4 * 2.4);
        for (int cx = Math.floorDiv(tx - span, cell); cx <= Math.floorDiv(tx + span, cell); cx++)
            for (int cz = Math.floorDiv(tz - span, cell); cz <= Math.floorDiv(tz + span, cell); cz++) {
                if (unit(cx, 0, cz, salt) >= chance) continue;
                // The anchor lies somewhere inside its own cell.
                double px = (cx + unit(cx, 0, cz, salt + 1)) * cell, pz = (cz + unit(cx, 0, cz, salt + 2)) * cell;
                double r = small + (big - small) * unit(cx, 0, cz, salt + 3);
                // noise on the radius so the rim ripples instead of lying on a clean ellipse
                r *= 0.6 + 0.8 * noise(tx / 3.0, salt, tz / 3.0, salt + 7);
                double lie = Math.PI * unit(cx, 0, cz, salt + 6), stretch = 1 + 1.4 * unit(cx, 0, cz, salt + 8);
                double ax = (tx + 0.5 - px) * Math.cos(lie) + (tz + 0.5 - pz) * Math.sin(lie);
                double az = -(tx + 0.5 - px) * Math.sin(lie) + (tz + 0.5 - pz) * Math.cos(lie);
                // q < 1 inside the ellipse. stretch lengthens the lie axis and narrows the cross
                // axis.
                double q = (ax * ax / (stretch * stretch) + az * az * stretch * stretch / 1.6) / (r * r);
                if (q >= 1) continue;
                double much = least + (most - least) * unit(cx, 0, cz, salt + 4);
                // The weight (1 - q)^2 is 1 at the anchor, 0.25 at q = 0.5 and 0 at the rim.
                // Spatters pass early = 1, and unit is always below 1, so they always lower the
                // need.
                sum += (unit(cx, 0, cz, salt + 5) < early ? -much : much) * (1 - q) * (1 - q);
            }
        return sum;
    }

    /**
     * Sparse spherical drops: each {@link #DROP_CELL}-wide 3D cell seeds one
     * with probability {@link #DROP_CHANCE}, of radius up to
     * {@link #DROP_SIZE} texels, lowering the need of the texels inside it by
     * up to {@link #DROP_LEAD}. Overlapping drops take the strongest.
     */
    private double drop(int tx, int ty, int tz) {
        double lead = 0;
        // ceil(1.8) = 2 texels. Every drop is smaller than that, so only cells within 2 of the
        // texel can reach it.
        int r = (int) Math.ceil(DROP_SIZE);
        for (int cx = Math.floorDiv(tx - r, DROP_CELL); cx <= Math.floorDiv(tx + r, DROP_CELL); cx++)
            for (int cy = Math.floorDiv(ty - r, DROP_CELL); cy <= Math.floorDiv(ty + r, DROP_CELL); cy++)
                for (int cz = Math.floorDiv(tz - r, DROP_CELL); cz <= Math.floorDiv(tz + r, DROP_CELL); cz++) {
                    if (unit(cx, cy, cz, 13) >= DROP_CHANCE) continue;
                    double dx = tx + 0.5 - (cx + unit(cx, cy, cz, 14)) * DROP_CELL;
                    double dy = ty + 0.5 - (cy + unit(cx, cy, cz, 15)) * DROP_CELL;
                    double dz = tz + 0.5 - (cz + unit(cx, cy, cz, 16)) * DROP_CELL;
                    // Radius 0.6..1.8. The pull is 0.44..1.1, and overlaps take the largest
                    // instead of summing.
                    double size = 0.6 + (DROP_SIZE - 0.6) * unit(cx, cy, cz, 17);
                    if (dx * dx + dy * dy + dz * dz < size * size)
                        lead = Math.max(lead, DROP_LEAD * (0.4 + 0.6 * unit(cx, cy, cz, 18)));
                }
        return lead;
    }

    private double chance(int k, int salt) {
        // Indexes by harmonic and salt with a fixed salt of 40, so the lobe draws stay apart from
        // the texel hashes.
        return unit(k, salt, 0, 40);
    }

    private double ring(double bearing, int cells, double z, int offset) {
        // Bearing is wrapped into cells; x1 wraps to 0 at the last cell, so bearings 0 and 1 blend
        // seamlessly. z (distance) does not wrap.
        double x = ((bearing % 1) + 1) % 1 * cells;
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double u = ease(x - x0), v = ease(z - z0);
        int x1 = (x0 + 1) % cells;
        return (1 - u) * (1 - v) * unit(x0 % cells, z0, 0, offset)
                + u * (1 - v) * unit(x1, z0, 0, offset)
                + (1 - u) * v * unit(x0 % cells, z0 + 1, 0, offset)
                + u * v * unit(x1, z0 + 1, 0, offset);
    }

    /** Smooth 3D value noise, 0..1. */
    double noise(double x, double y, double z, int offset) {
        // Trilinear blend of hashed lattice corners; the weights sum to 1, so the result stays
        // within 0..1.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double u = ease(x - x0), v = ease(y - y0), w = ease(z - z0);
        double n = 0;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            n += (dx == 1 ? u : 1 - u) * (dy == 1 ? v : 1 - v) * (dz == 1 ? w : 1 - w)
                    * unit(x0 + dx, y0 + dy, z0 + dz, offset);
        }
        return n;
    }

    private static double ease(double t) {
        // Smoothstep: 0 at 0 and 1 at 1, flat at both ends, so the cell edges show no creases.
        return t * t * (3 - 2 * t);
    }

    private double unit(int x, int y, int z, int salt) {
        // Equal inputs and seed always give the same value; any change in seed reshuffles every
        // draw.
        long h = x * -7046029254386353131L ^ y * -4417276706812531889L ^ z * 1609587929392839161L
                ^ salt * -2960836687051489901L ^ seed * -6884282663029611473L;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        // The top 53 bits scaled by 2^-53 give [0, 1), never 1.
        return ((h ^ h >>> 31) >>> 11) * 0x1.0p-53;
    }
}
