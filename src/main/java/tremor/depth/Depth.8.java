package tremor.depth;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.core.depth.DepthLook;
import tremor.item.TremorItems;
import tremor.lair.WorldLairs;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorOilPayload;

public final class Depth {

    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("tremor", "depth"));

    enum Phase {
        ENTERING,
        INSIDE,
        ENDING
    }

    /**
     * Keyed by run id. Insertion order is kept for iteration.
     */
    private static final Map<Integer, Event> events = new LinkedHashMap<>();
    /** Set only while moving a player ourselves, so the change event stays quiet. */
    private static boolean moving;

    private static int visibility = 48;

    private static boolean nextPlay = true;
    /** If set, the next scene uses this seed. */
    private static Long nextSeed;
    private static boolean pilot;
    private static boolean slowPilot;
    private static boolean nextDirect;

    private static int lookFlags;

    /**
     * Tickets expire after 36 000 ticks, which is 30 minutes at 20 ticks a second.
     */
    private static final TicketType<ChunkPos> ROUTE_TICKET =
            TicketType.create("tremor_depth_route", Comparator.comparingLong(ChunkPos::toLong), 36_000);

    /**
     * right is a unit step along the wall. set holds the blocks already scheduled or veined.
     */
    private record Wall(BlockPos left, int[] right, int width, int height, long start, Set<BlockPos> set) {}


    /** Test command: builds a stone wall in front of the player, backed by lights or,
     *  with {@code lantern}, by water, and sets the oil moving across it. */
    private static int wallCommand(CommandContext<CommandSourceStack> ctx,
                                   boolean lantern) throws CommandSyntaxException {
        var player = ctx.getSource().getPlayerOrException();
        var e = of(player.getUUID());
        if (e == null || e.phase != Phase.INSIDE) {
            ctx.getSource().sendFailure(Component.literal("Not in the Depth's scene"));
            return 0;
        }
        var level = player.serverLevel();
        var look = player.getLookAngle();
        // Take the dominant horizontal axis of the look; a tie picks z. right is toward turned a
        // quarter turn, so looking +x gives right = +z.
        int[] toward = Math.abs(look.x) > Math.abs(look.z)
                ? new int[]{look.x > 0 ? 1 : -1, 0} : new int[]{0, look.z > 0 ? 1 : -1};
        int[] right = {-toward[1], toward[0]};
        var eye = BlockPos.containing(player.getEyePosition());
        var front = eye.offset(7 * toward[0], 0, 7 * toward[1]);
        // The wall is 13 columns by 9 rows centred on a point 7 blocks ahead at eye height:
        // columns −6..6 to the side and rows −4..4 vertically.
        var left = front.offset(-6 * right[0], -4, -6 * right[1]);
        var light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 15).setValue(LightBlock.WATERLOGGED, true);
        for (int c = 0; c < 13; c++) {
            for (int r = 0; r < 9; r++) {
                var at = left.offset(c * right[0], r, c * right[1]);
                // Two blocks of stone deep.
                for (int deep = 0; deep < 2; deep++) {
                    var stone = at.offset(toward[0] * deep, 0, toward[1] * deep);
                    place(level, stone, Blocks.STONE.defaultBlockState());
                    e.built.add(stone);
                }
                // The light or water sits one block on the player's side of the stone. Only lights
                // go into keep.
                var b = at.offset(-toward[0], 0, -toward[1]);
                place(level, b, lantern ? Blocks.WATER.defaultBlockState() : light);
                e.built.add(b);
                if (!lantern) e.keep.add(b);
            }
        }
        // Stains scheduled before the wall no longer apply.
        e.stainDue.clear();
        e.trails.clear();
        // The oil starts moving 20 ticks after the wall is built.
        e.wall = new Wall(left, right, 13, 9,
                level.getGameTime() + Math.round(20.0), new HashSet<>());
        ctx.getSource().sendSuccess(() -> Component.literal(
                "The Depth: a wall, the oil coming over it"
                        + (lantern ? " under the lantern alone" : "")), false);
        return 1;
    }

    /**
     * Moves the oil front across the wall column by column, scheduling stains on
     * the columns it has reached and veins ahead of it.
     */
    private static void wall(Event e, ServerPlayer player, ServerLevel level) {
        var w = e.wall;
        long now = level.getGameTime();
        // Front is the number of columns reached. For example, 40 ticks after start gives 2 s ×
        // 2.8 = 5.6 columns. Before start it is negative and the loop does not run.
        double front = (now - w.start()) / 20.0 * 2.8; // 2.8 columns a second

        for (int c = 0; c < w.width() && front >= 0; c++) {
            for (int r = 0; r < w.height(); r++) {
                var b = w.left().offset(w.right()[0] * c, r, w.right()[1] * c);
                // Each block is handled once. A block goes into set after it is scheduled, even if
                // schedule turned it down, so it is not tried again.
                if (w.set().contains(b)) continue;

                double ahead = c - front;
                if (ahead <= 0) {
                    // Reached: stain after a short delay.
                    schedule(e, level, b, now + Math.round(20 * (0.4 + DepthLook.stainDelay(b.getX(), b.getY(), b.getZ(), e.seed))));
                    w.set().add(b);
                } else if (DepthLook.vein(b.getX(), b.getY(), b.getZ(), e.seed)
                        && ahead <= DepthLook.veinLead(b.getX(), b.getY(), b.getZ(), e.seed)
                        && vein(e, level, b, now + Math.round(20 * (0.4 + 0.6 * ahead / 5.0)))) {
                    // A vein running ahead of the front.
                    w.set().add(b);
                }
            }
        }
        stainDue(e, level);

        // The oil is shown as coming from two blocks beyond the wall's left edge.
        var from = w.left().offset(-w.right()[0] * 2, w.height() / 2, -w.right()[1] * 2);
        PacketDistributor.sendToPlayer(player, new TremorOilPayload(false,
                from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5,
                false, e.m.uv, false, (float) e.m.charge, -1L, new long[0],
                pilot, stainPairs(e, player.blockPosition(), 24.0),
                false, Long.MIN_VALUE, 0f, false));
        // Clearing this makes the next sendOil compare unequal, so the next update carries the
        // whole body again.
        e.sentBody = null;
    }

    private static void schedule(Event e, ServerLevel level, BlockPos pos, long at) {
        var here = level.getBlockState(pos);
        // Only dry solid blocks take a stain; lights, oil and barrels never do.
        if (here.isAir() || !here.getFluidState().isEmpty() || here.is(Blocks.LIGHT)
                || here.is(TremorBlocks.OIL_MASS.get()) || !here.isSolid()
                || here.is(Blocks.BARREL)) return;
        // If a block is scheduled twice, the earlier due time wins. The key is made immutable
        // because a mutable BlockPos key could change inside the map.
        e.stainDue.merge(pos.immutable(), at, Math::min);
    }

    // --- oil, lights and the wall -------------------------------------------------

    /** Starts veins in open vein blocks within reach of the oil's head, unless it is in rock. */
    private static void veins(Event e, ServerLevel level) {
        if (e.oil.inRock()) return;
        var head = e.world(e.oil.headPosition());
        var centre = BlockPos.containing(head);
        long now = level.getGameTime();
        // This scans an 11×11×11 cube around the head, but only blocks within the block's own vein
        // lead are used.
        for (int dx = -5; dx <= 5; dx++)
        for (int dy = -5; dy <= 5; dy++)
        for (int dz = -5; dz <= 5; dz++) {
            var b = centre.offset(dx, dy, dz);
            if (e.stainDue.containsKey(b) || e.trails.containsKey(b)
                    || !DepthLook.vein(b.getX(), b.getY(), b.getZ(), e.seed)) continue;
            double d = Math.sqrt(head.distanceToSqr(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5));
            if (d > DepthLook.veinLead(b.getX(), b.getY(), b.getZ(), e.seed)) continue;
            boolean open = false;
            // A vein block counts as open if any of its six neighbours is air or holds fluid.
            for (var dir : Direction.values()) {
                var n = level.getBlockState(b.relative(dir));
                open |= !n.getFluidState().isEmpty() || n.isAir();
            }
            if (open) vein(e, level, b, now + Math.round(20 * (0.4 + 0.6 * d / 5.0)));
        }
    }

    /** Turns a dry solid block into an oil mass block. */
    private static void stain(Event e, ServerLevel level, BlockPos pos) {
        // The block is checked again when the stain falls due, because it may have changed since
        // it was scheduled.
        var here = level.getBlockState(pos);
        if (here.isAir() || !here.getFluidState().isEmpty() || here.is(Blocks.LIGHT)
                || here.is(TremorBlocks.OIL_MASS.get()) || !here.isSolid()) return;
        place(level, pos, TremorBlocks.OIL_MASS.get().defaultBlockState());
        // Staining adds the block to built, so unbuild turns it back into water.
        e.built.add(pos);
        e.trails.remove(pos);
    }

    private static void sendOil(Event e, ServerPlayer player) {
        long[] body = bodyCells(e).stream().mapToLong(c -> e.cell(c).asLong()).toArray();
        long[] stains = stainPairs(e, player.blockPosition(), 24.0);
        // Unchanged state is not resent, except every 20 ticks.
        boolean same = e.ticks % 20 != 0
                && Arrays.equals(body, e.sentBody)
                && Arrays.equals(stains, e.sentStains);
        e.oilWord[0] += (long) body.length + stains.length;
        if (!same) {
            e.sentBody = body;
            e.sentStains = stains;
            e.oilWord[1] += (long) body.length + stains.length;
        }
        // When nothing changed, empty arrays go out with the same flag set, and sentBody and
        // sentStains keep the last arrays actually sent.
        long[] told = same ? NOTHING : body;
        long[] toldStains = same ? NOTHING : stains;
        // Without an oil there is no head position to send.
        if (e.oil == null) {
            PacketDistributor.sendToPlayer(player, new TremorOilPayload(false,
                    0, 0, 0, false, e.m.uv, false, (float) e.m.charge, e.collapse,
                    told, pilot, toldStains, slowPilot, e.searAt, (float) e.falter, same));
            return;
        }
        var head = e.world(e.oil.headPosition());
        PacketDistributor.sendToPlayer(player, new TremorOilPayload(true,
                head.x, head.y, head.z, e.oil.inRock(), e.m.uv, e.m.held,
                (float) e.m.charge, e.collapse, told, pilot, toldStains, slowPilot,
                e.searAt, (float) e.falter, same));
    }

    private static final long[] NOTHING = new long[0];

    public static final int LAMP_SLOT = 13;

    /** Queues everything built for this event to be turned back into water and the saved ground restored. */
    private static void unbuild(Event e, ServerLevel level) {
        keepThings(e, level);
        if (e.out >= 0) Slides.drop(level, pos -> e.inCave(pos));
        // These are copies, because the event's own collections are cleared below while the
        // put-away is still running.
        List<BlockPos> water = new ArrayList<>(e.built);
        // After a collapse the tunnels are put back too.
        if (e.collapse >= 0) {
            for (long c : e.tunnels().cells().keySet()) water.add(e.cell(c));
        }
        // A put-away is queued only when there is something to undo.
        if (!water.isEmpty() || !e.ground.isEmpty() || !e.routeChunks.isEmpty())
            putting.add(new PutAway(e.run, level, water, new HashMap<>(e.ground), new HashSet<>(e.routeChunks)));
        e.ground.clear();
        e.built.clear();
        e.keep.clear();
        e.routeChunks.clear();
    }

    private static final class PutAway {
        final TrialRuns.Run run;
        final ServerLevel level;
        final List<BlockPos> water;
        final Map<BlockPos, BlockState> ground;
        final Set<Long> chunks;
        int next;
        int ticks;
        long worst;

        PutAway(TrialRuns.Run run, ServerLevel level, List<BlockPos> water,
                Map<BlockPos, BlockState> ground, Set<Long> chunks) {
            this.run = run;
            this.level = level;
            this.water = water;
            this.ground = ground;
            this.chunks = chunks;
        }
    }

    private static final ArrayDeque<PutAway> putting = new ArrayDeque<>();

    /**
     * Works through the queued put-aways for up to {@code nanos}: built blocks go
     * back to water, the saved ground is restored and the route tickets released.
     */
    private static void putAway(long nanos) {
        // The budget covers every queued put-away together, measured from this one start time.
        // With Long.MAX_VALUE the check never fires and the whole queue finishes in this call.
        long t0 = System.nanoTime();
        while (!putting.isEmpty()) {
            PutAway p = putting.peek();
            long began = System.nanoTime();
            p.ticks++;
            while (p.next < p.water.size()) {
                BlockPos pos = p.water.get(p.next++);
                // Contents are emptied before the block is replaced, so the container has nothing
                // left to spill.
                if (p.level.getBlockEntity(pos) instanceof Container box)
                    box.clearContent();
                if (!p.level.getBlockState(pos).is(Blocks.WATER))
                    p.level.setBlock(pos, Blocks.WATER.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // The clock is read every 128 blocks.
                if ((p.next & 127) == 0 && System.nanoTime() - t0 >= nanos) {
                    p.worst = Math.max(p.worst, System.nanoTime() - began);
                    return;
                }
            }
            // Saved ground is restored only after every block has gone back to water, all in one
            // call without checking the clock.
            for (var g : p.ground.entrySet())
                p.level.setBlock(g.getKey(), g.getValue(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            for (long chunk : p.chunks) {
                var at = new ChunkPos(chunk);
                // Removing a ticket needs the same type, radius and position it was added with, or
                // the chunk stays loaded.
                p.level.getChunkSource().removeRegionTicket(ROUTE_TICKET, at, 0, at);
            }
            p.worst = Math.max(p.worst, System.nanoTime() - began);
            Tremor.LOGGER.info("depth: {} put away in {} ticks, the slowest {} ms, {} blocks",
                    p.run, p.ticks,
                    String.format(Locale.ROOT, "%.1f", p.worst / 1e6),
                    p.water.size());
            putting.poll();
        }
    }

    /**
     * A waterlogged light counts as one this class placed.
     */
    private static boolean ownLight(BlockState state) {
        return state.is(Blocks.LIGHT) && state.getValue(LightBlock.WATERLOGGED);
    }

    /**
     * Removes the beam: discards its floating entities and puts back every light
     * it placed.
     */
    private static void clearBeam(Event e, ServerLevel level) {
        e.m.floating.forEach(f -> f.discard());
        e.m.floating.clear();
        for (var pos : e.m.lights.keySet()) unlight(e, level, pos);
        e.m.lights.clear();
    }

    /** A waterlogged light goes back to water; a light placed in air goes back to air. */
    private static void unlight(Event e, ServerLevel level, BlockPos pos) {
        var here = level.getBlockState(pos);
        // Only a light that is still in place is put back. A block replaced in the meantime is
        // left alone.
        if (ownLight(here)) level.setBlock(pos,
                Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        else if (e.m.airLights.remove(pos) && here.is(Blocks.LIGHT))
            level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    // --- small things -------------------------------------------------------------

    private static void send(Event e, ServerPlayer player) {
        // The next oil update carries the whole body again.
        e.sentBody = null;
        PacketDistributor.sendToPlayer(player, new TremorDepthPayload(
                e.phase == Phase.INSIDE ? e.start : Long.MIN_VALUE, visibility,
                lookFlags, e.arriveX, 110.0, e.arriveZ, e.play, e.seed,
                e.chase, e.inTunnels));
    }

    private static void bringBack(ServerPlayer player) {
        // The event is removed first, and INACTIVE is sent even when the player had no event.
        var e = remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        if (e == null) return;
        var level = player.server.getLevel(KEY);
        if (level != null) { clearBeam(e, level); unbuild(e, level); }
        var back = player.server.getLevel(e.m.fromLevel);
        // Fall back to the overworld when the level the player came from no longer exists.
        if (back == null) back = player.server.overworld();
        var to = WorldLairs.home(player, back, e.m.fromPos);
        // The flag keeps onChangedDimension from treating this teleport as the player leaving.
        // finally resets it even if the teleport throws.
        moving = true;
        try {
            player.teleportTo(back, to.x, to.y, to.z, Set.of(),
                    player.getYRot(), player.getXRot());
        } finally {
            moving = false;
        }
        player.removeEffect(MobEffects.WATER_BREATHING);
        dropLamp(player);
        player.setDeltaMovement(Vec3.ZERO);
        // Marking the player as hurt makes the server send the zeroed motion to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        player.setAirSupply(player.getMaxAirSupply());
    }

    /**
     * Unlike bringBack, this does not move the player. It only tears the scene down where they
     * are.
     */
    private static void drop(ServerPlayer player) {
        var e = remove(player.getUUID());
        var level = player.server.getLevel(KEY);
        if (e != null && level != null) { clearBeam(e, level); unbuild(e, level); }
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        blackout(player, false, 0);
        dropLamp(player);
    }

    /** Removes both kinds of lamp from the player's inventory. */
    private static void dropLamp(ServerPlayer player) {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(TremorItems.UV_LAMP.get())
                    || inv.getItem(i).is(TremorItems.LAMP.get()))
                inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /** A player who logs out mid-scene is brought back to where they came from. */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
        if (of(logout.getEntity().getUUID()) != null && logout.getEntity() instanceof ServerPlayer player)
            bringBack(player);
    }

    /** A player dying in the scene is reported and dropped from it. */
    public static void onLivingDeath(LivingDeathEvent death) {
        var e = of(death.getEntity().getUUID());
        if (e == null || !(death.getEntity() instanceof ServerPlayer player)) return;
        if (e.playing) {
            report(e, player.level().getGameTime(),
                    "died (" + death.getSource().getMsgId() + ")" + passed(e));
        }
        drop(player);
    }

    /** Marks the player's scene as saved; false if the player is not in one. */
    static boolean saved(ServerPlayer player) {
        var e = of(player.getUUID());
        if (e == null) return false;
        e.m.saved = true;
        return true;
    }

    /**
     * After a totem saved the player: clears the scene and starts it again with
     * the same seed, straight into the tunnels if they had been reached.
     */
    private static void again(Event e, ServerPlayer player, ServerLevel level) {
        Tremor.LOGGER.info("depth: a totem saved the player: the {} again",
                e.inTunnels < 0 && !e.direct ? "first act" : "tunnels");
        clearBeam(e, level);
        unbuild(e, level);
        dropLamp(player);
        PacketDistributor.sendToPlayer(player, TremorDepthPayload.INACTIVE);
        // These are set before the replacement Event is built. The put reuses the run id, so it
        // replaces the old event.
        nextSeed = e.seed;
        nextDirect = e.inTunnels >= 0 || e.direct;
        nextPlay = true;
        if (!e.laying.isEmpty()) TrialRuns.built(e.run);
        events.put(e.run.id, new Event(player, e.run));
        blackout(player, true, 20);
    }

    /** Ends the scene in place of a killing blow; false if the player is not in one. */
    static boolean taken(ServerPlayer player, String how) {
        var e = of(player.getUUID());
        if (e == null) return false;
        var level = player.server.getLevel(KEY);
        // Already ending: nothing more to do.
        if (e.phase == Phase.ENDING || level == null) return true;
        Tremor.LOGGER.info("depth: taken at a blow that would have killed ({})", how);
        if (e.playing) {
            report(e, level.getGameTime(), "died (" + how + ")" + passed(e));
        }
        finish(e, player, level,
                e.inTunnels >= 0 ? "The oil took you" : "The Depth swallowed you", "CAUGHT");
        return true;
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent change) {
        if (moving || of(change.getEntity().getUUID()) == null) return;
        // This only drops the player when they leave the Depth by some means other than this
        // class's own teleport.
        if (change.getFrom() != KEY || !(change.getEntity() instanceof ServerPlayer player)) return;
        drop(player);
    }

    /** On shutdown every player is brought back and everything built is put away at once. */
    public static void onServerStopping(ServerStoppingEvent stopping) {
        // Iterate over a copy because bringBack removes events from the map. The second loop picks
        // up events whose players are offline.
        for (var e : List.copyOf(events.values())) {
            var player = stopping.getServer().getPlayerList().getPlayer(e.m.player);
            if (player != null) bringBack(player);
        }
        var level = stopping.getServer().getLevel(KEY);
        for (var e : events.values()) {
            if (level != null) { clearBeam(e, level); unbuild(e, level); }
        }
        events.clear();
        // The unlimited budget finishes all queued put-aways before the server stops.
        putAway(Long.MAX_VALUE);
    }

    private static void blackout(ServerPlayer player, boolean dark, int fadeTicks) {
        PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(dark, fadeTicks));
    }
}
