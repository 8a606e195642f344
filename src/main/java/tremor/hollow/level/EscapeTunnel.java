package tremor.hollow.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A winding tunnel out from the level's centre to its edge: the cells carved two high and
 * the open cells under them that get a floor.
 */
public record EscapeTunnel(Set<Long> carve, Set<Long> floor) {

    public static final EscapeTunnel NONE = new EscapeTunnel(Set.of(), Set.of());

    /** How far from the centre the tunnel begins on a first try. */
    static final double ENTRANCE = 7.0;
    /** How far the tunnel winds to either side. */
    static final double WIND = 3.0 / 2.0;
    /** The length scale of the winding, and the distance over which it grows in. */
    static final double WIND_LENGTH = 4.0;
    /**
     * The brightest light the tunnel's glow reaches.
     */
    static final int GLOW = 13;
    /** How many cells at the start of the tunnel stay unlit. */
    static final int DARK_ENTRANCE = 5;
    /**
     * Each try tests two starting distances, so up to 12 plans are tested.
     */
    static final int TRIES = 6;

    public static EscapeTunnel plan(VoxelGrid grid, double centreX, double centreZ, int startY, double edge, long seed,
            Set<Long> keep) {
        return plan(grid, centreX, centreZ, startY, ENTRANCE, edge, seed, keep);
    }

    /**
     * A tunnel through the grid with the way already dug in, that leaves the way's cells be
     * and can be walked from the start to its end; null if no try gives one.
     */
    public static EscapeTunnel plan(VoxelGrid grid, WayPlanner.Plan way, double centreX, double centreZ, int startX,
            int startY, int startZ, double edge, long seed) {
        // The grid passed in is left unchanged. Carving and walking happen on a copy with the way
        // dug in.
        VoxelGrid dug = grid.copy();
        way.applyTo(dug);
        // The way's cells, and filled cells with the way's network right above, are not carved.
        Set<Long> keep = new HashSet<>();
        keep.addAll(way.nodes());
        for (long cell : way.fill()) {
            if (way.network().contains(CellKey.above(cell, 1))) keep.add(cell);
        }
        for (int i = 0; i < TRIES; i++) {
            for (double from : new double[] { ENTRANCE, 0 }) {
                // seed + i gives each try a new heading and phase. Both starting distances within
                // one try share them.
                EscapeTunnel tunnel = plan(dug, centreX, centreZ, startY, from, edge, seed + i, keep);
                // Floor the tunnel and seal what its carve opens next to, but never the way itself.
                Set<Long> fill = new LinkedHashSet<>(tunnel.floor());
                fill.addAll(dug.leaksAround(tunnel.carve(), keep));
                // This runs after the leaks are added, so no fill lands on the way whatever floor
                // or leaks contained.
                fill.removeAll(way.network());
                tunnel = new EscapeTunnel(tunnel.carve(), fill);
                if (tunnel.walked(dug, startX, startY, startZ)) return tunnel;
            }
        }
        return null;
    }

    /** Whether the last carved cell at height {@code y} can be reached from the start once dug. */
    boolean walked(VoxelGrid grid, int x, int y, int z) {
        // Long.MIN_VALUE marks "no cell found".
        long end = Long.MIN_VALUE;
        // This relies on carve keeping insertion order, as plan builds it, so the last match is
        // the farthest cell along.
        for (long cell : carve) {
            if (CellKey.y(cell) == y) end = cell;
        }
        if (end == Long.MIN_VALUE) return false;
        VoxelGrid dug = grid.copy();
        carve.forEach(dug::carve);
        floor.forEach(dug::fill);
        // A negative distance counts as unreachable.
        return WayPlanner.distances(dug, x, y, z, Integer.MAX_VALUE).distance(CellKey.x(end), y, CellKey.z(end)) >= 0;
    }

    private static EscapeTunnel plan(VoxelGrid grid, double centreX, double centreZ, int startY, double from,
            double edge, long seed, Set<Long> keep) {
        // The seed is salted before mixing, so the tunnel's draws differ from other uses of the
        // same seed.
        Random random = new Random(LevelNoise.mix(seed ^ 0x5ec2e7L));
        double angle = random.nextDouble() * 2 * Math.PI;
        double dx = Math.cos(angle), dz = Math.sin(angle);
        double phase = random.nextDouble() * 2 * Math.PI;

        Set<Long> carve = new LinkedHashSet<>();
        Set<Long> floor = new LinkedHashSet<>();
        // Half-block steps along a winding line; a diagonal move also carves a corner cell
        // so consecutive cells always share a side.
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        // Half-block steps skip no cell on straight stretches. Running until the larger of the two
        // axes is past edge + 1 carries the tunnel past the square box's edge at any heading.
        double reach = (edge + 1) / Math.max(Math.abs(dx), Math.abs(dz));
        for (double t = from; t <= reach; t += 0.5) {
            // The winding grows in over the first WIND_LENGTH blocks.
            double side = WIND * Math.sin(t / WIND_LENGTH + phase) * Math.min(1, t / WIND_LENGTH);
            // (-dz, dx) is at right angles to the heading, so side shifts the line sideways.
            int x = (int) Math.floor(centreX + dx * t - dz * side);
            int z = (int) Math.floor(centreZ + dz * t + dx * side);
            // When both x and z change, the corner (lastX, z) is carved first so the two cells
            // share a side.
            if (lastX != Integer.MIN_VALUE && (x != lastX) && (z != lastZ)) add(grid, lastX, startY, z, keep, carve, floor);
            add(grid, x, startY, z, keep, carve, floor);
            lastX = x;
            lastZ = z;
        }
        return new EscapeTunnel(carve, floor);
    }

    /**
     * The light at the tunnel's last foot cell within {@code reach} of the centre, brighter
     * the further along it is, and at the cell above it if that is carved too.
     */
    public Map<Long, Integer> glow(double centreX, double centreZ, int startY, double reach) {
        List<Long> feet = carve.stream().filter(c -> CellKey.y(c) == startY).toList();
        int last = -1;
        for (int i = 0; i < feet.size(); i++) {
            long c = feet.get(i);
            // Foot cells beyond reach are ignored. If none is within reach, last stays -1.
            if (Math.hypot(CellKey.x(c) + 0.5 - centreX, CellKey.z(c) + 0.5 - centreZ) < reach) last = i;
        }
        // The first DARK_ENTRANCE foot cells stay unlit. For example, last 8 gives level 3, and
        // last 18 or more gives 13.
        int level = Math.min(GLOW, last - DARK_ENTRANCE);
        if (level < 1) return Map.of();
        long end = feet.get(last);
        Map<Long, Integer> glow = new LinkedHashMap<>();
        glow.put(end, level);
        long above = CellKey.of(CellKey.x(end), startY + 1, CellKey.z(end));
        if (carve.contains(above)) glow.put(above, level);
        return glow;
    }

    private static void add(VoxelGrid grid, int x, int y, int z, Set<Long> keep, Set<Long> carve, Set<Long> floor) {
        // Columns outside the grid get neither carve nor floor.
        if (!grid.contains(x, y, z)) return;
        for (int dy = 0; dy <= 1; dy++) {
            long cell = CellKey.of(x, y + dy, z);
            if (!keep.contains(cell)) carve.add(cell);
        }
        long under = CellKey.of(x, y - 1, z);
        // Only an open cell beneath gets a floor, and a kept cell never does.
        if (grid.contains(x, y - 1, z) && grid.open(x, y - 1, z) && !keep.contains(under)) {
            floor.add(under);
        }
    }
}
