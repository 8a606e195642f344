package tremor.entity;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.awakening.AwakeningManager;
import tremor.config.TremorConfig;
import tremor.core.behavior.Mass;
import tremor.core.behavior.PoliceRules;
import tremor.core.graph.Islands;
import tremor.core.graph.SurfaceGraph;
import tremor.core.math.Vec3;
import tremor.debug.DebugProbe;
import tremor.hollow.HollowDimension;
import tremor.network.TremorSleuthPayload;
import tremor.world.LevelVoxelView;

/**
 * The tremor's sleuths: small bodies it scatters around a place, which crawl
 * over the surfaces there and go off when a takeable player touches one,
 * telling the tremor where.
 *
 * <p>Scattering is queued and laid a slice at a time each tick; the players are
 * told where the sleuths near them are, and which have stopped.
 */
public final class Sleuths {

    /** How many are scattered when no count is given. */
    static final int MIN = 96;
    /**
     * A random count runs from MIN to MAX, both included: 96 to 128.
     */
    static final int MAX = 128;

    /** How far around the place they are strewn, and the spacing asked of them. */
    static final double RADIUS = 32.0;
    /**
     * Capped by the radius when laid, so radius 1 asks a spacing of 1.
     */
    static final double SPACING = 2.0;

    /** How many draws are spent choosing the places. */
    static final int PLACE_TRIES = 2400;

    /** How long they live, in seconds, and how long a tick is. */
    static final int LIFETIME_SECONDS = 240;
    /**
     * One tick is 1/20 second, so the lifetime is 240 × 20 = 4800 ticks.
     */
    static final double TICK_SECONDS = 0.05;

    /**
     * One of them, and the tremor it belongs to.
     *
     * <p><code>until</code> is the game time at which it expires.
     */
    private static final class Sleuth {
        final TremorRuntime owner;
        final PoliceRules.Dust dust;
        final long until;
        /** Its look: the id it goes by to the players, and its crumbs. */
        final SleuthLook look = new SleuthLook();

        Sleuth(TremorRuntime owner, PoliceRules.Dust dust, long until) {
            this.owner = owner;
            this.dust = dust;
            this.until = until;
        }
    }

    /** Each world's flock. */
    private static final Map<ServerLevel, List<Sleuth>> SLEUTHS = new HashMap<>();

    /** One random per world. */
    private static final Map<ServerLevel, SplittableRandom> RANDOMS = new HashMap<>();

    /** Counts what is sent, when running under autotest. */
    static final boolean TALLY = !System.getProperty("tremor.autotest", "").isBlank();

    /** Ticks between readings. */
    static final int TALLY_TICKS = 200;

    /** Bytes added to each word's encoded size when counting. */
    private static final int FRAME = 16 + 1;

    /** Bytes and words sent to each player since the last reading. */
    private static final Map<String, long[]> SENT = new TreeMap<>();

    /** One buffer reused for encoding while counting. */
    private static final FriendlyByteBuf SCRATCH =
            new FriendlyByteBuf(Unpooled.buffer());

    /**
     * How long laying may take each tick, and how many draws and graph nodes
     * one step of it takes.
     */
    static final long SLICE_NANOS = 3_000_000;
    /**
     * Each PoliceRules.scatter call spends at most this many of the PLACE_TRIES draws.
     */
    private static final int DRAWS_AT_ONCE = 10;
    private static final int NODES_AT_ONCE = 16;

    private Sleuths() {
    }

    /** One scattering in the making, laid over as many ticks as it needs. */
    private static final class Laying {
        final TremorRuntime owner;
        final Vec3 where;
        final int count;
        final double radius;
        final String why;
        final long home;
        final long until;

        /** The places found so far. */
        final List<int[]> faces = new ArrayList<>();
        /**
         * Shared by every walk of this laying.
         */
        final Map<Long, Boolean> islands = new HashMap<>();
        /** How many were laid on each face. */
        final int[] by = new int[6];
        /**
         * Draws spent so far, index of the next face to try, and how many were put.
         */
        int draws;
        int next;
        int laid;

        int ticks;
        /** What the laying has cost all told, nanoseconds. */
        long nanos;
        /** And the worst of its passes. */
        long longest;

        /**
         * The walk for faces[next] while it is unfinished, null between faces.
         */
        Islands.Walk walk;

        Laying(TremorRuntime owner, Vec3 where, int count, double radius, String why) {
            this.owner = owner;
            this.where = where;
            this.count = count;
            this.radius = radius;
            this.why = why;
            // Long.MIN_VALUE stands for no node, as it does when faces are tried.
            this.home = owner.entity() == null ? Long.MIN_VALUE
                    : owner.graph().nearestNode(owner.entity().crawler().position(), 2);
            // Expiry is fixed when queued. All its sleuths share it, and ticks spent laying eat
            // into their life.
            this.until = owner.level().getGameTime() + LIFETIME_SECONDS * 20;
        }
    }

    /**
     * Each world's scatterings, laid first come first served.
     */
    private static final Map<ServerLevel, ArrayDeque<Laying>> LAYING = new HashMap<>();

    /** Scatter <code>count</code> sleuths around a place, within the usual radius. */
    static boolean scatter(TremorRuntime owner, Vec3 where, int count, String why) {
        return scatter(owner, where, count, RADIUS, why);
    }

    /**
     * Queue a scattering.
     *
     * @return false when there is nothing to scatter or the world does not allow it
     */
    static boolean scatter(TremorRuntime owner, Vec3 where, int count, double radius, String why) {
        ServerLevel level = owner.level();
        // The radius is not checked here; the command keeps it within 0 to 64.
        if (where == null || count <= 0 || HollowDimension.is(level) || TremorSwitch.off(level)) {
            return false;
        }
        LAYING.computeIfAbsent(level, key -> new ArrayDeque<>())
                .add(new Laying(owner, where, count, radius, why));
        return true;
    }

    /** Scatter a random count between {@link #MIN} and {@link #MAX}. */
    static boolean scatter(TremorRuntime owner, Vec3 where, String why) {
        return scatter(owner, where, MIN + owner.level().getRandom().nextInt(MAX - MIN + 1), why);
    }

    /** Lay the queued scatterings for as long as the slice lasts. */
    private static void lay(ServerLevel level) {
        ArrayDeque<Laying> queue = LAYING.get(level);
        // One deadline covers every queued scattering, so a world spends about 3 ms a tick laying
        // in all.
        long end = System.nanoTime() + SLICE_NANOS;
        // The head stays queued until it is done or its tremor is gone. lay returns false only
        // once the deadline has passed, so the loop then ends.
        while (queue != null && !queue.isEmpty() && System.nanoTime() < end) {
            Laying s = queue.peek();
            // A tremor that is gone since it was asked leaves its scattering undone.
            if (s.owner.entity() == null
                    || !TremorManager.runtimes(level).contains(s.owner)
                    || lay(level, s, end)) {
                queue.poll();
            }
        }
    }

    /**
     * Go on with one scattering until it is done or <code>end</code> passes.
     *
     * @return true once all its places are tried
     */
    private static boolean lay(ServerLevel level, Laying s, long end) {
        // Time is tallied on every pass, finished or not, for the log below.
        long start = System.nanoTime();
        SplittableRandom rng = random(level);
        LevelVoxelView view = new LevelVoxelView(level);
        SurfaceGraph graph = s.owner.graph();

        boolean done = false;
        while (!done && System.nanoTime() < end) {
            // First places are drawn until PLACE_TRIES draws are spent or enough are found. Then
            // each found place is tried in turn.
            if (s.draws < PLACE_TRIES && s.faces.size() < s.count) {
                // Draws are dealt a few at a time, so the slice is checked
                // between them too.
                int draws = Math.min(DRAWS_AT_ONCE, PLACE_TRIES - s.draws);
                // The spacing never exceeds the radius.
                PoliceRules.scatter(view, s.where.x(), s.where.y(), s.where.z(),
                        s.radius, s.count, Math.min(SPACING, s.radius), rng,
                        draws, s.faces);
                s.draws += draws;
                continue;
            }
            if (s.next < s.faces.size()) {
                int[] f = s.faces.get(s.next);
                if (s.walk == null) {
                    // No graph node near the place: it is laid without the walk.
                    long node = graph.nearestNode(
                            new Vec3(f[0] + 0.5, f[1] + 0.5, f[2] + 0.5), 1);
                    // Long.MIN_VALUE means no node within reach.
                    if (node == Long.MIN_VALUE) {
                        put(level, s, f, rng);
                        s.next++;
                        continue;
                    }
                    s.walk = new Islands.Walk(node, s.home, 2048, s.islands);
                }
                // The walk is stepped a few nodes at a time until it answers.
                Boolean open = s.walk.on(graph, NODES_AT_ONCE);
                // Null means the walk is unfinished and resumes next pass. False drops this place
                // without a sleuth.
                if (open != null) {
                    if (open) {
                        put(level, s, f, rng);
                    }
                    s.walk = null;
                    s.next++;
                }
                continue;
            }
            done = true;
        }
        long took = System.nanoTime() - start;
        s.nanos += took;
        s.longest = Math.max(s.longest, took);
        s.ticks++;
        if (done) {
            // The caller checked just before that the entity is there. Face 1 counts as floor,
            // face 0 as roof, and the other four as walls.
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Tremor #%d in %s scatters %d sleuths around %.0f %.0f %.0f (%s): %d on floors, %d on walls, %d on roofs (%.1f ms over %d ticks, the longest %.1f ms)",
                    s.owner.entity().instance(),
                    level.dimension().location(),
                    s.laid, s.where.x(), s.where.y(), s.where.z(), s.why,
                    s.by[1], s.laid - s.by[1] - s.by[0], s.by[0],
                    s.nanos / 1_000_000.0, s.ticks, s.longest / 1_000_000.0));
        }
        return done;
    }

    /** Add a sleuth on the given face. */
    private static void put(ServerLevel level, Laying s, int[] f, SplittableRandom rng) {
        // The two drawn values fall in [0, 2π) and [0.6, 1.4).
        SLEUTHS.computeIfAbsent(level, key -> new ArrayList<>()).add(new Sleuth(
                s.owner,
                new PoliceRules.Dust(f[0], f[1], f[2], f[3],
                        rng.nextDouble() * Math.PI * 2.0,
                        0.6 + rng.nextDouble() * 0.8),
                s.until));
        // f[3] must be a face from 0 to 5.
        s.by[f[3]]++;
        s.laid++;
    }

    /** How many of a tremor's sleuths are left. */
    static int count(TremorRuntime owner) {
        List<Sleuth> all = SLEUTHS.get(owner.level());
        // Counts only sleuths already laid, not those still queued.
        return all == null ? 0 : (int) all.stream()
                .filter(s -> s.owner == owner)
                .count();
    }

    /** Drop a world's flock and its pending scatterings, returning how many sleuths went. */
    public static int clear(ServerLevel level) {
        // Nothing is sent to the players for the sleuths dropped here.
        LAYING.remove(level);
        List<Sleuth> all = SLEUTHS.remove(level);
        return all == null ? 0 : all.size();
    }

    static void clearAll() {
        LAYING.clear();
        SLEUTHS.clear();
        RANDOMS.clear();
    }

    /** Lay and work a world's flock, once a server tick. */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Readings come before this tick's sends, so a reading holds whole ticks only.
        tallied(level);
        // Laying comes first, so what is laid takes its first step this same tick.
        lay(level);
        List<Sleuth> all = SLEUTHS.get(level);
        // Laying may have filled an empty flock just now, so this check comes after it.
        if (all == null || all.isEmpty()) {
            return;
        }
        // Done after laying, so anything laid this tick is dropped too.
        if (TremorSwitch.off(level)) {
            clear(level);
            return;
        }
        LevelVoxelView view = new LevelVoxelView(level);
        SplittableRandom rng = random(level);
        // Gathered once, so the takeable check runs once per player, not per sleuth.
        List<ServerPlayer> takeable = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (AwakeningManager.takeable(player)) {
                takeable.add(player);
            }
        }
        // removeIf drops each sleuth whose tick says it has gone for good.
        all.removeIf(s -> tick(level, view, rng, s, takeable, now));
        // Every sleuth still here has ticked its look, so its id is set.
        send(level, all, now);
    }

    /** A sleuth that stopped, and where, so only the players near it hear of it. */
    private record Gone(int id, double x, double y, double z) {
    }

    private static final List<Gone> GONE = new ArrayList<>();

    /** Record that a sleuth stopped, to tell the players near it. */
    static void gone(int id, PoliceRules.Dust d) {
        GONE.add(new Gone(id, d.x(), d.y(), d.z()));
    }

    /**
     * Tell each player where the sleuths in sync range are, and which near them
     * have stopped since the last word.
     */
    private static void send(ServerLevel level, List<Sleuth> all, long now) {
        // Places go out every other tick; stops go out whenever there are any.
        boolean where = now % 2 == 0;
        // On an odd tick with no stops, nobody is sent anything.
        if (!where && GONE.isEmpty()) {
            return;
        }
        double range = TremorConfig.COMMON.syncRange.get();
        double range2 = range * range;
        for (ServerPlayer player : level.players()) {
            // On odd ticks no places are listed, only stops.
            int[] ids = new int[where ? all.size() : 0];
            double[] points = new double[ids.length * 3];
            int n = 0;
            for (int i = 0; i < ids.length; i++) {
                Sleuth s = all.get(i);
                PoliceRules.Dust d = s.dust;
                // Squared distances compare against range² without a square root.
                if (player.distanceToSqr(d.x(), d.y(), d.z()) > range2) {
                    continue;
                }
                ids[n] = s.look.pixel();
                points[3 * n] = d.x();
                points[3 * n + 1] = d.y();
                points[3 * n + 2] = d.z();
                n++;
            }
            int[] gone = GONE.stream()
                    .filter(g -> player.distanceToSqr(g.x(), g.y(), g.z()) <= range2)
                    .mapToInt(Gone::id)
                    .toArray();
            if (n <= 0 && gone.length <= 0) {
                // Nothing there to tell this player.
                continue;
            }
            // The arrays are cut to the n sleuths in range.
            TremorSleuthPayload word = new TremorSleuthPayload(
                    now,
                    player.getBlockX(), player.getBlockY(), player.getBlockZ(),
                    Arrays.copyOf(ids, n),
                    Arrays.copyOf(points, 3 * n),
                    gone);
            PacketDistributor.sendToPlayer(player, word);
            if (TALLY) {
                tally(player, word);
            }
        }
        // Cleared only after every player's pass. A stop out of range of all players is never
        // sent.
        GONE.clear();
    }

    /**
     * One sleuth's tick.
     *
     * @return true when it has gone for good
     */
    private static boolean tick(ServerLevel level, LevelVoxelView view,
            SplittableRandom rng, Sleuth s, List<ServerPlayer> takeable, long now) {
        PoliceRules.Dust d = s.dust;
        // One in an unloaded chunk is dropped.
        if (!level.isLoaded(new BlockPos(d.bx(), d.by(), d.bz()))) {
            s.look.gone(d);
            return true;
        }
        // Expired, or its tremor is gone: it goes too, with a small puff.
        TremorEntity owner = s.owner.entity();
        if (now >= s.until || owner == null
                || !TremorManager.runtimes(level).contains(s.owner)) {
            SleuthLook.puff(level, d, 3);
            s.look.gone(d);
            return true;
        }
        for (ServerPlayer player : takeable) {
            // A floor sleuth goes off under a player's feet. One on another face goes off when it
            // touches the player's box.
            if (d.face() == 1
                    ? PoliceRules.underFeet(d.x(), d.by(), d.z(),
                            player.getX(), player.getY(), player.getZ())
                    : PoliceRules.touches(d.x(), d.y(), d.z(),
                            player.getX(), player.getY(), player.getZ(),
                            player.getBbWidth(), player.getBbHeight())) {
                // The first takeable player in the list sets it off.
                s.look.gone(d);
                goOff(level, s, player);
                return true;
            }
        }
        // It steps a twentieth of a second times its pace.
        double pace = s.look.tick(level, d, rng, now);
        if (pace > 0) {
            d.step(view, TICK_SECONDS * pace, rng);
        }
        return false;
    }

    /** Set a sleuth off under a player: sound, dust, and word to its tremor. */
    private static void goOff(ServerLevel level, Sleuth s, ServerPlayer player) {
        PoliceRules.Dust d = s.dust;
        double y = d.y();
        // The world's own random, not the one kept per world here. The pitch runs from 1.7 to 1.9.
        RandomSource rng = level.getRandom();
        level.playSound(null, d.x(), y, d.z(), SoundEvents.BAT_HURT, SoundSource.HOSTILE,
                0.9F, 1.7F + rng.nextFloat() * 0.2F);
        level.playSound(null, d.x(), y, d.z(), SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE,
                0.8F, 1.5F);
        SleuthLook.puff(level, d, 24);

        // A huge tremor answers through the police; any other hears it itself.
        Vec3 at = new Vec3(d.x(), y, d.z());
        TremorEntity owner = s.owner.entity();
        String answer;
        // The owner is not null here: tick returned before any touch check when it was.
        if (Mass.huge(owner.mass())) {
            answer = Police.answer(s.owner, at, player, 30.0, "a sleuth");
        } else {
            s.owner.relay(at, player, 1.0, 30.0, "sleuth");
            answer = "tremor #" + owner.instance() + " heard it there";
        }
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "A sleuth of tremor #%d in %s went off under %s at %.1f %.0f %.1f: %s",
                owner.instance(), level.dimension().location(),
                player.getGameProfile().getName(),
                d.x(), y, d.z(), answer));
    }

    private static SplittableRandom random(ServerLevel level) {
        // Seeded once from the world's random, then reused until clearAll.
        return RANDOMS.computeIfAbsent(level, key -> new SplittableRandom(level.getRandom().nextLong()));
    }

    /**
     * Count a word and check it: encoded and decoded again, it must read back as
     * written, with every position within about a 256th of a block.
     */
    private static void tally(ServerPlayer player, TremorSleuthPayload payload) {
        // One buffer serves every count. Clearing resets both indexes, so the writer index is this
        // word's size alone.
        SCRATCH.clear();
        TremorSleuthPayload.STREAM_CODEC.encode(SCRATCH, payload);
        long[] sent = SENT.computeIfAbsent(player.getGameProfile().getName(), key -> new long[2]);
        // Each word counts as its encoded bytes plus FRAME, 17.
        sent[0] += SCRATCH.writerIndex() + FRAME;
        sent[1]++;

        // Read back from the same buffer. Nothing must be left unread afterwards.
        TremorSleuthPayload back = TremorSleuthPayload.STREAM_CODEC.decode(SCRATCH);
        boolean same = back.gameTime() == payload.gameTime()
                && Arrays.equals(back.ids(), payload.ids())
                && Arrays.equals(back.gone(), payload.gone())
                && SCRATCH.readableBytes() == 0;
        for (int i = 0; same && i < payload.points().length; i++) {
            // Just over 1/256 = 0.00390625 of a block.
            same = Math.abs(back.points()[i] - payload.points()[i]) <= 0.003906251;
        }
        if (!same) {
            Tremor.LOGGER.error("A sleuths' word to {} read back otherwise than written",
                    player.getGameProfile().getName());
        }
    }

    /** Log what was sent since the last reading, every {@link #TALLY_TICKS} ticks. */
    private static void tallied(ServerLevel level) {
        // Read only on the overworld's tick, though SENT gathers every world. A reading comes once
        // every 200 ticks in all.
        if (!TALLY || SENT.isEmpty() || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % TALLY_TICKS != 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // 200 ticks is 10 seconds: 50,000 bytes over a reading logs as 5000 bytes a second.
        double seconds = TALLY_TICKS / 20.0;
        SENT.forEach((name, sent) -> text.append(String.format(Locale.ROOT,
                "; to %s %.0f bytes a second in %.0f words",
                name, sent[0] / seconds, sent[1] / seconds)));
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Sleuths: %d crawling%s",
                SLEUTHS.values().stream().mapToInt(List::size).sum(),
                text));
        SENT.clear();
    }

    /**
     * <code>sleuths [count] [radius]</code>: scatters sleuths of the nearest
     * tremor around the one asking.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Count runs from 1 to 256 and radius from 0 to 64. Without a count, 0 is passed and a
        // random 96 to 128 is drawn.
        return Commands.literal("sleuths")
                .executes(ctx -> scatter(ctx, 0, RADIUS))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 256))
                        .executes(ctx -> scatter(ctx,
                                IntegerArgumentType.getInteger(ctx, "count"), RADIUS))
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0, 64))
                                .executes(ctx -> scatter(ctx,
                                        IntegerArgumentType.getInteger(ctx, "count"),
                                        DoubleArgumentType.getDouble(ctx, "radius")))));
    }

    private static int scatter(CommandContext<CommandSourceStack> ctx, int count, double radius) {
        CommandSourceStack source = ctx.getSource();
        TremorRuntime runtime = DebugProbe.tremor(source.getLevel(), source.getPlayer(),
                source.getPosition().x, source.getPosition().y, source.getPosition().z);
        if (runtime == null || runtime.entity() == null) {
            source.sendFailure(Component.literal("No tremor here"));
            return 0;
        }
        // A child tremor scatters for its parent.
        TremorRuntime owner = Police.parent(runtime) != null ? Police.parent(runtime) : runtime;
        Vec3 where = new Vec3(source.getPosition().x, source.getPosition().y, source.getPosition().z);
        int n = count > 0 ? count
                : MIN + source.getLevel().getRandom().nextInt(MAX - MIN + 1);
        if (!scatter(owner, where, n, radius, "a command")) {
            // The world does not allow sleuths here.
            source.sendFailure(Component.literal("No sleuths here"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Tremor #%d scatters up to %d sleuths around you",
                owner.entity().instance(), n)), false);
        // The result is the count asked for. Fewer may be laid.
        return n;
    }
}
