package tremor.hollow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.Difficulty;
import tremor.hollow.level.HeartClock;
import tremor.hollow.level.HollowLevels;
import tremor.network.TremorHollowDarkPayload;
import tremor.network.TremorHollowDrawnPayload;
import tremor.network.TremorHollowStatePayload;
import tremor.network.TremorMarksPayload;

/**
 * The running hollows, one per player: begun, drawn, ticked against their clock, and ended - by
 * every heart broken, by the edge, by the floor when the time is out, or by leaving. Whoever needs
 * to know how one ended adds an end listener; they are told in the order they were added.
 */
public final class HollowManager {

    /** Chunks between the middles of two slots of the hollow level. */
    public static final int SPACING_CHUNKS = 16;
    /** The y of every box's middle in the hollow level. */
    public static final int MIDDLE_Y = 64;
    /** How far a box reaches across from its middle, before the hearts widen it. */
    public static final int RADIUS = 34;
    /** Nanoseconds a tick may spend drawing levels. */
    static final long DRAW_NANOS = 10_000_000;
    /** Ticks between two state payloads while nothing changes. */
    static final int STATE_TICKS = 10;
    /** Seconds each broken heart grants. */
    static final double HEART_SECONDS = 12;
    /** The least seconds a hollow lasts, before the hearts grant more. */
    static final double LEAST_SECONDS = 30;
    /** Ticks the floor takes to swallow the player once the time is out. */
    static final int SINK_TICKS = 60;
    /** The heartbeat's period with all the time left, and with none. */
    static final int BEAT_SLOW = 30, BEAT_FAST = 10;
    /** How near the box's side counts as over its edge: into the rock kept round it. */
    static final double EDGE = 1.5;

    private static final Map<UUID, HollowEvent> RUNNING = new LinkedHashMap<>();
    private static final List<Consumer<HollowEvent>> ENDED = new ArrayList<>();
    private static final TickBudget BUDGET = new TickBudget(System::nanoTime);
    private static int next = 1;

    /** Set while the manager itself moves a player in or out, so the hollow's rules let it. */
    static boolean moving;

    private HollowManager() {}

    /** Adds a listener told of every hollow that ends, after those added before it. */
    public static void addEndListener(Consumer<HollowEvent> listener) {
        ENDED.add(listener);
    }

    /** The player's hollow, drawn or running; null when there is none. */
    public static HollowEvent event(ServerPlayer player) {
        return RUNNING.get(player.getUUID());
    }

    /** The hollow whose box holds this position of this level; null when none does. */
    public static HollowEvent at(Level level, BlockPos pos) {
        for (HollowEvent event : RUNNING.values()) {
            if (event.level() == level && event.holds(pos)) {
                return event;
            }
        }
        return null;
    }

    /** Every hollow begun and not ended. */
    public static List<HollowEvent> all() {
        return List.copyOf(RUNNING.values());
    }

    /**
     * Begins a hollow for the player, with the hearts a tremor of this mass is worth: a free slot of
     * the hollow level is taken and its level drawn over the next ticks, and the player is moved in
     * once it stands. Null, with the reason logged, when the player is in one already or there is no
     * hollow level.
     */
    public static HollowEvent enter(ServerPlayer player, int mass) {
        if (RUNNING.containsKey(player.getUUID())) {
            Tremor.LOGGER.info("Hollow: {} is in a hollow already", player.getGameProfile().getName());
            return null;
        }
        ServerLevel hollow = HollowDimension.level(player.server);
        if (hollow == null) {
            Tremor.LOGGER.warn("Hollow: there is no hollow level to take {} into", player.getGameProfile().getName());
            return null;
        }
        TreeSet<Integer> taken = new TreeSet<>();
        RUNNING.values().forEach(e -> taken.add(e.slot()));
        int slot = 0;
        while (taken.contains(slot)) {
            slot++;
        }
        int hearts = HeartClock.hearts(mass, mass > 0);
        int radius = HeartClock.radius(RADIUS, hearts);
        BlockPos center = new BlockPos(SlotLayout.chunkX(slot, SPACING_CHUNKS) << 4, MIDDLE_Y,
                SlotLayout.chunkZ(slot, SPACING_CHUNKS) << 4);
        long now = hollow.getGameTime();
        // The seed mixes the time with the player, so no two hollows are drawn alike.
        long seed = now * 0x9E3779B97F4A7C15L ^ player.getUUID().getLeastSignificantBits();
        HollowEvent event = new HollowEvent(next++, player.getUUID(), player.getGameProfile().getName(), hollow,
                slot, center, radius, hearts, Marks.next(player), Difficulty.current() == Difficulty.NIGHTMARE,
                seed, player.level().dimension(), player.position(), player.getYRot(), player.getXRot(), now);
        RUNNING.put(player.getUUID(), event);
        HollowLevels.begin(event, player);
        Tremor.LOGGER.info("Hollow: {} begins, {} hearts asked", event.describe(now), hearts);
        return event;
    }

    /**
     * Ends a hollow: the player is put back where they were taken from, told, given a mark for coming
     * through, and then every end listener is told, in order.
     */
    public static void end(HollowEvent event, HollowEvent.Outcome outcome, String why) {
        if (event.outcome() != null) {
            return;
        }
        RUNNING.remove(event.player());
        event.end(outcome, why);
        MinecraftServer server = event.level().getServer();
        ServerPlayer player = server.getPlayerList().getPlayer(event.player());
        if (player != null) {
            // Coming through a hollow, by its hearts or by its edge, leaves a mark.
            if (outcome == HollowEvent.Outcome.VICTORY || outcome == HollowEvent.Outcome.EDGE) {
                int before = Marks.of(player);
                PacketDistributor.sendToPlayer(player, new TremorMarksPayload(before, Marks.add(player)));
            }
            // Event 0 with no hearts tells the client the hollow is over.
            PacketDistributor.sendToPlayer(player, new TremorHollowStatePayload(0, List.of(), 0, 0,
                    new tremor.core.math.Vec3(0, 0, 0), 0));
            PacketDistributor.sendToPlayer(player, new TremorHollowDarkPayload(0));
            if (player.isAlive() && player.level() == event.level()) {
                home(event, player);
            }
        }
        Tremor.LOGGER.info("Hollow: {}", event.describe(event.level().getGameTime()));
        for (Consumer<HollowEvent> listener : ENDED) {
            listener.accept(event);
        }
    }

    /** Puts the player back where the hollow took them from, or at the world's spawn when that level is gone. */
    private static void home(HollowEvent event, ServerPlayer player) {
        ServerLevel to = player.server.getLevel(event.fromDimension());
        Vec3 at = event.fromPos();
        if (to == null) {
            to = player.server.overworld();
            at = Vec3.atBottomCenterOf(to.getSharedSpawnPos());
        }
        moving = true;
        try {
            player.teleportTo(to, at.x, at.y, at.z, event.fromYaw(), event.fromPitch());
        } finally {
            moving = false;
        }
    }

    /** The player arrives at the start of the drawn level, and its clock starts. */
    private static void arrive(HollowEvent event, ServerPlayer player) {
        BlockPos start = HollowLevels.start(event);
        long now = event.level().getGameTime();
        // The walk to every heart and back, and the events' own seconds, scaled by the rung and
        // shortened by the marks.
        event.baseSeconds = Math.max(LEAST_SECONDS,
                Difficulty.current().hollowSeconds(HollowLevels.seconds(event)) / Marks.closeFactor(event.marks()));
        event.arrived = now;
        event.phase = HollowEvent.Phase.RUNNING;
        moving = true;
        try {
            player.teleportTo(event.level(), start.getX() + 0.5, start.getY(), start.getZ() + 0.5,
                    player.getYRot(), 0);
        } finally {
            moving = false;
        }
        PacketDistributor.sendToPlayer(player, TremorHollowDrawnPayload.INSTANCE);
        send(event, player);
        Tremor.LOGGER.info("Hollow: {} arrives, {} s to break {} hearts", event.name(),
                Math.round(event.baseSeconds), event.hearts().size());
    }

    private static void send(HollowEvent event, ServerPlayer player) {
        BlockPos c = event.center();
        PacketDistributor.sendToPlayer(player, new TremorHollowStatePayload(event.id(), event.hearts(),
                beat(event, event.level().getGameTime()), event.radius(),
                new tremor.core.math.Vec3(c.getX() + 0.5, c.getY(), c.getZ() + 0.5), event.sink));
    }

    /** The heartbeat's period: slow with all the time left, quickening as it runs out. */
    static int beat(HollowEvent event, long now) {
        return (int) Math.round(BEAT_FAST + (BEAT_SLOW - BEAT_FAST) * Math.min(1, event.breath(now)));
    }

    /** Draws the levels being drawn, and runs every hollow with its player in it. */
    public static void onServerTick(ServerTickEvent.Post tick) {
        MinecraftServer server = tick.getServer();
        BUDGET.start(DRAW_NANOS);
        for (HollowEvent event : List.copyOf(RUNNING.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(event.player());
            if (player == null) {
                continue;
            }
            if (event.phase == HollowEvent.Phase.DRAWING) {
                if (BUDGET.hasTime() && HollowLevels.draw(event, BUDGET)) {
                    arrive(event, player);
                }
                continue;
            }
            run(event, player);
        }
    }

    private static void run(HollowEvent event, ServerPlayer player) {
        ServerLevel level = event.level();
        long now = level.getGameTime();
        if (player.isDeadOrDying()) {
            end(event, HollowEvent.Outcome.DEFEAT, "died in it");
            return;
        }
        if (player.level() != level) {
            end(event, HollowEvent.Outcome.LEFT, "taken out of the hollow level");
            return;
        }
        event.clock.tick();
        HollowLevels.tick(event, player, now);
        boolean changed = false;
        for (BlockPos heart : event.hearts()) {
            if (!level.getBlockState(heart).is(TremorBlocks.HEART_NODE.get())) {
                heartBroken(event, heart, now);
                changed = true;
            }
        }
        if (event.outcome() != null) {
            return;
        }
        if (event.hearts().isEmpty()) {
            end(event, HollowEvent.Outcome.VICTORY, "every heart broken");
            return;
        }
        if (event.across(player.position()) >= event.radius() - EDGE) {
            end(event, HollowEvent.Outcome.EDGE, "out over the edge");
            return;
        }
        // Once the time is out the floor takes the player; a heart broken in time gives it back.
        double sink = event.breath(now) <= 0 ? Math.min(1, event.sink + 1.0 / SINK_TICKS)
                : Math.max(0, event.sink - 1.0 / SINK_TICKS);
        changed |= sink != event.sink;
        event.sink = sink;
        if (sink >= 1) {
            end(event, HollowEvent.Outcome.DEFEAT, "the time ran out");
            return;
        }
        if (changed || (now - event.arrived) % STATE_TICKS == 0) {
            send(event, player);
        }
    }

    /** A heart no longer stands: it stops beating, and unless an event holds it, grants its time. */
    private static void heartBroken(HollowEvent event, BlockPos heart, long now) {
        if (!event.removeHeart(heart)) {
            return;
        }
        event.broken++;
        boolean held = HollowLevels.heartBroken(event, heart, now);
        if (!held) {
            event.clock.grant(HEART_SECONDS);
        }
        Tremor.LOGGER.info("Hollow: {} broke the heart at {}, {} left{}", event.name(), heart.toShortString(),
                event.hearts().size(), held ? " (held by its event)" : ", " + HEART_SECONDS + " s more");
    }

    /** What the player's hollow is doing, for the status command. */
    public static String describe(HollowEvent event) {
        return event.describe(event.level().getGameTime());
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
        HollowEvent event = RUNNING.get(logout.getEntity().getUUID());
        if (event != null) {
            end(event, HollowEvent.Outcome.LEFT, "logged out");
        }
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        // The levels are gone with the server; nothing is put back and no listener is told.
        RUNNING.clear();
        next = 1;
    }
}
