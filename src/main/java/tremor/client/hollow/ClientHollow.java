package tremor.client.hollow;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.client.hollow.parts.PartsRenderer;
import tremor.hollow.HollowDimension;
import tremor.network.TremorHollowDrawnPayload;
import tremor.network.TremorHollowStatePayload;

/**
 * The hollow this client is in, as the server last told it: the state every hollow visual reads,
 * and whether the hollow's level has been drawn for the player.
 *
 * <p>The server ends a hollow with an event-0 state holding no hearts; that, and logging out,
 * leave no state at all.
 */
public final class ClientHollow {

    /** The last state, or null when this client is in no hollow. */
    @Nullable private static TremorHollowStatePayload state;
    /** Set by the drawn payload: the player's own hollow stands and they were moved into it. */
    private static boolean told;
    /** The level the ticks below are counted in; compared by identity. */
    @Nullable private static ClientLevel seen;
    /** Unpaused ticks since entering the hollow's level or being told it was drawn, whichever came later. */
    private static int waited;

    private ClientHollow() {}

    /** The hollow's state; null when there is none. */
    public static TremorHollowStatePayload state() {
        return state;
    }

    /** Keeps the state the server sent; an event-0 state with no hearts ends the hollow. */
    public static void accept(TremorHollowStatePayload payload) {
        if (payload.event() == 0 && payload.nodes().isEmpty()) {
            state = null;
            told = false;
            return;
        }
        state = payload;
    }

    /** The server has drawn this player's hollow and moved them in. */
    public static void acceptDrawn(TremorHollowDrawnPayload payload) {
        told = true;
        waited = 0;
    }

    /**
     * Whether the arrival counts as drawn on this client, so what is laid out on arrival may be laid
     * out now: for the player's own arrival once the chunks round them have come and they stand idle
     * or a short wait has passed; for any other way into the hollow's level only after a long wait.
     */
    public static boolean toldDrawn() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null || !HollowDimension.is(mc.level)) return false;
        // The 3 by 3 chunks round the player: all nine in is the last round.
        int round = 0;
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (mc.level.hasChunk(cx + dx, cz + dz)) round++;
            }
        }
        // A screen up, the loading screen among them, counts as still loading.
        boolean loading = mc.screen != null;
        boolean idle = player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-3;
        return HollowArrival.drawn(waited, loading, told, idle, round);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != seen) {
            seen = mc.level;
            waited = 0;
            // Leaving for any level but the hollow's takes the drawn word with it. A word that came
            // just before the move into the hollow's level is kept.
            if (seen == null || !HollowDimension.is(seen)) told = false;
        }
        if (seen != null && !mc.isPaused() && HollowDimension.is(seen) && waited < Integer.MAX_VALUE) waited++;
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        told = false;
        seen = null;
        waited = 0;
        HollowStill.reset();
        WallSleepers.forget();
        PartsRenderer.forget();
    }
}
