/*
 * Easing curves over ticks that give a sleeper's outward reach: out adds a breathing sine and a
 * flinch jerk, lets the wake slack fade them, then blends toward reach + OVERLAP by the wake rise,
 * hold and sink.
 */
package tremor.hollow;

public final class SleeperSwell {

    public static final int RISE = 10;
    public static final int HOLD = 64;
    public static final int SINK = 30;
    /**
     * TOTAL is 104 ticks from wake to fully sunk.
     */
    public static final int TOTAL = RISE + HOLD + SINK;

    public static final int BREATH_TICKS = 76;

    public static final double ASLEEP = 0.34D;
    public static final double BREATH = 0.45D;
    public static final double JERK = 0.19D;

    public static final int FLINCH = 8;

    public static final int HOLD_BREATH = 20;

    public static final double OVERLAP = 0.3D;

    public static final int COME_BACK = 20;

    private SleeperSwell() {}

    public static double share(double ticks) {
        if (ticks <= 0.0D || ticks >= TOTAL) return 0.0D;
        if (ticks < RISE) return smooth(ticks / RISE);
        if (ticks < RISE + HOLD) return 1.0D;
        return 1.0D - smooth((ticks - RISE - HOLD) / (double) SINK);
    }

    public static double slack(double sinceWoke) {
        double t = sinceWoke - RISE - HOLD;
        // Slack starts when the hold ends, rises over SINK ticks, stays at 1, then falls over the
        // last COME_BACK ticks; at t 80 it is 0.5.
        double end = 90.0D;
        if (t <= 0.0D || t >= end) return 0.0D;
        if (t < SINK) return smooth(t / SINK);
        return 1.0D - smooth((t - end + COME_BACK) / (double) COME_BACK);
    }

    static double held(double sinceFlinch) {
        if (sinceFlinch <= 0.0D) return 0.0D;
        // Rises over 4 ticks, holds full until tick 28 and fades to 0 by tick 38.
        double still = HOLD_BREATH + FLINCH;
        if (sinceFlinch < 4.0D) return smooth(sinceFlinch / 4.0D);
        return 1.0D - smooth((sinceFlinch - still) / 10.0D);
    }

    static double jerk(double sinceFlinch) {
        if (sinceFlinch <= 0.0D || sinceFlinch >= FLINCH) return 0.0D;
        double s = Math.sin(Math.PI * sinceFlinch / FLINCH);
        return JERK * s * s;
    }

    public static double out(double ticks, int id, double sinceWoke, double sinceFlinch, double reach) {
        // A full hold flattens breathing to the base ASLEEP, and id shifts the phase by 1.7
        // radians per step.
        double breath = ASLEEP * (1.0D + BREATH * (1.0D - held(sinceFlinch))
                * Math.sin(Math.PI * 2.0D * ticks / BREATH_TICKS + id * 1.7D));
        double rest = (breath + jerk(sinceFlinch)) * (1.0D - slack(sinceWoke));
        return rest + (reach + OVERLAP - rest) * share(sinceWoke);
    }

    static double smooth(double t) {
        // Clamped smoothstep: 0 at 0, 1 at 1, and flat at both ends.
        t = Math.max(0.0D, Math.min(1.0D, t));
        return t * t * (3.0D - 2.0D * t);
    }
}
