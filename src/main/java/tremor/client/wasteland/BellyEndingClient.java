package tremor.client.wasteland;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.network.TremorBellyPayload;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * The Wasteland's belly ending, on the client: the light it shows in phase 1 (drawn by
 * {@link AbyssLight}) and the lift it applies to the player in phase 2.
 */
public final class BellyEndingClient {

    /** Top upward speed of the lift, in blocks per tick. */
    private static final double LIFT_SPEED = 0.075;
    /** Ticks over which the lift eases in. */
    private static final int LIFT_EASE = 15;

    private static TremorBellyPayload state = TremorBellyPayload.INACTIVE;
    private static TremorWastelandPayload light;
    private static int liftTicks;

    private BellyEndingClient() {
    }

    public static void accept(TremorBellyPayload payload) {
        state = payload;
        // Every payload restarts the lift's ease-in.
        liftTicks = 0;
        // In phase 1 a waving light is placed at the payload's position.
        light = payload.phase() == 1 ? new TremorWastelandPayload(1, payload.time(),
                0, 0, 0, 1, 0, 0, 0, 0, payload.x(), payload.y(), payload.z(), 2, 8, 0.5, 0.5,
                        new long[0], new double[0], -1) : null;
    }

    /** The belly's light while in the Wasteland, or null. */
    public static TremorWastelandPayload light() {
        Minecraft mc = Minecraft.getInstance();
        // Null outside the Wasteland, so AbyssLight falls back to the Wasteland's own payload.
        return light != null && mc.level != null && mc.level.dimension() == Wasteland.KEY ? light : null;
    }

    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        // Lifts only the local player, and only in phase 2.
        if (state.phase() != 2
                || !(event.getEntity() instanceof LocalPlayer player)) return;
        liftTicks++;
        double ease = Math.min(1, liftTicks / (double) LIFT_EASE);
        ease = ease * ease * (3 - 2 * ease);
        // Slows down as the player nears the target height.
        double left = state.y() - player.getY();
        // Example: 0.5 blocks left gives 0.06. The full 0.075 applies from 0.625 left. At or above
        // the target height the speed is 0, never downward.
        double speed = Math.max(0, Math.min(LIFT_SPEED, left * 0.12)) * ease;
        Vec3 v = player.getDeltaMovement();
        // Vertical speed is replaced outright, and horizontal drift is halved each tick.
        player.setDeltaMovement(v.x * 0.5, speed, v.z * 0.5);
        // So no fall damage builds up during the lift.
        player.resetFallDistance();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = TremorBellyPayload.INACTIVE;
        light = null;
    }
}
