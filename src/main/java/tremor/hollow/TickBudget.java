package tremor.hollow;

import java.util.function.LongSupplier;

/**
 * A share of one tick's time for work spread over many ticks: started with the nanoseconds it may
 * spend, asked whether any are left.
 */
public final class TickBudget {

    private final LongSupplier clock;
    private long until;

    /** @param clock nanoseconds, as {@code System::nanoTime} gives them */
    public TickBudget(LongSupplier clock) {
        this.clock = clock;
    }

    /** Opens this tick's share: {@code nanos} from now. */
    public void start(long nanos) {
        until = clock.getAsLong() + nanos;
    }

    /** Whether the share opened last is not used up yet. */
    public boolean hasTime() {
        return clock.getAsLong() - until < 0;
    }
}
