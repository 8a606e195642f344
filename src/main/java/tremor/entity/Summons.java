package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.config.TremorConfig;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.behavior.Summon;
import tremor.core.math.Vec3;
import tremor.core.shape.Ripple;
import tremor.sound.TremorSounds;

/**
 * A tremor's call: once it has hunted for {@code afterSeconds} without taking
 * anyone, it calls. A free tremor answers and runs to it, and on contact flows
 * into it, so the caller grows. If nobody is free, one may rise behind the
 * player it hunts. A call nobody answers still sends its ring out.
 */
public final class Summons {
    /** How far behind the hunted player, in blocks, an answerer rises. */
    static final int RISE_DISTANCE = 40;

    /** The volume of the call's sounds. */
    private static final float CALL_VOLUME = 4F;

    /** A call between a caller and its answerer (the caller itself when nobody answers). */
    private static final class Call {
        final TremorRuntime caller;
        final TremorRuntime answerer;
        final int callerId;
        /**
         * Game time in ticks, compared with later game times in step.
         */
        final long called;
        final boolean heldBefore;
        final List<Ritual.Pour> pours = new ArrayList<>();
        boolean ringSent;

        Call(final TremorRuntime caller, final TremorRuntime answerer, final long called) {
            this.caller = caller;
            this.answerer = answerer;
            this.callerId = caller.entity().instance();
            this.called = called;
            // Read when the call is made, before this call changes the hold.
            this.heldBefore = answerer.angerHeld();
        }
    }

    /** The call clocks, by level and tremor instance. */
    private static final Map<ServerLevel, Map<Integer, Summon.Clock>> CLOCKS = new HashMap<>();

    /** The active calls. */
    private static final Map<ServerLevel, List<Call>> CALLS = new HashMap<>();

    /**
     * The clocks that the silence is holding, by instance, so that the log
     * speaks only when the hold starts and when it is released, never once per tick.
     */
    private static final Map<ServerLevel, Set<Integer>> HOLDING = new HashMap<>();

    private Summons() {}

    /** Whether two tremors are in the same active call. */
    static boolean together(final TremorRuntime a, final TremorRuntime b) {
        for (final Call call : calls(a.level())) {
            if ((call.caller == a && call.answerer == b) || (call.caller == b && call.answerer == a)) {
                return true;
            }
        }

        return false;
    }

    /** Whether {@code runtime} is answering some call. */
    static boolean answering(final TremorRuntime runtime) {
        for (final Call call : calls(runtime.level())) {
            if (call.answerer == runtime) {
                return true;
            }
        }

        return false;
    }

    /**
     * The speed at which an answerer runs to its caller, or its own speed if it
     * is not on its way to one.
     */
    static double answerSpeed(final TremorRuntime runtime, final double own) {
        for (final Call call : calls(runtime.level())) {
            // Lone calls (caller == answerer) and calls already pouring do not change speed; only
            // an answerer still on its way does.
            if (call.answerer != runtime || call.caller == runtime || !call.pours.isEmpty()) {
                continue;
            }

            final TremorEntity c = call.caller.entity();
            final TremorEntity a = runtime.entity();
            if (c == null || a == null) {
                return own;
            }

            final Vec3 ca = c.crawler().position();
            final Vec3 aa = a.crawler().position();

            return Summon.answerSpeed(c.crawler().speed(), own,
                    Math.hypot(ca.x() - aa.x(), ca.z() - aa.z()), contact(c, a));
        }

        return own;
    }

    /** The horizontal distance at which an answerer reaches its caller. */
    private static double contact(final TremorEntity c, final TremorEntity a) {
        final double largest = Math.max(c.shape().sigmaSide(), a.shape().sigmaSide());
        // For example, sigmaSide 3 and 5 give contact at 11 blocks.
        return 2.2 * largest;
    }

    /** Whether this tremor is in a call, as caller or as answerer. */
    private static boolean inCall(final TremorRuntime runtime) {
        for (final Call call : calls(runtime.level())) {
            if (call.caller == runtime || call.answerer == runtime) {
                return true;
            }
        }

        return false;
    }

    /** Steps the active calls and lets tremors that have hunted too long without taking anyone call. */
    static void tick(final ServerLevel level) {
        final long now = level.getGameTime();
        final List<Call> calls = calls(level);
        // A copy, so that resolved calls can be removed from the live list during the loop.
        for (final Call call : List.copyOf(calls)) {
            if (step(level, call, now)) {
                calls.remove(call);
            }
        }

        final Map<Integer, Summon.Clock> clocks = CLOCKS.computeIfAbsent(level, l -> new HashMap<>());
        final boolean on = TremorConfig.COMMON.summon.enabled.get();
        final double after = TremorConfig.COMMON.summon.afterSeconds.get();
        final Set<Integer> seen = new HashSet<>();
        final Set<Integer> holding = HOLDING.computeIfAbsent(level, l -> new HashSet<>());

        // A copy, because a call can spawn a risen tremor and so add runtimes while this loop
        // runs.
        for (final TremorRuntime runtime : List.copyOf(TremorManager.runtimes(level))) {
            final TremorEntity entity = runtime.entity();
            if ((entity == null) || !on || entity.leaving() || !entity.aiEnabled()
                    || entity.parent() != 0 || answering(runtime))
                continue;

            // Only tremors marked seen keep their clocks at the end of the tick. A tremor skipped
            // above, including every tremor while summoning is off, starts again from zero.
            seen.add(entity.instance());
            final Summon.Clock clock = clocks.computeIfAbsent(entity.instance(), i -> new Summon.Clock());

            final double before = clock.seconds();
            final boolean took = entity.absorbed() || runtime.absorbed();
            /// A tremor holds its clock and does not call when:
            final boolean waiting =
                    inCall(runtime) ||                    // o ya esta en una llamada
                            entity.frenzy() ||                    // o esta en frenesi
                            Ritual.holds(entity) ||               // o tiene a alguien en el ritual
                            !Joining.free(runtime); // o ya se esta juntando
            final TremorEntity.Heard heard = entity.lastHeard();
            final boolean quiet =
                    heard == null ||                       // nunca ha oido nada
                            ((now - heard.gameTime()) * 0.05
                                    > TremorConfig.COMMON.summon.quietSeconds.get());
            // The clock runs only while the tremor hunts, has heard something lately and is not huge.
            final boolean counting = !took && !quiet
                    && (entity.stage().ordinal() >= Stage.HUNTING.ordinal())
                    && !Mass.huge(entity.mass());

            // Set.add is true only when the instance was not yet held, so the hold is logged once,
            // not every tick.
            if (quiet && clock.seconds() > 0.0 && !took
                    && entity.stage().ordinal() >= Stage.HUNTING.ordinal()
                    && holding.add(entity.instance())) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Summon: tremor #%d's clock holds at %.1f s (nothing heard for %.0f s)",
                        entity.instance(), clock.seconds(),
                        TremorConfig.COMMON.summon.quietSeconds.get()));

            } else if (counting && holding.remove(entity.instance())) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Summon: tremor #%d heard something: its clock runs on from %.1f s",
                        entity.instance(), clock.seconds()));
            }

            // A tremor that calls skips the progress log for this tick.
            if (clock.tick(0.05, entity.stage(), took, entity.mass(), waiting, quiet, after)) {
                call(level, runtime, after, now);
                continue;
            }

            // The log speaks every ten seconds of the clock, and when the clock starts again.
            if ((int) (clock.seconds() / 10.0) > (int) (before / 10.0)) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Summon: tremor #%d's clock at %.0f s of %.0f",
                        entity.instance(), clock.seconds(), after));
            } else if (before >= 5.0 && clock.seconds() == 0.0) {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Summon: tremor #%d's clock starts again after %.0f s (%s)",
                        entity.instance(), before,
                        took ? "it took someone"
                                : entity.stage().ordinal() < Stage.HUNTING.ordinal()
                                ? "it fell to " + entity.stage() : "it is huge"));
            }
        }

        // This drops clocks and hold marks of tremors that are gone or were skipped this tick.
        clocks.keySet().retainAll(seen);
        holding.retainAll(seen);
    }

    /**
     * Makes the tremor call: a free tremor answers, or, if none does, one may
     * rise behind the player it hunts while the difficulty's limit allows.
     * The call stands even if nobody answers, so its ring still goes out.
     */
    private static void call(final ServerLevel level,
                             final TremorRuntime runtime, final double after, final long now) {
        final TremorEntity caller = runtime.entity();
        final Vec3 at = caller.crawler().position();

        // Every other tremor is a candidate; Summon.answerer picks among them.
        final List<TremorRuntime> others = new ArrayList<>();
        final List<Summon.Candidate> candidates = new ArrayList<>();

        for (final TremorRuntime r : TremorManager.runtimes(level)) {
            final TremorEntity e = r.entity();
            if (r == runtime) {
                continue;
            }
            if (e == null) {
                continue;
            }

            others.add(r);
            candidates.add(new Summon.Candidate(
                    TremorManager.horizontal(e, at.x(), at.z()),
                    Joining.free(r), e.natural(),
                    e.frenzy() || !e.aiEnabled() || inCall(r) || Ritual.holds(e)));
        }

        final int pick = Summon.answerer(candidates);
        // A negative pick means no candidate is suitable.
        TremorRuntime answerer = pick >= 0 ? others.get(pick) : null;
        String from = "";

        if (answerer != null) {
            from = String.format(Locale.ROOT, "from %.0f blocks",
                    candidates.get(pick).distance());
        } else {
            // Only rises behind whoever it hunts if the current difficulty's limit has room.
            final ServerPlayer player = hunted(level, runtime, at);
            // The limit counts every runtime in the level, callers and answerers included.
            if (player != null && TremorManager.runtimes(level).size()
                    < Difficulty.current().maxTremors(TremorConfig.COMMON.spawn.maxEntities.get())) {
                final TremorEntity risen = rise(level, player);
                // spawn returns the entity; the call needs its runtime, looked up by instance.
                answerer = risen == null ? null : TremorManager.byInstance(level, risen.instance());
                if (answerer != null) {
                    from = String.format(Locale.ROOT, "risen %d blocks behind %s, %.0f blocks off",
                            RISE_DISTANCE, player.getGameProfile().getName(),
                            TremorManager.horizontal(answerer.entity(), at.x(), at.z()));
                }
            }
        }

        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Summon: tremor #%d (mass %d, %s, anger %.0f) has hunted %.0f s without taking anyone: it calls",
                caller.instance(), caller.mass(), caller.stage(), caller.anger(), after));

        // The call is heard from far off.
        level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.RUMBLE.get(),
                SoundSource.HOSTILE, CALL_VOLUME, 0.5F);

        Call call = null;
        if (answerer != null) {
            // The call must be built before holdAnger(true) below, so heldBefore records the
            // answerer's hold as it was and can be restored later.
            call = new Call(runtime, answerer, now);
            final TremorEntity a = answerer.entity();
            // A calm answerer is put back to hunting.
            if (a.stage().ordinal() < Stage.HUNTING.ordinal()) {
                answerer.forceStage(Stage.HUNTING);
            }

            // Its anger is held until it reaches the caller or is released.
            answerer.holdAnger(true);

            // The answerer's own clock starts over.
            CLOCKS.computeIfAbsent(level, l -> new HashMap<>()).remove(a.instance());

            calls(level).add(call);
            Tremor.LOGGER.info("Summon: tremor #{} (mass {}) answers tremor #{}'s call {}",
                    a.instance(), a.mass(), caller.instance(), from);
        } else {
            Tremor.LOGGER.info("Summon: nobody answers tremor #{} (none free within {} blocks, and none may rise)",
                    caller.instance(), 128);
        }

        // The caller holds still while its call goes out.
        caller.speedCap = 0.0;

        // With nobody answering, the caller still gets a call of its own, so its ring goes out.
        if (call == null) {
            // Here heldBefore is the caller's own hold; release leaves it alone because answerer
            // == caller.
            call = new Call(runtime, runtime, now);
            calls(level).add(call);
        }
    }

    /** Takes an active call one more tick. Returns true once the call has been resolved. */
    private static boolean step(final ServerLevel level, final Call call, final long now) {
        final TremorEntity c = call.caller.entity();
        final TremorEntity a = call.answerer.entity();

        // Nobody answered: the caller is its own answerer and only sends its ring.
        final boolean alone = call.answerer == call.caller;

        // Once the answerer is flowing into the caller, only the flow goes on.
        if (!call.pours.isEmpty()) {
            Ritual.flow(call.pours, now);
            if (call.pours.isEmpty() && c != null) {
                Tremor.LOGGER.info("Summon: tremor #{} is now of mass {}", c.instance(), c.mass());
            }

            return call.pours.isEmpty();
        }

        // The runtime may now carry a different entity instance than the one that called; such a
        // call is released as if its caller were gone.
        if ((c == null) || c.instance() != call.callerId || c.leaving()
                || c.absorbed() || call.caller.absorbed()) {
            release(call, c == null || c.leaving() ? "its caller is gone" : "its caller took someone");
            return true;
        }

        // The caller holds still for a second; then its ring goes out.
        final long since = now - call.called;

        // 20 ticks: the caller is pinned for one second of game time.
        if (since < Summon.HOLD_TICKS) {
            c.speedCap = 0.0;
        } else if (!call.ringSent) {
            call.ringSent = true;
            final Vec3 at = c.crawler().position();
            ResonanceArrows.callRing(level, at, Ripple.ringNormal(c.crawler().normal()));
            level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.RIPPLE.get(),
                    SoundSource.HOSTILE, CALL_VOLUME, 0.6F);

            // The caller is freed as soon as the ring goes out.
            c.speedCap = Double.POSITIVE_INFINITY;
            Tremor.LOGGER.info("Summon: tremor #{}'s ring goes out", c.instance());
        }

        if (alone) {
            // A lone call therefore ends on the tick its ring is sent, 20 ticks after the call.
            return call.ringSent; // a lone call ends once its ring is out
        }

        // The answerer must still be there to come.
        if ((a == null) || a.leaving() || a.absorbed() || call.answerer.absorbed()) {
            if ((a != null) && !a.leaving()) {
                // An answerer that took someone is still there, so its hold and pursuit are undone.
                release(call, "it took someone on its way");
                return true;
            }

            // release is not used here because the answerer is gone and has no hold or pursuit to
            // undo.
            c.speedCap = Double.POSITIVE_INFINITY;
            Tremor.LOGGER.info("Summon: tremor #{}'s answer is gone before it came", c.instance());
            return true;
        }

        final Vec3 ca = c.crawler().position();
        final Vec3 aa = a.crawler().position();
        final double distance = Math.hypot(ca.x() - aa.x(), ca.z() - aa.z());
        final double contact = contact(c, a);

        if (distance <= contact) {
            // Contact: the answerer pours into the caller.
            final boolean calm = c.stage().ordinal() < Stage.HUNTING.ordinal();
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Summon: tremor #%d reaches tremor #%d %.1f s after the call%s",
                    a.instance(), c.instance(), since / 20.0,
                    calm ? String.format(Locale.ROOT,
                            "; the caller has calmed (%s, anger %.0f), it flows in all the same: the creature has grown",
                            c.stage(), c.anger())
                            : String.format(Locale.ROOT, "; the caller goes on at %s, anger %.0f",
                            c.stage(), c.anger())));
            // The hold is restored before pouring, while the answerer is still there.
            call.answerer.holdAnger(call.heldBefore);
            call.pours.add(Ritual.pour(call.answerer, call.caller, now, "Summon"));
            c.speedCap = Double.POSITIVE_INFINITY;
            return false;
        }

        // 40 ticks is two seconds.
        if (since % 40 == 0) { // log every two seconds
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Summon: tremor #%d is %.1f blocks behind tremor #%d (it at %.1f b/s, the caller at %.1f b/s)",
                    a.instance(), distance, c.instance(),
                    a.crawler().speed(), c.crawler().speed()));
        }

        // 1800 ticks is 90 s, the figure logged below.
        if (since > 1800.0) {
            c.speedCap = Double.POSITIVE_INFINITY;
            release(call, String.format(Locale.ROOT, "it has not come in %.0f s, %.0f blocks off",
                    Summon.GIVE_UP_SECONDS, distance));
            return true;
        }

        // The answerer is re-aimed every 5 ticks, not every tick.
        if (since % 5 == 0) {
            // Aim a little ahead of a moving caller, along its heading, rather than at its center.
            final Vec3 ahead = c.crawler().forward();
            final double h = Math.hypot(ahead.x(), ahead.z());
            // Dividing by the horizontal length h makes the offset exactly min(6, distance) blocks
            // long. At 10 blocks off the goal is 6 ahead of the caller, at 3 off it is 3 ahead, so
            // a close answerer is not sent past it. A slow caller, or one heading straight up or
            // down, gets no lead.
            final double lead = c.crawler().speed() > 0.5 && h > 1e-06
                    ? Math.min(6.0, distance) / h : 0.0;

            long goal = call.answerer.snap(BlockPos.containing(
                    ca.x() + ahead.x() * lead, ca.y(), ca.z() + ahead.z() * lead));

            // snap returns Long.MIN_VALUE when it finds no spot. The caller's own position is
            // tried next, and if that fails too the answerer is not moved until the next re-aim.
            if (goal == Long.MIN_VALUE) {
                goal = call.answerer.snap(BlockPos.containing(ca.x(), ca.y(), ca.z()));
            }

            if (goal != Long.MIN_VALUE) {
                call.answerer.moveTo(goal, null);
            }
        }

        return false;
    }

    /**
     * Releases the answerer from the call: its anger hold goes back to how it
     * was, and a manual pursuit is stopped. The caller may move again.
     */
    private static void release(final Call call, final String why) {
        final TremorEntity a = call.answerer.entity();

        // A lone call has no separate answerer to restore.
        if ((call.answerer != call.caller) && (a != null)) {
            call.answerer.holdAnger(call.heldBefore);
            // Only a manual pursuit is stopped; any other target the answerer has is kept.
            if (a.targetKind() == TremorEntity.TargetKind.MANUAL) {
                call.answerer.stop();
            }

            Tremor.LOGGER.info("Summon: tremor #{} no longer answers tremor #{} ({})",
                    a.instance(), call.callerId, why);
        }

        final TremorEntity c = call.caller.entity();
        if (c != null) {
            c.speedCap = Double.POSITIVE_INFINITY;
        }
    }

    /** The player a tremor hunts: its quarry, or else the nearest player within 64 blocks. */
    private static ServerPlayer hunted(final ServerLevel level, final TremorRuntime runtime, final Vec3 at) {
        final UUID quarry = runtime.quarry();
        // The quarry counts only while online, in this level, alive, and neither spectator nor
        // creative. Otherwise the nearest such player within 64 blocks is used.
        final ServerPlayer player = quarry == null ? null : level.getServer().getPlayerList().getPlayer(quarry);
        if (player != null && player.level() == level && player.isAlive()
                && !player.isSpectator() && !player.isCreative()) {
            return player;
        }

        final Player near = level.getNearestPlayer(at.x(), at.y(), at.z(), 64.0, EntitySelector.NO_CREATIVE_OR_SPECTATOR);
        // Only a server player can be returned, so any other kind of player means nobody is
        // hunted.
        return near instanceof ServerPlayer p ? p : null;
    }

    /**
     * Tries to make a tremor rise {@link #RISE_DISTANCE} blocks behind the
     * player, turning by steps of an eighth of a half-turn to either side when
     * a spot fails.
     */
    private static TremorEntity rise(final ServerLevel level, final ServerPlayer player) {
        // With Minecraft's yaw the player faces (-sin yaw, cos yaw); cos and sin of yaw - π/2 give
        // (sin yaw, -cos yaw), the direction straight behind.
        final double back = Math.toRadians(player.getYRot()) - Math.PI / 2.0;
        for (int attempt = 0; attempt < 7; attempt++) {
            // (attempt + 1) / 2 is integer division, so the offsets run 0, -π/8, +π/8, -π/4, +π/4,
            // -3π/8, +3π/8: straight behind first, then alternating sides, never more than 3π/8
            // off the back.
            final double a = back + ((attempt + 1) / 2) * ((attempt % 2 == 0) ? 1 : -1) * Math.PI / 8.0;
            final BlockPos at = BlockPos.containing(
                    player.getX() + RISE_DISTANCE * Math.cos(a), player.getY(),
                    player.getZ() + RISE_DISTANCE * Math.sin(a));
            final TremorEntity entity = TremorManager.spawn(level, at, true, false);
            if (entity != null) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Drops the state of every level; forget drops one level's.
     */
    static void clear() {
        CLOCKS.clear();
        CALLS.clear();
        HOLDING.clear();
    }

    static void forget(final ServerLevel level) {
        CLOCKS.remove(level);
        CALLS.remove(level);
        HOLDING.remove(level);
    }

    private static List<Call> calls(final ServerLevel level) {
        // Creates the level's list on first use, so even a query leaves an empty list behind.
        return CALLS.computeIfAbsent(level, l -> new ArrayList<>());
    }
}
