/*
 * Holds the events laid in one hollow level and drives them. lay draws kinds from the pool, or
 * takes the forced list, and places each kind on a way. tick runs every placed event and times it,
 * while noise, holds, heartBroken and end pass each call on to all placed events. A debug command
 * works on the same state: it finds the player's events through HollowManager and HollowLevels,
 * aims at named points of a placed event, and teleports the player or queues a glide. Glides sit
 * in a static map keyed by player UUID and move only when tick runs for that player; forced kinds
 * and forced boils are static too, so they last across levels until drawn again.
 */
package tremor.hollow.events;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.config.TremorConfig;
import tremor.hollow.HollowDimension;
import tremor.hollow.HollowEvent;
import tremor.hollow.HollowManager;
import tremor.hollow.level.HollowLevels;

/// The events laid in a hollow level, kept in one place for the
/// laying, the ticking, the noise, the held blocks and the end.
/// What each event does is its own class, with an [EventKind] per
/// kind used here.
public final class HollowEvents {
    /// The kinds the next hollows lay, set by the command for testing.
    /// Null draws them as usual.
    private static List<EventKind> forced;

    /**
     * The events in the order they were laid. The debug commands number them from 1 in this order,
     * and lay uses the count to rotate the way it tries first.
     */
    private final List<Placed> placed = new ArrayList<>();
    /**
     * The summary line of the last lay, shown by describe; it reads "none" until lay has run.
     */
    private String drawn = "none";

    /// The ways as block positions and each way's heart, for the
    /// walkthrough command.
    private List<List<BlockPos>> ways = List.of();
    /**
     * Kept alongside ways by index, so walkthrough can hand over way w and heart w together.
     */
    private List<BlockPos> hearts = List.of();

    /**
     * Running totals for describe: nanoseconds summed over all ticks, the longest single tick of
     * all events together, and the tick count that the sum is averaged over.
     */
    private long tickNanos;
    private long worstNanos;
    private long ticks;

    /// An event whose tick takes longer than this is logged by name.
    private static final long SLOW_NANOS = 5_000_000;

    /// The debug command: forcing the next events and boils, and
    /// pointing at, gliding to and walking through the laid events.
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // A greedy string, so several kind names separated by spaces or commas fit in one
        // argument.
        var force = Commands.argument("kinds", StringArgumentType.greedyString())
            .executes(c -> {
                // The word draw clears any forcing instead of naming kinds.
                var asked = StringArgumentType.getString(c, "kinds").trim();
                if (asked.equals("draw")) {
                    force(null);
                    return say(c, "The events are drawn again");
                }
                var kinds = new ArrayList<EventKind>();
                // Splits on runs of spaces and commas, so "seam, knot" gives seam and knot; order
                // and duplicates are kept as typed.
                for (var name : asked.split("[ ,]+")) {
                    try {
                        // Names are upper-cased to match the enum constants. The first unknown
                        // name ends the command with the list of valid ids, and nothing is forced.
                        kinds.add(EventKind.valueOf(name.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        return say(c, "No event " + name + " ("
                                      + Arrays.stream(EventKind.values()).map(EventKind::id).toList() + ")");
                    }
                }
                force(kinds);
                return say(c, "The next hollows lay " + kinds.stream().map(EventKind::id).toList());
            });
        // Argument types shared by several subcommands: an event number from 1 to 20 and a
        // one-word point name.
        var n = IntegerArgumentType.integer(1, 20);
        var name = StringArgumentType.word();
        // Without a back count, go stands 3 steps short of the point; a negative back stands past
        // it.
        var go = Commands.literal("go")
            .then(Commands.argument("n", n).then(Commands
                .argument("point", name)
                .executes(c -> say(c, go(c, 3)))
                .then(Commands.argument("back", IntegerArgumentType.integer(-20, 40))
                    .executes(c -> say(c, go(c, IntegerArgumentType.getInteger(c, "back")))))));
        // Without a limit, face turns up to 180 degrees, which always reaches the target in one
        // call.
        var face = Commands.literal("face")
            .then(Commands.argument("n", n).then(Commands
                .argument("point", name)
                .executes(c -> say(c, turn(c, 180)))
                .then(Commands.argument("most", IntegerArgumentType.integer(1, 180))
                    .executes(c -> say(c, turn(c, IntegerArgumentType.getInteger(c, "most")))))));
        // The bare command prints describe for the player's level.
        return Commands.literal("events")
            .executes(c -> {
                var events = of(c.getSource().getPlayerOrException());
                return say(c, events == null ? "No level here" : events.describe());
            })
            .then(Commands.literal("force").then(force))
            .then(go)
            .then(face)
            .then(Commands.literal("boils")
                .then(Commands.argument("count", IntegerArgumentType.integer(2, 4))
                    .executes(c -> {
                        // Static, so it applies to every later plug until boils draw resets it to
                        // null.
                        Overgrown.forcedBoils = IntegerArgumentType.getInteger(c, "count");
                        return say(c, "The next plugs are held by " + Overgrown.forcedBoils + " boils");
                    }))
                .then(Commands.literal("draw").executes(c -> {
                    Overgrown.forcedBoils = null;
                    return say(c, "The boils are drawn again");
                })))
            .then(Commands.literal("walkthrough")
                .then(Commands.argument("way", IntegerArgumentType.integer(1, 8))
                    .executes(c -> {
                        var player = c.getSource().getPlayerOrException();
                        var events = of(player);
                        // The way is typed 1-based and used 0-based; the argument minimum of 1
                        // keeps w at 0 or above, so only the upper bound needs checking.
                        var w = IntegerArgumentType.getInteger(c, "way") - 1;
                        // Passes the way's path and the heart at the same index; the number shown
                        // to the player is 1-based again.
                        return say(c, events != null && w < events.ways.size()
                                          ? Walkthrough.start(
                            player, events, w + 1, events.ways.get(w), events.hearts.get(w))
                                          : "No way " + (w + 1));
                    })))
            .then(Commands.literal("walkway")
                .then(Commands.argument("n", n)
                    .executes(c -> say(c, walkWay(c)))))
            .then(Commands.literal("glideto")
                .then(Commands.argument("n", n)
                    .then(Commands.argument("point", name)
                        .then(Commands.argument("back", IntegerArgumentType.integer(-20, 20))
                            .executes(c -> say(c, glideTo(c)))))))
            .then(Commands.literal("glide")
                .then(Commands.argument("n", n)
                    .then(Commands.argument("from", IntegerArgumentType.integer(-40, 40))
                        .then(Commands.argument("to", IntegerArgumentType.integer(-40, 40))
                            .executes(c -> say(c, glide(c)))))));
    }

    /**
     * Sends the text to the command's source only, without broadcasting it to operators, and
     * reports success even when the text is an error.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Null when HollowManager has no event for the player; otherwise whatever HollowLevels keeps
     * for that event.
     */
    private static HollowEvents of(ServerPlayer player) {
        var event = HollowManager.event(player);
        return event == null ? null : HollowLevels.events(event);
    }

    /// The asked event, its aimed point and the asked point name, or
    /// just the error text when there is nothing to aim at, so the
    /// pointing commands share one look-up and its errors.
    private static Object[] aim(CommandContext<CommandSourceStack> c)
        throws CommandSyntaxException {
        // n is at least 1 by its argument type, so only the count of laid events bounds it.
        var events = of(c.getSource().getPlayerOrException());
        var n = IntegerArgumentType.getInteger(c, "n");
        var name = StringArgumentType.getString(c, "point");
        if (events == null || n > events.placed.size()) {
            return new Object[]{"No event " + n + (events == null
                ? " (no level here)" : " (" + events.placed.size() + " laid)")};
        }
        var event = events.placed.get(n - 1);
        // A null point means the name is unknown; the message then lists sense, answer and the
        // event's own point names.
        var at = event.point(name);
        if (at == null) {
            return new Object[]{"Event " + n + " (" + event.kind.id() + ") has no point " + name
                                + " (sense, answer, " + event.points.keySet() + ")"};
        }
        // Callers tell the two outcomes apart by length: 1 for an error text, 3 for event, point
        // and name.
        return new Object[]{event, at, name};
    }

    /// Teleports the player onto the way an event lies along, the
    /// given number of steps short of the point, facing it.
    private static String go(CommandContext<CommandSourceStack> c, int back)
        throws CommandSyntaxException {
        var aim = aim(c);
        if (aim.length == 1) {
            return (String) aim[0];
        }
        var player = c.getSource().getPlayerOrException();
        var event = (Placed) aim[0];
        var at = (Vec3) aim[1];
        // The standing step is the point's step minus back, clamped to the path. With stepOf 10
        // and back 3 it is step 7; with back 15 it is -5, which clamps to step 0.
        var step = Math.max(0, Math.min(event.path.size() - 1, event.stepOf((String) aim[2]) - back));
        var standpoint = event.path.get(step);
        // Centres the player on the block in x and z, with the feet on the block's bottom.
        var x = standpoint.getX() + 0.5;
        var y = (double) standpoint.getY();
        var z = standpoint.getZ() + 0.5;
        var dx = at.x - x;
        // Height is measured from the eyes, so the pitch aims the eyes at the point.
        var dy = at.y - y - player.getEyeHeight();
        var dz = at.z - z;
        // Yaw 0 faces +z, so atan2(-dx, dz) gives the game's yaw: a target due +x (dx 1, dz 0)
        // gives -90 degrees. Pitch is negated so a higher target looks up.
        player.teleportTo(player.serverLevel(), x, y, z,
            (float) Math.toDegrees(Math.atan2(-dx, dz)),
            (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
        // The distance is measured from the eye position after the teleport.
        return String.format(Locale.ROOT, "At %s, %.1f blocks from the %s of %s",
            Placed.text(standpoint),
            Math.sqrt(at.distanceToSqr(x, y + player.getEyeHeight(), z)), aim[2], event.kind.id());
    }

    /// Turns the player toward an event's aimed point, by at most the
    /// given number of degrees on each axis, so a run of turns gets
    /// there in steps.
    private static String turn(CommandContext<CommandSourceStack> c, int most)
        throws CommandSyntaxException {
        var aim = aim(c);
        if (aim.length == 1) {
            return (String) aim[0];
        }
        var player = c.getSource().getPlayerOrException();
        var at = (Vec3) aim[1];
        var eye = player.getEyePosition();
        var dx = at.x - eye.x;
        var dy = at.y - eye.y;
        var dz = at.z - eye.z;
        // Wrapped to -180..180 so the turn takes the short way: from -170 toward 170 it turns -20,
        // not 340.
        var yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - player.getYRot());
        // Pitch is not wrapped; both pitches lie within -90..90, so their difference cannot go
        // past a half turn.
        var pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))) - player.getXRot();
        // Each axis is clamped to plus or minus most. A yaw 50 degrees off with most 20 needs
        // three calls: 20, 20, then 10.
        player.teleportTo(player.serverLevel(),
            player.getX(), player.getY(), player.getZ(),
            player.getYRot() + Math.max(-most, Math.min(most, yaw)),
            player.getXRot() + Math.max(-most, Math.min(most, pitch)));
        return "Facing the " + aim[2] + " of " + ((Placed) aim[0]).kind.id();
    }

    /// Glides the player along an event's way, between the given steps
    /// counted from the step where the event senses.
    private static String glide(CommandContext<CommandSourceStack> c)
        throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var events = of(player);
        var n = IntegerArgumentType.getInteger(c, "n");
        if (events == null || n > events.placed.size()) {
            return "No event " + n;
        }
        var event = events.placed.get(n - 1);
        // Both ends count from the sense step: with senseStep 30, from -5 and to 5 cover steps 25
        // to 35.
        var from = IntegerArgumentType.getInteger(c, "from") + event.senseStep;
        var to = IntegerArgumentType.getInteger(c, "to") + event.senseStep;
        var points = new ArrayList<Vec3>();
        // Walks up or down so a glide can run backward when from is past to; steps outside the
        // path are skipped.
        for (var i = from; (from <= to ? i <= to : i >= to); i += from <= to ? 1 : -1) {
            if (i >= 0 && i < event.path.size()) {
                points.add(Vec3.atBottomCenterOf(event.path.get(i)));
            }
        }
        // A glide needs at least one segment, so fewer than two points start nothing.
        if (points.size() < 2) {
            return "No way to glide along";
        }
        // Replaces any glide the player already has. done is a one-slot array so the tick can
        // advance the record in place.
        GLIDES.put(player.getUUID(), new Glide(points, new double[]{0.0}));
        return "Gliding " + (points.size() - 1) + " steps along event " + n;
    }

    /// Glides the player from the nearest step of an event's way to the
    /// given number of steps short of an aimed point.
    private static String glideTo(CommandContext<CommandSourceStack> c)
        throws CommandSyntaxException {
        var aim = aim(c);
        if (aim.length == 1) {
            return (String) aim[0];
        }
        var player = c.getSource().getPlayerOrException();
        var event = (Placed) aim[0];
        // Finds the path step nearest the player by squared distance to block centres; on a tie
        // the earlier step is kept.
        var from = 0;
        for (var i = 0; i < event.path.size(); i++) {
            if (event.path.get(i).distToCenterSqr(player.position())
                < event.path.get(from).distToCenterSqr(player.position())) {
                from = i;
            }
        }
        // The end is the aimed point's step minus back, clamped to the path as in go.
        var to = Math.max(0, Math.min(event.path.size() - 1,
            event.stepOf((String) aim[2]) - IntegerArgumentType.getInteger(c, "back")));
        var points = new ArrayList<Vec3>();
        // Starting from the player's own position avoids a jump onto the first step.
        points.add(player.position());
        for (var i = from; (from <= to ? i <= to : i >= to); i += from <= to ? 1 : -1) {
            points.add(Vec3.atBottomCenterOf(event.path.get(i)));
        }
        GLIDES.put(player.getUUID(), new Glide(points, new double[]{0.0}));
        return "Gliding from step " + from + " to step " + to + " of event " + aim[2];
    }

    /// Glides the player from the nearest step of an event's way
    /// through its answer step and on along the event's dug walk.
    private static String walkWay(CommandContext<CommandSourceStack> c)
        throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var events = of(player);
        var n = IntegerArgumentType.getInteger(c, "n");
        // A walk needs a dug walk behind the event, so an event with an empty walk is refused
        // along with a missing one.
        if (events == null || n > events.placed.size() || events.placed.get(n - 1).walk.isEmpty()) {
            return "No dug way to walk for event " + n;
        }
        var event = events.placed.get(n - 1);
        var from = 0;
        for (var i = 0; i < event.path.size(); i++) {
            if (event.path.get(i).distToCenterSqr(player.position())
                < event.path.get(from).distToCenterSqr(player.position())) {
                from = i;
            }
        }
        var points = new ArrayList<Vec3>();
        points.add(player.position());
        // Follows the path from the nearest step to the answer step in either direction, then
        // appends the dug walk's points.
        for (var i = from; (from <= event.answerStep ? i <= event.answerStep : i >= event.answerStep);
             i += from <= event.answerStep ? 1 : -1) {
            points.add(Vec3.atBottomCenterOf(event.path.get(i)));
        }
        points.addAll(event.walk);
        // Sums the segment lengths for the report. The ticks are ceil(length / GLIDE_PACE), so 21
        // blocks take 100 ticks.
        var length = 0.0;
        for (var i = 0; i + 1 < points.size(); i++) {
            length += points.get(i).distanceTo(points.get(i + 1));
        }
        GLIDES.put(player.getUUID(), new Glide(points, new double[]{0.0}));
        return String.format(Locale.ROOT, "Walking %.1f blocks (%d ticks at a walk) to where event %d's piece is struck",
            length, (int) Math.ceil(length / GLIDE_PACE), n);
    }

    /// A player's glide along the given points and the distance covered
    /// so far.
    private record Glide(List<Vec3> points, double[] done) {
    }

    /**
     * One glide per player UUID, shared by all levels; an entry is removed when its glide ends.
     */
    private static final Map<UUID, Glide> GLIDES = new HashMap<>();

    /// Blocks a glide covers per tick.
    private static final double GLIDE_PACE = 0.21;

    /**
     * Advances the glide by GLIDE_PACE each call. It walks the segments, subtracting each length,
     * until the remaining distance falls within a segment or the last segment is reached.
     */
    private static void glide(ServerPlayer player) {
        var glide = GLIDES.get(player.getUUID());
        if (glide == null) {
            return;
        }
        glide.done[0] += GLIDE_PACE;
        var left = glide.done[0];
        var points = glide.points;
        for (var i = 0; i + 1 < points.size(); i++) {
            var a = points.get(i);
            var b = points.get(i + 1);
            var length = a.distanceTo(b);
            if (left <= length || i + 2 == points.size()) {
                // Interpolates along the segment. The min(1, …) holds the player at the end of the
                // last segment, and the 1e-6 floor avoids dividing by zero for repeated points.
                var at = a.add(b.subtract(a).scale(Math.min(1, left / Math.max(1e-6, length))));
                // Faces the point after this segment's end, or the final point on the last
                // segment.
                var ahead = points.get(Math.min(points.size() - 1, i + 2));
                var dx = ahead.x - at.x;
                var dz = ahead.z - at.z;
                // When that point is almost straight overhead or already reached, the current yaw
                // is kept.
                var yaw = dx * dx + dz * dz < 1e-6
                    ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-dx, dz));
                var turn = Mth.wrapDegrees(yaw - player.getYRot());
                // Yaw changes by at most 12 degrees per tick so the view swings gradually; pitch
                // is left alone.
                player.teleportTo(player.serverLevel(), at.x, at.y, at.z,
                    player.getYRot() + Math.max(-12, Math.min(12, turn)),
                    player.getXRot());
                // The glide ends once the distance covered reaches the end of the last segment.
                if (left >= length && i + 2 == points.size()) {
                    GLIDES.remove(player.getUUID());
                }
                return;
            }
            left -= length;
        }
        // Reached only when the glide has fewer than two points; it is then dropped.
        GLIDES.remove(player.getUUID());
    }

    /// Forces the kinds the next hollows lay, in that order, or with
    /// null draws them again.
    public static void force(List<EventKind> kinds) {
        // Static, so it affects every level laid afterwards; lay reads it on each call and never
        // clears it.
        forced = kinds;
    }

    /// The kinds forced on the next hollows, or null.
    public static List<EventKind> forced() {
        return forced;
    }

    /// Lays the events onto the ways: the kinds are drawn from
    /// [EventPool#POOL] (or forced), and each is laid on the first way
    /// it fits, starting from the way after the last one laid, with at
    /// most one heart event per way.
    public void lay(
        ServerLevel level, List<List<Long>> paths, BlockPos start, List<BlockPos> hearts, LongSet open,
        int marks, boolean nightmare, boolean carries, long seed, Consumer<BlockPos> addHeart,
        Consumer<BlockPos> reviveHeart
    ) {
        // Paths arrive as packed longs and are unpacked into block positions once, here.
        var ways = new ArrayList<List<BlockPos>>();
        for (var path : paths) {
            ways.add(path.stream().map(BlockPos::of).toList());
        }
        // One Ways shared by every kind's lay call, holding the level, the ways, the hearts and
        // the open set; its misses collect the reasons a kind was turned down.
        var along = new Ways(level, ways, List.copyOf(hearts), start, open, seed, nightmare);
        this.ways = ways;
        this.hearts = List.copyOf(hearts);
        // With traps turned off in the config, the trap kind is taken out of the pool before the
        // order is drawn.
        var pool = TremorConfig.COMMON.hollow.trap.get()
            ? EventPool.POOL
            : EventPool.POOL.stream().filter(k -> k != EventKind.TRAP).toList();
        // A forced list sets both the order and the count, so every forced kind is asked for.
        var order = forced != null ? forced : EventPool.order(pool, nightmare, carries, seed);
        var count = forced != null ? forced.size() : EventPool.count(marks, hearts.size());
        // Tracks, per way index, whether a heart event already sits on that way.
        var heartTaken = new boolean[ways.size()];
        var began = System.nanoTime();
        // pick is told through the callback's result whether each kind found a place.
        var laid = EventPool.pick(count, order, kind -> {
            for (var k = 0; k < ways.size(); k++) {
                // Trying starts from the way after the last one laid and wraps around. With 3 ways
                // and 4 events already placed, the order is ways 1, 2, 0.
                var w = (placed.size() + k) % ways.size();
                // Heart kinds skip ways that already carry a heart event; other kinds may share
                // any way.
                if (kind.atHeart && heartTaken[w]) {
                    continue;
                }
                var event = lay(kind, along, w, addHeart);
                // Twins revives its hearts through the given consumer once it has been laid.
                if (event instanceof Twins twins) {
                    twins.revive(reviveHeart);
                }
                if (event != null) {
                    // Misses are cleared after each outcome, so a failure log lists only that
                    // kind's refusals.
                    along.misses.clear();
                    heartTaken[w] |= kind.atHeart;
                    placed.add(event);
                    Tremor.LOGGER.info("Hollow events: {} laid on way {}: {}", kind.id(), w, event.where);
                    return true;
                }
            }
            Tremor.LOGGER.info("Hollow events: no place for {} on any of {} ways (turned down: {})",
                kind.id(), ways.size(), along.misses);
            along.misses.clear();
            return false;
        });
        // Records what was asked, what was laid and how long laying took. It notes "empty pockets"
        // only when nothing is forced and carries is false.
        drawn = String.format(Locale.ROOT, "%d asked (%d marks, %d hearts%s%s), laid %s of %s in %.1f ms",
            count, marks, hearts.size(),
            nightmare ? ", nightmare" : "",
            forced != null ? ", forced" : carries ? "" : ", empty pockets",
            laid.stream().map(EventKind::id).toList(),
            order.stream().map(EventKind::id).toList(),
            (System.nanoTime() - began) / 1_000_000.0);
        Tremor.LOGGER.info("Hollow events: {}", drawn);
    }

    /**
     * Maps each kind to its laying method; PLATE goes through Trap.tied. A null result means the
     * kind did not fit on way w.
     */
    private static Placed lay(EventKind kind, Ways ways, int w, Consumer<BlockPos> addHeart) {
        return switch (kind) {
            case OVERGROWN -> Overgrown.lay(ways, w);
            case SEAM -> Seam.lay(ways, w);
            case PLATE -> Trap.tied(ways, w);
            case THROAT -> Throat.lay(ways, w);
            case KNOT -> Knot.lay(ways, w);
            case TEETH -> Teeth.lay(ways, w);
            case GRIP -> HeartGrip.lay(ways, w);
            case TWINS -> Twins.lay(ways, w, addHeart);
            case TRAP -> Trap.lay(ways, w);
        };
    }

    /// Whether a heart in a hollow level is held by a grip.
    public static boolean heartHeld(Level level, BlockPos pos) {
        // Only blocks in a hollow dimension can count as held.
        return HollowDimension.is(level) && HeartGrip.held(level, pos);
    }

    /// The summed seconds of the laid events' kinds.
    public double seconds() {
        // Sums each laid event's kind seconds; with nothing laid it is 0.
        return placed.stream().mapToDouble(e -> e.kind.seconds).sum();
    }

    /**
     * Glides and the walkthrough move first, then events tick in laid order. Each event is timed
     * from the end of the previous one, so the gaps add up exactly to the total.
     */
    public void tick(ServerLevel level, ServerPlayer player, long now) {
        glide(player);
        Walkthrough.tick(level, player);
        var began = System.nanoTime();
        var last = began;
        for (var event : placed) {
            event.tick(level, player, now);
            var at = System.nanoTime();
            // Each event keeps its own worst tick, shown per event by describe.
            event.worstNanos = Math.max(event.worstNanos, at - last);
            if (at - last > SLOW_NANOS) {
                Tremor.LOGGER.info("Hollow events: {} took {} ms of one tick",
                    event.kind.id(), String.format(Locale.ROOT, "%.1f", (at - last) / 1_000_000.0));
            }
            last = at;
        }
        // The total leaves out the glide and walkthrough time, since began is taken after them.
        var spent = last - began;
        tickNanos += spent;
        worstNanos = Math.max(worstNanos, spent);
        ticks++;
    }

    public void noise(ServerLevel level, Vec3 at, double loudness, long now) {
        for (var event : placed) {
            event.noise(level, at, loudness, now);
        }
    }

    /// The laid events.
    List<Placed> placed() {
        return placed;
    }

    /// Whether some laid event holds this block.
    public boolean holds(BlockPos pos) {
        // Blocks are compared by their packed long key against each event's held set.
        var key = pos.asLong();
        for (var event : placed) {
            if (event.held.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /// Offers a broken heart to every event.
    ///
    /// @return whether any event held it
    public boolean heartBroken(ServerLevel level, BlockPos pos, long now) {
        var held = false;
        for (var event : placed) {
            // Uses |= rather than ||, so every event is offered the break even after one has
            // claimed it.
            held |= event.heartBroken(level, pos, now);
        }
        return held;
    }

    public void end(ServerLevel level) {
        // After end, tick, noise, holds and heartBroken do nothing, since no events are left; the
        // tick totals, ways and drawn are kept.
        placed.forEach(e -> e.end(level));
        placed.clear();
    }

    /// What the events drew and how long their ticks took, overall and
    /// per event.
    public String describe() {
        // The average is 0 before any tick, which avoids dividing by zero.
        var text = new StringBuilder("events: " + drawn
            + String.format(Locale.ROOT, "; their ticks %.4f ms on average, %.3f ms at most over %d",
            ticks == 0 ? 0 : tickNanos / 1_000_000.0 / ticks, worstNanos / 1_000_000.0, ticks));
        for (var i = 0; i < placed.size(); i++) {
            var event = placed.get(i);
            text.append("\n  ").append(i + 1).append(". ").append(event.describe())
                .append(String.format(Locale.ROOT, " [way %d, steps %d to %d of %d; its tick %.3f ms at most]",
                    ways.indexOf(event.path) + 1, event.senseStep, event.answerStep,
                    event.path.size(), event.worstNanos / 1_000_000.0));
        }
        return text.toString();
    }
}
