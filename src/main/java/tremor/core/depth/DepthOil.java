package tremor.core.depth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The head's way through the tunnels. It walks the open cells and
 * digs through rock where it has to.
 *
 * <p>Rock takes time, the soil opens fast.
 */
public final class DepthOil {

    private final Map<Long, Integer> cells;
    private final List<Long> trail = new ArrayList<>();
    private final Set<Long> opened = new HashSet<>();
    private long next = NONE;
    private double into;
    private double dwell;
    private int inRock;
    private int nextRock;

    /**
     * Cells a second through soil, and the time to dig the first and
     * the second rock cell in a row.
     */
    public static final double SPEED = 2.8, ROCK_1 = 0.5, ROCK_2 = 2.0;
    /** How fast it draws back when struck, unless told otherwise. */
    public static final double RETREAT = 2;

    public static final int BODY = 20;
    /** How close the head has to come to catch someone. */
    public static final double CATCH = 1.2;

    /**
     * The way must hold at least one point; its first is where the trail starts.
     */
    public DepthOil(DepthTunnels tunnels) {
        cells = tunnels.cells();
        int[] start = tunnels.way().get(0);
        trail.add(DepthTunnels.key(start[0], start[1], start[2]));
    }

    private boolean passable(long c) {
        int kind = cells.getOrDefault(c, -1);
        // Cells missing from the map read as -1, neither open nor rock, so they block.
        return kind == 0 || kind == 2 || kind == 3 || kind == 8 || opened.contains(c);
    }

    private boolean rock(long c) {
        int kind = cells.getOrDefault(c, -1);
        return (kind == 1 || kind == 7) && !opened.contains(c);
    }

    /**
     * Whether it is being hit. Lit and moving throws it back, lit and
     * still holds it, and once the light goes it wavers a moment before
     * it walks again.
     */
    public static final class Recoil {
        public static final double WAVER = 0.5;
        private final double waver;
        private double wavering;
        private boolean lit;

        public Recoil() {
            this(WAVER);
        }

        public Recoil(double waver) {
            this.waver = waver;
        }

        /** -1 throws back, 0 holds, 1 it may walk. */
        public int step(double dt, boolean lit, boolean moving) {
            if (lit) {
                this.lit = true;
                // Every lit step restarts the waver, so it runs from when the light last went.
                wavering = waver;
                return moving ? -1 : 0;
            }
            if (this.lit) {
                this.lit = false;
            }
            if (wavering > 0) {
                wavering = Math.max(0, wavering - dt);
                return 0;
            }
            return 1;
        }

        public boolean lit() {
            return lit;
        }
    }

    private final Recoil recoil = new Recoil();
    private double retreat = RETREAT;

    /** How fast it draws back when struck, in cells a second. */
    public void retreat(double b) {
        retreat = b;
    }

    /** Whether the body is in its struck state, for what shows it. */
    public boolean lit() {
        return recoil.lit();
    }

    /** One step toward the target at {@link #SPEED}. */
    public void step(double dt, long target, boolean lit, boolean moving) {
        step(dt, target, lit, moving, SPEED);
    }

    /** One step toward the target, with the speed given by the caller. */
    public void step(double dt, long target, boolean lit, boolean moving, double speed) {
        int held = recoil.step(dt, lit, moving);
        if (held < 0) {
            drawBack(dt);
            return;
        }
        if (held == 0) return;
        // Spends dt across as many cells as it covers, planning anew for each one.
        for (double left = dt; left > 1e-9; ) {
            if (next == NONE) {
                plan(target);
                if (next == NONE) return;
            }
            if (dwell > 0) {
                // Rock takes time to go.
                double d = Math.min(dwell, left);
                dwell -= d;
                left -= d;
                continue;
            }
            double need = (1 - into) / speed;
            if (left >= need) {
                left -= need;
                // HERE it is actually open.
                if (rock(next)) opened.add(next);
                trail.add(next);
                inRock = nextRock;
                next = NONE;
                into = 0;
            } else {
                into += left * speed;
                left = 0;
            }
        }
    }

    /** It comes back out the way it went, along its own trail. */
    private void drawBack(double dt) {
        double left = retreat * dt;
        // A dig in progress, or a move not yet begun, is dropped; a move partway in is backed out
        // of first.
        if (dwell > 0 || (next != NONE && into <= 0)) {
            dwell = 0;
            next = NONE;
            into = 0;
        }
        for (; left > 1e-9; ) {
            if (into <= 0) {
                // The start cell is never given up.
                if (trail.size() <= 1) return;
                next = trail.remove(trail.size() - 1);
                // The popped cell is backed out of from fully in, toward the cell before it.
                into = 1;
                inRock = 0;
            }
            double d = Math.min(into, left);
            into -= d;
            left -= d;
            if (into <= 0) next = NONE;
        }
    }

    private void plan(long target) {
        List<Long> path = route(target);
        if (path.isEmpty()) return;
        long first = path.get(0);
        next = cell(first);
        nextRock = run(first);
        into = 0;
        // Matches what route charges: 0.5 s for the first rock in a run, 2 s for the second.
        dwell = rock(next) ? (inRock == 0 ? ROCK_1 : ROCK_2) : 0;
    }

    /** No cell. */
    public static final long NONE = Long.MIN_VALUE;

    /**
     * Dijkstra over {@code (cell, rock-run)}. It never digs more than
     * two rock cells in a row.
     */
    private List<Long> route(long target) {
        long start = head();
        List<Long> out = new ArrayList<>();
        // Empty means stay put: no target, or already there.
        if (target == NONE || target == start) return out;

        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> came = new HashMap<>();
        PriorityQueue<Node> q = new PriorityQueue<>((a, b) -> Double.compare(a.t, b.t));
        // Seeded with the rock run it is already in.
        long seed = state(start, inRock);
        best.put(seed, 0.0);
        q.add(new Node(0, seed));
        long end = NONE;
        while (!q.isEmpty()) {
            Node n = q.poll();
            long st = n.s;
            // Stale queue entries are skipped rather than removed.
            if (n.t > best.getOrDefault(st, Double.MAX_VALUE)) continue;
            long c = cell(st);
            int run = run(st);
            if (c == target) {
                end = st;
                break;
            }
            // Gives up past 120 seconds of travel, which leaves the route empty.
            if (n.t > 120) break;
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                long nb = DepthTunnels.key(DepthTunnels.a(c) + d[0],
                    DepthTunnels.b(c) + d[1], DepthTunnels.k(c) + d[2]);
                double cost;
                int nr;
                if (passable(nb)) {
                    cost = 1 / SPEED;
                    nr = 0;
                } else if (rock(nb) && run < 2) {
                    // A rock cell costs its digging time on top.
                    cost = 1 / SPEED + (run == 0 ? ROCK_1 : ROCK_2);
                    nr = run + 1;
                } else continue;
                long ns = state(nb, nr);
                double nt = n.t + cost;
                if (nt < best.getOrDefault(ns, Double.MAX_VALUE)) {
                    best.put(ns, nt);
                    came.put(ns, st);
                    q.add(new Node(nt, ns));
                }
            }
        }
        if (end == NONE) return out;
        // Walk back to the seed, which has no entry in {@code came}.
        for (long s = end; s != seed; s = came.get(s)) out.add(0, s);
        return out;
    }

    /**
     * The cells ahead, in order, from wherever it is now to the target,
     * or empty if it cannot get there.
     */
    public List<Long> ahead(long target) {
        List<Long> out = new ArrayList<>();
        for (long s : route(target)) out.add(cell(s));
        return out;
    }

    /**
     * How far the target is along the route, in cells, less how far it
     * already is into the cell it is moving into.
     */
    public double behind(long target) {
        if (target == head()) return 0;
        List<Long> p = route(target);
        if (p.isEmpty()) return Double.MAX_VALUE;
        // Progress counts only while already moving, not digging, into the first cell of the path.
        double done = next != NONE && cell(p.get(0)) == next && dwell <= 0 ? into : 0;
        return (p.size() - done);
    }

    /**
     * run is 0 to 2 and fits the low two bits; a cell key must fit in 62 bits for cell() to give
     * it back.
     */
    private static long state(long cell, int run) { return (cell << 2) | run; }

    private static long cell(long state) {
        return state >>> 2;
    }

    private static int run(long state) {
        return (int) (state & 3);
    }

    /** The cell the head is in. */
    public long head() {
        return trail.get(trail.size() - 1);
    }

    /** How far along its trail it is, in cells. */
    public double trailLength() {
        return trail.size() - 1 + (next == NONE ? 0 : dwell > 0 ? 0 : into);
    }

    /**
     * The tail end, most recent last, for drawing the body, which forms
     * behind the head as it digs in.
     */
    public List<Long> body() {
        // At most BODY cells, copied so later moves do not change it.
        return List.copyOf(trail.subList(Math.max(0, trail.size() - BODY), trail.size()));
    }

    /** Whether the head is amid rock right now. */
    public boolean inRock() {
        // Counts the next cell once it is halfway in; only kind 1 counts, whether opened or not.
        return cells.getOrDefault(head(), -1) == 1 && (next == NONE || into < 0.5)
            || next != NONE && into >= 0.5
                && cells.getOrDefault(next, -1) == 1;
    }

    /** The cell that is currently being dug, or NONE. */
    public long blackening() {
        return dwell > 0 && next != NONE ? next : NONE;
    }

    /**
     * Where the head actually is, between the cell it stands in and the
     * one it is moving into.
     */
    public double[] headPosition() {
        long h = head();
        double[] p = { DepthTunnels.a(h) + 0.5, DepthTunnels.b(h) + 0.5, DepthTunnels.k(h) + 0.5 };
        if (next != NONE) {
            // While digging, the head shows a quarter of the way into the rock.
            double f = dwell > 0 ? 0.25 : into;
            p[0] += (DepthTunnels.a(next) - DepthTunnels.a(h)) * f;
            p[1] += (DepthTunnels.b(next) - DepthTunnels.b(h)) * f;
            p[2] += (DepthTunnels.k(next) - DepthTunnels.k(h)) * f;
        }
        return p;
    }

    /** Whether the head has closed on somebody, from where it really is. */
    public boolean catches(double a, double b, double k) {
        double[] p = headPosition();
        double da = a - p[0], db = b - p[1], dk = k - p[2];
        // Compared squared, against 1.44, to skip the root.
        return da * da + db * db + dk * dk < CATCH * CATCH;
    }

    /**
     * The finished floor, as the earliest moment each open cell could
     * have been reached from the start.
     */
    public static Map<Long, Double> times(DepthTunnels t) {
        var m = t.cells();
        Map<Long, Double> best = new HashMap<>();
        PriorityQueue<Node> q = new PriorityQueue<>((a, b) -> Double.compare(a.t, b.t));
        int[] s0 = t.way().get(0);
        // Starts with no rock run and nothing opened, whatever the live head has done.
        long start = state(DepthTunnels.key(s0[0], s0[1], s0[2]), 0);
        best.put(start, 0.0);
        q.add(new Node(0, start));
        Map<Long, Double> out = new HashMap<>();
        // Unlike route there is no time cap; it runs until every reachable state is settled.
        while (!q.isEmpty()) {
            Node n = q.poll();
            long st = n.s;
            if (n.t > best.getOrDefault(st, Double.MAX_VALUE)) continue;
            long c = cell(st);
            int run = run(st);
            int here = m.getOrDefault(c, -1);
            if (DepthTunnels.open(here) && here != 7)
                out.merge(c, n.t, Math::min);
            for (int[] d : DepthTunnels.NEIGHBOURS) {
                long nb = DepthTunnels.key(DepthTunnels.a(c) + d[0],
                    DepthTunnels.b(c) + d[1], DepthTunnels.k(c) + d[2]);
                int them = m.getOrDefault(nb, -1);
                double cost;
                int nr;
                if (them == 0 || them == 2 || them == 3 || them == 8) {
                    cost = 1 / SPEED;
                    nr = 0;
                } else if ((them == 1 || them == 7) && run < 2) {
                    cost = 1 / SPEED + (run == 0 ? ROCK_1 : ROCK_2);
                    nr = run + 1;
                } else continue;
                long ns = state(nb, nr);
                if (n.t + cost < best.getOrDefault(ns, Double.MAX_VALUE)) {
                    best.put(ns, n.t + cost);
                    q.add(new Node(n.t + cost, ns));
                }
            }
        }
        return out;
    }

    private record Node(double t, long s) {
    }

    public interface Ink {
        boolean covers(double x, double y, double z, int kind, double margin);

        double x();

        double y();

        double z();

        double reach();
    }
}
