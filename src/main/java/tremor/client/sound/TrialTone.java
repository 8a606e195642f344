package tremor.client.sound;

/**
 * Curves that turn distances and states of the trial into sound levels, pitches and tick intervals.
 */
final class TrialTone
{
    private TrialTone()
    {
    }

    /** Smoothstep of v clamped to 0..1. */
    static double smooth(double v)
    {
        v = Math.max(0.0, Math.min(1.0, v));
        // Maps 0 to 0, 0.5 to 0.5 and 0.25 to 0.15625, with flat ends at 0 and 1.
        return v * v * (3.0 - 2.0 * v);
    }

    /** Distance within which the far wave is heard, and where it reaches full level. */
    static final double WAVE_HEARD = 210.0;
    static final double WAVE_FAR_FULL = 90.0;

    /** Distance within which the near wave is heard. */
    static final double WAVE_NEAR_FROM = 120.0;

    static final double WAVE_NEAR_FULL = 26.0;

    static final double WAVE_FAR_UNDER = 0.5;
    static final double WAVE_FAR_UNDER_AT = 30.0;

    /** The far wave's level; it dips by up to WAVE_FAR_UNDER as the wave comes within WAVE_FAR_FULL. */
    static double waveFar(double ahead)
    {
        double a = Math.abs(ahead);
        // The first factor rises from 0 at 210 to 1 at 90. The second falls from 1 at 90 to 0.5 at
        // 30 and nearer. At 150 the level is 0.5 × 1 = 0.5; at 30 it is 1 × 0.5 = 0.5.
        return smooth((WAVE_HEARD - a) / (WAVE_HEARD - WAVE_FAR_FULL))
                * (1.0 - WAVE_FAR_UNDER * smooth((WAVE_FAR_FULL - a) / (WAVE_FAR_FULL - WAVE_FAR_UNDER_AT)));
    }

    static double waveNear(double ahead)
    {
        return smooth((WAVE_NEAR_FROM - Math.abs(ahead)) / (WAVE_NEAR_FROM - WAVE_NEAR_FULL));
    }

    /** Distances at which the carpet starts and reaches full level. */
    static final double CARPET_FROM = WAVE_NEAR_FROM - 75;
    static final double CARPET_FULL = WAVE_NEAR_FULL - 8;

    static double carpet(double ahead)
    {
        return smooth((CARPET_FROM - Math.abs(ahead)) / (CARPET_FROM - CARPET_FULL));
    }

    /** The share of its level the carpet keeps when something is fully near. */
    static final double CALM_UNDER = 0.2;

    static double calmUnder(double near)
    {
        // near is clamped to 0..1. Fully near leaves 0.2, and half near leaves 0.6.
        return 1.0 - (1.0 - CALM_UNDER) * Math.max(0.0, Math.min(1.0, near));
    }

    /** Light level by distance: full within LIGHT_NEAR, LIGHT_FAR_SHARE beyond LIGHT_FAR. */
    static final double LIGHT_NEAR = 12.0;
    static final double LIGHT_FAR = 170.0;
    static final double LIGHT_FAR_SHARE = 0.12;

    static double light(double distance)
    {
        // Beyond 170 the level stays at 0.12; within 12 it is 1.
        return LIGHT_FAR_SHARE + (1.0 - LIGHT_FAR_SHARE) * smooth((LIGHT_FAR - distance) / (LIGHT_FAR - LIGHT_NEAR));
    }

    /** Start offsets, in seconds, of the passes after the first. */
    static final double[] PASS_TAKES = {4.7, 9.6};
    /** Length of one pass, and the span within it that is loud. */
    static final double PASS_FILE = 14.5;
    static final double PASS_LOUD_FROM = 3.0;
    static final double PASS_LOUD_TO = 8.5;

    /** How many passes are in their loud span at time s. */
    static int passLoud(double s)
    {
        int loud = 0;

        for (int n = -1; n < PASS_TAKES.length; n++)
        {
            double in = s - (n < 0 ? 0 : PASS_TAKES[n]);
            // Each pass repeats every PASS_FILE seconds. n = -1 is the first pass at offset 0. At
            // s = 10 only the pass started at 4.7 (in = 5.3) is loud, so the count is 1.
            if (in >= 0 && in % PASS_FILE >= PASS_LOUD_FROM && in % PASS_FILE <= PASS_LOUD_TO)
            {
                loud++;
            }
        }
        return loud;
    }

    /** Distances at which a creature is heard and reaches full level. */
    static final double CREATURE_HEARD = 80.0;
    static final double CREATURE_FULL = 8.0;

    static double creature(double distance)
    {
        double near = smooth((CREATURE_HEARD - distance) / (CREATURE_HEARD - CREATURE_FULL));

        // Squaring makes the level fall off faster than the plain curve: halfway it is 0.25 rather
        // than 0.5.
        return near * near;
    }

    /** Distances at which the hunt is heard and reaches full level. */
    static final double HUNT_HEARD = 160.0;
    static final double HUNT_FULL = 22.0;

    static double hunt(double distance)
    {
        return smooth((HUNT_HEARD - distance) / (HUNT_HEARD - HUNT_FULL));
    }

    static final double CHASE_UNDER = 0.5;

    static final double SHELTER_TENSION = 0.35;

    /** Distances at which oil is heard and reaches full level. */
    static final double OIL_HEARD = 30.0;
    static final double OIL_FULL = 4.0;

    static double oil(double distance)
    {
        double near = smooth((OIL_HEARD - distance) / (OIL_HEARD - OIL_FULL));
        return near * near;
    }

    /** Ticks between gulps, from far to near. */
    static final int GULP_FAR = 200;
    static final int GULP_NEAR = 70;

    static int gulpTicks(double near)
    {
        // Halfway near gives 200 − 65 = 135 ticks.
        return (int) Math.round(GULP_FAR + (GULP_NEAR - GULP_FAR) * Math.max(0.0, Math.min(1.0, near)));
    }

    /** Distance beyond a lair's radius over which its sound fades out. */
    static final double LAIR_BEYOND = 40.0;

    /** Reach and share of a lair placed in the world. */
    static final double WORLD_LAIR_REACH = LAIR_BEYOND - 16;

    static final double WORLD_LAIR_SHARE = 0.5;

    /** A lair's level: fades beyond its radius, grows with its stage, and swells with its breath. */
    static double lair(double distance, double radius, int stage, double breath)
    {
        // Full at or inside the radius, zero at radius + 40.
        double near = smooth(1.0 - (distance - radius) / LAIR_BEYOND);
        // Stage 0 gives 0.55, and from stage 3 on the factor is capped at 1.
        double grown = Math.min(1.0, 0.55 + 0.15 * stage);
        // Breath is clamped to -1..1, giving a factor from 0.4 to 1.0.
        return near * grown * (0.7 + 0.3 * Math.max(-1.0, Math.min(1.0, breath)));
    }

    static double worldLair(double off, int stage, double breath)
    {
        // lair(0, 0, ...) is always at full nearness, so only stage and breath shape it here, at
        // half share.
        return WORLD_LAIR_SHARE * smooth(1.0 - off / WORLD_LAIR_REACH) * lair(0.0, 0.0, stage, breath);
    }

    /** A lair's pitch: lower at later stages, moving with its breath. */
    static double lairPitch(int stage, double breath)
    {
        // Stage counts only up to 4, taking the base from 1.04 down to 0.88, and breath moves it
        // by ±0.03.
        return 1.04 - 0.04 * Math.min(4, stage) + 0.03 * Math.max(-1.0, Math.min(1.0, breath));
    }

    /** Air below which the heart quickens and grows louder. */
    static final double HEART_FROM = 0.3;

    /** Ticks between heartbeats, slowest and fastest. */
    static final int HEART_SLOW = 22;
    static final int HEART_FAST = 11;

    /** Sickness from which air starts to run out. */
    static final double HEART_SICK = 0.35;

    static int heartTicks(double air)
    {
        double k = Math.max(0.0, Math.min(1.0, air / HEART_FROM));
        // Air 0.15 gives k = 0.5 and 16.5, which rounds to 17 ticks.
        return (int) Math.round(HEART_FAST + (HEART_SLOW - HEART_FAST) * k);
    }

    /** Air left at a given sickness: full below HEART_SICK, then falling from 0.3 to 0. */
    static double sickAir(double sick)
    {
        // Air drops from 1 to 0.3 at HEART_SICK and reaches 0 at sickness 1. Sickness above 1
        // gives negative air, which heartTicks and heart clamp as 0.
        return sick < HEART_SICK ? 1.0 : 0.3 * (1.0 - (sick - HEART_SICK) / (1.0 - HEART_SICK));
    }

    static double ring(double sick)
    {
        // Smoothstep of sickness over 0..0.5, full from 0.5 on.
        double k = Math.max(0.0, Math.min(1.0, sick / 0.5));
        return k * k * (3.0 - 2.0 * k);
    }

    /** Heartbeat level: half at full air, rising to full as air runs out. */
    static double heart(double air)
    {
        return 0.5 + 0.5 * (1.0 - Math.max(0.0, Math.min(1.0, air / HEART_FROM)));
    }

    /** Blocks at which ink reaches its full level. */
    static final int INK_FULL = 24;

    static double ink(int blocks)
    {
        // 12 blocks gives 0.5. There is no lower clamp, so negative blocks give a negative level.
        return Math.min(1.0, blocks / (double) INK_FULL);
    }
}
