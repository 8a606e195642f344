package tremor.client.awakening;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import tremor.network.TremorAwakeningPayload;

/**
 * The awakenings this client is told about, by the player each one takes. The server sends one
 * on every change of phase (and while it builds up, where the ground follows the player); the
 * phase OVER ends it. The client's own awakening survives a change of level, since the server
 * keeps telling its target wherever they are; the others belong to the level they were seen in.
 */
public final class ClientAwakening {

    /**
     * One awakening as last told.
     *
     * @param state the last payload
     * @param since the client's game time when its phase was first seen
     */
    public record Known(TremorAwakeningPayload state, long since) {}

    private static final Map<UUID, Known> KNOWN = new LinkedHashMap<>();

    /** The one last told of. */
    private static UUID latest;

    private static ClientLevel level;

    private ClientAwakening() {}

    public static void accept(TremorAwakeningPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        bind(mc.level);
        if (payload.phase() == TremorAwakeningPayload.Phase.OVER) {
            KNOWN.remove(payload.target());
            if (payload.target().equals(latest)) latest = null;
            return;
        }
        Known was = KNOWN.get(payload.target());
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        // A new phase starts its clock; the same phase told again (the focus moved) keeps it.
        long since = was != null && was.state().phase() == payload.phase() ? was.since() : now;
        KNOWN.put(payload.target(), new Known(payload, since));
        latest = payload.target();
    }

    /**
     * The awakening that takes this client's player, else the one last told of; null when none
     * runs.
     */
    @Nullable
    public static TremorAwakeningPayload state() {
        bind(Minecraft.getInstance().level);
        Known own = own();
        if (own != null) return own.state();
        Known last = latest == null ? null : KNOWN.get(latest);
        return last == null ? null : last.state();
    }

    /** Whether an awakening is taking this client's player. */
    public static boolean isTarget() {
        return own() != null;
    }

    /** Every awakening running as far as this client knows, in the order they were first told. */
    public static Collection<Known> known() {
        bind(Minecraft.getInstance().level);
        return Collections.unmodifiableCollection(KNOWN.values());
    }

    /** The awakening of this client's player, or null. */
    @Nullable
    static Known own() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : KNOWN.get(mc.player.getUUID());
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        KNOWN.clear();
        latest = null;
        level = null;
    }

    /** In another level (or none) only the own awakening is kept. */
    private static void bind(ClientLevel now) {
        if (now == level) return;
        level = now;
        Minecraft mc = Minecraft.getInstance();
        UUID self = mc.player == null ? null : mc.player.getUUID();
        KNOWN.keySet().removeIf(target -> !target.equals(self));
        if (latest != null && !KNOWN.containsKey(latest)) latest = null;
    }
}
