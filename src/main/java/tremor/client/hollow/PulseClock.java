package tremor.client.hollow;

/**
 * The vein's beat arithmetic: the phase within the current beat, the beats crossed
 * as ticks elapse, and which living node takes a beat's pulse.
 */
final class PulseClock {

    /** The first pulse follows the start by this long, whatever the beat is. */
    static final int FIRST_BEAT_TICKS = 10;

    /** Accumulated floats this small are rounding. */
    private static final double EPSILON = 1e-9;

    private double phase;

    /** A fresh lair has its first beat FIRST_BEAT_TICKS after the start, not after one full beat. */
    void start(int beatTicks) {
        // For a beat of 40 the phase starts at 0.75, so the first beat comes after 10 ticks. A
        // beat of 10 or less starts at 0.
        phase = Math.max(0, 1 - (double) FIRST_BEAT_TICKS / Math.max(1, beatTicks));
    }

    /** Advances by the server ticks elapsed and returns the pulses it crosses. */
    int advance(long serverTicks, double beatTicks) {
        if (serverTicks <= 0) return 0;
        phase += serverTicks / Math.max(1.0, beatTicks);
        // The epsilon lets a sum like 0.9999999999 count as a whole beat.
        int beats = (int) Math.floor(phase + EPSILON);
        // Clamping clears the tiny negative that the epsilon can leave behind.
        phase = Math.max(0, phase - beats);
        return beats;
    }

    /** The fraction of the current beat already elapsed. */
    double phase() {
        return phase;
    }

    /** Which of the living nodes takes this beat's pulse. */
    static int turn(int beats, int living) {
        // floorMod keeps the turn non-negative, and zero living nodes yields 0.
        return Math.floorMod(beats, Math.max(1, living));
    }
}
