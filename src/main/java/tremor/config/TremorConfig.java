/*
 * Declares the mod's two NeoForge ModConfigSpec configs and the helpers that read them. The static
 * block builds each section against its own builder and then freezes that builder into a spec.
 * Constructors define values in order: a nested section pushes a named group, defines its keys and
 * pops, so its keys land under that group in the TOML. Callers reach values through the public
 * handles and call get() when they need the value. hearingParams, depth, leap, amplitudeFactor and
 * wastelandReach combine the raw values with Difficulty, Depth or the client's render distance.
 */
package tremor.config;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

import tremor.core.behavior.Depth;
import tremor.core.behavior.Stage;
import tremor.core.hearing.HearingParams;

/**
 * The mod's two configs: COMMON (config/tremor-common.toml, loaded on both sides) and CLIENT
 * (config/tremor-client.toml, only on a physical client). Each field is a handle read when it is
 * used, never a copy, so a change in the file or on the config screen shows at the next read.
 */
public final class TremorConfig {
    /**
     * Prefix of every translation key, so a value's key reads e.g.
     * "tremor.configuration.spawn.maxEntities", mirroring its path in the file.
     */
    private static final String KEY = "tremor.configuration";

    /**
     * COMMON and CLIENT hold the value handles. COMMON_SPEC and CLIENT_SPEC are the frozen specs
     * built from the same two builders.
     */
    public static final Common COMMON;
    public static final ModConfigSpec COMMON_SPEC;
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Each section takes its keys from the builder, and build() freezes what it was given, so
        // the section is made before its spec.
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        // The Common constructor registers all its keys on this builder, and its nested sections'
        // keys too.
        COMMON = new Common(common);
        COMMON_SPEC = common.build();
        // The client settings go on a builder of their own, so they end up in a separate spec and
        // file from the common ones.
        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        CLIENT = new Client(client);
        CLIENT_SPEC = client.build();
    }

    /**
     * Only static members; never instantiated.
     */
    private TremorConfig() {}

    /**
     * The server's spawn protection radius in this level (blocks, a square round the world spawn);
     * 0 where there is none. As in vanilla only a dedicated server protects its spawn, and only in
     * the overworld.
     */
    public static int spawnProtection(Level level) {
        // getServer() is null on a client-side level, which gives 0 here.
        MinecraftServer server = level.getServer();
        // Single-player and LAN games run an integrated server, where isDedicatedServer() is
        // false, so they get 0 too.
        return server != null && server.isDedicatedServer() && level.dimension() == Level.OVERWORLD
                ? server.getSpawnProtectionRadius() : 0;
    }

    /** How the fingers of a lair's grip end on the client once torn off. */
    public enum GripEnding {
        /** The finger turns to stone where it stood and crumbles as the server says. */
        PETRIFY,
        /** The finger withers away. */
        WITHER,
        /** The finger recoils, leaving a wound where it stood. */
        RECOIL
    }

    /** Settings both sides read. */
    public static final class Common {
        /**
         * Public handles are read by other parts through get(); the two maps and frenzyLeap below
         * are private and reached only through leap and amplitudeFactor.
         */
        public final ModConfigSpec.EnumValue<Difficulty> difficulty;
        public final ModConfigSpec.DoubleValue hearingThreshold;
        public final ModConfigSpec.DoubleValue hearingDistance;
        public final ModConfigSpec.DoubleValue huntAt;
        public final ModConfigSpec.DoubleValue awakenAt;
        public final ModConfigSpec.IntValue depthShallowY;
        public final ModConfigSpec.IntValue depthDeepY;
        public final ModConfigSpec.DoubleValue depthHearingFactor;
        public final ModConfigSpec.DoubleValue depthAngerFactor;
        public final ModConfigSpec.DoubleValue depthSpeedFactor;
        public final ModConfigSpec.DoubleValue despawnFarSeconds;
        public final ModConfigSpec.DoubleValue despawnQuietSeconds;
        public final ModConfigSpec.IntValue syncInterval;
        public final ModConfigSpec.DoubleValue syncRange;
        public final ModConfigSpec.IntValue pathMaxNodes;
        public final ModConfigSpec.IntValue maxDiveDepth;
        public final ModConfigSpec.IntValue minGroundWidth;
        public final ModConfigSpec.BooleanValue eatBlocks;
        public final ModConfigSpec.BooleanValue eatContainers;
        public final ModConfigSpec.BooleanValue devourMobs;
        public final ModConfigSpec.BooleanValue contactStalactites;
        public final ModConfigSpec.BooleanValue contactBuildUp;
        public final ModConfigSpec.DoubleValue contactLift;
        public final ModConfigSpec.DoubleValue transitionVolume;
        public final ModConfigSpec.BooleanValue trap;
        public final ModConfigSpec.IntValue nodeCapacity;
        public final ModConfigSpec.IntValue bellyOldCaches;
        /**
         * Filled in the constructor for DORMANT, ALERT, HUNTING and AWAKENING, each entry a handle
         * under the "leap" group.
         */
        private final Map<Stage, ModConfigSpec.IntValue> leaps = new EnumMap<>(Stage.class);
        private final ModConfigSpec.IntValue frenzyLeap;
        /**
         * Filled the same way under the "amplitude" group.
         */
        private final Map<Stage, ModConfigSpec.DoubleValue> amplitudes = new EnumMap<>(Stage.class);
        public final Spawn spawn;
        public final Voice voice;
        public final Listeners listeners;
        public final Stalactites stalactites;
        public final Echo echo;
        public final Summon summon;
        public final Awakening awakening;
        public final Hollow hollow;
        public final Marks marks;
        public final Trial trial;
        public final LairConfig lair;
        public final WorldLairConfig worldLair;

        /**
         * Top-level keys are defined first. The leap and amplitude groups and then each nested
         * section follow, each one popping what it pushed, so the builder is back at the root when
         * the next begins.
         */
        Common(ModConfigSpec.Builder b) {
            // defineEnum stores the preset's name in the file, and NORMAL is used when the key is
            // missing.
            difficulty = b.comment("A preset over the settings below. NORMAL leaves them as they are; CALM, HARD and",
                            "NIGHTMARE scale how much the tremors hear, how angry and fast they get, how many come,",
                            "how long the build-up and the hollow last, and what a defeat does")
                    .translation(KEY + ".difficulty")
                    .defineEnum("difficulty", Difficulty.NORMAL);

            // The threshold is scaled by the difficulty's rung when it is read: CALM raises it,
            // HARD and NIGHTMARE lower it.
            hearingThreshold = b.comment("The faintest vibration a tremor still hears, as it arrives through the ground",
                            "(a step's loudness, spread over the distance and worn down by what it passes through)")
                    .translation(KEY + ".hearingThreshold")
                    .defineInRange("hearingThreshold", 0.05, 0.001, 10.0);
            // A hard cut-off: beyond it nothing is heard, whatever the threshold says.
            hearingDistance = b.comment("Beyond this distance (blocks) nothing is heard, however loud")
                    .translation(KEY + ".hearingDistance")
                    .defineInRange("hearingDistance", 96.0, 1.0, 512.0);

            // Anger runs from 0 to 100. With 20 and 50, a child of the police starts between 25
            // and 49.
            huntAt = b.comment("The anger at which a tremor starts hunting (of 100)")
                    .translation(KEY + ".huntAt")
                    .defineInRange("huntAt", 20.0, 0.0, 100.0);
            // The awakening point; the worked example above takes its default of 50 as the police
            // child's upper bound.
            awakenAt = b.comment("The anger at which a hunting tremor awakens (of 100)")
                    .translation(KEY + ".awakenAt")
                    .defineInRange("awakenAt", 50.0, 0.0, 100.0);

            // Shallow must lie above deep, or no tremor counts as deep at all.
            depthShallowY = b.comment("Tremors below this height start to feel their depth")
                    .translation(KEY + ".depthShallowY")
                    .defineInRange("depthShallowY", 48, -64, 320);
            // The deep bound, with a default of -32 against a shallow bound of 48. So the depth
            // effect grows over 80 blocks of height.
            depthDeepY = b.comment("...and feel it whole at this height and below; between the two it grows evenly")
                    .translation(KEY + ".depthDeepY")
                    .defineInRange("depthDeepY", -32, -64, 320);
            // In the Nether there is no depth to share: each factor applies whole there.
            depthHearingFactor = b.comment("How much better a deep tremor hears (1 = no different). In the Nether",
                            "this and the two below apply whole")
                    .translation(KEY + ".depthHearingFactor")
                    .defineInRange("depthHearingFactor", 1.5, 0.1, 4.0);
            // Passed to depth(...) like the other two factors, so it is scaled by height the same
            // way.
            depthAngerFactor = b.comment("How much faster a deep tremor angers (1 = no different)")
                    .translation(KEY + ".depthAngerFactor")
                    .defineInRange("depthAngerFactor", 1.25, 0.1, 4.0);
            // Same scaling by height as the other two factors.
            depthSpeedFactor = b.comment("How much faster a deep tremor moves (1 = no different)")
                    .translation(KEY + ".depthSpeedFactor")
                    .defineInRange("depthSpeedFactor", 1.2, 0.1, 4.0);

            // Only tremors that came by themselves sink away; the default 60 seconds is 1200
            // ticks.
            despawnFarSeconds = b.comment("A tremor that came by itself sinks away after this long with no player near",
                            "(seconds)")
                    .translation(KEY + ".despawnFarSeconds")
                    .defineInRange("despawnFarSeconds", 60.0, 5.0, 3600.0);
            // A second, separate clock; the comment ties it to the same self-spawned tremors as
            // the one above.
            despawnQuietSeconds = b.comment("...or after this long without hearing anything (seconds)")
                    .translation(KEY + ".despawnQuietSeconds")
                    .defineInRange("despawnQuietSeconds", 300.0, 5.0, 7200.0);

            // With the default of 5 ticks, state goes out four times a second.
            syncInterval = b.comment("How often a tremor's state is sent to the players near it (ticks)")
                    .translation(KEY + ".syncInterval")
                    .defineInRange("syncInterval", 5, 1, 100);
            // Only players within this distance of a tremor are sent its state.
            syncRange = b.comment("How far from a tremor players are sent its state (blocks)")
                    .translation(KEY + ".syncRange")
                    .defineInRange("syncRange", 128.0, 16.0, 1024.0);
            // Bounds the cost of one search; when the cap is hit the search gives up instead of
            // running on.
            pathMaxNodes = b.comment("The most places one path search looks at before it gives up")
                    .translation(KEY + ".pathMaxNodes")
                    .defineInRange("pathMaxNodes", 4000, 100, 200000);
            // 0 turns dives off.
            maxDiveDepth = b.comment("The most solid blocks a tremor dives through in one go")
                    .translation(KEY + ".maxDiveDepth")
                    .defineInRange("maxDiveDepth", 3, 0, 16);
            // Counted in solid blocks under the surface, 1 to 8, default 2.
            minGroundWidth = b.comment("How deep the ground must run under a surface for a tremor to crawl on it",
                            "(blocks)")
                    .translation(KEY + ".minGroundWidth")
                    .defineInRange("minGroundWidth", 2, 1, 8);

            // The next key's comment starts with "...", marking it as a further switch on what the
            // tremor gnaws.
            eatBlocks = b.comment("Whether a hunting tremor gnaws away the blocks a player hides behind or stands on")
                    .translation(KEY + ".eatBlocks")
                    .define("eatBlocks", true);
            // Off by default, so containers survive unless this is turned on.
            eatContainers = b.comment("...containers too (their contents drop)")
                    .translation(KEY + ".eatContainers")
                    .define("eatContainers", false);
            // Covers the mobs caught in quicksand.
            devourMobs = b.comment("Whether quicksand takes the mobs caught in it")
                    .translation(KEY + ".devourMobs")
                    .define("devourMobs", true);
            // The first of the two answers to a player out of reach on a perch.
            contactStalactites = b.comment("Whether a tremor that cannot reach a player on a perch drops stalactites",
                            "on them")
                    .translation(KEY + ".contactStalactites")
                    .define("contactStalactites", true);
            // The second answer to a perch, switched separately from the stalactites.
            contactBuildUp = b.comment("...and whether it builds itself up to the perch")
                    .translation(KEY + ".contactBuildUp")
                    .define("contactBuildUp", true);
            // The default 0.5 blocks per tick is 10 blocks per second upward, before knockback
            // resistance lessens it.
            contactLift = b.comment("How high a struck player is thrown (upward speed, blocks per tick; lessened by",
                            "knockback resistance)")
                    .translation(KEY + ".contactLift")
                    .defineInRange("contactLift", 0.5, 0.0, 2.0);
            // 1.0 is the sound's normal volume; up to 4 makes it louder.
            transitionVolume = b.comment("The volume of the pull that takes a player down")
                    .translation(KEY + ".transitionVolume")
                    .defineInRange("transitionVolume", 1.0, 0.0, 4.0);
            // The thumper's pull can be turned off here.
            trap = b.comment("Whether a thumper over a node pulls tremors into it")
                    .translation(KEY + ".trap")
                    .define("trap", true);
            // Default 10, within 1 to 64.
            nodeCapacity = b.comment("How much one node holds before it bursts")
                    .translation(KEY + ".nodeCapacity")
                    .defineInRange("nodeCapacity", 10, 1, 64);
            // Default 2, and 0 leaves no old caches on the shore.
            bellyOldCaches = b.comment("How many caches of those swallowed before lie on the shore of the belly")
                    .translation(KEY + ".bellyOldCaches")
                    .defineInRange("bellyOldCaches", 2, 0, 6);

            // Read by leap(stage, frenzy); 0 is no leaping at all.
            b.comment("How many open blocks a tremor leaps across to reach a player it cannot crawl to, by its stage")
                    .translation(KEY + ".leap")
                    .push("leap");
            // Each stage's leap is a key under "leap", so the file reads leap.dormant and so on.
            // The default of 0 means a dormant tremor never leaps.
            leaps.put(Stage.DORMANT, b.comment("Dormant").translation(KEY + ".leap.dormant")
                    .defineInRange("dormant", 0, 0, 8));
            // Default 1 open block for an alert tremor.
            leaps.put(Stage.ALERT, b.comment("Alert").translation(KEY + ".leap.alert")
                    .defineInRange("alert", 1, 0, 8));
            // Default 2 for a hunting tremor.
            leaps.put(Stage.HUNTING, b.comment("Hunting").translation(KEY + ".leap.hunting")
                    .defineInRange("hunting", 2, 0, 8));
            // Default 3 for an awakening tremor.
            leaps.put(Stage.AWAKENING, b.comment("Awakening").translation(KEY + ".leap.awakening")
                    .defineInRange("awakening", 3, 0, 8));
            // Not keyed by stage: leap(...) returns it in place of any stage's value while the
            // tremor is in a frenzy.
            frenzyLeap = b.comment("In a frenzy, whatever its stage")
                    .translation(KEY + ".leap.frenzy")
                    .defineInRange("frenzy", 4, 0, 8);
            // Leaves the "leap" group, so the next push starts again from the root.
            b.pop();

            // Read by amplitudeFactor(stage).
            b.comment("How high a tremor's hill stands at each stage, against its full height")
                    .translation(KEY + ".amplitude")
                    .push("amplitude");
            // 1.0 is the hill's full height. Values go up to 2, so the awakening default of 1.2
            // stands taller than full.
            amplitudes.put(Stage.DORMANT, b.comment("Dormant").translation(KEY + ".amplitude.dormant")
                    .defineInRange("dormant", 0.6, 0.0, 2.0));
            // Default 0.8 for an alert tremor.
            amplitudes.put(Stage.ALERT, b.comment("Alert").translation(KEY + ".amplitude.alert")
                    .defineInRange("alert", 0.8, 0.0, 2.0));
            // Default 1.0, the full height, for a hunting tremor.
            amplitudes.put(Stage.HUNTING, b.comment("Hunting").translation(KEY + ".amplitude.hunting")
                    .defineInRange("hunting", 1.0, 0.0, 2.0));
            // Default 1.2 for an awakening tremor.
            amplitudes.put(Stage.AWAKENING, b.comment("Awakening").translation(KEY + ".amplitude.awakening")
                    .defineInRange("awakening", 1.2, 0.0, 2.0));
            // Leaves the "amplitude" group before the nested sections begin.
            b.pop();

            // Each section constructor pushes and pops its own group, and they are built in this
            // order, so their groups follow in the same order.
            spawn = new Spawn(b);
            voice = new Voice(b);
            listeners = new Listeners(b);
            stalactites = new Stalactites(b);
            echo = new Echo(b);
            summon = new Summon(b);
            awakening = new Awakening(b);
            hollow = new Hollow(b);
            marks = new Marks(b);
            trial = new Trial(b);
            lair = new LairConfig(b);
            worldLair = new WorldLairConfig(b);
        }

        /** The hearing of tremors and what they leave behind, with the threshold scaled by the difficulty. */
        public HearingParams hearingParams() {
            // Only the threshold and distance come from the file; the sample step and minimum
            // conductivity stay at HearingParams' defaults.
            HearingParams fixed = HearingParams.defaults();
            // The threshold goes through the current difficulty on every call, so a preset change
            // applies at the next call.
            return new HearingParams(Difficulty.current().hearingThreshold(hearingThreshold.get()),
                    hearingDistance.get(), fixed.sampleStep(), fixed.minConductivity());
        }

        /**
         * A depth factor at height y: 1 at depthShallowY and above, the configured factor at
         * depthDeepY and below. The Nether has no depth to share, so there the factor applies
         * whole.
         */
        public double depth(Level level, double y, ModConfigSpec.DoubleValue factor) {
            // In the Nether the configured factor is returned as it is, whatever y is.
            if (level.dimension() == Level.NETHER) return factor.get();
            // Depth.share places y between the two bounds, and Depth.factor blends the configured
            // factor by that share.
            return Depth.factor(factor.get(), Depth.share(y, depthShallowY.get(), depthDeepY.get()));
        }

        /** How many open blocks a tremor at this stage leaps across; a frenzy has its own. */
        public int leap(Stage stage, boolean frenzy) {
            // A frenzy takes precedence, so a frenzied dormant tremor leaps the frenzy value
            // (default 4), not 0.
            return frenzy ? frenzyLeap.get() : leaps.get(stage).get();
        }

        /** The share of its full height a tremor's hill stands at this stage. */
        public double amplitudeFactor(Stage stage) {
            // A plain lookup of the stage's handle; get() is read at call time.
            return amplitudes.get(stage).get();
        }
    }

    /** Where and how many tremors come. */
    public static final class Spawn {
        public final ModConfigSpec.BooleanValue allowPeaceful;
        public final ModConfigSpec.IntValue maxEntities;

        Spawn(ModConfigSpec.Builder b) {
            // The group "spawn" holds both keys below, as spawn.allowPeaceful and
            // spawn.maxEntities.
            b.comment("Tremors coming by themselves").translation(KEY + ".spawn").push("spawn");
            // Off by default: on Peaceful, tremors, awakenings and lairs are withdrawn.
            allowPeaceful = b.comment("Whether tremors, awakenings and lairs stay on Peaceful difficulty. Off:",
                            "Peaceful withdraws them all")
                    .translation(KEY + ".spawn.allowPeaceful")
                    .define("allowPeaceful", false);
            // The difficulty adds to this (CALM -2, HARD +1, NIGHTMARE +2), never below 1.
            maxEntities = b.comment("How many tremors may be about in one dimension at once")
                    .translation(KEY + ".spawn.maxEntities")
                    .defineInRange("maxEntities", 3, 1, 32);
            // Pops "spawn" so the next section starts at the root.
            b.pop();
        }
    }

    /** Voice chat: the player's own voice heard through the ground. */
    public static final class Voice {
        /**
         * Five handles under the "voice" group.
         */
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue quietDb;
        public final ModConfigSpec.DoubleValue loudDb;
        public final ModConfigSpec.DoubleValue loudness;
        public final ModConfigSpec.DoubleValue whisperFactor;

        Voice(ModConfigSpec.Builder b) {
            b.comment("With Simple Voice Chat installed, what a player says makes vibrations the tremors hear")
                    .translation(KEY + ".voice").push("voice");
            // Turns voice vibrations off without touching the other voice keys.
            enabled = b.comment("Whether voices are heard")
                    .translation(KEY + ".voice.enabled")
                    .define("enabled", true);
            // With -50, -20 and 10, a voice at -35 dB is 5 loud, and 2.5 whispered.
            quietDb = b.comment("A voice at or below this level (dB of full scale) makes no vibration")
                    .translation(KEY + ".voice.quietDb")
                    .defineInRange("quietDb", -50.0, -100.0, 0.0);
            // Between quietDb and loudDb a voice's loudness rises toward the loudness value; the
            // existing example traces one point.
            loudDb = b.comment("A voice at or above this level (dB) is as loud as a voice gets")
                    .translation(KEY + ".voice.loudDb")
                    .defineInRange("loudDb", -20.0, -100.0, 0.0);
            // The vibration a voice at or above loudDb makes; 0 makes voices silent to tremors.
            loudness = b.comment("How loud the loudest voice is, as a vibration")
                    .translation(KEY + ".voice.loudness")
                    .defineInRange("loudness", 10.0, 0.0, 100.0);
            // Multiplies a whispered voice's loudness; 0 makes whispers unheard and 1 counts them
            // fully.
            whisperFactor = b.comment("A whispered voice counts this much of a spoken one")
                    .translation(KEY + ".voice.whisperFactor")
                    .defineInRange("whisperFactor", 0.5, 0.0, 1.0);
            // Pops "voice".
            b.pop();
        }
    }

    /** The listeners a tremor leaves where it lost a player. */
    public static final class Listeners {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue count;
        public final ModConfigSpec.DoubleValue hearingFactor;
        public final ModConfigSpec.DoubleValue hearingRange;
        public final ModConfigSpec.DoubleValue signalSpeed;
        public final ModConfigSpec.IntValue lifetimeSeconds;

        /**
         * All listener keys sit under "listeners".
         */
        Listeners(ModConfigSpec.Builder b) {
            b.comment("Listeners: small bumps a tremor leaves where it lost a player. One that hears something sends",
                            "a signal along the ground to its tremor")
                    .translation(KEY + ".listeners").push("listeners");
            // When off, tremors leave no listeners at all.
            enabled = b.comment("Whether tremors leave listeners")
                    .translation(KEY + ".listeners.enabled")
                    .define("enabled", true);
            // One to count are left each time; over count, a tremor's oldest sink first.
            count = b.comment("The most listeners one tremor keeps (0 = none)")
                    .translation(KEY + ".listeners.count")
                    .defineInRange("count", 3, 0, 8);
            // 1.0 hears as well as a tremor; 0 to 4 is allowed.
            hearingFactor = b.comment("How well a listener hears, against a tremor")
                    .translation(KEY + ".listeners.hearingFactor")
                    .defineInRange("hearingFactor", 1.0, 0.0, 4.0);
            // Default 32 blocks, a third of the tremor's default hearingDistance of 96.
            hearingRange = b.comment("How far a listener hears (blocks)")
                    .translation(KEY + ".listeners.hearingRange")
                    .defineInRange("hearingRange", 32.0, 4.0, 128.0);
            // At the default 12 blocks per second, a signal from a listener 36 blocks off takes 3
            // seconds.
            signalSpeed = b.comment("How fast a listener's signal runs to its tremor (blocks per second)")
                    .translation(KEY + ".listeners.signalSpeed")
                    .defineInRange("signalSpeed", 12.0, 1.0, 64.0);
            // The default of 300 seconds is 6000 ticks.
            lifetimeSeconds = b.comment("How long a listener stays before it sinks (seconds)")
                    .translation(KEY + ".listeners.lifetimeSeconds")
                    .defineInRange("lifetimeSeconds", 300, 10, 3600);
            // Pops "listeners".
            b.pop();
        }
    }

    /** The stalactite crawlers of dark caves. */
    public static final class Stalactites {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue hearingRange;
        public final ModConfigSpec.DoubleValue hearingFactor;
        public final ModConfigSpec.DoubleValue spawnChance;
        public final ModConfigSpec.IntValue maxNearPlayer;
        public final ModConfigSpec.IntValue lightLevel;
        public final ModConfigSpec.DoubleValue speed;
        public final ModConfigSpec.IntValue crackleTicks;
        public final ModConfigSpec.IntValue cooldownSeconds;
        public final ModConfigSpec.DoubleValue damage;

        Stalactites(ModConfigSpec.Builder b) {
            // All crawler keys sit under "stalactites".
            b.comment("Stalactite crawlers: small creatures on cave ceilings, out of the sky's light, that creep over",
                            "a sound and drop stalactites on it")
                    .translation(KEY + ".stalactites").push("stalactites");
            // Covers only crawlers coming by themselves.
            enabled = b.comment("Whether crawlers come by themselves")
                    .translation(KEY + ".stalactites.enabled")
                    .define("enabled", true);
            // Default 24 blocks, within 4 to 128.
            hearingRange = b.comment("How far a crawler hears (blocks)")
                    .translation(KEY + ".stalactites.hearingRange")
                    .defineInRange("hearingRange", 24.0, 4.0, 128.0);
            // 1.0 hears as well as a tremor.
            hearingFactor = b.comment("How well a crawler hears, against a tremor")
                    .translation(KEY + ".stalactites.hearingFactor")
                    .defineInRange("hearingFactor", 1.0, 0.0, 4.0);
            // Scaled by the difficulty and capped at 1.
            spawnChance = b.comment("The chance, every five seconds, that one comes near a player under ground")
                    .translation(KEY + ".stalactites.spawnChance")
                    .defineInRange("spawnChance", 0.05, 0.0, 1.0);
            // Counted within a fixed 48 blocks of the player. The default of 2 blocks a third
            // crawler, and 0 blocks any.
            maxNearPlayer = b.comment("None comes while this many are within 48 blocks of the player")
                    .translation(KEY + ".stalactites.maxNearPlayer")
                    .defineInRange("maxNearPlayer", 2, 0, 16);
            // Light levels run 0 to 15, so the default 8 sends a crawler away over ground of light
            // 8 or more.
            lightLevel = b.comment("A crawler over ground this bright sinks away")
                    .translation(KEY + ".stalactites.lightLevel")
                    .defineInRange("lightLevel", 8, 0, 15);
            // At the default of 2 blocks per second a crawler creeps 10 blocks in 5 seconds.
            speed = b.comment("How fast a crawler creeps (blocks per second)")
                    .translation(KEY + ".stalactites.speed")
                    .defineInRange("speed", 2.0, 0.1, 8.0);
            // Plus 0 to 4; about 18 ticks is the sound's own length.
            crackleTicks = b.comment("How long the ceiling crackles before the stalactites fall (ticks)")
                    .translation(KEY + ".stalactites.crackleTicks")
                    .defineInRange("crackleTicks", 16, 1, 100);
            // 0 means no rest between drops.
            cooldownSeconds = b.comment("How long a crawler rests after a drop (seconds)")
                    .translation(KEY + ".stalactites.cooldownSeconds")
                    .defineInRange("cooldownSeconds", 8, 0, 300);
            // Damage points before the difficulty scales them; the default 6 is three hearts.
            damage = b.comment("The damage of a falling stalactite (scaled by the difficulty)")
                    .translation(KEY + ".stalactites.damage")
                    .defineInRange("damage", 6.0, 0.0, 40.0);
            // Pops "stalactites".
            b.pop();
        }
    }

    /** A tremor's echo: a ring through the ground that finds what stands on it. */
    public static final class Echo {
        public final ModConfigSpec.DoubleValue range;
        public final ModConfigSpec.DoubleValue speed;

        Echo(ModConfigSpec.Builder b) {
            // Both echo keys sit under "echo".
            b.comment("The echo a tremor sends through the ground to find what stands on it")
                    .translation(KEY + ".echo").push("echo");
            // With the defaults, 48 blocks at 20 blocks per second, the echo takes 2.4 seconds to
            // reach its end.
            range = b.comment("How far the echo runs (blocks)")
                    .translation(KEY + ".echo.range")
                    .defineInRange("range", 48.0, 4.0, 256.0);
            // Blocks per second, 1 to 100.
            speed = b.comment("How fast it runs (blocks per second)")
                    .translation(KEY + ".echo.speed")
                    .defineInRange("speed", 20.0, 1.0, 100.0);
            // Pops "echo".
            b.pop();
        }
    }

    /** A hunting tremor calling others. */
    public static final class Summon {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue afterSeconds;
        public final ModConfigSpec.DoubleValue quietSeconds;

        Summon(ModConfigSpec.Builder b) {
            // All summon keys sit under "summon".
            b.comment("A tremor that hunts long without taking anyone calls another")
                    .translation(KEY + ".summon").push("summon");
            // When off, no tremor calls another.
            enabled = b.comment("Whether tremors call")
                    .translation(KEY + ".summon.enabled")
                    .define("enabled", true);
            // The default of 45 seconds is 900 ticks of hunting before the call.
            afterSeconds = b.comment("How long a tremor hunts before it calls (seconds)")
                    .translation(KEY + ".summon.afterSeconds")
                    .defineInRange("afterSeconds", 45.0, 1.0, 3600.0);
            // While quiet the clock holds; it neither runs nor starts again.
            quietSeconds = b.comment("Its clock holds once it has heard nothing for this long (seconds)")
                    .translation(KEY + ".summon.quietSeconds")
                    .defineInRange("quietSeconds", 20.0, 1.0, 3600.0);
            // Pops "summon".
            b.pop();
        }
    }

    /** An awakened tremor taking a player. */
    public static final class Awakening {
        public final ModConfigSpec.IntValue swallowTicks;
        public final ModConfigSpec.BooleanValue lethal;

        Awakening(ModConfigSpec.Builder b) {
            // Both awakening keys sit under "awakening".
            b.comment("An awakened tremor taking a player").translation(KEY + ".awakening").push("awakening");
            // The default of 40 ticks is two seconds under the ground.
            swallowTicks = b.comment("How long the swallowed player is held under before the hill sinks (ticks)")
                    .translation(KEY + ".awakening.swallowTicks")
                    .defineInRange("swallowTicks", 40, 1, 400);
            // Overridden by the difficulty: CALM never kills, HARD and NIGHTMARE always do.
            lethal = b.comment("Whether a lost struggle kills")
                    .translation(KEY + ".awakening.lethal")
                    .define("lethal", false);
            // Pops "awakening".
            b.pop();
        }
    }

    /** The hollow a player is dragged into. */
    public static final class Hollow {
        public final ModConfigSpec.IntValue above;
        public final ModConfigSpec.IntValue below;
        public final ModConfigSpec.IntValue playerLight;
        public final ModConfigSpec.BooleanValue trap;
        public final HollowLevel level;

        Hollow(ModConfigSpec.Builder b) {
            // The hollow's keys, and the nested "level" group, sit under "hollow".
            b.comment("The hollow").translation(KEY + ".hollow").push("hollow");
            // Set apart from below, so the hollow need not reach equally far both ways from its
            // middle.
            above = b.comment("How far the hollow reaches above its middle (blocks)")
                    .translation(KEY + ".hollow.above")
                    .defineInRange("above", 8, 1, 64);
            // Default 8, like above.
            below = b.comment("How far below its middle (blocks)")
                    .translation(KEY + ".hollow.below")
                    .defineInRange("below", 8, 1, 64);
            // Light runs 0 to 15; the default 7 is a dim light at the eyes.
            playerLight = b.comment("The light a player in the hollow carries at their eyes (0 = none)")
                    .translation(KEY + ".hollow.playerLight")
                    .defineInRange("playerLight", 7, 0, 15);
            // Separate from Common.trap, which is the thumper's pull on tremors; this one is an
            // event inside the hollow.
            trap = b.comment("Whether the trap is among the hollow's events")
                    .translation(KEY + ".hollow.trap")
                    .define("trap", true);
            // Built before the pop, so its group nests as hollow.level in the file.
            level = new HollowLevel(b);
            b.pop();
        }
    }

    /** The level of the hollow and of the trial. */
    public static final class HollowLevel {
        public final ModConfigSpec.DoubleValue digFactor;

        HollowLevel(ModConfigSpec.Builder b) {
            // Pushed inside "hollow", so the key's path is hollow.level.digFactor.
            b.comment("Its level").translation(KEY + ".hollow.level").push("level");
            // A multiplier: the default 0.5 breaks blocks there at half the usual speed, and
            // values above 1 speed it up.
            digFactor = b.comment("How fast blocks break there, against anywhere else")
                    .translation(KEY + ".hollow.level.digFactor")
                    .defineInRange("digFactor", 0.5, 0.05, 4.0);
            // Pops only "level"; Hollow's own pop follows.
            b.pop();
        }
    }

    /** The marks a player gathers. */
    public static final class Marks {
        public final ModConfigSpec.BooleanValue enabled;

        Marks(ModConfigSpec.Builder b) {
            // The single key sits under "marks".
            b.comment("Marks: what a player gathers from the hollows they come through, each one after the first",
                            "making the next hollow harder")
                    .translation(KEY + ".marks").push("marks");
            // When off, marks are not counted.
            enabled = b.comment("Whether marks are counted")
                    .translation(KEY + ".marks.enabled")
                    .define("enabled", true);
            // Pops "marks".
            b.pop();
        }
    }

    /** The trial. */
    public static final class Trial {
        public final ModConfigSpec.BooleanValue realDeath;

        Trial(ModConfigSpec.Builder b) {
            // The single key sits under "trial".
            b.comment("The trial").translation(KEY + ".trial").push("trial");
            // Off: a killing blow in the trial is refused and the run ends instead.
            realDeath = b.comment("Whether dying in the trial is a real death")
                    .translation(KEY + ".trial.realDeath")
                    .define("realDeath", false);
            // Pops "trial".
            b.pop();
        }
    }

    /** Settings of this client alone. */
    public static final class Client {
        /**
         * Client values live in their own spec and file; the server's config does not carry them.
         */
        public final ModConfigSpec.IntValue deformationRange;
        public final ModConfigSpec.IntValue wastelandRange;
        public final ModConfigSpec.IntValue filmFogDistance;
        public final ModConfigSpec.IntValue filmRopeDistance;
        public final ModConfigSpec.IntValue depthCreatureDistance;
        public final ModConfigSpec.BooleanValue packWaterFog;
        public final ModConfigSpec.BooleanValue skipButton;
        public final ModConfigSpec.BooleanValue hints;
        public final ModConfigSpec.BooleanValue hollowSigns;
        public final ModConfigSpec.BooleanValue hollowWave;
        public final ModConfigSpec.BooleanValue hollowPulsePaint;
        public final ModConfigSpec.BooleanValue hollowVein;
        public final ModConfigSpec.BooleanValue seamHint;
        public final ModConfigSpec.BooleanValue seamCubic;
        public final ModConfigSpec.EnumValue<GripEnding> gripEnding;

        /**
         * No push here, so every client key sits at the root of the client file.
         */
        Client(ModConfigSpec.Builder b) {
            // Read through deformationDistance().
            deformationRange = b.comment("How far from the camera the ground is drawn moving (blocks)")
                    .translation(KEY + ".deformationRange")
                    .defineInRange("deformationRange", 64, 16, 256);
            // Read through wastelandReach(...).
            wastelandRange = b.comment("How far the wasteland's ground is drawn (blocks; never farther than the render",
                            "distance sees, never nearer than 48). 0 = as far as the render distance sees")
                    .translation(KEY + ".wastelandRange")
                    .defineInRange("wastelandRange", 0, 0, 512);
            // 0 or less defers to the depth's own visibility.
            filmFogDistance = b.comment("The fog distance in the depth (blocks; 0 = the depth's own)")
                    .translation(KEY + ".filmFogDistance")
                    .defineInRange("filmFogDistance", 0, 0, 256);
            // 0 by default, like the fog distance above it.
            filmRopeDistance = b.comment("How far ropes are drawn in the depth (blocks; never nearer than a little past",
                            "the fog)")
                    .translation(KEY + ".filmRopeDistance")
                    .defineInRange("filmRopeDistance", 0, 0, 256);
            // 0 draws creatures as far as the fog reaches.
            depthCreatureDistance = b.comment("How far creatures are drawn in the depth (blocks; 0 = as far as the fog)")
                    .translation(KEY + ".depthCreatureDistance")
                    .defineInRange("depthCreatureDistance", 0, 0, 256);
            // Off by default, so under water a shader pack's own fog is left in place.
            packWaterFog = b.comment("With a shader pack, whether the mod draws its own fog under water too")
                    .translation(KEY + ".packWaterFog")
                    .define("packWaterFog", false);
            // Holding the key still sends the skip with the button hidden.
            skipButton = b.comment("Whether the depth's skip button is shown")
                    .translation(KEY + ".skipButton")
                    .define("skipButton", true);
            // Each hint shows only once a session.
            hints = b.comment("Whether hints show in the action bar (each once a session)")
                    .translation(KEY + ".hints")
                    .define("hints", true);
            // The next key's comment refers back to these ways with "they".
            hollowSigns = b.comment("Whether the hollow's ways are shown")
                    .translation(KEY + ".hollowSigns")
                    .define("hollowSigns", true);
            // Only the easing-in wave; the ways themselves stay under hollowSigns.
            hollowWave = b.comment("Whether they ease in with a wave")
                    .translation(KEY + ".hollowWave")
                    .define("hollowWave", true);
            // Only the floor's pulse.
            hollowPulsePaint = b.comment("Whether the hollow's floor pulses with its heart")
                    .translation(KEY + ".hollowPulsePaint")
                    .define("hollowPulsePaint", true);
            // Only the vein along the ways.
            hollowVein = b.comment("Whether a vein runs along the hollow's ways")
                    .translation(KEY + ".hollowVein")
                    .define("hollowVein", true);
            // Switched off by the game once the hint has done its work.
            seamHint = b.comment("Whether the hint for cutting a membrane's seam is shown")
                    .translation(KEY + ".seamHint")
                    .define("seamHint", true);
            // Off by default, so membranes are not drawn in block steps.
            seamCubic = b.comment("Whether membranes are drawn stepped, block by block")
                    .translation(KEY + ".seamCubic")
                    .define("seamCubic", false);
            // Stored as the enum name, PETRIFY by default, and read by the client only.
            gripEnding = b.comment("How a torn finger of a lair's grip ends. PETRIFY: it turns to stone and crumbles;",
                            "WITHER: it withers away; RECOIL: it recoils, leaving a wound")
                    .translation(KEY + ".gripEnding")
                    .defineEnum("gripEnding", GripEnding.PETRIFY);
        }

        /** How far from the camera the ground is drawn moving (blocks). */
        public double deformationDistance() {
            // Widens the int setting to double; no other change is applied.
            return deformationRange.get();
        }

        /** How far the wasteland's ground is drawn: the configured range within {@code fallback}, or {@code fallback} when unset. */
        public double wastelandReach(double fallback) {
            // 0 means unset. A set range is capped by the fallback, never raised above it.
            int range = wastelandRange.get();
            // With a fallback of 160: range 0 gives 160, range 96 gives 96, and range 300 gives
            // 160.
            return range > 0 ? Math.min(range, fallback) : fallback;
        }
    }
}
