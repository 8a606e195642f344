package tremor.client.hollow.parts;

import java.util.Arrays;

import tremor.core.shape.SwallowBlots;
import tremor.hollow.parts.SurfacePath;

/** A part's surface on one block face, as a 16×16 grid of cells:
 * cell (u,v) covers u/16..(u+1)/16 across the face. */
public final class Tile {
    public static final byte RIM = 0, BODY = 1, BRIGHT = 2, CORE = 3,
        HALO = 4, SHADE = 5, CREST = 6;

    public final double x, y, z;      // block position of the face
    public final int side;            // face index
    public final boolean free;

    /** NaN = no cell here. */
    public final float[] h = new float[256];
    /** Arc coordinate per cell, and a stable per-cell noise in [0,1). */
    public final float[] arc = new float[256];
    public final float[] n = new float[256];
    public final byte[] role = new byte[256];
    public final byte[] group = new byte[256];

    /** Current pose: height and look per cell. */
    public final float[] nowHigh = new float[256];
    public final int[] nowLook = new int[256];

    public Tile(double x, double y, double z, int side, boolean free) {
        this.x = x; this.y = y; this.z = z; this.side = side; this.free = free;
        // Every cell starts absent; has() relies on the NaN.
        Arrays.fill(h, Float.NaN);
    }

    public static Tile on(long face) {
        return new Tile(SurfacePath.x(face), SurfacePath.y(face),
                SurfacePath.z(face), SurfacePath.side(face), false);
    }

    public boolean has(int cell) { return !Float.isNaN(h[cell]); }

    /** Sets a cell unless it already holds a higher one; out-of-range
     * cells are ignored. */
    public void set(int u, int v, float height, byte kind, float arcLen,
            int group) {
        if (u < 0 || u > 15 || v < 0 || v > 15) return;
        // Row-major: v selects the row of 16.
        int cell = v * 16 + u;
        // A later call with equal or greater height replaces the cell, so ties go to the last
        // writer.
        if (!(has(cell) && h[cell] > height)) {
            h[cell] = height; role[cell] = kind; arc[cell] = arcLen;
            this.group[cell] = (byte) group;
            // Noise depends only on the cell's world position and side, so it is identical
            // whenever the tile is rebuilt.
            n[cell] = number(u, v);
        }
    }

    /** The world point at face coords (u,v in 0..16) pushed out along the
     * face normal by out sixteenths. */
    public void point(double u, double v, double out, double[] into) {
        int[] o = SwallowBlots.ORIGIN[side];
        int[] a = SwallowBlots.AXIS_U[side];
        int[] b = SwallowBlots.AXIS_V[side];
        // The axes, out and the face coords are in sixteenths; dividing by 16 gives blocks.
        into[0] = x + o[0] + (a[0] * u + b[0] * v + SurfacePath.DX[side] * out) / 16;
        into[1] = y + o[1] + (a[1] * u + b[1] * v + SurfacePath.DY[side] * out) / 16;
        into[2] = z + o[2] + (a[2] * u + b[2] * v + SurfacePath.DZ[side] * out) / 16;
    }

    /** A world point → this face's (u,v) coords (may fall outside 0..16). */
    public double[] uv(double px, double py, double pz) {
        int[] o = SwallowBlots.ORIGIN[side];
        int[] a = SwallowBlots.AXIS_U[side];
        int[] b = SwallowBlots.AXIS_V[side];
        double dx = px - x - o[0], dy = py - y - o[1], dz = pz - z - o[2];
        // Only the u and v axes are projected onto, so any offset along the normal is dropped.
        return new double[]{16 * (dx * a[0] + dy * a[1] + dz * a[2]),
            16 * (dx * b[0] + dy * b[1] + dz * b[2])};
    }

    private float number(int u, int v) {
        double[] p = new double[3];
        point(u + 0.5, v + 0.5, 0, p);       // cell centre on the face
        // y is folded with the side so that faces sharing a point still get different noise.
        return (float) unit((long) Math.floor(p[0] * 16), (long) Math.floor(p[1] * 16)
                * 7 + side, (long) Math.floor(p[2] * 16));
    }

    /** Hashes three longs to [0,1). */
    public static double unit(long a, long b, long c) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL
                ^ c * 0x165667B19E3779F1L;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B5L;
        h ^= h >>> 32; h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // The top 53 bits scaled by 2^-53 give a double in [0,1), never reaching 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
