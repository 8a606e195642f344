/*
 * Builds the operator-only /tremor command tree and runs the handlers behind it. register attaches
 * this class's own branches: the chosen tremor's state, routes, spawning, awakenings, marks, the
 * probe and the debug views. It then appends the subtree that each other part builds for itself.
 * Most handlers first resolve a tremor through chosen, act on the TremorRuntime it returns, and
 * answer through say. Brigadier takes each handler's int as the command's result: 0 for a refusal,
 * and otherwise 1, a count, a mass or an instance number.
 */
package tremor.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.awakening.AwakeningManager;
import tremor.awakening.Carry;
import tremor.awakening.Craters;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.debug.DebugParticles;
import tremor.debug.DebugProbe;
import tremor.debug.DebugReport;
import tremor.debug.DebugView;
import tremor.depth.Depth;
import tremor.entity.Belly;
import tremor.entity.Joining;
import tremor.entity.Listeners;
import tremor.entity.Param;
import tremor.entity.Police;
import tremor.entity.Routes;
import tremor.entity.Sleuths;
import tremor.entity.StalactiteCrawlers;
import tremor.entity.Traps;
import tremor.entity.TremorEntity;
import tremor.entity.TremorManager;
import tremor.entity.TremorRuntime;
import tremor.hollow.HollowCommands;
import tremor.hollow.Marks;
import tremor.hollow.cut.Membranes;
import tremor.hollow.events.HollowEvents;
import tremor.hollow.parts.HollowParts;
import tremor.lair.Lairs;
import tremor.lair.WorldLairs;
import tremor.network.TremorMarksPayload;
import tremor.network.TremorReportPayload;
import tremor.sound.TrialCues;
import tremor.wasteland.Wasteland;

/**
 * {@code /tremor}, for operators (permission level 2): the commands the debug probe sends, and
 * each part's own subtree. A command about a tremor acts on the one the player chose with the
 * probe, or else the nearest ({@link DebugProbe#tremor}). Answers go to the player's action bar
 * while their probe is quiet, to the chat otherwise.
 */
public final class TremorCommands {

    /** How wide and deep {@code /tremor crater} digs, in blocks. */
    static final int CRATER_RADIUS = 5, CRATER_DEPTH = 5;

    /**
     * Only static members; the class is never instantiated.
     */
    private TremorCommands() {}

    /**
     * Called with the server's RegisterCommandsEvent; everything hangs off one root literal, so
     * the branches share its permission check.
     */
    public static void register(RegisterCommandsEvent event) {
        // The requires(...) on the root guards every branch below it, the appended subtrees
        // included. Numeric arguments carry their ranges here (speed 0.1 to 32, range 1 to 256,
        // mass 1 to 64), so Brigadier rejects a value outside them before any handler runs.
        event.getDispatcher().register(Commands.literal("tremor").requires(s -> s.hasPermission(2))
                .then(Commands.literal("info").executes(TremorCommands::info))
                .then(Commands.literal("despawn").executes(TremorCommands::despawn)
                        .then(Commands.literal("all").executes(TremorCommands::despawnAll)))
                .then(Commands.literal("stage")
                        .then(Commands.literal("dormant").executes(c -> stage(c, Stage.DORMANT)))
                        .then(Commands.literal("alert").executes(c -> stage(c, Stage.ALERT)))
                        .then(Commands.literal("hunting").executes(c -> stage(c, Stage.HUNTING))))
                .then(Commands.literal("hold").executes(TremorCommands::hold))
                .then(Commands.literal("ambush").executes(TremorCommands::ambush))
                .then(Commands.literal("echo").executes(TremorCommands::echo))
                .then(Commands.literal("set")
                        .then(Commands.literal("speed")
                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.1, 32))
                                        .executes(c -> speed(c, DoubleArgumentType.getDouble(c, "speed")))))
                        .then(Commands.literal("reset").executes(TremorCommands::reset)))
                .then(Commands.literal("ai").then(Commands.literal("toggle").executes(TremorCommands::ai)))
                .then(Commands.literal("join")
                        .then(Commands.argument("range", DoubleArgumentType.doubleArg(1, 256))
                                .executes(c -> join(c, DoubleArgumentType.getDouble(c, "range")))))
                .then(difficulty())
                .then(route())
                .then(Commands.literal("spawn")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> spawn(c, false))
                                .then(Commands.literal("add").executes(c -> spawn(c, true)))))
                .then(Commands.literal("goto")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(TremorCommands::goTo)))
                .then(Commands.literal("crawler")
                        .then(Commands.literal("spawn").then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> crawler(c, BlockPosArgument.getLoadedBlockPos(c, "pos")))))
                        .then(Commands.literal("clear").executes(c -> cleared(c, "crawlers",
                                StalactiteCrawlers.clear(c.getSource().getLevel())))))
                .then(Commands.literal("listener")
                        .then(Commands.literal("spawn").then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> listener(c, BlockPosArgument.getLoadedBlockPos(c, "pos")))))
                        .then(Commands.literal("clear").executes(c -> cleared(c, "listeners",
                                Listeners.clear(c.getSource().getLevel())))))
                .then(Commands.literal("awaken").executes(TremorCommands::awaken)
                        .then(Commands.literal("swallow").executes(TremorCommands::swallow))
                        .then(Commands.literal("stop").executes(TremorCommands::stopAwakening)))
                .then(Commands.literal("crater").executes(TremorCommands::crater))
                .then(Commands.literal("mass")
                        .then(Commands.argument("mass", IntegerArgumentType.integer(1, 64))
                                .executes(c -> mass(c, IntegerArgumentType.getInteger(c, "mass")))))
                .then(marks())
                .then(probe())
                .then(debug())
                .then(ScriptStatus.command())
                .then(TrialCues.command())
                .then(Wasteland.command())
                .then(Carry.command())
                .then(Depth.command())
                .then(WorldLairs.command())
                .then(Lairs.command())
                .then(Belly.command())
                .then(Traps.command())
                .then(Police.command())
                .then(Sleuths.command())
                .then(HollowEvents.command())
                .then(HollowParts.command())
                .then(Membranes.command())
                .then(HollowCommands.command()));
    }

    // ---- the chosen tremor -------------------------------------------------------------------

    /** The tremor a command is about, or null, said so, when there is none. */
    private static TremorRuntime chosen(CommandSourceStack source) {
        // The source's player is null when the command comes from the console or a command block,
        // so the lookup then has only the position to go by.
        TremorRuntime runtime = DebugProbe.tremor(source.getLevel(), source.getPlayer(),
                source.getPosition().x, source.getPosition().y, source.getPosition().z);
        // A runtime without an entity counts as no tremor, because every caller reads
        // runtime.entity() straight after.
        if (runtime == null || runtime.entity() == null) {
            // sendFailure reports the refusal itself, so callers only need to return 0 on null.
            source.sendFailure(Component.literal("No tremor here"));
            return null;
        }
        return runtime;
    }

    /**
     * Reports one line about the chosen tremor. Coordinates are floored before the int cast, so x
     * = -0.5 shows as -1; a bare cast would round toward zero and show 0.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        TremorEntity entity = runtime.entity();
        Vec3 at = entity.crawler().position();
        say(ctx.getSource(), String.format(Locale.ROOT,
                "Tremor #%d: %s, anger %.1f, mass %d, at %d %d %d, %s; does: %s",
                entity.instance(), entity.stage().name().toLowerCase(Locale.ROOT), entity.anger(), entity.mass(),
                (int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()),
                entity.natural() ? "came by itself" : "spawned by a command", runtime.behavior()));
        // The command's result is the tremor's instance number rather than 1, so a caller of the
        // command can read which tremor it was.
        return entity.instance();
    }

    /**
     * Removes only the chosen tremor; the others in the level stay.
     */
    private static int despawn(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // The instance is read before despawning, so the answer does not depend on the runtime
        // once TremorManager has removed it.
        int instance = runtime.entity().instance();
        TremorManager.despawn(runtime);
        say(ctx.getSource(), "Tremor #" + instance + " is gone");
        return 1;
    }

    private static int despawnAll(CommandContext<CommandSourceStack> ctx) {
        // The count comes from TremorManager and becomes the result, so the command returns 0 when
        // there was nothing to remove.
        int gone = TremorManager.despawnAll(ctx.getSource().getLevel());
        say(ctx.getSource(), gone + " tremors gone");
        return gone;
    }

    /**
     * Shared by the dormant, alert and hunting literals, each passing its own Stage. Awakening has
     * its own handler.
     */
    private static int stage(CommandContext<CommandSourceStack> ctx, Stage stage) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // forceStage sets the stage directly, whatever the tremor's anger.
        runtime.forceStage(stage);
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " is "
                + stage.name().toLowerCase(Locale.ROOT) + " now");
        return 1;
    }

    /** Holds the tremor's look (its anger and stage stay as they are) or lets it go again. */
    private static int hold(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Toggles: the new state is the opposite of what angerHeld reports now.
        boolean held = !runtime.angerHeld();
        runtime.holdAnger(held);
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + (held ? ": look held" : ": look let go"));
        return 1;
    }

    private static int ambush(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // forceAmbush answers whether the tremor could take up the ambush where it is. On false
        // the command fails with result 0 and nothing else changes.
        if (!runtime.forceAmbush()) {
            ctx.getSource().sendFailure(Component.literal("Tremor #" + runtime.entity().instance()
                    + " cannot lie in wait here"));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " lies in wait");
        return 1;
    }

    private static int echo(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Same pattern as ambush: forceEcho returns false when no echo can be sent now, and the
        // command fails.
        if (!runtime.forceEcho()) {
            ctx.getSource().sendFailure(Component.literal("Tremor #" + runtime.entity().instance()
                    + " sends no echo now"));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " sends an echo");
        return 1;
    }

    /**
     * The speed overrides this one tremor's own value until reset. The message prints two
     * decimals, so 2.5 reads "2.50 b/s".
     */
    private static int speed(CommandContext<CommandSourceStack> ctx, double speed) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        runtime.setParam(Param.SPEED, speed);
        say(ctx.getSource(), String.format(Locale.ROOT, "Tremor #%d crawls at %.2f b/s",
                runtime.entity().instance(), speed));
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // resetParams drops the overrides that set speed made, for this tremor only.
        runtime.resetParams();
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " is back to its own settings");
        return 1;
    }

    /**
     * Toggles the AI from its current state, read off the entity.
     */
    private static int ai(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Once the AI is off it is not steering the tremor, so it is stopped explicitly in the
        // step that follows.
        boolean on = !runtime.entity().aiEnabled();
        runtime.setAi(on);
        // With its AI off it stops where it is, or it would crawl on along its old path.
        if (!on) runtime.stop();
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + (on ? ": AI on" : ": AI off"));
        return 1;
    }

    /** The free tremors within the range of the one asking join into one; they are told when it is done. */
    private static int join(CommandContext<CommandSourceStack> ctx, double range) {
        // Joins the tremors around the asker's position rather than the chosen one, so this
        // handler never calls chosen.
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.getPlayer();
        // The UUID is null from the console; Joining.merge gets the asker's identity either way.
        int found = Joining.merge(source.getLevel(), new Vec3(source.getPosition().x, source.getPosition().y,
                source.getPosition().z), range, player == null ? null : player.getUUID());
        // One tremor or none leaves nothing to join. With 1 found in range 16 the failure reads
        // "Nothing to join: 1 tremors within 16 blocks".
        if (found < 2) {
            source.sendFailure(Component.literal(String.format(Locale.ROOT,
                    "Nothing to join: %d tremors within %.0f blocks", found, range)));
            return 0;
        }
        say(source, String.format(Locale.ROOT, "%d tremors within %.0f blocks go to join", found, range));
        // The result is the number of tremors found, at least 2 on success.
        return found;
    }

    /**
     * The mass is 1 to 64 from the argument, and the result is that mass.
     */
    private static int mass(CommandContext<CommandSourceStack> ctx, int mass) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        TremorEntity entity = runtime.entity();
        // The new target is stored first; easeMass then animates from the size shown now toward
        // it, starting at the current game time.
        entity.setMass(mass);
        // It grows or shrinks from the mass it shows now.
        entity.easeMass(entity.shownMass(), mass, ctx.getSource().getLevel().getGameTime());
        say(ctx.getSource(), "Tremor #" + entity.instance() + " has mass " + mass);
        return mass;
    }

    // ---- the difficulty ----------------------------------------------------------------------

    /** {@code difficulty}: says the preset; {@code difficulty <preset>} sets and saves it. */
    private static LiteralArgumentBuilder<CommandSourceStack> difficulty() {
        // With no preset named, only reports the current preset; nothing changes.
        var difficulty = Commands.literal("difficulty").executes(ctx -> {
            say(ctx.getSource(), "Difficulty " + Difficulty.current().summary());
            return 1;
        });
        // One literal per Difficulty constant, named by its id(), so a new preset gets its own
        // literal with no change here.
        for (Difficulty preset : Difficulty.values()) {
            difficulty.then(Commands.literal(preset.id()).executes(ctx -> {
                // set changes the live value that every later read sees; save writes it to the
                // config file so it lasts past a restart.
                TremorConfig.COMMON.difficulty.set(preset);
                TremorConfig.COMMON.difficulty.save();
                say(ctx.getSource(), "Difficulty " + preset.summary());
                return 1;
            }));
        }
        return difficulty;
    }

    // ---- routes ------------------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> route() {
        // Route points belong to the asker (see owner), while go and stop act on the chosen
        // tremor, so one laid route can be sent to any tremor.
        return Commands.literal("route")
                .then(Commands.literal("go").executes(c -> go(c, false)))
                .then(Commands.literal("loop").executes(c -> go(c, true)))
                .then(Commands.literal("stop").executes(TremorCommands::stopRoute))
                .then(Commands.literal("undo").executes(c -> {
                    // The number of points left becomes the result, so undoing the last point
                    // returns 0.
                    int left = Routes.undo(owner(c));
                    say(c.getSource(), "Route: " + left + " points left");
                    return left;
                }))
                .then(Commands.literal("clear").executes(c -> {
                    // Clears only the asker's route; a tremor already following it is not stopped
                    // here.
                    Routes.clear(owner(c));
                    say(c.getSource(), "Route cleared");
                    return 1;
                }))
                .then(Commands.literal("show").executes(c -> {
                    // The returned flag says whether the route is shown after the call, and picks
                    // the message.
                    boolean shown = Routes.show(owner(c), null);
                    say(c.getSource(), shown ? "Route shown" : "Route hidden");
                    return 1;
                }))
                .then(Commands.literal("add").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> point(c, false))))
                .then(Commands.literal("listen").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(c -> point(c, true))));
    }

    /** Whose route: the player's, or the console's. */
    private static UUID owner(CommandContext<CommandSourceStack> ctx) {
        // getPlayer() is null from the console, and Routes.owner maps that to the console's own
        // owner id, so console routes do not mix with players'.
        return Routes.owner(ctx.getSource().getPlayer());
    }

    /**
     * Shared by "add" and "listen"; listen marks the point as one where the tremor listens.
     */
    private static int point(CommandContext<CommandSourceStack> ctx, boolean listen) throws CommandSyntaxException {
        // getLoadedBlockPos throws a syntax error when the block is not loaded, so no point is
        // added there.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // Routes.add returns the point count after adding; it numbers the message and is the
        // result, so the third add reads "Route point 3 at x, y, z".
        int count = Routes.add(owner(ctx), pos, listen);
        say(ctx.getSource(), String.format(Locale.ROOT, "Route point %d at %s%s", count, pos.toShortString(),
                listen ? ", listening" : ""));
        return count;
    }

    private static int go(CommandContext<CommandSourceStack> ctx, boolean loop) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Routes.go returns false when the asker has laid no route, so the failure names the
        // command that lays one.
        if (!Routes.go(runtime, owner(ctx), loop)) {
            ctx.getSource().sendFailure(Component.literal("No route laid (/tremor route add <pos>)"));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " sets off along the route"
                + (loop ? ", round and round" : ""));
        return 1;
    }

    private static int stopRoute(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Routes.stop returns false when the tremor follows no route; the failure is then reported
        // and nothing else changes.
        if (!Routes.stop(runtime)) {
            ctx.getSource().sendFailure(Component.literal("Tremor #" + runtime.entity().instance()
                    + " is on no route"));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " stops where it is");
        return 1;
    }

    // ---- bringing them up --------------------------------------------------------------------

    /**
     * A tremor at the block: the only one in the level, or with {@code add} one more beside those
     * there are.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        // Takes the level of the source, not of the block, and the position must be loaded or the
        // parse throws.
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // TremorManager.spawn returns null when no tremor can come up there. In that case the
        // branch below returns early, and the others in the level are left alone.
        TremorEntity entity = TremorManager.spawn(level, pos, false, false);
        if (entity == null) {
            ctx.getSource().sendFailure(Component.literal("No tremor can come up at " + pos.toShortString()));
            return 0;
        }
        // Without "add" the new one is the only one: the others go once it has come up.
        if (!add) {
            // Every runtime but the new one is despawned, matched by entity identity, so the new
            // tremor survives its own sweep.
            for (TremorRuntime other : TremorManager.runtimes(level)) {
                if (other.entity() != entity) TremorManager.despawn(other);
            }
        }
        say(ctx.getSource(), "Tremor #" + entity.instance() + " comes up at " + pos.toShortString());
        // The result is the new tremor's instance number.
        return entity.instance();
    }

    /** Sends the tremor to the block, off any route it was on. */
    private static int goTo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The block is parsed before the tremor is looked up, so an unloaded position fails with a
        // syntax error before any "No tremor here".
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // The route is stopped first so it no longer drives the tremor once the single move is
        // set.
        if (Routes.running(runtime)) Routes.stop(runtime);
        // snap turns the block into a node id to path to. The sentinel test and the moveTo call
        // follow, and moveTo is not tried when snap found no ground.
        long node = runtime.snap(pos);
        // Long.MIN_VALUE: no ground there to crawl to.
        if (node == Long.MIN_VALUE || !runtime.moveTo(node, null)) {
            ctx.getSource().sendFailure(Component.literal("Tremor #" + runtime.entity().instance()
                    + " cannot get to " + pos.toShortString()));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " crawls to " + pos.toShortString());
        return 1;
    }

    private static int crawler(CommandContext<CommandSourceStack> ctx, BlockPos pos) {
        // StalactiteCrawlers.spawn gives back the new crawler's instance, or null when none can
        // hang near the block. The string names the source of the spawn.
        Integer instance = StalactiteCrawlers.spawn(ctx.getSource().getLevel(), pos, "a command");
        if (instance == null) {
            ctx.getSource().sendFailure(Component.literal("No crawler can hang near " + pos.toShortString()));
            return 0;
        }
        say(ctx.getSource(), "Crawler #" + instance + " hangs near " + pos.toShortString());
        return 1;
    }

    private static int listener(CommandContext<CommandSourceStack> ctx, BlockPos pos) {
        // As with crawlers: null means no listener could be placed, and per the failure text that
        // is either for want of a tremor or of ground.
        Integer instance = Listeners.spawn(ctx.getSource().getLevel(), pos, "a command");
        if (instance == null) {
            ctx.getSource().sendFailure(Component.literal("No listener near " + pos.toShortString()
                    + ": no tremor, or no ground for one"));
            return 0;
        }
        say(ctx.getSource(), "Listener #" + instance + " sits near " + pos.toShortString());
        return 1;
    }

    /**
     * Shared by the crawler and listener "clear" branches. The count the clear call returned is
     * echoed and becomes the result.
     */
    private static int cleared(CommandContext<CommandSourceStack> ctx, String what, int count) {
        say(ctx.getSource(), count + " " + what + " gone");
        return count;
    }

    // ---- awakenings --------------------------------------------------------------------------

    /** The tremor awakens, as if its anger had run all the way up. */
    private static int awaken(CommandContext<CommandSourceStack> ctx) {
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // Goes straight to AWAKENING through forceStage, skipping the stages between.
        runtime.forceStage(Stage.AWAKENING);
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " awakens");
        return 1;
    }

    /** The tremor swallows the player at once. */
    private static int swallow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs a player: from the console getPlayerOrException throws before any tremor is looked
        // up.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        TremorRuntime runtime = chosen(ctx.getSource());
        if (runtime == null) return 0;
        // AwakeningManager.carried starts the swallow of this player by this tremor. A null return
        // means it refused, which the failure text puts down to an Awakening already running.
        if (AwakeningManager.carried(ctx.getSource().getLevel(), player, runtime) == null) {
            ctx.getSource().sendFailure(Component.literal("No swallowing now: an Awakening runs here already"));
            return 0;
        }
        say(ctx.getSource(), "Tremor #" + runtime.entity().instance() + " swallows you");
        return 1;
    }

    private static int stopAwakening(CommandContext<CommandSourceStack> ctx) {
        // Cancels every Awakening in the source's level, not only the chosen tremor's, and reports
        // success even when none ran.
        AwakeningManager.cancelAll(ctx.getSource().getLevel(), "a command");
        say(ctx.getSource(), "Awakenings here called off");
        return 1;
    }

    /** A crater opens under the one asking. */
    private static int crater(CommandContext<CommandSourceStack> ctx) {
        // containing(...) takes the block at the asker's feet and below() the one under it. A
        // player at y 64.0 digs from block y 63.
        BlockPos top = BlockPos.containing(ctx.getSource().getPosition()).below();
        // The radius and depth are the fixed constants. The supplier always answers true and the
        // finishing callback does nothing, so the crater is dug unconditionally and nothing
        // follows it.
        Craters.dig(ctx.getSource().getLevel(), top, "a command", CRATER_RADIUS, CRATER_DEPTH, () -> true,
                crater -> {});
        say(ctx.getSource(), "A crater opens at " + top.toShortString());
        return 1;
    }

    // ---- marks -------------------------------------------------------------------------------

    /** {@code marks}: your count; {@code marks <targets> set <n>} sets theirs. */
    private static LiteralArgumentBuilder<CommandSourceStack> marks() {
        return Commands.literal("marks")
                .executes(ctx -> {
                    // The bare form reads the asker's own count, so from the console it throws.
                    int marks = Marks.of(ctx.getSource().getPlayerOrException());
                    say(ctx.getSource(), "You have " + marks + " marks");
                    return marks;
                })
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.literal("set")
                                .then(Commands.argument("marks", IntegerArgumentType.integer(0))
                                        .executes(ctx -> {
                                            // The selector resolves to one or more players; it
                                            // throws a syntax error when it matches none.
                                            Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
                                            int marks = IntegerArgumentType.getInteger(ctx, "marks");
                                            for (ServerPlayer target : targets) {
                                                // The old count is read before set so each target's
                                                // client is told both the old and the new count.
                                                int before = Marks.of(target);
                                                Marks.set(target, marks);
                                                // Each target gets its own payload, since "before"
                                                // differs from player to player.
                                                PacketDistributor.sendToPlayer(target, new TremorMarksPayload(before, marks));
                                            }
                                            say(ctx.getSource(), targets.size() + " players have " + marks + " marks");
                                            // The result is how many players were changed.
                                            return targets.size();
                                        }))));
    }

    // ---- the probe ---------------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> probe() {
        // Each branch acts on the asking player's own probe, so from the console every branch
        // throws.
        return Commands.literal("probe")
                .then(Commands.literal("pin").executes(c -> panel(c, DebugProbe.Panel.PINNED)))
                .then(Commands.literal("unpin").executes(c -> panel(c, DebugProbe.Panel.HELD)))
                .then(Commands.literal("hide").executes(c -> panel(c, DebugProbe.Panel.HIDDEN)))
                .then(Commands.literal("quiet").executes(c -> quiet(c, null))
                        .then(Commands.literal("on").executes(c -> quiet(c, true)))
                        .then(Commands.literal("off").executes(c -> quiet(c, false))))
                .then(Commands.literal("select")
                        .then(Commands.literal("nearest").executes(c -> select(c, -1)))
                        .then(Commands.argument("instance", IntegerArgumentType.integer(0))
                                .executes(c -> select(c, IntegerArgumentType.getInteger(c, "instance")))))
                .then(Commands.literal("report").executes(ctx -> {
                    // Builds the report text on the server and sends it to this player alone.
                    // Nothing is said in chat, so the command returns 1 without a message.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The report is built from DebugReport.text for the asking player.
                    PacketDistributor.sendToPlayer(player, new TremorReportPayload(DebugReport.text(player)));
                    return 1;
                }));
    }

    private static int panel(CommandContext<CommandSourceStack> ctx, DebugProbe.Panel panel)
            throws CommandSyntaxException {
        // Switches the panel mode without an answer; the change shows on the probe itself.
        DebugProbe.panel(ctx.getSource().getPlayerOrException(), panel);
        return 1;
    }

    /**
     * on is null for the bare "quiet" literal. The returned flag is the state after the call and
     * picks the message.
     */
    private static int quiet(CommandContext<CommandSourceStack> ctx, Boolean on) throws CommandSyntaxException {
        boolean quiet = DebugProbe.quiet(ctx.getSource().getPlayerOrException(), on);
        // say reads the quiet flag afresh, so this answer already lands where the new setting puts
        // it.
        say(ctx.getSource(), quiet ? "Probe answers in the action bar" : "Probe answers in the chat");
        return 1;
    }

    /**
     * -1 comes only from "nearest", since the numbered argument has a minimum of 0.
     */
    private static int select(CommandContext<CommandSourceStack> ctx, int instance) throws CommandSyntaxException {
        DebugProbe.select(ctx.getSource().getPlayerOrException(), instance);
        say(ctx.getSource(), instance < 0 ? "Commands go to the nearest tremor"
                : "Commands go to tremor #" + instance);
        return 1;
    }

    /** {@code debug <view>} turns one of the debug views on or off for the one asking. */
    private static LiteralArgumentBuilder<CommandSourceStack> debug() {
        // One literal per DebugView, named by its id(), each toggling that view for the asking
        // player.
        var debug = Commands.literal("debug");
        for (DebugView view : DebugView.values()) {
            debug.then(Commands.literal(view.id()).executes(ctx -> {
                // toggle returns the view's state after the flip, which the message reports.
                boolean on = DebugParticles.toggle(ctx.getSource().getPlayerOrException(), view);
                say(ctx.getSource(), "Debug view " + view.id() + (on ? " on" : " off"));
                return 1;
            }));
        }
        return debug;
    }

    // ---- answers -----------------------------------------------------------------------------

    /** An answer: to a player's action bar while their probe is quiet, to their chat otherwise. */
    private static void say(CommandSourceStack source, String text) {
        // Players get the answer through displayClientMessage, where the second argument puts it
        // on the action bar when true. Sources without a player get a normal command success.
        ServerPlayer player = source.getPlayer();
        // The quiet flag is read per call, so switching it takes effect on the very next answer.
        if (player != null) player.displayClientMessage(Component.literal(text), DebugProbe.quiet(player));
        else source.sendSuccess(() -> Component.literal(text), false);
    }
}
