package tremor.client.render;

import java.util.Arrays;

/** Smoothstep fog ramp and the shell radii that reproduce it. */
final class FogShells {
    static final int SHELLS = 64;
    /** Nearest shell radius. */
    static final float NEAREST = 0.15f;

    private FogShells() {}

    /** Fog amount at a distance: 0 up to start, 1 from end, smoothstep
     *  between. */
    static double fog(double distance, double start, double end) {
        // With start equal to end every distance returns here or below, so the division never sees
        // zero.
        if (distance <= start) return 0;
        if (distance >= end) return 1;
        double t = (distance - start) / (end - start);
        return t * t * (3 - 2 * t);
    }

    /** Shell radii from start to end wherever the fog grows, each with the
     *  opacity it adds over the coverage already reached. Returns interleaved
     *  (radius, alpha) pairs. */
    static float[] shells(float start, float end) {
        float[] out = new float[SHELLS * 2];
        int n = 0;
        float lo = Math.min(Math.max(start, NEAREST), end);
        double covered = 0.0;
        for (int i = 0; i < SHELLS && covered < 1.0; i++) {
            float r = Math.max(NEAREST, lo + (end - lo) * i / (SHELLS - 1f));
            double want = fog(r, start, end);
            if (!(want > covered)) continue;
            out[n++] = r;
            // Opacity over what is covered: with 0.5 covered and 0.6 wanted, alpha is 0.2, since
            // 0.5 + 0.5 × 0.2 = 0.6.
            out[n++] = (float) ((want - covered) / (1.0 - covered));
            covered = want;
        }
        return java.util.Arrays.copyOf(out, n);
    }
}
