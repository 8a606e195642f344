/*
 * Drives a per-level shard ritual from the level tick, with all state held in static maps keyed by
 * level and cleared when the server stops. A shard taken by the ground is recorded, answered with
 * a pulse and thump, and freezes nearby free tremors until the answer is due. When it is due, the
 * held tremors are released and, if the thrower is still online, either a ritual starts (enough
 * shards gathered) or a frenzy begins. A running ritual steps through HELD, CLOSING, GATHERING,
 * TAKING and TAKEN: risers spawn around the place, members are steered onto a ring and then toward
 * a gathering point, and meeting pairs pour their mass into one keeper. The last member crawls
 * over the player, who is blacked out, sent into the wasteland and, with enough shards, followed
 * by a rift.
 */
package tremor.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.TremorSwitch;
import tremor.advancement.TremorTriggers;
import tremor.awakening.Bog;
import tremor.awakening.Craters;
import tremor.awakening.RiftShape;
import tremor.command.ScriptStatus;
import tremor.config.TremorConfig;
import tremor.core.behavior.Mass;
import tremor.core.behavior.RitualRules;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpParams;
import tremor.depth.TrialRules;
import tremor.network.TremorBlackoutPayload;
import tremor.network.TremorRitualPayload;
import tremor.sound.TremorSounds;
import tremor.sound.TrialCues;
import tremor.wasteland.Wasteland;

/**
 * The shard ritual: nearby tremors are held still, a multitude rises around the caller, gathers in front of them and
 * pours together into one huge tremor, which takes the player into the wasteland.
 */
public final class Ritual {

    /**
     * Steering runs only on ticks where the time since the phase (or pour) began is a multiple of
     * this; at 20 ticks a second, as the code's divisions by 20.0 assume, that is four times a
     * second.
     */
    static final int AIM_TICKS = 5;

    /**
     * Horizontal radius in blocks, around the shard or the ritual's place, within which free
     * tremors are held, stopped or enlisted.
     */
    static final double NEAR = 70.0;

    /**
     * Distance offsets tried after a riser's own distance fails to spawn; a riser at 30 blocks
     * tries 30, then 24, 36 and 18, each first at the place's height and then at the ground top.
     */
    static final double[] RETRIES = {-6.0, 6.0, -12.0};

    /**
     * A new goal closer than this many blocks to the last goal sent is skipped while the tremor
     * still has a target, so members are not re-pathed every aim tick.
     */
    static final double REAIM = 1.5;

    /**
     * Amplitude below which a giver whose mass ease has finished counts as gone and is despawned.
     */
    static final double GONE_HEIGHT = 0.02;

    /**
     * Tick budget for a giver to catch its keeper; flow spreads the remaining distance over what
     * is left of it.
     */
    static final int GONE_TICKS = 20;

    /**
     * Phases run in this order; TAKEN only counts down to the take, and alone or the give-up timer
     * can jump straight to later phases.
     */
    enum Phase { HELD, CLOSING, GATHERING, TAKING, TAKEN }

    /** A giver flowing into its keeper since the given tick. */
    record Pour(TremorRuntime giver, TremorRuntime keeper, long since) {}

    /**
     * The one running ritual of a level; the tick reads and mutates it, and end drops it from
     * RITUALS.
     */
    private static final class State {
        /**
         * Kept as a UUID and looked up each tick, so a logged-out caller resolves to null instead
         * of a stale player.
         */
        final UUID player;
        final long started;
        /**
         * Sorted by delay so closing can release them with the single advancing index next.
         */
        final List<RitualRules.Riser> risers;
        /**
         * Tremors still being steered; a member that pours is moved out of this list into pours.
         */
        final List<TremorRuntime> members = new ArrayList<>();
        final List<Pour> pours = new ArrayList<>();
        /**
         * Last goal sent per runtime, keyed by identity; send uses it to skip near-identical
         * goals.
         */
        final Map<TremorRuntime, double[]> sent = new IdentityHashMap<>();
        /**
         * Null means the ritual follows the player's current position instead of a fixed point.
         */
        final net.minecraft.world.phys.Vec3 focus;
        Phase phase = Phase.HELD;
        /**
         * Game tick at which the current phase began; all phase timers count from here.
         */
        long phaseSince;
        int next;
        /**
         * Yaw in degrees of the gathering point around the place, set when gathering begins and
         * used by tear as the fallback rift direction.
         */
        double gatherYaw;
        /**
         * The last member left; stays null when alone skipped the merging.
         */
        TremorRuntime huge;
        /**
         * Tick of cover, -1 until then; the take and the bog's progress are timed from it.
         */
        long coveredAt = -1;
        Bog bog;
        /**
         * Shards given for this call, raised by shards thrown while it runs; tear turns it into
         * the rift length.
         */
        int shards;
        /**
         * Block position of the place at cover time, so later movement of the player does not move
         * the rift.
         */
        BlockPos place;

        State(ServerPlayer player, net.minecraft.world.phys.Vec3 focus, long now, Random random) {
            this.player = player.getUUID();
            this.started = now;
            this.phaseSince = now;
            this.risers = RitualRules.multitude(random);
            // Ascending delay, so the first riser not yet due ends closing's release loop.
            this.risers.sort((a, b) -> Integer.compare(a.delay(), b.delay()));
            this.focus = focus;
        }

        /**
         * The fixed focus if one was given, otherwise the player's position at each call.
         */
        net.minecraft.world.phys.Vec3 at(ServerPlayer player) {
            return focus != null ? focus : player.position();
        }
    }

    /**
     * At most one ritual per level, since start refuses while the level already has one.
     */
    private static final Map<ServerLevel, State> RITUALS = new HashMap<>();
    /** The shards the ground took, per level, until the waiting answer is due. */
    private static final Map<ServerLevel, List<RitualRules.Take>> TAKES = new HashMap<>();

    private Ritual() {}

    /** The ground took a shard - it answers, and nearby free tremors hold still until the answer is due. */
    static void shardTaken(ServerLevel level, ItemEntity shard, ServerPlayer player) {
        // Game time is used throughout so timers stop with the level's tick.
        long now = level.getGameTime();
        // Takes pile up per level until the pending answer is due and onLevelTick removes the
        // whole list.
        List<RitualRules.Take> takes = TAKES.computeIfAbsent(level, l -> new ArrayList<>());
        int count = shard.getItem().getCount();
        takes.add(new RitualRules.Take(shard.getX(), shard.getZ(), count));
        // The count RitualRules derives from all recorded takes around this shard's position; it
        // sets the answer's strength and decides later between a ritual and a frenzy.
        int gathered = RitualRules.gathered(takes, shard.getX(), shard.getZ());
        Tremor.LOGGER.info("Ritual: the ground took {} shard(s), {} given together so far", count, gathered);
        State running = RITUALS.get(level);
        // While a ritual runs, the throw only adds to its shard count (which can lengthen the
        // rift); the recorded takes are discarded and no hold or answer is scheduled.
        if (running != null) {
            takes.clear();
            running.shards += count;
            Tremor.LOGGER.info("Ritual: {} shard(s) given in all", running.shards);
            return;
        }
        // The answer sounds before any tremor is held.
        answer(level, shard, gathered);
        // A further shard while an answer is pending keeps the tremors already held and replaces
        // the pending answer, so the due tick moves to now plus ANSWER_TICKS around the latest
        // shard.
        Waiting before = WAITING.get(level);
        List<TremorRuntime> held = before == null ? new ArrayList<>() : before.held();
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            TremorEntity entity = runtime.entity();
            // Only tremors with AI still on qualify, so tremors held by an earlier shard are not
            // added twice.
            if (entity != null && entity.aiEnabled() && Joining.free(runtime)
                && TremorManager.horizontal(entity, shard.getX(), shard.getZ()) <= NEAR) {
                // AI off keeps the tremor from choosing its own moves; stop halts the move already
                // under way.
                runtime.setAi(false);
                runtime.stop();
                held.add(runtime);
            }
        }
        WAITING.put(level, new Waiting(player.getUUID(), now + RitualRules.ANSWER_TICKS, shard.getX(), shard.getZ(), held));
    }

    /** "It answers" - a pulse under the shard and a thump that grows with the shards gathered. */
    private static void answer(ServerLevel level, ItemEntity shard, int gathered) {
        // The pulse rises from the centre of the block below the shard.
        BlockPos ground = shard.blockPosition().below();
        ResonanceArrows.pulse(level, new Vec3(ground.getX() + 0.5, ground.getY() + 0.5, ground.getZ() + 0.5), Vec3.UNIT_Y);
        // Capped at 8, so volume runs from 1.2 to 2.8 and pitch from 1.0 down to 0.52; three
        // gathered shards give volume 1.8 and pitch 0.82.
        int n = Math.min(gathered, 8);
        level.playSound(null, shard.getX(), shard.getY(), shard.getZ(), TremorSounds.THUMP.get(),
            SoundSource.HOSTILE, 1.2F + 0.2F * n, 1.0F - 0.06F * n);
    }

    /**
     * A pending answer: the thrower, the due tick, the latest shard's x and z, and the tremors
     * held until then.
     */
    private record Waiting(UUID player, long due, double x, double z, List<TremorRuntime> held) {}

    private static final Map<ServerLevel, Waiting> WAITING = new HashMap<>();

    /** The distance the rift keeps from where the player stood. */
    static final double POOL_SPARED = 5.6;

    /**
     * A call without a given count uses CALL_SHARDS as its shard count.
     */
    public static boolean start(ServerPlayer player, net.minecraft.world.phys.Vec3 focus) {
        return start(player, focus, RitualRules.CALL_SHARDS);
    }

    /** A call given with its shards - the given number and place decide the tear, when a tear shall be. */
    public static boolean start(ServerPlayer player, net.minecraft.world.phys.Vec3 focus, int shards) {
        ServerLevel level = player.serverLevel();
        // Refused when this level already runs a ritual, the mod is switched off or peaceful here,
        // or the player is busy with a trial; false means nothing started and no state changed.
        if (RITUALS.containsKey(level) || TremorSwitch.off(level) || TremorSwitch.peaceful(level)
            || TrialRules.busy(player)) {
            return false;
        }
        // The multitude's layout is drawn once, from a Random seeded by the level's random.
        State state = new State(player, focus, level.getGameTime(), new Random(level.getRandom().nextLong()));
        state.shards = shards;
        // Registered before anything else, so the next level tick picks the ritual up.
        RITUALS.put(level, state);
        // A bog around the player, or shown at the focus when there is one.
        state.bog = focus == null ? Bog.open(player) : Bog.show(level, focus);
        Frenzy.calm(level);
        net.minecraft.world.phys.Vec3 p = state.at(player);
        // Free tremors near the place are only stopped now; they join as members when rise runs
        // after HOLD_TICKS.
        for (TremorRuntime candidate : TremorManager.runtimes(level)) {
            if (candidate.entity() != null && TremorManager.horizontal(candidate.entity(), p.x, p.z) <= NEAR
                && Joining.free(candidate)) {
                candidate.stop();
            }
        }
        // True only here; rise and end send false.
        PacketDistributor.sendToPlayer(player, new TremorRitualPayload(true));
        TremorTriggers.fire(TremorTriggers.RITUAL, player);
        TrialCues.ritualHush(player);
        Tremor.LOGGER.info("Ritual: called for {} at {} {} by {} shards; {} tremors will rise",
            player.getGameProfile().getName(), (int) player.getX(), (int) player.getZ(),
            shards, state.risers.size());
        tell(player, "ritual: STILL");
        return true;
    }

    /**
     * Ends without marking members as leaving; false when the level has no ritual.
     */
    public static boolean stop(ServerLevel level, String why) {
        State state = RITUALS.get(level);
        if (state == null) {
            return false;
        }
        end(level, state, why);
        return true;
    }

    /**
     * True only for the player who called the ritual running in their own current level.
     */
    public static boolean calls(ServerPlayer player) {
        State state = RITUALS.get(player.serverLevel());
        return state != null && state.player.equals(player.getUUID());
    }

    /** Whether a ritual holds this tremor, as a member or as a pouring giver. */
    static boolean holds(TremorEntity entity) {
        for (State state : RITUALS.values()) {
            for (TremorRuntime member : state.members) {
                if (member.entity() == entity) return true;
            }
            for (Pour pour : state.pours) {
                if (pour.giver().entity() == entity) return true;
            }
        }
        return false;
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Nothing advances while the level's tick rate is not running normally.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.tickRateManager().runsNormally()) {
            return;
        }
        long now = level.getGameTime();
        Waiting waiting = WAITING.get(level);
        // The pending answer resolves before the ritual steps, so a ritual it starts is ticked in
        // this same call.
        if (waiting != null && now >= waiting.due()) {
            WAITING.remove(level);
            // Held tremors get AI back whatever follows; those enlisted later by rise are switched
            // off again.
            for (TremorRuntime held : waiting.held()) {
                if (held.entity() != null) {
                    held.setAi(true);
                }
            }
            List<RitualRules.Take> takes = TAKES.remove(level);
            // Counted around the latest shard; when a running ritual cleared the takes, this is 0.
            int gathered = takes == null ? 0 : RitualRules.gathered(takes, waiting.x(), waiting.z());
            ServerPlayer thrower = level.getServer().getPlayerList().getPlayer(waiting.player());
            // An offline thrower or an already running ritual means nothing follows the answer.
            if (thrower != null && !RITUALS.containsKey(level)) {
                // Enough gathered shards start a following ritual with that count; fewer begin a
                // frenzy scaled by the count.
                if (gathered >= RitualRules.CALL_SHARDS) {
                    start(thrower, null, gathered);
                } else {
                    Frenzy.begin(level, thrower, gathered);
                }
            }
        }
        State state = RITUALS.get(level);
        if (state == null) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(state.player);
        boolean there = player != null && player.isAlive() && player.level() == level;
        // The bog only ticks when it follows the player; progress is 0 until cover, then grows by
        // one every 30 ticks, so 45 ticks after cover it is 1.5.
        if (there && state.focus == null) {
            state.bog.tick(player, state.phase == Phase.TAKEN
                ? (now - state.coveredAt) / 30.0 : 0);
        }
        // Checked before the player's presence, so a player gone after cover still reaches take,
        // which copes with a null player.
        if (state.phase == Phase.TAKEN) {
            if (now - state.coveredAt >= RitualRules.TAKE_TICKS) {
                take(level, state, player);
            }
            return;
        }
        // Before cover, a missing, dead or other-level caller ends the ritual with the members
        // sent away as leaving.
        if (!there) {
            end(level, state, "its player is gone", true);
            return;
        }
        // GIVE_UP_TICKS counts from the call, in any phase, and jumps straight to cover.
        if (now - state.started > RitualRules.GIVE_UP_TICKS) {
            cover(state, player, now, "it took too long: the oil takes them itself");
            return;
        }
        // Drops members whose entity is gone, leaving, absorbed or no longer listed by the
        // manager, before flow and the phase step read their entities.
        state.members.removeIf(m -> m.entity() == null || m.entity().leaving()
            || m.entity().absorbed() || !TremorManager.runtimes(level).contains(m));
        // Pours advance every tick in every phase before TAKEN, not only on aim ticks.
        flow(state, now);
        switch (state.phase) {
            case HELD -> {
                // The hold lasts HOLD_TICKS after the call before the multitude starts to rise.
                if (now - state.phaseSince >= RitualRules.HOLD_TICKS) {
                    rise(level, state, player, now);
                }
            }
            case CLOSING -> closing(level, state, player, now);
            case GATHERING -> gathering(level, state, player, now);
            case TAKING -> taking(level, state, player, now);
            default -> { }
        }
    }

    /** Nearby free tremors join, and the multitude starts to rise. */
    private static void rise(ServerLevel level, State state, ServerPlayer player, long now) {
        net.minecraft.world.phys.Vec3 p = state.at(player);
        state.phase = Phase.CLOSING;
        state.phaseSince = now;
        // A second sweep: tremors that became free since the call join too, and enlist skips those
        // already in.
        for (TremorRuntime runtime : TremorManager.runtimes(level)) {
            if (runtime.entity() != null && TremorManager.horizontal(runtime.entity(), p.x, p.z) <= NEAR
                && Joining.free(runtime)) {
                enlist(state, runtime);
            }
        }
        // Sent once as the hold ends; the ritual payload stays false from here on.
        PacketDistributor.sendToPlayer(player, new TremorRitualPayload(false));
        TrialCues.ritualCall(level, p.x, p.y, p.z);
        tell(player, "ritual: RISING");
    }

    /** The multitude rises one after another and closes in on a ring around the place. */
    private static void closing(ServerLevel level, State state, ServerPlayer player, long now) {
        net.minecraft.world.phys.Vec3 p = state.at(player);
        long since = now - state.phaseSince;
        // Releases every riser whose delay has passed since closing began, possibly several in one
        // tick.
        while (state.next < state.risers.size() && state.risers.get(state.next).delay() <= since) {
            RitualRules.Riser riser = state.risers.get(state.next++);
            TremorEntity risen = null;
            // Up to 1 + RETRIES.length distances along the riser's angle, each tried at the
            // place's height and then at the ground top, stopping at the first spawn.
            for (int attempt = 0; attempt <= RETRIES.length && risen == null; attempt++) {
                double d = riser.distance() + (attempt == 0 ? 0.0 : RETRIES[attempt - 1]);
                double x = p.x + Math.cos(riser.angle()) * d;
                double z = p.z + Math.sin(riser.angle()) * d;
                risen = TremorManager.spawn(level, BlockPos.containing(x, p.y, z), true, false);
                if (risen == null) risen = TremorManager.spawn(
                    level, BlockPos.containing(x, top(level, x, z), z), true, false);
            }
            // A spawned entity without a matching runtime is not enlisted.
            TremorRuntime runtime = risen == null ? null : TremorManager.byInstance(level, risen.instance());
            if (runtime != null) {
                enlist(state, runtime);
                Vec3 at = risen.crawler().position();
                level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.CRACK.get(),
                    SoundSource.HOSTILE, 4.0F, 0.5F + level.random.nextFloat() * 0.25F);
            } else {
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Ritual: no ground for one of the multitude %.0f blocks off (way %.0f degrees)",
                    riser.distance(), Math.toDegrees(riser.angle())));
            }
        }
        // With every riser out and nothing left to steer or pour, the ritual skips straight to the
        // oil taking the player.
        boolean allRisen = state.next >= state.risers.size();
        if (allRisen && state.members.isEmpty() && state.pours.isEmpty()) {
            alone(state, player, now, "none of the multitude could rise");
            return;
        }
        // Steering and the phase change below run only on aim ticks.
        if (since % AIM_TICKS != 0) {
            return;
        }
        // Meetings are settled before steering, so members that just became givers are no longer
        // sent anywhere.
        meet(state, now);
        int far = 0;
        for (TremorRuntime member : state.members) {
            Vec3 at = member.entity().crawler().position();
            double d = Math.hypot(at.x() - p.x, at.z() - p.z);
            // Members beyond 22 blocks count as stragglers for ending the phase.
            if (d > 22.0) {
                far++;
            }
            member.entity().speedCap = smooth(member.entity(), false);
            // Beyond 16 blocks a member heads for the ring of radius RING_LEAST; within it, it
            // circles along the ring, even instances one way and odd ones the other.
            double[] to = d > 16.0
                ? RitualRules.onRing(at.x(), at.z(), p.x, p.z, RitualRules.RING_LEAST)
                : RitualRules.circle(at.x(), at.z(), p.x, p.z, RitualRules.RING_LEAST,
                    (member.entity().instance() % 2 == 0 ? 1 : -1) * RitualRules.CIRCLE_STEP);
            send(level, state, member, to, p.y);
        }
        // Closing ends once all risers are out and at most STRAGGLERS are far, or after
        // CLOSE_CAP_TICKS regardless.
        if (allRisen && (far <= RitualRules.STRAGGLERS || since > RitualRules.CLOSE_CAP_TICKS)) {
            state.phase = Phase.GATHERING;
            state.phaseSince = now;
            // Following the player, the player's own yaw; with a focus, the yaw from the focus
            // toward the player, so a player 10 blocks south (+z) gives 0 degrees.
            state.gatherYaw = state.focus == null ? player.getYRot()
                : Math.toDegrees(Math.atan2(-(player.getX() - p.x), player.getZ() - p.z));
            Tremor.LOGGER.info("Ritual: {} of the multitude gather in front of {}",
                state.members.size(), player.getGameProfile().getName());
            tell(player, "ritual: GATHERING");
            // The ones far round the ring pour into their nearest kin closer to the gathering point.
            double[] gather = RitualRules.gatherAt(p.x, p.z, state.gatherYaw, RitualRules.RING_LEAST);
            List<TremorRuntime> farthestFirst = new ArrayList<>(state.members);
            // Sorted by how far round the ring each member is from the gathering point, farthest
            // first, so the loop can stop at the first one not beyond FAR_SIDE.
            farthestFirst.sort((a, b) -> Double.compare(round(b, p, gather), round(a, p, gather)));
            for (TremorRuntime member : farthestFirst) {
                double round = round(member, p, gather);
                if (round <= RitualRules.FAR_SIDE) {
                    break;
                }
                Vec3 at = member.entity().crawler().position();
                TremorRuntime nearest = null;
                for (TremorRuntime other : state.members) {
                    // The keeper is the horizontally nearest member closer round the ring; givers
                    // already poured have left members and cannot be picked.
                    if (other != member && round(other, p, gather) < round
                        && (nearest == null || TremorManager.horizontal(other.entity(), at.x(), at.z())
                            < TremorManager.horizontal(nearest.entity(), at.x(), at.z()))) {
                        nearest = other;
                    }
                }
                // A member with no one closer round the ring stays a member.
                if (nearest != null) {
                    pour(state, member, nearest, now);
                }
            }
            return;
        }
    }

    /** The multitude gathers in front of the player and pours together until one is left. */
    private static void gathering(ServerLevel level, State state, ServerPlayer player, long now) {
        net.minecraft.world.phys.Vec3 p = state.at(player);
        long since = now - state.phaseSince;
        // Every member gone and no pour left means no huge one can form.
        if (state.members.isEmpty() && state.pours.isEmpty()) {
            alone(state, player, now, "the multitude is gone");
            return;
        }
        // One member left becomes the huge one even while earlier givers are still flowing into
        // it.
        if (state.members.size() == 1) {
            state.phase = Phase.TAKING;
            state.phaseSince = now;
            state.huge = state.members.get(0);
            TremorEntity huge = state.huge.entity();
            Vec3 at = huge.crawler().position();
            level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.RAGE.get(),
                SoundSource.HOSTILE, 4.0F, 0.6F);
            // The roar is placed at the ground top above the huge one.
            TrialCues.ritualRoar(level, at.x(), top(level, at.x(), at.z()), at.z());
            Tremor.LOGGER.info("Ritual: one huge tremor #{} of mass {} is left; it comes for {}",
                huge.instance(), huge.mass(), player.getGameProfile().getName());
            tell(player, "ritual: TAKING");
            return;
        }
        if (since % AIM_TICKS != 0) {
            return;
        }
        // After GATHER_CAP_TICKS, the member Mass.firstKeeps prefers over every current pick keeps
        // all the others at once; the copy is needed because pour removes from members.
        if (since > RitualRules.GATHER_CAP_TICKS && state.members.size() > 1) {
            // Gathering took too long: all the others pour into the heaviest.
            TremorRuntime heaviest = state.members.get(0);
            for (TremorRuntime member : state.members) {
                if (Mass.firstKeeps(member.entity().mass(), member.entity().instance(),
                    heaviest.entity().mass(), heaviest.entity().instance())) {
                    heaviest = member;
                }
            }
            for (TremorRuntime member : List.copyOf(state.members)) {
                if (member != heaviest) {
                    pour(state, member, heaviest, now);
                }
            }
            return;
        }
        meet(state, now);
        // The gathering point is recomputed each aim tick from the current place, so it follows a
        // moving player.
        double[] gather = RitualRules.gatherAt(p.x, p.z, state.gatherYaw, RitualRules.RING_LEAST);
        for (TremorRuntime member : state.members) {
            Vec3 at = member.entity().crawler().position();
            member.entity().speedCap = smooth(member.entity(), false);
            send(level, state, member, RitualRules.toward(at.x(), at.z(), p.x, p.z,
                gather[0], gather[1], RitualRules.RING_LEAST, RitualRules.CIRCLE_STEP), p.y);
        }
    }

    /** The huge one crawls over the player; failing that, the oil takes them itself. */
    private static void taking(ServerLevel level, State state, ServerPlayer player, long now) {
        net.minecraft.world.phys.Vec3 p = state.at(player);
        TremorEntity huge = state.huge == null ? null : state.huge.entity();
        // No huge one, or one no longer a member, leaves only the timed fallback: after
        // ALONE_TICKS in this phase the oil covers the player.
        if (huge == null || !state.members.contains(state.huge)) {
            if (now - state.phaseSince >= RitualRules.ALONE_TICKS) {
                cover(state, player, now, "no huge one: the oil takes them itself");
            }
            return;
        }
        Vec3 at = huge.crawler().position();
        double side = huge.shape().sigmaSide();
        double d = Math.hypot(at.x() - p.x, at.z() - p.z);
        // Covered once the huge one's centre is within COVER_SIDES of its side widths of the
        // place, measured horizontally.
        if (d <= RitualRules.COVER_SIDES * side) {
            cover(state, player, now, "the huge one has them under it");
            return;
        }
        // The huge one gets TAKE_CAP_TICKS to reach the player before the oil covers them anyway.
        if (now - state.phaseSince > RitualRules.TAKE_CAP_TICKS) {
            cover(state, player, now, "the huge one could not reach them: the oil takes them itself");
            return;
        }
        if ((now - state.phaseSince) % AIM_TICKS == 0) {
            // Capped by whichever is lower, TAKE_SPEED or the smooth speed for its size.
            huge.speedCap = Math.min(RitualRules.TAKE_SPEED, smooth(huge, false));
            send(level, state, state.huge, RitualRules.past(at.x(), at.z(), p.x, p.z, side), p.y);
        }
    }

    /**
     * Switches to TAKING with no huge one, so taking waits ALONE_TICKS and then covers.
     */
    private static void alone(State state, ServerPlayer player, long now, String why) {
        state.phase = Phase.TAKING;
        state.phaseSince = now;
        state.huge = null;
        Tremor.LOGGER.info("Ritual: {}; the oil will take {} itself",
            why, player.getGameProfile().getName());
        tell(player, "ritual: TAKING");
    }

    /** The player is blacked out and the place is marked; the taking follows. */
    private static void cover(State state, ServerPlayer player, long now, String why) {
        // From here only the countdown to take runs; TAKE_TICKS after coveredAt the player is
        // taken.
        state.phase = Phase.TAKEN;
        state.coveredAt = now;
        state.place = BlockPos.containing(state.at(player));
        PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(true, RitualRules.CLOSE_TICKS));
        Tremor.LOGGER.info("Ritual: {} is taken ({}), {} s after the call",
            player.getGameProfile().getName(), why,
            String.format(Locale.ROOT, "%.1f", (now - state.started) / 20.0));
    }

    /** Taken into the wasteland - and the tear, when shards were given. */
    private static void take(ServerLevel level, State state, ServerPlayer player) {
        // Captured before entering the wasteland moves the player, so tear can spare where they
        // stood.
        net.minecraft.world.phys.Vec3 stood = player == null ? null : player.position();
        // Entering is attempted only for a living player still in this level.
        boolean taken = player != null && player.isAlive() && player.level() == level
            && Wasteland.enter(player, null, true);
        // A player who could not be taken gets the blackout lifted.
        if (player != null && !taken) {
            PacketDistributor.sendToPlayer(player, new TremorBlackoutPayload(false, RitualRules.CLOSE_TICKS));
        }
        if (taken) {
            tear(level, state, stood);
        }
        // Ends without marking members as leaving; since the phase is TAKEN, the huge one goes
        // dormant.
        end(level, state, taken ? "the player is taken into the wasteland" : "the player could not be taken");
    }

    private static void tear(ServerLevel level, State state, net.minecraft.world.phys.Vec3 stood) {
        // The rift length comes from the shards given; 0 means the ground holds and nothing is
        // torn.
        int length = RitualRules.riftLength(state.shards);
        if (state.place == null) return;
        if (length == 0) {
            Tremor.LOGGER.info("Ritual: {} shards given, the ground holds", state.shards);
            return;
        }
        // The tear runs along the line the huge tremor came from.
        double yaw = state.gatherYaw;
        // If the huge one still exists and stands more than one block from the place's centre, the
        // tear points from the place toward it; a huge one 10 blocks north (-z) gives 180 degrees.
        if (state.huge != null && state.huge.entity() != null) {
            Vec3 h = state.huge.entity().crawler().position();
            double dx = h.x() - (state.place.getX() + 0.5);
            double dz = h.z() - (state.place.getZ() + 0.5);
            if (dx * dx + dz * dz > 1.0) {
                yaw = Math.toDegrees(Math.atan2(-dx, dz));
            }
        }
        // The rift is shifted aside to spare the ground where the player stood; if no shift does, there is no rift.
        RiftShape rift = new RiftShape(length, yaw, state.place.asLong() ^ level.getSeed());
        // The player's offset from the place's centre; with no position known, the centre itself
        // is spared.
        double px = stood == null ? 0.0 : stood.x - (state.place.getX() + 0.5);
        double pz = stood == null ? 0.0 : stood.z - (state.place.getZ() + 0.5);
        // An offset that keeps the rift POOL_SPARED blocks from that point, or null when none
        // does.
        int[] shift = rift.sparing(px, pz, POOL_SPARED);
        if (shift == null) {
            Tremor.LOGGER.info("Ritual: {} shards given, but no rift spares the pool at {}",
                state.shards, state.place.toShortString());
            return;
        }
        BlockPos top = state.place.offset(shift[0], 0, shift[1]);
        Tremor.LOGGER.info("Ritual: {} shards given, more than the ground holds: a rift {} long along yaw {} at {}, {} blocks aside of the place to spare the pool",
            state.shards, length, String.format(Locale.ROOT, "%.0f", yaw), top.toShortString(),
            String.format(Locale.ROOT, "%.1f", Math.hypot(shift[0], shift[1])));
        Craters.rift(level, top, rift, "too many shards", () -> true, crater -> { });
    }

    private static void enlist(State state, TremorRuntime runtime) {
        // Idempotent: a runtime already in is left unchanged.
        if (state.members.contains(runtime)) {
            return;
        }
        // AI off, a forced hunting stage, held anger and rush speed and acceleration make the
        // member follow only the ritual's goals; end undoes these through resetParams,
        // holdAnger(false) and setAi(true).
        runtime.setAi(false);
        if (runtime.entity().stage() != Stage.HUNTING) {
            runtime.forceStage(Stage.HUNTING);
        }
        runtime.holdAnger(true);
        runtime.setParam(Param.SPEED, RitualRules.RUSH_SPEED);
        runtime.setParam(Param.ACCELERATION, RitualRules.RUSH_ACCELERATION);
        state.members.add(runtime);
    }

    /** Speed cap: a share of the smooth speed for the tremor's height and front width, lower while pouring. */
    static double smooth(TremorEntity entity, boolean pouring) {
        // The height used is the larger of the crawler's current amplitude and the config-scaled
        // larger of the shape's amplitude and the height for its current mass; the cap is a share
        // of the smooth speed for that height and front width, POURING_SHARE for givers,
        // GROWING_SHARE otherwise.
        BumpParams shape = entity.shape();
        double height = Math.max(entity.crawler().amplitude(), Math.max(shape.amplitude(),
            Mass.height(entity.params().bumpParams().amplitude(), entity.mass()))
                * TremorConfig.COMMON.amplitudeFactor(entity.stage()));
        return (pouring ? RitualRules.POURING_SHARE : RitualRules.GROWING_SHARE) * RitualRules.smoothSpeed(height, shape.sigmaFront());
    }

    /**
     * How far round the ring a member is from the gathering point, as RitualRules measures it from
     * the place.
     */
    private static double round(TremorRuntime member, net.minecraft.world.phys.Vec3 p, double[] gather) {
        Vec3 at = member.entity().crawler().position();
        return RitualRules.round(at.x(), at.z(), p.x, p.z, gather[0], gather[1]);
    }

    /** Every member up against every other - where two meet they flow into one. */
    private static void meet(State state, long now) {
        // Positions and reaches (2.2 side widths) are snapshotted first, and RitualRules.pairs
        // picks which indices meet.
        int n = state.members.size();
        double[][] xz = new double[n][];
        double[] reach = new double[n];
        for (int i = 0; i < n; i++) {
            TremorEntity entity = state.members.get(i).entity();
            Vec3 at = entity.crawler().position();
            xz[i] = new double[] {at.x(), at.z()};
            reach[i] = 2.2 * entity.shape().sigmaSide();
        }
        // All pairs are collected before any pour, because pour removes members and would shift
        // the indices the pairs refer to.
        List<TremorRuntime[]> meeting = new ArrayList<>();
        for (int[] pair : RitualRules.pairs(xz, reach)) {
            TremorRuntime a = state.members.get(pair[0]);
            TremorRuntime b = state.members.get(pair[1]);
            boolean aKeeps = Mass.firstKeeps(a.entity().mass(), a.entity().instance(),
                b.entity().mass(), b.entity().instance());
            // Ordered giver then keeper: the one Mass.firstKeeps prefers keeps the mass.
            meeting.add(aKeeps ? new TremorRuntime[] {b, a} : new TremorRuntime[] {a, b});
        }
        for (TremorRuntime[] pair : meeting) {
            pour(state, pair[0], pair[1], now);
        }
    }

    /**
     * The giver stops being steered and loses its last goal; flow moves it from here on.
     */
    private static void pour(State state, TremorRuntime giver, TremorRuntime keeper, long now) {
        state.members.remove(giver);
        state.sent.remove(giver);
        state.pours.add(pour(giver, keeper, now, "Ritual"));
    }

    /** Pour one tremor into another - the keeper takes the giver's mass, and the giver eases down to nothing. */
    static Pour pour(TremorRuntime giver, TremorRuntime keeper, long now, String who) {
        TremorEntity g = giver.entity();
        TremorEntity k = keeper.entity();
        int mass = k.mass() + g.mass();
        Tremor.LOGGER.info("{}: tremor #{} flows into tremor #{}: mass {} and {} make {}",
            who, g.instance(), k.instance(), g.mass(), k.mass(), mass);
        k.setMass(mass);
        Vec3 joined = k.crawler().position();
        TrialCues.ritualJoin(keeper.level(), joined.x(), top(keeper.level(), joined.x(), joined.z()), joined.z(), mass);
        k.easeMass(k.shownMass(), mass, now, RitualRules.POUR_TICKS);
        g.easeMass(g.shownMass(), 0.0, now, RitualRules.POUR_TICKS);
        giver.setParam(Param.AMPLITUDE_SMOOTHING, RitualRules.POUR_SMOOTHING);
        return new Pour(giver, keeper, now);
    }

    private static void flow(State state, long now) {
        flow(state.pours, now);
    }

    /** The givers run to their keepers and are despawned once they are gone. */
    static void flow(List<Pour> pours, long now) {
        // An iterator so finished pours can be removed while walking the list.
        Iterator<Pour> it = pours.iterator();
        while (it.hasNext()) {
            Pour pour = it.next();
            TremorEntity g = pour.giver().entity();
            TremorEntity k = pour.keeper().entity();
            long since = now - pour.since();
            if (g == null) {
                // The giver is already gone.
                it.remove();
                continue;
            }
            // Despawned when the keeper is gone, or when the giver's mass ease has finished and it
            // is either flatter than GONE_HEIGHT or more than 40 ticks into the pour.
            if (k == null || !g.massEasing(now) && (g.crawler().amplitude() < GONE_HEIGHT || since > 40L)) {
                TremorManager.despawn(pour.giver());
                it.remove();
                continue;
            }
            // Aim ticks counted from the pour's own start, not the phase.
            if (since % AIM_TICKS == 0) {
                Vec3 at = k.crawler().position();
                // Seconds left of GONE_TICKS, at least one aim interval: 10 ticks in gives 0.5 s,
                // so a giver 6 blocks off a keeper moving at 2 may go 2 + 12 = 14, unless its
                // pouring smooth speed is lower; from 15 ticks on it stays 0.25 s.
                double left = Math.max(AIM_TICKS, GONE_TICKS - since) / 20.0;
                g.speedCap = Math.min(smooth(g, true),
                    k.crawler().speed() + TremorManager.horizontal(g, at.x(), at.z()) / left);
                // Long.MIN_VALUE means the keeper's position gave no goal, and the giver keeps its
                // last move.
                long goal = pour.giver().snap(BlockPos.containing(at.x(), at.y(), at.z()));
                if (goal != Long.MIN_VALUE) {
                    pour.giver().moveTo(goal, null);
                }
            }
        }
    }

    private static void send(ServerLevel level, State state, TremorRuntime runtime, double[] to, double y) {
        // Skipped only when the new goal is within REAIM of the last one and the tremor still has
        // a target.
        double[] last = state.sent.get(runtime);
        if (last != null && Math.hypot(last[0] - to[0], last[1] - to[1]) < REAIM
            && runtime.entity().target() != null) {
            // Already on course for nearly this point.
            return;
        }
        // The goal is tried at the given height first and at the ground top second.
        long goal = runtime.snap(BlockPos.containing(to[0], y, to[1]));
        if (goal == Long.MIN_VALUE) {
            goal = runtime.snap(BlockPos.containing(to[0], top(level, to[0], to[1]), to[1]));
        }
        // Recorded only when the move was accepted, so a refused goal is tried again on the next
        // aim tick.
        if (goal != Long.MIN_VALUE && runtime.moveTo(goal, null)) {
            state.sent.put(runtime, to);
        }
    }

    /**
     * Ground height at the floored column, ignoring leaves.
     */
    private static int top(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mth.floor(x), Mth.floor(z));
    }

    private static void end(ServerLevel level, State state, String why) {
        end(level, state, why, false);
    }

    private static void end(ServerLevel level, State state, String why, boolean gone) {
        // Removed first, so a following answer can start a new ritual in this level.
        RITUALS.remove(level);
        for (Pour pour : state.pours) {
            // Givers still flowing are despawned instead of being handed back.
            if (pour.giver().entity() != null) {
                TremorManager.despawn(pour.giver());
            }
        }
        for (TremorRuntime member : state.members) {
            TremorEntity entity = member.entity();
            if (entity == null) {
                continue;
            }
            // An infinite cap lifts the ritual's speed limit.
            entity.speedCap = Double.POSITIVE_INFINITY;
            member.resetParams();
            member.holdAnger(false);
            // The huge one that took the player goes dormant.
            if (member == state.huge && state.phase == Phase.TAKEN) {
                member.forceStage(Stage.DORMANT);
            }
            member.setAi(true);
            // A ritual whose player vanished sends its members away and drops their targets.
            if (gone) {
                entity.setLeaving(true);
                member.dropTarget(entity);
            }
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(state.player);
        // Called even when the player is offline, with a null player.
        state.bog.close(player);
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new TremorRitualPayload(false));
            tell(player, "ritual: OVER");
        }
        Tremor.LOGGER.info("Ritual: over ({}), {} of the multitude left", why, state.members.size());
    }

    /**
     * Phase names are shown on the player's status bar.
     */
    private static void tell(ServerPlayer player, String text) {
        ScriptStatus.bar(player, text);
    }

    /**
     * All three per-level maps are emptied so no level or tremor is kept across a server restart.
     */
    public static void onServerStopped(ServerStoppedEvent event) {
        RITUALS.clear();
        TAKES.clear();
        WAITING.clear();
    }
}
