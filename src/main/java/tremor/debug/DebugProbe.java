package tremor.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.awakening.AwakeningManager;
import tremor.awakening.Craters;
import tremor.config.TremorConfig;
import tremor.core.behavior.Depth;
import tremor.core.behavior.DespawnClock;
import tremor.core.math.Vec3;
import tremor.core.motion.Crawler;
import tremor.entity.Routes;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.hearing.Perception;
import tremor.hearing.Vibration;
import tremor.item.TremorItems;
import tremor.network.TremorDebugPayload;
import tremor.spawn.NaturalSpawner;

/**
 * The server half of the debug probe: assembles what the player with the probe panel can
 * see, and keeps the last {@link Vibration} they made, so it can be shown what hearing did
 * with it.
 *
 * <p>The report is rebuilt every {@link #INTERVAL} ticks, on the player's tick.
 *
 * <p>Everything here is read-only, and the report is only sent to players with op level 2.
 */
public final class DebugProbe {

    /**
     * 20 ticks make a second, as the reports' own /20.0 assumes, so this is four reports a second.
     */
    private static final int INTERVAL = 5;

    /** How long after a sound its reading keeps being shown, in ticks. */
    private static final int OWN_SOUND_TICKS = 200;

    /** The longest behaviour line shown before it is cut. */
    private static final int BEHAVIOUR_LENGTH = 110;

    /** Where each probe holder's panel stands. Absent is {@link Panel#HIDDEN}. */
    private static final Map<UUID, Panel> PANELS = new HashMap<>();
    /** Who has turned the probe's sounds on; everyone else is quiet. */
    private static final Set<UUID> LOUD = new HashSet<>();
    /** Which tremor each probe holder has chosen by instance; absent means the nearest. */
    private static final Map<UUID, Integer> SELECTED = new HashMap<>();

    /**
     * Time is the level's game time, in ticks, when the sound was made.
     */
    private record Sound(long time, Vibration vibration, Perception perception) {}

    /** Where the probe's panel stands. */
    public enum Panel { HELD, PINNED, HIDDEN }

    /**
     * Filled only while the panel is shown, and emptied on the next report tick once it is not.
     */
    private static final Map<UUID, Sound> SOUNDS = new HashMap<>();

    private DebugProbe() {}

    /** The probe in either hand. */
    public static boolean holding(Player player) {
        return player.getMainHandItem().is(TremorItems.DEBUG_PROBE.get())
                || player.getOffhandItem().is(TremorItems.DEBUG_PROBE.get());
    }

    /**
     * Chooses the tremor a probe holder's commands and report are about. A negative
     * instance goes back to the nearest, the default.
     */
    public static void select(ServerPlayer player, int instance) {
        // Removing rather than storing -1 keeps "absent" as the one meaning of "nearest".
        if (instance < 0) SELECTED.remove(player.getUUID());
        else SELECTED.put(player.getUUID(), instance);
    }

    public static int selected(Player player) {
        // -1 when nothing is chosen; every caller tests for a negative value.
        return SELECTED.getOrDefault(player.getUUID(), -1);
    }

    /**
     * The tremor a command should act on: the one the player chose, when it still has an
     * entity, otherwise the nearest to {@code x y z}. With no player, always the nearest.
     */
    public static TremorRuntime tremor(ServerLevel level, Player player, double x, double y,
            double z) {
        // A null player never has a choice, so it always gets the nearest.
        Integer chosen = player == null ? null : SELECTED.get(player.getUUID());
        if (chosen != null) {
            TremorRuntime runtime = TremorManager.byInstance(level, chosen);
            // A gone (or never materialized) entity is not a tremor to show: fall back to
            // the nearest one.
            if (runtime != null && runtime.entity() != null) return runtime;
        }
        // May be null when the level has no tremor; callers check.
        return TremorManager.nearest(level, x, y, z);
    }

    /** Whether this player may get a report at all. */
    private static boolean allowed(ServerPlayer player) {
        return player.hasPermissions(2);
    }

    /** Sets where the panel stands; clears the client's panel when it is no longer shown. */
    public static void panel(ServerPlayer player, Panel panel) {
        // HIDDEN is stored as absence, so it matches a player who never touched the panel.
        if (panel == Panel.HIDDEN) PANELS.remove(player.getUUID());
        else PANELS.put(player.getUUID(), panel);
        // An empty report clears the client's panel.
        if (!shown(player)) {
            PacketDistributor.sendToPlayer(player, new TremorDebugPayload(List.of()));
        }
    }

    /**
     * Sets the probe quiet or loud, or toggles it when {@code on} is null. Returns whether
     * it is now quiet.
     */
    public static boolean quiet(ServerPlayer player, Boolean on) {
        // When on is given, true means quiet. With null, a player now in LOUD turns quiet and any
        // other turns loud.
        boolean quiet = on != null ? on : LOUD.contains(player.getUUID());
        if (quiet) LOUD.remove(player.getUUID());
        else LOUD.add(player.getUUID());
        return quiet;
    }

    /** Whether this probe holder has the probe's sounds off. */
    public static boolean quiet(Player player) {
        // Absent from LOUD means quiet, so quiet is the default.
        return !LOUD.contains(player.getUUID());
    }

    /** Whether the panel is shown: always when pinned, while the probe is in hand when held. */
    private static boolean shown(Player player) {
        Panel panel = PANELS.getOrDefault(player.getUUID(), Panel.HIDDEN);
        // A held panel checks the hands on every call, so putting the probe away hides it.
        return panel == Panel.PINNED || (panel == Panel.HELD && holding(player));
    }

    /**
     * Keeps the last sound a player with the panel shown made, and what hearing made of it.
     */
    public static void heard(Player player, Vibration vibration, Perception perception) {
        // Only server players with the panel shown are recorded, so the map stays empty for
        // everyone else.
        if (player instanceof ServerPlayer server && shown(server)) {
            SOUNDS.put(server.getUUID(), new Sound(server.level().getGameTime(), vibration,
                    perception));
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Keyed on each player's own tick count, so players report on different ticks rather than
        // all together.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % INTERVAL != 0) return;
        // Dropping the sound while hidden keeps an old one from reappearing when the panel comes
        // back.
        if (!shown(player)) {
            SOUNDS.remove(player.getUUID());
            return;
        }
        // Checked after the sound is cleared, so that clearing happens whatever the player's
        // permission.
        if (!allowed(player)) return;
        PacketDistributor.sendToPlayer(player,
                new TremorDebugPayload(lines(player)));
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // All four maps are keyed by UUID and would otherwise keep entries for players who have
        // left.
        SOUNDS.remove(event.getEntity().getUUID());
        PANELS.remove(event.getEntity().getUUID());
        LOUD.remove(event.getEntity().getUUID());
        SELECTED.remove(event.getEntity().getUUID());
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they outlive one server and would carry into the next world run
        // in the same process.
        SOUNDS.clear();
        PANELS.clear();
        LOUD.clear();
        SELECTED.clear();
    }

    /** The report, one string per line. The layout belongs to the screen, the facts to here. */
    static List<String> lines(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        List<String> lines = new ArrayList<>();

        // The same choice the commands use, so the report describes the tremor they act on.
        TremorRuntime runtime = tremor(level, player, player.getX(), player.getY(), player.getZ());
        TremorEntity entity = runtime == null ? null : runtime.entity();
        // Says so when the chosen tremor is not the one reported.
        int chosen = selected(player);
        // Also covers a chosen tremor that has lost its entity, since tremor() then falls back to
        // the nearest.
        if (chosen >= 0 && (entity == null || entity.instance() != chosen)) {
            lines.add("Chosen tremor #" + chosen + " is not in "
                    + level.dimension().location() + ": the commands go to the nearest");
        }
        if (entity == null) {
            lines.add("No tremor in " + level.dimension().location());
        } else {
            entity(lines, player, runtime, entity, now);
        }
        // With several tremors, say which one the report is about.
        int count = TremorManager.runtimes(level).size();
        if (count > 1) {
            lines.add(String.format(Locale.ROOT, "%d tremors in the dimension (this is %s)",
                    count, selected(player) >= 0 && runtime != null && runtime.entity() != null
                            && runtime.entity().instance() == selected(player)
                            ? "the one chosen" : "the nearest"));
        }

        lines.add(NaturalSpawner.describe(player));

        Sound own = SOUNDS.get(player.getUUID());
        // A sound older than ten seconds stays stored but is no longer shown.
        if (own != null && now - own.time <= OWN_SOUND_TICKS) own(lines, own, now);

        // Awakening and crater state, split into one report line per text line.
        String awakening = AwakeningManager.describe(level, player.getX(),
                player.getZ());
        String craters = Craters.describe(level);
        for (String text : new String[] { awakening, craters }) {
            // A null description is skipped. The others become one line per newline.
            if (text != null) lines.addAll(List.of(text.split("\n")));
        }
        return lines;
    }

    private static void entity(List<String> lines, ServerPlayer player, TremorRuntime runtime,
                               TremorEntity entity, long now) {
        TremorConfig.Common config = TremorConfig.COMMON;
        ServerLevel level = player.serverLevel();
        Crawler crawler = entity.crawler();
        Vec3 at = crawler.position();

        // Anger is shown against a fixed 100.
        lines.add(String.format(Locale.ROOT, "Tremor #%d: %s, anger %.1f of %.0f%s%s%s%s%s",
                entity.instance(), entity.stage().name().toLowerCase(Locale.ROOT),
                entity.anger(), 100.0F,
                entity.leaving() ? ", leaving" : "",
                runtime.listening() ? ", listening" : "",
                entity.frenzy() ? ", frenzy" : "",
                entity.aiEnabled() ? "" : ", ai off",
                runtime.isPaused() ? ", paused (not loaded)" : ""));
        // The distance runs to the crawler's position, not to the entity's.
        lines.add(String.format(Locale.ROOT, "%.1f blocks from you, at %d %d %d%s; "
                        + "speed %.2f of %.2f b/s",
                Math.sqrt(player.distanceToSqr(at.x(), at.y(), at.z())),
                floor(at.x()), floor(at.y()), floor(at.z()),
                crawler.diving() ? ", diving" : "",
                crawler.speed(), runtime.cruiseSpeed()));

        // How deep the tremor is, and what that does to its hearing, anger and speed.
        if (level.dimension() == Level.NETHER) {
            // The Nether gets no depth share here; its factors come from the config instead.
            lines.add("Depth: no part in the Nether (its own factors)");
        } else {
            double share = Depth.share(at.y(), config.depthShallowY.get(), config.depthDeepY.get());
            lines.add(String.format(Locale.ROOT,
                    "Depth at y %.0f: %.0f%% (hearing \u00d7%.2f, anger \u00d7%.2f, speed \u00d7%.2f)",
                    at.y(), share * 100,
                    config.depth(level, at.y(), config.depthHearingFactor),
                    config.depth(level, at.y(), config.depthAngerFactor),
                    config.depth(level, at.y(), config.depthSpeedFactor)));
        }

        // The route when there is one, otherwise whether anger is held.
        String route = Routes.describe(runtime);
        if (route != null) lines.add(route);
        else if (runtime.angerHeld()) lines.add("Look held (/tremor hold)");

        // Long behaviour descriptions are cut to fit.
        String behaviour = runtime.behavior();
        lines.add("Does: " + (behaviour.length() > BEHAVIOUR_LENGTH
                ? behaviour.substring(0, BEHAVIOUR_LENGTH - 3) + "..." : behaviour));
        lines.add("Ambush: " + runtime.ambush());

        BlockPos target = entity.target();
        lines.add("Target: " + (target == null ? "none"
                : target.toShortString() + " (" + entity.targetKind().name().toLowerCase(Locale.ROOT) + ")"));

        TremorEntity.Heard heard = entity.lastHeard();
        lines.add(heard == null ? "Heard: nothing yet"
                : String.format(Locale.ROOT, "Heard: %s at %d %d %d, %.3f loud, %.1f s ago",
                heard.event(), floor(heard.position().x()), floor(heard.position().y()),
                floor(heard.position().z()), heard.perceived(),
                (now - heard.gameTime()) / 20.0));

        // Why a natural tremor is or is not about to despawn.
        if (entity.natural()) {
            DespawnClock clock = entity.despawnClock();
            lines.add(String.format(Locale.ROOT,
                    "Natural%s: no player near %.0f of %.0f s, quiet %.0f of %.0f s",
                    entity.leaving() ? ", leaving" : "",
                    clock.farSeconds(), config.despawnFarSeconds.get(),
                    clock.quietSeconds(), config.despawnQuietSeconds.get()));
        } else {
            lines.add("Spawned by a command: does not despawn by itself");
        }
    }

    private static void own(List<String> lines, Sound sound, long now) {
        Vibration vibration = sound.vibration();
        Perception perception = sound.perception();
        lines.add(String.format(Locale.ROOT,
                "Your %s %.1f s ago: loudness %.1f%s, footing %.2f, %.1f blocks",
                vibration.event(), (now - sound.time) / 20.0, vibration.loudness(),
                vibration.note() == null ? "" : " (" + vibration.note() + ")",
                vibration.footing(), perception.distance()));
        double threshold = TremorConfig.COMMON.hearingParams().threshold();
        lines.add(perception.heard()
                ? String.format(Locale.ROOT, "  heard %.3f loud (threshold %.3f): anger %+.2f, %s",
                perception.perceived(), threshold, perception.angerAdded(), perception.reaction())
                : String.format(Locale.ROOT, "  %.3f loud: not heard (threshold %.3f)",
                perception.perceived(), threshold));
    }

    private static int floor(double value) {
        // Floor, not a plain cast: -0.5 gives -1 rather than 0, so negative coordinates match
        // block positions.
        return (int) Math.floor(value);
    }
}
