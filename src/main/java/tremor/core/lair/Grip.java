package tremor.core.lair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import tremor.core.math.SeedMix;

public final class Grip {
    private Grip() {
    }

    /**
     * Knuckle looks. Both look() methods return them through the part kinds of equal value (ROOT
     * is WHOLE, FOOT is MARKED, TIP is BURST), so the two sets must keep the same numbers.
     */
    public static final int WHOLE = 0, MARKED = 1, LIT = 2, BURST = 3; // how a knuckle looks

    public static final int ROOT = 0, FOOT = 1, KNUCKLE = 2, TIP = 3;

    // The fingers reach out from the body at the four corners or the four quarter compass points.
    static final int[][] CORNERS = {{1, 1}, {1, -1}, {-1, -1}, {-1, 1}, {1, 0}, {0, -1}, {-1, 0}, {0, 1}};

    private static final int PACKED = 7;

    public static final int TOLD = 9;

    /**
     * A settled finger: which way it curls out from the body, its knuckle positions top first,
     * and the cells it plants on the floor.
     */
    public record Finger(int corner, List<int[]> points, List<int[]> roots) {
        public List<int[]> cells() {
            List<int[]> all = new java.util.ArrayList<>(points);
            all.addAll(roots);
            return all;
        }

        public int[] out() {
            return CORNERS[corner];
        }

        public int kind(int i) {
            // Points run tip first, so index 0 is the tip and the last index is the foot on the
            // floor. finger() always gives three or four points.
            return i == 0 ? TIP : i == points.size() - 1 ? FOOT : KNUCKLE;
        }

        /**
         * The centreline point at t ∈ [0, 1] along the finger — root (0) to tip (1) — over a heart
         * box at {@code heart[0..2]}, as a cubic Bezier.
         */
        public double[] at(double t, int[] heart) {
            int sx = CORNERS[corner][0], sz = CORNERS[corner][1];
            // A four-point finger is the tall kind and rises higher.
            double over = points.size() > 3 ? 1.0 : 0.0;
            double u = 1 - t;
            // The rise up and the reach out, eased around the curve.
            double[] y = {-2.0, -0.9, 0.55 + 0.55 * over, 1.0 + 0.3 * over};
            double[] r = {0.95, 0.95, 0.95, 0.30};
            // Cubic Bernstein weights. At t = 0 the root sits 2 below the heart and 0.95 out; at t
            // = 1 the tip is 1.0 up (1.3 when tall) and 0.30 out. The reach is not normalised, so
            // a diagonal finger reaches √2 times as far.
            double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
            double out = a * r[0] + b * r[1] + c * r[2] + d * r[3];
            return new double[]{
                    heart[0] + 0.5 + sx * out,
                    heart[1] + a * y[0] + b * y[1] + c * y[2] + d * y[3],
                    heart[2] + 0.5 + sz * out
            };
        }

        /**
         * The t each knuckle marks on the line; point 0, the tip, sits nearest 1.
         */
        public double pointT(int i) {
            // Each knuckle sits mid-segment. With three points the tip is at 2.5/3 ≈ 0.83 and the
            // foot at 0.5/3 ≈ 0.17.
            return (points.size() - i - 0.5) / points.size();
        }

        /**
         * A point on the finger's outer surface at t: the centreline pushed outward by half the
         * thickness plus {@code lift}.
         */
        public double[] side(double t, int[] heart, double lift) {
            double[] p = at(t, heart);
            int sx = CORNERS[corner][0], sz = CORNERS[corner][1];
            // The offset tilts upward toward the tip.
            double up = 0.85 * t * t;
            // Scales the (outward, up) offset to length r. At t = 1, up is 0.85 and len ≈ 1.31;
            // dividing by across below keeps diagonals unit length too.
            double len = Math.sqrt(1 + up * up);
            double r = thickness(t) / 2 + lift;
            double across = Math.hypot(sx, sz); // 1 orthogonal, 1.414 diagonal
            return new double[]{p[0] + sx / across * r / len, p[1] + up * r / len, p[2] + sz / across * r / len};
        }
    }

    /**
     * The finger's thickness at t: 0.6 at the root, tapering to 0.27 at the tip.
     */
    public static double thickness(double t) {
        // At t = 0.5 this gives 0.435.
        return 0.60 - 0.33 * t;
    }

    /**
     * The light level for a knuckle look.
     */
    public static int light(int look) {
        // Whole and burst give no light.
        return look == MARKED ? 2 : look == LIT ? 6 : 0;
    }

    /**
     * Up to nine cracks, seven bits each. A gone crack packs as 0, or 1 if its crumbled bit is
     * set; otherwise 2 + 6·run + cracked, where run counts the shown points (capped at four) as
     * a triangular number plus the bursts.
     */
    public static long pack(Crack[] cracks, int crumbled) {
        // Nine seven-bit fields fill 63 bits, so the sign bit stays clear. The largest code, 2 +
        // 14·6 + 5 = 91, fits in seven bits. Cracks past the ninth are left out.
        long bits = 0;
        for (int f = 0; f < Math.min(TOLD, cracks.length); f++) {
            Crack crack = cracks[f];
            // A closed crack packs as if nothing were shown, so only its strike progress survives.
            int shown = crack.open ? Math.min(4, crack.shown) : 0;
            // Example: three shown, one burst and progress 2 give run 6 + 1 = 7 and code 2 + 42 +
            // 2 = 46.
            int run = shown * (shown + 1) / 2 + Math.min(shown, crack.burst);
            long code = crack.gone
                    ? (crumbled >> f) & 1
                    : 2 + run * 6 + crack.cracked;
            bits |= code << (PACKED * f);
        }
        return bits;
    }

    private static int code(long bits, int f) {
        // Fingers from the tenth on read as code 2: present, nothing shown, no progress.
        return f < TOLD ? (int) ((bits >>> (PACKED * f)) & 0x7F) : 2;
    }

    public static boolean gone(long bits, int f) {
        return code(bits, f) < 2;
    }

    // gone, with its crumbled bit set
    public static boolean crumbled(long bits, int f) {
        return code(bits, f) == 1;
    }

    // the strike progress toward the next burst
    public static int cracked(long bits, int f) {
        int code = code(bits, f);
        // Progress stays within 0 to 5 because strike() resets it at six, so the remainder
        // recovers it.
        return code < 2 ? 0 : (code - 2) % 6;
    }

    /**
     * How knuckle i on finger f looks, read from the packed bits alone.
     */
    public static int look(long bits, int f, int i) {
        int code = code(bits, f);
        if (code < 2)
            return TIP; // a gone finger looks burst throughout
        int run = (code - 2) / 6; // n shown points pack as n(n+1)/2 plus the bursts
        int shown = 0;
        // Finds the largest n with n(n+1)/2 ≤ run. Bursts never exceed the shown count, so run
        // stays below (n+1)(n+2)/2 and the answer is unique. Code 46 gives run 7, shown 3, burst
        // 1.
        while ((shown + 1) * (shown + 2) / 2 <= run)
            shown++; // invert the triangular number
        int burst = run - shown * (shown + 1) / 2;
        return i >= shown ? ROOT : i < burst ? TIP : i == burst ? LIT : FOOT;
    }

    /**
     * The socket blocks kept: the first two always, the rest unless a finger point stands beside
     * them on the same level.
     */
    public static Set<Long> socket(LairShape shape, long seed) {
        List<int[]> points = new ArrayList<>();
        // Only the seeded fingers count here, since more is zero.
        for (Finger finger : fingers(shape, seed))
            points.addAll(finger.points());
        Set<Long> blocks = new HashSet<>();
        for (int i = 0; i < shape.socket.size(); i++) {
            int[] s = shape.socket.get(i);
            // A finger point on the same level within one block in x and z, diagonals included,
            // drops the block.
            if (i < 2 || points.stream().noneMatch(p -> p[1] == s[1]
                    && Math.abs(p[0] - s[0]) <= 1 && Math.abs(p[2] - s[2]) <= 1))
                blocks.add(LairShape.key(s[0], s[1], s[2]));
        }
        return blocks;
    }

    public static List<Finger> fingers(LairShape shape, long seed) {
        return fingers(shape, seed, 0);
    }

    /**
     * This heart's fingers, settled by the seed, plus up to {@code more} grown on free spots.
     */
    public static List<Finger> fingers(LairShape shape, long seed, int more) {
        // The same seed always gives the same fingers, so every caller recomputes one shared
        // layout.
        Random random = new Random(SeedMix.of(seed, 0x6219L));
        int hx = shape.heartAt[0], hz = shape.heartAt[2], floor = shape.heart.y;
        // Half the time one of the four corners is held back.
        int skip = random.nextDouble() < 0.5 ? random.nextInt(4) : -1;
        List<Finger> fingers = new java.util.ArrayList<>();
        for (int c = 0; c < 4; c++) {
            // Drawn before the skip, so a held-back corner still uses up its draws and the corners
            // after it keep theirs.
            boolean over = random.nextDouble() < 0.4;
            int roots = 1 + random.nextInt(3);
            if (c == skip)
                continue; // held back
            fingers.add(finger(shape, random, c, over, roots));
        }
        // Extras are drawn only after every seeded finger, so any value of more yields the same
        // seeded fingers first.
        List<Integer> spots = new java.util.ArrayList<>(List.of(4, 5, 6, 7));
        Collections.shuffle(spots, random);
        if (skip >= 0)
            spots.add(0, skip); // the held-back corner is tried first
        for (int c : spots) {
            if (more <= 0)
                break;
            // Drawn before the free test, so each spot uses its draws whether or not a finger
            // grows there.
            boolean over = random.nextDouble() < 0.4;
            int roots = 1 + random.nextInt(3);
            int x = hx + CORNERS[c][0], z = hz + CORNERS[c][1];
            // A finger grows only where it stands full length on solid floor in open air.
            boolean free = !shape.air(x, floor - 1, z);
            for (int y = floor; y <= floor + (over ? 3 : 2); y++)
                free &= shape.air(x, y, z);
            if (free) {
                fingers.add(finger(shape, random, c, over, roots));
                more--;
            }
        }
        return fingers;
    }

    private static Finger finger(LairShape shape, Random random, int c, boolean over, int roots) {
        int hx = shape.heartAt[0], hz = shape.heartAt[2], floor = shape.heart.y;
        int sx = CORNERS[c][0], sz = CORNERS[c][1];
        int x = hx + sx, z = hz + sz;
        List<int[]> points = new java.util.ArrayList<>();
        // Tip first, from two or three above the floor down to the floor itself.
        for (int y = floor + (over ? 3 : 2); y >= floor; y--)
            points.add(new int[]{x, y, z});
        List<int[]> spread = new java.util.ArrayList<>();
        for (int i = 0; i < roots; i++) { // the roots step outward along the floor
            // An orthogonal finger always steps along its own axis. A diagonal one picks x or z
            // afresh at each step.
            boolean alongX = sz == 0 || (sx != 0 && random.nextBoolean());
            int nx = x + (alongX ? sx : 0), nz = z + (alongX ? 0 : sz);
            if (!shape.air(nx, floor, nz) || shape.air(nx, floor - 1, nz))
                break; // the floor runs out, or it drops away: the root stops there
            spread.add(new int[]{nx, floor, nz});
            x = nx;
            z = nz;
        }
        return new Finger(c, points, spread);
    }

    public static final class Crack {
        public final int points;
        private boolean open, gone, opening;
        private int burst, shown, cracked; // points burst; points shown; strike progress

        public Crack(int points) {
            this.points = points;
        }

        public boolean open() {
            return open;
        }

        public boolean gone() {
            return gone;
        }

        public int burst() {
            return burst;
        }

        public int shown() {
            return shown;
        }

        public int cracked() {
            return cracked;
        }

        /**
         * Open, not gone, with a shown point not yet burst.
         */
        public boolean ready() {
            return open && !gone && burst < shown;
        }

        /**
         * Opens the crack from nothing, unless it is gone.
         */
        public void split() {
            if (gone)
                return;
            open = true;
            opening = true;
            burst = 0;
            shown = 0;
            cracked = 0;
        }

        /**
         * Shows one more point while opening. True when a point was added.
         */
        public boolean run() {
            // A call that cannot show a point also ends the opening. After that, run() stays false
            // until split() or a burst reopens it.
            if (!open || gone || !opening || shown >= points) {
                opening = false;
                return false;
            }
            shown++;
            opening = shown < points;
            return true;
        }

        /**
         * Adds 6/strokes of progress; six bursts the next point. True when the last point bursts.
         */
        public boolean strike(int strokes) {
            if (!ready())
                return false;
            // Integer share: strokes 1, 2 and 3 burst a point in 1, 2 and 3 strikes, while 4 to 6
            // give one each, so six strikes. Zero throws ArithmeticException; above six the share
            // is 0.
            cracked += 6 / strokes;
            if (cracked < 6)
                return false;
            cracked = 0;
            burst++;
            gone = burst >= points;
            // A burst that leaves points reopens the opening, so run() can show the next point.
            opening = !gone;
            return gone;
        }

        /**
         * Takes two off the strike progress; true if there was any.
         */
        public boolean ease() {
            if (cracked <= 0)
                return false;
            cracked = Math.max(0, cracked - 2);
            return true;
        }

        /**
         * Marks the crack gone, every point shown and burst.
         */
        public void lost() {
            open = true;
            opening = false;
            gone = true;
            burst = points;
            shown = points;
            cracked = 0;
        }

        /**
         * Brings a gone crack back with one point left to burst.
         */
        public boolean revive() {
            if (!gone)
                return false;
            gone = false;
            open = true;
            opening = false;
            shown = points;
            // All points shown and all but the last burst, so ready() holds at once.
            burst = points - 1;
            cracked = 0;
            return true;
        }

        /**
         * Steps an open crack back one stage: hides a shown point, else un-bursts one, else
         * closes it. False if closed or gone.
         */
        public boolean mend() {
            if (!open || gone)
                return false;
            opening = false;
            // Example: shown 3 with burst 1 becomes shown 2; next burst 0 with shown 1, that point
            // lit; then closed.
            if (shown > burst + 1)
                shown--;
            else if (burst > 0) {
                burst--;
                shown = burst + 1;
                cracked = 0;
            } else {
                open = false;
                shown = 0;
                cracked = 0;
            }
            return true;
        }

        /**
         * How point i looks: 0 whole, 1 marked, 2 lit, 3 burst.
         */
        public int look(int i) {
            // Mirrors the packed look() for up to four shown points.
            if (gone)
                return TIP;
            if (!open || i >= shown)
                return ROOT;
            return i < burst ? TIP : i == burst ? LIT : FOOT;
        }
    }
}
