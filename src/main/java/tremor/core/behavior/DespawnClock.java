package tremor.core.behavior;

/**
 * A natural tremor's way out: how long no player has been near it, and how long it has heard
 * nothing. Either running out sends it away.
 */
public final class DespawnClock {
    private double far;
    private double quiet;

    /** Seconds no player has been near. */
    public double farSeconds() {
        return far;
    }

    /** Seconds nothing has been heard. */
    public double quietSeconds() {
        return quiet;
    }

    /**
     * Runs the clock {@code dt} seconds on. A player near clears the far time, and hearing
     * something clears the quiet time; otherwise each accrues. True once either has reached its
     * limit, when the tremor should leave.
     */
    public boolean tick(double dt, boolean playerNear, boolean heard, double farLimit, double quietLimit) {
        far = playerNear ? 0 : far + dt;
        quiet = heard ? 0 : quiet + dt;
        // The limits are inclusive: a 60 s limit runs out on the tick that reaches 60.
        return far >= farLimit || quiet >= quietLimit;
    }
}
