package tremor.core.depth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import tremor.core.math.SeedMix;

/** A winding, water-filled way down with forks, loops, air pockets, a barrel-room near its start and a cave with a stair at its end. Cells: 0 water, 1 rock, 2 pocket air, 3 pocket light, 4 cave air, 5 cave water, 6 cave light, 7 niche, 8 room air, 9 barrel. */
public final class DepthTunnels {
    public static final int NOTCH = 1;
    public static final int WATER = 0;
    public static final int ROCK = 1;
    /** The barrel-room's span along the way, end exclusive. */
    public static final int ROOM_START = 4;
    public static final int ROOM_END = 11;
    public static final int POCKET_AIR = 2;
    public static final int POCKET_LIGHT = 3;
    public static final int CAVE_AIR = 4;
    public static final int CAVE_WATER = 5;
    public static final int CAVE_LIGHT = 6;
    public static final int NICHE = 7;
    public static final int ROOM_AIR = 8;
    public static final int BARREL = 9;

    public static final int LENGTH = 170, SHAFT = 4, SHELL = 2;
    /** Radius around the way's end within which the cave's lowest layers hold water. */
    public static final double POOL = 3.4;
    public static final int UP = 3, DOWN = -10;
    /** How many steps the stair rises before it turns level. */
    public static final int CLIMB = 6;
    private static final int TURN = 4;
    private static final int[] K = {0, 0, 1}, BACK = {0, 0, -1}, UP_DIR = {0, 1, 0};
    /** Every direction a drift may run in. */
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /** Directions a side loop may branch off in. */
    private static final int[][] LOOP_SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, -1, 0}};

    private final List<int[]> way;
    private final List<List<int[]>> deadEnds;
    private final int[] pockets, forks;
    /** Way-index ranges {first, last} of the loops the way itself makes. */
    private final List<int[]> loops;
    /** A branch off the way: where it leaves, its cells, and whether it is a side loop rather than a dead end. */
    public record Crossing(int at, List<int[]> side, boolean loop) {}
    private final List<Crossing> crossings;
    /** The same crossings in a seeded shuffled order, from which the barred ones are taken. */
    private final List<Crossing> barOrder;
    private final Map<Long, Integer> cells;
    /** The cells of the barrel-room. */
    private final Set<Long> room;
    /** Cell of the barrel in the barrel-room. */
    private final int[] barrel;
    private final List<double[]> pocketAir;
    private final double[] caveAir;
    private final List<int[]> climb;

    /**
     * OFF is half the 20-bit field range, so negative coordinates are stored as non-negative field
     * values.
     */
    private static final int OFF = 1 << 19, MASK = (1 << 20) - 1;

    private DepthTunnels(List<int[]> way, List<List<int[]>> deadEnds, int[] pockets, int[] forks, List<int[]> loops, List<Crossing> crossings, List<Crossing> barOrder, Map<Long, Integer> cells, Set<Long> room, int[] barrel, List<double[]> pocketAir, double[] caveAir, List<int[]> climb) {
        this.climb = climb;
        this.room = room;
        this.barrel = barrel;
        this.way = way;
        this.deadEnds = deadEnds;
        this.pockets = pockets;
        this.forks = forks;
        this.loops = loops;
        this.crossings = crossings;
        this.barOrder = barOrder;
        this.cells = cells;
        this.pocketAir = pocketAir;
        this.caveAir = caveAir;
    }

    public static DepthTunnels of(long seed) {
        // Retries continue from this one stream, so the same seed always gives the same layout.
        var r = new Random(SeedMix.of(seed, 132193813L));
        DepthTunnels t;
        do {
            t = attempt(r);
        } while (t == null); // failed layouts are re-rolled from the same random stream
        return t;
    }

    /** The main way, cell by cell, ending in a short rise into the cave. */
    public List<int[]> way() {
        return Collections.unmodifiableList(way);
    }

    public int shaft() {
        return LENGTH;
    }

    /** The dead ends, each a line of cells leading off a fork. */
    public List<List<int[]>> deadEnds() {
        return Collections.unmodifiableList(deadEnds);
    }

    /** The way-indices the pockets sit around. */
    public int[] pockets() {
        return pockets.clone();
    }

    /** The way-indices the forks branch from. */
    public int[] forks() {
        return forks.clone();
    }

    /** The loops as {first, last} way-indices. */
    public List<int[]> loops() {
        return Collections.unmodifiableList(loops);
    }

    public List<Crossing> crossings() {
        return Collections.unmodifiableList(crossings);
    }

    /** The first {@code n} crossings of the shuffled order, sorted along the way. */
    public List<Crossing> barred(int n) {
        // A negative n makes subList throw; an n beyond the size returns all crossings.
        var out = new ArrayList<>(barOrder.subList(0, Math.min(n, barOrder.size())));
        out.sort((x, y) -> Integer.compare(x.at(), y.at()));
        return out;
    }

    /** Cell to kind. */
    public Map<Long, Integer> cells() {
        return Collections.unmodifiableMap(cells);
    }

    public int kind(int a, int b, int k) {
        // Unset cells report -1, which open treats as closed.
        return cells.getOrDefault(key(a, b, k), -1);
    }

    public double[] pocketAir(int i) {
        return pocketAir.get(i).clone();
    }

    /** The springs of a pocket: one on the floor of its way cell, and one or two on the solid walls beside it - seeded, so the same springs every time. */
    public List<double[]> springs(int i, long seed) {
        // Seeded from the seed and the pocket index, so each pocket's springs repeat on every
        // call.
        var r = new Random(SeedMix.of(seed, 11582238L + i));
        var c = way.get(pockets[i]);
        var out = new ArrayList<double[]>();
        // one on the floor
        out.add(new double[] {c[0] + 0.2 + 0.6 * r.nextDouble(), c[1] + 0.05, c[2] + 0.2 + 0.6 * r.nextDouble()});
        // and one or two on the solid side walls, picked by the seed
        var walls = new ArrayList<int[]>();
        for (var d : NEIGHBOURS)
            if (d[1] == 0 && !open(kind(c[0] + d[0], c[1], c[2] + d[2])))
                walls.add(d);
        Collections.shuffle(walls, r);
        for (var d : walls.subList(0, Math.min(walls.size(), 1 + r.nextInt(2)))) {
            // Springs on walls facing a positive direction sit at 0.94 of the cell, and those
            // facing a negative one at 0.06, just inside the wall face.
            double along = 0.2 + 0.6 * r.nextDouble(), up = c[1] + 0.15 + 0.4 * r.nextDouble(), off = d[0] + d[2] > 0 ? 0.94 : 0.06;
            out.add(d[0] != 0 ? new double[] {c[0] + off, up, c[2] + along} : new double[] {c[0] + along, up, c[2] + off});
        }
        return out;
    }

    /** The solid cells around a pocket's air, each with a shade: low below the air, scaled from 0.25 to 1 at the lower air layer, above 1 at the upper one. */
    public Map<Long, Double> pocketWalls(int i) {
        var c = way.get(pockets[i]);
        var walls = new HashMap<Long, Double>();
        int[][] six = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int da = -1; da <= 1; da++) for (int db = 2; db <= 3; db++) for (int dk = -1; dk <= 1; dk++) {
            int a = c[0] + da, b = c[1] + db, k = c[2] + dk;
            int kind = kind(a, b, k);
            if (kind != POCKET_AIR && kind != POCKET_LIGHT) continue;
            for (var d : six) {
                int wa = a + d[0], wb = b + d[1], wk = k + d[2];
                if (open(kind(wa, wb, wk))) continue;
                double u = DepthLook.unit(wa, wb, wk, 7_311);
                // By height: up to one above the way cell, level with the lower air layer, and
                // anything higher.
                double surface = wb <= c[1] + 1 ? 0.25 * u
                        : wb == c[1] + 2 ? -u
                        : 1.0 + 0.3 * u;
                walls.put(key(wa, wb, wk), surface); // the middle layer is marked negative and scaled once all are known
            }
        }
        // Middle-layer shades are divided by their largest magnitude, giving 0.25..1. With no
        // middle-layer walls, the divisor is 1.
        double most = walls.values().stream().filter(s -> s < 0).mapToDouble(s -> -s).max().orElse(1);
        walls.replaceAll((w, s) -> s < 0 ? 0.25 + 0.75 * -s / most : s);
        return walls;
    }

    public double[] caveAir() {
        return caveAir.clone();
    }

    public boolean inCaveAir(double a, double b, double k) {
        // Flooring puts negative fractions into the cell below.
        return kind((int) Math.floor(a), (int) Math.floor(b), (int) Math.floor(k)) == CAVE_AIR
                || kind((int) Math.floor(a), (int) Math.floor(b), (int) Math.floor(k)) == CAVE_LIGHT;
    }

    public static long key(int a, int b, int k) {
        // Packs each coordinate into its own 20-bit field after adding OFF, so a, b and k must
        // each lie in -524288..524287; a value outside that range spills into the next field.
        // Example: key(0, 0, 0) stores 524288 in all three fields.
        return (((long) (a + OFF)) << 40) | (((long) (b + OFF)) << 20) | (k + OFF);
    }

    public static int a(long key) {
        // The a field is the topmost, so a shift alone recovers it without a mask.
        return (int) (key >>> 40) - OFF;
    }

    public static int b(long key) {
        return (int) ((key >>> 20) & MASK) - OFF;
    }

    public static int k(long key) {
        return (int) (key & MASK) - OFF;
    }

    public static boolean open(int kind) {
        // Rock, barrel and unset (-1) cells are closed; every other kind, niches included, is
        // open.
        return kind >= 0 && kind != ROCK && kind != BARREL;
    }

    /** {a, b, k} of the barrel cell. */
    public int[] barrel() {
        return barrel.clone();
    }

    /** True inside the barrel-room. */
    public boolean inRoom(int a, int b, int k) {
        return room.contains(key(a, b, k));
    }

    /** A fork: where it branches, whether the way turns aside there, and the side. */
    private record Fork(int at, boolean turn, int[] side) {}

    /** A loop of the way: where it starts, how long the legs run, how wide the gap is, and the side. */
    private record Loop(int start, int legs, int gap, int[] side) {
        int cells() {
            return 2 * legs + 2 * gap + 1;
        }
    }

    private static DepthTunnels attempt(Random r) {
        var way = new ArrayList<int[]>();
        for (int k = 0; k < TURN; k++) way.add(new int[] {0, 0, k});
        // pockets every 30-40 cells, with one more if the last is far from the end
        var pocketList = new ArrayList<Integer>();
        // Pockets start at 29-33, are spaced 30-40 apart, and none lies past LENGTH - 14. Example:
        // 30, 62, 95, 128; then 174 - 128 = 46 > 40, so a pocket at 158 is added.
        for (int p = 29 + r.nextInt(5); p <= LENGTH - 14; p += 30 + r.nextInt(11)) pocketList.add(p);
        // The first pocket is at most 33, never past LENGTH - 14, so the list is never empty here.
        int lastPocket = pocketList.get(pocketList.size() - 1);
        // LENGTH + 4 is the way's full size after the closing rise. The extra pocket is capped at
        // LENGTH - 3 so the cells on either side of it exist.
        if (LENGTH + 4 - lastPocket > 40) pocketList.add(Math.min(LENGTH - 3, lastPocket + 30));
        // two or three forks, each a few cells before one of the later pockets
        var later = new ArrayList<>(pocketList.subList(1, pocketList.size()));
        Collections.shuffle(later, r);
        int forkCount = Math.min(later.size(), 2 + r.nextInt(2));
        var forkList = new ArrayList<Fork>();
        for (int n = 0; n < forkCount; n++) {
            boolean turn = r.nextBoolean();
            // A fork sits 5-6 cells before its pocket, or 7-8 when the way turns there, so the
            // four-cell sidestep ends before the pocket's level stretch. Example: pocket 62 with a
            // turn gives a fork at 54 or 55.
            forkList.add(new Fork(later.get(n) - (turn ? 7 : 5) - r.nextInt(2), turn, SIDES[r.nextInt(4)]));
        }
        forkList.sort((x, y) -> Integer.compare(x.at, y.at));
        // the stretches the way runs straight through, so drifts and loops stay off it
        var straight = new boolean[LENGTH + 1];
        mark(straight, 0, TURN + 10);
        for (int p : pocketList) mark(straight, p - 2, p + 2);
        // Covers the fork, its four-cell sidestep and the run after it, up to at + 9.
        for (var f : forkList) mark(straight, f.at - 2, f.at + 9);
        // two or three loops of the way itself, kept apart from each other
        var loopList = new ArrayList<Loop>();
        int loopCount = 2 + r.nextInt(2);
        for (int tries = 0; loopList.size() < loopCount && tries < 200; tries++) {
            int gap = r.nextBoolean() ? 1 : 2, legs = gap == 1 ? 3 + r.nextInt(2) : 6 + r.nextInt(2);
            var loop = new Loop(12 + r.nextInt(LENGTH), legs, gap, SIDES[r.nextInt(4)]);
            // A loop adds 3 * legs + 2 * gap + 3 cells to the way; from..to spans those plus
            // margins. Example: legs 3 and gap 1 add 14 cells, and the span runs from start - 5 to
            // start + 16.
            int from = loop.start - 5, to = loop.start + loop.cells() + legs + 4;
            if (to <= LENGTH - 6 && !busy(straight, from, to)
                    && loopList.stream().allMatch(o -> to + 4 < o.start - 5 || from > o.start + o.cells() + o.legs + 8)) {
                loopList.add(loop);
                mark(straight, from, to);
            }
        }
        if (loopList.size() < 2) return null;
        loopList.sort((x, y) -> Integer.compare(x.start, y.start));
        // side loops, only in sections between pockets that hold no fork
        var sideLoops = new ArrayList<int[]>(); // {start, length, side index}
        // Forks count against the wanted branches, so forks plus side loops aim at 3-5 in all.
        // Fewer than three in all re-rolls the layout.
        int wantLoops = 3 + r.nextInt(3) - forkList.size();
        var sections = new ArrayList<Integer>();
        for (int n = 0; n < pocketList.size(); n++) {
            int from = pocketList.get(n), to = n + 1 < pocketList.size() ? pocketList.get(n + 1) : LENGTH;
            boolean forked = forkList.stream().anyMatch(f -> f.at > from && f.at < to);
            if (!forked) sections.add(n);
        }
        Collections.shuffle(sections, r);
        for (int n : sections) {
            if (sideLoops.size() >= wantLoops) break;
            int from = pocketList.get(n), to = n + 1 < pocketList.size() ? pocketList.get(n + 1) : LENGTH - 6;
            for (int tries = 0; tries < 20; tries++) {
                // A side loop starts at least five cells past its pocket and must end more than
                // four cells before the next one.
                int length = 4 + r.nextInt(2), at = from + 5 + r.nextInt(Math.max(1, to - from - 16));
                if (at + length + 4 >= to || busy(straight, at - 3, at + length + 3)) continue;
                sideLoops.add(new int[] {at, length, r.nextInt(LOOP_SIDES.length)});
                // This span must stay straight along k for the side loop's parallel leg to line
                // up.
                mark(straight, at - 3, at + length + 3);
                break;
            }
        }
        if (forkList.size() + sideLoops.size() < 3) return null; // too few branches
        var loopRanges = new ArrayList<int[]>();
        int[] run = K, lastDrift = null;
        int runLeft = 0;
        while (way.size() < LENGTH) {
            int i = way.size();
            Loop loop = null;
            // Loops trigger only on their exact index. The straight marks keep loop starts clear
            // of the indices a fork or another loop jumps over.
            for (var l : loopList) if (l.start == i) loop = l;
            Fork fork = null;
            for (var f : forkList) if (f.at + 1 == i && f.turn) fork = f; // a turning fork bends the way right after it
            if (loop != null) {
                int[] side = loop.side;
                // keep the loop within the height limits: flip it, or else go sideways
                if (side[1] != 0 && !within(last(way)[1] + side[1] * 2 * (loop.gap + 1)))
                    if (!within(last(way)[1] + (-side[1]) * 2 * (loop.gap + 1)))
                        side = new int[] {1, 0, 0};
                    else side = new int[] {0, -side[1], 0};
                // The recorded range begins four cells before the loop's start.
                int from = way.size() - TURN;
                steps(way, K, loop.legs); // forward
                // Going gap + 1 across leaves gap rock cells between the forward and back legs.
                steps(way, side, loop.gap + 1); // across
                // The back leg ends beside the forward leg's first cell. The second crossing
                // continues to the same side, so the final leg runs parallel at twice the
                // distance.
                steps(way, BACK, loop.legs - 1); // back
                steps(way, side, loop.gap + 1); // across again
                steps(way, K, loop.legs + 2); // and on past it
                loopRanges.add(new int[] {from, way.size() - 1});
                lastDrift = side;
                run = K;
                runLeft = 0;
            } else if (fork != null) {
                var side = fork.side;
                // A vertical sidestep that would leave the height limits becomes +a if it was up,
                // or -a if it was down.
                if (side[1] != 0 && !within(last(way)[1] + side[1] * TURN)) side = new int[] {side[1], 0, 0};
                steps(way, side, TURN); // the way steps aside
                lastDrift = side;
                run = K;
                runLeft = 0;
            } else if (i == ROOM_END) {
                // While the way runs straight from k = 0, index and k agree, so this drops the way
                // one cell below the room's last row.
                steps(way, new int[] {0, -1, 0}, 1); // one step down past the barrel-room
            } else if (straight[Math.min(i, LENGTH)]) {
                steps(way, K, 1);
                run = K;
                runLeft = 0;
            } else {
                // alternate straight runs with short drifts to a side
                if (runLeft == 0) {
                    if (run != K) {
                        run = K;
                        runLeft = 2 + r.nextInt(4);
                    } else if (r.nextDouble() < 0.6) {
                        // never drift straight back the way the last drift went
                        int[] side = SIDES[r.nextInt(4)];
                        // Only a and b are compared, since drift sides never move along k.
                        if (lastDrift != null && side[0] == -lastDrift[0] && side[1] == -lastDrift[1]) side = lastDrift;
                        runLeft = 1 + r.nextInt(3);
                        var at = last(way);
                        // Drifts stay within the height limits and within 24 cells of a = 0.
                        // Otherwise the drift heads back toward a = 0.
                        if ((side[1] != 0 && !within(at[1] + side[1] * runLeft)) || Math.abs(at[0] + side[0] * runLeft) > 24) {
                            side = new int[] {at[0] > 0 ? -1 : 1, 0, 0};
                        }
                        run = side;
                        lastDrift = side;
                    } else runLeft = 2 + r.nextInt(4);
                }
                steps(way, run, 1);
                runLeft--;
            }
        }
        // trim to length, then rise into the cave
        while (way.size() > LENGTH) way.remove(way.size() - 1);
        steps(way, UP_DIR, TURN);
        // the way is water
        var cells = new HashMap<Long, Integer>();
        for (var c : way) cells.put(key(c[0], c[1], c[2]), WATER);
        // the barrel-room: a widening around the way with headroom, and a rock shelf on one side holding the barrel
        var room = new HashSet<Long>();
        int shelfSide = r.nextBoolean() ? 1 : -1;
        int barrelK = 6 + r.nextInt(3);
        int[] barrelAt = {2 * shelfSide, 1, barrelK};
        for (int k = ROOM_START; k < ROOM_END; k++) {
            // ends is the distance to the nearer end row: 0 at k = 4 and k = 10, and up to 3 in
            // the middle. End rows span a = -1..1; the other rows span up to -2..2.
            int along = k - ROOM_START, ends = Math.min(along, ROOM_END - 1 - k);
            for (int a = -2; a <= 2; a++) {
                if (Math.abs(a) > 1 + ends) continue;
                // Outer cells drop out a quarter of the time, except the cell in the barrel's
                // column.
                if (Math.abs(a) == 2 && r.nextDouble() < 0.25 && !(a == 2 * shelfSide && k == barrelK)) continue;
                // The shelf is rock at b = 0 in the barrel's column, for the three rows around
                // barrelK. Since barrelK is 6-8, the shelf stays off the end rows.
                boolean shelf = a == 2 * shelfSide && Math.abs(k - barrelK) <= 1;
                int high = Math.abs(a) == 2 || ends == 0 ? 2 : 2 + (r.nextDouble() < 0.6 ? 1 : 0);
                var pool = key(a, 0, k);
                if (a != 0) {
                    // The way's own cells at a = 0 are already water; any other clash re-rolls.
                    if (cells.containsKey(pool)) return null;
                    cells.put(pool, shelf ? ROCK : WATER);
                }
                room.add(pool);
                for (int b = 1; b <= high; b++) {
                    boolean isBarrel = a == barrelAt[0] && b == barrelAt[1] && k == barrelAt[2];
                    var c = key(a, b, k);
                    if (cells.containsKey(c)) return null;
                    cells.put(c, isBarrel ? BARREL : ROOM_AIR);
                    room.add(c);
                }
            }
        }
        var deadEnds = new ArrayList<List<int[]>>();
        var forkAt = new int[forkList.size()];
        for (int n = 0; n < forkList.size(); n++) {
            var f = forkList.get(n);
            forkAt[n] = f.at;
            boolean sideways = !f.turn;
            // After a turning fork the way steps aside, so the dead end continues straight on
            // along k from the fork cell. Otherwise it leaves toward the fork's side.
            var dir = f.turn ? K : f.side;
            var c = way.get(f.at).clone();
            if (sideways && dir[1] != 0 && !within(c[1] + dir[1] * 10)) dir = new int[] {dir[1], 0, 0}; // too far up or down: go sideways instead
            var dead = new ArrayList<int[]>();
            int length = 6 + r.nextInt(5);
            int kinkAt = r.nextBoolean() ? 3 + r.nextInt(3) : -1;
            var kink = dir == K ? SIDES[r.nextInt(4)] : (r.nextBoolean() ? K : BACK);
            for (int s = 0; s < length; s++) {
                var d = s == kinkAt ? kink : dir;
                c = new int[] {c[0] + d[0], c[1] + d[1], c[2] + d[2]};
                if (cells.containsKey(key(c[0], c[1], c[2]))) return null; // overlap: re-roll
                dead.add(c);
                cells.put(key(c[0], c[1], c[2]), WATER);
            }
            deadEnds.add(dead);
        }
        var crossingList = new ArrayList<Crossing>();
        // Dead ends were built in fork order, so index n pairs each fork with its own dead end.
        for (int n = 0; n < forkList.size(); n++) crossingList.add(new Crossing(forkList.get(n).at, deadEnds.get(n), false));
        for (var l : sideLoops) {
            // LOOP_SIDES has no upward direction, so a side loop never rises above the way.
            var opening = LOOP_SIDES[l[2]];
            var a = way.get(l[0]);
            var b = way.get(l[0] + l[1]);
            var side = new ArrayList<int[]>();
            for (int s = 1; s <= 3; s++) side.add(new int[] {a[0] + opening[0] * s, a[1] + opening[1] * s, a[2] + opening[2] * s});
            // Marking keeps the way straight along k from at to at + length. The cell three out
            // and s along therefore lies level with way cell at + s, and the leg closes onto way
            // cell at + length.
            for (int s = 1; s < l[1]; s++) side.add(new int[] {a[0] + opening[0] * 3, a[1] + opening[1] * 3, a[2] + s}); // along the way, three cells out
            for (int s = 3; s >= 1; s--) side.add(new int[] {b[0] + opening[0] * s, b[1] + opening[1] * s, b[2] + opening[2] * s});
            for (var c : side) if (cells.put(key(c[0], c[1], c[2]), WATER) != null) return null; // overlap: re-roll
            crossingList.add(new Crossing(l[0], side, true));
        }
        crossingList.sort((x, y) -> Integer.compare(x.at(), y.at()));
        var barOrder = new ArrayList<>(crossingList);
        // barred(n) takes a prefix of this order, so every crossing barred for a smaller n stays
        // barred for a larger one.
        Collections.shuffle(barOrder, r);
        // air pockets above the way at each pocket
        int[] pocketAt = pocketList.stream().mapToInt(Integer::intValue).toArray();
        var pocketAir = new ArrayList<double[]>();
        for (int p : pocketAt) {
            var c = way.get(p);
            // the way must run level through a pocket
            if (way.get(p - 1)[1] != c[1] || way.get(p + 1)[1] != c[1]) return null;
            var air = new ArrayList<int[]>();
            air.add(new int[] {c[0], c[1] + 2, c[2]}); // two cells above the way
            air.add(new int[] {c[0], c[1] + 3, c[2]}); // and three
            for (int da = -1; da <= 1; da++) for (int dk = -1; dk <= 1; dk++)
                if ((da != 0 || dk != 0) && r.nextDouble() < 0.4) {
                    air.add(new int[] {c[0] + da, c[1] + 2, c[2] + dk});
                    if (r.nextDouble() < 0.5) air.add(new int[] {c[0] + da, c[1] + 3, c[2] + dk});
                }
            // the cell between the way and the air is water
            if (cells.put(key(c[0], c[1] + 1, c[2]), WATER) != null) return null;
            // The light is the last air cell added, compared by identity below.
            int[] light = air.get(air.size() - 1);
            for (var a : air) if (cells.put(key(a[0], a[1], a[2]), a == light ? POCKET_LIGHT : POCKET_AIR) != null) return null;
            pocketAir.add(new double[] {c[0] + 0.5, c[1] + 2.5, c[2] + 0.5});
        }
        // the cave above the way's end, slightly off to one side
        var top = last(way);
        // The cave shifts two cells along +a, -a or +k, never back toward the start.
        var off = (new int[][] {{2, 0, 0}, {-2, 0, 0}, {0, 0, 2}})[r.nextInt(3)];
        double ca = top[0] + 0.5 + off[0], cb = top[1] + 4.8, ck = top[2] + 0.5 + off[2];
        // the shape: an ellipsoid with sine lumps, so the walls are not one clean sphere
        double rx = 4.7 + r.nextDouble() * 0.8, ry = 3.2 + r.nextDouble() * 0.6, rz = 4.7 + r.nextDouble() * 0.8;
        double[] bump = {r.nextDouble() * 6.3, r.nextDouble() * 6.3, r.nextDouble() * 6.3};
        var caveAirCells = new ArrayList<int[]>();
        for (int a = (int) (ca - 7); a <= ca + 7; a++)
            for (int b = top[1] + 1; b <= top[1] + 9; b++)
                for (int k = (int) (ck - 7); k <= ck + 7; k++) {
                    double dx = a + 0.5 - ca, dy = b + 0.5 - cb, dz = k + 0.5 - ck;
                    double ang = Math.atan2(dz, dx), up = Math.atan2(dy, Math.hypot(dx, dz));
                    // The lump factor stays within 1 ± 0.33, so the wall wanders by up to a third
                    // of each radius.
                    double lump = 1 + 0.15 * Math.sin(3 * ang + bump[0]) * Math.cos(up) + 0.1 * Math.sin(5 * ang + 2 * up + bump[1]) + 0.08 * Math.sin(2 * up + bump[2]);
                    double d = Math.sqrt(dx * dx / (rx * rx) + dy * dy / (ry * ry) + dz * dz / (rz * rz));
                    // the shaft always opens into it, and the watery lower layers stay near the shaft
                    boolean forced = a == top[0] && k == top[2] && b <= top[1] + 3;
                    boolean pool = Math.hypot(a - top[0], k - top[2]) <= POOL;
                    // Layers up to top + 2 are kept only within POOL of the shaft column, and they
                    // hold water. Everything above is air, so the lowest air layer is top + 3.
                    if ((d < lump || forced) && (b > top[1] + 2 || pool)) {
                        int kind = b <= top[1] + 2 ? CAVE_WATER : CAVE_AIR;
                        if (cells.put(key(a, b, k), kind) != null) return null;
                        if (kind == CAVE_AIR) caveAirCells.add(new int[] {a, b, k});
                    }
                }
        // a few lights among the upper third of the cave air
        caveAirCells.sort((x, y) -> Integer.compare(y[1], x[1]));
        for (int n = 0; n < 4 && n < caveAirCells.size(); n++) {
            // Picks from the highest third by height, or the top cell if that third is empty. A
            // repeated pick lights the same cell again, so there can be fewer than four lights.
            int[] c = caveAirCells.get(r.nextInt(Math.max(1, caveAirCells.size() / 3)));
            cells.put(key(c[0], c[1], c[2]), CAVE_LIGHT);
        }
        // cave water must not touch cave air at its sides or below
        for (var e : cells.entrySet()) {
            if (e.getValue() != CAVE_WATER) continue;
            long c = e.getKey();
            for (int[] s : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}}) {
                int kind = cells.getOrDefault(key(a(c) + s[0], b(c) + s[1], k(c) + s[2]), -1);
                if (kind == CAVE_AIR || kind == CAVE_LIGHT) return null;
            }
        }
        // air may only meet water from above
        for (var e : cells.entrySet()) {
            int kind = e.getValue();
            if (kind != POCKET_AIR && kind != POCKET_LIGHT && kind != CAVE_AIR && kind != CAVE_LIGHT) continue;
            long c = e.getKey();
            for (int[] s : NEIGHBOURS) {
                int other = cells.getOrDefault(key(a(c) + s[0], b(c) + s[1], k(c) + s[2]), -1);
                if (other == WATER || other == CAVE_WATER) {
                    // Air may rest on water, but never sit beside or under it.
                    if (s[1] == -1) continue; // the water's surface below the air
                    return null;
                }
            }
        }
        // dead ends must not open onto anything else
        for (var dead : deadEnds) for (int n = 1; n < dead.size(); n++) {
            var c = dead.get(n);
            int open = 0;
            for (var d : NEIGHBOURS)
                open += open(cells.getOrDefault(key(c[0] + d[0], c[1] + d[1], c[2] + d[2]), -1)) ? 1 : 0;
            // The tip may face only its previous cell; inner cells may face only the cells before
            // and after.
            if (open > (n == dead.size() - 1 ? 1 : 2)) return null;
        }
        // cells close to each other must also be close along the carved cells, except within the cave, the room or one loop
        if (!apart(cells, way, deadEnds, loopRanges, forkAt, room)) return null;
        // rock two cells thick around everything carved, nothing behind the start
        var rock = new HashMap<Long, Integer>();
        for (var c : cells.keySet()) for (int da = -2; da <= 2; da++)
            for (int db = -2; db <= 2; db++) for (int dk = -2; dk <= 2; dk++) {
                // Nothing is walled at k < 0, so the start stays open behind.
                if (k(c) + dk < 0) continue;
                var n = key(a(c) + da, b(c) + db, k(c) + dk);
                if (!cells.containsKey(n)) rock.put(n, ROCK);
            }
        cells.putAll(rock);
        // niches in the rock beside the way
        niches(r, cells, way, loopRanges, forkAt, pocketAt);
        var caveMiddle = new double[] {top[0] + 0.5 + off[0], top[1] + 4.5, top[2] + 0.5 + off[2]};
        var climb = climb(cells, top, off, ca, ck);
        // every stair cell must be cave air and stand on rock, on the stair, or on the cave's lowest air layer
        var stair = new HashSet<Long>();
        for (var c : climb) stair.add(key(c[0], c[1], c[2]));
        for (var c : climb) {
            int kind = cells.getOrDefault(key(c[0], c[1], c[2]), -1);
            int under = cells.getOrDefault(key(c[0], c[1] - 1, c[2]), -1);
            if (kind != CAVE_AIR && kind != CAVE_LIGHT) return null;
            // top + 3 is the cave's lowest air layer, which counts as footing.
            if (under != ROCK && !stair.contains(key(c[0], c[1] - 1, c[2])) && c[1] - 1 != top[1] + 3) return null;
        }
        return new DepthTunnels(way, deadEnds, pocketAt, forkAt, loopRanges, crossingList, barOrder, cells, room, barrelAt, pocketAir, caveMiddle, climb);
    }

    /** A stair up out of the cave: tries four directions, keeps the longest, carves it and walls it in. */
    private static List<int[]> climb(Map<Long, Integer> cells, int[] top, int[] off, double ca, double ck) {
        int da = Integer.signum(off[0]), dk = Integer.signum(off[2]);
        // seeded by the cave's position, so the same stair comes back every time
        var r = new Random(key(top[0], top[1], top[2]) * 31 + da * 7 + dk);
        var best = new Stair(List.of(), List.of(), 0);
        // Tries straight on along the cave's offset first, then the two perpendiculars, then back.
        // Because the generator is shared, a later try depends on how many draws the earlier ones
        // took.
        for (var d : new int[][] {{da, dk}, {-dk, da}, {dk, -da}, {-da, -dk}}) {
            var s = stair(cells, top, ca, ck, d[0], d[1], r);
            if (s.steps > best.steps) best = s;
            // Eight steps (SHAFT * 2) is the full stair, so no later direction can beat it.
            if (best.steps >= 8) break;
        }
        // carve the stair, and make the cave air under its steps rock
        for (var c : best.open) if (cells.getOrDefault(key(c[0], c[1], c[2]), ROCK) == ROCK) cells.put(key(c[0], c[1], c[2]), CAVE_AIR);
        for (var c : best.solid) if (cells.getOrDefault(key(c[0], c[1], c[2]), ROCK) == CAVE_AIR) cells.put(key(c[0], c[1], c[2]), ROCK);
        return shell(cells, best.open);
    }

    private record Stair(List<int[]> open, List<int[]> solid, int steps) {}

    private static Stair stair(Map<Long, Integer> cells, int[] top, double ca, double ck, int da, int dk, Random r) {
        int floor = top[1] + 3; // the cave's lowest air layer
        int a = (int) Math.floor(ca), k = (int) Math.floor(ck);
        var open = new ArrayList<int[]>();
        var solid = new ArrayList<int[]>();
        // The walk starts in the cave centre's column on its lowest air layer. If there is no air
        // there, this direction yields no steps.
        if (!air(cells, a, floor, k)) return new Stair(open, solid, 0);
        // walk out to the cave's wall
        int j = 0;
        // Walks at most ten cells out; the last air cell reached is where the stair begins.
        while (j < SHAFT * 2 + 2 && air(cells, a + da, floor, k + dk)) {
            a += da; k += dk; j++;
        }
        // Headroom above that last floor cell, which stands on the lowest air layer. The final
        // stair check accepts that layer as footing.
        open.add(new int[] {a, floor + 1, k});
        open.add(new int[] {a, floor + 2, k});
        int across = r.nextBoolean() ? 1 : -1;
        int[] at = {a, k};
        // rising steps straight on, then level steps turned aside
        for (int i = 1; i <= SHAFT * 2; i++) {
            // Steps 1-6 each rise one cell along the direction. From step 7 the height stays at
            // floor + 6 and the stair turns to the perpendicular chosen by across. Example: step 3
            // stands at floor + 3, has headroom up to floor + 5, and turns floor + 2 under it to
            // rock.
            int up = Math.min(i, CLIMB);
            at = i <= CLIMB ? new int[] {at[0] + da, at[1] + dk} : new int[] {at[0] - across * dk, at[1] + across * da};
            var step = new ArrayList<int[]>();
            var under = new ArrayList<int[]>();
            for (int b = floor + up; b <= floor + up + 2; b++) step.add(new int[] {at[0], b, at[1]}); // the step and its headroom
            under.add(new int[] {at[0], floor + up - 1, at[1]});
            if (r.nextDouble() < 0.4) {
                // sometimes a wider step
                int s = r.nextBoolean() ? 1 : -1;
                // The extra cell lies beside the direction of travel: perpendicular to it while
                // rising, and along the original direction once the stair is level.
                int wa = i <= CLIMB ? -dk * s : da * s;
                int wk = i <= CLIMB ? da * s : dk * s;
                step.add(new int[] {at[0] + wa, floor + up, at[1] + wk});
                step.add(new int[] {at[0] + wa, floor + up + 1, at[1] + wk});
                under.add(new int[] {at[0] + wa, floor + up - 1, at[1] + wk});
            }
            // A step that comes within three cells of anything other than rock or cave ends the
            // stair, and only the steps already completed are kept.
            for (var c : step) if (near(cells, c)) return new Stair(open, solid, i - 1);
            open.addAll(step);
            solid.addAll(under);
        }
        return new Stair(open, solid, SHAFT * 2);
    }

    private static boolean air(Map<Long, Integer> cells, int a, int b, int k) {
        int kind = cells.getOrDefault(key(a, b, k), -1);
        return kind == CAVE_AIR || kind == CAVE_LIGHT;
    }

    /** True if anything other than rock or the cave lies within three cells. */
    private static boolean near(Map<Long, Integer> cells, int[] c) {
        for (int da = -3; da <= 3; da++) for (int db = -3; db <= 3; db++) for (int dk = -3; dk <= 3; dk++) {
            // Unset cells count as rock.
            int kind = cells.getOrDefault(key(c[0] + da, c[1] + db, c[2] + dk), ROCK);
            if (kind != ROCK && kind != CAVE_AIR && kind != CAVE_LIGHT && kind != CAVE_WATER) return true;
        }
        return false;
    }

    private static List<int[]> shell(Map<Long, Integer> cells, List<int[]> climb) {
        // putIfAbsent never replaces carved cells, and the shell stops at k < 0 like the main
        // rock.
        for (var c : climb) for (int da = -SHELL; da <= SHELL; da++) for (int db = -2; db <= 2; db++) for (int dk = -SHELL; dk <= SHELL; dk++)
            if (c[2] + dk >= 0) cells.putIfAbsent(key(c[0] + da, c[1] + db, c[2] + dk), ROCK);
        return climb;
    }

    /** The stair out of the cave. */
    public List<int[]> climb() {
        return Collections.unmodifiableList(climb);
    }

    /** True standing in the stair near its top. */
    public boolean climbedOut(double a, double b, double k) {
        int top = Integer.MIN_VALUE;
        for (var c : climb) top = Math.max(top, c[1]);
        int fa = (int) Math.floor(a), fb = (int) Math.floor(b), fk = (int) Math.floor(k);
        // Counts only cells within three below the height of the stair's highest cell. An empty
        // stair never counts.
        for (var c : climb) if (c[0] == fa && c[1] == fb && c[2] == fk && fb >= top - 3) return true; // within three of the top stair cell
        return false;
    }

    /** False when two cells within three of each other are more than nine steps apart along the carved cells, unless both are cave, both are in the room, or both lie in the same loop. */
    private static boolean apart(Map<Long, Integer> cells, List<int[]> way, List<List<int[]>> deadEnds, List<int[]> loopRanges, int[] forks, Set<Long> room) {
        var loopOf = new HashMap<Long, Integer>(); // which loop each way cell belongs to
        for (int n = 0; n < loopRanges.size(); n++) for (int i = loopRanges.get(n)[0]; i <= loopRanges.get(n)[1]; i++) {
            var c = way.get(i);
            loopOf.put(key(c[0], c[1], c[2]), n);
        }
        for (long c : cells.keySet()) {
            int kind = cells.get(c);
            var near = new HashMap<Long, Integer>();
            var queue = new ArrayDeque<Long>();
            near.put(c, 0);
            queue.add(c);
            while (!queue.isEmpty()) {
                long q = queue.poll();
                int d = near.get(q);
                // The search spreads through every carved kind, the barrel included, and stops at
                // depth nine. Any carved cell within three on every axis that this search doesn't
                // reach fails the layout.
                if (d >= 9) continue; // reach ends after nine steps
                for (int[] s : NEIGHBOURS) {
                    long n = key(a(q) + s[0], b(q) + s[1], k(q) + s[2]);
                    if (cells.containsKey(n) && !near.containsKey(n)) {
                        near.put(n, d + 1);
                        queue.add(n);
                    }
                }
            }
            for (int da = -3; da <= 3; da++) for (int db = -3; db <= 3; db++) for (int dk = -3; dk <= 3; dk++) {
                var n = key(a(c) + da, b(c) + db, k(c) + dk);
                Integer other = cells.get(n);
                if (other != null && !near.containsKey(n)) {
                    // This holds for any two kinds from CAVE_AIR upward, which also covers niche,
                    // room air and barrel cells.
                    boolean cave = kind >= CAVE_AIR && other >= CAVE_AIR;
                    boolean together = cave || (room.contains(c) && room.contains(n));
                    var l1 = loopOf.get(c);
                    var l2 = loopOf.get(n);
                    boolean sameLoop = l1 != null && l1.equals(l2);
                    if (!together && !sameLoop) return false;
                }
            }
        }
        return true;
    }

    /** Turns some rock cells beside the way into niches, away from loops, forks and pockets, where no open cell but the way's own faces them. */
    private static void niches(Random r, Map<Long, Integer> cells, List<int[]> way, List<int[]> loopRanges, int[] forks, int[] pockets) {
        // Starts past the room and the straight opening run, and stops early enough that way.get(i
        // + 1) exists.
        for (int i = TURN + 9; i < LENGTH - 2; i++) {
            boolean near = false;
            for (var l : loopRanges) near |= i >= l[0] - SHELL - 1 && i <= l[1] + SHELL + 1;
            for (int f : forks) near |= Math.abs(i - f) <= SHELL + 1;
            for (int p : pockets) near |= Math.abs(i - p) <= SHELL;
            var c = way.get(i);
            int[] prev = way.get(i - 1), next = way.get(i + 1);
            for (var d : NEIGHBOURS) {
                // When near is true, no number is drawn. The order of these checks therefore
                // decides how much of the layout stream is used, and a re-rolled attempt continues
                // from that stream.
                if (near || r.nextDouble() >= 0.4) continue;
                int a = c[0] + d[0], b = c[1] + d[1], k = c[2] + d[2];
                if ((a == prev[0] && b == prev[1] && k == prev[2]) || (a == next[0] && b == next[1] && k == next[2])) continue; // beside the way, never along it
                if (cells.getOrDefault(key(a, b, k), -1) != ROCK) continue;
                // only the way cell may face the niche
                boolean alone = true;
                for (int da = -1; da <= 1 && alone; da++) for (int db = -1; db <= 1 && alone; db++) for (int dk = -1; dk <= 1 && alone; dk++) {
                    int x = a + da, y = b + db, z = k + dk;
                    if (x == c[0] && y == c[1] && z == c[2]) continue;
                    if (da == 0 && db == 0 && dk == 0) continue;
                    int kind = cells.getOrDefault(key(x, y, z), -1);
                    boolean face = Math.abs(da) + Math.abs(db) + Math.abs(dk) == 1;
                    if (face && open(kind)) alone = false;
                }
                // A niche is open, so a later candidate sharing a face with it fails this test.
                // Only face neighbours are checked, so niches may still meet at an edge or corner.
                if (alone) cells.put(key(a, b, k), NICHE);
            }
        }
    }

    /** The same tunnels with the niches turned back into rock. */
    DepthTunnels withoutNiches() {
        var plain = new HashMap<Long, Integer>(cells);
        // Copies the map; every other part is shared with this instance.
        plain.replaceAll((k, v) -> v == NICHE ? ROCK : v);
        return new DepthTunnels(way, deadEnds, pockets, forks, loops, crossings, barOrder, plain, room, barrel, pocketAir, caveAir, climb);
    }

    public static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Whether a height lies between DOWN and UP. */
    private static boolean within(int b) {
        return b >= DOWN && b <= UP;
    }

    private static int[] last(List<int[]> way) {
        return way.get(way.size() - 1);
    }

    private static void steps(List<int[]> way, int[] dir, int n) {
        for (int s = 0; s < n; s++) {
            int[] c = last(way);
            way.add(new int[] {c[0] + dir[0], c[1] + dir[1], c[2] + dir[2]});
        }
    }

    private static void mark(boolean[] straight, int from, int to) {
        for (int i = Math.max(0, from); i <= Math.min(straight.length - 1, to); i++) straight[i] = true;
    }

    private static boolean busy(boolean[] straight, int from, int to) {
        for (int i = Math.max(0, from); i <= Math.min(straight.length - 1, to); i++) if (straight[i]) return true;
        return false;
    }

    /** All open cells. */
    Set<Long> openCells() {
        var out = new HashSet<Long>();
        for (var e : cells.entrySet()) if (open(e.getValue())) out.add(e.getKey());
        return out;
    }

    /** Rotates a cell into world offsets for a facing: k runs along {@code facing}. */
    public static int[] toWorld(int[] facing, int a, int b, int k) {
        // k maps onto the facing and a onto its perpendicular. Example: facing {0, 1} sends (a, b,
        // k) to (-a, b, k), and facing {1, 0} sends it to (k, b, a).
        return new int[] {-facing[1] * a + facing[0] * k, b, facing[0] * a + facing[1] * k};
    }

    /** Rotates a cell-frame point about the centre of the start cell. */
    public static double[] worldPoint(int[] facing, double a, double b, double k) {
        double x = a - 0.5, z = k - 0.5;
        // Rotates about (0.5, 0.5), so the start cell's centre stays put. Example: facing {0, 1}
        // sends a = 1.5 to x = -0.5.
        return new double[] {0.5 - facing[1] * x + facing[0] * z, b, 0.5 + facing[0] * x + facing[1] * z};
    }

    /** The same rotation for any cell-frame point. */
    public static double[] cellPoint(int[] facing, double dx, double dy, double dz) {
        double x = dx - 0.5, z = dz - 0.5;
        return new double[] {0.5 - facing[1] * x + facing[0] * z, dy, 0.5 + facing[0] * x + facing[1] * z};
    }
}
