package tremor.entity;

import java.util.Locale;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import tremor.Tremor;
import tremor.awakening.AwakeningManager;
import tremor.config.TremorConfig;
import tremor.core.behavior.Ambush;
import tremor.core.behavior.BehaviorParams;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.behavior.SurfacePicker;
import tremor.core.math.Vec3;
import tremor.core.motion.Crawler;
import tremor.core.motion.MotionParams;
import tremor.sound.TremorSounds;

/**
 * One tremor's mind: how angry it is and so at what stage, what it does about what it hears, and
 * the two things it does about a prey it cannot crawl to ({@link Gnaw}, {@link Perch}).
 *
 * <p>Anger comes with what it hears and ebbs away, faster once it has heard nothing for a while;
 * the stage follows it, rising at each threshold and falling only a little below it. Dormant, it
 * wanders and rests. Alert, it stands still to listen (its echo goes out), then goes to what it
 * heard and listens there. Hunting, it goes after its quarry where it last heard it, and once there
 * with nothing new it searches round the spot; when the search runs out it has lost the player and
 * leaves listeners there (a huge one sends its police and sleuths). Alert or hunting on level
 * ground with nothing to do, it lies in wait, and springs on a player who steps onto it or comes at
 * it.
 */
final class TremorMind {
    /** The behaviour's fixed numbers; the thresholds come from the config instead. */
    static final BehaviorParams RULES = BehaviorParams.defaults();

    static final double TICK_SECONDS = 0.05;
    /** The anger a vibration heard at loudness 1 gives, before depth and difficulty. */
    static final double ANGER_PER_LOUDNESS = 10;
    /** Ticks between two decisions while it is on its way somewhere. */
    static final int DECIDE_TICKS = 10;
    /** How far what it heard must have moved before it is gone after anew. */
    static final double REAIM = 2.0;
    /** Within this of what it heard (across), it is there. */
    static final double THERE = 3.0;
    /** Tries to pick a spot of ground round a point. */
    static final int PICK_TRIES = 24;
    /** Ticks without a sound before the prey's sound counts as cut. */
    static final int SOUND_CUT_TICKS = 40;
    /** Below this speed the body lies still. */
    static final double STILL = 0.05;
    /** How far round a lying tremor a player is sensed coming; a player within half is on it. */
    static final double AMBUSH_SENSE = 8;
    /** The anger a spring adds. */
    static final double AMBUSH_ANGER = 30;
    /** Ticks between looks for someone to spring on. */
    static final int AMBUSH_TICKS = 5;
    /** How loud a player felt coming down counts. */
    static final double FELT = 1.0;

    private final TremorRuntime runtime;
    private final ServerLevel level;
    private final TremorEntity entity;
    private final Gnaw gnaw;
    private final Perch perch;
    private final SplittableRandom random;

    /** The player it hunts, or null. */
    private UUID quarry;
    /** Where it goes about what it heard last; null once it went there. */
    private Vec3 goal;
    /** The goal it was last sent to. */
    private Vec3 aimed;
    /** Where it lost its quarry and searches, or null. */
    private Vec3 lostAt;
    private long searchUntil = Long.MIN_VALUE;
    /** No wandering off, and no listening again, before this tick. */
    private long restUntil = Long.MIN_VALUE;
    /** It turned alert: it stands still to listen before it goes anywhere. */
    private boolean startled;
    private long freezeUntil = Long.MIN_VALUE;
    private long nextDecision = Long.MIN_VALUE;

    /** Where a struck player is thrown, the body lying in wait under it; null for none. */
    private Vec3 trap;
    /** How far down it lies, 0 to 1 ({@link Ambush#fade}). */
    private double lurk;
    private boolean lurking;
    /** Made to lie in wait by a command, whatever its stage. */
    private boolean forcedLurk;

    private String doing = "rests";

    TremorMind(TremorRuntime runtime, TremorEntity entity, long seed) {
        this.runtime = runtime;
        this.level = runtime.level();
        this.entity = entity;
        this.random = new SplittableRandom(seed);
        this.gnaw = new Gnaw(runtime, entity);
        this.perch = new Perch(runtime, entity, this);
    }

    // ---- the thresholds -------------------------------------------------------------------------

    /** The anger a stage starts at: alert at the same share of the hunt threshold as the rules'. */
    static double threshold(Stage stage) {
        double hunt = TremorConfig.COMMON.huntAt.get();
        return switch (stage) {
            case DORMANT -> 0;
            case ALERT -> hunt * RULES.alertAt() / RULES.huntAt();
            case HUNTING -> hunt;
            case AWAKENING -> TremorConfig.COMMON.awakenAt.get();
        };
    }

    private static Stage next(Stage stage) {
        return Stage.values()[stage.ordinal() + 1];
    }

    private static Stage before(Stage stage) {
        return Stage.values()[stage.ordinal() - 1];
    }

    /** Sets the anger (0 to 100) and lets the stage follow it. */
    void setAnger(double value, long now) {
        double anger = Math.max(0, Math.min(100, value));
        entity.setAnger(anger);
        Stage was = entity.stage();
        Stage stage = was;
        // Up at each threshold reached, down only once below one by the hysteresis.
        while (stage != Stage.AWAKENING && anger >= threshold(next(stage))) stage = next(stage);
        while (stage != Stage.DORMANT && anger < threshold(stage) - RULES.hysteresis()) stage = before(stage);
        if (stage != was) staged(was, stage, now);
    }

    /** Puts it at a stage, with its anger moved into that stage's band so it stays there. */
    void forceStage(Stage stage, long now) {
        double low = threshold(stage);
        double high = stage == Stage.AWAKENING ? 100 : threshold(next(stage)) - RULES.hysteresis();
        entity.setAnger(Math.max(low, Math.min(high, entity.anger())));
        Stage was = entity.stage();
        if (stage != was) staged(was, stage, now);
    }

    private void staged(Stage was, Stage stage, long now) {
        entity.setStage(stage);
        Tremor.LOGGER.info(String.format(Locale.ROOT, "Tremor #%d turns %s (anger %.1f)",
                entity.instance(), stage.name().toLowerCase(Locale.ROOT), entity.anger()));
        if (stage == Stage.DORMANT) {
            quarry = null;
            goal = null;
            lostAt = null;
            searchUntil = Long.MIN_VALUE;
        } else if (was == Stage.DORMANT && stage == Stage.ALERT) {
            startled = true;
        }
        nextDecision = now;
    }

    // ---- what it hears --------------------------------------------------------------------------

    /**
     * Something heard at {@code at}, by a player or not: it is remembered, the anger grows (unless
     * held) and, for a player, the player is its quarry. A dormant tremor that hears something loud
     * enough turns alert whatever its anger.
     *
     * @return the anger it gave
     */
    double heard(Vec3 at, ServerPlayer player, double perceived, double anger, String event, long now) {
        entity.setLastHeard(new TremorEntity.Heard(event, at, perceived, now));
        double before = entity.anger();
        if (!runtime.angerHeld()) {
            double to = before + anger;
            if (entity.stage() == Stage.DORMANT && perceived >= RULES.dormantReactLoudness()) {
                to = Math.max(to, threshold(Stage.ALERT));
            }
            setAnger(to, now);
        }
        if (player != null) {
            quarry = player.getUUID();
            gnaw.heard(quarry, at, now);
            perch.heard(quarry, at, now);
        }
        goal = at;
        return entity.anger() - before;
    }

    /** Sent to hunt at a place, for a player or none, angrier by the bonus. */
    void huntAt(Vec3 at, ServerPlayer player, double bonus, long now) {
        setAnger(Math.max(entity.anger(), threshold(Stage.HUNTING)) + bonus, now);
        if (player != null) {
            quarry = player.getUUID();
            gnaw.heard(quarry, at, now);
            perch.heard(quarry, at, now);
        }
        goal = at;
        aimed = null;
        lostAt = null;
        searchUntil = Long.MIN_VALUE;
        nextDecision = now;
    }

    /** The guarded player came down: felt where they stand, it goes for them there. */
    void felt(Vec3 at) {
        long now = level.getGameTime();
        entity.setLastHeard(new TremorEntity.Heard("felt", at, FELT, now));
        if (quarry != null) gnaw.heard(quarry, at, now);
        goal = at;
        aimed = null;
        nextDecision = now;
    }

    UUID quarry() {
        return quarry;
    }

    /** Whether it has heard nothing of late. */
    boolean soundCut(long now) {
        TremorEntity.Heard heard = entity.lastHeard();
        return heard == null || now - heard.gameTime() > SOUND_CUT_TICKS;
    }

    // ---- the tick -------------------------------------------------------------------------------

    void tick(long now, MotionParams motion) {
        boolean held = runtime.angerHeld();
        TremorEntity.Heard heard = entity.lastHeard();
        long silent = heard == null ? Long.MAX_VALUE : now - heard.gameTime();
        if (!held && !entity.frenzy()) {
            // Anger ebbs, three times as fast once it has heard nothing for a while.
            boolean quiet = silent > RULES.quietAfterSeconds() * 20;
            setAnger(entity.anger() - RULES.decayPerSecond() * TICK_SECONDS * (quiet ? RULES.quietDecayFactor() : 1),
                    now);
            if (entity.stage() == Stage.ALERT && silent > RULES.alertLoseInterestSeconds() * 20) {
                Tremor.LOGGER.info("Tremor #{} loses interest", entity.instance());
                forceStage(Stage.DORMANT, now);
            }
        }
        Stage stage = entity.stage();
        boolean ai = entity.aiEnabled() && !entity.leaving() && !entity.absorbed();
        boolean free = ai && Joining.free(runtime) && !Ritual.holds(entity) && !Routes.running(runtime);

        gnaw.tick(now, stage, !free);
        boolean guarding = perch.guard(now, stage, free && !gnaw.holds());
        perch.tick(now, motion);
        if (trap != null) {
            String over = perch.trapOver(now);
            if (over != null) {
                Tremor.LOGGER.info("Tremor #{} gives up its trap ({})", entity.instance(), over);
                trap = null;
            }
        }
        lie(now, stage);

        if (!ai) {
            doing = entity.leaving() ? "sinks away" : entity.absorbed() ? "is taken by an Awakening" : "nothing (AI off)";
            return;
        }
        if (entity.target() != null && entity.targetKind() == TremorEntity.TargetKind.MANUAL) {
            doing = "goes where it was sent";
            return;
        }
        if (gnaw.holds()) {
            doing = "gnaws its way to its prey";
            return;
        }
        if (guarding) {
            doing = perch.hidden() ? "builds up under a player out of reach" : "guards a player out of reach";
            return;
        }
        if (trap != null || forcedLurk) {
            doing = "lies in wait";
            return;
        }
        if (startled) {
            // Woken: it stands still and listens before it goes anywhere.
            startled = false;
            if (stage == Stage.ALERT && runtime.listen(now)) {
                freezeUntil = now + Math.round(RULES.alertFreezeSeconds() * 20);
            }
        }
        if (runtime.listening() || now < freezeUntil) {
            doing = "listens";
            return;
        }
        if (now < nextDecision && !runtime.bodyIdle(entity)) return;
        nextDecision = now + DECIDE_TICKS;
        if (entity.frenzy() || stage == Stage.HUNTING || stage == Stage.AWAKENING) {
            hunt(now);
        } else if (stage == Stage.ALERT) {
            seek(now);
        } else {
            wander(now);
        }
    }

    /** It got where it went. */
    void arrived(long now) {
        restUntil = now + Math.round(RULES.wanderPauseSeconds() * 20);
    }

    /** After its quarry, where it was last heard; then round there; then it has lost it. */
    private void hunt(long now) {
        if (goal != null) {
            Vec3 at = entity.crawler().position();
            boolean there = Math.hypot(at.x() - goal.x(), at.z() - goal.z()) <= THERE;
            if (!there && !runtime.bodyIdle(entity) && aimed != null && aimed.distance(goal) <= REAIM) {
                // Still on its way to about there.
                doing = "hunts " + quarryName();
                return;
            }
            if (!there) {
                aimed = goal;
                if (runtime.go(goal, TremorEntity.TargetKind.HUNT, 0, false)) {
                    doing = "hunts " + quarryName();
                    return;
                }
            }
            // There with nothing new, or no way there: it searches round the spot.
            lostAt = goal;
            searchUntil = now + Math.round(RULES.huntSearchSeconds() * 20);
            goal = null;
            aimed = null;
        }
        if (lostAt != null) {
            search(now);
            return;
        }
        // Nothing to go after: it listens now and then.
        doing = "hunts, listening";
        if (runtime.bodyIdle(entity) && now >= restUntil && runtime.listen(now)) {
            restUntil = now + Math.round(RULES.wanderPauseSeconds() * 20);
        }
    }

    private void search(long now) {
        doing = "searches where it lost " + quarryName();
        if (now >= searchUntil) {
            lost(now);
            return;
        }
        if (!runtime.bodyIdle(entity)) return;
        Vec3 to = SurfacePicker.searchTarget(runtime.graph(), lostAt, RULES.huntSearchRadius(), random, PICK_TRIES);
        if (to == null || !runtime.go(to, TremorEntity.TargetKind.SEARCH, 0, false)) {
            if (now >= restUntil && runtime.listen(now)) {
                restUntil = now + Math.round(RULES.wanderPauseSeconds() * 20);
            }
        }
    }

    /** The search ran out: the player is lost. */
    private void lost(long now) {
        Vec3 where = lostAt;
        Tremor.LOGGER.info(String.format(Locale.ROOT, "Tremor #%d has lost %s at %.0f %.0f %.0f",
                entity.instance(), quarryName(), where.x(), where.y(), where.z()));
        lostAt = null;
        searchUntil = Long.MIN_VALUE;
        if (entity.parent() != 0) {
            // A police that searched out goes back to its parent.
            Police.searchedOut(runtime);
        } else if (quarry != null) {
            Listeners.lost(runtime, where);
            if (Mass.huge(entity.mass())) Police.lost(runtime, where);
        }
        quarry = null;
        if (!runtime.angerHeld() && !entity.frenzy()) {
            // Back to alert, just under the hunt.
            setAnger(Math.min(entity.anger(), threshold(Stage.HUNTING) - RULES.hysteresis() - 0.5), now);
        }
    }

    /** Alert: it goes to what it heard, and listens there. */
    private void seek(long now) {
        if (goal != null) {
            Vec3 to = goal;
            goal = null;
            aimed = to;
            if (runtime.go(to, TremorEntity.TargetKind.HEARD, RULES.seekSearchRadius(), true)) {
                doing = String.format(Locale.ROOT, "goes to listen at %.0f %.0f %.0f", to.x(), to.y(), to.z());
            }
            return;
        }
        if (runtime.bodyIdle(entity)) doing = "keeps still, alert";
    }

    /** Dormant: now and then it wanders off to a spot round it, and rests there. */
    private void wander(long now) {
        if (!runtime.bodyIdle(entity)) return;
        if (now < restUntil) {
            doing = "rests";
            return;
        }
        restUntil = now + Math.round(RULES.wanderPauseSeconds() * 20);
        // Ground within the wander distance of a point twice that far off: at least that far away.
        Vec3 at = entity.crawler().position();
        double yaw = random.nextDouble() * 2 * Math.PI, off = 2 * RULES.minWanderDistance();
        Vec3 to = SurfacePicker.searchTarget(runtime.graph(), new Vec3(at.x() + off * Math.cos(yaw), at.y(),
                at.z() + off * Math.sin(yaw)), RULES.minWanderDistance(), random, PICK_TRIES);
        if (to != null && to.distance(at) >= RULES.minWanderDistance()
                && runtime.go(to, TremorEntity.TargetKind.ROAM, 0, false)) doing = "wanders";
    }

    // ---- lying in wait --------------------------------------------------------------------------

    /** The lying down and rising, and the spring on a player who comes. */
    private void lie(long now, Stage stage) {
        Crawler c = entity.crawler();
        boolean still = runtime.bodyIdle(entity) && c.speed() < STILL && !c.diving();
        // Moved by anything: a lie it was made to is over.
        if (!still) forcedLurk = false;
        lurking = still && entity.aiEnabled() && !entity.leaving() && !entity.absorbed() && !runtime.listening()
                && (forcedLurk || trap != null || Ambush.mayLurk(stage, c.normal(), entity.mass()));
        lurk = Ambush.fade(lurk, lurking, TICK_SECONDS);
        if (lurk < 1 || now % AMBUSH_TICKS != 0) return;
        Vec3 at = c.position();
        TremorEntity.Heard heard = entity.lastHeard();
        for (ServerPlayer player : level.players()) {
            if (!AwakeningManager.takeable(player)) continue;
            Vec3 feet = new Vec3(player.getX(), player.getY(), player.getZ());
            // On it, or coming at it from where it was last heard.
            boolean known = heard != null && player.getUUID().equals(quarry);
            if (Ambush.steppedIn(at, feet, AMBUSH_SENSE / 2)
                    || known && Ambush.coming(at, heard.position(), feet, AMBUSH_SENSE)) {
                spring(player, feet, now);
                return;
            }
        }
    }

    private void spring(ServerPlayer player, Vec3 feet, long now) {
        // The wait is over, made to or under a trap.
        forcedLurk = false;
        trap = null;
        Vec3 at = entity.crawler().position();
        level.playSound(null, at.x(), at.y(), at.z(), TremorSounds.STRIKE.get(), SoundSource.HOSTILE, 1.5F, 0.8F);
        Tremor.LOGGER.info("Tremor #{} springs from lying in wait on {}", entity.instance(),
                player.getGameProfile().getName());
        heard(feet, player, 1.0, AMBUSH_ANGER, "ambush", now);
        nextDecision = now;
    }

    /** Made to lie in wait where it is: only on level ground, and not while diving. */
    boolean forceAmbush() {
        Crawler c = entity.crawler();
        if (c.diving() || c.normal().y() < Ambush.FLOOR_NORMAL_Y) return false;
        runtime.stop();
        forcedLurk = true;
        return true;
    }

    /**
     * The small bump is at the ceiling: the body lies in wait where it is, and what is thrown down
     * is thrown at it.
     *
     * @return where struck players are thrown, or null when it cannot lie here
     */
    Vec3 setTrap(long now) {
        Crawler c = entity.crawler();
        if (c.diving() || c.normal().y() < Ambush.FLOOR_NORMAL_Y) return null;
        runtime.stop();
        trap = c.position().add(c.normal().scale(0.5));
        Tremor.LOGGER.info(String.format(Locale.ROOT, "Tremor #%d lies in wait at %.1f %.1f %.1f for what falls",
                entity.instance(), trap.x(), trap.y(), trap.z()));
        return trap;
    }

    /** Where struck players are thrown, or null. */
    Vec3 trap() {
        return trap;
    }

    /** How far down it lies, 0 to 1. */
    double lurk() {
        return lurk;
    }

    String ambush() {
        if (lurk <= 0) return "no";
        return String.format(Locale.ROOT, "%s, %.0f%% down",
                !lurking ? "rising from it" : trap != null ? "lies in wait under its trap"
                        : forcedLurk ? "lies in wait (made to)" : "lies in wait", lurk * 100);
    }

    // ---- what the runtime reads -----------------------------------------------------------------

    /** Gnawing toward a prey: something to eat stands in the way of one right now. */
    boolean gnawing() {
        return gnaw.presses();
    }

    /** Hidden under a build: its hill is down. */
    boolean hidden() {
        return perch.hidden();
    }

    /** How much bigger the hill is while it gnaws. */
    double swell(long now) {
        return gnaw.swell(now);
    }

    String behavior() {
        return doing;
    }

    /** Gone: its bites, slides, builds and small bump go too. */
    void discard() {
        gnaw.discard();
        perch.discard();
    }

    private String quarryName() {
        ServerPlayer player = quarry == null ? null : level.getServer().getPlayerList().getPlayer(quarry);
        return player != null ? player.getGameProfile().getName() : quarry != null ? "its quarry" : "what it heard";
    }
}
