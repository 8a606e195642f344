/*
 * Stores a per-player mark count in persistent player data, raises it when marks are enabled in
 * config, and turns it into two capped scale factors; the count is copied onto the new player
 * entity on clone.
 */
package tremor.hollow;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import tremor.Tremor;
import tremor.config.TremorConfig;

public final class Marks {

    private static final String KEY = "tremor_marks";

    /**
     * Example: 5 marks give extra 4, so nodeFactor is 1.32 and closeFactor 1.4; node reaches its
     * 1.5 cap at 7 extra, close its 1.8 cap at 8.
     */
    static final double NODE_PER = 0.08, NODE_MAX = 1.5;
    static final double CLOSE_PER = 0.1, CLOSE_MAX = 1.8;

    public static final int CACHES_FROM = 1;
    public static final int SLEEPERS_FROM = 2;
    public static final int DARKNESS_FROM = 4;

    private Marks() {}

    public static int of(Player player) {
        return player.getPersistentData().getInt(KEY);
    }

    public static void set(Player player, int marks) {
        player.getPersistentData().putInt(KEY, Math.max(0, marks));
    }

    public static int next(Player player) {
        // Gives the count that add would produce, without storing it.
        return TremorConfig.COMMON.marks.enabled.get() ? of(player) + 1 : of(player);
    }

    public static int add(ServerPlayer player) {
        if (!TremorConfig.COMMON.marks.enabled.get()) return of(player);
        int now = of(player) + 1;
        set(player, now);
        Tremor.LOGGER.info("Marks: {} has {} now", player.getGameProfile().getName(), now);
        return now;
    }

    private static int extra(int marks) {
        // The first mark adds nothing, and disabled marks give 0, so both factors then stay at
        // 1.0.
        return TremorConfig.COMMON.marks.enabled.get() ? Math.max(0, marks - 1) : 0;
    }

    public static double nodeFactor(int marks) {
        return Math.min(NODE_MAX, 1.0 + NODE_PER * extra(marks));
    }

    public static double closeFactor(int marks) {
        return Math.min(CLOSE_MAX, 1.0 + CLOSE_PER * extra(marks));
    }

    public static void onClone(PlayerEvent.Clone event) {
        set(event.getEntity(), of(event.getOriginal()));
    }
}
