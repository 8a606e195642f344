package tremor.client.hollow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.client.awakening.ClientAwakening;
import tremor.hollow.level.SinkTracker;
import tremor.network.TremorAwakeningPayload;
import tremor.network.TremorHollowStatePayload;

/**
 * How far the local player has sunk into the floor, smoothed per tick.
 *
 * <p>Two sources, one answer: the hollow state payload carries its own sink, and otherwise the
 * swallowing phase of an ambush targeting the player is measured from the geometry alone.
 */
public final class HollowSink {

    private static final double TICK_SECONDS = 0.05;

    private static ClientLevel owner;
    private static double previous;
    private static double current;

    private HollowSink() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A changed or cleared level drops any sink left over from the old one. It runs before the
        // pause check, so this happens even while paused.
        if (mc.level != owner) {
            owner = mc.level;
            previous = 0.0;
            current = 0.0;
        }
        // Paused ticks keep both values, so at() keeps blending the same pair.
        if (mc.isPaused()) return;

        LocalPlayer player = mc.player;
        TremorHollowStatePayload state = mc.level == null || player == null || player.isDeadOrDying()
            ? null : ClientHollow.state();
        // Shifted before current changes, so at() blends from last tick's value to this one.
        previous = current;
        // The payload's sink wins whenever state is present. Quicksand is measured only without
        // it, and a missing or dying player eases back to 0.
        double sink = state != null ? state.sink()
            : mc.level == null || player == null || player.isDeadOrDying() ? 0.0 : quicksand(player);
        // 0.05 s is one tick at 20 ticks per second.
        current = SinkCurve.approach(current, sink, TICK_SECONDS);
    }

    /** The sink during an ambush's swallowing phase when the player is its target, else 0. */
    private static double quicksand(LocalPlayer player) {
        TremorAwakeningPayload ambush = ClientAwakening.state();
        if (ambush != null && ambush.ambush()
                && ambush.phase() == TremorAwakeningPayload.Phase.SWALLOWING
                && player.getUUID().equals(ambush.target())) {
            // Standing eye height keeps the measure from jumping when the player crouches.
            return SinkTracker.sink(ambush.focus().y(), player.getY(), player.getEyeHeight(Pose.STANDING));
        }
        return 0.0;
    }

    public static double now() {
        return current;
    }

    public static double at(float partialTick) {
        return Mth.lerp(partialTick, previous, current);
    }
}
