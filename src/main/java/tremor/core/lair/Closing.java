package tremor.core.lair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tremor.core.math.SeedMix;
import tremor.core.noise.PerlinNoise;

/**
 * The closing of a loosed lair: its front running out along the route behind whoever flees it,
 * the heart's cave squeezing in around the way out, and the walls ahead pushing in early.
 * Points are route indices; a cell closes once the front passes its point.
 */
public final class Closing {
    private Closing() {
    }

    /** How far past a point the front must be to catch someone at it. */
    static final double MARGIN = 0.6;

    /** How much the front's speed swells and slackens around its rate. */
    static final double SURGE = 0.3;
    /** Ticks from one swell of the front to the next. */
    static final double SURGE_TICKS = 70;
    /** Points the one furthest behind may lead the front by before it hurries. */
    static final double LEASH = 10;
    /** Extra points a tick the front gains for every point beyond the leash. */
    static final double HURRY = 0.015;

    /** Points the heart's cave takes to close; it begins this far short of the foot. */
    static final double CAVE = 6;
    /** How much earlier, as a share of the cave's points, the cells furthest off the way close. */
    static final double WALLS = 0.7;
    /** Share of the heart's radius off the way at which a cell counts as fully off it. */
    static final double OFF_WAY = 0.6;
    /** Cells this far above a route point's tread count as roof. */
    static final int HEAD = 3;
    /** The ragged spread, in points, laid over the cave's squeeze. */
    static final double RAG = 0.6;

    /** Points a wall cell may push out ahead of its turn; one further in, half that. */
    static final double EARLY = 5;
    /** Cells pushing out at least this many points early slide in slowly. */
    static final double SLOW = 2;
    /** Size of the patches the walls push out in, as noise frequency per block. */
    static final double PATCH = 0.18;

    /** The four sides and up: the ways a cell can meet a wall or a roof. */
    private static final int[][] WALLWARD = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}};

    /**
     * The front a tick on: it runs at {@code rate} points a tick, swelling and slackening with a
     * period of {@link #SURGE_TICKS} from {@code phase}, and hurries when {@code pace}, the point of
     * whoever is furthest behind, leads it by more than {@link #LEASH}.
     *
     * @param t ticks since the front set out
     */
    public static double step(double front, int pace, long t, double rate, double phase) {
        double surge = 1 + SURGE * Math.sin(2 * Math.PI * t / SURGE_TICKS + phase);
        // Nobody far ahead (or a pace in the heart's cave, -1) leaves it at its own speed. A lead
        // of 30 adds 0.3 a tick.
        double hurry = Math.max(0, pace - front - LEASH) * HURRY;
        return front + rate * surge + hurry;
    }

    /**
     * Whether the front has caught someone at route point {@code at} who stands off the flooded
     * cells. Anywhere short of the foot, the heart's cave included ({@link LairShape#HEART}),
     * counts as the foot, where the cave's squeeze ends.
     */
    public static boolean caught(double front, int at, int foot) {
        return front >= Math.max(at, foot) + MARGIN;
    }

    /**
     * The heart's cave closing in: each of its cells below ground with the point it closes at,
     * from {@link #CAVE} short of the foot up to the foot. Cells far from the way out close first,
     * and off the way, the walls and the roof, sooner still; the way itself closes last, from the
     * socket out to the foot, behind whoever runs it.
     */
    public static Map<Long, Double> squeeze(LairShape shape, long seed) {
        Map<Long, Double> points = new HashMap<>();
        List<double[]> route = shape.route;
        int foot = Math.min(shape.foot, route.size() - 1);
        double[] exit = route.get(foot);
        double[] mid = route.get(0);
        // The furthest a cave cell lies from the way out, about: across the whole cave from it.
        double across = Math.hypot(exit[0] - mid[0], exit[2] - mid[2]) + shape.heart.radius;
        double off = OFF_WAY * shape.heart.radius;
        for (Map.Entry<Long, Integer> e : shape.air.entrySet()) {
            int[] c = LairShape.cell(e.getKey());
            if (e.getValue() != LairShape.HEART || c[1] >= 0) continue;
            // 0 on the far side of the cave from the way out, 1 at the foot.
            double along = Math.max(0, Math.min(1, 1 - Math.sqrt(sq(c[0] - exit[0])
                    + sq(c[1] - exit[1]) + sq(c[2] - exit[2])) / across));
            // How far the cell lies off the way from the socket to the foot; what stands more than
            // HEAD over its tread counts as off it too.
            double way = Double.MAX_VALUE;
            for (int i = 0; i <= foot; i++) {
                double[] p = route.get(i);
                double up = Math.max(0, c[1] - p[1] - HEAD);
                way = Math.min(way, sq(c[0] - p[0]) + sq(c[2] - p[2]) + up * up);
            }
            double aside = Math.min(1, Math.sqrt(way) / off);
            double rag = (unit(SeedMix.of(seed, e.getKey())) - 0.5) * RAG;
            double point = foot - CAVE + CAVE * along * (1 - WALLS * aside) + rag;
            points.put(e.getKey(), Math.max(foot - CAVE, Math.min(foot, point)));
        }
        return points;
    }

    /**
     * The walls ahead of the front pushing in early, in patches: open cells against a wall or a
     * roof, and the ones just inside those, have their points in {@code closes} lowered. The
     * tread (a cell standing on something that is not open) and the heart's cave ({@code squeeze})
     * keep theirs, and no cell is added. Returns the cells pushing out so early that they slide in
     * slowly.
     */
    public static Set<Long> layers(Map<Long, Double> closes, Set<Long> open, Set<Long> squeeze, long seed) {
        Set<Long> slow = new HashSet<>();
        // Offsets into the noise, so every lair has its own patches.
        double ox = 256 * unit(SeedMix.of(seed, 1L));
        double oy = 256 * unit(SeedMix.of(seed, 2L));
        double oz = 256 * unit(SeedMix.of(seed, 3L));
        for (Map.Entry<Long, Double> e : closes.entrySet()) {
            long key = e.getKey();
            if (!open.contains(key) || squeeze.contains(key)) continue;
            int[] c = LairShape.cell(key);
            if (!open.contains(LairShape.key(c[0], c[1] - 1, c[2]))) continue;
            // 1 against a wall or roof, 2 one cell in from one, 0 further in.
            int depth = 0;
            for (int[] d : WALLWARD) {
                if (!open.contains(LairShape.key(c[0] + d[0], c[1] + d[1], c[2] + d[2]))) {
                    depth = 1;
                    break;
                }
                if (depth == 0 && !open.contains(LairShape.key(c[0] + 2 * d[0], c[1] + 2 * d[1],
                        c[2] + 2 * d[2]))) {
                    depth = 2;
                }
            }
            if (depth == 0) continue;
            // Noise in about [-1, 1]; only where it rises over 0 do the walls push, fully from 0.5.
            double push = Math.max(0, Math.min(1, 2 * PerlinNoise.noise(c[0] * PATCH + ox,
                    c[1] * PATCH + oy, c[2] * PATCH + oz)));
            double lead = EARLY * push / depth;
            if (lead <= 0) continue;
            e.setValue(e.getValue() - lead);
            if (lead >= SLOW) slow.add(key);
        }
        return slow;
    }

    /** A seed's top 53 bits as a uniform value in [0, 1). */
    private static double unit(long mixed) {
        return (mixed >>> 11) * 0x1p-53;
    }

    private static double sq(double v) {
        return v * v;
    }
}
