package tremor.core.lair;

import java.util.Arrays;
import java.util.Set;

import tremor.core.math.SeedMix;
import tremor.core.shape.SwallowBlots;

/**
 * Oil stains on a lair's walls and floors: which blocks take oil, and the 16x16 stain mask of
 * one block face, drawn from a smooth level field so that neighbouring faces agree at their
 * shared edges.
 */
public final class LairOil {
    private LairOil() {}

    /** Stain tones, darkest first. */
    public static final int BLACK = 0, SOAK = 1, WET = 2;

    /** Scale of the patch noise that decides where oil lies, in blocks. */
    static final double ZONE_XZ = 3.3;
    static final double ZONE_Y = 2.6;

    /** Scale and strength of the coarse lobes on a stain's edge. */
    static final double LOBE = 14.0;
    static final double LOBE_MUCH = 0.13;

    /** Scale and strength of the finer wander on a stain's edge. */
    static final double FRAY = 4.0;
    static final double FRAY_MUCH = 0.045;

    /** Per-pixel dither strength. */
    static final double JITTER = 0.006;

    /** Spot noise scale, and the level above which spots add drops. */
    static final double SPOT = 3.5;
    static final double SPOT_EDGE = 0.8;

    /** How much high spots add and low spots take away. */
    static final double DROP = 0.16;
    static final double HOLE = 0.06;

    /** Depth thresholds for the lighter tones. */
    static final double SOAKED = 0.02;
    static final double DAMP = 0.04;

    /** Zones this close to the route's end carry no oil. */
    static final int MOUTH = 12;

    /** Zones over which the oil fades out before that. */
    static final int MOUTH_FADE = 6;

    /** Corner levels beyond these bounds skip the per-pixel pass. */
    private static final double REACH = 0.3105;
    /**
     * REACH is the most the per-pixel terms can raise a level (0.065 + 0.0225 + 0.003 from the
     * edge terms, plus DROP 0.16), plus DAMP 0.04, plus 0.02. INSIDE is the most they can lower it
     * (0.0905 + HOLE 0.06), plus 0.02.
     */
    private static final double INSIDE = 0.17049999999999998;

    /**
     * The salts must stay distinct so that the noise layers do not repeat each other.
     */
    private static final int SALT_LOBE = 0x10be;
    private static final int SALT_FRAY = 0xf4a7;
    private static final int SALT_SPOT = 0x5b07;
    private static final int SALT_JITTER = 0x7177;
    private static final int SALT_FIELD = 0x51ed;

    /** The level field a face pass reads. */
    public interface Field {
        /** The oil level that a block's side gives at a point. */
        double level(int qx, int qy, int qz, int qSide, double px, double py, double pz);

        /** How much the patch noise counts; the rest stands at a flat 0.5. */
        default double zones() {
            return 1.0;
        }

        /** Whether a block counts as open space. */
        boolean open(int qx, int qy, int qz);
    }

    /** A block's zone: the least zone among its six neighbours, MAX when none has one. */
    public static int zone(LairShape in, int qx, int qy, int qz) {
        // MAX means no neighbour is in the air map. Callers test for it, so keep the sentinel.
        int from = Integer.MAX_VALUE;
        for (int d = 0; d < 6; d++) {
            Integer cell = in.air.get(LairShape.key(qx + DX[d], qy + DY[d], qz + DZ[d]));
            from = cell == null ? from : Math.min(from, cell);
        }
        return from;
    }

    /** Face offsets: -y, +y, -z, +z, -x, +x; odd indices point forward. */
    private static final int[] DX = {0, 0, 0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0, 0, 0};
    private static final int[] DZ = {0, 0, -1, 1, 0, 0};

    /**
     * The share of blocks that take oil: zone -1 is the heart, other zones thin out toward the
     * route's end and carry none at its last stretch.
     */
    public static double share(LairShape crater, int qx, int qy, int qz, int qZone, boolean below) {
        if (qZone == -1) {
            // Heart floors are fully oiled within 2.2 of the centre. Heart walls take 0.62 up to
            // two blocks over the floor and 0.92 above that.
            int over = qy - crater.heart.floorAt(qx, qz);
            return below
                    ? (Math.hypot(qx - crater.heart.x, qz - crater.heart.z) < 2.2
                            ? 1.0 : 0.34)
                    : (over <= 2 ? 0.62 : 0.92);
        }
        // deep runs from 1 at zone 0 toward 0. For a route of 30 at zone 15: deep 0.5, floor 0.23,
        // wall 0.45.
        double deep = 1.0 - (double) qZone / crater.route.size();
        return qZone >= crater.route.size() - MOUTH
                ? 0.0
                : (below ? 0.08 + 0.3 * deep : 0.15 + 0.6 * deep);
    }

    /**
     * Whether a block takes oil: its share compared against smooth spatial noise and a little
     * per-block scatter.
     */
    public static boolean oiled(LairShape crater, long seed, int qx, int qy, int qz,
                                int qZone, boolean below) {
        double share = share(crater, qx, qy, qz, qZone, below);
        // Shares of 0 or 1 settle the answer without any noise.
        if (share <= 0.0 || share >= 1.0) {
            return share >= 1.0;
        }
        double n = noise(seed ^ SALT_FIELD, qx / ZONE_XZ, qy / ZONE_Y, qz / ZONE_XZ)
                + (unit(seed, qx, qy, qz) - 0.5) * 0.14;
        // This uses the same pull toward 0.5 as level(), so oiled blocks and stained faces agree.
        // Share 0.3 gives a threshold of 0.34.
        return n < 0.5 + (share - 0.5) * 0.8;
    }

    /**
     * Fills one face's stain mask, sixteen rows per tone, and reports whether any pixel is
     * stained.
     *
     * <p>`qZone`: the block's zone, or MAX when none of its neighbours has one.
     */
    public static boolean face(LairShape crater, long seed, Set<Long> taken,
                               int qx, int qy, int qz, int qSide, int qZone, int[] stage) {
        return face(crater, seed, taken, qx, qy, qz, qSide, qZone, stage, Long.MIN_VALUE);
    }

    /**
     * As [#face], with one block counted as open even when it is solid.
     */
    public static boolean face(LairShape crater, long seed, Set<Long> taken, int qx, int qy, int qz,
                               int qSide, int qZone, int[] stage, long openKey) {
        Field field = new Field() {
            @Override
            public boolean open(int cx, int cy, int cz) {
                long key = LairShape.key(cx, cy, cz);
                // The forced key counts as open even when solid, and taken blocks count as closed.
                return key == openKey
                        || (crater.air(cx, cy, cz) && !taken.contains(key));
            }

            @Override
            public double level(int rx, int ry, int rz, int side, double px, double py,
                                double pz) {
                // The face's own block keeps the given zone. A neighbour without a zone borrows it
                // too.
                int zone = rx == qx && ry == qy && rz == qz ? qZone : LairOil.zone(crater, rx, ry, rz);
                // side 1 faces up: a floor
                return LairOil.level(crater, px, py, pz,
                        zone == Integer.MAX_VALUE ? qZone : zone,
                        side == 1);
            }
        };
        // stage needs at least 48 ints: three tones by sixteen rows, each int a 16-bit column
        // mask.
        Arrays.fill(stage, 0, 48, 0);
        double[] d = new double[256];
        if (!depths(field, seed, qx, qy, qz, qSide, 0.0, d)) {
            return false;
        }
        boolean shaded = false;
        for (int t = 0; t < 256; t++) {
            int look = tone(d[t]);
            if (look >= 0) {
                // t >> 4 is the row and t & 15 the column, matching d[16 * i + j].
                stage[16 * look + (t >> 4)] |= 1 << (t & 15);
                shaded = true;
            }
        }
        return shaded;
    }

    /** A depth value's tone, or -1 for clean. */
    public static int tone(double d) {
        // Above 0 is black, (-0.02, 0] is soaked, (-0.04, -0.02] is wet, and anything lower is
        // clean.
        return d > 0 ? BLACK : d > -SOAKED ? SOAK : d > -DAMP ? WET : -1;
    }

    /**
     * The depth below the oil level of each pixel of a face, or false when the face carries no
     * stain at all.
     */
    public static boolean depths(Field field, long seed, int qx, int qy, int qz, int qSide,
                                 double tighten, double[] d) {
        int side = qSide;
        int[] o = SwallowBlots.ORIGIN[side];
        int[] u = SwallowBlots.AXIS_U[side];
        int[] v = SwallowBlots.AXIS_V[side];

        // Coarse gate: levels at nine points of the face; a face wholly outside the bands
        // needs no per-pixel pass.
        double[] corner = new double[9];
        double up = -1.0;
        double down = 1.0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The points sit at pixels 0, 8 and 16 along u and v: corners, edge midpoints and
                // the centre.
                double px = qx + o[0] + (u[0] * 8 * j + v[0] * 8 * i) / 16.0;
                double py = qy + o[1] + (u[1] * 8 * j + v[1] * 8 * i) / 16.0;
                double pz = qz + o[2] + (u[2] * 8 * j + v[2] * 8 * i) / 16.0;
                // The centre reads only this block. Edge and corner points average every bordering
                // side, so faces that share an edge compute the same value there.
                double shared = j == 1 && i == 1 ? Double.NaN : shared(field, px, py, pz);
                double s = (Double.isNaN(shared)
                        ? field.level(qx, qy, qz, side, px, py, pz) : shared)
                        - (field.zones() * noise(seed ^ SALT_FIELD,
                        (px - 0.5) / ZONE_XZ, (py - 0.5) / ZONE_Y, (pz - 0.5) / ZONE_XZ)
                        + (1.0 - field.zones()) * 0.5);
                corner[3 * i + j] = s;
                up = Math.max(up, s);
                down = Math.min(down, s);
            }
        }
        // A larger tighten widens both bands, so fewer faces take the shortcut.
        if (up < -REACH - tighten) {
            return false;
        }
        if (down > INSIDE + tighten) {
            // Wholly under the level: every pixel is stained.
            Arrays.fill(d, 1.0);
            return true;
        }

        // Coarse lobe grid, five by five over the face.
        double[] lobe = new double[25];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // These are in sixteenths of a block, with a grid step of 4 pixels covering both
                // edges.
                double a = 16 * (qx + o[0]) + u[0] * 4 * j + v[0] * 4 * i;
                double b = 16 * (qy + o[1]) + u[1] * 4 * j + v[1] * 4 * i;
                double c = 16 * (qz + o[2]) + u[2] * 4 * j + v[2] * 4 * i;
                lobe[5 * i + j] = noise(seed ^ SALT_LOBE, a / LOBE, b / LOBE, c / LOBE);
            }
        }

        int[] basis = new int[3];
        int[] at = {qx, qy, qz};
        for (int k = 0; k < 3; k++) {
            // These are the sixteenth-lattice coordinates of pixel (0,0). An axis that u or v runs
            // down drops by one, so each pixel covers [g, g+1). On the normal axis of a face at o
            // = 1 it also drops by one, keeping the sample inside the block.
            basis[k] = 16 * (at[k] + o[k]) - (u[k] >= 0 && v[k] >= 0 ? 0 : 1)
                    - (u[k] == 0 && v[k] == 0 && o[k] == 1 ? 1 : 0);
        }
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int gx = basis[0] + u[0] * j + v[0] * i;
                int gy = basis[1] + u[1] * j + v[1] * i;
                int gz = basis[2] + u[2] * j + v[2] * i;
                // Every term is centred on 0.5, so each moves the level by at most half its
                // strength.
                double point = between(corner, 3, (j + 0.5) / 8.0, (i + 0.5) / 8.0)
                        - LOBE_MUCH * (between(lobe, 5, (j + 0.5) / 4.0, (i + 0.5) / 4.0) - 0.5)
                        - FRAY_MUCH * (noise(seed ^ SALT_FRAY, (gx + 0.5) / FRAY,
                        (gy + 0.5) / FRAY, (gz + 0.5) / FRAY) - 0.5)
                        - JITTER * (unit(seed ^ SALT_JITTER, gx, gy, gz) - 0.5);
                double spot = noise(seed ^ SALT_SPOT, (gx + 0.5) / SPOT, (gy + 0.5) / SPOT,
                        (gz + 0.5) / SPOT);
                // A spot above 0.8 adds up to DROP, and one below 0.2 takes away up to HOLE. Spot
                // 0.9 adds 0.08.
                point += spot > SPOT_EDGE
                        ? DROP * (spot - SPOT_EDGE) / (1.0 - SPOT_EDGE)
                        : spot < 1.0 - SPOT_EDGE
                        ? -HOLE * (1.0 - SPOT_EDGE - spot) / (1.0 - SPOT_EDGE) : 0.0;
                d[16 * i + j] = point;
            }
        }
        return true;
    }

    /**
     * The oil level at a point, from its zone and whether it lies on a floor; around the heart
     * it eases with distance from the centre or height over the floor.
     */
    static double level(LairShape crater, double px, double py, double pz, int qZone, boolean below) {
        double share;
        double fade = 1.0;
        if (qZone == -1 && below) {
            double from = Math.hypot(px - 0.5 - crater.heart.x, pz - 0.5 - crater.heart.z);
            // Full share within 1.5 of the centre, easing to 0.34 by 3.1.
            share = 1.0 - 0.66 * ease(Math.max(0.0, Math.min(1.0, (from - 1.5) / 1.6)));
        } else if (qZone == -1) {
            double over = py - 0.5 - crater.heart.floorAt(
                    (int) Math.floor(px), (int) Math.floor(pz));
            // 0.62 up to 1.5 over the floor, easing up to 0.92 by 3.5.
            share = 0.62 + 0.3 * ease(Math.max(0.0, Math.min(1.0, (over - 1.5) / 2.0)));
        } else {
            int stages = crater.route.size();
            double deep = 1.0 - (double) qZone / stages;
            share = below ? 0.08 + 0.3 * deep : 0.15 + 0.6 * deep;
            double from = stages - MOUTH - qZone;
            // Full oil at six or more zones before the mouth. For a route of 30 at zone 15, from
            // is 3 and fade is 0.5, so the level drops by 0.3.
            fade = Math.max(0.0, Math.min(1.0, from / MOUTH_FADE));
        }
        // The share is pulled toward 0.5, and lowered where the oil fades out.
        return 0.5 + (share - 0.5) * 0.8 - 0.6 * (1.0 - fade);
    }

    /**
     * The mean level given by the open-to-solid block sides near a point, or NaN when there are
     * none.
     */
    static double shared(Field field, double x, double y, double z) {
        // The ±0.25 window spans two blocks on an axis only where the point lies on a block
        // boundary.
        int x0 = (int) Math.floor(x - 0.25);
        int x1 = (int) Math.floor(x + 0.25);
        int y0 = (int) Math.floor(y - 0.25);
        int y1 = (int) Math.floor(y + 0.25);
        int z0 = (int) Math.floor(z - 0.25);
        int z1 = (int) Math.floor(z + 0.25);
        double sum = 0.0;
        int count = 0;
        for (int a = x0; a <= x1; a++) {
            for (int b = y0; b <= y1; b++) {
                for (int c = z0; c <= z1; c++) {
                    // forward faces only: every interior face is visited exactly once (its low
                    // block's forward face), instead of twice from both sides.
                    for (int side = 1; side < 6; side += 2) {
                        int ax = a + DX[side];
                        int by = b + DY[side];
                        int cz = c + DZ[side];
                        // Neighbours outside the window are left out.
                        if (ax > x1 || by > y1 || cz > z1) {
                            continue;
                        }
                        boolean open = field.open(a, b, c);
                        if (open == field.open(ax, by, cz)) {
                            continue;
                        }
                        // The side taken is always the solid block's side that faces the open one.
                        int qx = open ? ax : a;
                        int qy = open ? by : b;
                        int qz = open ? cz : c;
                        sum += field.level(qx, qy, qz, open ? (side ^ 1) : side, x, y, z);
                        count++;
                    }
                }
            }
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    /** Bilinear read over a square grid, coordinates in cell units. */
    private static double between(double[] grid, int edge, double s, double t) {
        // The clamp keeps i + 1 inside the grid when s reaches edge - 1.
        int i = Math.min(edge - 2, (int) s);
        int j = Math.min(edge - 2, (int) t);
        double fs = s - i;
        double ft = t - j;
        // s walks the columns and t the rows, the same layout as grid[row * edge + column].
        return (grid[j * edge + i] * (1.0 - fs) + grid[j * edge + i + 1] * fs) * (1.0 - ft)
                + (grid[(j + 1) * edge + i] * (1.0 - fs) + grid[(j + 1) * edge + i + 1] * fs) * ft;
    }

    /** Deterministic scatter in [0,1) on an integer lattice. */
    static double unit(long seed, int x, int y, int z) {
        long h = SeedMix.of(seed, LairShape.key(x, y, z));
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in [0,1). */
    static double noise(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = ease(x - x0);
        double fy = ease(y - y0);
        double fz = ease(z - z0);
        double sum = 0.0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1;
            int dy = corner >> 1 & 1;
            int dz = corner >> 2;
            sum += unit(seed, x0 + dx, y0 + dy, z0 + dz)
                    * (dx == 0 ? 1.0 - fx : fx)
                    * (dy == 0 ? 1.0 - fy : fy)
                    * (dz == 0 ? 1.0 - fz : fz);
        }
        // The eight weights sum to 1, so the result stays within the lattice values' range.
        return sum;
    }

    private static double ease(double t) {
        return t * t * (3.0 - 2.0 * t);
    }
}
