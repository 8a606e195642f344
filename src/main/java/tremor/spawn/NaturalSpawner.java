package tremor.spawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.awakening.AwakeningManager;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.depth.Depth;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.hollow.HollowDimension;
import tremor.wasteland.Wasteland;
import tremor.world.TremorTags;

/**
 * Tremors that come by themselves. Every {@link #CHECK_TICKS} ticks a level may send one up near
 * one of its players, by a chance the difficulty scales, while it has fewer tremors than the
 * limit. None comes for a while after one came, near where a natural tremor left, and anywhere
 * after an awakening; the same awakening pause keeps the stalactite crawlers away.
 */
public final class NaturalSpawner {

    /** Ticks between two looks, ten seconds. */
    static final int CHECK_TICKS = 200;

    /** The chance at each look that a tremor comes, before the difficulty scales it. */
    static final double CHANCE = 0.1;

    /** How far from the player a tremor comes up, horizontally, at the player's height (blocks). */
    static final double SPAWN_MIN = 32, SPAWN_MAX = 48;
    static final int SPAWN_TRIES = 8;

    /** After a tremor came by itself, none comes in the level for three minutes. */
    static final long COOLDOWN_TICKS = 20 * 60 * 3;

    /** After a natural tremor left, none comes within {@link #LEFT_REACH} blocks of there for five minutes. */
    static final long LEFT_TICKS = 20 * 60 * 5;
    static final double LEFT_REACH = 96;

    /** After an awakening, no tremor and no crawler comes anywhere in the level for ten minutes. */
    static final long AWAKENING_TICKS = 20 * 60 * 10;

    /** What one level remembers. */
    private static final class State {
        final SpawnPauses pauses = new SpawnPauses();
        /** When a tremor last came by itself; {@link Long#MIN_VALUE} when none has. */
        long came = Long.MIN_VALUE;
        /** The natural tremors there last tick, with where each was. */
        Map<TremorRuntime, Vec3> natural = new HashMap<>();
        /** Whether an awakening ran there last tick. */
        boolean awakening;
    }

    private static final Map<ServerLevel, State> STATES = new HashMap<>();

    private NaturalSpawner() {}

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        State state = STATES.computeIfAbsent(level, k -> new State());
        long now = level.getGameTime();
        watch(level, state, now);
        if (now % CHECK_TICKS != 0) return;
        state.pauses.forgetOver(SpawnPauses.Kind.LEFT, now, LEFT_TICKS);
        state.pauses.forgetOver(SpawnPauses.Kind.AWAKENING, now, AWAKENING_TICKS);
        come(level, state, now);
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) STATES.remove(level);
    }

    /** One line for the probe: whether a tremor may come to this player, and if not, why. */
    public static String describe(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        String why = why(level, player, now);
        if (why != null) return "Natural tremors: none come (" + why + ")";
        return String.format(Locale.ROOT, "Natural tremors: may come (%.0f%% every %d s, next look in %.1f s)",
                Difficulty.current().spawnChance(CHANCE) * 100, CHECK_TICKS / 20,
                (CHECK_TICKS - now % CHECK_TICKS) / 20.0);
    }

    /** Whether a stalactite crawler may come near this player now: not while an awakening holds them off. */
    public static boolean crawlerMayCome(ServerLevel level, ServerPlayer player) {
        return !TremorSwitch.peaceful(level) && !player.isSpectator()
                && awakening(level, level.getGameTime()) == null;
    }

    /**
     * Whether a creature may come up here: outside the server's spawn protection (a square round
     * the world spawn), and not on a block the creatures leave alone.
     */
    public static boolean unprotected(ServerLevel level, BlockPos pos) {
        int radius = TremorConfig.spawnProtection(level);
        BlockPos spawn = level.getSharedSpawnPos();
        // A radius of 0 is no protection at all.
        boolean inSpawn = radius > 0
                && Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= radius;
        return !inSpawn && !level.getBlockState(pos).is(TremorTags.PROTECTED);
    }

    /**
     * Notes the natural tremors that are gone since last tick, each pausing the spawns where it
     * was last, and the end of an awakening, pausing them everywhere.
     */
    private static void watch(ServerLevel level, State state, long now) {
        Map<TremorRuntime, Vec3> seen = new HashMap<>();
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity entity = runtime.entity();
            Vec3 was = state.natural.get(runtime);
            if (entity != null && entity.natural()) seen.put(runtime, entity.crawler().position());
            // One without its entity for now keeps where it was last seen.
            else if (was != null) seen.put(runtime, was);
        }
        for (Map.Entry<TremorRuntime, Vec3> left : state.natural.entrySet()) {
            if (!seen.containsKey(left.getKey())) {
                state.pauses.add(new SpawnPauses.Pause(SpawnPauses.Kind.LEFT, left.getValue().x(),
                        left.getValue().z(), now));
            }
        }
        state.natural = seen;

        boolean runs = AwakeningManager.runs(level);
        // The pause runs from the awakening's end; while it runs, nothing comes anyway.
        if (state.awakening && !runs) {
            state.pauses.add(new SpawnPauses.Pause(SpawnPauses.Kind.AWAKENING, Double.NaN, Double.NaN, now));
        }
        state.awakening = runs;
    }

    /** One look: maybe a tremor comes up near one of the players nothing holds it from. */
    private static void come(ServerLevel level, State state, long now) {
        List<ServerPlayer> open = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (why(level, player, now) == null) open.add(player);
        }
        RandomSource random = level.getRandom();
        if (open.isEmpty() || random.nextDouble() >= Difficulty.current().spawnChance(CHANCE)) return;
        ServerPlayer player = open.get(random.nextInt(open.size()));
        for (int tries = 0; tries < SPAWN_TRIES; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = SPAWN_MIN + random.nextDouble() * (SPAWN_MAX - SPAWN_MIN);
            BlockPos at = BlockPos.containing(player.getX() + Math.cos(a) * d, player.getY(),
                    player.getZ() + Math.sin(a) * d);
            if (!unprotected(level, at)) continue;
            TremorEntity risen = TremorManager.spawn(level, at, true, false);
            if (risen != null) {
                state.came = now;
                Tremor.LOGGER.info("Tremor #{} comes by itself in {}, {} blocks from {}", risen.instance(),
                        level.dimension().location(), Math.round(d), player.getGameProfile().getName());
                return;
            }
        }
    }

    /** Why no tremor may come to this player now, or {@code null} when one may. */
    private static String why(ServerLevel level, ServerPlayer player, long now) {
        if (TremorSwitch.off(level)) return "switched off: doTremor is false";
        if (TremorSwitch.peaceful(level)) return "Peaceful";
        if (HollowDimension.is(level) || Wasteland.is(level) || Depth.is(level)) return "not in this dimension";
        if (player.isSpectator()) return "you are a spectator";
        String awakening = awakening(level, now);
        if (awakening != null) return awakening;
        int here = TremorManager.runtimes(level).size();
        int most = Difficulty.current().maxTremors(TremorConfig.COMMON.spawn.maxEntities.get());
        if (here >= most) return String.format(Locale.ROOT, "%d of at most %d tremors here", here, most);
        State state = STATES.get(level);
        if (state == null) return null;
        long cooling = Cooldown.remaining(now, state.came, COOLDOWN_TICKS);
        if (cooling > 0) return String.format(Locale.ROOT, "one came: %.0f s to wait", cooling / 20.0);
        long left = state.pauses.left(SpawnPauses.Kind.LEFT, player.getX(), player.getZ(), LEFT_REACH, now,
                LEFT_TICKS);
        if (left > 0) return String.format(Locale.ROOT, "a tremor left near here: %.0f s to wait", left / 20.0);
        return null;
    }

    /** Why an awakening holds every creature off this level now, or {@code null} when none does. */
    private static String awakening(ServerLevel level, long now) {
        if (AwakeningManager.runs(level)) return "an awakening runs";
        State state = STATES.get(level);
        long left = state == null ? 0
                : state.pauses.left(SpawnPauses.Kind.AWAKENING, 0, 0, 0, now, AWAKENING_TICKS);
        return left > 0 ? String.format(Locale.ROOT, "after an awakening: %.0f s to wait", left / 20.0) : null;
    }
}
