package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import tremor.Tremor;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.lair.Lairs;

/**
 * Tremors joining and dividing.
 *
 * <p>Two tremors join on their own when {@link Mass} says so, or by command.
 * They go to each other; when they touch, one flows into the other, which
 * takes its mass. A police tremor can flow back into its parent the same way
 * without adding mass.
 *
 * <p>A tremor of more than mass 1 that stays calm long enough divides in two.
 */
public final class Joining {
    /** How often, in ticks, two joining tremors are pointed at each other again. */
    static final int AIM_TICKS = 10;

    /** The time two tremors go to each other without meeting. */
    static final int GIVE_UP_TICKS = 1200;

    /** A flowing tremor below this amplitude is gone. */
    static final double GONE_HEIGHT = 0.02;

    /** Half the most ticks a flowing tremor is kept before it is removed. */
    static final int GONE_TICKS = 40;

    /** How often, in ticks, free tremors are checked for joining on their own. */
    static final int LOOK_TICKS = 20;

    /** How many ticks after the split a divided-off tremor starts growing in. */
    static final int SPLIT_LAG_TICKS = 16;

    /** The lowest speed cap of a flowing tremor. */
    static final double MIN_FLOW_SPEED = 0.5;

    /**
     * One pair joining. Once they touch, {@code keeper} takes in
     * {@code giver}. A back-flow sends police {@code a} into its parent
     * {@code b}.
     */
    private static final class Join {
        /**
         * a and b never change. keeper and giver stay null until the two touch, and a non-null
         * keeper marks the flowing phase.
         */
        final TremorRuntime a;
        final TremorRuntime b;
        final Group group;
        final boolean back;
        /**
         * Reset when flowing starts, so the give-up time counts the approach and the gone time
         * counts the flow.
         */
        long since;
        TremorRuntime keeper;
        TremorRuntime giver;

        Join(TremorRuntime a, TremorRuntime b, Group group, long now) {
            this(a, b, group, now, false);
        }

        Join(TremorRuntime a, TremorRuntime b, Group group, long now, boolean back) {
            this.a = a;
            this.b = b;
            this.group = group;
            this.since = now;
            this.back = back;
        }

        boolean has(TremorRuntime tremor) {
            return tremor == a || tremor == b;
        }
    }

    /** Tremors a command asked to join into one, and who asked. */
    private static final class Group {
        final List<TremorRuntime> members;
        final UUID requester;

        Group(List<TremorRuntime> members, UUID requester) {
            this.members = members;
            this.requester = requester;
        }
    }

    /**
     * Keyed by dimension, so each level keeps its own joins and groups. clear and forget drop
     * them.
     */
    private static final Map<ResourceKey<Level>, List<Join>> JOINS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<Group>> GROUPS = new HashMap<>();

    private Joining() {
    }

    /**
     * Join the free tremors within range of a point into one.
     *
     * @return how many tremors were found
     */
    public static int merge(ServerLevel level, Vec3 where, double range, UUID requester) {
        List<TremorRuntime> near = new ArrayList<>();
        for (TremorRuntime tremor : TremorManager.runtimes(level)) {
            TremorEntity entity = tremor.entity();
            // A tremor already in a join or group is not free, so it cannot be in two command
            // groups.
            if (free(tremor) && entity.crawler().position().distance(where) <= range) {
                near.add(tremor);
            }
        }
        // A lone tremor starts no group, yet it is still counted in the result.
        if (near.size() >= 2) {
            GROUPS.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(new Group(near, requester));
        }
        return near.size();
    }

    /**
     * Whether two tremors belong together: joining, in one group, of one
     * brood, or a pair that would join.
     */
    static boolean together(TremorRuntime a, TremorRuntime b) {
        for (Join join : joins(a.level())) {
            if (join.has(a) && join.has(b)) {
                return true;
            }
        }
        for (Group group : groups(a.level())) {
            if (group.members.contains(a) && group.members.contains(b)) {
                return true;
            }
        }
        TremorEntity x = a.entity();
        TremorEntity y = b.entity();
        // Brood 0 means none, so two tremors without a brood are never together through it.
        return x != null
                && y != null
                && (x.brood() != 0 && x.brood() == y.brood()
                || Mass.wouldJoin(x.stage(), a.quarry(), x.mass(), y.stage(), b.quarry(), y.mass()));
    }

    /**
     * Divide a tremor in two.
     *
     * @return the new tremor, or null when it could not be spawned
     */
    public static TremorEntity divide(TremorRuntime parent) {
        ServerLevel level = parent.level();
        long now = level.getGameTime();
        TremorEntity p = parent.entity();
        Vec3 at = p.crawler().position();
        TremorEntity c = TremorManager.spawn(level, BlockPos.containing(at.x(), at.y(), at.z()), p.natural(), false);
        TremorRuntime child = c == null ? null : TremorManager.byInstance(level, c.instance());
        // When spawning fails the parent is left as it was.
        if (child == null) {
            return null;
        }

        // Only overridden params are copied; the others stay at the child's own defaults.
        for (Param param : Param.values()) {
            if (p.params().isOverridden(param)) {
                c.params().set(param, p.params().get(param));
            }
        }
        child.setAnger(p.anger());
        if (c.stage() != p.stage()) {
            child.forceStage(p.stage());
        }

        // The child takes over the parent's AI switch and held anger.
        child.setAi(p.aiEnabled());
        child.holdAnger(parent.angerHeld());

        // Both halves share one brood.
        int brood = p.brood() != 0 ? p.brood() : p.instance();
        p.setBrood(brood);
        c.setBrood(brood);

        int[] masses = Mass.halves(p.mass());
        Tremor.LOGGER.info("Tremor #{} of mass {} divides: it keeps {}, tremor #{} of mass {} grows out of it",
                p.instance(), p.mass(), masses[0], c.instance(), masses[1]);

        // Read before the mass is halved, so the child is placed beside the undivided parent.
        double side = p.shape().sigmaSide();
        p.setMass(masses[0]);
        p.easeMass(p.shownMass(), masses[0], now);
        c.setMass(masses[1]);
        // The child grows from 0, starting 16 ticks after the parent starts shrinking.
        c.easeMass(0.0, masses[1], now + SPLIT_LAG_TICKS);
        // The parent has to be calm for another 600 ticks before it divides again.
        p.calmSince = -1L;

        // Send the new tremor off to the side.
        Vec3 forward = p.crawler().forward();
        double[] beyond = Mass.away(at.x(), at.z(),
                forward.x(), forward.z(), side, level.random.nextDouble(), level.random.nextDouble(),
                level.random.nextDouble());
        long goal = child.snap(BlockPos.containing(beyond[0], at.y() + 1.0, beyond[1]));
        // Long.MIN_VALUE means snap found no goal, and then the child stays where it spawned.
        if (goal != Long.MIN_VALUE) {
            child.moveTo(goal, null);
        }
        return c;
    }

    /** A tremor of more than mass 1 that has stayed calm for 600 ticks divides. */
    private static void calm(ServerLevel level, long now) {
        for (TremorRuntime tremor : TremorManager.runtimes(level)) {
            TremorEntity entity = tremor.entity();
            if (entity == null) {
                continue;
            }
            // Calm means dormant, out of frenzy and free.
            boolean bored = entity.stage() == Stage.DORMANT && !entity.frenzy() && free(tremor);
            if (!bored) {
                entity.calmSince = -1L;
                continue;
            }
            // The first calm tick only starts the clock.
            if (entity.calmSince < 0L) {
                entity.calmSince = now;
                continue;
            }
            // 600 ticks is 30 seconds at 20 ticks per second.
            boolean waitedEnough = now - entity.calmSince >= Mass.CALM_TICKS;
            if (entity.mass() > 1
                    && waitedEnough
                    && !entity.massEasing(now)
                    && !Lairs.keepsWhole(level, entity)) {
                divide(tremor);
            }
        }
    }

    /** Advances the joins, groups and calm tremors of a level by one tick. */
    static void tick(ServerLevel level) {
        long now = level.getGameTime();
        List<Join> joins = joins(level);
        // Iterates over a copy, since finished joins are removed from the live list.
        for (Join join : List.copyOf(joins)) {
            if (step(join, now)) {
                joins.remove(join);
                // Lift the speed caps the join set.
                for (TremorRuntime tremor : List.of(join.a, join.b)) {
                    if (tremor.entity() != null) {
                        // Infinity means no cap.
                        tremor.entity().speedCap = Double.POSITIVE_INFINITY;
                    }
                }
            }
        }
        // A copy, since pair may remove its group.
        for (Group group : List.copyOf(groups(level))) {
            pair(level, group, now);
        }
        if (now % LOOK_TICKS == 0L) {
            look(level, now);
        }
        calm(level, now);
    }

    static void clear() {
        JOINS.clear();
        GROUPS.clear();
    }

    static void forget(ServerLevel level) {
        JOINS.remove(level.dimension());
        GROUPS.remove(level.dimension());
    }

    /** Whether a tremor is present and not busy with anything that keeps it from joining. */
    public static boolean free(TremorRuntime tremor) {
        TremorEntity entity = tremor.entity();
        // A tremor with a nonzero parent is never free, so police join only through a back-flow.
        if (entity == null || entity.leaving() || entity.absorbed() || tremor.absorbed() || Traps.pulled(tremor) || entity.parent() != 0 || Summons.answering(tremor)) {
            return false;
        }
        for (Join join : joins(tremor.level())) {
            if (join.has(tremor)) {
                return false;
            }
        }
        for (Group group : groups(tremor.level())) {
            if (group.members.contains(tremor)) {
                return false;
            }
        }
        return true;
    }

    /** Whether a tremor is still there to join. */
    private static boolean present(TremorRuntime tremor) {
        TremorEntity entity = tremor.entity();
        return entity != null && !entity.leaving() && !entity.absorbed() && !tremor.absorbed();
    }

    /** Starts a join for every pair of free tremors out of frenzy that join on their own. */
    private static void look(ServerLevel level, long now) {
        List<TremorRuntime> free = new ArrayList<>();
        for (TremorRuntime tremor : TremorManager.runtimes(level)) {
            if (free(tremor) && !tremor.entity().frenzy()) {
                free.add(tremor);
            }
        }
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                TremorRuntime aTremor = free.get(i);
                TremorRuntime bTremor = free.get(j);
                TremorEntity x = aTremor.entity();
                TremorEntity y = bTremor.entity();
                // free is checked again because a join started earlier in this loop takes its
                // tremors out. Each tremor joins at most one pair per look.
                if (x == null
                        || y == null
                        || !free(aTremor)
                        || !free(bTremor)
                        || !Mass.joinsByItself(x.stage(), aTremor.quarry(), x.mass(),
                                y.stage(), bTremor.quarry(), y.mass(), horizontal(x, y))) {
                    continue;
                }
                start(level, new Join(aTremor, bTremor, null, now), "both after the same player");
            }
        }
    }

    /** Take the next pair of a command, and forget it when no pair is left. */
    private static void pair(ServerLevel level, Group group, long now) {
        // Members that are gone are dropped every tick, before the group is checked.
        group.members.removeIf(tremor -> !present(tremor));
        // A group runs one join at a time and waits until it ends.
        for (Join join : joins(level)) {
            if (join.group == group) {
                return;
            }
        }
        // With one member left, that member holds the joined mass; with none, the group failed.
        if (group.members.size() < 2) {
            groups(level).remove(group);
            TremorEntity only = group.members.isEmpty() ? null : group.members.get(0).entity();
            tell(level, group.requester, only == null
                    ? "The tremors to join are gone"
                    : "Tremors joined into tremor #" + only.instance() + ", mass " + only.mass());
            return;
        }
        double[][] xz = new double[group.members.size()][];
        for (int i = 0; i < xz.length; i++) {
            Vec3 at = group.members.get(i).entity().crawler().position();
            xz[i] = new double[] { at.x(), at.z() };
        }
        // The result is two indices into members.
        int[] pair = Mass.nearestPair(xz);
        start(level, new Join(group.members.get(pair[0]), group.members.get(pair[1]), group, now), "a command");
    }

    /** Send two tremors to each other to join, logging the given reason. */
    static void join(TremorRuntime a, TremorRuntime b, String why) {
        start(a.level(), new Join(a, b, null, a.level().getGameTime()), why);
    }

    /** Send a police tremor back to flow into its parent. */
    static void flowBack(TremorRuntime police, TremorRuntime parent) {
        ServerLevel level = police.level();
        Join join = new Join(police, parent, null, level.getGameTime(), true);
        joins(level).add(join);
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Police #%d goes back to tremor #%d, %.0f blocks away",
                police.entity().instance(), parent.entity().instance(),
                horizontal(police.entity(), parent.entity())));
        aim(join);
    }

    /** Whether a police tremor is on its way back to its parent or flowing into it. */
    static boolean flowingBack(TremorRuntime police) {
        for (Join join : joins(police.level())) {
            if (join.back && join.a == police) {
                return true;
            }
        }
        return false;
    }

    /** Whether a police tremor has reached its parent and is flowing into it. */
    static boolean flowingIn(TremorRuntime police) {
        for (Join join : joins(police.level())) {
            if (join.back && join.a == police && join.keeper != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call off a back-flow that has not reached the parent yet. One that is
     * already flowing in is left alone.
     *
     * @return whether a back-flow was called off
     */
    static boolean callOff(TremorRuntime police) {
        for (Join join : joins(police.level())) {
            if (join.back && join.a == police && join.keeper == null) {
                // The loop returns right after removing, so the list is not iterated again once
                // changed.
                joins(police.level()).remove(join);
                stop(police);
                if (police.entity() != null) {
                    police.entity().speedCap = Double.POSITIVE_INFINITY;
                }
                return true;
            }
        }
        return false;
    }

    private static void start(ServerLevel level, Join join, String reason) {
        joins(level).add(join);
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Tremor #%d and tremor #%d go to each other to join (%s), %.0f blocks apart",
                join.a.entity().instance(), join.b.entity().instance(), reason,
                horizontal(join.a.entity(), join.b.entity())));
        aim(join);
    }

    /** One tick of one join. True when it is over. */
    private static boolean step(Join join, long now) {
        if (join.keeper == null) {
            // Gives up when either tremor is gone, or after 1200 ticks (60 seconds) without
            // touching.
            if (!present(join.a) || !present(join.b) || now - join.since > GIVE_UP_TICKS) {
                stop(join.a);
                stop(join.b);
                // The group is dropped only when both are still there and failed to meet. If one
                // is gone, the group stays, and pair prunes it and goes on.
                if (join.group != null && present(join.a) && present(join.b)) {
                    groups(join.a.level()).remove(join.group);
                    tell(join.a.level(), join.group.requester, "The tremors to join could not reach each other");
                }
                Tremor.LOGGER.info("Two tremors going to each other to join no longer do");
                return true;
            }
            TremorEntity x = join.a.entity();
            TremorEntity y = join.b.entity();
            // In a back-flow the parent always keeps.
            boolean aKeeps = !join.back && Mass.firstKeeps(x.mass(), x.instance(), y.mass(), y.instance());
            TremorEntity larger = aKeeps ? x : y;
            // They touch within three sides of the keeper.
            double contact = 3.0 * larger.shape().sigmaSide();
            double apart = horizontal(x, y);
            x.speedCap = Mass.meetingSpeed(apart, contact);
            // In a back-flow only the police is capped, and the parent keeps its own speed.
            if (!join.back) {
                y.speedCap = x.speedCap;
            }
            if (apart <= contact) {
                flow(join, aKeeps ? join.a : join.b, aKeeps ? join.b : join.a, now);
            } else if ((now - join.since) % AIM_TICKS == 0L) {
                aim(join);
            }
            return false;
        }
        // Flowing: the giver shrinks, and is removed when it is gone.
        TremorEntity keeper = join.keeper.entity();
        TremorEntity giver = join.giver.entity();
        if (giver == null) {
            return true;
        }
        if (keeper == null || keeper.leaving() || keeper.absorbed()) {
            // The keeper is gone during the flow. The giver eases back up to its own mass, which
            // flow never changed.
            giver.easeMass(giver.shownMass(), giver.mass(), now);
            stop(join.giver);
            return true;
        }
        // The giver is removed once easing is done and it is under 0.02 high. If easing is done,
        // it is also removed 80 ticks after the flow started, whatever its height.
        if (!giver.massEasing(now) && (giver.crawler().amplitude() < GONE_HEIGHT || now - join.since > GONE_TICKS * 2L)) {
            Tremor.LOGGER.info("Tremor #{} has flowed into tremor #{}, which is now of mass {}",
                    giver.instance(), keeper.instance(), keeper.mass());
            TremorManager.despawn(join.giver);
            if (join.group != null) {
                // The keeper stays in the group, so the next pair is taken from what is left.
                join.group.members.remove(join.giver);
            }
            return true;
        }
        // Keep the giver heading for the keeper.
        if ((now - join.since) % AIM_TICKS == 0L) {
            goTo(join.giver, keeper);
        }
        return false;
    }

    private static void flow(Join join, TremorRuntime keeper, TremorRuntime giver, long now) {
        join.keeper = keeper;
        join.giver = giver;
        join.since = now;
        TremorEntity k = keeper.entity();
        TremorEntity g = giver.entity();

        if (join.back) {
            // A police flowing back adds no mass to its parent.
            Tremor.LOGGER.info("Police #{} flows back into tremor #{}, which stays of mass {}",
                    g.instance(), k.instance(), k.mass());
        } else {
            int mass = k.mass() + g.mass();
            Tremor.LOGGER.info("Tremor #{} flows into tremor #{}: mass {} and {} make {}",
                    g.instance(), k.instance(), g.mass(), k.mass(), mass);
            k.setMass(mass);
            // Eased from the mass shown right now.
            k.easeMass(k.shownMass(), mass, now);
        }
        g.easeMass(g.shownMass(), 0.0, now);
        // The giver moves slowly into the keeper; in a back-flow it also
        // matches the keeper's own speed, as the keeper keeps moving.
        g.speedCap = Math.max(MIN_FLOW_SPEED, horizontal(k, g) / 2.0)
                + (join.back ? k.crawler().speed() : 0.0);
        if (!join.back) {
            // The keeper stands still while the giver flows in.
            k.speedCap = 0.0;
            // tick lifts both caps once the join is over.
            keeper.stop();
        }
        goTo(giver, k);
    }

    private static void aim(Join join) {
        TremorEntity x = join.a.entity();
        TremorEntity y = join.b.entity();
        goTo(join.a, y);
        // In a back-flow only the police moves toward the other.
        if (!join.back) {
            goTo(join.b, x);
        }
    }

    private static void goTo(TremorRuntime tremor, TremorEntity other) {
        Vec3 at = other.crawler().position();
        long goal = tremor.snap(BlockPos.containing(at.x(), at.y(), at.z()));
        if (goal != Long.MIN_VALUE) {
            tremor.moveTo(goal, null);
        }
    }

    private static void stop(TremorRuntime tremor) {
        TremorEntity entity = tremor.entity();
        // A tremor only loses its goal when its target kind is MANUAL, so other goals are kept.
        if (entity != null && entity.targetKind() == TremorEntity.TargetKind.MANUAL) {
            tremor.stop();
        }
    }

    private static void tell(ServerLevel level, UUID requester, String message) {
        // An absent or offline requester only gets the log line.
        ServerPlayer player = requester == null ? null : level.getServer().getPlayerList().getPlayer(requester);
        if (player != null) {
            player.sendSystemMessage(Component.literal(message));
        }
        Tremor.LOGGER.info(message);
    }

    private static double horizontal(TremorEntity a, TremorEntity b) {
        Vec3 p = a.crawler().position();
        return TremorManager.horizontal(b, p.x(), p.z());
    }

    private static List<Join> joins(ServerLevel level) {
        return JOINS.computeIfAbsent(level.dimension(), key -> new ArrayList<>());
    }

    private static List<Group> groups(ServerLevel level) {
        return GROUPS.computeIfAbsent(level.dimension(), key -> new ArrayList<>());
    }
}
