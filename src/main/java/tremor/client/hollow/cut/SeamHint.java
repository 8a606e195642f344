package tremor.client.hollow.cut;

/**
 * The bare-hand cut hint: after standing near enough for long enough, the hint shows, and it fades in and out.
 */
final class SeamHint {
    /** The stand-here dwell before the hint shows, in client ticks. */
    static final int WAIT = 100;

    /** The reach the dwell needs, and the reach past which the hint lifts — wider, so it does not chatter at the edge. */
    static final double NEAR = 4.0, AWAY = 6.0;

    /**
     * Fade length in ticks: lit steps by one per tick between 0 and FADE, so a full fade in or out
     * takes 10 ticks.
     */
    static final int FADE = 10;

    private int stood;
    private int lit;
    private int wasLit;
    private boolean showing;

    /**
     * @param armed  a cut may be made in this body at this gaze / reach.
     * @return true on the tick the hint first shows, and on every tick it is armed while a blade is held.
     */
    boolean tick(boolean armed, double dist, boolean sight, boolean blade) {
        boolean fresh = false;
        if (showing) {
            // Once shown, the hint stays until a blade is held or the reach passes AWAY. Arming
            // and sight no longer matter, and that gap from NEAR to AWAY is the hysteresis.
            showing = !blade && dist <= AWAY;
        } else if (armed && !blade) {
            // Any tick out of reach or out of sight restarts the count, so WAIT must be met in one
            // unbroken run.
            stood = dist <= NEAR && sight ? stood + 1 : 0;
            showing = stood >= WAIT;
            fresh = showing;
        } else {
            fresh = armed;
            stood = 0;
        }
        wasLit = lit;
        // Out of sight, the hint fades out while still showing.
        lit = Math.max(0, Math.min(FADE, lit + (showing && sight ? 1 : -1)));
        return fresh;
    }

    boolean showing() {
        return showing;
    }

    float alpha(float partial) {
        // Example: wasLit 4, lit 5, partial 0.5 gives 4.5 / 10 = 0.45.
        return (wasLit + (lit - wasLit) * partial) / FADE;
    }
}
