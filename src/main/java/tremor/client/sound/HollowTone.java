package tremor.client.sound;

/** The arithmetic of what The Hollow does to the listener's hearing. */
final class HollowTone {
    private HollowTone() {}

    /** Heartbeat volume share at zero closeness. */
    static final double QUIETEST_BEAT = 0.6;

    /** How far full closeness raises the heartbeat's pitch. */
    static final double BEAT_PITCH_RISE = 0.1;

    /** Within this distance the heartbeat does not fall off. */
    static final double NEAR_NODE = 4;

    /** Beyond the node the volume falls with this power of the distance ratio. */
    static final double FALLOFF_POWER = 0.5;

    /** The lowest share the falloff can thin a heartbeat to. */
    static final double FAR_SHARE = 0.3;

    /** Thump volume as a share of the base. */
    static final double THUMP_SHARE = 0.3;

    /** How much a full sinking muffles sounds. */
    static final double MUFFLE_DEPTH = 0.75;

    /** At or below this sink nothing is pulled. */
    static final double PULL_SILENT = 0.01;
    /** Ticks between pulls at the weakest sink. */
    static final int SLOWEST_PULL_TICKS = 28;

    /** Ticks between pulls at the strongest sink. */
    static final int FASTEST_PULL_TICKS = 12;

    /** Pull volume share at the weakest sink. */
    static final double QUIETEST_PULL = 0.4;

    /** How far a full sink lowers the pull's pitch. */
    static final double PULL_PITCH_DROP = 0.15;

    /**
     * Heartbeat volume: quieter at low {@code closeness} (in {@code [0,1]}), falling off with
     * {@code distance}, and scaled by the muffle.
     */
    static double beatVolume(double base, double closeness, double distance, double muffle) {
        // For closeness 0.5, distance 16 and muffle 1: lerp gives 0.8, falloff (4/16)^0.5 gives
        // 0.5, so the volume is base * 0.4.
        return base * lerp(QUIETEST_BEAT, 1, share(closeness)) * beatFalloff(distance) * share(muffle);
    }

    /**
     * The heartbeat's distance falloff: 1 up to {@link #NEAR_NODE}, then
     * {@code (NEAR_NODE / distance)^FALLOFF_POWER}, never below {@link #FAR_SHARE}.
     */
    static double beatFalloff(double distance) {
        // Written as a negation so that a NaN distance also gets no falloff. The floor of 0.3 is
        // reached near distance 44.4, since (4/44.4)^0.5 ≈ 0.3.
        if (!(distance > NEAR_NODE)) return 1;
        return Math.max(FAR_SHARE, Math.pow(NEAR_NODE / distance, FALLOFF_POWER));
    }

    /** Thump volume: a share of the base, scaled by the pull's strength and the muffle. */
    static double thumpVolume(double beatVolume, double pull, double muffle) {
        // Each factor is clamped to [0,1], so a pull above 1 gives no louder a thump than 1.
        return beatVolume * THUMP_SHARE * share(pull) * share(muffle);
    }

    /** Heartbeat pitch, raised with closeness. */
    static double beatPitch(double closeness) {
        return 1 + BEAT_PITCH_RISE * share(closeness);
    }

    /** Volume factor for muffled sounds: 1 with no sinking, lowered as it deepens. */
    static double muffle(double closeness) {
        // Full closeness leaves a quarter of the volume: 1 - 0.75 = 0.25.
        return 1 - MUFFLE_DEPTH * share(closeness);
    }
    /** Whether the sink is strong enough to play the pull. */
    static boolean pulling(double pull) {
        // Strictly greater: a pull of exactly 0.01 is silent.
        return pull > PULL_SILENT;
    }

    /** Ticks between pulls: the stronger the sink, the shorter. */
    static int pullTicks(double pull) {
        // Goes from 28 ticks at no pull to 12 at full pull. A pull of 0.5 gives 20.
        return (int) Math.round(lerp(SLOWEST_PULL_TICKS, FASTEST_PULL_TICKS, share(pull)));
    }

    /** Pull volume, louder the stronger the sink. */
    static double pullVolume(double base, double pull) {
        return base * lerp(QUIETEST_PULL, 1, share(pull));
    }

    /** Pull pitch, lower the stronger the sink. */
    static double pullPitch(double pull) {
        return 1 - PULL_PITCH_DROP * share(pull);
    }

    private static double lerp(double near, double far, double t) {
        return near + t * (far - near);
    }

    /**
     * Clamps to [0,1]. NaN and negative values give 0.
     */
    private static double share(double x) {
        return x > 0 ? Math.min(x, 1) : 0;
    }
}
