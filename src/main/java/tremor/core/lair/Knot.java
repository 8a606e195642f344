package tremor.core.lair;

import java.util.Random;

import tremor.core.math.SeedMix;
import tremor.core.shape.SwallowBlots;

public final class Knot {
    public static final int FLOOR = 0, WALL = 1, ROOF = 2;

    // The chance of a roof knot and of a wall knot; the rest sit on the floor.
    static final double ROOFS = 0.20, WALLS = 0.38;

    // Reach, in blocks: walls are searched out to WALL_REACH, roofs taken at most ROOF_REACH up.
    static final double WALL_REACH = 6;
    static final int ROOF_REACH = 9;

    // How far a wall or roof knot starts off its face.
    static final double OUT = 0.35;
    public static final int OUT_TICKS = 5;

    // Face normals indexed by the side id (0..5).
    public static final int[] DX = {0, 0, 0, 0, -1, 1};
    /**
     * Side 0 faces down (a ceiling's underside), 1 up, 2 toward −z, 3 +z, 4 −x, 5 +x.
     */
    public static final int[] DY = {-1, 1, 0, 0, 0, 0};
    public static final int[] DZ = {0, 0, -1, 1, 0, 0};

    public final int kind;
    public final int x, y, z; // the block the knot is set in

    public final int side; // the face the knot sits on

    public final double mx, my, mz; // the mouth, on the face

    public final double lx, ly, lz; // where it lands

    private Knot(int kind, int x, int y, int z, int side,
                 double mx, double my, double mz, double lx, double ly, double lz) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.side = side;
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        this.lx = lx;
        this.ly = ly;
        this.lz = lz;
    }

    public static Knot of(LairShape shape, long seed, int index) {
        int[] s = shape.sleepers.get(index);
        // Each sleeper index gets its own stream, so one knot never depends on the order others
        // are made in.
        Random random = new Random(SeedMix.of(seed ^ 0x4B4E4F54L, 0x5100 + index));
        double draw = random.nextDouble();
        // The chances are cumulative. A draw under 0.20 tries the roof and, failing that, falls to
        // a wall since it is also under 0.58. A draw from 0.20 to 0.58 tries only the wall.
        Knot knot = draw < ROOFS ? roof(shape, s, random) : null;
        if (knot == null && draw < ROOFS + WALLS)
            knot = wall(shape, s, random);
        // The fallback sits in the block under the sleeper on its top face, with mouth and landing
        // both at the sleeper's cell centre.
        return knot != null ? knot
                : new Knot(FLOOR, s[0], s[1] - 1, s[2], 1, s[0] + 0.5, s[1], s[2] + 0.5,
                s[0] + 0.5, s[1], s[2] + 0.5);
    }

    /**
     * The start point: the mouth, pushed OUT off the face unless on the floor.
     */
    public double[] start() {
        double out = kind == FLOOR ? 0 : OUT;
        return new double[]{mx + DX[side] * out, my + DY[side] * out, mz + DZ[side] * out};
    }

    /**
     * How far the start sits above the landing point; zero on the floor.
     */
    public double drop() {
        return kind == FLOOR ? 0 : Math.max(0, start()[1] - ly);
    }

    /**
     * Ticks until landing: OUT_TICKS plus a share growing with the square root of the drop; zero
     * on the floor.
     */
    public int lands() {
        // A drop of 4 gives 5 + ceil(5·2) = 15 ticks. A knot with no drop still takes 5.
        return kind == FLOOR ? 0 : OUT_TICKS + (int) Math.ceil(OUT_TICKS * Math.sqrt(drop()));
    }

    /**
     * Whether the block lies in the knot's 3×3 patch of face or in the layer just behind it.
     */
    public boolean covers(int bx, int by, int bz) {
        int dx = bx - x, dy = by - y, dz = bz - z;
        int[] a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        int along = dx * a[0] + dy * a[1] + dz * a[2];
        int across = dx * b[0] + dy * b[1] + dz * b[2];
        int out = dx * DX[side] + dy * DY[side] + dz * DZ[side];
        // Out 0 is the face block's own layer and −1 the layer behind it, deeper into the solid.
        return Math.abs(along) <= 1 && Math.abs(across) <= 1 && (out == 0 || out == -1);
    }

    // A roof knot on the ceiling above the sleeper, if it is near enough and whole.
    private static Knot roof(LairShape shape, int[] s, Random random) {
        int top = shape.roofNear(s[0], s[1], s[2]);
        // roofNear signals no roof with Integer.MIN_VALUE. The reach counts from the sleeper's
        // level.
        if (top == Integer.MIN_VALUE || top - s[1] > ROOF_REACH || !whole(shape, s[0], top, s[2], 0))
            return null;
        return new Knot(ROOF, s[0], top, s[2], 0,
                s[0] + 0.3 + 0.4 * random.nextDouble(), top, s[2] + 0.3 + 0.4 * random.nextDouble(),
                s[0] + 0.5, s[1], s[2] + 0.5);
    }

    // A wall knot on the nearest whole face hit by rays on eight bearings from a random turn,
    // one or two blocks above the sleeper.
    private static Knot wall(LairShape shape, int[] s, Random random) {
        double turn = random.nextDouble() * 2 * Math.PI;
        int lift = 1 + random.nextInt(2);
        // One (u, v) spot on the face is shared by all eight rays.
        double u = 0.25 + 0.5 * random.nextDouble(), v = 0.25 + 0.5 * random.nextDouble();
        Knot best = null;
        // A later ray wins only by hitting a qualifying face strictly nearer; the loop bound stops
        // it at the current best.
        double bestFar = Double.MAX_VALUE;
        for (int k = 0; k < 8; k++) {
            double a = turn + k * Math.PI / 4;
            double cx = Math.cos(a), cz = Math.sin(a);
            int y = s[1] + lift, px = s[0], pz = s[2];
            if (!shape.air(px, y, pz))
                continue; // the ray starts inside a block
            for (double far = 0.25; far <= WALL_REACH && far < bestFar; far += 0.25) {
                int wx = (int) Math.floor(s[0] + 0.5 + cx * far), wz = (int) Math.floor(s[2] + 0.5 + cz * far);
                if (wx == px && wz == pz)
                    continue; // the ray ticks within its own cell
                if (shape.air(wx, y, wz)) {
                    px = wx;
                    pz = wz;
                    continue;
                } // still open: step on
                // Solid. A diagonal step picks its face by the open neighbour.
                int dx = px - wx, dz = pz - wz;
                if (dx != 0 && dz != 0) {
                    if (shape.air(wx + dx, y, wz))
                        dz = 0;
                    else
                        dx = 0;
                }
                // The face points back toward the last open cell the ray passed.
                int side = dz < 0 ? 2 : dz > 0 ? 3 : dx < 0 ? 4 : 5;
                // The face must be open in front and whole.
                if (shape.air(wx + DX[side], y, wz + DZ[side]) && whole(shape, wx, y, wz, side)) {
                    int[] o = SwallowBlots.ORIGIN[side], ua = SwallowBlots.AXIS_U[side], vb = SwallowBlots.AXIS_V[side];
                    double mx = wx + o[0] + ua[0] * u + vb[0] * v, my = y + o[1] + ua[1] * u + vb[1] * v,
                            mz = wz + o[2] + ua[2] * u + vb[2] * v;
                    int fx = wx + DX[side], fz = wz + DZ[side];
                    // Integer.MIN_VALUE again means no floor.
                    int floor = shape.floorNear(fx, y, fz);
                    // Land on the floor in front of the face, or below the sleeper if there is none.
                    best = floor == Integer.MIN_VALUE
                            ? new Knot(WALL, wx, y, wz, side, mx, my, mz, s[0] + 0.5, s[1], s[2] + 0.5)
                            : new Knot(WALL, wx, y, wz, side, mx, my, mz, fx + 0.5, floor, fz + 0.5);
                    bestFar = far;
                }
                // Any solid ends the ray, even one whose face fails, so a ray never sees past its
                // first wall.
                break;
            }
        }
        return best;
    }

    /**
     * Whether the face is solid with open air in front at its centre, and likewise at six or more
     * of the eight cells around it (those may sit one step in or out).
     */
    private static boolean whole(LairShape shape, int x, int y, int z, int side) {
        int[] a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
        int nx = DX[side], ny = DY[side], nz = DZ[side];
        int round = 0;
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++) {
                boolean open = false;
                // The centre must sit exactly on the face. A neighbour may sit one block in or
                // out, so an uneven face still counts.
                for (int k : (i == 0 && j == 0) ? new int[]{0} : new int[]{0, 1, -1}) {
                    int bx = x + a[0] * i + b[0] * j + nx * k, by = y + a[1] * i + b[1] * j + ny * k,
                            bz = z + a[2] * i + b[2] * j + nz * k;
                    open |= !shape.air(bx, by, bz) && shape.air(bx + nx, by + ny, bz + nz);
                }
                if (i == 0 && j == 0)
                    if (!open)
                        return false; // no face at the centre: whatever the eight say
                round += open && !(i == 0 && j == 0) ? 1 : 0;
            }
        // Two of the eight neighbours may be missing.
        return round >= 6;
    }
}
