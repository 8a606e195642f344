package tremor.core.shape;

import java.util.Arrays;
import java.util.List;

import tremor.core.noise.PerlinNoise;
import tremor.core.path.PathMap;

/**
 * Procedural cobweb texture for one block face, carved per texel from rotated copies of a
 * Perlin noise field in {@link SwallowBlots}' face frames.
 * <p>
 * Three kinds of texel are produced: cords running in from creased face edges, strands, and
 * cross strands. A growth field over the face and the {@code heart} value (from path distance)
 * decide how dense the web is.
 * <p>
 * Each texel is bit-packed: u4 v4 shade2 kind2 n8 lag8.
 */
public final class WebTexels {

    /** Neighbour offsets per face direction. */
    public static final int[] DX = {0, 0, 0, 0, -1, 1}, DY = {-1, 1, 0, 0, 0, 0}, DZ = {0, 0, -1, 1, 0, 0};

    /** Distance scale of {@link #heart(double)}. */
    static final double NEAR = 6.0;

    /** Noise frequencies of the strand, cross-strand, growth and cord fields. */
    private static final double STRANDS = 0.42, CROSS = 0.78, GROWTH = 0.11, CORD = 0.85;
    /** Noise frequency of the gate deciding where cords run. */
    private static final double CORD_RUN = 0.32;
    /** The lag field's base frequency. */
    private static final double LAG = 0.30;
    /** Strand half-width per unit of noise frequency. */
    private static final double SLOPE = 0.10625;
    private static final double FLAT = 0.25;
    /** Extra half-width that keeps cross strands clear of strands away from the edges. */
    private static final double GAP = 1.5;
    /** Rotation that breaks the axis alignment of the noise lattice. */
    private static final double[] TURN = turn(0.83, 0.61, 0.47);
    /** Scale of the lag field. */
    public static final double LAG_MOST = 0.70;

    /** The texel kinds, stored in bits 10..11. */
    static final int CORD_KIND = 0, STRAND = 1, CROSS_STRAND = 2;

    /** Cord slots per face edge. */
    private static final int CORDS = 5;

    private WebTexels() {
    }

    public static int u(int packed) {
        return packed & 0xF;
    }

    public static int v(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int shade(int packed) {
        return packed >> 8 & 0x3;
    }

    /** The texel's hash value, 0..1. */
    public static float n(int packed) {
        // The +0.5 reads the middle of each of the 256 buckets, so 0 gives about 0.002 and 255
        // about 0.998.
        return ((packed >> 12 & 0xFF) + 0.5f) / 256f;
    }

    /** The texel's lag, -1.27..1.27 (0.01 steps). */
    public static float lag(int packed) {
        // The byte cast sign-extends bits 20..27, so a stored 0xFB reads back as -0.05.
        return (byte) (packed >> 20) / 100f;
    }

    private static int pack(int u, int v, int shade, int kind, double n, double lag) {
        int n8 = Math.min(255, (int) (n * 256));
        // Clamped to ±1.27 so the hundredths fit a signed byte.
        int l = (int) Math.round(Math.max(-1.27, Math.min(1.27, lag)) * 100);
        // Only the lag is masked. u and v must be 0..15, and shade and kind 0..3, or they spill
        // into the next field.
        return u | v << 4 | shade << 8 | kind << 10 | n8 << 12 | (l & 0xFF) << 20;
    }

    /** Bakes one face, taking the heart from the smallest distance any of the path maps gives at
     *  the floor below the face's neighbour cell; maps that are null or give {@code NaN} are
     *  skipped. The resulting heart is clamped to {@code depth..1}. */
    public static int[] texels(PathMap.Cells cells, int bx, int by, int bz, int dir,
                               List<PathMap> maps, double share, double depth) {
        int[] na = floor(cells, bx + DX[dir], by + DY[dir], bz + DZ[dir]);
        double heart = Double.NaN;
        for (PathMap map : maps) {
            double d = map == null ? Double.NaN : map.at(na[0] + 0.5, na[1] + 0.5, na[2] + 0.5);
            // This is true for the first usable distance, while heart is still NaN, and afterwards
            // only for a smaller one, so the minimum is kept.
            if (!Double.isNaN(d) && !(d >= heart)) heart = d;
        }
        // With no usable map the heart stays NaN, heart() gives 0, and the result is depth.
        return texels(cells, bx, by, bz, dir, Math.max(depth, Math.min(1.0, share * heart(heart))));
    }

    /** Falls off exponentially with the distance; negative or {@code NaN} distances give 0. */
    public static double heart(double distance) {
        // A distance of 6 gives e^-1, about 0.37; a distance of 0 gives 1.
        return distance >= 0 ? Math.exp(-distance / NEAR) : 0;
    }

    /** Drops through up to four open cells to the resting surface; when no surface is reached,
     *  the original cell is kept. */
    public static int[] floor(PathMap.Cells cells, int x, int y, int z) {
        int fy = y;
        for (int i = 0; i < 4 && cells.open(x, fy - 1, z); i++) fy--;
        // If the cell below is still open after four drops, no surface was reached.
        return cells.open(x, fy - 1, z) ? new int[]{x, y, z} : new int[]{x, fy, z};
    }

    /** Bakes the 16x16 texels of face {@code dir} of block {@code (bx, by, bz)}. */
    public static int[] texels(PathMap.Cells cells, int bx, int by, int bz, int dir, double heart) {
        int ax = bx + DX[dir], ay = by + DY[dir], az = bz + DZ[dir];
        int[] o = SwallowBlots.ORIGIN[dir], pu = SwallowBlots.AXIS_U[dir], pv = SwallowBlots.AXIS_V[dir];
        double ox = bx + o[0], oy = by + o[1], oz = bz + o[2];
        // Growth at the four face corners, interpolated across the face below.
        double g00 = growth(ox, oy, oz);
        double g10 = growth(ox + pu[0], oy + pu[1], oz + pu[2]);
        double g01 = growth(ox + pv[0], oy + pv[1], oz + pv[2]);
        double g11 = growth(ox + pu[0] + pv[0], oy + pu[1] + pv[1], oz + pu[2] + pv[2]);
        // Cord offsets per creased edge, cord slot and position along the edge (NaN = no cord).
        boolean[] crease = new boolean[4];
        // Indexed as (edge * CORDS + slot) * 16 + position along the edge, 320 entries in all.
        float[] cord = new float[4 * CORDS * 16];
        Arrays.fill(cord, Float.NaN);
        for (int e = 0; e < 4; e++) {
            // Edges 0 and 1 lie at u = 1 and u = 0 and run along v; edges 2 and 3 do the same for
            // v.
            int[] along = e < 2 ? pu : pv;
            int[] perp = e < 2 ? pv : pu;
            int sgn = (e % 2 == 0) ? 1 : -1;
            // An edge is creased where the cell beside the neighbour is not open.
            crease[e] = !cells.open(ax + sgn * along[0], ay + sgn * along[1], az + sgn * along[2]);
            if (crease[e]) {
                int opposite = 0;
                // Finds the direction index pointing back against the crease. along must be a unit
                // axis vector for this search to end.
                while (DX[opposite] != -sgn * along[0] || DY[opposite] != -sgn * along[1]
                        || DZ[opposite] != -sgn * along[2]) opposite++;
                // The offsets' sign depends on which of the two directions has the lower index;
                // offsets below -0.5 are dropped when drawing.
                int dsign = dir < opposite ? 1 : -1;
                double offset = e % 2 == 0 ? 1.0 : 0.0;
                for (int i = 0; i < 16; i++) {
                    double t = (i + 0.5) / 16;
                    double wx = ox + along[0] * offset + perp[0] * t;
                    double wy = oy + along[1] * offset + perp[1] * t;
                    double wz = oz + along[2] * offset + perp[2] * t;
                    double bilin = bilerp(g00, g10, g01, g11, e < 2 ? offset : t, e < 2 ? t : offset);
                    double reach = Math.min(1.0, bilin + 0.90 * heart);
                    // Slots 3 and 4 need a heart above 0.25 and 0.55 respectively.
                    for (int c = 0; c < CORDS; c++) {
                        if (c < 3) {
                            // The first slots are gated by growth and a noise field.
                            if (reach > 0.12 + 0.17 * c && noise(wx, wy, wz, CORD_RUN, 40 + c) > 0.25 - 0.35 * reach) {
                                cord[(e * CORDS + c) * 16 + i] =
                                    (float) (dsign * 7 * noise(wx, wy, wz, CORD, 23 + c));
                            }
                        } else if (heart > 0.25 + 0.30 * (c - 3)) {
                            // The remaining slots appear only with enough heart.
                            cord[(e * CORDS + c) * 16 + i] =
                                (float) (dsign * 7 * noise(wx, wy, wz, CORD, 23 + c));
                        }
                    }
                }
            }
        }
        // Cords widen with the heart.
        double cordwidth = 0.6 + 0.4 * heart;
        // Grows by doubling; a face holds at most 256 texels.
        int[] out = new int[64];
        int count = 0;
        for (int tv = 0; tv < 16; tv++) {
            for (int tu = 0; tu < 16; tu++) {
                double u = (tu + 0.5) / 16, v = (tv + 0.5) / 16;
                double wx = ox + pu[0] * u + pv[0] * v;
                double wy = oy + pu[1] * u + pv[1] * v;
                double wz = oz + pu[2] * u + pv[2] * v;
                // World texel coordinates, 16 per block, so the hashes follow the position rather
                // than the face-local index.
                int tx = (int) Math.floor(wx * 16), ty = (int) Math.floor(wy * 16), tz = (int) Math.floor(wz * 16);
                // Per-texel jitter of the cord width.
                double jit = hash(tx, ty, tz, 7);
                int kind = -1;
                // 99 marks that there is no creased edge.
                int edgeDist = 99;
                for (int e = 0; e < 4; e++) {
                    if (!crease[e]) continue;
                    // Rows counted from edge e, 0 on the edge row itself.
                    int d = e == 0 ? 15 - tu : e == 1 ? tu : e == 2 ? 15 - tv : tv;
                    edgeDist = Math.min(edgeDist, d);
                    // Cords only reach the six rows nearest a creased edge.
                    for (int c = 0; c < CORDS && d < 6; c++) {
                        float off = cord[(e * CORDS + c) * 16 + (e < 2 ? tv : tu)];
                        // NaN slots fail off > -0.5, and offsets from -0.5 to 0 sit on the edge
                        // row. 12% of texels get half a texel less width and 12% half a texel
                        // more. Without jitter, an offset of 2.3 with width 0.6 marks only d = 2,
                        // since |2.5 - 2.3| = 0.2.
                        if (off > -0.5f && Math.abs(d + 0.5 - Math.max(0f, off))
                                < cordwidth + (jit < 0.12 ? -0.5 : jit > 0.88 ? 0.5 : 0)) kind = CORD_KIND;
                    }
                }
                double bilin = bilerp(g00, g10, g01, g11, u, v);
                double cogrowth = Math.min(1.0, bilin + 0.90 * heart);
                // Closeness to the nearest creased edge, 0 when there is none.
                double near = edgeDist == 99 ? 0 : Math.exp(-edgeDist / 2.5);
                if (kind < 0) {
                    // The half-width runs from about 0.19 texels (no growth, edge or heart) to
                    // 2.02.
                    double meshHalf = (0.62 + 0.90 * near) * (0.30 + 0.70 * ramp(cogrowth, 0.15, 0.55))
                        + 0.50 * heart;
                    // Cross strands only where growth exceeds 0.42.
                    double dustHalf = cogrowth > 0.42
                        ? (0.55 + 0.60 * near) * ramp(cogrowth, 0.42, 0.80)
                            + 0.35 * heart : 0;
                    // Strands win; away from the edges a cross strand must keep clear of them.
                    if (strand(wx, wy, wz, pu, pv, STRANDS, 1, meshHalf, edgeDist > 2)) kind = STRAND;
                    else if (dustHalf > 0 && strand(wx, wy, wz, pu, pv, CROSS, 2, dustHalf, edgeDist > 2)
                         && (edgeDist <= 2 || !strand(wx, wy, wz, pu, pv, STRANDS, 1, meshHalf + GAP, false)))
                        kind = CROSS_STRAND;
                }
                if (kind < 0) continue;
                // Shade tier from a texel hash, darker with heart and lighter for cords.
                double n = hash(tx, ty, tz, 1);
                double m = n + 0.28 * heart - (kind == CORD_KIND ? 0.12 : 0);
                // For example, n 0.5 with heart 0.5 gives m 0.64, which is tier 2.
                int shade = m < 0.12 ? 0 : m < 0.56 ? 1 : m < 0.93 ? 2 : 3;
                // Each kind reads its own lag field.
                double lag = LAG_MOST * noise(wx, wy, wz, LAG, 60 + kind);
                if (count == out.length) out = Arrays.copyOf(out, count * 2);
                out[count++] = pack(tu, tv, shade, kind, n, lag);
            }
        }
        // Only drawn texels are returned, so a bare face yields an empty array.
        return Arrays.copyOf(out, count);
    }

    /** Whether the point lies on a strand: close to a zero line of the noise field, within
     *  {@code band} times the local slope. With {@code typical}, flat spots of the field give no
     *  strand. */
    private static boolean strand(double wx, double wy, double wz, int[] pu, int[] pv,
                                  double base, int salt, double band, boolean typical) {
        double d = noise(wx, wy, wz, base, salt);
        // A cheap reject before two more noise samples. It also caps the accepted |d| at band *
        // 0.19125 * base where the field is steep.
        if (Math.abs(d) >= band * 1.8 * SLOPE * base) return false;
        // Field differences one texel along each face axis.
        double a = noise(wx + pu[0] / 16.0, wy + pu[1] / 16.0, wz + pu[2] / 16.0, base, salt) - d;
        double b = noise(wx + pv[0] / 16.0, wy + pv[1] / 16.0, wz + pv[2] / 16.0, base, salt) - d;
        double mag = Math.sqrt(a * a + b * b);
        // 0.0265625 is a quarter of SLOPE.
        if (typical && mag < 0.0265625 * base) return false;
        // A floor on the slope, so near-flat spots still give a thin band.
        double dip = Math.max(mag, 0.0085 * base);
        // |d| / dip approximates the distance to the zero line in texels, which is compared with
        // the half-width band.
        return Math.abs(d) < band * dip;
    }

    /** Noise at rotated coordinates scaled by {@code base}, each salt shifting the field. */
    private static double noise(double wx, double wy, double wz, double base, int salt) {
        double[] m = TURN;
        double x = m[0] * wx + m[1] * wy + m[2] * wz, y = m[3] * wx + m[4] * wy + m[5] * wz,
                z = m[6] * wx + m[7] * wy + m[8] * wz;
        // Rotation comes first, then scaling; the salt offsets separate fields that share a
        // frequency.
        return PerlinNoise.noise(x * base + salt * 31.7, y * base + salt * 17.3, z * base + salt * 9.1);
    }

    /** Euler rotation {@code out = Ry * Rx * Rz * in}. */
    private static double[] turn(double alpha, double beta, double gamma) {
        double ca = Math.cos(alpha), sa = Math.sin(alpha), cb = Math.cos(beta), sb = Math.sin(beta),
                cg = Math.cos(gamma), sg = Math.sin(gamma);
        double[] rz = {ca, -sa, 0, sa, ca, 0, 0, 0, 1};
        double[] rx = {1, 0, 0, 0, cb, -sb, 0, sb, cb};
        double[] ry = {cg, 0, sg, 0, 1, 0, -sg, 0, cg};
        // Matrices are row-major, and Rz applies first.
        return times(ry, times(rx, rz));
    }

    private static double[] times(double[] left, double[] right) {
        double[] out = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[3 * i + j] = left[3 * i] * right[j] + left[3 * i + 1] * right[3 + j] + left[3 * i + 2] * right[6 + j];
            }
        }
        return out;
    }

    // --- growth over the face ---

    /** Growth at a point, 0..1. */
    private static double growth(double x, double y, double z) {
        // A smooth ramp from noise -0.35..0.45 to 0..1; noise 0.05 gives 0.5.
        return ramp(noise(x, y, z, GROWTH, 5), -0.35, 0.45);
    }

    /**
     * g00 is at u = v = 0, g10 at u = 1, and g01 at v = 1.
     */
    private static double bilerp(double g00, double g10, double g01, double g11, double u, double v) {
        return (g00 * (1 - u) + g10 * u) * (1 - v) + (g01 * (1 - u) + g11 * u) * v;
    }

    /**
     * Smoothstep; a must be below b. t = 0.25 gives 0.15625.
     */
    private static double ramp(double x, double a, double b) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Deterministic per-texel hash in [0,1). */
    public static double hash(int x, int y, int z, int salt) {
        // Int products wrap; the casts keep the hex constants as ints.
        int h = x * 668265261 ^ y * 374761393 ^ z * 0x9E3779B1 ^ salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The top 24 bits over 2^24 always stay below 1.
        return (h >>> 8) / 16777216.0;
    }
}
