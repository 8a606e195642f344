package tremor.core.depth;

import java.util.Random;

/**
 * The sickness overlay: a stepped dark-red band around the screen edge, with thin veins that
 * start at the border and branch in toward the centre.
 *
 * <p>Each pixel gets an edge colour and a sickness level at which the edge fades in, stronger
 * toward the corners. Veins are traced from random points along the border; cells near a vein's
 * root show up at lower sickness than those further along it. Image size in pixels.
 */
public final class BendsVeins {
    /**
     * Overlay size in pixels; every per-pixel array below holds W * H entries, indexed y * W + x.
     */
    public static final int W = 256, H = 144;
    static final double BAND = 0.1;
    private static final int[] EDGE = {0x4F0808, 0x5C0B0B, 0x6B0E0E, 0x780F0F};
    static final double EDGE_ALPHA = 0.50;
    private static final int[] VEIN = {0x7E1313, 0x8E1616, 0x9E1B1B, 0xAC2020};
    static final double VEIN_ALPHA = 0.80;
    private static final double VEIN_STEP = 0.016;

    private final int[] edgeRgb = new int[W * H];
    private final int[] veinRgb = new int[W * H];
    private final float[] edgeAlpha = new float[W * H];
    private final float[] edgeFrom = new float[W * H];
    private final float[] veinAlpha = new float[W * H];
    private final float[] veinFrom = new float[W * H];

    public BendsVeins(long seed) {
        Random r = new Random(seed);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double ux = (x + 0.5) / W * 2 - 1, uy = (y + 0.5) / H * 2 - 1;
                // Radial depth from the centre in [-1, 1] screen units: 0 at radius 0.68, 1 at
                // radius 1.30. The centre gives about -1.1 and a corner about 1.18.
                double depth = (Math.sqrt(ux * ux + uy * uy) - 0.68) / 0.62;
                // Jitters depth by up to ±0.08, caps it at 1 and rounds down to quarters. For
                // example, 0.6 plus jitter gives 0.5. Negative bands are clamped to 0 below.
                double band = Math.floor(Math.min(1, depth + (r.nextDouble() - 0.5) * 0.16) * 4) / 4;
                int i = y * W + x;
                edgeRgb[i] = EDGE[r.nextInt(EDGE.length)];
                edgeAlpha[i] = (float) (Math.max(0, band) * EDGE_ALPHA);
                // Deeper pixels fade in at lower sickness: depth 1 or more starts at 0..0.05, and
                // depth 0 at 0.55..0.60.
                edgeFrom[i] = (float) (Math.max(0, 1 - depth) * 0.55 + r.nextDouble() * 0.05);
                // 2 means no vein. Sickness never exceeds 1, so the ramp stays 0, and any real
                // mark is lower and replaces it.
                veinFrom[i] = 2f;
            }

        // Walk the border clockwise, starting a vein every 10..26 pixels.
        for (double d = r.nextDouble() * 12; d < (double) (W + H) * 2; d += 10 + r.nextDouble() * 16) {
            double x, y;
            if (d < W) {
                x = d;
                // Insetting by 0.01 keeps the int cast on the border row or column; W - 0.01
                // truncates to 255.
                y = 0.01;
            } else if (d < W + H) {
                x = W - 0.01;
                y = d - W;
            } else if (d < 2 * W + H) {
                x = 2 * W + H - d;
                y = H - 0.01;
            } else {
                x = 0.01;
                y = 2 * W + 2 * H - d;
            }
            // Aims at the screen centre. The start heading is tilted up to ±0.45 rad from it, and
            // length runs 8..54, skewed short by the product of two uniforms.
            double heading = Math.atan2(H / 2.0 - y, W / 2.0 - x);
            vein(r, x, y, heading + (r.nextDouble() - 0.5) * 0.9, heading, 0,
                    8 + 46 * r.nextDouble() * r.nextDouble());
        }
    }

    /**
     * Traces one vein in half-pixel steps, recursing for branches. A branch starts at the parent's
     * current length, so its cells fade in exactly where the parent's would. It ends 35..75% of
     * the way through the parent's remaining length.
     */
    private void vein(Random r, double x, double y, double heading, double toward, double at, double length) {
        double step = 0.5;
        final double wobble = 0.16, steer = 0.04;
        for (; at < length; at += step) {
            mark((int) x, (int) y, at, length, r);
            // Near the root, also marks the cell to one side, doubling the width.
            if (at < 3) mark((int) (x - Math.sin(heading)), (int) (y + Math.cos(heading)), at, length, r);
            if (at > 3 && r.nextDouble() < 0.035) {
                double turn = (0.45 + 0.5 * r.nextDouble()) * (r.nextBoolean() ? 1 : -1);
                vein(r, x, y, heading + turn, toward, at, at + (length - at) * (0.35 + 0.4 * r.nextDouble()));
            }
            // Signed heading error wrapped to [-π, π], so steering takes the short way round.
            double off = Math.atan2(Math.sin(toward - heading), Math.cos(toward - heading));
            heading += r.nextGaussian() * wobble + steer * off;
            x += step * Math.cos(heading);
            y += step * Math.sin(heading);
        }
    }

    private void mark(int x, int y, double at, double length, Random r) {
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        int i = y * W + x;
        // Fade-in threshold rises along the vein: 0.06 at the root, 0.924 at 54 pixels.
        float from = (float) (0.06 + VEIN_STEP * at);
        // Where veins overlap, the earliest-showing mark wins, and only then is its colour picked.
        if (from < veinFrom[i]) {
            veinFrom[i] = from;
            // Opacity falls from 0.80 at the root to 0.36 at the tip.
            veinAlpha[i] = (float) (VEIN_ALPHA * (1 - 0.55 * at / length));
            veinRgb[i] = VEIN[r.nextInt(VEIN.length)];
        }
    }

    /** A-R-G-B at this cell for the given sickness (0..1), 0 where nothing shows. */
    public int argb(int i, double sick) {
        double e = edgeAlpha[i] * ramp(sick - edgeFrom[i]);
        double v = veinAlpha[i] * ramp(sick - veinFrom[i]);
        // Vein composited over edge, for example v 0.8 and e 0.5 give 0.9.
        double a = v + e * (1 - v);
        if (a <= 0) return 0;
        // Vein's share of the total alpha; a > 0 here, so there is no division by zero.
        double w = v / a;
        int rgb = 0;
        for (int s = 16; s >= 0; s -= 8) {
            double c = ((veinRgb[i] >> s) & 0xFF) * w + ((edgeRgb[i] >> s) & 0xFF) * (1 - w);
            rgb |= ((int) Math.round(c)) << s;
        }
        return ((int) Math.round(a * 255)) << 24 | rgb;
    }

    private static double ramp(double over) {
        // 0 until the threshold, rising linearly to 1 at BAND (0.1) past it.
        return Math.max(0, Math.min(1, over / BAND));
    }
}
