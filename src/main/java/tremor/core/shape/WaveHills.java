/*
 * Lays out a fixed number of hills from a seed around the approach from a start point to a hole,
 * then animates them through per-moment Frame snapshots. The constructor places three hills that
 * step along the approach and the rest well to either side. It retries hashed candidates until one
 * stops crowding the earlier hills, and each hill's narrow strike width is derived as it is built.
 * A Frame computes, for one age, each hill's centre, height, widths and state: rising and
 * breathing while asleep, then shuddering, lunging toward its aim point and settling once it has a
 * wake time. Its queries take the tallest hill's lobed, noise-roughened Gaussian at a point rather
 * than a sum.
 */
package tremor.core.shape;

import java.util.ArrayList;
import java.util.List;

import tremor.core.math.Vec3;
import tremor.core.noise.PerlinNoise;

public final class WaveHills {

    static final int ON_WAY = 3;
    static final int ASIDE = 3;

    public static final int COUNT = 6;
    static final double FIRST = 33.0;
    static final double SHORT_OF_POOL = 4.0;

    static final double HIGH_MIN = 7.0;
    static final double HIGH_MAX = 11.0;
    static final double WIDE_MIN = 3.2;
    static final double WIDE_MAX = 4.4;
    static final double LANE = 5.0;

    public static final double SHUDDER = 0.9;   // wind-up before the lunge
    public static final double STRIKE = 0.4;
    static final double LUNGE = 8.0;        // farthest a hill moves toward its aim
    static final double BITE = 1.8;
    static final double NARROWED = 0.75;
    static final double LOBES_IN = 0.5;
    static final double SWAY = 0.25;
    static final double RISE = 3.0;
    static final double RISE_DELAY = 1.5;

    static final double WAKES_RISEN = 0.25;
    static final double CROUCH = 0.12;
    static final double REAR = 0.15;
    static final double LANDED = 0.1;
    static final double TREMBLE = 0.15;
    static final double TREMBLE_HIGH = 0.04;
    static final double BREATH = 0.05;
    static final double BREATH_PERIOD = 4.5;
    /**
     * Equals 1.1 × 1.07, the largest factor an awake hill's base height reaches once settled (1.15
     * − 0.05, times a 7% pulse), so it stands for the landed crest's peak.
     */
    private static final double LANDED_MOST = 1.1770000000000003;

    static final double CATCH = 1.5;

    static final double RAGGED = 0.35;
    static final double RAGGED_SIZE = 2.7;

    static final double CHURN_ASLEEP = 3.0;
    static final double CHURN_SHUDDER = 0.25;
    static final double CHURN_STRIKE = 0.5;
    static final double CHURN_AWAKE = 0.7;
    private static final int LOBE_VALUES = 4;

    private final Hill[] hills;

    /**
     * Placement and per-hill random shape: delay is in [0, RISE_DELAY), period is BREATH_PERIOD ×
     * [0.67, 1.34), and phase and tremble are angles that offset the sway, breath and jitter
     * sines. lobes holds LOBE_VALUES entries for each of two lobes.
     */
    private record Hill(double x, double z, double high, double wide, double delay,
                        double period, double phase, double[] lobes, double tremble, double narrow) {

        // narrow: the width that keeps the landed crest's CATCH contour at BITE
        Hill(double x, double z, double high, double wide, double delay, double period,
             double phase, double[] lobes, double tremble) {
            // A Gaussian of peak H and width w falls to CATCH at w·sqrt(ln(H/CATCH)); solving for
            // w with that distance set to BITE gives narrow. For high 7: 7 × 1.177 / 1.5 ≈ 5.49,
            // ln ≈ 1.70, sqrt ≈ 1.31, narrow ≈ 1.38.
            this(x, z, high, wide, delay, period, phase, lobes, tremble,
                    BITE / Math.sqrt(Math.log(high * LANDED_MOST / CATCH)));
        }

        /**
         * Distance of the hill's centre along the approach, given the unit direction (ux, uz).
         */
        double z(double startX, double startZ, double ux, double uz) {
            return (x - startX) * ux + (z - startZ) * uz;
        }
    }

    public WaveHills(long seed, double startX, double startZ, double holeX, double holeZ) {
        double run = Math.hypot(holeX - startX, holeZ - startZ);
        // A start and hole at the same spot give run 0, so the approach falls back to the +x
        // direction instead of dividing by zero.
        double ux = run > 0 ? (holeX - startX) / run : 1.0;
        double uz = run > 0 ? (holeZ - startZ) / run : 0.0;

        // the last hill stands short of the pool, measured along the approach
        double from = FIRST;
        // The placement range ends at least 30 past FIRST. With run 200, to = 200 − 81.5 − 4 =
        // 114.5; with run 100 the formula gives 14.5, so to becomes 63.
        double to = Math.max(from + 30.0, run - 81.5 - SHORT_OF_POOL);
        hills = new Hill[COUNT];
        // which side of the lane the second hill takes; the third takes the other
        long side = mix(seed ^ 0x3C6EF372FE94F82BL) & 1;

        for (int i = 0; i < COUNT; i++) {
            Hill hill = null;
            // Up to 24 hashed candidates are tried; if all crowd earlier hills, the last candidate
            // is kept anyway.
            for (int attempt = 0; attempt < 24 && (hill == null || crowded(hill, i)); attempt++) {
                // Mixing the index and attempt into the seed gives every retry a fresh,
                // reproducible draw.
                long h = mix(seed ^ (long) i * 0x9E3779B97F4A7C15L ^ (long) attempt * -3335678366873096957L);
                long h2 = mix(h + 1L);
                // The first hills step along the approach, each past the one
                // before; the rest stand well to either side of it.
                double along;
                double across;
                if (i < ON_WAY) {
                    double d;
                    switch (i) {
                        // Hill 0 lands 33–38 along the approach. Hill 1 lands 21–25 past hill 0,
                        // and hill 2 lands 16–20 past hill 1, so placing them in order is
                        // required.
                        case 0 -> d = from + 5.0 * unit(h);
                        case 1 -> d = hills[0].z(startX, startZ, ux, uz) + 21.0 + 4.0 * unit(h);
                        default -> d = hills[1].z(startX, startZ, ux, uz) + 16.0 + 4.0 * unit(h);
                    }
                    // Capping at `to` can stack later approach hills at the same distance;
                    // crowded() then rejects them by spacing.
                    along = Math.min(to, d);
                    double d1;
                    switch (i) {
                        // Hill 0 sits within ±3 of the lane. Hill 1 sits 10–16 to the `side` side,
                        // and hill 2 sits 7–15 to the opposite side.
                        case 0 -> d1 = 3.0 * (unit(h >>> 11) * 2 - 1.0);
                        case 1 -> d1 = (side == 0 ? 1 : -1) * (10.0 + 6.0 * unit(h >>> 11));
                        default -> d1 = (side == 0 ? -1 : 1) * (7.0 + 8.0 * unit(h >>> 11));
                    }
                    across = d1;
                } else {
                    // The remaining hills spread from 10 before FIRST up to `to`, 26–48 off the
                    // lane. (i + side) % 2 alternates their sides: with side 0, hill 3 goes
                    // negative, hill 4 positive and hill 5 negative.
                    along = from - 10.0 + (to - from + 10.0) * unit(h);
                    across = ((i + side) % 2 == 0 ? 1 : -1) * (26.0 + 22.0 * unit(h >>> 11));
                }
                double size = unit(h >>> 23);
                // size drives both height (7 to 11) and 60% of the width mix, so taller hills tend
                // to be wider.
                double high = HIGH_MIN + 4.0 * size;
                double wide = WIDE_MIN + (WIDE_MAX - WIDE_MIN) * (0.6 * size + 0.4 * unit(h >>> 35));

                // per lobe: direction, offset share, height share, width share
                double[] lobes = new double[LOBE_VALUES * 2];
                for (int k = 0; k < 2; k++) {
                    long l = mix(h2 + (long) k * 0x632BE59BD9B4E019L);
                    lobes[k * LOBE_VALUES] = 2 * Math.PI * unit(l);
                    lobes[k * LOBE_VALUES + 1] = LOBES_IN + (1.0 - LOBES_IN) * unit(l >>> 13);
                    lobes[k * LOBE_VALUES + 2] = 0.4 + 0.35 * unit(l >>> 26);
                    lobes[k * LOBE_VALUES + 3] = 0.5 + 0.3 * unit(l >>> 39);
                }

                // The centre is start + along·(ux, uz) + across·(−uz, ux); the second vector is
                // the approach direction turned a quarter turn in the x–z plane.
                hill = new Hill(startX + ux * along - uz * across, startZ + uz * along + ux * across,
                        high, wide, RISE_DELAY * unit(h2 >>> 7),
                        BREATH_PERIOD * (0.67 + 0.67 * unit(h2 >>> 19)),
                        2 * Math.PI * unit(h2 >>> 31), lobes, 2 * Math.PI * unit(h2 >>> 43));
            }
            hills[i] = hill;
        }
    }

    // Gaps are measured between reaches rather than centre to centre.
    private boolean crowded(Hill hill, int i) {
        for (int j = 0; j < i; j++) {
            double apart = Math.hypot(hill.x() - hills[j].x(), hill.z() - hills[j].z());
            if (i < ON_WAY) {
                if (apart - wakeReach(hill) - wakeReach(hills[j]) < LANE) {
                    return true;
                }
                continue;
            }
            if (apart - reach(hill) - reach(hills[j]) < 10.0) {
                return true;
            }
        }
        return false;
    }

    public int count() {
        return COUNT;
    }

    public double x(int i) {
        return hills[i].x();
    }

    public double z(int i) {
        return hills[i].z();
    }

    public double reach(int i) {
        return reach(hills[i]);
    }

    private static double reach(Hill hill) {
        // Radius where a Gaussian of peak high × 1.15 (the strike peak factor) and width wide
        // drops to CATCH. For high 7 and wide 3.2: ln(8.05 / 1.5) ≈ 1.68, giving a reach of about
        // 4.15.
        return hill.wide() * Math.sqrt(Math.log(hill.high() * 1.15 / CATCH));
    }

    public double wakeReach(int i) {
        return wakeReach(hills[i]);
    }

    private static double wakeReach(Hill hill) {
        return strikeReach(hill);
    }

    public double strikeReach(int i) {
        return strikeReach(hills[i]);
    }

    private static double strikeReach(Hill hill) {
        // The farthest a landed CATCH contour can reach from the resting centre: the full lunge,
        // plus the largest sway offset (0.25 on each axis, so 0.25·√2), plus the bite.
        return LUNGE + Math.sqrt(2.0) * SWAY + bite(hill);
    }

    public double bite(int i) {
        return bite(hills[i]);
    }

    private static double bite(Hill hill) {
        // The extra 1.35 matches the largest noise factor 1 + RAGGED.
        double top = hill.high() * LANDED_MOST * 1.35;
        double w = hill.narrow();
        double most = w * Math.sqrt(Math.log(top / CATCH));
        for (int k = 0; k < 2; k++) {
            int o = k * LOBE_VALUES;
            double high = hill.lobes()[o + 2] * top;
            if (high > CATCH) {
                // Each lobe sits at offset share × narrow × LOBES_IN, its landed offset once
                // lobesOut has fallen to 0.5, plus its own CATCH radius. A lobe whose peak never
                // exceeds CATCH adds nothing.
                most = Math.max(most, hill.lobes()[o + 1] * w * LOBES_IN
                        + hill.lobes()[o + 3] * w * Math.sqrt(Math.log(high / CATCH)));
            }
        }
        return most;
    }

    public double[] aim(int i, double px, double pz) {
        double ax = px - hills[i].x();
        double az = pz - hills[i].z();
        double far = Math.hypot(ax, az);
        // Clamps the point to within LUNGE of the hill's centre: a hill at (0, 0) aiming at (16,
        // 0) gives k = 0.5 and the aim (8, 0).
        double k = far > LUNGE ? LUNGE / far : 1.0;
        return new double[]{hills[i].x() + ax * k, hills[i].z() + az * k};
    }

    public Frame frame(double age, double[] woke, double[] aimX, double[] aimZ) {
        return new Frame(age, woke, aimX, aimZ);
    }

    public WaveHills.Frame frame(double age, long waveStart, long[] wokeAt, double[] aims) {
        double[] woke = new double[COUNT];
        double[] ax = new double[COUNT];
        double[] az = new double[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // A missing or negative wake tick becomes NaN, which Frame treats as asleep. Otherwise
            // the difference is divided by 20: wokeAt 140 with waveStart 100 gives 2.0.
            woke[i] = i < wokeAt.length && wokeAt[i] >= 0 ? (wokeAt[i] - waveStart) / 20.0 : Double.NaN;
            // aims holds x, z pairs per hill. A hill without a full pair aims at its own centre,
            // so it strikes in place.
            ax[i] = 2 * i + 1 < aims.length ? aims[2 * i] : x(i);
            az[i] = 2 * i + 1 < aims.length ? aims[2 * i + 1] : z(i);
        }
        return frame(age, woke, ax, az);
    }

    public final class Frame {

        static final int ASLEEP = 0;
        static final int SHUDDERING = 1;
        static final int STRIKING = 2;
        static final int AWAKE = 3;

        /**
         * Per-hill results for this age, all filled by the constructor. along, across and head are
         * the widths behind, beside and ahead of the crest, and wayX and wayZ give the unit
         * facing.
         */
        private final double[] mx = new double[COUNT];
        private final double[] mz = new double[COUNT];
        private final double[] high = new double[COUNT];
        private final double[] width = new double[COUNT];
        private final double[] along = new double[COUNT];
        private final double[] across = new double[COUNT];
        private final double[] wayX = new double[COUNT];
        private final double[] wayZ = new double[COUNT];
        private final double[] reachNow = new double[COUNT];
        private final double[] cover = new double[COUNT];
        private final double[] rising = new double[COUNT];
        private final double[] head = new double[COUNT];
        private final double[] lobesOut = new double[COUNT];
        private final double[] ring = new double[COUNT];
        private final double[] spot = new double[COUNT];
        private final double[] aimX;
        private final double[] aimZ;
        private final int[] state = new int[COUNT];

        private Frame(double age, double[] woke, double[] aimX, double[] aimZ) {
            this.aimX = aimX;
            this.aimZ = aimZ;
            for (int i = 0; i < COUNT; i++) {
                Hill hill = WaveHills.this.hills[i];
                // r eases from 0 to 1 over RISE seconds after the hill's delay; height grows with
                // it and width from 60% to 100%.
                double r = smooth((age - hill.delay()) / RISE);
                double base = hill.high() * r;
                double w = hill.wide() * (0.6 + 0.4 * r);
                double wa = w;
                double wc = w;
                double wh = w;
                double out = 1.0;
                double x = hill.x() + SWAY * Math.sin(age * 0.9 + hill.phase());
                double z = hill.z() + SWAY * Math.cos(age * 0.7 + hill.tremble());
                double breath = Math.sin(2 * Math.PI * age / hill.period() + hill.phase());
                // Facing stays +x until the strike; with all three widths equal, the shape is
                // round anyway.
                double wx = 1.0;
                double wz = 0.0;

                double since = woke != null && !Double.isNaN(woke[i]) ? age - woke[i] : Double.NaN;
                // the ring fades out over the shudder and strike once the hill wakes
                ring[i] = r * (Double.isNaN(since) || since < 0 ? 1.0 : 1.0 - smooth(since / 1.3));
                double h;
                if (Double.isNaN(since) || since < 0) {
                    state[i] = ASLEEP;
                    h = base * (1.0 + BREATH * breath);
                } else if (since < SHUDDER) {
                    state[i] = SHUDDERING;
                    double u = since / SHUDDER;
                    // The shake eases in over the first quarter of the shudder and out over its
                    // last fifth.
                    double shake = smooth(u * 4.0) * (1.0 - smooth((u - 0.8) / 0.2));
                    // Over the first half of the shudder the height dips, by up to CROUCH at u =
                    // 0.25; it then rears up to REAR above base by u = 1, while the breath fades
                    // out.
                    h = base * (1.0 + BREATH * (1.0 - u) * breath)
                            * (u < 0.5 ? 1.0 - CROUCH * Math.sin(2 * Math.PI * u)
                            : 1.0 + REAR * smooth((u - 0.5) * 2.0))
                            * (1.0 + TREMBLE_HIGH * shake * Math.sin(31 * age + hill.tremble()));
                    x += TREMBLE * shake * (0.6 * Math.sin(37 * age + hill.tremble()) + 0.4 * Math.sin(53 * age + hill.phase()));
                    z += TREMBLE * shake * (0.6 * Math.sin(41 * age + hill.phase()) + 0.4 * Math.sin(57 * age + hill.tremble()));
                } else {
                    // v runs 0 to 1 over STRIKE seconds; e eases the centre from rest onto the
                    // aim. stretch = sin²(πv) peaks mid-strike and is back to 0 at landing.
                    double v = Math.min(1.0, (since - SHUDDER) / STRIKE);
                    double e = smooth(v);
                    double stretch = Math.sin(Math.PI * v) * Math.sin(Math.PI * v);
                    double dx = aimX[i] - hill.x();
                    double dz = aimZ[i] - hill.z();
                    double far = Math.hypot(dx, dz);
                    if (far > 1e-6) {
                        wx = dx / far;
                        wz = dz / far;
                    }
                    x += dx * e;
                    z += dz * e;
                    spot[i] = Math.min(1.0, 3.0 * v);
                    // The width blends toward the hill's narrow width, arriving once v reaches
                    // NARROWED.
                    w += (hill.narrow() * (0.6 + 0.4 * r) - w) * smooth(v / NARROWED);
                    out = 1.0 - 0.5 * e;
                    // The trailing side stretches up to 1.9 times for a full LUNGE, less for
                    // shorter lunges. Across and ahead shrink by up to 12%.
                    wa = w * (1.0 + 0.9 * stretch * Math.min(1.0, far / LUNGE));
                    wc = w * (1.0 - 0.12 * stretch);
                    wh = wc;
                    if (v < 1.0) {
                        state[i] = STRIKING;
                        h = base * 1.15 * (1.0 - 0.15 * stretch);
                    } else {
                        state[i] = AWAKE;
                        // After landing, the height settles from 1.15 to 1.1 of base over one
                        // second and gains a 7% pulse at 0.4 of the breath period.
                        double settle = smooth(since - SHUDDER - STRIKE);
                        h = base * (1.15 + -0.04999999999999999 * settle)
                                * (1.0 + 0.06999999999999999 * settle * Math.sin(2 * Math.PI * age / (hill.period() * 0.4) + hill.phase()));
                    }
                }

                mx[i] = x;
                mz[i] = z;
                this.high[i] = h;
                width[i] = w;
                along[i] = wa;
                across[i] = wc;
                head[i] = wh;
                this.lobesOut[i] = out;
                wayX[i] = wx;
                wayZ[i] = wz;
                rising[i] = r;
                cover[i] = 1.0;
                // Past 2.8 widths the main bump is below exp(−7.84), about 0.0004 of its peak, so
                // lump() treats the square of this half-size as the hill's extent.
                reachNow[i] = 2.8 * Math.max(wa, wc);
            }
        }

        // Share of the hill still shown; scales its height, ring and spot.
        void cover(int i, double share) {
            // Starts at 1.0 each frame; it also gates lump(), wakes() and heaves().
            cover[i] = share;
        }

        public double x(int i) {
            return mx[i];
        }

        public double z(int i) {
            return mz[i];
        }

        public double cover(int i) {
            return cover[i];
        }

        public boolean asleep(int i) {
            return state[i] == ASLEEP;
        }

        public double ring(int i) {
            return ring[i] * cover[i];
        }

        // Where the lunge will land, ramping up over the first third of the strike.
        public double spot(int i) {
            // Stays 0 until the strike, because the array starts zeroed and only the strike branch
            // sets it.
            return spot[i] * cover[i];
        }

        public double aimX(int i) {
            return aimX[i];
        }

        public double aimZ(int i) {
            return aimZ[i];
        }

        public int touching(double px, double pz) {
            // Returns the hill with the tallest lump at the point, or −1 where every lump is 0.
            int best = -1;
            double most = 0;
            for (int i = 0; i < COUNT; i++) {
                double h = lump(i, px, pz);
                if (h > most) {
                    most = h;
                    best = i;
                }
            }
            return best;
        }

        public double wakeReach(int i) {
            return WaveHills.this.wakeReach(i);
        }

        public int wakes(double px, double pz) {
            for (int i = 0; i < COUNT; i++) {
                // Returns the lowest-indexed hill that is asleep, risen past WAKES_RISEN, mostly
                // shown, and within its wake reach of its resting centre, ignoring sway.
                if (state[i] == ASLEEP && rising[i] > WAKES_RISEN && cover[i] > 0.5
                        && Math.hypot(px - hills[i].x(), pz - hills[i].z()) <= WaveHills.wakeReach(hills[i])) {
                    return i;
                }
            }
            return -1;
        }

        double at(int i, double x, double z) {
            return FrontField.low(lump(i, x, z));
        }

        public double at(double x, double z) {
            double best = 0;
            for (int i = 0; i < COUNT; i++) {
                double h = lump(i, x, z);
                if (h > best) {
                    best = h;
                }
            }
            return FrontField.low(best);
        }

        private double lump(int i, double x, double z) {
            double dx = x - mx[i];
            double dz = z - mz[i];
            double reach = reachNow[i];
            // Zero height or cover, or a point outside the square of half-size reachNow, returns 0
            // without evaluating exponentials or noise.
            if (high[i] <= 0 || cover[i] <= 0 || dx > reach || dx < -reach || dz > reach || dz < -reach) {
                return 0.0;
            }
            double h = Math.exp(-stretched(i, dx, dz));
            double[] lobes = hills[i].lobes();
            for (int k = 0; k < 2; k++) {
                int o = k * LOBE_VALUES;
                // Lobe offsets scale with the current width and pull in to half once the strike
                // lands.
                double off = lobes[o + 1] * width[i] * lobesOut[i];
                double lw = lobes[o + 3];
                // Dividing by the squared width share narrows the lobe, so a share of 0.5 gives a
                // lobe half as wide.
                double q = stretched(i, dx - Math.cos(lobes[o]) * off, dz - Math.sin(lobes[o]) * off) / (lw * lw);
                h = Math.max(h, lobes[o + 2] * Math.exp(-q));
            }
            // The third noise coordinate comes from the hill's phase, so neighbouring hills get
            // different roughness.
            double n = PerlinNoise.noise(dx / RAGGED_SIZE + 0.37, dz / RAGGED_SIZE + 0.71, hills[i].phase() * 3.1);
            // Twice the noise, clamped to [−1, 1], shifts the height by up to ±RAGGED.
            return high[i] * cover[i] * h * (1.0 + RAGGED * Math.max(-1, Math.min(1, 2.0 * n)));
        }

        // Squared distance in the hill's facing frame: the side ahead of the
        // crest is scaled by head, the side behind by along, and across by across.
        private double stretched(int i, double dx, double dz) {
            double along = dx * wayX[i] + dz * wayZ[i];
            double c = (-dx * wayZ[i] + dz * wayX[i]) / across[i];
            double a = along / (along > 0 ? head[i] : this.along[i]);
            return a * a + c * c;
        }

        public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
            for (int i = 0; i < COUNT; i++) {
                // nx and nz are the point-to-box gaps per axis, 0 inside. The result is true when
                // some shown hill's reachNow circle overlaps the box.
                double nx = Math.max(minX - mx[i], Math.max(0.0, mx[i] - maxX));
                double nz = Math.max(minZ - mz[i], Math.max(0.0, mz[i] - maxZ));
                if (high[i] > 0 && cover[i] > 0 && nx * nx + nz * nz < reachNow[i] * reachNow[i]) {
                    return true;
                }
            }
            return false;
        }

        public double churn(double x, double z) {
            double best = 0;
            double churn = 1.0;
            for (int i = 0; i < COUNT; i++) {
                double h = lump(i, x, z);
                // Only points where a lump tops 0.5 count. The tallest such hill's state picks the
                // churn, and 1.0 is returned where none qualifies.
                if (h > best && h > 0.5) {
                    best = h;
                    double d;
                    switch (state[i]) {
                        case ASLEEP -> d = CHURN_ASLEEP;
                        case SHUDDERING -> d = CHURN_SHUDDER;
                        case STRIKING -> d = CHURN_STRIKE;
                        default -> d = CHURN_AWAKE;
                    }
                    churn = d;
                }
            }
            return churn;
        }

        public List<GroundField.Heave> heaves(double y) {
            List<GroundField.Heave> out = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                double d;
                switch (state[i]) {
                    case SHUDDERING -> d = 4.0;
                    case STRIKING -> d = 8.0;
                    // Outside the shudder and strike, a hill heaves at its rise rate, high / RISE
                    // per second, only while r is strictly between 0 and 1.
                    default -> d = rising[i] > 0 && rising[i] < 1.0 ? hills[i].high() / RISE : 0.0;
                }
                double speed = d;
                if (speed > 0 && cover[i] > 0.5) {
                    out.add(new GroundField.Heave(new Vec3(mx[i], y, mz[i]), 1.6 * Math.max(along[i], across[i]), speed));
                }
                if (state[i] == STRIKING && cover[i] > 0.5) {
                    // During a strike, a second heave marks the landing spot with the bite radius.
                    out.add(new GroundField.Heave(new Vec3(aimX[i], y, aimZ[i]), bite(hills[i]), 8.0));
                }
            }
            return out;
        }
    }

    // 64-bit finalizer mix
    private static long mix(long h) {
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC55L;
        return h ^ (h >>> 33);
    }

    // lowest 24 bits as a fraction in [0, 1)
    private static double unit(long h) {
        // Dividing by 2^24 keeps the result below 1; callers shift h so that each fraction reads a
        // different bit window.
        return (h & 0xFFFFFFL) / (double) (1 << 24);
    }

    // smoothstep, clamped to [0, 1]
    private static double smooth(double v) {
        // Inputs below 0 give 0 and inputs above 1 give 1, so callers may pass unbounded ratios
        // such as elapsed time over a duration.
        v = Math.max(0.0, Math.min(1.0, v));
        return v * v * (3.0 - 2.0 * v);
    }
}
