package tremor.client.hollow;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.network.TremorHollowStatePayload;

/**
 * The hollow's heartbeat on this client: a clock kept at the beat the server sends, and the
 * recent beats, each given to one of the living hearts in turn.
 */
public final class HollowPulse {

    /** One beat: the game tick it fell on, in the client level's time, and the heart that beat. */
    public record Beat(long time, BlockPos node) {}

    /** How long beats are kept, in ticks: fronts run for 24 seconds, and a little more is kept. */
    static final long KEEP_TICKS = 24 * 20 + 40;

    private static final PulseClock CLOCK = new PulseClock();

    private static List<Beat> pulses = List.of();
    private static List<Long> beats = List.of();

    @Nullable private static ClientLevel owner;
    /** The hollow event the clock runs for; 0 when none. */
    private static int event;
    /** The game time of the last tick the clock was advanced to. */
    private static long last;
    /** Beats counted since the clock started: whose turn it is. */
    private static int count;

    private HollowPulse() {}

    /** The recent beats, oldest first. */
    public static List<Beat> pulses() {
        return pulses;
    }

    /** The game ticks of the recent beats, ascending: the last is the newest. Empty when none. */
    public static List<Long> beats() {
        return beats;
    }

    public static void onClientTick(ClientTickEvent.Post tick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        TremorHollowStatePayload state = ClientHollow.state();
        if (level == null || state == null) {
            reset(null, 0);
            return;
        }
        long now = level.getGameTime();
        // A new level or a new hollow starts the clock afresh: the first beat comes soon after.
        if (level != owner || state.event() != event) {
            reset(level, state.event());
            CLOCK.start(state.beatTicks());
            last = now;
            return;
        }
        long elapsed = now - last;
        last = now;
        List<BlockPos> nodes = state.nodes();
        if (elapsed > 0 && state.beatTicks() > 0 && !nodes.isEmpty()) {
            int crossed = CLOCK.advance(elapsed, state.beatTicks());
            if (crossed > 0) {
                List<Beat> kept = new ArrayList<>(pulses);
                for (int k = 0; k < crossed; k++) {
                    // Each crossed beat goes to the next living heart. Several crossed in one tick
                    // (after a stall) all fall on this tick.
                    kept.add(new Beat(now, nodes.get(PulseClock.turn(count++, nodes.size()))));
                }
                publish(kept, now);
                return;
            }
        }
        // Old beats are let go even while none comes.
        if (!pulses.isEmpty() && pulses.get(0).time() < now - KEEP_TICKS) publish(new ArrayList<>(pulses), now);
    }

    /** Drops the beats past keeping and makes the lists the readers see. */
    private static void publish(List<Beat> kept, long now) {
        kept.removeIf(b -> b.time() < now - KEEP_TICKS);
        pulses = List.copyOf(kept);
        List<Long> times = new ArrayList<>(kept.size());
        for (Beat b : kept) times.add(b.time());
        beats = List.copyOf(times);
    }

    private static void reset(@Nullable ClientLevel level, int id) {
        owner = level;
        event = id;
        count = 0;
        pulses = List.of();
        beats = List.of();
    }
}
