package tremor.entity;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import tremor.core.behavior.DespawnClock;
import tremor.core.behavior.Mass;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.motion.Crawler;
import tremor.core.shape.BumpParams;

/**
 * One tremor as it is: its bump crawling through the ground, its mass, how angry it is and at
 * what stage, what it last heard, where it goes, and what family it belongs to. No vanilla entity
 * stands behind it; clients know it only by its {@link #instance()} through the state and shape
 * payloads. {@link TremorRuntime} drives it.
 */
public final class TremorEntity {

    /** Why the tremor goes where it goes. */
    public enum TargetKind {
        /** Sent there: by a command, a route, a join, a call, a ritual. */
        MANUAL,
        /** Wandering, or moved by what it does about a prey (gnawing, guarding, stepping aside). */
        ROAM,
        /** Going to something it heard, to listen there. */
        HEARD,
        /** Going after its quarry. */
        HUNT,
        /** Sweeping round where it lost its quarry. */
        SEARCH
    }

    /** What the tremor last heard: what, where, how loud it arrived, and when (game time). */
    public record Heard(String event, Vec3 position, double perceived, long gameTime) {
    }

    /** The knobs of this tremor that were turned ({@link Param}); the rest read as standard. */
    public static final class Params {
        private final EnumMap<Param, Double> turned = new EnumMap<>(Param.class);

        public boolean isOverridden(Param param) {
            return turned.containsKey(param);
        }

        public double get(Param param) {
            return turned.getOrDefault(param, param.standard());
        }

        public void set(Param param, double value) {
            turned.put(param, value);
        }

        /** Every knob back to standard. */
        void reset() {
            turned.clear();
        }

        /** The hill at mass 1, from the shape knobs. */
        public BumpParams bumpParams() {
            return new BumpParams(get(Param.AMPLITUDE), get(Param.SIGMA_FRONT), get(Param.SIGMA_BACK),
                    get(Param.SIGMA_SIDE), get(Param.TRAIL_LAG), get(Param.TRAIL_SIGMA), get(Param.TRAIL_DEPTH),
                    get(Param.JITTER));
        }

        public double diveCost() {
            return get(Param.DIVE_COST);
        }
    }

    private final int instance;
    private final ServerLevel level;
    private final boolean natural;
    private final Params params = new Params();
    private final DespawnClock despawnClock = new DespawnClock();
    private Crawler crawler;

    private int mass = 1;
    /** The mass shown: eased from {@code easeFrom} to {@code easeTo} over the ticks from easeStart. */
    private double easeFrom = 1;
    private double easeTo = 1;
    private long easeStart;
    private int easeTicks;

    private Stage stage = Stage.DORMANT;
    private double anger;
    private Heard lastHeard;
    private BlockPos target;
    private TargetKind targetKind = TargetKind.ROAM;

    private boolean leaving;
    private boolean absorbed;
    private boolean ai = true;
    private boolean frenzy;
    private boolean released;
    /** The instance of the huge tremor this police came out of; 0 for none. */
    private int parent;
    /** The instance shared by tremors of one brood; 0 for none. */
    private int brood;

    /** When it started to lie calm, for dividing; -1 while it is not calm. */
    long calmSince = -1L;
    /** The most it may crawl, in blocks per second; infinity for no cap. */
    double speedCap = Double.POSITIVE_INFINITY;

    TremorEntity(int instance, ServerLevel level, Crawler crawler, boolean natural) {
        this.instance = instance;
        this.level = level;
        this.crawler = crawler;
        this.natural = natural;
    }

    /** A phase that grows without bound, folded into 0 to 2π, as the clients take it. */
    public static double wrapPhase(double phase) {
        double turn = 2 * Math.PI;
        // Math.IEEEremainder would give -π to π; this keeps it at or above 0.
        double wrapped = phase % turn;
        return wrapped < 0 ? wrapped + turn : wrapped;
    }

    public int instance() {
        return instance;
    }

    public Crawler crawler() {
        return crawler;
    }

    /** Put down elsewhere: the bump is another crawler from here on. */
    void setCrawler(Crawler crawler) {
        this.crawler = crawler;
    }

    // ---- mass ---------------------------------------------------------------------------------

    /** How many tremors it is made of. */
    public int mass() {
        return mass;
    }

    /** Sets the mass; the shown mass stays as it is until {@link #easeMass} moves it. */
    public void setMass(int mass) {
        this.mass = mass;
    }

    /** The mass the hill shows now, eased between masses. */
    public double shownMass() {
        long now = level.getGameTime();
        if (now < easeStart) return easeFrom;
        if (easeTicks <= 0 || now >= easeStart + easeTicks) return easeTo;
        return Mass.eased(easeFrom, easeTo, (double) (now - easeStart) / easeTicks);
    }

    /** Eases the shown mass from one to another over {@link Mass#FLOW_TICKS}, starting at a tick. */
    public void easeMass(double from, double to, long startTick) {
        easeMass(from, to, startTick, Mass.FLOW_TICKS);
    }

    /** Eases the shown mass from one to another over the given ticks, starting at a tick. */
    public void easeMass(double from, double to, long startTick, int ticks) {
        easeFrom = from;
        easeTo = to;
        easeStart = startTick;
        easeTicks = ticks;
    }

    /** Whether the shown mass has still to reach where it is eased to; true before the ease starts. */
    public boolean massEasing(long now) {
        return now < easeStart + easeTicks;
    }

    /** The hill as it stands: the mass-1 shape grown to the shown mass. */
    public BumpParams shape() {
        return Mass.shape(params.bumpParams(), shownMass());
    }

    public Params params() {
        return params;
    }

    // ---- the mind's reading -------------------------------------------------------------------

    public Stage stage() {
        return stage;
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    /** 0 to 100. */
    public double anger() {
        return anger;
    }

    void setAnger(double anger) {
        this.anger = anger;
    }

    /** What it last heard, or null. */
    public Heard lastHeard() {
        return lastHeard;
    }

    void setLastHeard(Heard heard) {
        this.lastHeard = heard;
    }

    /** Where it goes, or null once it got there or was stopped. */
    public BlockPos target() {
        return target;
    }

    /** Why it goes to {@link #target()}, or went to the last one. */
    public TargetKind targetKind() {
        return targetKind;
    }

    void setTarget(BlockPos target, TargetKind kind) {
        this.target = target;
        this.targetKind = kind;
    }

    /** Reached or dropped: the target is gone, its kind is kept to tell what it was. */
    void clearTarget() {
        this.target = null;
    }

    public DespawnClock despawnClock() {
        return despawnClock;
    }

    // ---- flags --------------------------------------------------------------------------------

    /** It sinks away: it listens to nothing more and is gone once flat. */
    public boolean leaving() {
        return leaving;
    }

    public void setLeaving(boolean leaving) {
        this.leaving = leaving;
    }

    /** Taken by an Awakening: its bump is the Awakening's for now. */
    public boolean absorbed() {
        return absorbed;
    }

    void setAbsorbed(boolean absorbed) {
        this.absorbed = absorbed;
    }

    /** Whether its own mind steers it; set through {@link TremorRuntime#setAi}. */
    public boolean aiEnabled() {
        return ai;
    }

    void setAi(boolean ai) {
        this.ai = ai;
    }

    /** In a frenzy after one player; {@link Frenzy} knows whom. */
    public boolean frenzy() {
        return frenzy;
    }

    void setFrenzy(boolean frenzy) {
        this.frenzy = frenzy;
    }

    /** Came by itself (it goes by itself too), rather than by a command. */
    public boolean natural() {
        return natural;
    }

    /** Let out of a node. */
    public boolean released() {
        return released;
    }

    void setReleased(boolean released) {
        this.released = released;
    }

    // ---- family -------------------------------------------------------------------------------

    public int parent() {
        return parent;
    }

    void setParent(int parent) {
        this.parent = parent;
    }

    public int brood() {
        return brood;
    }

    void setBrood(int brood) {
        this.brood = brood;
    }
}
