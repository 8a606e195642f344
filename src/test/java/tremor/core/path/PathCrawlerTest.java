package tremor.core.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import tremor.core.VoxelView;
import tremor.core.graph.SurfaceGraph;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.core.motion.MotionParams;

class PathCrawlerTest {

    /** A floor 4 deep (y -3..0), x 0..12, z 0..2; with a chasm, x 5 and 6 are open all the way down. */
    private static VoxelView floor(boolean chasm) {
        return view((x, y, z) -> x >= 0 && x <= 12 && z >= 0 && z <= 2 && y >= -3 && y <= 0
                && !(chasm && (x == 5 || x == 6)), (x, y, z) -> 1f);
    }

    private static final long START = VoxelPos.pack(0, 0, 1), GOAL = VoxelPos.pack(12, 0, 1);

    @Test
    void aPathIsFoundAcrossTheFloorButNotOverAChasmUnlessItMayLeap() {
        SurfaceGraph whole = new SurfaceGraph(floor(false), 0, 2, false);
        PathSearch search = new PathSearch(whole, START, GOAL, 10_000, 4);
        assertEquals(PathSearch.Status.FOUND, search.run());
        List<PathSearch.Step> path = search.path();
        assertEquals(START, path.get(0).node());
        assertEquals(GOAL, path.get(path.size() - 1).node());
        // Straight along the top: 13 nodes, no dives.
        assertEquals(13, path.size());
        assertTrue(path.stream().allMatch(s -> VoxelPos.y(s.node()) == 0 && !s.dive()));

        SurfaceGraph cut = new SurfaceGraph(floor(true), 0, 2, false);
        assertEquals(PathSearch.Status.UNREACHABLE, new PathSearch(cut, START, GOAL, 10_000, 4).run());
        // The node limit ends a search that could still go on.
        assertEquals(PathSearch.Status.LIMIT, new PathSearch(cut, START, GOAL, 3, 4).run());
        // Two open cells are leapt once leaps of two are allowed.
        cut.setMaxLeap(2);
        assertEquals(PathSearch.Status.FOUND, new PathSearch(cut, START, GOAL, 10_000, 4).run());
    }

    @Test
    void theGraphKeepsThinGroundAndCeilingsOut() {
        SurfaceGraph graph = new SurfaceGraph(floor(false), 0, 2, false);
        assertTrue(graph.isNode(3, 0, 1));
        assertFalse(graph.isNode(3, -1, 1)); // buried
        assertFalse(graph.isNode(3, -3, 1)); // faces down
        assertTrue(new SurfaceGraph(floor(false), 0, 2, true).isNode(3, -3, 1));
        // A one-deep slab is too thin for a ground width of 2.
        VoxelView slab = view((x, y, z) -> y == 0 && Math.abs(x) < 4 && Math.abs(z) < 4, (x, y, z) -> 1f);
        assertFalse(new SurfaceGraph(slab, 0, 2, true).isNode(0, 0, 0));
        assertTrue(new SurfaceGraph(slab, 0, 1, true).isNode(0, 0, 0));
        assertEquals(VoxelPos.pack(3, 0, 1), graph.nearestNode(new Vec3(3.5, 1.0, 1.5), 2));
        assertEquals(Long.MIN_VALUE, graph.nearestNode(new Vec3(3.5, 6.0, 1.5), 2));
        // A dive goes through the floor to its underside, three blocks down, when dives reach that far.
        long under = VoxelPos.pack(3, -3, 1);
        List<Boolean> dives = new java.util.ArrayList<>();
        new SurfaceGraph(floor(false), 3, 2, true).forEachEdge(VoxelPos.pack(3, 0, 1), (to, length, dive) -> {
            if (to == under) dives.add(dive && length == 3);
        });
        assertEquals(List.of(true), dives);
        new SurfaceGraph(floor(false), 2, 2, true).forEachEdge(VoxelPos.pack(3, 0, 1),
                (to, length, dive) -> assertFalse(dive));
    }

    @Test
    void aCrawlerFollowsAPathToItsEndAndStops() {
        SurfaceGraph graph = new SurfaceGraph(floor(false), 0, 2, false);
        // The middle of the floor, where the smoothed normal points straight up.
        long goal = VoxelPos.pack(10, 0, 1);
        PathSearch search = new PathSearch(graph, START, goal, 10_000, 4);
        search.run();
        Crawler crawler = new Crawler(VoxelPos.center(START), graph.normal(0, 0, 1), Vec3.ZERO, 0, 0);
        crawler.follow(search.path());
        MotionParams params = new MotionParams(4, 8, 0.2, 1, 0.2);
        boolean braked = false;
        int ticks = 0;
        while (!crawler.arrived() && ticks < 400) {
            crawler.tick(0.05, params, p -> {
                long n = graph.nearestNode(p, 2);
                return n == Long.MIN_VALUE ? Vec3.ZERO : graph.normal(VoxelPos.x(n), VoxelPos.y(n), VoxelPos.z(n));
            });
            assertTrue(crawler.speed() <= 4 + 1e-9);
            braked |= crawler.braking();
            ticks++;
        }
        assertTrue(crawler.arrived());
        assertTrue(braked);
        // 10 blocks at up to 4 b/s, with half a second to speed up and to slow down: about 3 s.
        assertTrue(ticks >= 50 && ticks < 75, "ticks " + ticks);
        assertTrue(crawler.position().distance(VoxelPos.center(goal)) < 1e-9);
        assertEquals(0, crawler.speed());
        assertEquals(1, crawler.normal().y(), 1e-9);
        assertEquals(1, crawler.forward().x(), 1e-9);
        assertEquals(1, crawler.amplitude(), 1e-3);
        assertEquals(10, crawler.phase(), 1e-9);
    }

    @Test
    void hearingFallsWithDistanceAndBehindAnInsulatingWall() {
        HearingParams params = new HearingParams(0.05, 64, 0.5, 0.01);
        VoxelView rock = view((x, y, z) -> true, (x, y, z) -> 0.98f);
        VoxelView walled = view((x, y, z) -> true, (x, y, z) -> x == 8 ? 0f : 0.98f);
        Vec3 source = new Vec3(0.5, 0.5, 0.5);
        double near = Hearing.perceived(rock, source, new Vec3(6.5, 0.5, 0.5), 10, 1, 0, params);
        double far = Hearing.perceived(rock, source, new Vec3(16.5, 0.5, 0.5), 10, 1, 0, params);
        assertTrue(near > far && far > params.threshold(), near + " " + far);
        double covered = Hearing.perceived(walled, source, new Vec3(16.5, 0.5, 0.5), 10, 1, 0, params);
        assertTrue(covered < far / 50, covered + " " + far);
        // Less footing or more foliage gives less; beyond the reach nothing.
        assertEquals(far / 2, Hearing.perceived(rock, source, new Vec3(16.5, 0.5, 0.5), 10, 0.5, 0, params), 1e-12);
        assertEquals(far / 4, Hearing.perceived(rock, source, new Vec3(16.5, 0.5, 0.5), 10, 1, 0.75, params), 1e-12);
        assertEquals(0, Hearing.perceived(rock, source, new Vec3(70.5, 0.5, 0.5), 1000, 1, 0, params));
    }

    interface Cells {
        boolean at(int x, int y, int z);
    }

    interface Conduct {
        float at(int x, int y, int z);
    }

    private static VoxelView view(Cells solid, Conduct conduct) {
        return new VoxelView() {
            @Override
            public boolean isSolid(int x, int y, int z) {
                return solid.at(x, y, z);
            }

            @Override
            public float conductivity(int x, int y, int z) {
                return conduct.at(x, y, z);
            }

            @Override
            public boolean isProtected(int x, int y, int z) {
                return false;
            }
        };
    }
}
