package tremor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.awakening.AwakeningManager;
import tremor.config.TremorConfig;
import tremor.core.behavior.SpawnRules;
import tremor.entity.Listeners;
import tremor.entity.Ritual;
import tremor.entity.StalactiteCrawlers;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;

/**
 * The mod's master switch — the game rule {@code doTremor} (default true).
 *
 * <p>While it is <i>off</i>, any trial in progress is cancelled and every spawned tremor, crawler
 * and listener is removed.
 *
 * <p>Peaceful difficulty, unless the config allows it, withdraws awakenings, the Ritual and every
 * runtime without touching the rule.
 */
public final class TremorSwitch {

    /**
     * Static members only; never instantiated.
     */
    private TremorSwitch() {}

    /** Default {@code true}. */
    public static final GameRules.Key<GameRules.BooleanValue> RULE = GameRules.register(
            "doTremor", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));

    /** The cadence of the switched-off sweep. */
    private static final int CHECK_TICKS = 20;

    /**
     * Whether the previous sweep saw the rule off. It starts false, so the first switched-off
     * sweep always logs.
     */
    private static boolean wasOff;

    /** While set, {@link #peaceful(Level)} reads as {@code false}. */
    public static volatile boolean keptOnPeaceful;

    /** Loading the class registers {@link #RULE}. */
    static void init() {}

    /** Whether Tremor is switched off in this level. */
    public static boolean off(Level level) {
        return !level.getGameRules().getBoolean(RULE);
    }

    /** Whether Tremor is switched off on this server. */
    public static boolean off(MinecraftServer server) {
        return !server.getGameRules().getBoolean(RULE);
    }

    /**
     * Whether Peaceful difficulty shuts Tremor off in this level, as decided by {@link SpawnRules#none}
     * from the live difficulty and the {@code allowPeaceful} config. Always {@code false} while
     * {@link #keptOnPeaceful} is set.
     */
    public static boolean peaceful(Level level) {
        // keptOnPeaceful is checked first, so the config is not read while it is set.
        return !keptOnPeaceful && SpawnRules.none(
                level.getDifficulty() == Difficulty.PEACEFUL,
                TremorConfig.COMMON.spawn.allowPeaceful.get());
    }

    /** Sets {@link #RULE} on the server. */
    public static void set(MinecraftServer server, boolean on) {
        // Passing the server lets the rule run its change callback.
        server.getGameRules().getRule(RULE).set(on, server);
    }

    /**
     * End-of-tick sweep. While the rule is on, Peaceful levels are cleared every tick. Every
     * {@link #CHECK_TICKS} ticks, a switched-off server has its tremors despawned and its awakenings
     * cancelled. Log lines stay edge-triggered so a switched-off stretch reads as one entry.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Peaceful clearing runs only while the rule is on. A switched-off server is emptied by
        // the sweep below instead.
        if (!off(server)) {
            for (ServerLevel level : server.getAllLevels()) {
                // This runs every tick, not throttled, so a Peaceful level is cleared within the
                // tick.
                if (peaceful(level)) peace(level);
            }
        }

        // At 20 ticks per second this sweep runs once a second. wasOff changes only here, so
        // switching on is logged up to CHECK_TICKS ticks late.
        if (server.getTickCount() % CHECK_TICKS != 0) return;

        boolean off = off(server);
        if (off) {
            // Total of removed tremors, crawlers and listeners across all levels.
            int tremors = 0;
            for (ServerLevel level : server.getAllLevels()) {
                tremors += TremorManager.despawnAll(level);
                tremors += StalactiteCrawlers.clear(level);
                tremors += Listeners.clear(level);
                AwakeningManager.cancelAll(level, "the mod was switched off");
            }
            // Logs on the first off sweep, then again only when something had to be removed, for
            // example a tremor that appeared since the last sweep.
            if (!wasOff || tremors > 0) {
                Tremor.LOGGER.info("Tremor is switched off (game rule doTremor false): {} removed", tremors);
            }
        } else if (wasOff) {
            Tremor.LOGGER.info("Tremor is switched on (game rule doTremor true)");
        }
        wasOff = off;
    }

    /** The peaceful clearing: awakenings, the Ritual and every runtime withdraw. */
    private static void peace(ServerLevel level) {
        AwakeningManager.cancelAll(level, "peaceful difficulty");
        Ritual.stop(level, "peaceful difficulty");
        for (TremorRuntime rt : TremorManager.runtimes(level)) {
            rt.leave("peaceful difficulty");
        }
    }
}
