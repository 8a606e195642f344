package tremor.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Which player this client acts for, with replays taken into account.
 */
public final class Subject {
    private Subject() {}

    /**
     * Whether the entity is a replay camera: a subclass of {@link LocalPlayer}, or the local
     * player itself while Flashback is playing a replay.
     */
    public static boolean replayCamera(Entity entity) {
        // Any subclass of LocalPlayer always counts. A plain LocalPlayer counts only while
        // Flashback reports a replay, and null never counts.
        return entity instanceof LocalPlayer
                && (entity.getClass() != LocalPlayer.class || flashbackReplay());
    }

    /**
     * Null when Flashback or its method is absent. The lookup happens only on the first call.
     */
    private static Method flashback;
    private static boolean lookedForFlashback;

    /** Flashback is looked up reflectively, once, so that it stays optional. */
    private static boolean flashbackReplay() {
        if (!lookedForFlashback) {
            lookedForFlashback = true;
            try {
                flashback = Class.forName("com.moulberry.flashback.Flashback").getMethod("isInReplay");
            } catch (ReflectiveOperationException | LinkageError e) {
                flashback = null;
            }
        }
        if (flashback == null) return false;
        try {
            // A static method, so it is invoked with no receiver.
            return (Boolean) flashback.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure of the call counts as not in a replay.
            return false;
        }
    }

    /**
     * The player the client acts for: in a replay, the first other player in the level, if there
     * is one; otherwise the local player.
     */
    public static Player of(Minecraft minecraft) {
        Player local = minecraft.player;
        // A null local player is not a replay camera, so it falls through and null is returned.
        if (replayCamera(local) && minecraft.level != null) {
            for (Player other : minecraft.level.players()) {
                // The first other player in the level's list order. With none, the local player
                // stands.
                if (other != local) return other;
            }
        }
        return local;
    }
}
