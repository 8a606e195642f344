package tremor.hollow.parts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.function.LongToDoubleFunction;

import tremor.core.shape.SwallowBlots;

/**
 * Paths across block faces. A face - a solid block and the side of it that is open to air - is packed into one
 * {@code long}, and {@link #find} runs a cheapest-first search from face to face along the surface, round
 * corners and over ledges.
 *
 * <h2>Encoding</h2>
 * Sides are global: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east, and {@code side ^ 1} is the opposite one.
 */
public final class SurfacePath {

    /** X offset of each side. */
    public static final int[] DX = {0, 0, 0, 0, -1, 1};
    /** See {@link #DX}, but in Y. */
    public static final int[] DY = {-1,  1, 0, 0,  0, 0};
    /** See {@link #DX}, but in Z. */
    public static final int[] DZ = { 0,  0,-1, 1,  0, 0};

    /** Most faces a search will reach before it gives up. */
    private static final int MOST = 40_000;

    /** Extra cost of a face pointing up. */
    private static final double FLOOR = 8.0;

    /** Extra cost of a face pointing down. */
    private static final double ROOF = 3.0;

    /** Extra cost of a wall face with ground right below the air in front of it. */
    private static final double LOW = 2.5;

    /** Extra cost of a wall face with ground three below the air in front of it. */
    private static final double HIGH = 0.7;

    /** Extra cost of a wall face with ground four or five below the air in front of it. */
    private static final double HIGHER = 2.2;

    /** Extra cost of a wall face with no ground within five below the air in front of it. */
    private static final double NO_FLOOR = 4.0;

    private SurfacePath() {
    }

    /** Packs a solid block and one of its sides into a face. */
    public static long face(int x, int y, int z, int side) {
        // Bits 38-63 hold x, 12-37 hold z, 3-11 hold y + 64 and 0-2 hold the side. So x and z fit
        // in -2^25 to 2^25 - 1 and y fits in -64 to 447; values out of range wrap. The side is not
        // masked and has to be 0 to 5.
        return (x & 0x3ffffffL) << 38 | (z & 0x3ffffffL) << 12 | (long) ((y + 64) & 0x1ff) << 3 | side;
    }

    /** Coordinates of the solid block from a face. */
    public static int x(long face) {
        // The arithmetic shift restores x's sign.
        return (int) (face >> 38);
    }

    /** Coordinates of the solid block from a face. */
    public static int z(long face) {
        // Lifting z to the top bits first lets the shift back down restore its sign.
        return (int) (face << 26 >> 38);
    }

    /** Coordinates of the solid block from a face. */
    public static int y(long face) {
        return (int) ((face >> 3) & 0x1ff) - 64;
    }

    /** The side of a face. */
    public static int side(long face) {
        return (int) (face & 7);
    }

    /** The side with the given unit offset. */
    public static int side(int dx, int dy, int dz) {
        for (int s = 0; s < 6; s++) {
            if (DX[s] == dx && DY[s] == dy && DZ[s] == dz) return s;
        }
        // Only the six unit axis offsets name a side.
        throw new IllegalArgumentException(dx + " " + dy + " " + dz);
    }

    /** Whether a face is solid with air on its side. */
    public static boolean open(Solid rock, long face) {
        int x = x(face);
        int y = y(face);
        int z = z(face);
        int s = side(face);
        return rock.solid(x, y, z) && !rock.solid(x + DX[s], y + DY[s], z + DZ[s]);
    }

    /**
     * The face reached by moving from a face in the {@code e} direction: round an inner corner onto the block
     * ahead, flat onto the next block along, or round an outer corner onto another side of the same block.
     */
    public static long next(Solid rock, long face, int e) {
        // The order of the tests below matters: an inner corner wins over a flat step, and a flat
        // step wins over an outer corner. An up face moving east with a block up and to the east
        // climbs onto that block's west face.
        int x = x(face);
        int y = y(face);
        int z = z(face);
        int s = side(face);
        int nx = DX[s];
        int ny = DY[s];
        int nz = DZ[s];
        int ex = DX[e];
        int ey = DY[e];
        int ez = DZ[e];
        // an inner corner: the block in front and to the side takes over
        if (rock.solid(x + nx + ex, y + ny + ey, z + nz + ez)) {
            return face(x + nx + ex, y + ny + ey, z + nz + ez, e ^ 1);
        }

        // flat: the next block along carries the same side on
        if (rock.solid(x + ex, y + ey, z + ez)) return face(x + ex, y + ey, z + ez, s);
        // an outer corner: wrap round onto side e of this block
        return face(x, y, z, e);
    }

    /**
     * The cheapest path of faces from {@code from} to {@code to}, staying within {@code reach} blocks of
     * {@code from} on each axis, or {@code null} if there is none.
     */
    public static long[] find(Solid rock, long from, long to, int reach) {
        return find(rock, from, to, reach, face -> 0);
    }

    public static long[] find(Solid rock, long from, long to, int reach, LongToDoubleFunction extra) {
        // Both ends must be solid faces open to air, or there is no path.
        if (!open(rock, from) || !open(rock, to)) return null;

        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> parent = new HashMap<>();
        // Entries are {cost, index into seen}, because a packed face can use all 64 bits and would
        // not survive as a double.
        PriorityQueue<double[]> frontier = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
        List<Long> seen = new ArrayList<>();
        best.put(from, 0.0D);
        seen.add(from);
        frontier.add(new double[]{0.0D, 0});

        int px = x(from);
        int py = y(from);
        int pz = z(from);
        // The limit counts entries added to seen, so a face re-added at a lower cost counts again.
        while (!frontier.isEmpty() && seen.size() < MOST) {
            double[] node = frontier.poll();
            long at = seen.get((int) node[1]);
            // A stale entry, superseded by a cheaper one.
            if (node[0] > best.get(at)) continue;
            if (at == to) {
                List<Long> out = new ArrayList<>();
                // Walked back through parent from the goal; from has no parent and ends the walk.
                for (Long p = to; p != null; p = parent.get(p)) out.add(0, p);
                return out.stream().mapToLong(Long::longValue).toArray();
            }
            int s = side(at);
            for (int e = 0; e < 6; e++) {
                // Moving along the face's own axis is no move on the surface.
                if ((e >> 1) == (s >> 1)) continue;
                long to2 = next(rock, at, e);
                // Reach is measured per axis from the start face's block.
                if (Math.abs(x(to2) - px) > reach || Math.abs(y(to2) - py) > reach || Math.abs(z(to2) - pz) > reach) {
                    continue;
                }
                // each step costs at least a little, however much the extra cost takes off
                double c = node[0] + Math.max(0.2, 1.0 + weight(rock, to2) + extra.applyAsDouble(to2));
                Double known = best.get(to2);
                // The small tolerance keeps rounding noise from requeueing a face.
                if (known == null || c < known - 1.0E-9D) {
                    best.put(to2, c);
                    parent.put(to2, at);
                    seen.add(to2);
                    frontier.add(new double[]{c, seen.size() - 1});
                }
            }
        }
        return null;
    }

    /** The extra cost of moving onto a face, by which way it points and how high a wall face stands. */
    static double weight(Solid rock, long face) {
        int s = side(face);
        if (s == 1) return FLOOR;
        if (s == 0) return ROOF;
        int ax = x(face) + DX[s];
        int ay = y(face);
        int az = z(face) + DZ[s];
        // Looks at the five blocks below the air in front, nearest first. Ground two below costs
        // nothing extra, so wall paths settle at that height.
        for (int down = 0; down <= 4; down++) {
            if (rock.solid(ax, ay - down - 1, az)) {
                return down == 1 ? 0 : down == 0 ? LOW : down == 2 ? HIGH : HIGHER;
            }
        }
        return NO_FLOOR;
    }

    /**
     * A point on a face, at {@code u, v} sixteenths along the face's axes from its origin, in the
     * {@link SwallowBlots} convention.
     */
    public static double[] point(long face, double u, double v) {
        int s = side(face);
        int[] o = SwallowBlots.ORIGIN[s];
        int[] a = SwallowBlots.AXIS_U[s];
        int[] b = SwallowBlots.AXIS_V[s];
        return new double[]{x(face) + o[0] + (a[0] * u + b[0] * v) / 16.0,
                y(face) + o[1] + (a[1] * u + b[1] * v) / 16.0,
                z(face) + o[2] + (a[2] * u + b[2] * v) / 16.0};
    }

    /** The point in the middle of a face. */
    public static double[] middle(long face) {
        int s = side(face);
        // The block centre plus half a block along the side; the up face of 0,0,0 is at 0.5, 1,
        // 0.5.
        return new double[]{x(face) + 0.5 + 0.5 * DX[s], y(face) + 0.5 + 0.5 * DY[s], z(face) + 0.5 + 0.5 * DZ[s]};
    }

    /** The direction of the step from face {@code a} to the neighbouring face {@code b}. */
    public static int edge(long a, long b) {
        // A flat step keeps the side, so the move is the block offset. On an inner corner b's side
        // faces back along the move, so the move is its opposite.
        if (side(a) == side(b)) return side(x(b) - x(a), y(b) - y(a), z(b) - z(a));
        // round a corner: the same block means it wrapped outward, another block means it turned inward
        return x(a) == x(b) && y(a) == y(b) && z(a) == z(b) ? side(b) : side(b) ^ 1;
    }

    /**
     * A line over a path of faces, as {@code x, y, z} triples: {@code start}, then one point on each edge
     * between faces, then {@code end}. Each edge point is shifted along its edge towards the previous point by
     * at most 0.3, with a little seeded wander.
     */
    public static double[] line(long[] faces, double[] start, double[] end, long seed) {
        Random random = new Random(seed ^ 0x434f5244L);
        // One start point, one point on each of the faces.length - 1 edges, and one end point.
        double[] line = new double[3 * (faces.length + 1)];
        System.arraycopy(start, 0, line, 0, 3);
        for (int i = 0; i + 1 < faces.length; i++) {
            long face = faces[i];
            int s = side(face);
            int e = edge(face, faces[i + 1]);
            double[] m = middle(face);
            // Moves from the face's middle to the middle of the edge it shares with the next face.
            m[0] += 0.5 * DX[e];
            m[1] += 0.5 * DY[e];
            m[2] += 0.5 * DZ[e];
            // s >> 1 and e >> 1 give the axes (0 y, 1 z, 2 x) of the normal and of the move; with
            // the edge's own axis they sum to 3, and a turns that axis into a coordinate index.
            int pair = 3 - (s >> 1) - (e >> 1);
            int a = pair == 0 ? 1 : pair == 1 ? 2 : 0;
            // Pulled towards the previous point's coordinate, with wander of up to ±0.15, then
            // clamped to ±0.3.
            double t = line[3 * i + a] - m[a] + (random.nextDouble() - 0.5) * 0.3;
            m[a] += Math.max(-0.3, Math.min(0.3, t));
            System.arraycopy(m, 0, line, 3 * (i + 1), 3);
        }
        System.arraycopy(end, 0, line, 3 * faces.length, 3);
        return line;
    }

    /** The length of a line in blocks. */
    public static double length(double[] line) {
        double length = 0;
        // The sum of straight segments; fewer than two points give 0.
        for (int i = 3; i < line.length; i += 3) {
            length += Math.sqrt(sq(line[i] - line[i - 3]) + sq(line[i + 1] - line[i - 2]) + sq(line[i + 2] - line[i - 1]));
        }
        return length;
    }

    private static double sq(double d) {
        return d * d;
    }

    /** Which blocks are solid. */
    public interface Solid {
        boolean solid(int x, int y, int z);
    }
}
