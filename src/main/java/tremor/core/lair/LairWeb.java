package tremor.core.lair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import tremor.core.path.PathMap;
import tremor.core.shape.WebTexels;

/**
 * The web on the lair's floors: which texels of a floor block carry web,
 * from {@link WebTexels} with this floor's share and least, connected to the
 * heart through a path map cached per shape.
 */
public final class LairWeb {
    /** The surface share of the lowest floors. */
    public static final double SHARE = 0.5;
    /** Surface share and least web strength for each floor. */
    private static final double[] FLOOR_SHARE = {SHARE, SHARE, 1.0, 3.0, 6.0, 6.0};
    /**
     * Indexed by floor, so floor must be 0..5.
     */
    private static final double[] FLOOR_LEAST = {0, 0.25, 0.3, 0.5, 0.7, 0.25};

    /** The current floor, an index into the share and least tables. */
    public static volatile int floor = 5;
    /** The farthest reach (cells) from the heart that {@link #reach} returns. */
    static final int REACH_MOST = 24;

    public static volatile double wallLeast;

    /** The web texels on top of the solid block under the air cell {@code (x,y,z)}; empty where there is no such floor, or while the heart map is still being walked. */
    public static int[] under(LairShape shape, int x, int y, int z) {
        // Needs an air cell over a solid one; every miss returns a fresh empty array.
        if (!shape.air(x, y, z) || shape.air(x, y - 1, z)) return new int[0];
        // within the reach (or everywhere when there is none) the web needs the
        // walked heart map; past it the web is drawn without one
        int[] h = shape.heartAt;
        int dx = x - h[0], dy = y - h[1], dz = z - h[2];
        int reach = reach();
        List<PathMap> heart = List.of();
        // reach < 0 means every cell needs the map. Distances compare squared: reach 5 admits
        // dx²+dy²+dz² up to 25.
        if (reach < 0 || dx * dx + dy * dy + dz * dz <= reach * reach) {
            PathMap near = nearHeart(shape, reach);
            // The web simply stays absent until the walk completes.
            if (near == null) return new int[0];
            heart = List.of(near);
        }
        return WebTexels.texels(shape::air, x, y - 1, z, 1, heart,
                floorShare(), floorLeast());
    }

    /** This floor's surface share. */
    public static double floorShare() {
        return FLOOR_SHARE[floor];
    }

    /** This floor's least web strength. */
    public static double floorLeast() {
        return FLOOR_LEAST[floor];
    }

    /**
     * The distance from the heart (cells, at most {@link #REACH_MOST}) out to
     * which the web still reaches {@link #floorLeast}; {@code -1} when this
     * floor has no least.
     */
    static int reach() {
        if (floorLeast() <= 0) return -1;
        int d = 0;
        while (d < REACH_MOST && Math.min(1, floorShare() * WebTexels.heart(0.99 * d)) >= floorLeast()) d++;
        return d;
    }

    /**
     * Weak keys let a dropped shape take its walk with it; the wrapper serialises access from
     * different threads.
     */
    private static final Map<LairShape, Object[]> NEAR_HEART =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The shape's path map from the heart, walked off thread once per reach (the whole shape plus a margin when there is no reach); null until the walk is done. */
    private static PathMap nearHeart(LairShape shape, int reach) {
        Object[] kept = NEAR_HEART.get(shape);
        // A changed floor can change the reach, which starts a new walk.
        if (kept == null || (Integer) kept[0] != reach) {
            int[] h = shape.heartAt;
            // The box spans 2r + 1 cells per axis around the heart: reach 5 gives 13.
            int r = reach + 1; // one cell past the reach
            kept = new Object[]{reach, CompletableFuture.supplyAsync(() -> reach < 0
                    ? PathMap.walk(shape::air, shape.min[0] - 1, shape.min[1] - 1, shape.min[2] - 1,
                    shape.max[0] + 1, shape.max[1] + 1, shape.max[2] + 1, h[0], h[1], h[2])
                    : PathMap.walk(shape::air, h[0] - r, h[1] - r, h[2] - r,
                    h[0] + r, h[1] + r, h[2] + r, h[0], h[1], h[2]))};
            NEAR_HEART.put(shape, kept);
        }
        // getNow never blocks. A walk that failed throws here rather than returning null.
        return (PathMap) ((CompletableFuture<?>) kept[1]).getNow(null);
    }

    /** Starts the heart walk for the current reach if needed and waits for it. */
    static void walked(LairShape shape) {
        nearHeart(shape, reach());
        ((CompletableFuture<?>) NEAR_HEART.get(shape)[1]).join();
    }

    /** Whether the point {@code (x, z)} falls on one of the given web texels. */
    public static boolean on(int[] texels, double x, double z) {
        // The fraction in texels, u from z and v from x: x = 3.7 gives v = 11, and x = -0.25 gives
        // 12.
        int u = (int) Math.floor((z - Math.floor(z)) * 16.0);
        int v = (int) Math.floor((x - Math.floor(x)) * 16.0);
        for (int t : texels) if (WebTexels.u(t) == u && WebTexels.v(t) == v) return true;
        return false;
    }
}
