package tremor.client.hollow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tremor.core.path.PathMap;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WebTexels;

/** Geometry of web faces, derived from the carved cells and the shared path maps: which faces
 * exist, their lit texels and rectangles, and the way direction across them. */
public final class VeinWeb {

    public static final int[] DX = WebTexels.DX, DY = WebTexels.DY, DZ = WebTexels.DZ;

    private static final double FALL = 14.0, FAR_STRENGTH = 0.45;
    private static final double DIM = 0.5;
    /** Front difference over which {@link #border} ramps from 0 to 1. */
    static final double BORDER = 2.5;

    private VeinWeb() {}

    /** Packs a block position and face direction: x and z in 24 bits, y in 12, dir in 3. */
    public static long key(int x, int y, int z, int dir) {
        // dir is not masked, so it must lie in 0..7 or it spills into y. Coordinates wrap: x and z
        // keep their low 24 bits and y its low 12, so y must stay in -2048..2047 to decode
        // unchanged.
        return (x & 0xFFFFFFL) << 39 | (z & 0xFFFFFFL) << 15 | (y & 0xFFFL) << 3 | dir;
    }

    static int x(long k) {
        // Bit 63 is always clear, so the shift leaves the 24 payload bits. The <<8>>8 pair
        // sign-extends them, turning 0xFFFFFF back into -1.
        return (int) (k >> 39) << 8 >> 8;
    }

    static int z(long k) {
        return (int) (k >> 15 & 0xFFFFFFL) << 8 >> 8;
    }

    static int y(long k) {
        // Sign-extends the 12-bit field, so -64 packs as 0xFC0 and decodes to -64 again.
        return (int) (k >> 3 & 0xFFFL) << 20 >> 20;
    }

    /** The face direction of a key. */
    static int dir(long k) {
        return (int) (k & 7);
    }

    public static int u(int t) {
        return WebTexels.u(t);
    }

    public static int v(int t) {
        return WebTexels.v(t);
    }

    public static int shade(int t) {
        return WebTexels.shade(t);
    }

    public static float n(int t) {
        return WebTexels.n(t);
    }

    public static float lag(int t) {
        return WebTexels.lag(t);
    }

    static final double LAG_MOST = 0.7;

    /* ===== carving ===== */

    /** Face keys that disappeared, and face keys to (re)build. */
    record Change(long[] gone, long[] make) {}

    /** Scans the box for solid faces next to open (or bare) cells that some map reaches. Returns the
     * faces of {@code had} no longer seen, and the new faces plus those whose creases changed since
     * {@code before}, nearest to {@code (px, py, pz)} first. */
    static Change change(PathMap.Cells cells, int[] box, PathMap.Cells before, Set<Long> had,
            List<PathMap> maps, Set<Long> bare, double px, double py, double pz) {
        long[] make = new long[4096];
        int m = 0;
        Set<Long> seen = new HashSet<>();
        int x0 = box[0], y0 = box[1], z0 = box[2], x1 = x0 + box[3], y1 = y0 + box[4], z1 = z0 + box[5];
        for (int y = y0; y < y1; y++)
            for (int z = z0; z < z1; z++)
                for (int x = x0; x < x1; x++) {
                    boolean open = cells.open(x, y, z), kept = bare.contains(VeinTrace.key(x, y, z));
                    if (!open && !kept || !reached(maps, x, y, z)) continue;
                    for (int d = 0; d < 6; d++) {
                        int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                        // only solid neighbours inside the box carry a face
                        if (nx < x0 || ny < y0 || nz < z0 || nx >= x1 || ny >= y1 || nz >= z1
                                || cells.open(nx, ny, nz) || bare.contains(VeinTrace.key(nx, ny, nz)))
                            continue;
                        // This relies on d ^ 1 being the opposite direction of d.
                        long k = key(nx, ny, nz, d ^ 1); // NEIGHBOR's face that looks at the cell
                        seen.add(k);
                        // A known face is rebuilt only when a crease cell changed. With no before
                        // snapshot it is never rebuilt.
                        if (had.contains(k) && (before == null || !creasesChanged(before, cells, k))) continue;
                        if (m == make.length) make = Arrays.copyOf(make, m * 2);
                        make[m++] = k;
                    }
                }
        // Every key of had not met in this scan counts as gone, including keys outside the box,
        // since seen only covers the box.
        long[] gone = had.stream().filter(k -> !seen.contains(k)).mapToLong(Long::longValue).toArray();
        // nearest-first: pack [quantized dist² <<32 | index] so sorting orders the faces by distance
        long[] near = new long[m];
        for (int i = 0; i < m; i++) {
            double dx = x(make[i]) - px, dy = y(make[i]) - py, dz = z(make[i]) - pz;
            // Squared distance is counted in sixteenths of a block squared. It is capped at
            // Integer.MAX_VALUE so the high word stays non-negative and the sort stays ascending.
            // A face 3 blocks away gets 144 << 32 | i, and equal distances keep scan order through
            // the index.
            near[i] = (long) Math.min(Integer.MAX_VALUE, (dx * dx + dy * dy + dz * dz) * 16) << 32 | i;
        }
        java.util.Arrays.sort(near);
        long[] sorted = new long[m];
        // The low 32 bits of each packed entry are the index into make.
        for (int i = 0; i < m; i++) sorted[i] = make[(int) near[i]];
        return new Change(gone, sorted);
    }

    /** Whether any map has a value at the cell's centre. */
    private static boolean reached(List<PathMap> maps, int x, int y, int z) {
        for (PathMap m : maps) {
            if (m == null) continue;
            if (!Double.isNaN(m.at(x + 0.5, y + 0.5, z + 0.5))) return true;
        }
        return false;
    }

    /** Whether any of the four in-plane neighbours of the face's open cell changed openness. */
    private static boolean creasesChanged(PathMap.Cells before, PathMap.Cells now, long kept) {
        int d = dir(kept);
        int ax = x(kept) + DX[d], ay = y(kept) + DY[d], az = z(kept) + DZ[d];
        int[] a = SwallowBlots.AXIS_U[d], b = SwallowBlots.AXIS_V[d];
        for (int e = 0; e < 4; e++) {
            // Edges 0 and 1 step along +U and -U, edges 2 and 3 along +V and -V.
            int dx = e < 2 ? a[0] : b[0], dy = e < 2 ? a[1] : b[1], dz = e < 2 ? a[2] : b[2];
            int sgn = e % 2 == 0 ? 1 : -1;
            int cx = ax + sgn * dx, cy = ay + sgn * dy, cz = az + sgn * dz;
            if (before.open(cx, cy, cz) != now.open(cx, cy, cz)) return true;
        }
        return false;
    }

    /* ===== the derived face ===== */

    public static Face face(PathMap.Cells cells, long key, java.util.List<PathMap> maps) {
        return face(cells, key, maps, 1.0);
    }

    public static Face face(PathMap.Cells cells, long key, java.util.List<PathMap> maps, double share) {
        return face(cells, key, maps, share, 0);
    }

    public static Face face(PathMap.Cells cells, long key, List<PathMap> maps, double share, double least) {
        return new Face(key, WebTexels.texels(cells, x(key), y(key), z(key), dir(key), maps, share, least));
    }

    /** One web face: its decoded key, lit texels and the rectangles covering them. */
    public static final class Face {
        final long key;
        final int bx, by, bz, dir;
        public final int[] texels, rects;
        double born = Double.NaN;
        double gone = Double.NaN;
        /** Cached per-map way coefficients (value, x slope, z slope). */
        public float[] ways;
        int waysVersion = Integer.MIN_VALUE;

        Face(long key, int[] texels) {
            this.key = key;
            this.bx = x(key);
            this.by = y(key);
            this.bz = z(key);
            this.dir = dir(key);
            this.texels = texels;
            this.rects = VeinWeb.rects(texels);
        }

        /** The open cell the face looks into. */
        int ax() {
            return bx + DX[dir];
        }

        int ay() {
            return by + DY[dir];
        }

        int az() {
            return bz + DZ[dir];
        }
    }

    static double heart(double s) {
        return WebTexels.heart(s);
    }

    static int[] texels(PathMap.Cells cells, int bx, int by, int bz, int dir, double heart) {
        return WebTexels.texels(cells, bx, by, bz, dir, heart);
    }

    /** Merges texels into rectangles per shade, packed as u | v << 4 | (w-1) << 8 | (h-1) << 12 | shade << 16. */
    static int[] rects(int[] texels) {
        // Four shades of sixteen rows, each row a 16-bit mask of lit u columns. Shade must stay in
        // 0..3, and u and v in 0..15.
        int[] rows = new int[64];
        // Room for 256 quads of u, v, w, h, one per cell of a 16 by 16 face.
        int[] tmp = new int[1024];
        int[] out = new int[texels.length];
        for (int t : texels) {
            rows[shade(t) * 16 + v(t)] |= 1 << u(t);
        }
        int n = 0;
        for (int s = 0; s < 4; s++) {
            int c = SwallowBlots.rects(rows, s * 16, tmp);
            for (int k = 0; k < c; k++) {
                // u = 2, v = 3, w = 4, h = 1 and shade 1 pack to 2 | 48 | 768 | 65536 = 66354. w
                // and h are stored minus one, so each fits 1..16.
                out[n++] = tmp[4 * k] | tmp[4 * k + 1] << 4 | (tmp[4 * k + 2] - 1) << 8
                        | (tmp[4 * k + 3] - 1) << 12 | s << 16;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Per map: the value at the floor under the cell and its x and z slopes. */
    public static float[] ways(PathMap.Cells cells, List<PathMap> maps, int ax, int ay, int az) {
        int[] f = WebTexels.floor(cells, ax, ay, az);
        // Holds three floats per map in maps order. A null map yields a NaN value and zero slopes.
        float[] w = new float[3 * maps.size()];
        for (int h = 0; h < maps.size(); h++) {
            PathMap m = maps.get(h);
            double c = m == null ? Double.NaN : m.at(f[0] + 0.5, f[1] + 0.5, f[2] + 0.5);
            w[3 * h] = (float) c;
            w[3 * h + 1] = (float) slope(c, column(cells, m, f, 1, 0), column(cells, m, f, -1, 0));
            w[3 * h + 2] = (float) slope(c, column(cells, m, f, 0, 1), column(cells, m, f, 0, -1));
        }
        return w;
    }

    /** The map value at the neighbouring column's floor, or one step up, or NaN. */
    private static double column(PathMap.Cells cells, PathMap m, int[] f, int dx, int dz) {
        int x = f[0] + dx;
        int z = f[2] + dz;
        if (m == null) {
            return Double.NaN;
        }
        if (cells.open(x, f[1], z)) {
            int[] g = WebTexels.floor(cells, x, f[1], z);
            return m.at(g[0] + 0.5, g[1] + 0.5, g[2] + 0.5);
        }
        // A neighbour blocked at floor height is read one step up. If that is blocked too, there
        // is no value.
        return cells.open(x, f[1] + 1, z) ? m.at(x + 0.5, f[1] + 1.5, z + 0.5) : Double.NaN;
    }

    /** Central difference where both sides exist, one-sided otherwise, clamped to ±1.5. */
    private static double slope(double c, double plus, double minus) {
        boolean p = !Double.isNaN(plus);
        boolean m = !Double.isNaN(minus);
        // With c = 5, plus = 7 and minus = 4 the slope is 1.5. A lone plus of 7 gives 2, which is
        // clamped to 1.5.
        double g = p && m ? (plus - minus) / 2.0 : p ? plus - c : m ? c - minus : 0.0;
        // A NaN centre with one side present gives NaN here, which becomes a flat 0.
        return Double.isNaN(g) ? 0.0 : Math.max(-1.5, Math.min(1.5, g));
    }

    /** The way value of map {@code h} at a texel of the face, including the texel's lag. */
    public static double way(Face f, int h, int t) {
        float[] w = f.ways;
        int[] o = SwallowBlots.ORIGIN[f.dir];
        int[] a = SwallowBlots.AXIS_U[f.dir];
        int[] b = SwallowBlots.AXIS_V[f.dir];
        double fu = (u(t) + 0.5) / 16.0;
        double fv = (v(t) + 0.5) / 16.0;
        // This is the texel centre's offset from the open cell's centre. o, a and b place it on
        // the face in block units, and subtracting the step and 0.5 moves the origin to the middle
        // of the open cell. y is ignored.
        double dx = o[0] + a[0] * fu + b[0] * fv - DX[f.dir] - 0.5;
        double dz = o[2] + a[2] * fu + b[2] * fv - DZ[f.dir] - 0.5;
        // f.ways must already hold ways() for this face's open cell.
        return w[3 * h] + w[3 * h + 1] * dx + w[3 * h + 2] * dz + lag(t);
    }

    public static double strength(double s) {
        // Runs from 1.0 at s <= 0 down toward 0.45. At s = 14 it is 0.45 + 0.55/e, about 0.65.
        return FAR_STRENGTH + 0.55 * Math.exp(-Math.max(0.0, s) / FALL);
    }

    /** Smoothstep of how far {@code other} lies beyond {@code own}; a NaN neighbour counts as 1. */
    static double border(double own, double other) {
        if (Double.isNaN(other)) {
            return 1.0;
        }
        double x = (other - own) / BORDER;
        // The negated test also sends a NaN own value to 0. A difference of 1.25 gives x = 0.5 and
        // a result of 0.5.
        return !(x > 0.0) ? 0.0 : x >= 1.0 ? 1.0 : x * x * (3.0 - 2.0 * x);
    }

    /** Whether the slopes of maps {@code h} and {@code g} point within 45 degrees of each other. */
    static boolean together(float[] w, int h, int g) {
        double dot = w[3 * h + 1] * w[3 * g + 1] + w[3 * h + 2] * w[3 * g + 2];
        double hh = w[3 * h + 1] * w[3 * h + 1] + w[3 * h + 2] * w[3 * h + 2];
        double gg = w[3 * g + 1] * w[3 * g + 1] + w[3 * g + 2] * w[3 * g + 2];
        // Comparing squares avoids roots: a positive dot with cos squared above 0.5 means an angle
        // under 45 degrees. A zero slope on either side never counts as together.
        return dot > 0.0 && dot * dot > 0.5 * hh * gg;
    }

    public static int level(double t, double n, double strength) {
        int level = PulseShade.shade(t, n, strength, false);
        // Weak strength drops levels above 2 by two. strength(s) falls under 0.5 once s exceeds 14
        // ln 11, about 33.6.
        return level > 2 && strength < 0.5 ? level - 2 : level;
    }

    public static int level(double t, int texel, double strength) {
        int level = PulseShade.shade(t, n(texel), strength, false, ODD[texel >> 12 & 0xff]);
        return level > 2 && strength < 0.5 ? level - 2 : level;
    }

    /** PulseShade parity per texel n byte. */
    private static final boolean[] ODD = new boolean[256];

    static {
        for (int k = 0; k < 256; k++) {
            // This block must stay after the ODD declaration. k << 12 puts the byte where level
            // reads it back with texel >> 12 & 0xff.
            ODD[k] = PulseShade.odd(n(k << 12));
        }
    }
}
