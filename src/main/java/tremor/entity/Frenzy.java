package tremor.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.Tremor;
import tremor.core.behavior.RitualRules;
import tremor.core.math.Vec3;
import tremor.item.TremorItems;
import tremor.sound.TremorSounds;

/**
 * A frenzy: the ground was given too few shards to answer with a ritual, and one to four tremors go
 * after the player who gave them, whatever they hear, with no patience to wait. Free tremors near
 * the player go first; the rest come up round them. It ends when the player is gone or dead, gives
 * the ground another shard, a ritual is called, or after a while.
 */
public final class Frenzy {
    /** Free tremors this close to the player (across) are taken into the frenzy. */
    static final double NEAR = 70.0;
    /** How far from the player the others come up, at least and at most. */
    static final double RISE_LEAST = 24.0;
    static final double RISE_MOST = 40.0;
    static final int RISE_TRIES = 8;
    /** Ticks between two aims at the player. */
    static final int AIM_TICKS = 10;
    /** How long a frenzy lasts at most, in ticks. */
    static final int MOST_TICKS = 90 * 20;

    /** One frenzy: after whom, with which tremors, since when. */
    private static final class Run {
        final UUID player;
        final List<TremorRuntime> tremors = new ArrayList<>();
        final long since;

        Run(UUID player, long since) {
            this.player = player;
            this.since = since;
        }
    }

    private static final Map<ServerLevel, List<Run>> RUNS = new HashMap<>();

    private Frenzy() {}

    /** The shards given were too few: tremors go after the player in a frenzy. */
    static void begin(ServerLevel level, ServerPlayer player, int shards) {
        List<Run> runs = RUNS.computeIfAbsent(level, l -> new ArrayList<>());
        for (Run run : runs) {
            if (run.player.equals(player.getUUID())) return;
        }
        long now = level.getGameTime();
        int wanted = RitualRules.frenzyTremors(shards);
        Run run = new Run(player.getUUID(), now);
        // The nearest free tremors first.
        List<TremorRuntime> near = new ArrayList<>();
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity e = runtime.entity();
            if (e != null && !e.frenzy() && e.aiEnabled() && Joining.free(runtime)
                    && TremorManager.horizontal(e, player.getX(), player.getZ()) <= NEAR) {
                near.add(runtime);
            }
        }
        near.sort(Comparator.comparingDouble(r -> TremorManager.horizontal(r.entity(), player.getX(), player.getZ())));
        for (TremorRuntime runtime : near) {
            if (run.tremors.size() >= wanted) break;
            runtime.entity().setFrenzy(true);
            run.tremors.add(runtime);
        }
        // The rest come up round the player.
        while (run.tremors.size() < wanted) {
            TremorRuntime risen = rise(level, player);
            if (risen == null) break;
            run.tremors.add(risen);
        }
        if (run.tremors.isEmpty()) {
            Tremor.LOGGER.info("Frenzy: {} gave {} shard(s), but no tremor can come", player.getGameProfile().getName(),
                    shards);
            return;
        }
        runs.add(run);
        for (TremorRuntime runtime : run.tremors) {
            runtime.huntAt(new Vec3(player.getX(), player.getY(), player.getZ()), player, 0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), TremorSounds.RAGE.get(),
                SoundSource.HOSTILE, 4.0F, 0.7F);
        Tremor.LOGGER.info("Frenzy: {} gave {} shard(s), too few: {} tremor(s) go after them",
                player.getGameProfile().getName(), shards, run.tremors.size());
    }

    /** One tremor up in a frenzy, somewhere round the player; null when none could come. */
    private static TremorRuntime rise(ServerLevel level, ServerPlayer player) {
        for (int tries = 0; tries < RISE_TRIES; tries++) {
            double a = level.getRandom().nextDouble() * 2 * Math.PI;
            double d = RISE_LEAST + level.getRandom().nextDouble() * (RISE_MOST - RISE_LEAST);
            TremorEntity risen = TremorManager.spawn(level, BlockPos.containing(player.getX() + Math.cos(a) * d,
                    player.getY(), player.getZ() + Math.sin(a) * d), true, true);
            if (risen != null) return TremorManager.byInstance(level, risen.instance());
        }
        return null;
    }

    /** Every frenzy of the level ends: a ritual is called. */
    static void calm(ServerLevel level) {
        List<Run> runs = RUNS.remove(level);
        if (runs != null) runs.forEach(run -> end(run, "a ritual is called"));
    }

    /** The player a tremor is in a frenzy after, or null. */
    static UUID playerOf(ServerLevel level, TremorEntity entity) {
        for (Run run : RUNS.getOrDefault(level, List.of())) {
            for (TremorRuntime runtime : run.tremors) {
                if (runtime.entity() == entity) return run.player;
            }
        }
        return null;
    }

    private static void end(Run run, String why) {
        for (TremorRuntime runtime : run.tremors) {
            if (runtime.entity() != null) runtime.entity().setFrenzy(false);
        }
        Tremor.LOGGER.info("Frenzy after {} is over ({})", run.player, why);
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) return;
        List<Run> runs = RUNS.get(level);
        if (runs == null || runs.isEmpty()) return;
        long now = level.getGameTime();
        runs.removeIf(run -> {
            run.tremors.removeIf(r -> r.entity() == null || r.entity().leaving());
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(run.player);
            String over = player == null || player.level() != level ? "the player is gone"
                    : !player.isAlive() ? "the player is dead"
                    : run.tremors.isEmpty() ? "its tremors are gone"
                    : now - run.since > MOST_TICKS ? "it burnt out" : null;
            if (over != null) {
                end(run, over);
                return true;
            }
            if ((now - run.since) % AIM_TICKS == 0) {
                Vec3 at = new Vec3(player.getX(), player.getY(), player.getZ());
                for (TremorRuntime runtime : run.tremors) runtime.huntAt(at, player, 0);
            }
            return false;
        });
    }

    /** The player of a frenzy throwing the ground another shard calms it. */
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)
                || !event.getEntity().getItem().is(TremorItems.SHARD.get())) return;
        List<Run> runs = RUNS.get(level);
        if (runs != null) runs.removeIf(run -> {
            if (!run.player.equals(player.getUUID())) return false;
            end(run, "another shard was given");
            return true;
        });
    }

    /** The player of a frenzy died: it is over. */
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        List<Run> runs = RUNS.get(level);
        if (runs != null) runs.removeIf(run -> {
            if (!run.player.equals(player.getUUID())) return false;
            end(run, "its player died");
            return true;
        });
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        RUNS.clear();
    }
}
