package tremor.depth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.wasteland.BellyEnding;
import tremor.wasteland.Wasteland;

/**
 * The open trial runs: which players share a run and which slot its mirrored area takes.
 */
public final class TrialRuns {

    /** Where a member stood when joining, and where they return to. */
    public record Home(ResourceKey<Level> level, Vec3 pos, float yaw, float pitch) { }

    /** One run. */
    public static final class Run {
        /** Increasing counter; ids are not reused. */
        public final int id;
        /** The slot whose area this run occupies. */
        public final int slot;
        /** Block offset of the slot's origin. */
        public final int dx, dz;

        /** Every member with their home, in joining order. */
        public final Map<UUID, Home> members = new LinkedHashMap<>();

        /**
         * The offsets are fixed here from the slot and never change for the life of the run.
         */
        Run(int id, int slot) {
            this.id = id;
            this.slot = slot;
            this.dx = TrialSlots.dx(slot);
            this.dz = TrialSlots.dz(slot);
        }

        /** The first member to join. */
        public UUID first() {
            // Throws NoSuchElementException on an empty map; open adds the opener before the run
            // is stored, so a run made there has at least one member.
            return members.keySet().iterator().next();
        }

        /** Where this member came from, or null. */
        public Home home(UUID member) {
            return members.get(member);
        }

        @Override
        public String toString() {
            return "run " + id + " in slot " + slot + " (" + dx + " " + dz + ")";
        }
    }

    /**
     * Keyed by run id in opening order; static, so it is shared by the whole server and emptied
     * only when the server stops.
     */
    private static final Map<Integer, Run> RUNS = new LinkedHashMap<>();
    /**
     * Not reset by onServerStopped, so ids keep rising within one process and a stale id never
     * matches a new run.
     */
    private static int nextId = 1;
    /** Id of the run currently allowed to build; 0 when none. */
    private static int builder;
    /** The run that finished building last; it may build again without waiting out the gap. */
    private static int lastBuilder;
    /** When the last build finished, from {@link System#nanoTime()}. */
    private static long builtAt;

    /** Time that has to pass between one build finishing and another run's build starting. */
    static final long BUILD_GAP_NANOS = 2_500_000_000L;

    private TrialRuns() {
    }

    /** The run this player belongs to, or null. */
    public static Run of(UUID player) {
        // First match wins; open refuses a player who is already in a run.
        for (Run run : RUNS.values()) {
            if (run.members.containsKey(player)) return run;
        }
        return null;
    }

    public static Run of(ServerPlayer player) {
        return of(player.getUUID());
    }

    /** A read-only view of the open runs. */
    public static Collection<Run> all() {
        return Collections.unmodifiableCollection(RUNS.values());
    }

    /** Whether this player is in no run and a slot is free; finished runs are swept first. */
    public static boolean canTake(ServerPlayer player) {
        // Sweeping first lets runs that ended since the last tick give their slots back before the
        // free-slot search.
        sweep(player.server);
        return of(player) == null && slot(player.server) >= 0;
    }

    /** Opens a run for this player with their current place as home. */
    public static Run open(ServerPlayer player) {
        return open(player, player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
    }

    /** Opens a run for this player with the given home, or returns null when no run can be taken. */
    public static Run open(ServerPlayer player, ResourceKey<Level> level, Vec3 pos, float yaw, float pitch) {
        if (!canTake(player)) return null;
        // Same state as the canTake call just before, so this finds the same slot, which is at
        // least 0.
        Run run = new Run(nextId++, slot(player.server));
        run.members.put(player.getUUID(), new Home(level, pos, yaw, pitch));
        RUNS.put(run.id, run);
        Tremor.LOGGER.info("trial: {} opened for {}, {} running", run,
                player.getGameProfile().getName(), RUNS.size());
        return run;
    }

    /** The lowest free slot whose box lies inside both the Wasteland's and the Depth's borders, or -1. */
    private static int slot(MinecraftServer server) {
        ServerLevel wasteland = server.getLevel(Wasteland.KEY);
        ServerLevel depth = server.getLevel(Depth.KEY);
        if (wasteland == null || depth == null) return -1; // no levels, no trial
        // Lowest index first; a free slot is skipped when its box pokes out of either level's
        // border.
        for (int s = 0; s < TrialSlots.MAX_SLOTS; s++) {
            if (!taken(s)) {
                double[] b = TrialSlots.box(s);
                if (inside(wasteland, b) && inside(depth, b)) return s;
            }
        }
        return -1;
    }

    private static boolean taken(int slot) {
        for (Run run : RUNS.values()) {
            if (run.slot == slot) return true;
        }
        return false;
    }

    /** Whether both corners of the box lie inside the level's border. */
    private static boolean inside(ServerLevel level, double[] b) {
        WorldBorder border = level.getWorldBorder();
        // The border is an axis-aligned rectangle, so two opposite corners inside means the whole
        // box is inside.
        return border.isWithinBounds(b[0], b[1]) && border.isWithinBounds(b[2], b[3]);
    }

    /** Closes every run that neither the Wasteland, the Depth nor the belly ending still holds, freeing its slot. */
    public static void sweep(MinecraftServer server) {
        // Collected first and removed afterwards, because removing while iterating the map's
        // values would throw ConcurrentModificationException.
        List<Run> over = new ArrayList<>();
        for (Run run : RUNS.values()) {
            if (!Wasteland.holds(run)
                    && !Depth.holds(run)
                    && !BellyEnding.holds(run)) {
                over.add(run);
            }
        }
        for (Run run : over) {
            RUNS.remove(run.id);
            // A run that ends while holding the turn frees it at once, so no other run waits on
            // it.
            if (builder == run.id) builder = 0;
            Tremor.LOGGER.info("trial: {} is over, its slot free; {} running", run, RUNS.size());
        }
    }

    public static void onServerTick(ServerTickEvent.Post tick) {
        // Sweeps every tick while any run is open; nothing is checked when there are none.
        if (!RUNS.isEmpty()) sweep(tick.getServer());
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        // Ids and builtAt carry over; a builder id from before the stop cannot match a later run.
        RUNS.clear();
        lastBuilder = 0;
        builder = 0;
    }

    /** Whether this run may build now. A free turn is claimed when the run built last or the gap since the last build
     *  has passed. */
    public static boolean build(Run run) {
        // A builder whose run is gone no longer blocks anyone.
        if (builder != 0 && builder != run.id && !RUNS.containsKey(builder)) builder = 0;
        if (builder == run.id) return true;
        // Example: run 3 finishes building, then run 5 must wait 2.5 s (2 500 000 000 ns) from
        // that moment, while run 3 may take the turn again right away.
        if (builder == 0 && (lastBuilder == run.id || System.nanoTime() - builtAt >= BUILD_GAP_NANOS)) {
            builder = run.id;
            return true;
        }
        return false;
    }

    /** Releases this run's build turn and starts the gap. */
    public static void built(Run run) {
        // Only the holder can release; a call from any other run changes nothing and does not
        // restart the gap.
        if (builder != run.id) return;
        builder = 0;
        lastBuilder = run.id;
        builtAt = System.nanoTime();
    }

    /** A status line: the number of runs and each run's slot, member count and build state. */
    public static String describe() {
        if (RUNS.isEmpty()) return "Trial: no run";
        // "1 run", otherwise "N runs".
        StringBuilder text = new StringBuilder("Trial: " + RUNS.size() + " run" + (RUNS.size() == 1 ? "" : "s"));
        for (Run run : RUNS.values()) {
            text.append("; ").append(run).append(", ").append(run.members.size()).append(" member")
                    .append(builder == run.id ? ", building" : "");
        }
        return text.toString();
    }
}
