package tremor.core.shape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;

import tremor.core.math.Vec3;
import tremor.core.noise.PerlinNoise;

/**
 * A wave front marching across the land.
 *
 * <p>The front is a dome behind a leading line that bends back away from its centre and wanders,
 * carrying heads, bumps and spires along it. An optional hole cuts a pool out of it and raises a
 * shore ring around it once the front comes up to it; an optional carpet covers the ground just
 * ahead of the face.
 */
public final class FrontField implements GroundField {

    static final double RIDGE = 22.0;
    static final double RIDGE_BIG = 5.0;
    static final double RIDGE_SMALL = 4.0;
    static final double BIG_LENGTH = 75.0;
    static final double HEAD_CELL = 24.0;
    static final double HEAD_FILL = 0.80;
    static final double HEAD_MIN = 8.0;
    static final double HEAD_MAX = 26.0;
    /** Head widths, and how far a head leans the leading line forward and pushes the back out. */
    static final double HEAD_NARROW = 6.0;
    static final double HEAD_WIDE = 15.0;
    static final double HEAD_LEAN = 7.0;
    static final double HEAD_BACK = 8.0;
    public static final double CREST_MIN = 13.0;
    public static final double CREST_MAX = 57.0;
    /** Width of the face ahead of the leading line. */
    public static final double FACE = 10.0;
    /** How far the dome reaches behind the leading line, and how much that varies. */
    static final double BACK = 18.0;
    static final double BACK_MORE = 6.0;
    static final double BACK_MAX = 32.0;
    /** How far the front lags per metre off its centre far out, and the radius of its rounded middle. */
    static final double BEND_SLOPE = 0.9;
    static final double BEND_ROUND = 90.0;
    static final double LOBE = 8.0;
    static final double LOBE_LENGTH = 55.0;
    static final double LOBE_SMALL = 3.0;
    static final double LOBE_SMALL_LENGTH = 21.0;
    /** Spires: cell length, peak height, lifetime and width ranges, and depth across the front. */
    static final double SPIRE_CELL = 6.5;
    static final double SPIRE_MAX = 12.0;
    static final double SPIRE_LIFE_MIN = 1.0;
    static final double SPIRE_LIFE_MAX = 2.0;
    static final double SPIRE_WIDTH_MIN = 1.3;
    static final double SPIRE_WIDTH_MAX = 2.4;
    static final double SPIRE_DEPTH = 3.0;
    /** How far the carpet reaches ahead of the face, where it is full, and its heights. */
    static final double CARPET_REACH = 45.0;
    static final double CARPET_FULL = 18.0;
    static final double CARPET_LOW = 0.12;
    static final double CARPET_HIGH = 0.40;
    static final double CARPET_MASK = 0.6;
    /** The carpet stands in full within this distance of the viewer and thins out to none at the
     *  second. */
    static final double CARPET_SEEN = 70.0;
    static final double CARPET_UNSEEN = 100.0;
    static final double CATCH = 1.5;
    public static final double CLEAR_NEAR = 2.5;
    public static final double CLEAR_RISE = 4.5;
    /** Ground heights under the viewer between which the hold fades out. */
    public static final double CLEAR_FROM = 0.02;
    public static final double CLEAR_UNTIL = 0.5;
    /** The tallest the front can stand. */
    public static final double MAX = 69.0;
    /** The front grows in over this long. */
    public static final double GROW_SECONDS = 3.0;
    /** How far ahead of the leading line a box may hold the front, with and without carpet. */
    static final double REACH_AHEAD = 46.0;
    static final double REACH_BARE = 38.0;
    /** Bumps: cell length, share of cells with one, and their range ahead of the leading line. */
    static final double SWARM_CELL = 9.0;
    static final double SWARM_FILL = 0.85;
    static final double SWARM_NEAR = 6.0;
    static final double SWARM_FAR = 22.0;
    /** Bump widths and heights. */
    static final double BUMP_WIDTH = 5.0;
    static final double BUMP_NARROW = 3.5;
    static final double BUMP_WIDE = 8.0;
    static final double BUMP_MIN = 7.0;
    static final double BUMP_HIGH = 16.0;
    static final double BUMP_MAX = 20.0;

    /** How far along the front bumps are looked for. */
    private static final double SWARM_REACH = 35.0;
    /** The largest scan radius. */
    public static final double MAX_SCAN_RADIUS = 200.0;
    /** How far inside the scan radius the front ends around the viewer. */
    public static final double FOLLOW = 24.0;
    /** Width of the band over which the front fades out towards that end. */
    public static final double VIEW_BAND = 20.0;

    /** Dust heaves: spacing along the front, reach from the viewer, radius and rate. */
    static final double DUST_SPACING = 22.0;
    static final double DUST_REACH = 100.0;
    static final double DUST_RADIUS = 5.0;
    static final double DUST_RATE = 1.0;

    /** The shore ring: where it stands past the pool's edge, its inner and outer widths, hill
     *  spacings, fill and sizes, base height, and heights away from and facing the viewer. */
    static final double RING_BACK = 5.0;
    static final double RING_BACK_MORE = 7.0;
    static final double RING_IN = 2.8;
    static final double RING_IN_MORE = 1.8;
    static final double RING_OUT = 9.0;
    static final double RING_OUT_MORE = 6.0;
    static final double RING_HILL = 14.0;
    static final double RING_WATCHER = 13.0;
    static final double RING_FILL = 0.85;
    static final double RING_SMALL = 0.25;
    static final double RING_NARROW = 2.2;
    static final double RING_WIDE = 6.5;
    static final double RING_LOW = 0.14;
    static final double RING_LOW_MORE = 0.16;
    static final double RING_FAR = 10.0;
    static final double RING_NEAR = 26.0;
    /** Over how far the ring rises as the front comes up to it. */
    static final double RING_RISE = 25.0;
    /**
     * The pool's least and most edge distance from the hole, and the reach of the ring around it;
     * ground starts {@link #POOL_MARGIN} past the edge and ramps up over {@link #POOL_RAMP}.
     */
    static final double POOL_LEAST = 41.6;
    static final double POOL_MOST = 54.4;
    static final double POOL_REACH = 81.5;
    static final double POOL_MARGIN = 1.0;
    static final double POOL_RAMP = 4.0;

    /** The ridge fades from this far before the hole, over this length. */
    static final double RIDGE_DIES = 10.0;
    static final double RIDGE_DYING = 70.0;
    public static final int SCAN_HEIGHT = 5;
    static final double HILL_TAKEN = 2.0;
    static final double HILL_GONE = -10.0;

    private final double originX, originZ;
    private final double dirX, dirZ;
    private final double travelled;
    private final double age;
    private final double grow;
    private final double seedZ;
    private final long seed;
    private final Vec3 scanCenter;
    private final double viewX, viewZ;
    private final double scanRadius;
    private final double viewNear, viewFar;
    private final double wanderOnAxis;
    private final double holeX, holeZ;
    private final double poolPhase;
    private final double watchX, watchZ, watch;
    private final double ridge;
    /** Whether the front has passed far enough beyond the hole for the ring to stand in full. */
    private final boolean ringRisen;
    private final boolean carpet, clear;
    /** Hills riding with the front, if any. */
    private final WaveHills.Frame hills;

    /**
     * Eases heights under 1.5 down to zero along a cubic.
     */
    static double low(double h) {
        double share = h / 1.5;
        // Heights of 1.5 and up pass unchanged; below that they are cubed down, so 0.75 becomes
        // 0.1875.
        return h >= 1.5 ? h : 1.5 * share * share * share;
    }

    /**
     * NaN marks the share as not yet worked out. hold() fills it in once per instance.
     */
    private double hold = Double.NaN; // share held back near the viewer; cached because it is asked for every step
    private static final int SPIRE = 0;
    private static final int BUMP = 1;
    private static final int HEAD = 2;

    public FrontField(double originX, double originZ, double dirX, double dirZ,
                      double travelled, long seed, double ageSeconds,
                      double holeX, double holeZ, boolean carpet,
                      Vec3 scanCenter, Vec3 viewer, double scanRadius) {
        this(originX, originZ, dirX, dirZ, travelled, seed, ageSeconds,
                holeX, holeZ, carpet, scanCenter, viewer, scanRadius, false, null);
    }

    public FrontField(double originX, double originZ, double dirX, double dirZ,
                      double travelled, long seed, double ageSeconds,
                      double holeX, double holeZ, boolean carpet,
                      Vec3 scanCenter, Vec3 viewer, double scanRadius, boolean clear) {
        this(originX, originZ, dirX, dirZ, travelled, seed, ageSeconds,
                holeX, holeZ, carpet, scanCenter, viewer, scanRadius, clear, null);
    }

    public FrontField(double originX, double originZ, double dirX, double dirZ,
                      double travelled, long seed, double ageSeconds,
                      double holeX, double holeZ, boolean carpet,
                      Vec3 scanCenter, Vec3 viewer, double scanRadius, boolean clear,
                      WaveHills.Frame hills) {
        this.carpet = carpet;
        this.hills = hills;
        // Holding the front down needs a viewer, so without one clear is dropped.
        this.clear = clear && viewer != null;
        double len = Math.hypot(dirX, dirZ);
        if (len <= 0.0 || !Double.isFinite(travelled) || !Double.isFinite(ageSeconds)
                || scanRadius <= 44.0) {
            throw new IllegalArgumentException("bad front: dir " + dirX + "," + dirZ
                    + " travelled " + travelled);
        }
        this.originX = originX; this.originZ = originZ;
        this.dirX = dirX / len; this.dirZ = dirZ / len;
        this.travelled = travelled;
        this.age = ageSeconds;
        this.seed = seed;
        this.scanCenter = Objects.requireNonNull(scanCenter, "scanCenter");
        this.viewX = viewer == null ? Double.NaN : viewer.x();
        this.viewZ = viewer == null ? Double.NaN : viewer.z();
        this.scanRadius = scanRadius;
        // FOLLOW plus VIEW_BAND is 44, so the check that scanRadius exceeds 44 keeps viewNear
        // above zero. For example, a radius of 200 gives viewFar 176 and viewNear 156; a radius of
        // 45 gives 21 and 1.
        this.viewFar = scanRadius - FOLLOW;
        this.viewNear = viewFar - VIEW_BAND;
        this.holeX = holeX;
        this.holeZ = holeZ;
        this.poolPhase = PoolEdge.phase(seed);

        if (!Double.isNaN(holeX) && viewer != null) {
            double px = viewer.x() - holeX;
            double pz = viewer.z() - holeZ;
            double far = Math.hypot(px, pz);
            this.watchX = far > 0 ? px / far : 0;
            this.watchZ = far > 0 ? pz / far : 0;
            // watch grows from 0 with the viewer at the hole to 1 at 12 m away.
            this.watch = smooth(far / 12.0);
        } else {
            this.watchX = this.watchZ = this.watch = 0;
        }

        // Without a hole holeAlong is infinite, so ridge stays 1 and ringRisen stays false. With a
        // hole the ridge starts fading 10 m before the front reaches the hole's position along the
        // travel direction and is gone 60 m past it.
        double holeAlong = Double.isNaN(holeX) ? Double.POSITIVE_INFINITY
                : (holeX - originX) * this.dirX + (holeZ - originZ) * this.dirZ;
        // The ridge fades out as the front passes the hole.
        this.ridge = 1.0 - smooth((travelled - holeAlong + RIDGE_DIES) / RIDGE_DYING);
        // The ring stands in full, with no rise, only once the front is 125.5 m past the hole.
        this.ringRisen = travelled - holeAlong > 125.5;
        double g = Math.max(0.0, Math.min(1.0, ageSeconds / GROW_SECONDS));
        this.grow = g * g * (3.0 - 2.0 * g);
        // A per-seed third noise coordinate, so fronts with different seeds read different noise
        // slices.
        this.seedZ = new SplittableRandom(seed).nextDouble(0, 200);
        // This must be set before anything calls grid, lead or ahead, because grid subtracts it.
        // That includes the hills loop just below. Subtracting it pins the leading line to
        // travelled on the centre line (lead(0) is 0).
        this.wanderOnAxis = wander(0.0, head(0.0));
        // Each hill's cover runs from 0 where it lies 10 m behind the leading line to 1 where it
        // lies 2 m ahead. Only hills 0 to 5 are covered.
        if (hills != null) for (int i = 0; i < 6; i++) {
            hills.cover(i, smooth((ahead(hills.x(i), hills.z(i)) - HILL_GONE) / 12.0));
        }
    }

    public WaveHills.Frame hills() { return hills; }

    /** The hills' churn at a point, or 1 without hills; see {@link WaveHills.Frame#churn}. */
    public double churn(double x, double z) { return hills == null ? 1.0 : hills.churn(x, z); }

    private static long mix(long h) {
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return h ^ (h >>> 33);
    }

    /**
     * Maps the low 24 bits to [0, 1); 0x800000 gives 0.5. Callers shift the hash to draw further
     * values from other bits.
     */
    private static double unit(long h) { return (h & 0xFFFFFF) / (double) (1 << 24); }

    private static double bound(double n) { return Math.max(-1.0, Math.min(1.0, n)); }

    /** How much of the ridge still stands. */
    public double ridge() { return ridge; }

    /** Whether the ring stands in full. */
    public boolean ringClosed() { return ringRisen; }

    /**
     * Metres a point lies past the ring's line; zero on the line, negative inside it, and negative
     * infinity without a hole.
     */
    public double beyondRing(double x, double z) {
        double hx = x - holeX, hz = z - holeZ;
        // An offset of exactly zero has no direction and therefore no slice.
        if (Double.isNaN(holeX) || (hx == 0 && hz == 0)) return Double.NEGATIVE_INFINITY;
        Shore shore = shore();
        double slice = Shore.slice(hx, hz);
        return Math.hypot(hx, hz) - shore.at(Shore.EDGE, slice) - shore.at(Shore.LINE, slice);
    }

    /** Position across the direction of travel. */
    private double along(double x, double z) {
        // Signed distance along the left-hand perpendicular of the travel direction.
        return (x - originX) * -dirZ + (z - originZ) * dirX;
    }

    /**
     * How far a point lies ahead of the front's leading line.
     */
    public double ahead(double x, double z) {
        return (x - originX) * dirX + (z - originZ) * dirZ
                - travelled - lead(along(x, z));
    }

    // Mound kinds (spires, bumps, heads): cell length along the front and values held per mound.
    private static final double[] STRETCH = {SPIRE_CELL, SWARM_CELL, HEAD_CELL};
    /**
     * Values each work method writes, indexed by SPIRE, BUMP and HEAD. STRETCH holds the cell
     * lengths in the same order.
     */
    private static final int[] VALUES = {3, 4, 3};
    private static final int LEAD = 0, CREST = 1, BACK_REACH = 2;
    /** Spacing of the spike table along the front. */
    static final double TABLE_STEP = 0.25;

    private void work(int kind, int j, double[] out) {
        switch (kind) {
            case 0 -> spire(j, out);
            case 1 -> bump(j, out);
            default -> headOf(j, out);
        }
    }

    /**
     * A spire: a short-lived spike that rises and falls on its own cycle, coming back at a new
     * place in its cell each time.
     */
    private void spire(int j, double[] out) {
        // Each spire cell gets its own slot hash. Its life is 1 to 2 s, and its cycle is 1.4 to
        // 2.2 times that. For example, a life of 1.5 s with a cycle of 2.4 s stands for 1.5 s,
        // then rests for 0.9 s.
        long slot = mix(seed ^ (j * 0x9E3779B97F4A7C15L));
        double life = SPIRE_LIFE_MIN + (SPIRE_LIFE_MAX - SPIRE_LIFE_MIN) * unit(slot);
        double cycle = life * (1.4 + 0.8 * unit(slot >>> 7));
        // A random phase per cell keeps neighbouring spires from rising together. Negative ages
        // count as 0.
        double at = Math.max(0.0, age) / cycle + unit(slot >>> 13);
        long n = (long) Math.floor(at);
        double u = (at - n) * cycle / life;
        // The cycle count reseeds the place, height and width, so each rise comes up elsewhere in
        // the cell.
        long h = mix(slot + n * 0xC2B2AE3D27D4EB4FL);
        double rise = u < 1.0 ? Math.sin(Math.PI * u) : 0.0;
        out[0] = (j + unit(h)) * SPIRE_CELL;
        out[1] = SPIRE_MAX * (0.4 + 0.6 * unit(h >>> 9)) * rise * rise;
        out[2] = SPIRE_WIDTH_MIN + (SPIRE_WIDTH_MAX - SPIRE_WIDTH_MIN) * unit(h >>> 17);
    }

    /**
     * A bump: a swaying mound riding ahead of the leading line, left out in some cells. Wider,
     * taller bumps are kept nearer so their sides stay within the same reach.
     */
    private void bump(int j, double[] out) {
        long h = mix(seed ^ (j * -3335678366873096957L) ^ 0x5851F42D4C957F2DL);
        long h2 = mix(h + 1);
        double width = BUMP_NARROW + (BUMP_WIDE - BUMP_NARROW) * unit(h >>> 7) * unit(h >>> 7);
        double height = BUMP_MIN + (BUMP_MAX - BUMP_MIN) * unit(h >>> 19);
        double sway = 0.1 + 0.2 * unit(h >>> 31);
        double swayPhase = 2 * Math.PI * unit(h2);
        double swing = 0.15 + 0.15 * unit(h2 >>> 11);
        double swingPhase = 2 * Math.PI * unit(h2 >>> 23);
        double bob = 0.6 + 0.6 * unit(h2 >>> 35);
        // Bigger bumps reach less far ahead. foot(5, 16) is about 7.7 and foot(8, 20) about 12.9,
        // so an 8-wide, 20-high bump swings out to about 16.8 m instead of 22.
        double far = Math.min(SWARM_FAR, SWARM_FAR + foot(BUMP_WIDTH, BUMP_HIGH) - foot(width, height));
        out[0] = (j + unit(h >>> 43)) * SWARM_CELL + 3.0 * Math.sin(sway * age + swayPhase);
        out[1] = SWARM_NEAR + (far - SWARM_NEAR) * (0.5 + 0.5 * Math.sin(swing * age + swingPhase));
        out[2] = unit(h) < SWARM_FILL ? height * (0.9 + 0.1 * Math.sin(bob * age + swingPhase)) : 0.0;
        out[3] = width;
    }

    /** Distance from a mound's centre at which it falls to 1.5. */
    private static double foot(double width, double height) {
        // This solves height × exp(-(r/width)²) = 1.5 for r. It needs a height above 1.5.
        return width * Math.sqrt(Math.log(height / 1.5));
    }

    /**
     * A head: a larger mound on the front that sways and breathes slowly, left out in some cells.
     */
    private void headOf(int j, double[] out) {
        long h = mix(seed ^ (j * -6884282663029611473L) ^ 0x2545F4914F6CDD1DL);
        long h2 = mix(h + 1);
        // Squaring the draw makes most heads small. A head's width follows its size, so a
        // full-size head is at least 11.4 wide.
        double size = unit(h >>> 7) * unit(h >>> 7);
        double sway = 0.05 + 0.1 * unit(h >>> 31);
        double breath = 0.2 + 0.3 * unit(h2);
        out[0] = (j + unit(h >>> 43)) * HEAD_CELL + 2.5 * Math.sin(sway * age + 2 * Math.PI * unit(h2 >>> 11));
        out[1] = unit(h) < HEAD_FILL
                ? (HEAD_MIN + (HEAD_MAX - HEAD_MIN) * size) * (0.92 + 0.08 * Math.sin(breath * age + 2 * Math.PI * unit(h2 >>> 23)))
                : 0;
        out[2] = HEAD_NARROW + (HEAD_WIDE - HEAD_NARROW) * (0.6 * size + 0.4 * unit(h >>> 19));
    }

    /** The tallest mound of a kind at a point along the front. */
    private double highest(int kind, double s) {
        int j0 = (int) Math.floor(s / STRETCH[kind]);
        double high = 0.0;
        // Only cells two either side are looked at. A mound counts within four widths, where
        // exp(-16) is negligible. Overlapping mounds take the larger height and do not add.
        for (int j = j0 - 2; j <= j0 + 2; j++) {
            double[] hill = stretch(kind, j);
            double w = (s - hill[0]) / hill[2];
            if (hill[1] > 0 && w * w < 16) {
                high = Math.max(high, hill[1] * Math.exp(-w * w));
            }
        }
        return high;
    }

    /** The heads' height at a point along the front. */
    private double head(double s) { return highest(HEAD, s); }

    /**
     * The crest height at a point: the base, a broad swell, a little chop, and any head.
     */
    private double crest(double s, double head) {
        // The base is 22, the swell ±5 and the chop ±4, which gives 13 to 31. A head adds up to
        // 26, for 57 at most. This is why CREST_MIN and CREST_MAX are 13 and 57. Scaling the noise
        // before clamping lets it reach its limits.
        double n = 0.7 * PerlinNoise.noise(s / RIDGE + 0.31, age * 0.12, seedZ)
                + 0.3 * PerlinNoise.noise(s / 7.0 + 0.77, age * 0.3, seedZ + 31.7);
        double swell = RIDGE_BIG * bound(2.0 * PerlinNoise.noise(s / BIG_LENGTH + 0.19, age * 0.04, seedZ + 13.7));
        return RIDGE + swell + RIDGE_SMALL * bound(1.6 * n) + head;
    }

    /** How far the leading line wanders forward at a point. */
    private double wander(double s, double head) {
        // The two lobes give ±11 and a head leans up to 7 more, for -11 to 18. Less its on-axis
        // value, the wander stays within ±29, which is inside WANDER_MOST.
        return LOBE * bound(2.0 * PerlinNoise.noise(s / LOBE_LENGTH + 0.57, age * 0.03, seedZ + 44.9))
                + LOBE_SMALL * bound(1.6 * PerlinNoise.noise(s / LOBE_SMALL_LENGTH + 0.63, age * 0.11, seedZ + 71.1))
                + HEAD_LEAN * head / HEAD_MAX;
    }

    /** How far the dome reaches behind the leading line at a point. */
    private double back(double s, double head) {
        // 18 plus 0 to 6, plus up to 8 from a head, so the back reaches 18 to 32, which is
        // BACK_MAX.
        double swell = BACK_MORE * (0.5 + 0.5 * bound(2.0 * PerlinNoise.noise(s / 37.0 + 0.83, age * 0.05, seedZ + 97.3)));
        return BACK + swell + HEAD_BACK * head / HEAD_MAX;
    }

    /**
     * How far the front lags at a point off its centre: flat in the middle, sloping back further out.
     */
    private static double bend(double s) {
        // Zero on the centre line, then it grows towards 0.9 m per metre. At 90 m off centre it is
        // 0.9 × (127.3 - 90) ≈ 33.5.
        return BEND_SLOPE * (Math.sqrt(s * s + BEND_ROUND * BEND_ROUND) - BEND_ROUND);
    }

    /** The three lines at a whole step along the front. */
    private void grid(int i, double[] out) {
        double head = head(i);
        out[LEAD] = wander(i, head) - bend(i) - wanderOnAxis;
        out[CREST] = crest(i, head);
        out[BACK_REACH] = back(i, head);
    }

    /** Spike table steps per metre along the front. */
    private static final int STEPS = (int) Math.round(1.0 / TABLE_STEP);
    private double[] smoothTable, spikeTable;
    /** Mound values per kind, tabled over the covered range, and the first cell of each kind. */
    private double[][][] stretches;
    private int tableMin, tableSize;
    private int asked;
    /**
     * Below this many asks, each point computes its lines fresh, so the few lookups made by the
     * constructor and hold() don't build whole tables.
     */
    private static final int UNTABLED = 16;
    private final int[] stretchMin = new int[3];

    /**
     * With a viewer, points beyond viewFar are always 0, so the range is viewFar plus 2 m around
     * the viewer. Without one it is the scan radius around the scan centre.
     */
    private void tabulate() {
        // Table the range around the viewer, or around the scan centre without one.
        boolean viewed = !Double.isNaN(viewX);
        double middle = viewed ? along(viewX, viewZ) : along(scanCenter.x(), scanCenter.z());
        double reach = (viewed ? viewFar : scanRadius) + 2.0;
        int min = (int) Math.floor(middle - reach);
        int max = (int) Math.ceil(middle + reach);
        // Bumps are looked for further along, so their table reaches wider.
        double[][][] st = new double[3][][];
        for (int kind = 0; kind < 3; kind++) {
            double margin = kind == BUMP ? SWARM_REACH : 0.0;
            int low = (int) Math.floor((min - margin) / STRETCH[kind]) - 2;
            int high = (int) Math.floor((max + margin) / STRETCH[kind]) + 2;
            st[kind] = new double[high - low + 1][VALUES[kind]];
            for (int j = low; j <= high; j++) work(kind, j, st[kind][j - low]);
            stretchMin[kind] = low;
        }
        // The mound tables are filled and set before the line and spike tables are built. That way
        // grid and highest read tabled mounds. smoothTable is assigned last because callers test
        // it to decide whether to tabulate.
        stretches = st;
        double[] smooth = new double[3 * (max - min + 1)];
        double[] at = new double[3];
        for (int i = min; i <= max; i++) {
            grid(i, at);
            System.arraycopy(at, 0, smooth, 3 * (i - min), 3);
        }
        // Quarter-metre steps from min to max inclusive, so the table length is 4 × (max - min) +
        // 1.
        double[] spike = new double[(max - min) * STEPS + 1];
        for (int k = 0; k < spike.length; k++) {
            spike[k] = highest(SPIRE, (min * STEPS + k) * TABLE_STEP);
        }
        spikeTable = spike;
        tableMin = min;
        tableSize = max - min + 1;
        smoothTable = smooth;
    }

    /** One mound's values, from the table if it covers the cell, else worked out fresh. */
    private double[] stretch(int kind, int j) {
        // The returned row may be the table's own array, so callers only read it.
        if (stretches != null) {
            int at = j - stretchMin[kind];
            if (at >= 0 && at < stretches[kind].length) return stretches[kind][at];
        }
        double[] out = new double[VALUES[kind]];
        work(kind, j, out);
        return out;
    }

    private void smoothAt(double s, double[] out) {
        double f = Math.floor(s), u = s - f;
        int i = 3 * ((int) f - tableMin);
        // The last whole step is left out because interpolation reads the next step, at i + 3.
        if (smoothTable == null || i < 0 || i >= 3 * (tableSize - 1))
        { double[] a = new double[3], b = new double[3];
            grid((int) f, a); grid((int) f + 1, b);
            for (int k = 0; k < 3; k++) out[k] = a[k] + (b[k] - a[k]) * u; return; }
        double[] t = smoothTable;
        for (int k = 0; k < 3; k++) out[k] = t[i + k] + (t[i + 3 + k] - t[i + k]) * u;
    }

    /**
     * The leading line's offset at a point along the front, interpolated from the table where it
     * covers the point, else computed whole.
     */
    public double lead(double s) {
        double f = Math.floor(s);
        int i = 3 * ((int) f - tableMin);
        if (smoothTable == null || i < 0 || i >= 3 * (tableSize - 1))
        {
            double[] at = new double[3];
            smoothAt(s, at);
            return at[LEAD];
        }
        return smoothTable[i] + (smoothTable[i + 3] - smoothTable[i]) * (s - f);
    }

    /**
     * The spires' height at a point along the front, interpolated on the fine table.
     */
    private double spikes(double s) {
        double f = Math.floor(s / TABLE_STEP), u = s / TABLE_STEP - f;
        // Table index in quarter-metre steps, counted from tableMin. k + 1 must also fall inside
        // the table.
        int k = (int) f - tableMin * STEPS;
        double a, b;
        if (spikeTable == null || k < 0 || k + 1 >= spikeTable.length)
        { a = highest(SPIRE, f * TABLE_STEP); b = highest(SPIRE, (f + 1) * TABLE_STEP); }
        else { a = spikeTable[k]; b = spikeTable[k + 1]; }
        return a + (b - a) * u;
    }

    // --- GroundField ---

    @Override
    public double at(double x, double y, double z) {
        return at(x, z, carpet, clear, true);
    }

    /** The height without the hills. */
    public double waveAt(double x, double z) {
        return at(x, z, carpet, clear, false);
    }

    private double at(double x, double z, boolean withCarpet, boolean held, boolean withHills) {
        // Before any age has passed, grow is 0 and nothing stands.
        if (grow <= 0) return 0; // not yet rising

        double view;
        double seen = 0;
        if (Double.isNaN(viewX)) {
            view = 1.0; // no viewer given
        } else {
            seen = (x - viewX) * (x - viewX) + (z - viewZ) * (z - viewZ);
            // Beyond viewFar the height is always 0. Between viewNear and viewFar it fades along a
            // smoothstep.
            if (seen >= viewFar * viewFar) return 0; // beyond the viewer's reach
            double v = seen <= viewNear * viewNear ? 1.0
                    : (viewFar - Math.sqrt(seen)) / (viewFar - viewNear);
            view = v * v * (3.0 - 2.0 * v);
        }

        double dry = 1.0;                                     // what the hole lets stand
        double ring = 0.0;
        if (!Double.isNaN(holeX)) {
            double hx = x - holeX, hz = z - holeZ;
            double r2 = hx * hx + hz * hz;
            if (r2 < POOL_REACH * POOL_REACH) {                              // near the hole
                // Within POOL_LEAST the point is always water, so the shore table is not needed.
                if (r2 <= POOL_LEAST * POOL_LEAST) return 0;
                Shore shore = shore();
                double r = Math.sqrt(r2);
                double slice = Shore.slice(hx, hz);
                double edge = shore.at(Shore.EDGE, slice);
                // dry is 0 up to 1 m past the edge and full 5 m past it. The ring is scaled by the
                // same amount.
                dry = smooth((r - edge - POOL_MARGIN) / POOL_RAMP);
                if (dry <= 0) return 0;                                  // in the water
                ring = dry * ring(shore, slice, r - edge,
                        hx / r, hz / r, x, z);
            }
        }

        double front = ridge > 0 ? front(x, z, seen, withCarpet) * dry * ridge : 0;
        // Hills and front take the larger height and do not add.
        if (hills != null && withHills) front = Math.max(front, hills.at(x, z) * dry);
        // Close to the viewer, hold the front down while the ground under the viewer is still low.
        if (held && front > 0.4 && seen < (CLEAR_NEAR + CLEAR_RISE) * (CLEAR_NEAR + CLEAR_RISE) && hold() > 0)
        {
            // keep is 1 - hold at 2.5 m or nearer and 1 at 7 m or farther. Only the part above 0.4
            // is scaled. For example, with hold 1 a height of 10 right at the viewer becomes 0.4.
            double keep = 1.0 - hold * (1.0 - smooth((Math.sqrt(seen) - CLEAR_NEAR) / CLEAR_RISE));
            front = 0.4 + (front - 0.4) * keep;
        }
        return Math.max(front, ring) * grow * view;
    }

    /** The share held back, from the height at the viewer; cached, since it is asked widely. */
    private double hold() {
        // This reads the height at the viewer with the hold switched off, so it never calls back
        // into hold(). The carpet is left out. Ground at or under 0.02 gives a hold of 1; ground
        // at or over 0.5 gives 0.
        if (Double.isNaN(hold)) hold = 1.0
                - smooth((at(viewX, viewZ, false, false, true) - CLEAR_FROM) / (CLEAR_UNTIL - CLEAR_FROM));
        return hold;
    }

    @Override
    public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
        if (grow <= 0) return false;
        double cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        double hx = (maxX - minX) / 2 + 1, hz = (maxZ - minZ) / 2 + 1;

        // Distance from the box, grown by 1 m, to the viewer; 0 when the viewer is inside it. This
        // matches the early return at viewFar in at().
        double seen = Double.isNaN(viewX) ? 0.0 : nearest(cx, cz, hx, hz, viewX, viewZ);
        if (seen >= viewFar) return false;  // beyond the viewer's reach

        if (hills != null && hills.mayRaise(cx - hx, cz - hz, cx + hx, cz + hz)) return true;

        boolean pool = !Double.isNaN(holeX)
                && nearest(cx, cz, hx, hz, holeX, holeZ) < POOL_REACH;
        if (pool && ringRisen) return true;  // the ring stands here in full
        if (ridge <= 0 && !pool) return false;     // neither the ridge nor the ring can stand here

        // mayRaise only answers false when it can be sure. Where the table does not cover the box,
        // it answers true.
        if (smoothTable == null) tabulate();
        double a = (cx - originX) * dirX + (cz - originZ) * dirZ - travelled;
        // Half-extents of the box projected onto the travel direction and across it.
        double aReach = Math.abs(dirX) * hx + Math.abs(dirZ) * hz;
        double s = along(cx, cz);
        double sReach = Math.abs(dirZ) * hx + Math.abs(dirX) * hz;
        int from = (int) Math.floor(s - sReach) - tableMin;
        int to = (int) Math.ceil(s + sReach) - tableMin;
        if (from < 0 || to >= tableSize) return true; // beyond the table: take no chance

        double least = Double.POSITIVE_INFINITY, most = Double.NEGATIVE_INFINITY, back = 0.0;
        for (int i = 3 * from; i <= 3 * to; i += 3) {
            least = Math.min(least, smoothTable[i + LEAD]); most = Math.max(most, smoothTable[i + LEAD]);
            back = Math.max(back, smoothTable[i + BACK_REACH]);   // the deepest back line in reach
        }
        // The ring rises wherever a point lies less than RING_FAR ahead of the leading line, the
        // same test as in ring().
        if (pool && a - aReach - most < RING_FAR) return true; // the ring may be rising here
        if (ridge <= 0) return false;
        // The box may hold the front if it lies between the back line and the reach ahead of the
        // leading line.
        return a - aReach - most <= (carpet && seen < CARPET_UNSEEN ? REACH_AHEAD : REACH_BARE) && a + aReach - least >= -back;
    }

    private static double nearest(double cx, double cz, double hx, double hz, double px, double pz) {
        // Distance from a point to the box; 0 inside it.
        return Math.hypot(Math.max(0, Math.abs(px - cx) - hx), Math.max(0, Math.abs(pz - cz) - hz));
    }

    private double front(double x, double z, double seen, boolean withCarpet) {
        // Table the lines once enough points have been asked for.
        if (smoothTable == null && ++asked > UNTABLED) tabulate();

        double s = along(x, z);
        double a = (x - originX) * dirX + (z - originZ) * dirZ - travelled;
        double h;
        double d;
        { // the three lines, interpolated between whole steps
            double f = Math.floor(s), u = s - f;
            int i = 3 * ((int) f - tableMin);
            double lead, crest, back;
            if (smoothTable == null || i < 0 || i >= 3 * (tableSize - 1))
            {
                double[] at = new double[3];
                smoothAt(s, at);
                lead = at[LEAD]; crest = at[CREST]; back = at[BACK_REACH];
            }
            else
            {
                double[] t = smoothTable;
                lead = t[i] + (t[i + 3] - t[i]) * u;
                crest = t[i + 1] + (t[i + 4] - t[i + 1]) * u;
                back = t[i + 2] + (t[i + 5] - t[i + 2]) * u;
            }
            d = a - lead;

            // The dome and the face are cut here, and so are the carpet and bumps ahead of
            // REACH_AHEAD.
            if (d > REACH_AHEAD || d <= -back) return 0;            // nothing of the front stands here

            if (d >= 0) {
                // Both branches equal the crest at d = 0. At d = 10 the face is at crest/e, and
                // the dome falls to 0 at d = -back.
                h = crest * Math.exp(-d * d / (FACE * FACE));       // the face ahead of the leading line
            } else {
                double w = 1.0 - d * d / (back * back);             // the dome behind it
                h = crest * w * w;
            }
        }
        { // spires along the leading line
            // Spires count within 12 m of the leading line, on either side.
            double across = d / SPIRE_DEPTH;
            if (across * across < 16) h += spikes(s) * Math.exp(-across * across);
        }
        // low is applied after the spires but before the carpet. Each bump gets its own low, so
        // the carpet's small heights are not crushed.
        h = low(h);

        if (withCarpet && d > 0) {
            // The carpet: a per-column patch ahead of the face, thinning out far from the viewer.
            long c = mix((long) Math.floor(x) * 0x9E3779B97F4A7C15L
                    ^ (long) Math.floor(z) * 0xC2B2AE3D27D4EB4FL);
            // Each column hashes its whole x and z, and carpet reaches 18 to 45 m ahead; the 18
            // and 27 are CARPET_FULL and CARPET_REACH minus it. Within 70 m of the viewer every
            // column is kept. Farther out, a column is kept when its draw × 30 is under 100 minus
            // the distance: half at 85 m, none at 100.
            if (d < 18.0 + 27.0 * unit(c) && (seen <= CARPET_SEEN * CARPET_SEEN
                    || unit(c >>> 24) * 30.0 < CARPET_UNSEEN - Math.sqrt(seen))) {
                double near = Math.max(0.0, Math.min(1.0, (CARPET_REACH - d) / (CARPET_REACH - CARPET_FULL)));
                h = Math.max(h, CARPET_LOW + (CARPET_HIGH - CARPET_LOW) * near);
            } else if (h < CARPET_MASK) {
                h = 0;
            }
        }

        // The bumps riding the front.
        if (d > -26.0) {
            // The cells scanned run from 35 m behind to 26 m ahead of s.
            int j1 = (int) Math.floor((s + SWARM_REACH - SWARM_CELL) / SWARM_CELL);
            for (int j = (int) Math.floor((s - SWARM_REACH) / SWARM_CELL); j <= j1; j++) {
                double[] b = stretch(BUMP, j);
                double ds = s - b[0];
                double dd = d - b[1];
                // reach is (4 × width)². The exponent works out to exp(-r²/width²), the same curve
                // foot assumes.
                double reach = 16.0 * b[3] * b[3];
                double r2 = ds * ds + dd * dd;
                if (r2 < reach) h = Math.max(h, low(b[2] * Math.exp(-16.0 * r2 / reach)));
            }
        }

        return h;
    }

    /** The height of the shore ring at a point, given its distance past the pool's edge. */
    private double ring(Shore shore, double slice, double out, double wayX, double wayZ,
                        double x, double z) {
        double q = out - shore.at(Shore.LINE, slice);
        double profile;
        // Inside the ring line the profile falls as a Gaussian of width IN. Outside it is (1 -
        // q²/OUT²)², which reaches 0 at OUT.
        if (q < 0) {
            double w = q / shore.at(Shore.IN, slice);
            profile = Math.exp(-w * w);
        } else {
            double w = 1.0 - q * q / (shore.at(Shore.OUT, slice) * shore.at(Shore.OUT, slice));
            if (w <= 0) return 0;
            profile = w * w;
        }

        double rise = 1.0;
        if (!ringRisen) {
            if (smoothTable == null && ++asked > UNTABLED) tabulate();
            // ahead needs the tables, hence the tabulate check above. The rise starts when the
            // leading line is 10 m short of the point and is full once it is 15 m past.
            rise = smooth((RING_FAR - ahead(x, z)) / RING_RISE);
            if (rise <= 0) return 0;
        }

        // The ring stands taller on the side facing the viewer, where the watchers rise, and
        // noise keeps it from looking stamped.
        double near = (1.0 + wayX * watchX + wayZ * watchZ) / 2.0;
        // near is 1 on the side facing the viewer and 0 on the far side; at right angles it is
        // 0.25 × watch. The ring height runs from 10 m to 26 m.
        near *= near * watch;
        double height = RING_FAR + (RING_NEAR - RING_FAR) * near;
        double hills = Math.max(shore.at(Shore.HILLS, slice), near * shore.at(Shore.WATCHERS, slice));
        double alive = RING_FILL + (1.0 - RING_FILL)
                * PerlinNoise.noise(wayX * 3.0 + 0.17, wayZ * 3.0 + age * 0.15, seedZ + 91.3);
        return height * hills * alive * profile * rise;
    }

    Shore shore() {
        Shore s = shore;
        if (s == null) {
            // computeIfAbsent on the synchronized map builds a Shore under the map's lock. Access
            // order with removeEldestEntry keeps the eight most recently used seeds.
            shore = s = SHORES.computeIfAbsent(seed, Shore::new);
        }
        return s;
    }

    private static final Map<Long, Shore> SHORES = Collections.synchronizedMap(
            new LinkedHashMap<Long, Shore>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Shore> eldest) {
                    return size() > SHORES_KEPT;
                }
            });
    private Shore shore; // cached from SHORES
    private static final int SHORES_KEPT = 8;
    private static final double WANDER_MOST = 36.0;

    static final class Shore {
        /**
         * SLICES must stay a power of two, because at() wraps with a mask.
         */
        static final int SLICES = 2048, EDGE = 0, LINE = 1, IN = 2, OUT = 3, HILLS = 4, WATCHERS = 5, VALUES = 6;
        static final double RADIUS = 56.5;
        final long seed;
        private final double[] table = new double[SLICES * VALUES];

        Shore(long seed) {
            this.seed = seed;
            double phase = PoolEdge.phase(seed);
            double[] angle = new double[SLICES];
            for (int i = 0; i < SLICES; i++) {
                // This inverts slice(): p runs 0 to 4 around the diamond |x| + |z| = 1, and atan2
                // gives its true angle. Slice 0 points to -x, 512 to +z and 1024 to +x.
                double p = i * 4.0 / SLICES;
                double d = p < 2 ? p - 1 : 3 - p;
                angle[i] = Math.atan2(p < 2 ? 1 - Math.abs(d) : Math.abs(d) - 1, d);
                int at = i * VALUES;
                table[at + EDGE] = PoolEdge.outer(angle[i], phase) + 0.1;
                table[at + LINE] = RING_BACK + RING_BACK_MORE * (0.5 + 0.5 * PoolEdge.ragged(angle[i], phase + 61, 4.3));
                table[at + IN] = RING_IN + RING_IN_MORE * (0.5 + 0.5 * PoolEdge.ragged(angle[i], phase + 83, 5.7));
                table[at + OUT] = RING_OUT + RING_OUT_MORE * (0.5 + 0.5 * PoolEdge.ragged(angle[i], phase + 97, 3.1));
                table[at + HILLS] = RING_LOW + RING_LOW_MORE * (0.5 + 0.5 * PoolEdge.ragged(angle[i], phase + 113, 9.3));
            }
            // Scattered hills along the ring.
            hills(angle, HILLS, RING_HILL, seed ^ 0x6A09E667F3BCC909L);
            // The watchers: hills that rise on the side facing the viewer.
            hills(angle, WATCHERS, RING_WATCHER, seed ^ 0xBB67AE8584CAA73BL);
        }

        private void hills(double[] angle, int value, double spacing, long salt) {
            // The number of hills around a 56.5 m circle: 25 at 14 m spacing, 27 at 13 m.
            int count = (int) Math.round(2 * Math.PI * RADIUS / spacing);
            for (int k = 0; k < count; k++) {
                long h = mix(salt + k * 0x9E3779B97F4A7C15L);
                if (unit(h) >= RING_FILL) continue;
                double middle = (k + unit(h >>> 11)) * 2 * Math.PI / count;
                double size = unit(h >>> 23);
                double high = RING_SMALL + size * (1.0 - RING_SMALL);
                double wide = RING_NARROW + (RING_WIDE - RING_NARROW) * unit(h >>> 37);
                for (int i = 0; i < SLICES; i++) {
                    // IEEEremainder wraps the angle gap into ±π, so hills near the seam at angle
                    // ±π still spread across it. Widths are measured in metres along the circle.
                    double w = Math.IEEEremainder(angle[i] - middle, 2 * Math.PI) * RADIUS / wide;
                    if (w * w < 16) {
                        table[i * VALUES + value] = Math.max(table[i * VALUES + value], high * Math.exp(-w * w));
                    }
                }
            }
        }

        /** The table slice for an offset's direction: 0 to 2048. */
        static double slice(double x, double z) {
            // Uses the diamond angle, which avoids atan2 on every lookup. Callers must not pass a
            // zero offset.
            double p = x / (Math.abs(x) + Math.abs(z));
            return (z < 0 ? 3 - p : 1 + p) * (SLICES / 4.0);
        }

        double at(int value, double slice) {
            // The slice must not be negative. Index 2047 interpolates towards slice 0.
            int i = (int) slice;
            double a = table[(i & (SLICES - 1)) * VALUES + value];
            double b = table[((i + 1) & (SLICES - 1)) * VALUES + value];
            return a + (b - a) * (slice - i);
        }
    }

    private static double smooth(double v) {
        v = Math.max(0.0, Math.min(1.0, v));
        return v * v * (3 - 2 * v);
    }

    @Override
    public double maxHeight() { return MAX * grow; }

    @Override
    public double ahead(double x, double y, double z) {
        double hx = x - holeX, hz = z - holeZ;
        // Near the hole the ring may stand anywhere.
        if (!Double.isNaN(holeX) && hx * hx + hz * hz < POOL_REACH * POOL_REACH) return MAX;
        // This uses only the bend. WANDER_MOST covers the wander, so MAX is returned wherever the
        // front might stand.
        double d = (x - originX) * dirX + (z - originZ) * dirZ - travelled + bend(along(x, z));
        return d + WANDER_MOST < -BACK_MAX || d - WANDER_MOST > 2.0 * scanRadius ? 0.0 : MAX;
    }

    @Override
    public Vec3 scanCenter() { return scanCenter; }

    @Override
    public double scanRadius() { return scanRadius; }

    @Override
    public int scanHeight() { return SCAN_HEIGHT; }

    @Override
    public boolean scanFollows() { return true; }

    @Override
    public List<AwakeningField.Ring> rings() { return List.of(); }

    @Override
    public double ringShare(double x, double y, double z) { return 0.0; }

    /**
     * The hills' heaves, and dust heaves spaced along the front just ahead of its leading line
     * near the viewer, none over the pool.
     */
    @Override
    public List<Heave> heaves() {
        // With no viewer there are no heaves. Hill heaves are still added after the ridge is gone.
        if (grow <= 0 || Double.isNaN(viewX)) return List.of();
        List<Heave> out = new ArrayList<>();
        if (hills != null) out.addAll(hills.heaves(scanCenter.y()));
        if (ridge <= 0) return out;
        double reach = Math.min(DUST_REACH, viewNear);
        double middle = along(viewX, viewZ);
        // Starting on a multiple of 22 m keeps the dust places fixed as the viewer moves.
        for (double s = Math.ceil((middle - reach) / DUST_SPACING) * DUST_SPACING;
             s <= middle + reach; s += DUST_SPACING) {
            double along = travelled + lead(s) + DUST_RADIUS;
            double x = originX + dirX * along - dirZ * s;
            double z = originZ + dirZ * along + dirX * s;
            // Skips dust within 3 m past the pool's edge.
            boolean inPool = !Double.isNaN(holeX)
                    && Math.hypot(x - holeX, z - holeZ)
                    < PoolEdge.outer(Math.atan2(z - holeZ, x - holeX), poolPhase) + POOL_MARGIN + 2;
            if (!inPool && Math.hypot(x - viewX, z - viewZ) < reach)
                out.add(new Heave(new Vec3(x, scanCenter.y(), z), DUST_RADIUS, DUST_RATE * grow * ridge));
        }
        return out;
    }
}
