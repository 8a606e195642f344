package tremor.core.lair;

/**
 * The roar of a closing lair as heard and felt: the layers of sound it is made of, how it swells
 * in and fades out, how loud and how shaking it is with distance, the jolt when a lair is taken,
 * and where along the route dust falls.
 */
public final class Avalanche {
    private Avalanche() {
    }

    /** Within this many blocks of the front the shake is full. */
    static final double SHAKE_NEAR = 6;
    /** Beyond this many blocks of the front nothing shakes. */
    static final double SHAKE_FAR = 48;

    /** Within this many blocks of the front the roar is heard at full volume. */
    static final double LOUD_NEAR = 8;
    /** Beyond this many blocks of the front the roar is no longer heard. */
    static final double LOUD_FAR = 96;

    /** Seconds the taking's jolt takes to reach its peak. */
    static final double QUAKE_RISE = 0.2;
    /** Seconds over which the taking's jolt dies away, to about a third. */
    static final double QUAKE_FADE = 1.2;

    /** The layers of the roar, each started again after its own gap. */
    public enum Layer {
        /** The deep roll of rock on rock under everything, long clips laid end to end. */
        RUMBLE(1.0, 30, 16, 0.5, 0.25),
        /** Stone breaking loose, short and scattered, a little quieter and higher. */
        CRACK(0.7, 8, 22, 0.75, 0.4);

        /** How loud this layer is at the front, at full swell. */
        public final double volume;
        private final int least;
        private final int spread;
        private final double low;
        private final double span;

        Layer(double volume, int least, int spread, double low, double span) {
            this.volume = volume;
            this.least = least;
            this.spread = spread;
            this.low = low;
            this.span = span;
        }

        /** Ticks until this layer speaks again, for a random draw in [0, 1). */
        public int gap(double rnd) {
            // RUMBLE waits 30 to 45 ticks, CRACK 8 to 29.
            return least + (int) (rnd * spread);
        }

        /** The pitch of one clip, for a random draw in [0, 1). */
        public float pitch(double rnd) {
            // RUMBLE 0.5 to 0.75, CRACK 0.75 to 1.15.
            return (float) (low + span * rnd);
        }
    }

    /**
     * Moves {@code cur} toward {@code target} by at most {@code rate}, landing on it exactly, so a
     * fading roar reaches 0 and stops.
     */
    public static double ease(double cur, double target, double rate) {
        return cur < target ? Math.min(target, cur + rate) : Math.max(target, cur - rate);
    }

    /** Smoothstep of {@code x} clamped to [0, 1]: 0 at 0, 1 at 1, flat at both ends. */
    public static double smooth(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /** How hard the camera shakes, 0..1, at {@code distance} blocks from the front. */
    public static double shake(double distance) {
        // Full within SHAKE_NEAR, falling off as a square to nothing at SHAKE_FAR; halfway out, at
        // 27 blocks, it is a quarter.
        double t = Math.max(0, Math.min(1, (SHAKE_FAR - distance) / (SHAKE_FAR - SHAKE_NEAR)));
        return t * t;
    }

    /**
     * The jolt of the lair being taken, 0..1, {@code secondsSinceTaken} after it: a quick rise to
     * a peak and a settling that is nearly done once the front sets out, 2.5 s later.
     */
    public static double quake(double secondsSinceTaken) {
        if (secondsSinceTaken < 0) return 0;
        // 1 at 0.2 s, about 0.3 at 1.5 s and 0.14 at 2.5 s.
        return smooth(secondsSinceTaken / QUAKE_RISE)
                * Math.exp(-(secondsSinceTaken - QUAKE_RISE) / QUAKE_FADE);
    }

    /**
     * The route point a fall of dust comes down at: between the front and {@code surface} (where
     * the player is along the route, or how far ahead a crumb may drop), thickest at the front.
     */
    public static double dust(double front, double surface, double rnd) {
        // Squaring the draw packs the falls toward the front: half of them land within the first
        // quarter of the way.
        return front + (surface - front) * rnd * rnd;
    }

    /** How loud the roar is, 0..1, heard from {@code distance} blocks away. */
    public static double loudness(double distance) {
        return smooth((LOUD_FAR - distance) / (LOUD_FAR - LOUD_NEAR));
    }
}
