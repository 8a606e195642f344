package tremor.wasteland;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.block.TremorBlocks;
import tremor.command.ScriptStatus;
import tremor.config.Difficulty;
import tremor.core.chase.ChasePace;
import tremor.core.shape.FrontField;
import tremor.core.shape.FrontTrajectory;
import tremor.core.shape.PoolEdge;
import tremor.core.shape.WaveHills;
import tremor.depth.Depth;
import tremor.depth.TrialRules;
import tremor.depth.TrialRuns;
import tremor.hollow.TickBudget;
import tremor.lair.Lairs;
import tremor.lair.WorldLairs;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorMiragePayload;
import tremor.network.TremorWastelandPayload;
import tremor.sound.TremorSounds;
import tremor.sound.TrialCues;

/** The oil-wave event in the wasteland dimension. */

public final class Wasteland {
    public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("tremor", "wasteland"));

    /** Whether the level is the wasteland. */
    public static boolean is(Level level) {
        return level.dimension() == KEY;
    }

    public static final double ARRIVE_X = 0.5;
    public static final double ARRIVE_Z = 0.5;

    // === Tuning knobs ========================================================

    static final int FADE_IN_TICKS = 20;
    static final int ARRIVE_TICKS = 30;
    static final int FADE_OUT_TICKS = 20;
    static final double CALM_WALK = 40;
    static final int CALM_TICKS = 600;
    public static final double WAVE_BEHIND = 200;
    static final double HOLE_AHEAD = 170;
    static final int REPORT_TICKS = 5;
    static final double CATCH_HEIGHT = 1.5;
    static final double CLOSING_HEIGHT = 0.5;
    static final double DROP_MIN = 20, DROP_MAX = 29;
    static final int LID_TICKS = 40;
    static final double STILL_RADIUS = 0.5;
    static final int STILL_TICKS = 40;
    static final double LID_RADIUS = 2.5;
    static final int SINK_TICKS = 80;
    static final int SINK_DARK_AT = 20, SINK_DARK_TICKS = 40;
    static final int CAUGHT_DARK_TICKS = 10;

    enum Phase { ENTERING, CALM, WAVE, SINKING, CAUGHT, OUT }

    // === The player, and the event he is in ==================================

    private static final class Member {
        final UUID player;
        final ResourceKey<Level> fromLevel;
        final Vec3 fromPos;
        final float fromYaw, fromPitch;
        boolean closing; // eyes shut toward the wave
        double stillX, stillZ;
        int stillTicks;
        boolean saved; // brought back to a fresh arrival on the next tick
        WastelandScene.Crawl crawl; // the border, once it has started crawling from him

        Member(UUID player, TrialRuns.Home home) {
            this.player = player;
            fromLevel = home.level();
            fromPos = home.pos();
            fromYaw = home.yaw();
            fromPitch = home.pitch();
        }
    }

    private static final class Event {
        final TrialRuns.Run run;
        final Member m;
        final long seed;
        final double dropAt;
        final double waveAngle; // travel direction, radians
        final float arriveYaw; // random per run, so no fixed end to face it
        Phase phase = Phase.ENTERING;
        int ticks;

        Set<Long> lid = Set.of(); // packed columns where the hole stood
        double startX, startZ;

        // The wave.
        long waveStart = -1; // -1 = wave not yet running
        double originX, originZ;
        /**
         * dirX 0 and dirZ 1 make a unit direction before the wave starts, so early payloads carry
         * a valid one.
         */
        double dirX, dirZ = 1;
        // the front: its crest along origin+dir*t, paced by the player
        WastelandScene.Forming forming;
        int holeX, holeZ;
        // the front's travel
        final FrontTrajectory trajectory = new FrontTrajectory();
        double lastX, lastZ; // position, sampled every 10 ticks
        double runSpeed = 7;
        int speedTicks;
        // how far behind the crest the player ran, for the report
        double least = Double.MAX_VALUE;
        double sumGap;
        int heeled;
        int reported; // 0 nothing yet, 1 oil reached
        boolean toDepth; // sinking leads on into the depth
        boolean holePending; // the world's hole must be made at wave start
        int[] oldHole; // the last hole in this run's slot, still to be put back
        int restoreRow = Integer.MIN_VALUE; // next row to put back (MIN = not started)
        long buildBegan;
        long restoreNanos, layoutNanos;
        // the six sleeping hills: when each rose (-1 still asleep), and its aim
        final TremorMiragePayload mirage;
        WaveHills hills;
        final long[] hillWoke = asleep();

        private static long[] asleep() {
            long[] woke = new long[6];
            Arrays.fill(woke, -1L);
            return woke;
        }

        final double[] hillAims = new double[12];
        // its last speed over the ground
        double velX, velZ;
        // The touch: a sleeping hill hurts and slows him; another touch
        // waits TOUCH_AGAIN_TICKS. -1 = not yet touched.
        long touchedAt = -1;
        int touches; // how many so far

        // A fresh start for a saved player: a fresh Member, the run, seed
        // and drop kept.
        Event(Event old) {
            run = old.run;
            m = new Member(old.m.player, run.home(old.m.player));
            seed = old.seed;
            dropAt = old.dropAt;
            waveAngle = old.waveAngle;
            arriveYaw = old.arriveYaw;
            toDepth = old.toDepth;
            // The mirage is kept, so a restart does not cut it again.
            mirage = old.mirage;
            // the wave starts over; a way out still being put back carries on
            if (old.oldHole != null) {
                oldHole = old.oldHole;
                restoreRow = old.restoreRow;
            }
        }

        Event(ServerPlayer p, TrialRuns.Run run, long seed) {
            this.run = run;
            m = new Member(p.getUUID(), run.home(p.getUUID()));
            this.seed = seed;
            // The draws go in this order, so one seed always gives the same drop, angle and yaw;
            // reordering them changes every seeded run. dropAt lands in [20, 29), the angle in [0,
            // 2π), the yaw in [-180, 180).
            Random r = new Random(seed);
            dropAt = DROP_MIN + r.nextDouble() * (DROP_MAX - DROP_MIN);
            waveAngle = r.nextDouble() * 2 * Math.PI;
            arriveYaw = r.nextFloat() * 360 - 180;
            // cut the mirage now, before his eyes open
            mirage = Mirage.cut(p.serverLevel(), p.position(), seed);
        }

        /** His FrontField, this instant. */
        FrontField field(long gameTime, ServerPlayer p) {
            tremor.core.math.Vec3 at = new tremor.core.math.Vec3(p.getX(), 64, p.getZ());
            // Age in seconds since the wave began; 100 ticks after waveStart gives 5.0.
            double age = (gameTime - waveStart) / 20.0;
            return new FrontField(originX, originZ, dirX, dirZ, trajectory.travelled(),
                seed, age, holeX + 0.5, holeZ + 0.5, false, at, at, WAVE_BEHIND, false,
                hills == null ? null : hills.frame(age, waveStart, hillWoke, hillAims));
        }

        void advance(ServerPlayer p, long gameTime) {
            double ahead = field(gameTime, p).ahead(p.getX(), p.getZ());
            double dx = p.getX() - (holeX + 0.5), dz = p.getZ() - (holeZ + 0.5);
            double toOil = Math.hypot(dx, dz) - PoolEdge.outer(Math.atan2(dz, dx),
                PoolEdge.phase(seed));

            if (++speedTicks >= 10) {
                // Ground covered along the wave's direction over the sampled ticks, in blocks a
                // second; backing away counts as 0. For example 3.5 blocks along dir over 10 ticks
                // gives 3.5 * 20 / 10 = 7.
                runSpeed = Math.max(0, (p.getX() - lastX) * dirX + (p.getZ() - lastZ) * dirZ) * 20.0 / speedTicks;
                velX = (p.getX() - lastX) * 20.0 / speedTicks;
                velZ = (p.getZ() - lastZ) * 20.0 / speedTicks;
                lastX = p.getX();
                lastZ = p.getZ();
                speedTicks = 0;
            }
            double speed = Math.hypot(velX, velZ);
            // 0.05 seconds is one tick at 20 ticks a second, so the step must run exactly once per
            // tick.
            trajectory.step(0.05, ahead, toOil, speed,
                FrontTrajectory.tuning(Difficulty.current()
                    .gameLevel(p.level().getDifficulty().getId())));
            // The gap is gathered only outside the oil and while within twice the wanted pace.
            // heeled counts those ticks so the report can take the mean.
            if (toOil > 0 && ahead - 24 < 2 * ChasePace.wanted(
                    FrontTrajectory.tuning(Difficulty.current()
                        .gameLevel(p.level().getDifficulty().getId())), 7.0)) {
                least = Math.min(least, ahead - 24);
                sumGap += ahead - 24;
                heeled++;
            }
            if (gameTime % 20 == 0) {
                Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland front: speed %.2f, player %.1f ahead of the crest (%.1f of its lead, wanted %.1f), %.1f from the oil, running %.2f",
                    trajectory.speed(), ahead, ahead - 24,
                    trajectory.wanted(toOil,
                        FrontTrajectory.tuning(Difficulty.current()
                            .gameLevel(p.level().getDifficulty().getId()))),
                    toOil, speed));
            }
            if (gameTime % REPORT_TICKS == 0) send(this, p);
        }
    }

    /**
     * Keyed by run id, in insertion order; a restart puts under the same id and keeps its place.
     */
    private static final Map<Integer, Event> events = new LinkedHashMap<>();

    /** Our own teleports into the wasteland: arrival, fill, leave. */
    private static boolean moving;

    private Wasteland() {}

    // The debug front's look: 0 plain ground, 1 over a crust of oil,
    // 2 chaos shaping the crests
    private static int look = TremorWastelandPayload.LOOK_CHAOS;
    // how often chaos draws a new form while it shapes the crests
    private static int chaosTicks = 8;

    // Where the way-out hole last stood, by run slot: the next run in that
    // slot puts the plain back over it.
    private static final Map<Integer, int[]> lastHole = new HashMap<>();
    // The border's crawl, by run slot: restored when the next run in that
    // slot arrives.
    private static final Map<Integer, WastelandScene.Crawl> lastCrawl = new HashMap<>();

    /** Is this column inside an open lake, right now? */
    static boolean inLake(double x, double z) {
        for (Event e : events.values()) {
            double dx = x - (e.holeX + 0.5), dz = z - (e.holeZ + 0.5);
            // Only pools whose wave has begun count, with one block of margin past the outer edge.
            if (e.waveStart >= 0
                && Math.hypot(dx, dz) <= PoolEdge.outer(Math.atan2(dz, dx), PoolEdge.phase(e.seed)) + 1) return true;
        }
        return false;
    }

    /** The event this player is in, or null. */
    private static Event of(UUID player) {
        for (Event e : events.values()) if (e.m.player.equals(player)) return e;
        return null;
    }

    private static Event remove(UUID player) {
        Event e = of(player);
        if (e != null) drop(e);
        return e;
    }

    private static void drop(Event e) {
        events.remove(e.run.id);
        // a way out not yet put back goes back to the table for the next
        // run in the slot
        if (e.oldHole != null) lastHole.putIfAbsent(e.run.slot, e.oldHole);
    }

    /** Is this run held by a wasteland event? */
    public static boolean holds(TrialRuns.Run run) {
        return events.containsKey(run.id);
    }

    /** The holes of the events whose wave has begun, for the repaint. */
    static List<int[]> holes() {
        List<int[]> out = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.waveStart >= 0) out.add(new int[] {e.holeX, e.holeZ, 81});
        }
        return out;
    }

    // === Commands ============================================================

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("wasteland")
            .then(Commands.literal("enter")
                .executes(ctx -> enterCommand(ctx, null, false))
                .then(Commands.literal("depth") // out the other way
                    .executes(ctx -> enterCommand(ctx, null, true)))
                .then(Commands.argument("seed", LongArgumentType.longArg())
                    .executes(ctx -> enterCommand(ctx, LongArgumentType.getLong(ctx, "seed"), false))
                    .then(Commands.literal("depth")
                        .executes(ctx -> enterCommand(ctx, LongArgumentType.getLong(ctx, "seed"), true)))))
            .then(Commands.literal("leave")
                .executes(Wasteland::leaveCommand))
            .then(Commands.literal("beyond")
                .executes(Wasteland::beyondCommand))
            .then(Commands.literal("beach")
                .executes(Wasteland::beachCommand))
            .then(Commands.literal("status")
                .executes(Wasteland::statusCommand))
            .then(Commands.literal("check")
                .executes(ctx -> checkCommand(ctx, 80))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 200))
                    .executes(ctx -> checkCommand(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
            .then(Commands.literal("look")
                .then(Commands.literal("plain").executes(ctx -> lookCommand(ctx, TremorWastelandPayload.LOOK_PLAIN)))
                .then(Commands.literal("oil").executes(ctx -> lookCommand(ctx, TremorWastelandPayload.LOOK_OIL)))
                .then(Commands.literal("chaos").executes(ctx -> lookCommand(ctx, TremorWastelandPayload.LOOK_CHAOS))
                    .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 200))
                        .executes(ctx -> {
                            // Set before lookCommand so the reply shows the new count.
                            chaosTicks = IntegerArgumentType.getInteger(ctx, "ticks");
                            return lookCommand(ctx, TremorWastelandPayload.LOOK_CHAOS);
                        }))));
    }

    private static int checkCommand(CommandContext<CommandSourceStack> ctx, int radius)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.server.getLevel(KEY);
        if (level == null) return 0;
        Event e = of(player.getUUID());
        boolean hole = e != null && e.waveStart >= 0;
        // Centred on the hole once the wave runs, otherwise on him.
        int cx = hole ? e.holeX : player.getBlockX(), cz = hole ? e.holeZ : player.getBlockZ();
        String text = "Wasteland check: " + WastelandScene.check(level, cx, cz, radius, 2);
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static int lookCommand(CommandContext<CommandSourceStack> ctx, int to)
            throws CommandSyntaxException {
        // look is shared by every event; other players see it with their next send.
        look = to;
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID()); // the change shows at once, from wherever he stands
        if (e != null) send(e, player);
        ctx.getSource().sendSuccess(() -> Component.literal("The wave's look: "
            + switch (to) {
            case TremorWastelandPayload.LOOK_OIL -> "a crust of ground over oil";
            case TremorWastelandPayload.LOOK_CHAOS -> "chaos, every " + chaosTicks + " ticks or so";
            default -> "plain ground";
            }), false);
        return 1;
    }

    private static int enterCommand(CommandContext<CommandSourceStack> ctx, Long seed, boolean toDepth)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (!enter(player, seed, toDepth)) {
            ctx.getSource().sendFailure(Component.literal(player.server.getLevel(KEY) == null
                ? "The wasteland dimension is missing" : "The trial cannot take you now"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Into the wasteland"), false);
        return 1;
    }

    /** Take a player into a wasteland run. With <em>toDepth</em>, sinking
     *  leads on into the depth. False if he cannot be taken now. */
    public static boolean enter(ServerPlayer player, Long seed, boolean toDepth) {
        // busy short-circuits, and open may still give null.
        TrialRuns.Run run = TrialRules.busy(player) ? null : TrialRuns.open(player);
        if (run == null) return false;
        // Without a seed a random one is drawn; the seed fixes the drop, the wave angle and the
        // arrival yaw.
        Event e = new Event(player, run, seed != null ? seed : player.getRandom().nextLong());
        e.toDepth = toDepth;
        events.put(run.id, e);
        Lairs.taken(player, toDepth);
        TrialCues.taken(player);
        blackout(player, true, FADE_IN_TICKS);
        // the advancements
        if (WorldLairs.taking(player)) {
            TremorTriggers.fire(TremorTriggers.CAUGHT, player);
        }
        TremorTriggers.fire(TremorTriggers.WASTELAND, player);
        return true;
    }

    private static int leaveCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (of(player.getUUID()) == null) {
            ctx.getSource().sendFailure(Component.literal("Not in the wasteland"));
            return 0;
        }
        bringBack(player);
        blackout(player, false, FADE_IN_TICKS);
        return 1;
    }

    private static int beyondCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e == null || e.waveStart < 0) {
            ctx.getSource().sendFailure(Component.literal("No pool yet"));
            return 0;
        }
        FrontField field = e.field(player.level().getGameTime(), player);
        // Steps out past the hole one block at a time from 48, until the point is 18 or more
        // beyond the ring.
        double d = 48;
        while (field.beyondRing(e.holeX + 0.5 + e.dirX * d, e.holeZ + 0.5 + e.dirZ * d) < 18) d += 1;
        double x = e.holeX + 0.5 + e.dirX * d, z = e.holeZ + 0.5 + e.dirZ * d;
        double far = d;
        player.teleportTo(x, WastelandScene.surface((int) Math.floor(x), (int) Math.floor(z)), z);
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
            "Beyond the ring, %.0f blocks from the hole", far)), false);
        return 1;
    }

    private static int beachCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Event e = of(player.getUUID());
        if (e == null || e.waveStart < 0) {
            ctx.getSource().sendFailure(Component.literal("No pool yet"));
            return 0;
        }
        ServerLevel level = (ServerLevel) player.level();
        // Steps back from the hole toward his side in half blocks from 41.5, stopping at the first
        // column without oil or at 56.
        double d = 41;
        int x, z;
        do {
            d += 0.5;
            x = (int) Math.floor(e.holeX + 0.5 - e.dirX * d);
            z = (int) Math.floor(e.holeZ + 0.5 - e.dirZ * d);
        } while (d < 56 && inOil(level, x, z));
        double eighths = WastelandScene.surfaceEighths(level, x, z);
        double far = d;
        // The surface is read in eighths of a block above y 63: 4 eighths puts him at 63.55, and
        // NaN counts as a full block, 64.05.
        player.teleportTo(x + 0.5, 63 + (Double.isNaN(eighths) ? 8 : eighths) / 8.0 + 0.05, z + 0.5);
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
            "On the beach, %.1f blocks from the hole", far)), false);
        return 1;
    }

    /** Over the oil: well inside the pool's edge, or on an oil block. */
    private static boolean overOil(ServerLevel level, Event e, double x, double z) {
        double dx = x - (e.holeX + 0.5), dz = z - (e.holeZ + 0.5);
        // The pool counts only 1.6 blocks inside its edge; nearer the edge the block at y 63
        // decides.
        return Math.hypot(dx, dz) < PoolEdge.outer(Math.atan2(dz, dx), PoolEdge.phase(e.seed)) - 1.6
            || inOil(level, (int) Math.floor(x), (int) Math.floor(z));
    }

    private static boolean inOil(ServerLevel level, int x, int z) {
        BlockState state = level.getBlockState(new BlockPos(x, 63, z));
        return state.is(TremorBlocks.OIL_BED.get()) || state.is(TremorBlocks.OIL.get());
    }

    private static int statusCommand(CommandContext<CommandSourceStack> ctx) {
        List<Event> all = new ArrayList<>(events.values());
        ServerPlayer asking = ctx.getSource().getPlayer();
        // false sorts before true, so the asker's own event comes first.
        all.sort(Comparator.comparing(e -> asking == null || !e.m.player.equals(asking.getUUID())));
        StringBuilder out = new StringBuilder(all.isEmpty() ? "Wasteland: no event" : "");
        // The wave yaw faces against the travel direction. Angle 0 travels toward +X and gives yaw
        // 90, which looks toward -X, back at the wave.
        for (Event e : all) {
            out.append(out.isEmpty() ? "" : "\n")
                .append(String.format(Locale.ROOT, "Wasteland: %s, tick %d, dropAt %.1f, arrival yaw %.0f, wave from yaw %.0f (look there for it), hole at %s, lid %d cells, front %.1f at %.2f b/s (%s)",
                    e.phase, e.ticks, e.dropAt, e.arriveYaw, Math.toDegrees(Math.atan2(Math.cos(e.waveAngle), -Math.sin(e.waveAngle))),
                    e.waveStart < 0 ? "not yet" : e.holeX + " " + e.holeZ, e.lid.size(), e.trajectory.travelled(), e.trajectory.speed(), e.run));
        }
        out.append("\n").append(TrialRuns.describe());
        String said = out.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(said), false);
        return 1;
    }

    // === The front ===========================================================

    public static void onServerTick(ServerTickEvent.Post tick) {
        if (events.isEmpty()) return;
        MinecraftServer server = tick.getServer();
        ServerLevel level = server.getLevel(KEY);
        if (level != null) {
            // repaint around every open pool: the waves' holes and the belly's
            List<int[]> spare = holes();
            spare.addAll(BellyEnding.pools());
            WastelandScene.repaint(level, spare);
        }
        // A copy, because a tick can drop or replace events while the loop runs.
        for (Event e : List.copyOf(events.values())) tick(e, server, level);
    }

    private static void tick(Event e, MinecraftServer server, ServerLevel level) {
        ServerPlayer player = server.getPlayerList().getPlayer(e.m.player);
        // With the player offline or no wasteland level, the event is dropped without a teleport.
        if (player == null || level == null) { drop(e); return; }

        if (e.m.saved) { // saved: a fresh start in the same run
            Event again = new Event(e); // same run and drop
            // Putting under the same run id replaces the old event in place. The new one starts at
            // ENTERING with tick 0, so the fade and the teleport run again.
            events.put(e.run.id, again);
            blackout(player, true, FADE_IN_TICKS);
            send(again, player);
            return;
        }

        e.ticks++;
        if (e.oldHole != null) putBack(e, level);
        if (e.holePending) formHole(e, level);
        // the forming's background work, once the hole is laid out
        if (e.forming != null && !e.holePending && !e.forming.tick(level)) e.forming = null;

        switch (e.phase) {
            case ENTERING -> entering(e, player, level);
            case CALM, WAVE -> running(e, player, level);
            case SINKING -> sinking(e, player, level);
            case CAUGHT -> {
                // 12 ticks after the catch, past the 10-tick fade to dark. While TrialRules.take
                // holds, he stays in CAUGHT.
                if (e.ticks == 12 && !TrialRules.take(player, TrialRules.WAVE)) {
                    bringBack(player);
                    ScriptStatus.chat(player, "The wave caught you");
                    blackout(player, false, FADE_OUT_TICKS);
                }
            }
            case OUT -> {
                // 22 ticks after leaving, past the 20-tick fade to dark.
                if (e.ticks == 22) {
                    bringBack(player);
                    ScriptStatus.chat(player, "You left the trial early");
                    blackout(player, false, FADE_OUT_TICKS);
                }
            }
        }
    }

    private static void entering(Event e, ServerPlayer player, ServerLevel level) {
        // Only on the first tick, and only when no restore came over from a saved restart, since a
        // carried restore already owns its hole.
        if (e.ticks == 1 && e.oldHole == null) {
            e.oldHole = lastHole.remove(e.run.slot);
            if (e.oldHole != null) {
                // keep the old hole's chunks loaded while it is put back
                ChunkPos at = new ChunkPos(e.oldHole[0] >> 4, e.oldHole[1] >> 4);
                level.getChunkSource().addRegionTicket(HOLE_TICKET, at, HOLE_CHUNKS, at);
            }
        }
        // The teleport waits until the 20-tick fade to dark has finished, so the move is unseen.
        // Eyes open 50 ticks in at the earliest (20 + 30), and only once any old hole is fully put
        // back, so he may wait longer in the dark.
        if (e.ticks == FADE_IN_TICKS) {
            e.startX = ARRIVE_X + e.run.dx;
            e.startZ = ARRIVE_Z + e.run.dz;
            // The previous run's crawl in this slot is undone before he lands.
            WastelandScene.Crawl crawl = lastCrawl.remove(e.run.slot);
            if (crawl != null) crawl.restore(level);
            moving = true;
            try {
                // moving is set around the teleport so onChangedDimension does not treat our own
                // move as leaving; finally clears it even if the teleport throws.
                player.teleportTo(level, e.startX,
                    WastelandScene.surface((int) Math.floor(e.startX),
                        (int) Math.floor(e.startZ)), e.startZ,
                    Set.of(), e.arriveYaw, 0);
            } finally {
                moving = false;
            }
            // Motion and fall distance are cleared so the arrival neither carries his old speed
            // nor counts as a fall.
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.resetFallDistance();
            // the mirage, sent before his eyes open
            PacketDistributor.sendToPlayer(player, e.mirage);
        } else if (e.ticks >= FADE_IN_TICKS + ARRIVE_TICKS && e.oldHole == null) {
            // the plain is there: eyes open, and the ground waits
            blackout(player, false, FADE_OUT_TICKS);
            change(e, player, Phase.CALM);
        }
    }

    private static void running(Event e, ServerPlayer player, ServerLevel level) {
        // ticks was reset at the change to CALM, so the 600 count from there.
        if (e.phase == Phase.CALM) {
            // the wave starts when he walks 40 blocks or after 30 seconds
            if (Math.hypot(player.getX() - e.startX, player.getZ() - e.startZ) >= CALM_WALK
                || e.ticks >= CALM_TICKS) startWave(e, player, level);
            return;
        }

        e.advance(player, level.getGameTime());

        // the way out: below the surface, within the hole
        if (player.getY() < 63
            && Math.hypot(player.getX() - (e.holeX + 0.5), player.getZ() - (e.holeZ + 0.5))
            <= 9.799999999999999) {
            report(e, level, "out through the way out");
            e.phase = Phase.OUT;
            e.ticks = 0;
            ScriptStatus.bar(player, "wasteland: OUT");
            TrialCues.intoLight(player);
            blackout(player, true, FADE_IN_TICKS);
            return;
        }

        // spectators and creative players are never caught
        boolean camera = player.isSpectator() || player.isCreative();
        FrontField field = e.field(level.getGameTime(), player);
        hills(e, player, level, field); // before the touch can catch him
        // Spectators and creative players read a wave of 0, so they never close their eyes, are
        // never touched and are never caught.
        double under = camera ? 0 : field.waveAt(player.getX(), player.getZ());
        // where the ground under him stands high but the wave has not caught
        // him, a sleeping hill touches him
        if (!camera && under < CATCH_HEIGHT) {
            WaveHills.Frame hill = field.hills();
            if (hill != null && field.at(player.getX(), player.getY(), player.getZ())
                    >= CATCH_HEIGHT) {
                touched(e, player, level, hill);
            }
        }
        // his eyes close as the wave rises over him, and open as it falls away
        if (!e.m.closing && under >= CLOSING_HEIGHT) {
            e.m.closing = true;
            blackout(player, true, 10);
        } else if (e.m.closing && under < CLOSING_HEIGHT / 3.0) {
            e.m.closing = false;
            blackout(player, false, 10);
        }
        // the wave over his head catches him
        if (under >= CATCH_HEIGHT) {
            report(e, level, e.touches > 0
                ? "caught after " + e.touches + " touch" + (e.touches > 1 ? "es" : "") + " of the sleeping hills"
                : "caught");
            change(e, player, Phase.CAUGHT);
            return;
        }

        boolean inOil = level.getBlockState(player.blockPosition()).is(TremorBlocks.OIL_BED.get());
        // once the ring is closed and he stands on dry ground, the border
        // starts crawling from him
        if (e.m.crawl == null && e.phase == Phase.WAVE && !camera && !inOil
            && field.ringClosed()
            && !overOil(level, e, player.getX(), player.getZ())) {
            // Recorded by slot so the next run there restores the crawl on arrival.
            e.m.crawl = new WastelandScene.Crawl(player.getX(), player.getZ());
            lastCrawl.put(e.run.slot, e.m.crawl);
            TrialCues.stain(level, player.getX(), 64, player.getZ(), false);
            ScriptStatus.bar(player, "wasteland: BORDER");
            report(e, level, field.beyondRing(player.getX(), player.getZ()) > 0
                ? "outside the ring" : "on the beach");
        }
        if (e.m.crawl != null) {
            e.m.crawl.tick(level, player.getX(), player.getZ());
            if (inOil || (!player.onGround() && e.m.crawl.under(player.getX(), player.getZ()))) {
                // in the border's oil, or in the air over it
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "wasteland: the border's oil has %s %s at %.1f %.1f %.1f, %.0f blocks from the run's arrival (%s)",
                    player.getGameProfile().getName(), inOil ? "in it" : "in the air over it",
                    player.getX(), player.getY(), player.getZ(),
                    Math.hypot(player.getX() - 0.5 - e.run.dx, player.getZ() - 0.5 - e.run.dz), e.run));
                WastelandScene.sinkUnder(level, e.lid, player.getX(), player.getZ(), e.holeX, e.holeZ);
                change(e, player, Phase.SINKING);
                return;
            }
        }
        // Moving more than half a block sets a new anchor and restarts the count. 40 ticks, two
        // seconds, within it while in the oil sinks him.
        if (Math.hypot(player.getX() - e.m.stillX, player.getZ() - e.m.stillZ) > STILL_RADIUS) {
            e.m.stillX = player.getX();
            e.m.stillZ = player.getZ();
            e.m.stillTicks = 0;
        } else {
            e.m.stillTicks++;
        }
        // report reaching the oil, once
        if (inOil && e.phase == Phase.WAVE && e.heeled >= 0 && e.reported == 0) {
            report(e, level, "reached the oil");
            e.reported = 1;
        }
        // standing still in the oil sinks him
        if (inOil && e.m.stillTicks >= STILL_TICKS) {
            WastelandScene.sinkUnder(level, e.lid, player.getX(), player.getZ(), e.holeX, e.holeZ);
            change(e, player, Phase.SINKING);
            return;
        }
        // in the oil close enough to the hole, he sinks
        if (inOil && Math.hypot(player.getX() - (e.holeX + 0.5), player.getZ() - (e.holeZ + 0.5)) <= e.dropAt) {
            change(e, player, Phase.SINKING);
        }
    }

    private static void report(Event e, ServerLevel level, String how) {
        // heeled 0 is checked first, so the mean never divides by zero.
        String gap = e.heeled == 0 ? "the wave never within reach"
            : String.format(Locale.ROOT, "least %.1f mean %.1f blocks behind", e.least, e.sumGap / e.heeled);
        long woken = Arrays.stream(e.hillWoke).filter(w -> w >= 0).count();
        Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland report: %s; %s; %.1f s after the wave began; %d sleeping hills woken",
            how, gap, (level.getGameTime() - e.waveStart) / 20.0, woken));
    }

    // a woken hill shudders, then strikes, then lands
    private static final int SHUDDER_TICKS = 18;
    private static final int STRIKE_TICKS = 8;
    private static final float TOUCH_HURT = 4;
    private static final int TOUCH_SLOW_TICKS = 20, TOUCH_SLOW = 3;
    private static final int TOUCH_AGAIN_TICKS = 30;

    /** A sleeping hill has touched the runner: hurt him, never below one
     *  health, and slow him. */
    private static void touched(Event e, ServerPlayer player, ServerLevel level,
            WaveHills.Frame hill) {
        long now = level.getGameTime();
        // at most one touch every TOUCH_AGAIN_TICKS
        if (e.touchedAt >= 0 && now - e.touchedAt < TOUCH_AGAIN_TICKS) return;
        // touching may give a negative index; it is held at 0 so hill.x(i) and hill.z(i) stay in
        // range.
        int i = Math.max(0, hill.touching(player.getX(), player.getZ()));
        e.touchedAt = now;
        e.touches++;
        e.trajectory.touched();
        // never below one health
        float hurt = Math.min(TOUCH_HURT, player.getHealth() - 1);
        if (hurt > 0) player.hurt(
            new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(TrialRules.WAVE),
                new net.minecraft.world.phys.Vec3(hill.x(i), player.getY(), hill.z(i))),
            hurt);
        // Slowness amplifier 3, the fourth level, for one second.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
            TOUCH_SLOW_TICKS, TOUCH_SLOW, false, false, true));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            TremorSounds.STRIKE.get(), SoundSource.HOSTILE, 1.5f, 0.6f);
        Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland: sleeping hill %d touched the runner at %.1f %.1f, %.1f blocks off its middle (touch %d), the ground under them %.2f high",
            i, player.getX(), player.getZ(),
            Math.hypot(player.getX() - hill.x(i), player.getZ() - hill.z(i)),
            e.touches, hill.at(player.getX(), player.getZ())));
        ScriptStatus.bar(player, "wasteland: TOUCHED " + e.touches);
        send(e, player);
    }

    /** Wake the six sleeping hills he runs near; a woken one aims its
     *  strike at him after SHUDDER_TICKS. */
    private static void hills(Event e, ServerPlayer player, ServerLevel level, FrontField field) {
        WaveHills.Frame frame = field.hills();
        if (frame == null || e.phase != Phase.WAVE || player.isSpectator()) return;
        long now = level.getGameTime();
        int i = frame.wakes(player.getX(), player.getZ());
        if (i >= 0) {
            e.hillWoke[i] = now;
            // it aims first at where it rests
            e.hillAims[2 * i] = e.hills.x(i);
            e.hillAims[2 * i + 1] = e.hills.z(i);
            level.playSound(null, frame.x(i), 65, frame.z(i),
                TremorSounds.CRACK.get(), SoundSource.HOSTILE, 3f, 0.7f);
            Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland: sleeping hill %d woke at %.1f %.1f, the runner %.1f blocks off its middle (its reach %.1f) going %.1f blocks a second",
                i, frame.x(i), frame.z(i), Math.hypot(player.getX() - frame.x(i), player.getZ() - frame.z(i)),
                e.hills.strikeReach(i), Math.hypot(e.velX, e.velZ)));
            ScriptStatus.bar(player, "wasteland: HILL " + i);
            send(e, player);
        }
        for (int k = 0; k < 6; k++) {
            if (e.hillWoke[k] < 0) continue;
            // The aim and the landing test for an exact tick count, 18 and 26 ticks after waking,
            // so this must run on every tick of WAVE. hills returns early in any other phase, so a
            // hill woken just before sinking never strikes.
            if (now - e.hillWoke[k] == SHUDDER_TICKS) {
                // the strike aims once, where the runner stands now
                double[] aim = e.hills.aim(k, player.getX(), player.getZ());
                e.hillAims[2 * k] = aim[0];
                e.hillAims[2 * k + 1] = aim[1];
                level.playSound(null, frame.x(k), 65, frame.z(k),
                    TremorSounds.RAGE.get(), SoundSource.HOSTILE, 4f, 0.8f);
                Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland: sleeping hill %d strikes at %.1f %.1f, the runner there",
                    k, aim[0], aim[1]));
                ScriptStatus.bar(player, "wasteland: STRIKE " + k);
                send(e, player);
            } else if (now - e.hillWoke[k] == SHUDDER_TICKS + STRIKE_TICKS) {
                Tremor.LOGGER.info(String.format(Locale.ROOT, "wasteland: sleeping hill %d landed at %.1f %.1f, the runner %.1f blocks off, the ground under them %.2f high",
                    k, frame.x(k), frame.z(k), Math.hypot(player.getX() - frame.x(k), player.getZ() - frame.z(k)),
                    frame.at(player.getX(), player.getZ())));
            }
        }
    }

    private static void startWave(Event e, ServerPlayer player, ServerLevel level) {
        double angle = e.waveAngle;
        e.dirX = Math.cos(angle);
        e.dirZ = Math.sin(angle);
        // The origin is 200 blocks behind him and the hole 170 ahead, along the travel direction.
        // With angle 0 and the player at x 10, dir is (1, 0), the origin is at x -190 and the hole
        // at x 180.
        e.originX = player.getX() - e.dirX * WAVE_BEHIND;
        e.originZ = player.getZ() - e.dirZ * WAVE_BEHIND;
        e.holeX = (int) Math.floor(player.getX() + e.dirX * HOLE_AHEAD);
        e.holeZ = (int) Math.floor(player.getZ() + e.dirZ * HOLE_AHEAD);
        ChunkPos at = new ChunkPos(e.holeX >> 4, e.holeZ >> 4);
        // A region ticket keeps the chunks around the hole loaded so the build can go on far from
        // him; loaded() waits for all of them.
        level.getChunkSource().addRegionTicket(HOLE_TICKET, at, HOLE_CHUNKS, at);
        e.holePending = true;
        // The hole goes on the slot's table as soon as it is chosen, so a run dropped mid-build
        // still leaves it for the next run in the slot to put back.
        lastHole.put(e.run.slot, new int[] {e.holeX, e.holeZ});
        // this run's sleeping hills
        e.hills = new WaveHills(e.seed,
            e.originX + e.dirX * WAVE_BEHIND, e.originZ + e.dirZ * WAVE_BEHIND,
            e.holeX + 0.5, e.holeZ + 0.5);
        e.waveStart = level.getGameTime();
        e.lastX = player.getX();
        e.lastZ = player.getZ();
        change(e, player, Phase.WAVE);
    }

    // === The hole and the lid ================================================

    /** The chunks the way out is built over. */
    private static final TicketType<ChunkPos> HOLE_TICKET = TicketType.create("tremor_wasteland_hole",
        Comparator.comparingLong(ChunkPos::toLong), 6000);
    private static final int HOLE_CHUNKS = 6; // chunk radius kept loaded around a hole

    /** Time budgets per tick: forming a hole, and putting an old one back. */
    private static final long BUILD_NANOS = 8_000_000, DARK_NANOS = 20_000_000;
    private static final TickBudget BUILD = new TickBudget(System::nanoTime);

    /** Are all chunks within HOLE_CHUNKS of this column loaded? */
    private static boolean loaded(ServerLevel level, int x, int z) {
        // All 13 by 13, that is 169, chunks must be present. getChunkNow reads without loading, so
        // this waits on the ticket rather than forcing a load.
        int cx = x >> 4, cz = z >> 4;
        for (int i = cx - HOLE_CHUNKS; i <= cx + HOLE_CHUNKS; i++) {
            for (int j = cz - HOLE_CHUNKS; j <= cz + HOLE_CHUNKS; j++) {
                if (level.getChunkSource().getChunkNow(i, j) == null) return false;
            }
        }
        return true;
    }

    /** Put the plain back over the last hole in this run's slot. */
    private static void putBack(Event e, ServerLevel level) {
        if (e.restoreRow == Integer.MIN_VALUE) {
            // only once its chunks are loaded and the run may build
            if (!loaded(level, e.oldHole[0], e.oldHole[1]) || !TrialRuns.build(e.run)) return;
            e.restoreRow = -81;
            e.buildBegan = level.getGameTime();
        }
        // Putting back gets 20 ms a tick, forming a hole 8 ms.
        BUILD.start(DARK_NANOS);
        // restoreRows returns the next row to do; rows run from -81 until past 81, and the budget
        // cuts off each tick's share.
        e.restoreRow = WastelandScene.restoreRows(level, e.oldHole[0], e.oldHole[1],
            e.restoreRow, BUILD);
        if (e.restoreRow > 81) {
            Tremor.LOGGER.info("wasteland: the last way out at {} {} put back over {} ticks ({})",
                e.oldHole[0], e.oldHole[1], level.getGameTime() - e.buildBegan + 1, e.run);
            e.oldHole = null;
            e.restoreRow = Integer.MIN_VALUE;
            TrialRuns.built(e.run);
        }
    }

    /** Form the hole: put the plain back under it, then lay out the
     *  forming, both within the tick's budget. */
    private static void formHole(Event e, ServerLevel level) {
        // putBack and formHole share restoreRow and buildBegan. The hole waits until oldHole is
        // cleared, and clearing it also sets restoreRow back to MIN_VALUE, so the two never run
        // their rows at the same time.
        if (e.restoreRow == Integer.MIN_VALUE) {
            // only after any old hole is put back, once its chunks are
            // loaded and the run may build
            if (e.oldHole != null || !loaded(level, e.holeX, e.holeZ) || !TrialRuns.build(e.run)) return;
            e.restoreRow = -81;
            e.buildBegan = level.getGameTime();
        }
        BUILD.start(BUILD_NANOS);
        if (e.forming == null) {
            long t0 = System.nanoTime();
            e.restoreRow = WastelandScene.restoreRows(level, e.holeX,
                e.holeZ, e.restoreRow, BUILD);
            e.restoreNanos += System.nanoTime() - t0;
            if (e.restoreRow <= 81) return;
            // then the forming
            e.forming = new WastelandScene.Forming(e.holeX, e.holeZ, e.seed, true);
            // If the restore used up the budget, the lay-out starts next tick.
            if (!BUILD.hasTime()) return;
        }
        long t0 = System.nanoTime();
        boolean laid = e.forming.layOut(level, BUILD);
        e.layoutNanos += System.nanoTime() - t0;
        // layOut gives false until it has finished, so the work picks up next tick where it
        // stopped.
        if (!laid) return;
        // Only now is the lid known; sinking tests cells against it.
        e.lid = e.forming.lid;
        e.holePending = false;
        e.restoreRow = Integer.MIN_VALUE;
        TrialRuns.built(e.run);
        Tremor.LOGGER.info("wasteland: the way out begun at {} {}, {} s after the wave, built over {} ticks (the plain put back in {} ms, the forming laid out in {} ms) ({})",
            e.holeX, e.holeZ, String.format(Locale.ROOT, "%.2f", (level.getGameTime() - e.waveStart) / 20.0),
            level.getGameTime() - e.buildBegan + 1, e.restoreNanos / 1_000_000, e.layoutNanos / 1_000_000, e.run);
    }

    private static void sinking(Event e, ServerPlayer player, ServerLevel level) {
        e.advance(player, level.getGameTime()); // the front does not stop for the sunk
        player.resetFallDistance();
        // For the first 40 of the 80 sinking ticks.
        if (e.ticks <= SINK_TICKS / 2) {
            // the lid cells around him turn to oil
            int r = (int) Math.ceil(LID_RADIUS);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                int x = player.getBlockX() + dx, z = player.getBlockZ() + dz;
                if (Math.hypot(x + 0.5 - player.getX(), z + 0.5 - player.getZ()) > LID_RADIUS) continue;
                // The lid holds columns packed with BlockPos.asLong at y 63, so the lookup must
                // pack at that same height or no cell ever matches.
                if (!e.lid.contains(BlockPos.asLong(x, 63, z))) continue;
                // Cells already oil are skipped to spare a block update.
                if (level.getBlockState(pos.set(x, 63, z)).is(TremorBlocks.OIL.get())) continue;
                level.setBlock(pos, TremorBlocks.OIL.get().defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Dark from tick 20 over 40 ticks, fully dark by 60, before the end at 80.
        if (e.ticks == SINK_DARK_AT) {
            blackout(player, true, SINK_DARK_TICKS);
        } else if (e.ticks >= SINK_TICKS) {
            // When Depth takes him, the event leaves the map directly, so bringBack does not send
            // him home.
            if (e.toDepth && Depth.enterFromDark(player, e.run)) {
                // Depth takes him on from the dark
                events.remove(e.run.id);
                PacketDistributor.sendToPlayer(player, TremorWastelandPayload.INACTIVE);
            } else {
                bringBack(player);
                blackout(player, false, FADE_OUT_TICKS);
            }
        }
    }

    private static void change(Event e, ServerPlayer player, Phase phase) {
        e.phase = phase;
        e.ticks = 0;
        ScriptStatus.bar(player, "wasteland: " + phase);
        send(e, player);
    }

    private static void send(Event e, ServerPlayer player) {
        int code = switch (e.phase) {
            case ENTERING -> 0;
            case CALM -> 1;
            case WAVE -> 2;
            case SINKING -> 3;
            case CAUGHT -> 4;
            case OUT -> WIN;
        };
        // The clones copy the arrays, so the payload does not change with later ticks. Before the
        // hills exist, empty arrays go out.
        PacketDistributor.sendToPlayer(player,
            new TremorWastelandPayload(code, e.waveStart, e.originX, e.originZ, e.dirX, e.dirZ,
                e.trajectory.travelled(), e.trajectory.speed(), player.level().getGameTime(),
                e.seed, e.holeX + 0.5, 64, e.holeZ + 0.5, look, chaosTicks,
                ARRIVE_X + e.run.dx, ARRIVE_Z + e.run.dz,
                e.hills == null ? new long[0] : e.hillWoke.clone(),
                e.hills == null ? new double[0] : e.hillAims.clone(),
                e.touchedAt));
    }

    // === Leaving =============================================================

    /** The code sent for OUT: the same as the wave's. */
    private static final int WIN = 2;

    /** Back to where he came from, by way of WorldLairs.home. */
    private static void bringBack(ServerPlayer player) {
        // The event goes first, and INACTIVE goes out even when no event was found.
        Event e = remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, TremorWastelandPayload.INACTIVE);
        if (e == null) return;
        ServerLevel back = player.server.getLevel(e.m.fromLevel);
        // Falls back to the overworld when the level he came from is gone.
        if (back == null) back = player.server.overworld();
        Vec3 to = WorldLairs.home(player, back, e.m.fromPos);
        moving = true;
        try {
            player.teleportTo(back, to.x, to.y, to.z, Set.of(), e.m.fromYaw, e.m.fromPitch);
        } finally {
            moving = false;
        }
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // hurtMarked makes the server send the zeroed motion to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        player.setAirSupply(player.getMaxAirSupply()); // full air again
    }

    // === Failure modes =======================================================

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
        // Brought home on logout so he is saved at home rather than in the wasteland.
        if (of(logout.getEntity().getUUID()) != null && logout.getEntity() instanceof ServerPlayer player) {
            bringBack(player);
        }
    }

    public static void onLivingDeath(LivingDeathEvent death) {
        // Removed without a teleport, since respawn moves him; the dark lifts at once with no
        // fade.
        if (remove(death.getEntity().getUUID()) != null && death.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, TremorWastelandPayload.INACTIVE);
            blackout(player, false, 0);
        }
    }

    /** Mark him saved: the next tick starts his run over. False if he is
     *  not in the wasteland. */
    public static boolean saved(ServerPlayer player) {
        Event e = of(player.getUUID());
        if (e == null) return false;
        e.m.saved = true;
        return true;
    }

    /** Take him now: the wave catches him. False if he is not in the wasteland. */
    public static boolean taken(ServerPlayer player) {
        Event e = of(player.getUUID());
        if (e == null) return false;
        // A catch under way or a finished run is left alone; true still means he was in the
        // wasteland.
        if (e.phase != Phase.CAUGHT && e.phase != Phase.OUT) {
            blackout(player, true, CAUGHT_DARK_TICKS);
            change(e, player, Phase.CAUGHT);
        }
        return true;
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent change) {
        if (moving || change.getFrom() != KEY) return; // not ours, or it is our own teleport
        if (!(change.getEntity() instanceof ServerPlayer player)) return;
        if (remove(player.getUUID()) != null) {
            // left the dimension by some other road
            PacketDistributor.sendToPlayer(player, TremorWastelandPayload.INACTIVE);
            blackout(player, false, 0);
        }
    }

    public static void onServerStopping(ServerStoppingEvent stopping) {
        for (Event e : List.copyOf(events.values())) {
            ServerPlayer player = stopping.getServer().getPlayerList().getPlayer(e.m.player);
            // Brought home while the players are still online, so they are saved at home.
            if (player != null) bringBack(player);
        }
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        // Static state outlives a server, so it is cleared for the next one started in the same
        // process.
        events.clear();
        lastHole.clear();
        lastCrawl.clear();
        WastelandScene.onServerStopped();
    }

    // === Blackouts ===========================================================

    private static void blackout(ServerPlayer player, boolean dark, int fadeTicks) {
        PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, fadeTicks));
    }
}
