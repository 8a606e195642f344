package tremor.entity;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import tremor.Tremor;
import tremor.config.TremorConfig;
import tremor.core.behavior.Mass;
import tremor.core.behavior.PoliceRules;
import tremor.core.behavior.Stage;
import tremor.core.behavior.SurfacePicker;
import tremor.core.math.Vec3;
import tremor.debug.DebugProbe;

/**
 * Police of huge tremors.
 *
 * A huge tremor sends police out of itself, up to three at a time. Each police is an ordinary
 * tremor that remembers its parent. It combs the ground around the parent, or goes to a place
 * the parent was asked to answer. When it has searched out, or calmed down, it flows back into
 * the parent. If the parent is gone, it becomes an ordinary tremor.
 */
public final class Police {

    /** How far past the hunt threshold a new police's anger starts. */
    static final double HUNT_MARGIN = 5.0;

    /** The radius around a comb point in which a new police picks ground to go to. */
    static final double COMB_SNAP = 3.0;

    /** A place a police is asked to go to, for which player, with what bonus. */
    private record Mark(Vec3 at, ServerPlayer player, double bonus) {}

    /** What is still going to come out of one parent. */
    private static final class Squad {
        /** Police that will still come out, without a mark to go to. */
        int pending;
        /** The marks, in the order they came, each one for its own new police. */
        final Deque<Mark> marks = new ArrayDeque<>();
        /** The earliest game tick the next police may come out. */
        long nextAt;
        /** The random direction the comb starts from. */
        final double base;
        /** How many have come out of this squad; picks the comb point of the next one. */
        int sent;

        Squad(double base) {
            this.base = base;
        }
    }

    /** Dim -> parent instance -> squad. */
    private static final Map<ResourceKey<Level>, Map<Integer, Squad>> SQUADS = new HashMap<>();
    /** The police that searched out and have not been sent back yet. */
    private static final Set<TremorRuntime> DONE = new HashSet<>();
    /** The police that are going back and the tick they started: only what it hears AFTER counts. */
    private static final Map<TremorRuntime, Long> GOING_BACK = new HashMap<>();

    private Police() {}

    // Sending out

    /**
     * Asks the tremor to send police out. It queues only as many as there is room for, with
     * what is already out or queued counted.
     *
     * @return how many it queued
     */
    public static int send(TremorRuntime parent, int count, String why) {
        if (!emits(parent)) {
            return 0;
        }
        Squad squad = squad(parent);
        // Negative room (more out and queued than three) or a negative count both clamp to zero.
        // With 2 out, 1 pending and count 3, room is 0 and nothing is queued.
        int n = Math.max(0, Math.min(count, room(parent, squad)));
        squad.pending += n;
        if (n > 0) {
            Tremor.LOGGER.info("Tremor #{} sends {} police out ({})", parent.entity().instance(), n, why);
        }
        return n;
    }

    /**
     * Sends the nearest police that is not flowing back in to a place. If there is none, a mark
     * is queued for a new police, if there is room for one.
     *
     * @return what it did, in one line
     */
    public static String answer(TremorRuntime parent, Vec3 at, ServerPlayer player, double bonus, String why) {
        if (!emits(parent)) {
            return "nobody: tremor #" + (parent.entity() == null ? 0 : parent.entity().instance()) + " sends no police now";
        }
        TremorRuntime nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (TremorRuntime police : police(parent)) {
            double d = police.entity().crawler().position().distance(at);
            // Police already flowing into the parent are never chosen, however near.
            if (Joining.flowingIn(police)) {
                continue;
            }
            if (d < best) {
                best = d;
                nearest = police;
            }
        }
        // With no free police, the mark waits for a new one, and only if there is room under the
        // three.
        if (nearest == null) {
            Squad squad = squad(parent);
            if (room(parent, squad) <= 0) {
                return "nobody: all its police are out and busy";
            }
            squad.marks.add(new Mark(at, player, bonus));
            return "a new police comes out to go there (" + why + ")";
        }
        go(nearest, at, player, bonus);
        return String.format(java.util.Locale.ROOT,
                "police #%d goes there, %.0f blocks off (%s)",
                nearest.entity().instance(), best, why);
    }

    /** The tremor lost the player: it scatters sleuths there and asks for three police. */
    static void lost(TremorRuntime runtime, Vec3 where) {
        Sleuths.scatter(runtime, where, "it lost the player");
        send(runtime, 3, "it lost the player");
    }

    /** The test hook: one police out now, or null. */
    public static TremorRuntime sendNow(TremorRuntime parent) {
        // Spawns at once, past the cap of three, the cooldown and the pending count, but still
        // advances the squad's comb index.
        if (!emits(parent)) {
            return null;
        }
        TremorEntity c = bud(parent, squad(parent), null);
        return c == null ? null : TremorManager.byInstance(parent.level(), c.instance());
    }

    // What the police tell

    /** The police has searched without finding anything. */
    static void searchedOut(TremorRuntime police) {
        DONE.add(police);
    }

    // Who is whose

    static List<TremorRuntime> police(TremorRuntime parent) {
        List<TremorRuntime> police = new ArrayList<>();
        TremorEntity p = parent.entity();
        if (p == null) {
            return police;
        }
        for (TremorRuntime runtime : TremorManager.runtimes(parent.level())) {
            TremorEntity e = runtime.entity();
            // A tremor counts as police of this parent only while its parent field holds the
            // parent's instance.
            if (e != null && e.parent() == p.instance()) {
                police.add(runtime);
            }
        }
        return police;
    }

    /** Who this police came out of. */
    public static TremorRuntime parent(TremorRuntime runtime) {
        TremorEntity e = runtime.entity();
        // A parent of 0 means the tremor is no police.
        return e != null && e.parent() != 0 ? TremorManager.byInstance(runtime.level(), e.parent()) : null;
    }

    // The logistics

    static void tick(ServerLevel level) {
        long now = level.getGameTime();

        Map<Integer, Squad> squads = SQUADS.get(level.dimension());
        if (squads != null) {
            // Iterates over a copy because entries of gone parents are removed inside the loop.
            for (Map.Entry<Integer, Squad> entry : List.copyOf(squads.entrySet())) {
                TremorRuntime parent = TremorManager.byInstance(level, entry.getKey());
                Squad squad = entry.getValue();
                if (parent == null) {
                    squads.remove(entry.getKey());
                    continue;
                }
                // Also drops the pending and marked ones of a parent that is no longer huge or
                // present, while keeping the squad and its comb index.
                if (!emits(parent)) {
                    // It shrank, it is leaving, or it dissolved: the ones not yet out no longer
                    // come out. The ones already out remain and end what they were doing.
                    squad.pending = 0;
                    squad.marks.clear();
                    continue;
                }
                if ((squad.pending <= 0 && squad.marks.isEmpty()) || now < squad.nextAt) {
                    continue;
                }
                // Never more than three out at once; the queue waits here without using anything
                // up.
                if (police(parent).size() >= 3) {
                    continue;
                }
                // Marks always go before plain pending police, and pending drops only when no mark
                // was taken. Either is used up before the spawn is tried.
                Mark mark = squad.marks.poll();
                if (mark == null) {
                    squad.pending--;
                }
                // The 15-tick wait starts only after a successful spawn, so a failed one lets the
                // next try run on the following tick.
                if (bud(parent, squad, mark) != null) {
                    squad.nextAt = now + PoliceRules.INTERVAL_TICKS;
                }
            }
        }

        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity e = runtime.entity();
            if (e == null || e.parent() == 0) {
                continue;
            }
            TremorRuntime parent = parent(runtime);
            // Clearing the parent also drops it from DONE and GOING_BACK, so it is not sent back
            // to a later tremor.
            if (parent == null) {
                // Its parent is gone: it becomes an ordinary tremor.
                e.setParent(0);
                DONE.remove(runtime);
                GOING_BACK.remove(runtime);
                Tremor.LOGGER.info("Police #{}: its huge tremor is gone, it is an ordinary tremor now", e.instance());
                continue;
            }
            // A police going back stays in this branch until it stops flowing back or is turned
            // around; it is not checked for calm again meanwhile.
            Long since = GOING_BACK.get(runtime);
            if (since != null) {
                if (!Joining.flowingBack(runtime)) {
                    GOING_BACK.remove(runtime);
                    continue;
                }
                // Only a sound heard strictly after the tick it turned back counts, so what sent
                // it home cannot call it off. It stays going back if callOff refuses.
                if (e.stage() != Stage.DORMANT && e.lastHeard() != null
                        && e.lastHeard().gameTime() > since
                        && Joining.callOff(runtime)) {
                    GOING_BACK.remove(runtime);
                    Tremor.LOGGER.info("Police #{} heard something ({}) on its way back: it hunts again", e.instance(), e.lastHeard().event());
                }
                continue;
            }
            // A searched-out or dormant police waits in DONE until its parent is present and it is
            // itself not leaving or absorbed.
            boolean calm = DONE.contains(runtime) || e.stage() == Stage.DORMANT;
            if (!calm || !present(parent) || e.leaving() || e.absorbed()) {
                continue;
            }
            // Stamp the start tick before flowBack, so anything heard from now on can turn it
            // around.
            DONE.remove(runtime);
            GOING_BACK.put(runtime, now);
            Joining.flowBack(runtime, parent);
        }

        // Drops runtimes whose entity is gone, so neither set keeps dead police.
        DONE.removeIf(r -> r.entity() == null);
        GOING_BACK.keySet().removeIf(r -> r.entity() == null);
    }

    static void clear() {
        SQUADS.clear();
        DONE.clear();
        GOING_BACK.clear();
    }

    /**
     * Forgets only what belongs to this level; squads of other dimensions stay.
     */
    static void forget(ServerLevel level) {
        SQUADS.remove(level.dimension());
        DONE.removeIf(r -> r.level() == level);
        GOING_BACK.keySet().removeIf(r -> r.level() == level);
    }

    // Readings and the command

    /** The line of one tremor that has to do with police, or null. */
    public static String describe(TremorRuntime runtime) {
        TremorEntity e = runtime.entity();
        if (e == null) {
            return null;
        }
        TremorRuntime parent = parent(runtime);
        // Flowing in is shown before going back, and going back before searched out.
        if (parent != null) {
            return String.format(java.util.Locale.ROOT,
                    "Police of tremor #%d%s",
                    e.parent(),
                    Joining.flowingIn(runtime) ? ", flowing back into it"
                    : GOING_BACK.containsKey(runtime) ? ", going back to it"
                    : DONE.contains(runtime) ? ", searched out" : "");
        }
        if (!Mass.huge(e.mass())) {
            return null;
        }
        StringBuilder text = new StringBuilder("Huge: police out");
        List<TremorRuntime> police = police(runtime);
        if (police.isEmpty()) {
            text.append(" none");
        }
        for (TremorRuntime p : police) {
            Vec3 at = p.entity().crawler().position();
            text.append(String.format(java.util.Locale.ROOT,
                    " #%d (%s, %.0f blocks off)",
                    p.entity().instance(),
                    p.entity().stage().name().toLowerCase(java.util.Locale.ROOT),
                    at.distance(e.crawler().position())));
        }
        Map<Integer, Squad> squads = SQUADS.get(runtime.level().dimension());
        Squad squad = squads == null ? null : squads.get(e.instance());
        if (squad != null && squad.pending + squad.marks.size() > 0) {
            text.append(String.format(java.util.Locale.ROOT, "; %d more to come out", squad.pending + squad.marks.size()));
        }
        text.append(String.format(java.util.Locale.ROOT, "; %d sleuths crawling", Sleuths.count(runtime)));
        return text.toString();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Without an argument three are asked for; the argument allows 1 to 3.
        return Commands.literal("police")
                .executes(ctx -> send(ctx, 3))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 3))
                        .executes(ctx -> send(ctx, IntegerArgumentType.getInteger(ctx, "count"))));
    }

    private static int send(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack source = ctx.getSource();
        TremorRuntime runtime = target(source);
        if (runtime == null) {
            return 0;
        }
        int sent = send(runtime, count, "a command");
        // Zero covers both a full squad and a tremor that sends no police now; the message names
        // both.
        if (sent == 0) {
            source.sendFailure(Component.literal("Tremor #" + runtime.entity().instance()
                    + " has " + police(runtime).size() + " police out already, or sends none now"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                "Tremor #%d sends %d police out",
                runtime.entity().instance(), sent)), false);
        return sent;
    }

    /** The huge tremor the command means: the probed one, or its parent if it is a police. */
    static TremorRuntime target(CommandSourceStack source) {
        TremorRuntime runtime = DebugProbe.tremor(
                source.getLevel(), source.getPlayer(),
                source.getPosition().x, source.getPosition().y, source.getPosition().z);
        if (runtime == null || runtime.entity() == null) {
            source.sendFailure(Component.literal("No tremor here"));
            return null;
        }
        TremorRuntime parent = parent(runtime);
        // A police is redirected to its parent, which is returned without checking whether it is
        // still huge.
        if (parent != null) {
            return parent;
        }
        if (!Mass.huge(runtime.entity().mass())) {
            source.sendFailure(Component.literal(String.format(java.util.Locale.ROOT,
                    "Tremor #%d is not huge (mass %d, huge from %d: /tremor mass %d)",
                    runtime.entity().instance(), runtime.entity().mass(),
                    4,
                    4)));
            return null;
        }
        return runtime;
    }

    // Internals

    /** Does this tremor send police out now: it is huge and present. */
    private static boolean emits(TremorRuntime parent) {
        TremorEntity p = parent.entity();
        return p != null && Mass.huge(p.mass()) && present(parent);
    }

    private static boolean present(TremorRuntime parent) {
        TremorEntity p = parent.entity();
        return p != null && !p.leaving() && !p.absorbed() && !parent.absorbed();
    }

    /** How many more may be queued, with what is already out, pending and marked counted. */
    private static int room(TremorRuntime parent, Squad squad) {
        // Can go below zero, e.g. 2 out, 1 pending and 1 mark gives -1; callers treat anything up
        // to 0 as full.
        return 3
                - police(parent).size()
                - squad.pending
                - squad.marks.size();
    }

    private static Squad squad(TremorRuntime parent) {
        ServerLevel level = parent.level();
        // One squad per parent instance per dimension. Its base angle, in [0, 2π), is drawn once
        // and kept, so every comb point of this parent shares it.
        return SQUADS.computeIfAbsent(level.dimension(), d -> new HashMap<>())
                .computeIfAbsent(parent.entity().instance(),
                        i -> new Squad(level.getRandom().nextDouble() * Math.PI * 2));
    }

    /** Turns a police around: it stops going back and hunts at the given place. */
    private static void go(TremorRuntime police, Vec3 at, ServerPlayer player, double bonus) {
        // Calls off any flow back and clears both return states before the new hunt, so tick does
        // not send it home again at once.
        Joining.callOff(police);
        GOING_BACK.remove(police);
        DONE.remove(police);
        police.huntAt(at, player, bonus);
    }

    /** Spawns one police on its parent and sends it hunting, at a mark or a comb point. */
    private static TremorEntity bud(TremorRuntime parent, Squad squad, Mark mark) {
        ServerLevel level = parent.level();
        long now = level.getGameTime();
        TremorEntity p = parent.entity();

        // It is born where its parent is.
        Vec3 at = p.crawler().position();
        TremorEntity c = TremorManager.spawn(level, BlockPos.containing(at.x(), at.y(), at.z()), p.natural(), false);
        TremorRuntime child = c == null ? null : TremorManager.byInstance(level, c.instance());
        if (child == null) {
            return null;
        }

        // It takes over the parent's overridden params and its brood.
        for (Param param : Param.values()) {
            if (p.params().isOverridden(param)) {
                c.params().set(param, p.params().get(param));
            }
        }
        // A parent with no brood yet takes its own instance as brood, e.g. tremor #7 with brood 0
        // gives both it and its police brood 7, so all its police share one brood.
        int brood = p.brood() != 0 ? p.brood() : p.instance();
        p.setBrood(brood);
        c.setBrood(brood);
        c.setParent(p.instance());

        // It is born tiny and grows in.
        c.setMass(1);
        c.easeMass(0.0, 1.0, now + 16L);

        // It starts hunting, with what the parent last heard.
        c.setLastHeard(p.lastHeard());
        double hunt = TremorConfig.COMMON.huntAt.get();
        double top = TremorConfig.COMMON.awakenAt.get();
        // Anger is the parent's, capped at awakenAt - 1 and raised to at least huntAt + 5; the
        // floor wins if they cross. With huntAt 20 and awakenAt 50: parent 80 gives 49, parent 10
        // gives 25.
        child.setAnger(Math.max(hunt + HUNT_MARGIN, Math.min(top - 1.0, p.anger())));

        // It goes to the mark, or else to the next comb point, snapped to ground if there is any.
        Vec3 aim = mark == null ? null : mark.at();
        if (aim == null) {
            double[] xz = PoliceRules.combPoint(at.x(), at.z(), squad.sent, squad.base,
                    level.getRandom().nextDouble(), level.getRandom().nextDouble());
            Vec3 point = new Vec3(xz[0], at.y(), xz[1]);
            // Looks for ground within COMB_SNAP of the comb point; if none is found the raw point,
            // at the parent's height, is used.
            Vec3 ground = SurfacePicker.searchTarget(child.graph(), point, COMB_SNAP,
                    new SplittableRandom(level.getRandom().nextLong()), 24);
            aim = ground != null ? ground : point;
        }
        // Counts marked police too, so a mark still moves the comb on to the next point.
        squad.sent++;
        // A comb police hunts for no player and with no bonus.
        child.huntAt(aim, mark == null ? null : mark.player(), mark == null ? 0.0 : mark.bonus());

        Tremor.LOGGER.info(String.format(java.util.Locale.ROOT,
                "Police #%d comes out of tremor #%d and goes to %.0f %.0f %.0f (%s)",
                c.instance(), p.instance(), aim.x(), aim.y(), aim.z(),
                mark != null ? "to answer a mark" : "to comb the ground"));
        return c;
    }
}
