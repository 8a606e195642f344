package tremor.client.hollow;

import tremor.core.shape.WebTexels;

/**
 * How bright a texel is for a front that has reached it: the lit level depends on
 * how far through the front's tail the texel is, and only texels whose luminance
 * clears the threshold for that point light at all.
 */
final class PulseShade {
    private PulseShade() {}

    /** The lit level 1 to 6 for a texel at fraction t of a front's tail, or 0 if unlit. */
    static int shade(double t, double luminance, double cover, boolean twig) {
        // The cover value is passed in as the light factor.
        return shade(t, luminance, cover, twig, odd(luminance));
    }

    /**
     * As above, with the choice between the two levels of a pair given: the
     * head of the tail gives the highest pair, the end the lowest.
     */
    static int shade(double t, double luminance, double light, boolean twig, boolean cool) {
        // The negated test also rejects a NaN t.
        if (!(t >= 0 && t < 1)) return 0;
        if (luminance * light < threshold(t, twig)) return 0;
        // t < 0.15 gives levels 5 or 6, t < 0.45 gives 3 or 4, and the rest of the tail gives 1 or
        // 2.
        int group = t < 0.15 ? 2 : t < 0.45 ? 1 : 0;
        return 1 + 2 * group + (cool ? 1 : 0);
    }

    /** The luminance a texel needs to light at t; it rises along the tail, and by 0.1 more for a wall. */
    static double threshold(double t, boolean twig) {
        // For example, t = 0.3 needs 0.42 and t = 0.8 needs 0.83, before the twig's extra 0.1.
        double threshold = t < 0.15 ? 0.04 : t < 0.45 ? 0.30 + (t - 0.15) * 0.8 : 0.55 + (t - 0.45) * 0.8;
        return twig ? threshold + 0.1 : threshold;
    }

    /** Picks between the two levels of a pair from the texel's luminance. */
    static boolean odd(double luminance) {
        // Luminance 0.1 gives 0.7, which is odd. Luminance 0.05 gives 0.35, which is not.
        return (luminance * 7.0) % 1.0 >= .5;
    }

    /** The texel hash of the web textures, so results are stable per position. */
    static double hash(int ax, int ay, int az, int s) {
        return WebTexels.hash(ax, ay, az, s);
    }
}
