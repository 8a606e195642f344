package tremor.core.lair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import tremor.core.math.SeedMix;

/**
 * The body of a lair: chambers threaded by a curved passage into a heart cave, with the sleepers around
 * it, carved in continuous space and voxelized once.
 */
public final class LairShape {
    /**
     * Route indices are never negative, so this zone can't clash with one.
     */
    public static final int HEART = -1;
    static final int BOWL = 4;
    static final int BOWL_MOST = 6;
    public static final int MOUTH_CLEAR = 5;

    public static final class Chamber {
        public final int x, y, z, radius, height;
        public final boolean heart;
        /** The route-index span this chamber covers. */
        public int first = -1, last = -1;
        private final double[] amp = new double[4];
        private final double[] phase = new double[4];
        private final int reach, span;
        private final int[] floor, ceiling;

        Chamber(long seed, int x, int y, int z, int r, int h, boolean heart) {
            this.x = x;
            this.y = y;
            this.z = z;
            radius = r;
            height = h;
            this.heart = heart;
            Random rng = new Random(seed);
            for (int k = 0; k < amp.length; k++) {
                amp[k] = 0.4 + rng.nextDouble();
                phase[k] = rng.nextDouble() * 2 * Math.PI;
            }
            // One cell past the radius, which the rim never exceeds.
            this.reach = r + 1;
            this.span = 2 * reach + 1;
            this.floor = new int[span * span];
            this.ceiling = new int[span * span];
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double d = Math.hypot(dx, dz);
                    double rr = d / rim(Math.atan2(dz, dx));
                    // Both jitters are drawn before the rim test, so every grid cell consumes two
                    // draws whatever the rim's shape.
                    double j1 = rng.nextDouble(), j2 = rng.nextDouble();
                    int idx = (dx + reach) * span + (dz + reach);
                    ceiling[idx] = floor[idx] = y;
                    if (rr >= 1) continue;
                    // The floor rises toward the rim. It is flat within 3.5 of the centre and
                    // reaches at most round(2.2 + 0.45) = 3 near the edge. drop is never negative,
                    // because the jitter alone reaches only -0.45.
                    int drop = d < 3.5 ? 0 : (int) Math.round(2.2 * rr * rr * rr + (j1 - 0.5) * 0.9);
                    floor[idx] = y + drop;
                    // Leaves at least one cell of air under a dome; for h = 6 the centre ceiling
                    // is y + 5 to y + 7.
                    ceiling[idx] = y + Math.max(drop + 1, (int)
                            Math.round(h * Math.sqrt(1 - rr * rr) * (0.85 + 0.3 * j2)));
                }
            }
            // lower floors until no open cell stands more than one above an open neighbour
            boolean changed = true;
            // This ends because floors only fall and never below y; lowering a floor never closes
            // a cell, since its ceiling is unchanged.
            while (changed) {
                changed = false;
                for (int i = 0; i < floor.length; i++) {
                    if (ceiling[i] <= floor[i]) continue;
                    // Border cells of the grid lie past the rim, so they are always closed; the
                    // neighbours i - 1 and i + 1 that wrap into another row are therefore always
                    // skipped.
                    for (int n : new int[] {i - span, i + span, i - 1, i + 1}) {
                        if (n < 0 || n >= floor.length || ceiling[n] <= floor[n]) continue;
                        if (floor[i] > floor[n] + 1) {
                            floor[i] = floor[n] + 1;
                            changed = true;
                        }
                    }
                }
            }
        }

        public double rim(double a) {
            double s = 0, t = 0;
            for (int k = 0; k < amp.length; k++) {
                s += amp[k] * Math.sin((k + 2) * a + phase[k]);
                t += amp[k];
            }
            // s / t lies in [-1, 1], so the rim stays between 0.8 and 1.0 of the radius; radius 10
            // gives 8 to 10.
            return radius * (0.8 + 0.2 * (0.5 + 0.5 * s / t));
        }

        private int index(int ax, int az) {
            int dx = ax - x, dz = az - z;
            // Outside the grid the chamber has zero height at y, so over and has are false there.
            if (Math.abs(dx) > reach || Math.abs(dz) > reach) return -1;
            return (dx + reach) * span + (dz + reach);
        }

        public int floorAt(int ax, int az) {
            int i = index(ax, az);
            return i < 0 ? y : floor[i];
        }

        public int ceilingAt(int ax, int az) {
            int i = index(ax, az);
            return i < 0 ? y : ceiling[i];
        }

        /** Chamber air, not counting passage that may intersect the same cell. */
        public boolean has(int ax, int ay, int az) {
            int i = index(ax, az);
            return i >= 0 && ay >= floor[i] && ay < ceiling[i];
        }

        public boolean over(int ax, int az) {
            int i = index(ax, az);
            return i >= 0 && ceiling[i] > floor[i];
        }

        /** Whether (ax, az) lies within the given share of the rim, measured from the centre. */
        public boolean within(double ax, double az, double share) {
            double dx = ax - x, dz = az - z;
            return Math.hypot(dx, dz) < share * rim(Math.atan2(dz, dx));
        }
    }

    /** A poly-line the dressing carves into the substance, tapering along it. */
    public static final class Strand {
        public final List<double[]> points = new ArrayList<>();
        /** True for veins that run along the ceiling. */
        public final boolean dome;
        /** The strand this one leaves from (an index into the list, or -1 for none), and where. */
        public final int parent, at;
        public final double from, to;

        Strand(boolean dome, int parent, int at, double from, double to) {
            this.dome = dome;
            this.parent = parent;
            this.at = at;
            this.from = from;
            this.to = to;
        }

        void add(double x, double y, double z) {
            points.add(new double[] {x, y, z});
        }
    }

    public final List<Chamber> chambers = new ArrayList<>();
    public final Chamber heart;
    /** The cell two above the heart cave's centre. */
    public final int[] heartAt;
    public final List<int[]> sleepers = new ArrayList<>();
    public final List<int[]> socket = new ArrayList<>();
    public final List<double[]> route = new ArrayList<>();
    /** The route index where the passage first leaves the heart cave. */
    public final int foot;
    /** The route index where the final climb out of the outermost chamber begins. */
    public final int descent;
    private int bottom;
    /** Every carved air cell (including chambers), zoned by route index (heart cells: {@link #HEART}). */
    public final Map<Long, Integer> air = new HashMap<>();
    public final List<Strand> veins = new ArrayList<>();
    /** Floor cells of the cache hollows dug off the passage. */
    public final List<int[]> caches = new ArrayList<>();
    public final int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    public final int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static final int MOUTH = 12;

    public LairShape(long seed, int chamberCount, int sleeperCount, int sentryCount, int cacheCount) {
        Random rng = new Random(SeedMix.of(seed, 6675L));
        // At least two chambers: the heart, and an outer one whose leg climbs to the surface.
        place(rng, seed, Math.max(2, chamberCount));
        heart = chambers.get(chambers.size() - 1);
        heartAt = new int[] {heart.x, heart.y + 2, heart.z};
        // Route index 0 is the heart's centre.
        route.add(new double[] {heart.x, heart.y, heart.z});
        // the route runs from the heart outwards, one leg per chamber, the last one up to the surface
        int foot = 0, descent = 0;
        // Legs run outward from the heart, which is the last chamber, to chamber 0. The first
        // leg's exit is the foot, and because the loop ends at i = 0, descent keeps the surface
        // leg's exit.
        for (int i = chambers.size() - 1; i >= 0; i--) {
            int left = leg(rng, chambers.get(i), i > 0 ? chambers.get(i - 1) : null);
            if (i == chambers.size() - 1) foot = left;
            descent = left;
        }
        this.foot = foot;
        this.descent = descent;
        // Order matters: carving needs the whole route, pockets need foot, descent and the carved
        // air, levelling must see the pockets, and sleepers and veins read the levelled air
        // through floorNear.
        carve(rng, seed);
        pockets(rng, cacheCount);
        level();
        sleepers(rng, sleeperCount, sentryCount);
        socket(rng);
        veins(rng);
        for (long k : air.keySet()) {
            int[] c = cell(k);
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], c[a]);
                max[a] = Math.max(max[a], c[a]);
            }
        }
    }

    private void place(Random rng, long seed, int spokes) {
        double way = rng.nextDouble() * 2 * Math.PI;
        int side = rng.nextBoolean() ? 1 : -1;
        for (int i = 0; i < spokes; i++) {
            boolean last = i == spokes - 1;
            // The heart is larger: radius 18 to 20 and height 12 to 14, against 7 to 10 and 5 to 7
            // for the others.
            int r = last ? 18 + rng.nextInt(3) : 7 + rng.nextInt(4);
            int h = last ? 12 + rng.nextInt(3) : 5 + rng.nextInt(3);
            Chamber prev = i == 0 ? null : chambers.get(i - 1);
            int px = prev == null ? 0 : prev.x, pz = prev == null ? 0 : prev.z;
            // The first chamber sits 38 + r + 0..5 from the origin, where the mouth opens. Each
            // later one sits beyond both radii plus 14 to 23.
            double d = prev == null ? 38 + r + rng.nextInt(6) : prev.radius + r + 14 + rng.nextInt(10);
            // Each chamber lies 3 to 6 cells below the one before, and the heart 4 more.
            int y = prev == null ? -(27 + rng.nextInt(5)) : prev.y - 3 - rng.nextInt(4) - (last ? 4 : 0);
            int x = 0, z = 0;
            double a = way;
            // Tries up to 24 bearings on alternating sides; if none clears, the last one tried is
            // used anyway. For the first chamber every try gives the same spot, and clear always
            // accepts it.
            for (int t = 0; t < 24; t++) {
                if (rng.nextDouble() < 0.7) side = -side;
                a = way + (prev == null ? 0 : side * (0.6 + 0.75 * rng.nextDouble()));
                x = px + (int) Math.round(d * Math.cos(a));
                z = pz + (int) Math.round(d * Math.sin(a));
                if (clear(x, z, r, i)) break;
            }
            // The chosen bearing becomes the base for the next chamber, so the chain keeps
            // turning.
            way = a;
            chambers.add(new Chamber(SeedMix.of(seed, 1697L + i), x, y, z, r, h, last));
        }
    }

    private boolean clear(int x, int z, int r, int count) {
        for (int j = 0; j < count; j++) {
            Chamber c = chambers.get(j);
            // Keeps at least 10 cells between rims.
            if (Math.hypot(x - c.x, z - c.z) < c.radius + r + 10) return false;
        }
        // New chambers also keep r + 12 clear of the segment from the origin to chamber 0. t is
        // the clamped projection onto that segment, and the max guards a chamber 0 at the origin.
        if (count > 0) {
            Chamber c = chambers.get(0);
            double t = (double) (x * c.x + z * c.z) / Math.max(1, c.x * c.x + c.z * c.z);
            t = Math.max(0, Math.min(1, t));
            if (Math.hypot(x - t * c.x, z - t * c.z) < r + 12) return false;
        }
        return true;
    }

    /**
     * Walks the route from one chamber on to the next, or up to the surface when there is none; returns the
     * first route index outside the starting chamber.
     */
    private int leg(Random rng, Chamber from, Chamber to) {
        double[] p = route.get(route.size() - 1);
        double x = p[0], y = p[1], z = p[2];
        double tx = to == null ? 0 : to.x, tz = to == null ? 0 : to.z;
        double phase = rng.nextDouble() * 2 * Math.PI;
        double wave = 13 + 8 * rng.nextDouble();
        double wind = to == null ? 1.15 : 0.55 + 0.45 * rng.nextDouble();
        double goal = to == null ? -4 : to.y + 2;
        int left = -1;
        // Only the first leg through a chamber sets its first index; the heart's first index is 0.
        if (from.first < 0) from.first = route.size() - 1;
        for (int i = 0; i < 400; i++) {
            double dist = Math.hypot(tx - x, tz - z);
            // Between chambers the leg ends inside half the next rim; toward the surface it ends
            // within 1.2 of the origin. After 400 steps it stops regardless.
            boolean arrived = to != null ? to.within(x, z, 0.5) : dist < 1.2;
            if (arrived) break;
            // The sway fades in over the first five steps and out over the last six cells before
            // the target's rim, or before 3 cells from the origin.
            double env = Math.max(0, Math.min(1, Math.min(i / 5.0, (dist - (to == null ? 3 : to.radius)) / 6.0)));
            double a = Math.atan2(tz - z, tx - x) + wind * env * Math.sin(2 * Math.PI * i / wave + phase);
            x += Math.cos(a);
            z += Math.sin(a);
            int cx = (int) Math.round(x), cz = (int) Math.round(z);
            if (from.over(cx, cz)) {
                // Inside a chamber the path follows its floor, moving at most one cell per step.
                y += Math.max(-1, Math.min(1, from.floorAt(cx, cz) - y));
                from.last = route.size();
            } else if (to != null && to.over(cx, cz)) {
                y += Math.max(-1, Math.min(1, to.floorAt(cx, cz) - y));
                if (to.first < 0) to.first = route.size();
            } else {
                // Spreads the height change over the steps that remain. For example, 20 cells out
                // from a radius-10 chamber gives 13.75 steps. The surface leg always climbs 0.3 to
                // 0.85 per step; between chambers the slope is held to half a cell per step.
                double steps = Math.max(1, (dist - (to == null ? 0 : to.radius * 0.9)) / (to == null ? 0.7 : 0.8));
                double dy = (goal - y) / steps;
                dy = to == null ? Math.max(0.3, Math.min(0.85, dy)) : Math.max(-0.5, Math.min(0.5, dy));
                y += dy + (rng.nextDouble() - 0.5) * 0.25;
                if (to == null) y = Math.min(y, -2);
                // left is the index this point is about to take: the first passage point outside
                // from.
                if (left < 0) left = route.size();
            }
            route.add(new double[] {x, y, z});
        }
        if (to != null) {
            // gather into the next chamber's centre
            for (int i = 0; i < 40 && Math.hypot(to.x - x, to.z - z) > 0.9; i++) {
                double a = Math.atan2(to.z - z, to.x - x) + (rng.nextDouble() - 0.5) * 0.4;
                x += Math.cos(a);
                z += Math.sin(a);
                y += Math.max(-1, Math.min(1, to.floorAt((int) Math.round(x), (int) Math.round(z)) - y));
                if (to.first < 0) to.first = route.size();
                route.add(new double[] {x, y, z});
            }
            to.last = route.size() - 1;
        }
        if (to == null) {
            // a short tear climbs from the bottom of the descent up to the surface
            bottom = route.size() - 1;
            double[] before = route.get(Math.max(0, bottom - 3));
            double tear = Math.atan2(z - before[2], x - before[0]);
            // Climbs one cell per step for at most 12 steps and stops at y = 0. The final point
            // lies two cells further on and is never carved.
            for (int i = 0; i < 12 && y < 0; i++) {
                x += Math.cos(tear);
                z += Math.sin(tear);
                y = Math.min(0, y + 1);
                tear += (rng.nextDouble() - 0.5) * 0.7;
                route.add(new double[] {x, y, z});
            }
            route.add(new double[] {x + 2 * Math.cos(tear), 0, z + 2 * Math.sin(tear)});
        }
        // Falls back to the last index when the leg never left its starting chamber.
        return left < 0 ? route.size() - 1 : left;
    }

    /** Chambers carve their extent; the passage is carved as balls along the route, zoned by route index. */
    private void carve(Random rng, long seed) {
        for (Chamber c : chambers) {
            for (int ax = c.x - c.reach; ax <= c.x + c.reach; ax++) {
                for (int az = c.z - c.reach; az <= c.z + c.reach; az++) {
                    // Cells of an outer chamber take the nearest route index within the chamber's
                    // own stretch.
                    int level = c.heart ? HEART : nearest(ax, az, c.first, c.last);
                    for (int y = c.floorAt(ax, az); y < c.ceilingAt(ax, az); y++) {
                        // This uses put, so a later chamber overwrites an earlier one where they
                        // overlap. The passage and bowl use putIfAbsent and never change a
                        // chamber's zone.
                        air.put(key(ax, y, az), level);
                    }
                }
            }
        }
        double p1 = rng.nextDouble() * 2 * Math.PI, p2 = rng.nextDouble() * 2 * Math.PI;
        // The last route point and the midpoint toward it are never carved.
        for (int i = 0; i < route.size() - 1; i++) {
            double[] p = route.get(i);
            if (deep(p[0], p[2])) continue; // chamber interiors are already carved
            // Radius 1.85, or 1.65 from the descent on, with up to ±0.5 of wobble, never under
            // 1.5, plus up to 0.25 per ball.
            double r = Math.max(1.5, (i >= descent ? 1.65 : 1.85)
                    + 0.3 * Math.sin(i * 0.37 + p1) + 0.2 * Math.sin(i * 0.13 + p2));
            // passage before the foot still belongs to the heart
            int level = i < foot ? HEART : i;
            ball(level, p[0], p[1], p[2], r + 0.25 * rng.nextDouble(), i);
            if (i + 2 < route.size()) {
                double[] n = route.get(i + 1);
                ball(level, (p[0] + n[0]) / 2, (p[1] + n[1]) / 2, (p[2] + n[2]) / 2,
                        r + 0.25 * rng.nextDouble(), i);
            }
        }
        bowl(new Random(SeedMix.of(seed, 176L)));
    }

    /**
     * Away from the mouth, cuts each neighbouring step that is two or more cells high down to one, and adds
     * headroom where a one-cell step meets a floor with only two cells of air, until nothing changes.
     */
    private void level() {
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        boolean dug = true;
        while (dug) {
            dug = false;
            // Iterates over a copy because cells are added; the loop ends because cells are only
            // ever added.
            for (long k : new ArrayList<>(air.keySet())) {
                int[] c = cell(k);
                int x = c[0], y = c[1], z = c[2];
                // Only floor cells count: solid beneath and at least two cells of air above.
                if (air(x, y - 1, z) || !air(x, y + 1, z)) continue;
                // Cells within 12 of the origin above y = -6, the mouth and bowl, are left as
                // carved.
                if (y >= -6 && x * x + z * z < 144) continue;
                int run = 2;
                while (air(x, y + run, z)) run++;
                for (int[] d : sides) {
                    int nx = x + d[0], nz = z + d[1], up = 0;
                    while (up < run && !air(nx, y + up, nz)) up++;
                    // The neighbour's floor is two or more cells up but opens within this column's
                    // height. Dig the cell under it with the neighbour's zone, and repeat until
                    // the step is one.
                    if (up >= 2 && up < run) {
                        air.put(key(nx, y + up - 1, nz), air.get(key(nx, y + up, nz)));
                        dug = true;
                    } else if (up == 1 && run == 2 && air(nx, y + 2, nz) && !air(x, y + 3, z)) {
                        air.put(key(x, y + 2, z), air.get(k));
                        dug = true;
                        // This column changed, so its other sides wait for the next pass.
                        break;
                    }
                }
            }
        }
    }

    private boolean deep(double x, double z) {
        for (Chamber c : chambers) if (c.within(x, z, 0.75)) return true;
        return false;
    }

    private int nearest(int ax, int az, int first, int last) {
        int best = first;
        double bestD = Double.MAX_VALUE;
        for (int i = first; i <= last; i++) {
            double[] p = route.get(i);
            double d = (p[0] - ax) * (p[0] - ax) + (p[2] - az) * (p[2] - az);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    private void ball(int level, double x, double y, double z, double r, int point) {
        int own = (int) Math.round(y);
        // The centre sits 1.4 above the rounded route height, so the passage is carved mostly
        // upward from the tread.
        double cy = own + 1.4;
        for (int dx = (int) Math.floor(x - r); dx <= (int) Math.ceil(x + r); dx++) {
            for (int dz = (int) Math.floor(z - r); dz <= (int) Math.ceil(z + r); dz++) {
                // the floor follows the nearest route point around this one
                int floor = own;
                // Pocket balls pass -1 and keep a flat floor at own.
                if (point >= 0) {
                    double least = Double.MAX_VALUE;
                    for (int k = Math.max(0, point - 3); k <= Math.min(route.size() - 1, point + 3); k++) {
                        double[] p = route.get(k);
                        double d = sq(p[0] - dx) + sq(p[2] - dz);
                        if (d < least) {
                            least = d;
                            floor = (int) Math.round(p[1]);
                        }
                    }
                }
                for (int dy = floor; dy <= (int) Math.ceil(cy + r + 1); dy++) {
                    double ex = dx - x;
                    // Cells below own are measured as if they were at own, so a floor that follows
                    // a lower neighbouring point is carved down to it. The 0.8 weight stretches
                    // the ball upward. For example, r = 2 on the centre column carves own through
                    // own + 3.
                    double ey = Math.max(dy, own) + 0.5 - cy, ez = dz - z;
                    // The first carve of a cell keeps its zone.
                    if (ex * ex + 0.8 * ey * ey + ez * ez <= r * r) air.putIfAbsent(key(dx, dy, dz), level);
                }
            }
        }
    }

    /**
     * Carves a wobbly bowl around the origin at the bottom of the descent, opening up to the surface and
     * never sealing a walked tread.
     */
    private void bowl(Random rng) {
        int top = bottom;
        double[] end = route.get(top), before = route.get(Math.max(0, top - 3));
        // The bottom's depth, held to 3..6; a bottom at y = -5 gives 5.
        int depth = Math.max(3, Math.min(BOWL_MOST, (int) Math.round(-end[1])));
        double tear = Math.atan2(end[2] - before[2], end[0] - before[0]);
        double[] amp = new double[3], phase = new double[3];
        for (int k = 0; k < 3; k++) {
            amp[k] = 0.4 + rng.nextDouble();
            phase[k] = rng.nextDouble() * 2 * Math.PI;
        }
        int reach = depth + 6;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double g = rng.nextDouble(), q = Math.hypot(dx, dz)
                        / lip(Math.atan2(dz, dx), depth, tear, amp, phase);
                if (q >= 1) continue;
                int low = -(int) Math.round(depth * Math.pow(1 - q, 0.85) + (g - 0.5) * 0.9);
                for (int i = top; i < route.size() - 1; i++) { // never seal a walked tread
                    double[] p = route.get(i);
                    // Raises the bowl's bottom to the tread of any climb point within about 2.1
                    // cells.
                    if (sq(p[0] - dx) + sq(p[2] - dz) < 4.5) low = Math.max(low, (int) Math.round(p[1]));
                }
                // Columns whose bottom rounds to 0 or higher are left alone; cells take the
                // bottom's index as zone.
                for (int yy = low; yy <= 5 && low < 0; yy++) air.putIfAbsent(key(dx, yy, dz), top);
            }
        }
    }

    /** The rim at an angle: depth-scaled radius times a wobble, stretched along the tear's line. */
    private static double lip(double a, int depth, double tear, double[] amp, double[] phase) {
        double s = 0, t = 0;
        for (int k = 0; k < amp.length; k++) {
            s += amp[k] * Math.sin((k + 2) * a + phase[k]);
            t += amp[k];
        }
        // The wobble spans 0.56 to 1.0 and the stretch 0.75 to 1.25; at depth 6 the largest lip,
        // 9.75, stays within reach 12.
        return (depth + 1.8) * (0.78 + 0.22 * s / t) * (1 + 0.25 * Math.cos(2 * (a - tear)));
    }

    /**
     * Side pockets off the passage between the foot and the descent: a short winding arm ending in a
     * hollow, with a cache on the hollow's floor. Pockets that would crowd the route, a chamber or another
     * cache are skipped.
     */
    private void pockets(Random rng, int count) {
        int n = 0;
        for (int tries = 0; n < count && tries < 60; tries++) {
            // The max keeps nextInt's bound positive when the descent doesn't lie beyond the foot.
            int i = foot + rng.nextInt(Math.max(1, descent - foot));
            double[] p = route.get(i), q = route.get(Math.min(route.size() - 1, i + 1));
            // Only passage steps qualify: both ends must lie outside 1.25 of every rim.
            if (inCave(p[0], p[2], 1.25) || inCave(q[0], q[2], 1.25)) continue;
            double b = Math.atan2(q[2] - p[2], q[0] - p[0]) + (rng.nextBoolean() ? 1 : -1)
                    * (Math.PI / 2 + (rng.nextDouble() - 0.5) * 0.7);
            // the arm is dug like the passage: a turning run of small balls
            int length = 5 + rng.nextInt(4);
            double radius = 2.5 + 0.8 * rng.nextDouble();
            double bend = (rng.nextDouble() - 0.5) * 0.36, x = p[0], y = p[1], z = p[2], a = b;
            double[][] steps = new double[length][];
            for (int k = 0; k < length; k++) {
                x += Math.cos(a);
                z += Math.sin(a);
                y += (rng.nextDouble() - 0.5) * 0.5;
                a += bend + (rng.nextDouble() - 0.5) * 0.3;
                steps[k] = new double[] {x, y, z, 1.5 + 0.25 * rng.nextDouble()};
            }
            // the hollow at the end is a clump of balls
            double ex = x + radius * Math.cos(a), ez = z + radius * Math.sin(a);
            // The arm's draws come first, so a rejected try still advances the random stream, but
            // carves nothing.
            if (!lonely(ex, y, ez, radius + 4, i)) continue;
            for (double[] step : steps) ball(i, step[0], step[1], step[2], step[3], -1);
            b = a;
            int fy = (int) Math.round(y);
            for (int k = 0; k < 4; k++) {
                double ox = (rng.nextDouble() - 0.5) * 1.6, oz = (rng.nextDouble() - 0.5) * 1.6;
                ball(i, ex + ox, fy, ez + oz, radius * (0.75 + 0.25 * rng.nextDouble()), -1);
            }
            // the cache sits past the hollow's centre, away from the arm
            int cx = (int) Math.round(ex + 0.5 * radius * Math.cos(b));
            int cz = (int) Math.round(ez + 0.5 * radius * Math.sin(b));
            int floor = floorNear(cx, fy + 1, cz);
            // The arm and hollow stay carved without a cache.
            if (floor == Integer.MIN_VALUE) continue;
            caches.add(new int[] {cx, floor, cz});
            n++;
        }
    }

    private boolean inCave(double x, double z, double share) {
        for (Chamber c : chambers) if (c.within(x, z, share)) return true;
        return false;
    }

    private boolean lonely(double x, double y, double z, double d, int i) {
        for (int j = 0; j < route.size(); j++) {
            double[] p = route.get(j);
            // Route points more than six indices from the branch point must stay beyond d + 2.
            if (Math.abs(j - i) > 6 && sq(p[0] - x) + sq(p[1] - y) + sq(p[2] - z) < sq(d + 2)) return false;
        }
        for (Chamber c : chambers) {
            if (Math.hypot(c.x - x, c.z - z) < c.radius + d && Math.abs(c.y + c.height / 2.0 - y) < c.height + d) {
                return false;
            }
        }
        // Caches stay at least 2d apart.
        for (int[] c : caches) if (sq(c[0] - x) + sq(c[1] - y) + sq(c[2] - z) < sq(2 * d)) return false;
        return true;
    }

    /**
     * Sleepers ring the heart cave; every other chamber gets sentries set to alternating sides of the route
     * through it. Each entry is {x, floor, z, chamber index}.
     */
    private void sleepers(Random rng, int rim, int sentries) {
        double turn = rng.nextDouble() * 2 * Math.PI;
        int hi = chambers.size() - 1;
        for (int i = 0; i < rim; i++) {
            double a = turn + 2 * Math.PI * i / rim + (rng.nextDouble() - 0.5) * 0.6;
            // At least 4.6 from the centre, which clears the socket's outer ring at about 2.8.
            double d = Math.max(4.6, heart.rim(a) * (0.5 + 0.18 * rng.nextDouble()));
            int x = heart.x + (int) Math.round(d * Math.cos(a)), z = heart.z + (int) Math.round(d * Math.sin(a));
            // floorNear gives Integer.MIN_VALUE when no air lies within three cells.
            sleepers.add(new int[] {x, floorNear(x, heart.floorAt(x, z), z), z, hi});
        }
        for (int ci = 0; ci < hi; ci++) {
            Chamber c = chambers.get(ci);
            for (int i = 0; i < sentries; i++) {
                // Spreads sentries evenly over the chamber's route span, each within a quarter
                // slot of its slot's middle.
                int j = c.first + (int) Math.round((c.last - c.first) * (i + 0.5 + (rng.nextDouble() - 0.5) * 0.5)
                        / sentries);
                // Keeps j and both of its neighbours inside the route.
                j = Math.max(1, Math.min(route.size() - 2, j));
                double[] p = route.get(j);
                double[] a = route.get(j - 1), b = route.get(j + 1);
                double tx = b[0] - a[0], tz = b[2] - a[2];
                // Guards the division when the neighbours coincide.
                double t = Math.max(0.001, Math.hypot(tx, tz));
                int x = c.x, z = c.z;
                // step off the route sideways, moving in until the cell is inside the chamber with headroom
                for (double off = 2.5 + 2.0 * rng.nextDouble(); off > 0; off -= 0.5) {
                    double o = i % 2 == 0 ? off : -off;
                    x = (int) Math.round(p[0] - tz / t * o);
                    z = (int) Math.round(p[2] + tx / t * o);
                    if (c.within(x, z, 0.72) && c.ceilingAt(x, z) - c.floorAt(x, z) >= 2) break;
                }
                sleepers.add(new int[] {x, floorNear(x, c.floorAt(x, z), z), z, ci});
            }
        }
    }

    /**
     * The seat at the heart's centre: a two-cell column, a ragged ring around it and up to four raised
     * shoulders.
     */
    private void socket(Random rng) {
        int x = heart.x, y = heart.y, z = heart.z;
        socket.add(new int[] {x, y, z});
        socket.add(new int[] {x, y + 1, z});
        int shoulders = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                boolean low = ring == 1 && rng.nextDouble() < 0.85
                        || ring == 2 && rng.nextDouble() < 0.22;
                if (low) socket.add(new int[] {x + dx, y, z + dz});
                if (low && ring == 1 && shoulders < 4 && rng.nextDouble() < 0.4) {
                    socket.add(new int[] {x + dx, y + 1, z + dz});
                    shoulders++;
                }
            }
        }
    }

    /**
     * Lays out the veins: a trunk along the passage, branches from it to the sleepers and the outer
     * chambers' walls, and in the heart cave floor strands out to its sleepers and a few open bearings,
     * each followed by a strand up its dome.
     */
    private void veins(Random rng) {
        Strand trunk = new Strand(false, -1, 0, 4.2, 1.6);
        double p1 = rng.nextDouble() * 2 * Math.PI, p2 = rng.nextDouble() * 2 * Math.PI;
        // The trunk follows route indices 2 to nine past the descent, so trunk point k matches
        // route index k + 2; trunkAt records this for branches.
        int end = Math.min(route.size() - 2, descent + 9);
        int[] trunkAt = new int[route.size()];
        for (int i = 2; i <= end; i++) {
            double[] p = route.get(i), a = route.get(i - 1), b = route.get(i + 1);
            double tx = b[0] - a[0], tz = b[2] - a[2], t = Math.max(0.001, Math.hypot(tx, tz));
            double room = inCave(p[0], p[2], 0.8) ? 1.6 : 0.6;
            double w = room * (0.65 * Math.sin(i * 0.21 + p1) + 0.35 * Math.sin(i * 0.53 + p2))
                    * Math.min(1, (i - 2) / 3.0); // grow out of a single point
            trunkAt[i] = trunk.points.size();
            trunk.add(p[0] - tz / t * w, p[1], p[2] + tx / t * w);
        }
        // smooth the trunk's sideways swing inside chambers
        for (int pass = 0; pass < 3; pass++) {
            // Each pass averages from a snapshot so that moved points don't feed their neighbours
            // within the same pass; the first two and last two points stay fixed.
            double[][] was = new double[trunk.points.size()][];
            for (int i = 0; i < was.length; i++) was[i] = trunk.points.get(i).clone();
            for (int i = 2; i < was.length - 2; i++) {
                if (!inCave(was[i][0], was[i][2], 0.9)) continue;
                double[] q = trunk.points.get(i);
                q[0] = (was[i - 2][0] + was[i - 1][0] + was[i][0] + was[i + 1][0] + was[i + 2][0]) / 5;
                q[2] = (was[i - 2][2] + was[i - 1][2] + was[i][2] + was[i + 1][2] + was[i + 2][2]) / 5;
            }
        }
        // pull trunk points that have no floor nearby back toward the route
        for (int i = 0; i < trunk.points.size(); i++) {
            // Route index i + 2 matches trunk point i. Each try halves the offset, so after five
            // tries it is 1/32 of the original.
            double[] q = trunk.points.get(i), p = route.get(i + 2);
            for (int k = 0; k < 5 && floorNear(
                    (int) Math.floor(q[0] + 0.5), (int) Math.round(q[1]), (int) Math.floor(q[2] + 0.5)) == Integer.MIN_VALUE; k++) {
                q[0] = (q[0] + p[0]) / 2;
                q[2] = (q[2] + p[2]) / 2;
            }
        }
        veins.add(trunk);
        int hi = chambers.size() - 1;
        List<int[]> ends = new ArrayList<>(sleepers);
        // bearings from the heart already taken by its sleepers and the passage
        List<Double> bearings = new ArrayList<>();
        for (int[] s : sleepers) {
            if (s[3] == hi) bearings.add(Math.atan2(s[2] - heart.z, s[0] - heart.x));
        }
        double[] out = route.get(Math.min(route.size() - 1, 4));
        bearings.add(Math.atan2(out[2] - heart.z, out[0] - heart.x));
        // three more heart ends, each set into the widest gap between bearings
        for (int k = 0; k < 3; k++) {
            bearings.sort(null);
            int widest = 0;
            double gap = 0;
            for (int i = 0; i < bearings.size(); i++) {
                // The last gap wraps past 2 pi to the first bearing.
                double g = (i + 1 < bearings.size() ? bearings.get(i + 1)
                        : bearings.get(0) + 2 * Math.PI) - bearings.get(i);
                if (g > gap) {
                    gap = g;
                    widest = i;
                }
            }
            double a = bearings.get(widest) + gap * (0.4 + 0.2 * rng.nextDouble());
            // Brings the bearing back into atan2's range. One subtraction is enough, since a stays
            // below the first bearing plus 2 pi.
            a = a > Math.PI ? a - 2 * Math.PI : a;
            bearings.add(a);
            double d = heart.rim(a) * (0.5 + 0.25 * rng.nextDouble());
            // Heart ends are marked -1, and their y field is unused.
            ends.add(new int[] {heart.x + (int) Math.round(d * Math.cos(a)), 0,
                    heart.z + (int) Math.round(d * Math.sin(a)), -1});
        }
        // two ends near the wall of every other chamber, marked -2 - chamber index
        for (int ci = 0; ci < hi; ci++) {
            Chamber c = chambers.get(ci);
            for (int k = 0; k < 2; k++) {
                double a = rng.nextDouble() * 2 * Math.PI;
                double d = c.rim(a) * (0.7 + 0.2 * rng.nextDouble());
                // The marker -2 - ci is decoded at the chamber lookup below; for example, chamber
                // 3 is stored as -5.
                ends.add(new int[] {c.x + (int) Math.round(d * Math.cos(a)), 0,
                        c.z + (int) Math.round(d * Math.sin(a)), -2 - ci});
            }
        }
        for (int[] s : ends) {
            if (s[3] == hi || s[3] == -1) {
                double heading = Math.atan2(s[2] - heart.z, s[0] - heart.x);
                // the floor strand starts beside the heart's centre
                Strand floor = new Strand(false, -1, 0, s[3] < 0 ? 2.4 : 3.4, s[3] < 0 ? 1.4 : 1.8);
                // Starts 1.7 out, past the socket's inner ring at about 1.4.
                double x = heart.x + 1.7 * Math.cos(heading), z = heart.z + 1.7 * Math.sin(heading);
                floor.add(x, heart.y, z);
                double[] at = wander(rng, floor, heart, x, z, s[0], s[2], 0.5);
                x = at[0];
                z = at[1];
                // walk on out until the heart cave's wall
                double a = heading + (rng.nextDouble() - 0.5) * 0.7;
                for (int i = 0; i < 60; i++) {
                    double nx = x + 0.5 * Math.cos(a), nz = z + 0.5 * Math.sin(a);
                    int cx = (int) Math.round(nx), cz = (int) Math.round(nz);
                    if (heart.ceilingAt(cx, cz) <= heart.floorAt(cx, cz)) break;
                    x = nx;
                    z = nz;
                    a += (rng.nextDouble() - 0.5) * 0.3;
                    floor.add(x, heart.floorAt(cx, cz), z);
                }
                veins.add(floor);
                // Hangs off the floor strand just added, at its last point.
                Strand dome = new Strand(true, veins.size() - 1, floor.points.size() - 1,
                        1.6, 1.0);
                // turn back and run along the ceiling
                double b = a + Math.PI + (rng.nextBoolean() ? 0.5 : -0.5);
                dome.add(x, heart.ceilingAt((int) Math.round(x), (int) Math.round(z)), z);
                int up = 6 + rng.nextInt(9);
                for (int i = 0; i < up; i++) {
                    double nx = x + 0.5 * Math.cos(b), nz = z + 0.5 * Math.sin(b);
                    int cx = (int) Math.round(nx), cz = (int) Math.round(nz);
                    if (heart.ceilingAt(cx, cz) <= heart.floorAt(cx, cz)) break;
                    x = nx;
                    z = nz;
                    b += (rng.nextDouble() - 0.5) * 0.35;
                    dome.add(x, heart.ceilingAt(cx, cz), z);
                }
                // Dome strands that barely left their start are dropped.
                if (dome.points.size() > 2) veins.add(dome);
                continue;
            }
            Chamber c = chambers.get(s[3] <= -2 ? -2 - s[3] : s[3]);
            // rooted at the nearest trunk point within that chamber's stretch of the route
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int i = Math.max(2, c.first); i <= Math.min(end, c.last); i++) {
                double[] t = trunk.points.get(trunkAt[i]);
                double d = sq(t[0] - s[0]) + sq(t[2] - s[2]);
                if (d < bestD) {
                    bestD = d;
                    best = trunkAt[i];
                }
            }
            // When no trunk point lies in the chamber's stretch, the end gets no branch.
            if (best < 0) continue;
            double[] t = trunk.points.get(best);
            // Parent 0 is the trunk, always the first vein.
            Strand branch = new Strand(false, 0, best, s[3] < 0 ? 1.7 : 2.2, s[3] < 0 ? 1.0 : 1.3);
            branch.add(t[0], t[1], t[2]);
            wander(rng, branch, c, t[0], t[2], s[0], s[2], 0.4);
            veins.add(branch);
        }
    }

    /**
     * Walks the strand toward a goal in half-cell steps on the chamber's floor, with a drifting lean that
     * fades near the goal; returns where it stopped.
     *
     * @param sway how far the lean may swing off the straight line
     */
    private static double[] wander(Random rng, Strand strand, Chamber c, double x, double z, double gx,
            double gz, double sway) {
        // the lean carries over between steps so the line curves rather than jitters
        double lean = 0;
        // At most 120 half-cell steps, stopping within 0.6 of the goal.
        for (int guard = 0; guard < 120 && Math.hypot(gx - x, gz - z) > 0.6; guard++) {
            lean = Math.max(-sway, Math.min(sway, lean + (rng.nextDouble() - 0.5) * 0.5));
            // the course straightens out near the goal
            double a = Math.atan2(gz - z, gx - x)
                    + lean * Math.min(1, Math.hypot(gx - x, gz - z) / 2);
            x += 0.5 * Math.cos(a);
            z += 0.5 * Math.sin(a);
            // Outside the chamber's grid, floorAt gives the chamber's y.
            strand.add(x, c.floorAt((int) Math.round(x), (int) Math.round(z)), z);
        }
        return new double[] {x, z};
    }

    public static long key(int x, int y, int z) {
        // Packs each coordinate into 20 bits, x highest and z lowest, so each axis holds -524288
        // to 524287; values outside that range wrap onto other cells.
        return ((long) (x & 0xfffff) << 40) | ((long) (y & 0xfffff) << 20) | (z & 0xfffff);
    }

    public static int[] cell(long key) {
        // Shifting a field's top bit up to bit 63 and then arithmetically right by 44 sign-extends
        // each 20-bit field, which undoes key for in-range coordinates.
        return new int[] {(int) (key << 4 >> 44), (int) (key << 24 >> 44), (int) (key << 44 >> 44)};
    }

    public boolean air(int x, int y, int z) {
        return air.containsKey(key(x, y, z));
    }

    public boolean heartAir(int x, int y, int z) {
        Integer zone = air.get(key(x, y, z));
        return zone != null && zone == HEART;
    }

    /** A solid cell touching heart air on any face. */
    public boolean heartGround(int x, int y, int z) {
        return !air(x, y, z)
                && (heartAir(x + 1, y, z) || heartAir(x - 1, y, z) || heartAir(x, y + 1, z)
                        || heartAir(x, y - 1, z) || heartAir(x, y, z + 1) || heartAir(x, y, z - 1));
    }

    /**
     * The lowest air cell of the first air found near y, searching y, then alternately below and above;
     * {@link Integer#MIN_VALUE} when there is none.
     */
    public int floorNear(int x, int y, int z) {
        for (int d = 0; d <= 6; d++) {
            // Tries y, y - 1, y + 1, y - 2, y + 2, y - 3, then y + 3.
            int at = y + (d % 2 == 0 ? d / 2 : -((d + 1) / 2));
            if (!air(x, at, z)) continue;
            while (air(x, at - 1, z)) at--;
            return at;
        }
        return Integer.MIN_VALUE;
    }

    /** The first solid cell above {@link #floorNear}. */
    public int roofNear(int x, int y, int z) {
        int floor = floorNear(x, y, z);
        if (floor == Integer.MIN_VALUE) return floor;
        int at = floor;
        while (air(x, at, z)) at++;
        return at;
    }

    /** The nearest route point's index and the distance to it. */
    public double[] nearestRoute(double x, double y, double z) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < route.size(); i++) {
            double[] p = route.get(i);
            double d = sq(p[0] - x) + sq(p[1] - y) + sq(p[2] - z);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return new double[] {best, Math.sqrt(bestD)};
    }

    /**
     * The zone at a position: a route index, {@link #HEART}, or {@link Integer#MIN_VALUE} when off the carve
     * and beyond reach of the route. Foot-sampled.
     */
    public int level(double x, double y, double z, double reach) {
        // The 0.1 lifts a position a hair below a cell boundary into that cell.
        int cx = (int) Math.floor(x), cy = (int) Math.floor(y + 0.1), cz = (int) Math.floor(z);
        for (int up = 0; up <= 1; up++) { // feet either in the cell or half a block above a floor at it
            Integer level = air.get(key(cx, cy + up, cz));
            if (level != null) return level;
        }
        // Route points use cell coordinates, with a cell's centre at its integer value.
        double[] near = nearestRoute(x - 0.5, y, z - 0.5);
        return near[1] <= reach ? (int) near[0] : Integer.MIN_VALUE;
    }

    /**
     * The level to chase: the heart stays the heart, a position off the carve takes its nearest route point,
     * and nothing counts as lower than the foot.
     */
    public int chased(double x, double y, double z, double onWay) {
        int at = level(x, y, z, onWay);
        if (at == HEART) return HEART;
        // Off the carve and beyond reach, the nearest route point is taken however far it is.
        return Math.max(foot, at != Integer.MIN_VALUE ? at : (int) nearestRoute(x - 0.5, y, z - 0.5)[0]);
    }

    /** Whether the mouth and the heart reach each other on foot, and every cache is reachable from the mouth. */
    public boolean passable() {
        // The last point is the uncarved one past the climb, so the mouth is the point before it,
        // at y = 0.
        double[] top = route.get(route.size() - 2);
        int[] mouth = {(int) Math.round(top[0]), 0, (int) Math.round(top[2])};
        int[] by = {heart.x + 3, heart.floorAt(heart.x + 3, heart.z), heart.z};
        // Checked both ways, since walking allows three down but only one up.
        if (!walks(mouth, by, 2) || !walks(by, mouth, 2)) return false;
        for (int[] cache : caches) if (!walks(mouth, cache, 1)) return false;
        return true;
    }

    /** Flood walk over carved air, stepping at most one up and three down. */
    boolean walks(int[] from, int[] to, int slack) {
        ArrayDeque<int[]> open = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        // The start cell is queued whether or not it is air.
        open.add(from);
        seen.add(key(from[0], from[1], from[2]));
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!open.isEmpty()) {
            int[] c = open.poll();
            // Reached when within slack on every axis.
            if (Math.abs(c[0] - to[0]) <= slack
                    && Math.abs(c[2] - to[2]) <= slack && Math.abs(c[1] - to[1]) <= slack) return true;
            for (int[] s : sides) for (int dy = 1; dy >= -3; dy--) {
                int x = c[0] + s[0], y = c[1] + dy, z = c[2] + s[1];
                boolean stands = air(x, y, z) && air(x, y + 1, z) && !air(x, y - 1, z);
                // a drop needs head room over the target column, a step up needs it over the current one
                boolean room = dy <= 0 ? air(x, c[1] + 1, z) : air(c[0], c[1] + 2, c[2]);
                if (stands && room && seen.add(key(x, y, z))) open.add(new int[] {x, y, z});
            }
        }
        return false;
    }

    private static double sq(double v) {
        return v * v;
    }
}
