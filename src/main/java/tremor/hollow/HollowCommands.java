/*
 * Builds one brigadier tree under the literal "hollow" and keeps the static switches its entry and
 * vein branches flip. Most branches first look up the calling player's hollow with
 * HollowManager.event, and report "You are not in a hollow" or "No sleeper n" when there is none.
 * The teleporting branches pick a block to stand on, then hand it to face, which moves and aims
 * the player in one step. Every branch ends in say, so the player always gets a line of text back
 * and the command counts as one success, whether it acted or not.
 */
package tremor.hollow;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.level.Complications;
import tremor.hollow.level.HeartClock;
import tremor.hollow.level.HollowLevels;

/**
 * The {@code hollow} commands: into a hollow and out of it, to its hearts and its way out, what it is
 * doing, how it ends; the layers it gets and the careful pull; the sleepers; and the switches the
 * client's hollow drawing reads, for trying its looks.
 */
public final class HollowCommands {

    /** Bumped to have the entry flesh laid out again. */
    private static int entryReplays;
    /** The entry flesh drawn in pixels rather than smooth. */
    private static boolean entryPixels;
    /** The vein drawn as a trail from the hearts instead of the web. */
    private static boolean veinTrail;
    /** The vein's beats flowing out from the hearts instead of in. */
    private static boolean veinFlowsOut;

    private HollowCommands() {}

    /** How many times the entry flesh was asked to be laid out again. */
    public static int entryReplays() {
        // Only the entry replay command changes this, adding one each time and never resetting it,
        // so each request raises the value by exactly one.
        return entryReplays;
    }

    public static boolean entryPixels() {
        return entryPixels;
    }

    public static boolean veinTrail() {
        return veinTrail;
    }

    public static boolean veinFlowsOut() {
        return veinFlowsOut;
    }

    /**
     * The outcome and complication branches are built first from their enums, so each enum value
     * gets its own literal without being listed by hand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        var outcome = literal("outcome");
        // Each outcome's subcommand is named by its id() and ends the player's hollow with that
        // outcome, giving "asked for" as the reason.
        for (HollowEvent.Outcome o : HollowEvent.Outcome.values()) {
            outcome.then(literal(o.id()).executes(c -> {
                // getPlayerOrException throws a CommandSyntaxException when the command does not
                // come from a player, so console use fails here before any hollow is touched.
                var event = HollowManager.event(c.getSource().getPlayerOrException());
                if (event == null) return say(c, "You are not in a hollow");
                HollowManager.end(event, o, "asked for");
                return say(c, "The hollow ends: " + o.id());
            }));
        }
        var complication = literal("complication");
        // Each complication kind goes in lowercase: on and off pass true and false to force, and
        // marks passes null.
        for (Complications.Kind kind : Complications.Kind.values()) {
            var name = kind.name().toLowerCase(Locale.ROOT);
            complication.then(literal(name)
                    .then(literal("on").executes(c -> force(c, kind, true)))
                    .then(literal("off").executes(c -> force(c, kind, false)))
                    .then(literal("marks").executes(c -> force(c, kind, null))));
        }
        // The argument types bound the numbers, so out-of-range input is refused by the parser
        // before any code runs. Enter asks for one heart unless given 1 to HeartClock.MAX_HEARTS,
        // and tonode goes to heart 1 unless given 1 to 8. Under sleeper, n runs 0 to 8; stand
        // takes along (-8 to 8), out (0 to 4) and an optional shove word, and approach takes a
        // slack of 0 to 16 that defaults to 4.
        return literal("hollow")
                .then(literal("enter")
                        .executes(c -> enter(c, 1))
                        .then(argument("hearts", IntegerArgumentType.integer(1, HeartClock.MAX_HEARTS))
                                .executes(c -> enter(c, IntegerArgumentType.getInteger(c, "hearts")))))
                .then(literal("tonode")
                        .executes(c -> toNode(c, 1))
                        .then(argument("n", IntegerArgumentType.integer(1, 8))
                                .executes(c -> toNode(c, IntegerArgumentType.getInteger(c, "n")))))
                .then(literal("totunnel").executes(HollowCommands::toTunnel))
                .then(literal("status").executes(c -> {
                    // Both descriptions are shown, HollowManager's above HollowLevels', on
                    // separate lines.
                    var event = HollowManager.event(c.getSource().getPlayerOrException());
                    return say(c, event == null ? "You are not in a hollow"
                            : HollowManager.describe(event) + "\n" + HollowLevels.describe(event));
                }))
                .then(literal("leave").executes(c -> {
                    var event = HollowManager.event(c.getSource().getPlayerOrException());
                    if (event == null) return say(c, "You are not in a hollow");
                    HollowManager.end(event, HollowEvent.Outcome.LEFT, "left by command");
                    return say(c, "Out of the hollow");
                }))
                .then(outcome)
                .then(complication)
                .then(literal("careful")
                        .then(literal("on").executes(c -> careful(c, true)))
                        .then(literal("off").executes(c -> careful(c, false))))
                .then(literal("autopilot")
                        .then(literal("on").executes(c -> autopilot(c, true)))
                        .then(literal("off").executes(c -> autopilot(c, false))))
                .then(literal("cache").executes(c -> {
                    // Needs no hollow: the cache is placed wherever CarefulPull chooses for the
                    // player, and its position is reported.
                    BlockPos at = CarefulPull.placeTestCache(c.getSource().getPlayerOrException());
                    return say(c, "A stocked cache at " + at.toShortString());
                }))
                .then(literal("sleeper").then(argument("n", IntegerArgumentType.integer(0, 8))
                        .then(literal("stand").then(argument("along", DoubleArgumentType.doubleArg(-8, 8))
                                .then(argument("out", DoubleArgumentType.doubleArg(0, 4))
                                        .executes(c -> stand(c, ""))
                                        .then(argument("shove", StringArgumentType.word())
                                                .executes(c -> stand(c, StringArgumentType.getString(c, "shove")))))))
                        .then(literal("approach")
                                .executes(c -> approach(c, 4))
                                .then(argument("slack", DoubleArgumentType.doubleArg(0, 16))
                                        .executes(c -> approach(c, DoubleArgumentType.getDouble(c, "slack")))))))
                .then(literal("entry")
                        .then(literal("replay").executes(c -> {
                            entryReplays++;
                            return say(c, "The entry flesh is laid out again");
                        }))
                        .then(literal("pixels")
                                .then(literal("on").executes(c -> {
                                    entryPixels = true;
                                    return say(c, "The entry flesh in pixels");
                                }))
                                .then(literal("off").executes(c -> {
                                    entryPixels = false;
                                    return say(c, "The entry flesh smooth");
                                }))))
                .then(literal("vein")
                        .then(literal("trail").executes(c -> {
                            veinTrail = true;
                            return say(c, "The vein as a trail from the hearts");
                        }))
                        .then(literal("web").executes(c -> {
                            veinTrail = false;
                            return say(c, "The vein as a web");
                        }))
                        .then(literal("out").executes(c -> {
                            veinFlowsOut = true;
                            return say(c, "The vein flows out from the hearts");
                        }))
                        .then(literal("in").executes(c -> {
                            veinFlowsOut = false;
                            return say(c, "The vein flows in to the hearts");
                        })));
    }

    /**
     * The false keeps the message from being broadcast to other operators. The 1 is brigadier's
     * success count, which each branch returns even when its text reports a failure.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * A null from HollowManager.enter covers both refusals named in the message. Otherwise the
     * reply gives the event's id and heartsAsked, which may differ from the hearts argument.
     */
    private static int enter(CommandContext<CommandSourceStack> c, int hearts) throws CommandSyntaxException {
        var event = HollowManager.enter(c.getSource().getPlayerOrException(), hearts);
        return say(c, event == null ? "No hollow: you are in one already, or there is no hollow level"
                : "Into hollow #" + event.id() + " with " + event.heartsAsked() + " hearts, once it is drawn");
    }

    private static int toNode(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var event = HollowManager.event(player);
        // Unlike status and leave, this needs the event to be running, not merely present.
        if (event == null || !event.running()) return say(c, "You are not in a hollow");
        List<BlockPos> hearts = event.hearts();
        // n counts from 1 while the list counts from 0, so n equal to the list's size is the last
        // heart.
        if (n > hearts.size()) return say(c, "No heart " + n + " (" + hearts.size() + " beating)");
        BlockPos heart = hearts.get(n - 1);
        // Beside the heart, on its open side nearest the player.
        BlockPos stand = heart;
        for (var side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            var at = heart.relative(side);
            // A side counts as open when both the feet block and the head block above it have
            // empty collision shapes. The first open side is taken, and a later open side replaces
            // it only if it is nearer the player. Example: with the heart at (0,64,0) and the
            // player at (5,64,0), east (1,64,0) is 16 away squared and west (-1,64,0) is 36, so
            // east wins.
            if (player.level().getBlockState(at).getCollisionShape(player.level(), at).isEmpty()
                    && player.level().getBlockState(at.above()).getCollisionShape(player.level(), at.above()).isEmpty()
                    && (stand == heart || at.distSqr(player.blockPosition()) < stand.distSqr(player.blockPosition()))) {
                stand = at;
            }
        }
        face(player, stand, Vec3.atCenterOf(heart));
        return say(c, "By heart " + n + " at " + heart.toShortString());
    }

    private static int toTunnel(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var event = HollowManager.event(player);
        if (event == null || !event.running()) return say(c, "You are not in a hollow");
        // A null tunnel end means there is no way out to go to. Otherwise the player is faced back
        // toward the hollow's center.
        BlockPos end = HollowLevels.tunnelEnd(event);
        if (end == null) return say(c, "This hollow has no way out");
        face(player, end, Vec3.atCenterOf(event.center()));
        return say(c, "At the far end of the way out, " + end.toShortString());
    }

    private static void face(ServerPlayer player, BlockPos stand, Vec3 at) {
        // The offsets run from the middle of the stand block, and from eye height above its floor,
        // to the target.
        double dx = at.x - stand.getX() - 0.5;
        double dy = at.y - stand.getY() - player.getEyeHeight();
        double dz = at.z - stand.getZ() - 0.5;
        // Yaw atan2(-dx, dz) gives 0 facing +z, and a target 3 blocks east (dx 3, dz 0) gives -90.
        // Pitch is the negated elevation angle, so a target above the eyes gives a negative pitch,
        // which looks up.
        player.teleportTo(player.serverLevel(), stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5,
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /**
     * on is three-valued: true forces the kind on, false forces it off, and null hands it back to
     * the marks.
     */
    private static int force(CommandContext<CommandSourceStack> c, Complications.Kind kind, Boolean on) {
        Complications.force(kind, on);
        var name = kind.name().toLowerCase(Locale.ROOT);
        return say(c, on == null ? "The " + name + " go by the marks again"
                : "The next hollows get " + (on ? "" : "no ") + name);
    }

    private static int careful(CommandContext<CommandSourceStack> c, boolean on) {
        Complications.careful(on);
        return say(c, on ? "Caches are pulled carefully" : "Caches are mined");
    }

    private static int autopilot(CommandContext<CommandSourceStack> c, boolean on) {
        CarefulPull.autopilot(on);
        return say(c, "The careful pull's autopilot " + (on ? "on" : "off"));
    }

    private static int stand(CommandContext<CommandSourceStack> c, String shove) throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var event = HollowManager.event(player);
        var n = IntegerArgumentType.getInteger(c, "n");
        // With no hollow the reply is "No sleeper n" as well, so that message also covers a player
        // who is not in a hollow.
        var done = event == null ? null : HollowLevels.stand(event, player, n,
                DoubleArgumentType.getDouble(c, "along"), DoubleArgumentType.getDouble(c, "out"), shove);
        return say(c, done == null ? "No sleeper " + n : "Stood " + done);
    }

    private static int approach(CommandContext<CommandSourceStack> c, double slack) throws CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var event = HollowManager.event(player);
        var n = IntegerArgumentType.getInteger(c, "n");
        // cells[0] is where to stand and cells[1] is the sleeper's cell. The player is aimed half
        // a block above that cell's center.
        var cells = event == null ? null : HollowLevels.approach(event, n, slack);
        if (cells == null) return say(c, "No sleeper " + n);
        face(player, cells[0], Vec3.atCenterOf(cells[1]).add(0, 0.5, 0));
        // The distance is between the two block positions. For example, (0,64,0) and (3,64,4) give
        // sqrt(25), shown as 5.0.
        return say(c, String.format(Locale.ROOT, "At %s, %.1f blocks from sleeper %d", cells[0].toShortString(),
                Math.sqrt(cells[0].distSqr(cells[1])), n));
    }
}
