package tremor.client.hollow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Whether the player is reading the hollow, and how far the sight has at this moment travelled
 * between closed and open.
 *
 * <p>Open is wanted while the player is sneaking, or once they have stood still for a while.
 * Moving away from the anchor point restarts that wait. The openness is eased, with closing
 * faster than opening.
 */
public final class HollowSight {

    /** Ticks of standing still before the sight opens. */
    static final int STILL_TICKS = 14;

    /** Moving this far from the anchor point restarts the wait. */
    static final double STILL_DISTANCE = 0.25;

    private static final double OPEN_SECONDS = 0.40;
    private static final double CLOSE_SECONDS = 0.15;

    private static double anchorX, anchorZ;
    private static int stillTicks;
    /** The target, where {@link #open()}'s current fraction is moving towards. */
    private static boolean wanted;
    private static double shown;
    private static long nanos;

    private HollowSight() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || ClientHollow.state() == null || mc.isPaused()) {
            // While paused with a player present, the previous wish is kept; otherwise the
            // sight closes. The stillness count always restarts.
            wanted = wanted && player != null && mc.isPaused();
            stillTicks = 0;
            return;
        }

        double dx = player.getX() - anchorX;
        double dz = player.getZ() - anchorZ;
        // Compared squared to avoid a square root. The limit is 0.0625.
        if (dx * dx + dz * dz > STILL_DISTANCE * STILL_DISTANCE) {
            anchorX = player.getX();
            anchorZ = player.getZ();
            stillTicks = 0;
        } else {
            stillTicks++;
        }
        // Sneaking opens at once. Otherwise 14 ticks is 0.7 s at 20 ticks per second.
        wanted = player.isShiftKeyDown() || stillTicks >= STILL_TICKS;
    }

    /** The openness this frame, in [0, 1], eased towards the wanted state. */
    static double open() {
        long now = System.nanoTime();
        // The first call counts as a full second, and any gap is capped at one second, so a long
        // stall lands the openness near its goal instead of overshooting. With dt = 1 while
        // opening, the gap shrinks by 1 - e^-2.5, about 92%.
        double dt = nanos == 0 ? 1.0 : Math.min(1.0, (now - nanos) / 1.0e9);
        nanos = now;

        double goal = wanted ? 1.0 : 0.0;
        // Closing eases with 0.15 s against 0.40 s for opening, so the sight shuts almost three
        // times faster.
        double tau = goal > shown ? OPEN_SECONDS : CLOSE_SECONDS;
        shown += (goal - shown) * (1.0 - Math.exp(-dt / tau));
        return shown;
    }
}
