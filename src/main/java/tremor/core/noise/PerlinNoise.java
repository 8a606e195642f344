/*
 * A 512-entry table is filled once at class load with a shuffled 0..255 permutation. noise hashes
 * the eight corners of the point's unit cell through that table to pick gradients. It then blends
 * the corners' dot products with faded weights. Cell coordinates are wrapped to 0..255, so the
 * pattern repeats every 256 blocks on each axis.
 */
package tremor.core.noise;

/**
 * Three-dimensional gradient noise on a unit lattice, smooth and roughly in [-1, 1];
 * zero at every lattice point.
 */
public final class PerlinNoise {
    /**
     * The permutation is stored twice so that chained lookups such as P[a + 1] stay in range: a =
     * P[xi] + yi is at most 510.
     */
    private static final int[] P = new int[512];

    static {
        int[] perm = new int[256];
        for (int i = 0; i < 256; i++) {
            perm[i] = i;
        }
        // A fixed seed gives the same shuffle, and so the same noise, on every run.
        java.util.Random rnd = new java.util.Random(0x7E3D0A11L);
        // Fisher-Yates: each slot swaps with a random slot at or below it.
        for (int i = 255; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = perm[i];
            perm[i] = perm[j];
            perm[j] = t;
        }
        for (int i = 0; i < 512; i++) {
            P[i] = perm[i & 255];
        }
    }

    private PerlinNoise() {
    }

    public static double noise(double x, double y, double z) {
        int xi = (int) Math.floor(x) & 255, yi = (int) Math.floor(y) & 255, zi = (int) Math.floor(z) & 255;
        // Only the fractional offsets inside the cell remain, each in [0, 1).
        x -= Math.floor(x);
        y -= Math.floor(y);
        z -= Math.floor(z);
        // fade is 6t^5 - 15t^4 + 10t^3, with flat first and second derivatives at 0 and 1, so cell
        // borders show no creases; fade(0.5) = 0.5.
        double u = fade(x), v = fade(y), w = fade(z);
        int a = P[xi] + yi, aa = P[a] + zi, ab = P[a + 1] + zi;
        int b = P[xi + 1] + yi, ba = P[b] + zi, bb = P[b + 1] + zi;
        return lerp(w,
                lerp(v, lerp(u, grad(P[aa], x, y, z), grad(P[ba], x - 1, y, z)),
                        lerp(u, grad(P[ab], x, y - 1, z), grad(P[bb], x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(P[aa + 1], x, y, z - 1), grad(P[ba + 1], x - 1, y, z - 1)),
                        lerp(u, grad(P[ab + 1], x, y - 1, z - 1), grad(P[bb + 1], x - 1, y - 1, z - 1))));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Dot product with one of twelve edge gradients chosen by the hash. */
    private static double grad(int hash, double x, double y, double z) {
        // Sixteen hash values map onto twelve gradients, with 12 to 15 repeating earlier ones. For
        // example h = 5 picks u = y and v = z, and returns -y + z.
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
