package tremor.client.sound;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import tremor.client.ClientBlackout;
import tremor.client.OilClient;
import tremor.client.Subject;
import tremor.client.depth.DepthClient;
import tremor.client.wasteland.BellyEndingClient;
import tremor.client.wasteland.WastelandGround;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthLunge;
import tremor.depth.Depth;
import tremor.item.TremorItems;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorHuntPayload;
import tremor.network.TremorLairPayload;
import tremor.network.TremorOilPayload;
import tremor.network.TremorWastelandPayload;
import tremor.sound.TrialCue;
import tremor.wasteland.Wasteland;

/**
 * The trial's soundscape on the client: ambient loops and one-shot cues
 * driven by the synced wasteland, depth, oil and lair states.
 */
public final class TrialSoundscape {
    /** Seconds after its moment a scene beat may still play. */
    private static final double LATE = 1.0;
    /** Ticks of the sink cue from the start of the sinking phase, and the oil ticks before it may sink. */
    private static final int SINK_LIFE = 74, SINK_AFTER = 8;
    /** Gain of the wasteland loops under oil; gain of the depth beds out of water. */
    private static final double UNDER_OIL = 0.2, WATER_FROM_AIR = 0.25;
    /** Scene times of the far and the near moan in the first frame. */
    private static final double FAR_CALL = 14.0, NEAR_CALL = 38.5;
    /** Delay and swell time of the pass once it begins. */
    private static final double PASS_AFTER = 0.5, PASS_SWELL = 1.5;
    /** Depth bed gain while the eye stares. */
    private static final double STARE_BED = 0.45;
    /** Distance scale for the pass's loudness. */
    private static final double PASS_REACH = 0.35;
    /** Ticks the oil takes to fall silent after a collapse. */
    private static final double SEALED = 50.0;
    /** Least ticks between two recoils. */
    private static final int FLINCH_APART = 40;

    private static final String[] PHASES = {"none", "CALM", "WAVE", "SINKING", "CAUGHT"};

    /** A soundscape voice holding a sustained sound. */
    private static final class Loop {
        final TrialCue cue;
        final String name;

        TrialSound sound;
        /** Ticks before another start may be tried. */
        int wait;
        boolean on;

        /** Whether the sound plays darkened. */
        boolean dark;

        Loop(TrialCue cue) {
            this(cue, cue.id);
        }

        Loop(TrialCue cue, String name) {
            this.cue = cue;
            this.name = name;
        }

        /**
         * Steer the loop toward the wanted loudness and pitch: start it
         * while it is wanted above silence, fade it while it is not, and
         * restart it when the cue's variant changes. A world cue without
         * a position at {@code at} is never started.
         */
        void run(Minecraft mc, double loudness, double pitch, Vec3 at) {
            // A loop is wanted only above a loudness of 0.004, and a world cue (nonzero range)
            // also needs a position, so passing a null position keeps a world loop silent whatever
            // the loudness.
            boolean wanted = loudness > 0.004 && (at != null || cue.range == 0);
            if (wanted != on) {
                on = wanted;
                TrialSounds.log(wanted ? "loop+" : "loop-", name + "." + TrialSounds.pick(cue));
            }
            if (wait > 0) wait--;
            // A stopped sound, or one whose variant no longer matches the current pick, is dropped
            // so that a fresh instance of the new variant can start on this same tick.
            if (sound != null && (sound.isStopped() || sound.variant != TrialSounds.pick(cue))) {
                // The old instance is faded, not ended, so the switch of variants crossfades
                // instead of clicking.
                if (!sound.isStopped()) sound.aim(0, pitch); // the variant changed; fade the old one out
                sound = null;
            }
            // Starts are tried only while no sound is held and the retry wait has run out.
            if (wanted && sound == null && wait == 0) {
                sound = TrialSounds.loop(cue, at);
                // If the sound manager does not report the new sound as active, it is dropped and
                // retried after 40 ticks, which is two seconds at twenty ticks per second.
                if (!mc.getSoundManager().isActive(sound)) {
                    sound = null;
                    wait = 40; // try again in two seconds
                } else {
                    TrialSounds.log("begin", name + "." + sound.variant);
                }
            }
            if (sound != null) {
                // An unwanted loop is aimed at zero rather than ended, so it fades out and is only
                // dropped once it reports itself stopped.
                sound.aim(wanted ? loudness : 0, pitch);
                sound.dark(dark || cue.dark);
                if (at != null) sound.move(at);
            }
        }

        /**
         * Unlike run, this ends the sound at once with no fade.
         */
        void cut() {
            if (sound != null) {
                sound.end();
                sound = null;
            }
        }

        float aimed() {
            return sound == null ? 0 : sound.aimed();
        }
    }

    private static final Loop CALM = new Loop(TrialCue.PLAIN_CALM);
    private static final Loop WAVE_FAR = new Loop(TrialCue.WAVE_FAR);
    private static final Loop WAVE_NEAR = new Loop(TrialCue.WAVE_NEAR);
    private static final Loop CARPET = new Loop(TrialCue.CHAOS_FLOOR);
    private static final Loop LIGHT = new Loop(TrialCue.ABYSS_LIGHT);
    private static final Loop DEPTH_BED = new Loop(TrialCue.DEPTH_BED);
    private static final Loop TUNNEL_BED = new Loop(TrialCue.TUNNEL_BED);
    private static final Loop AIR_BED = new Loop(TrialCue.AIR_BED);
    private static final Loop CREATURE = new Loop(TrialCue.LEVIATHAN_NEAR);
    private static final Loop BEAM = new Loop(TrialCue.UV_BEAM);
    private static final Loop CRANK = new Loop(TrialCue.CRANK);
    private static final Loop INK = new Loop(TrialCue.INK_CREEP);
    private static final Loop OIL = new Loop(TrialCue.OIL_NEAR);
    private static final Loop SEAR = new Loop(TrialCue.OIL_SEAR);
    private static final Loop LAIR = new Loop(TrialCue.LAIR_BREATH);
    private static final Loop CHASE = new Loop(TrialCue.CHASE_BED);
    private static final Loop PASSING = new Loop(TrialCue.LEVIATHAN_PASS);
    private static final Loop FALTER = new Loop(TrialCue.LAMP_FALTER);
    private static final Loop HUNT = new Loop(TrialCue.HUNT_BED);
    private static final Loop RING = new Loop(TrialCue.EAR_RING);
    private static final Loop WORLD_LAIR = new Loop(TrialCue.LAIR_BREATH, "lair_breath+world");
    private static final Loop[] TAKES = {
        new Loop(TrialCue.LEVIATHAN_PASS, "leviathan_pass+1"),
        new Loop(TrialCue.LEVIATHAN_PASS, "leviathan_pass+2")
    };

    /**
     * Every loop must be listed here: reset and the state log only see loops in this array, so a
     * loop left out would keep its sound across a level change.
     */
    private static final Loop[] LOOPS = {
        CALM, WAVE_FAR, WAVE_NEAR, CARPET, LIGHT, DEPTH_BED, TUNNEL_BED, AIR_BED,
        CREATURE, BEAM, CRANK, INK, OIL, SEAR, LAIR, CHASE, PASSING, TAKES[0], TAKES[1], FALTER, HUNT, RING, WORLD_LAIR
    };

    /** How much the world lair's loudness falls per tick. */
    private static final double WORLD_LAIR_SINK = 0.01;

    /** Client ticks, and ticks spent in the current level. */
    private static int tick, inLevel;
    private static ClientLevel level;
    /** Overall level, eased toward what the blackout leaves. */
    private static float place = 1;

    private static String part = "";

    /** The wave's last reported distance and ridge. */
    private static double waveAhead, waveRidge;
    /** The nearest reported lair's radius, breath and distance. */
    private static double lairRadius, lairBreath, lairFar;
    /** Ticks of the last report from each source. */
    private static int waveTick = -100, searTick = -100, lairTick = -100;
    private static Vec3 searAt;
    private static float searLoud;
    private static TremorLairPayload lair;
    /** The nearest world lair, by how far outside its box the camera stands. */
    private static Vec3 worldLairAt;
    private static double worldLairOff, worldLairBreath, worldLairLoud;
    private static int worldLairStage, worldLairTick = -100;

    /** The wasteland phase and the ticks spent in it. */
    private static int phase, phaseAge;
    /** Ticks since the camera last entered or left oil. */
    private static int oilTicks;
    private static boolean inOil, sunk;
    /** The first frame's start and the last lunge seen, and the scene beats already played. */
    private static long scene = Long.MIN_VALUE, lunge = -1;
    private static int sceneDone;

    /** Countdowns to the next gulp and heartbeat, and the tick of the last recoil. */
    private static int gulpIn, heartIn, flinched = -1000;
    private static boolean chasing, lungeWarned, mawShut, oilOn, held;
    private static boolean shining, hadPlain, hadUv, plainLit;
    private static boolean full, attack, lairNear;
    /** The crank loop's level, eased up and down. */
    private static float spin;

    /** The lunge warning, kept below the player while it plays. */
    private static TrialSound warn;
    /** The last reported creature mass: a position, a loudness and a pitch. */
    private static Vec3 massAt;
    private static double massLoud, massPitch = 0.72;
    private static int massTick = -100;

    private TrialSoundscape() {}

    public static void register(IEventBus game) {
        game.addListener(TrialSoundscape::onClientTick);
        game.addListener(TrialSoundscape::onLoggingOut);
        game.addListener(TrialSoundscape::onPlaySound);
    }

    /** Reports the wave's distance and ridge for this tick. */
    public static void wave(double ahead, double ridge) {
        waveAhead = ahead;
        waveRidge = ridge;
        waveTick = tick;
    }

    /** Reports the creature mass for the pass loop. */
    public static void mass(Vec3 at, double loud, double pitch) {
        massAt = at;
        massLoud = loud;
        massPitch = pitch;
        massTick = tick;
    }

    /** Reports the sear sound for this tick. */
    public static void sear(Vec3 at, float loud) {
        searAt = at;
        searLoud = loud;
        searTick = tick;
    }

    /** Reports a lair; the nearest one this tick is kept. */
    public static void lair(TremorLairPayload payload, double radius, double breath) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.stage() < 1 || mc.player == null) {
            return;
        }
        // The horizontal distance to the lair's edge, which is negative inside it; 30 blocks from
        // the center with radius 10 gives 20.
        double far = Math.hypot(mc.player.getX() - payload.x(), mc.player.getZ() - payload.z()) - radius;
        // The first report of a tick always replaces the last tick's lair, and later reports of
        // the same tick win only when nearer.
        if (lairTick != tick || far < lairFar) {
            lair = payload;
            lairRadius = radius;
            lairBreath = breath;
            lairFar = far;
            lairTick = tick;
        }
    }

    /** Reports a world lair's box; the one nearest the camera this tick is kept. */
    public static void worldLair(AABB box, int stage, double breath) {
        Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Clamping the camera into the box gives the box's nearest point, which is the camera
        // itself when it stands inside.
        Vec3 at = new Vec3(
            Mth.clamp(ear.x, box.minX, box.maxX),
            Mth.clamp(ear.y, box.minY, box.maxY),
            Mth.clamp(ear.z, box.minZ, box.maxZ)
        );
        // The largest single-axis gap, zero inside the box; a camera at x 10 beside a box spanning
        // x 0 to 4 and within it on y and z gives 6.
        double off = Math.max(Math.abs(ear.x - at.x), Math.max(Math.abs(ear.y - at.y), Math.abs(ear.z - at.z)));
        if (worldLairTick != tick || off < worldLairOff) {
            worldLairAt = at;
            worldLairOff = off;
            worldLairStage = stage;
            worldLairBreath = breath;
            worldLairTick = tick;
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The tick advances even with no level or while paused, so report freshness is measured in
        // client ticks.
        tick++;
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null) {
            reset(null);
            return;
        }
        if (mc.level != level) reset(mc.level);
        Camera camera = mc.gameRenderer.getMainCamera();
        // A paused game or an unready camera skips the loops entirely, so each loop holds its last
        // aim until play resumes.
        if (mc.isPaused() || !camera.isInitialized() || camera.getEntity() == null) {
            return;
        }
        inLevel++;
        // A dying player aims for silence; otherwise the level follows what the blackout leaves
        // uncovered.
        float left = player.isDeadOrDying() ? 0 : 1 - (float) ClientBlackout.opacity();
        place += Mth.clamp(left - place, -0.1F, 0.1F); // ease by at most a tenth per tick
        TrialSounds.place(place);

        Vec3 ear = camera.getPosition();
        boolean wasteland = mc.level.dimension() == Wasteland.KEY;
        boolean depth = DepthClient.here();
        boolean oil = OilClient.cameraInOil(camera);
        // Oil runs first because the wasteland's sink reads oilTicks, which this call updates for
        // the current tick.
        oil(player, oil, depth);
        wasteland(mc, ear, wasteland, oil);
        depth(mc, player, camera, ear, depth, oil);
        // Lairs are heard only outside both the wasteland and the depth.
        lairs(mc, ear, !wasteland && !depth);
        if (tick % 20 == 0 && TrialSounds.logging()) state();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(null);
    }

    /** Forgets all loops and state when the level changes or is left. */
    private static void reset(ClientLevel to) {
        // Only a level that was actually left is marked, so the repeated resets while no level is
        // loaded log nothing.
        if (level != null) mark(to == null ? "left" : "moved");
        level = to;
        inLevel = 0;
        for (Loop loop : LOOPS) {
            if (loop.on) TrialSounds.log("loop-", loop.name + "." + TrialSounds.pick(loop.cue) + " (the move)");
            loop.sound = null;
            loop.on = false;
            loop.wait = 0;
        }
        phase = 0;
        attack = full = plainLit = hadUv = hadPlain = shining = held = oilOn = chasing = sunk = inOil = lairNear = false;
        worldLairLoud = 0;
        scene = Long.MIN_VALUE;
        lunge = -1;
        heartIn = gulpIn = 0;
        spin = 0;
        warn = null;
        part = "";
    }

    /** Plays the plunge and surface cues when the camera enters or leaves oil. */
    private static void oil(LocalPlayer player, boolean in, boolean depth) {
        if (in == inOil) {
            oilTicks++;
            return;
        }
        // No plunge or surface cue plays in the first five ticks of a level, in the depth, or
        // while dead. The surface cue also needs at least ten ticks spent in the oil and a level
        // above half.
        if (inLevel > 5 && !depth && player.isAlive()) {
            if (in) {
                TrialSounds.own(TrialCue.OIL_PLUNGE, 1, 1);
            } else if (oilTicks >= 10 && place > 0.5F) {
                TrialSounds.own(TrialCue.OIL_SURFACE, 1, 1);
            }
        }
        inOil = in;
        oilTicks = 0;
    }

    /** The wasteland: the phase cues, the wave, calm and light loops, and the sink. */
    private static void wasteland(Minecraft mc, Vec3 ear, boolean here, boolean underOil) {
        TremorWastelandPayload shore = BellyEndingClient.light();
        TremorWastelandPayload s = shore != null ? shore : WastelandGround.state();
        // The phase counts only in the wasteland while the state is waving, and is 0 elsewhere. It
        // indexes PHASES, so it must stay between 0 and 4.
        int now = here && s.waving() ? s.phase() : 0;
        if (now != phase) {
            // Leaving the wasteland while a phase is active still logs the drop to none.
            if (here || phase != 0) {
                mark("wasteland: " + PHASES[now] + (shore != null ? " (the belly's shore)" : ""));
            }
            if (now == 4) {
                // The take plays and the wave loops stop at once.
                TrialSounds.own(TrialCue.WAVE_TAKE, 1, 1);
                WAVE_FAR.cut();
                WAVE_NEAR.cut();
                CARPET.cut();
            } else if (now == 3) {
                TrialSounds.at(TrialCue.OIL_GRIP, mc.player.position(), 1, 1);
            }
            phase = now;
            phaseAge = 0;
            // Clearing sunk lets the sink play once in each new sinking phase.
            sunk = false;
        } else {
            phaseAge++;
        }

        boolean on = now != 0;
        // The wave is only followed on the real ground and while its reports are fresh.
        boolean waving = on && shore == null && s.waveStart() >= 0 && tick - waveTick <= 10;
        double ahead = waving ? waveAhead : Double.POSITIVE_INFINITY;
        double ridge = waving ? waveRidge : 0;
        if (now == 4) ridge = 0;
        double near = TrialTone.waveNear(ahead) * ridge;
        double under = underOil ? UNDER_OIL : 1;
        WAVE_FAR.dark = WAVE_NEAR.dark = CARPET.dark = now == 2 || now == 4;
        // The wave voices sit on the crest, along the wave's direction from the camera.
        Vec3 crest = null;
        if (waving) {
            // The crest is placed at most 16 blocks out, whatever the direction's length. An ahead
            // of 20 with direction (3, 4) gives back = 16 / 5 = 3.2 and an offset of (9.6, 12.8),
            // which is 16 blocks long. The 1e-9 floor guards a zero direction.
            double back = Mth.clamp(waveAhead, -16, 16) / Math.max(1e-9, Math.hypot(s.dirX(), s.dirZ()));
            crest = new Vec3(ear.x - s.dirX() * back, ear.y, ear.z - s.dirZ() * back);
        }
        CALM.run(mc, now == 1 ? under : 0, 1, null);
        CHASE.run(mc, now == 2 ? TrialTone.calmUnder(near) : 0, 1, null);
        WAVE_FAR.run(mc, TrialTone.waveFar(ahead) * ridge * under, 1, crest);
        WAVE_NEAR.run(mc, near * under, 1, crest);
        CARPET.run(mc, now == 2 ? TrialTone.carpet(ahead) * ridge : 0, 1, null);

        boolean lit = on && s.waveStart() >= 0;
        // The light swells over 40 ticks from the wave's start; 20 ticks in gives half.
        double grown = lit ? Mth.clamp((mc.level.getGameTime() - s.waveStart()) / 40.0, 0, 1) : 0;
        Vec3 light = lit ? new Vec3(s.holeX(), s.holeY() + 14, s.holeZ()) : null;
        double through = lit ? TrialTone.light(Math.hypot(ear.x - s.holeX(), ear.z - s.holeZ())) : 0;
        LIGHT.run(mc, through * grown * under, 1, light);

        // The sink plays once in the sinking phase, after 8 ticks in oil or 40 ticks in the phase,
        // and never from tick 50 on. Started at a phase age of 40, it lasts 74 - 40 = 34 ticks.
        if (now == 3 && !sunk && (underOil && oilTicks >= SINK_AFTER || phaseAge >= 40) && phaseAge < 50) {
            sunk = true;
            // The sink is shortened by the ticks already spent in the phase.
            TrialSounds.own(TrialCue.OIL_SINK, 1, 1, SINK_LIFE - phaseAge);
        }
    }

    /** The depth: the beds, the first frame's beats, the pass, the chase, the lunge and the oil. */
    private static void depth(Minecraft mc, LocalPlayer player, Camera camera, Vec3 ear, boolean here, boolean underOil) {
        TremorDepthPayload state = DepthClient.state();
        TremorHuntPayload hunt = DepthClient.hunt();
        TremorOilPayload oil = DepthClient.oil();
        boolean on = here && state.active();
        boolean tunnels = on && state.tunnels() >= 0;
        boolean water = here && camera.getFluidInCamera() == FogType.WATER;
        // NaN makes every time comparison below false, so first stays false and nothing is timed
        // while the depth is inactive.
        double t = on ? DepthClient.time(0) : Double.NaN;
        boolean first = on && !tunnels && t < 77.0;
        // Once the depth is left, an empty mark is sent one time to clear the current part.
        if (here || !part.isEmpty()) {
            mark(!here ? "" : !on ? "depth: dark" : tunnels ?
                    oil.collapse() >= 0 ? "depth: collapse" : "depth: tunnels"
                    : hunt.on() && hunt.lunge() >= 0 ? "depth: lunge" : state.chase() >= 0 ? "depth: chase"
                    : first ? "depth: first frame" : "depth: route");
        }

        boolean chase = on && !tunnels && state.chase() >= 0 && hunt.on() && hunt.lunge() < 0;
        double wet = water ? 1 : WATER_FROM_AIR;
        // The bed quiets while the eye stares.
        double stare = first && t >= 51.0 && t < 56.5 ? STARE_BED : 1;
        // The bed is ducked under a chase.
        double under = chase ? 0.5 : 1;
        // The bed keeps playing in an inactive depth for as long as the level stays above half.
        DEPTH_BED.run(mc, here && !tunnels && (on || place > 0.5F) ? wet * stare * under : 0, 1, null);
        TUNNEL_BED.run(mc, tunnels ? wet : 0, 1, null);
        AIR_BED.run(mc, on && !water && !underOil ? 1 : 0, 1, null);

        Player who = Subject.of(mc);
        if (first) {
            // A new start time clears the played beats, so each beat plays once per first frame.
            if (state.start() != scene) {
                scene = state.start();
                sceneDone = 0;
            }
            Vec3 hide = hide(DepthClient.pose(t, 0), who);
            // Beats 0, 1 and 2 are the bit indices of sceneDone.
            if (due(0, t, FAR_CALL)) {
                // A far moan ahead of where the player looks, and below.
                Vec3 look = who.getLookAngle();
                // This keeps the look direction's horizontal part at unit length; looking straight
                // up or down would make it near zero, hence the floor.
                double flat = Math.max(1e-6, Math.hypot(look.x, look.z));
                TrialSounds.at(TrialCue.LEVIATHAN_MOAN, ear.add(look.x / flat * 70, -12, look.z / flat * 70), 0.3F, 0.94F);
            }
            if (due(1, t, NEAR_CALL)) {
                TrialSounds.at(TrialCue.LEVIATHAN_MOAN, hide, 0.75F, 1);
            }
            if (due(2, t, 51.0)) {
                TrialSounds.at(TrialCue.EYE_OPEN, hide, 1, 1);
            }
        }

        // The pass sounds from the creature's nearest point outside its body.
        Vec3 nearest = first ? hide(DepthClient.pose(t, 0), who) : null;
        // Seconds since 57.0. At t 57.75 the swell is at smooth(0.5) of full.
        double going = t - 56.5 - PASS_AFTER;
        double passing = nearest == null ? 0
            : TrialTone.smooth(going / PASS_SWELL) * TrialTone.creature(ear.distanceTo(nearest) * PASS_REACH);
        // Without a pass, a freshly reported mass drives the pass loop.
        boolean mass = passing <= 0 && tick - massTick <= 1;
        // A mass report counts as fresh only for one tick.
        PASSING.run(mc, mass ? massLoud : passing, mass ? massPitch : 1, mass ? massAt : passing > 0 ? nearest : null);
        for (int n = 0; n < TAKES.length; n++) {
            // Each take joins once going passes its offset, so PASS_TAKES needs at least as many
            // entries as TAKES.
            double take = going >= TrialTone.PASS_TAKES[n] ? passing : 0;
            TAKES[n].run(mc, take, 1, take > 0 ? nearest : null);
        }
        if (passing > 0 && tick % 10 == 0) {
            TrialSounds.log("pass", String.format(Locale.ROOT, "t %.1f dist %.1f loud %.2f", t, ear.distanceTo(nearest), passing));
        }

        Vec3 head = new Vec3(hunt.x(), hunt.y(), hunt.z());
        // The moan plays only on the tick a chase begins.
        if (chase && !chasing) TrialSounds.at(TrialCue.LEVIATHAN_MOAN, head, 0.9F, 1.06F);
        chasing = chase;
        CREATURE.run(mc, chase ? TrialTone.hunt(ear.distanceTo(head)) : 0, 1, chase ? head : null);
        HUNT.run(mc, chase ? water ? 1 : 0.35 : 0, 1, null);

        // Whenever the lunge value changes, including a return to -1, the warning and the maw cue
        // are re-armed.
        long rising = on && hunt.on() ? hunt.lunge() : -1;
        if (rising != lunge) {
            lunge = rising;
            mawShut = lungeWarned = false;
            warn = null;
        }
        if (lunge >= 0) {
            double since = DepthClient.lungeTime(0);
            Vec3 below = who.getEyePosition().add(0, -24.0, 0);
            if (!lungeWarned) {
                lungeWarned = true;
                // The warning plays only if the lunge is first seen within its first second;
                // joining later leaves it silent. While playing, it follows a point 24 blocks
                // below the eye.
                warn = since < 1 ? TrialSounds.at(TrialCue.LUNGE_WARN, below, 1, 1) : null;
            }
            if (warn != null && !warn.isStopped()) warn.move(below);
            // The maw closes once, no sooner than 4 seconds in and only when DepthLunge.below
            // returns -3 or less.
            if (!mawShut && since >= 4.0 && -DepthLunge.below(since) >= 3.0) {
                mawShut = true;
                TrialSounds.own(TrialCue.MAW_SHUT, 1, 1);
            }
        }
        own(mc, player, here, on, water, oil);

        boolean loose = tunnels && oil.on();
        Vec3 front = new Vec3(oil.x(), oil.y(), oil.z());
        if (loose && !oilOn) TrialSounds.at(TrialCue.OIL_POUR, front, 1, 1);
        oilOn = loose;
        // The oil fades out after a collapse.
        double shut = oil.collapse() < 0 ? 1
            : Mth.clamp(1 - (mc.level.getGameTime() - oil.collapse()) / SEALED, 0, 1);
        double near = loose ? TrialTone.oil(ear.distanceTo(front)) * shut : 0;
        OIL.run(mc, near * (oil.inRock() ? 0.55 : 1), oil.inRock() ? 0.85 : 1, loose ? front : null);
        // Gulps at random intervals while the oil is near and not collapsing.
        if (near > 0.05 && shut >= 1) {
            if (--gulpIn <= 0) {
                TrialSounds.at(TrialCue.OIL_GULP, front, (float) (0.5 + 0.5 * near), 0.9F + 0.2F * player.getRandom().nextFloat());
                gulpIn = TrialTone.gulpTicks(near) + player.getRandom().nextInt(60);
            }
        } else gulpIn = 30;
        boolean lit = loose && oil.held();
        // A recoil plays when the oil becomes held, and no sooner than 40 ticks after the last
        // one.
        if (lit && !held && tick - flinched > FLINCH_APART) {
            flinched = tick;
            TrialSounds.at(TrialCue.OIL_RECOIL, front, 1, 1);
        }
        held = lit;
        boolean seared = here && tick - searTick <= 1 && searAt != null;
        SEAR.run(mc, seared ? searLoud : 0, 1, seared ? searAt : null);

        // The live stains sound from their center.
        int inked = 0;
        double x = 0;
        double y = 0;
        double z = 0;
        // Stains come in pairs of a packed block position and the game time it lasts until; a
        // trailing odd entry is ignored.
        long[] stains = tunnels ? oil.stains() : new long[0];
        for (int i = 0; i + 1 < stains.length; i += 2) {
            if (stains[i + 1] > mc.level.getGameTime()) {
                BlockPos rock = BlockPos.of(stains[i]);
                x += rock.getX() + 0.5;
                y += rock.getY() + 0.5;
                z += rock.getZ() + 0.5;
                inked++;
            }
        }
        Vec3 ink = inked == 0 ? null : new Vec3(x / inked, y / inked, z / inked);
        // The hiss fades linearly to nothing at 28 blocks; 14 blocks from the center gives half of
        // ink(inked).
        double hiss = ink == null ? 0 : TrialTone.ink(inked) * Mth.clamp(1 - ear.distanceTo(ink) / 28.0, 0, 1);
        INK.run(mc, hiss, 1, ink);
    }

    /** The sounds about the player's own body: lamps, crank, bends and breath. */
    private static void own(Minecraft mc, LocalPlayer player, boolean here, boolean on, boolean water, TremorOilPayload oil) {
        // The body cues stay quiet for the first 20 ticks in a level, so items already held do not
        // fire their take or click cues on arrival.
        boolean heard = here && inLevel > 20 && place > 0.5F && player.isAlive();
        boolean plain = here && player.getInventory().contains(s -> s.is(TremorItems.LAMP.get()));
        boolean uvLamp = here && player.getInventory().contains(s -> s.is(TremorItems.UV_LAMP.get()));
        if (heard && (plain && !hadPlain || uvLamp && !hadUv)) TrialSounds.own(TrialCue.LAMP_TAKE, 1, 1);
        hadPlain = plain;
        hadUv = uvLamp;
        boolean lit = here && (player.getMainHandItem().is(TremorItems.LAMP.get())
            || player.getOffhandItem().is(TremorItems.LAMP.get()));
        if (heard && lit != plainLit) TrialSounds.own(TrialCue.LAMP_CLICK, lit ? 1 : 0.7F, lit ? 1 : 0.78F);
        plainLit = lit;
        // The falter loop reaches full loudness at a falter of 0.45.
        FALTER.run(mc, lit && heard ? Math.min(1, oil.falter() / 0.45) : 0, 1, null);

        float charge = oil.charge();
        boolean uv = on && oil.uv();
        if (uv != shining && heard) {
            if (uv) {
                TrialSounds.own(TrialCue.UV_ON, 1, 1);
            } else if (charge <= 0.001F) {
                TrialSounds.own(TrialCue.UV_DEAD, 1, 1);
            } else {
                TrialSounds.own(TrialCue.LAMP_CLICK, 0.6F, 0.85F);
            }
        }
        shining = uv;
        // Below a fifth of charge, every fifth tick dips to 0.6 to flicker. Pitch runs from 0.9
        // when empty to 1.0 when full.
        BEAM.run(mc, uv ? charge < 0.2F && tick % 5 == 0 ? 0.6 : 1 : 0, 0.9 + 0.1 * charge, null);

        boolean cranking = here && Depth.cranking(player);
        boolean key = here && mc.screen == null && Depth.lampInHand(player) && mc.options.keyAttack.isDown();
        // An attack with an empty UV lamp still gives a sound.
        if (key && !attack && heard && on && !uv && charge < 0.05F && !cranking) {
            TrialSounds.own(TrialCue.UV_EMPTY, 1, 1);
        }
        attack = key;
        // Spin rises 0.08 per tick, reaching full in 13 ticks, and falls 0.12 per tick, reaching
        // silence in 9.
        spin = Mth.clamp(spin + (cranking ? 0.08F : -0.12F), 0, 1);
        CRANK.run(mc, spin, 0.8 + 0.3 * spin, null);
        boolean wound = cranking && charge >= 0.999F;
        if (wound && !full && heard) TrialSounds.own(TrialCue.UV_FULL, 1, 1);
        full = wound;

        double sick = here ? DepthClient.bends() : 0;
        RING.run(mc, heard ? TrialTone.ring(sick) : 0, 1, null);

        // The air fraction is capped by what the bends allow; the floor of 1 guards a zero
        // maximum.
        double air = Math.min((double) player.getAirSupply() / Math.max(1, player.getMaxAirSupply()), TrialTone.sickAir(sick));
        if (heard && water && air < 0.3 && !player.isCreative() && !player.isSpectator()) {
            if (--heartIn <= 0) {
                TrialSounds.own(TrialCue.HEART, (float) TrialTone.heart(air), 1);
                heartIn = TrialTone.heartTicks(air);
            }
        } else heartIn = 0;
    }

    /** Whether a scene beat is due: once, and only shortly after its time. */
    private static boolean due(int n, double t, double at) {
        // The bit is set even when the beat is late, so a beat first seen more than LATE after its
        // time never plays. For example, a beat at 14 first seen at 15.2 is spent silently.
        if (t < at || (sceneDone & 1 << n) != 0) return false;
        sceneDone |= 1 << n;
        return t < at + LATE;
    }

    /**
     * The point of the creature nearest the player, pushed outside its
     * body; the pose's own position when the player is not along it.
     */
    private static Vec3 hide(DepthChase.Pose pose, Entity player) {
        Vec3 p = player.position().add(0, player.getBbHeight() / 2, 0);
        double[] b = pose.body(p.x, p.y, p.z);
        // A negative first coordinate means the player is not along the body, so the pose's own
        // position is used.
        if (b[0] < 0) return new Vec3(pose.x(), pose.y(), pose.z());
        // u is capped at 774 and du carries the overshoot along f. The bend arrays are indexed by
        // the truncated u, so they need at least 775 entries.
        double u = Math.min(b[0], 774.0);
        double du = u - b[0];
        double v = b[1] - DepthClient.bendV()[(int) u];
        double w = b[2] - DepthClient.bendW()[(int) u];
        double dw = w - DepthBody.centerW(u);
        // The floor avoids dividing by zero on the body's center line.
        double r = Math.max(1e-6, Math.hypot(v, dw));
        double out = Math.max(0, DepthBody.outside(u, v, w));
        double py = v / r * out;
        double pz = dw / r * out;

        double[] f = pose.f();
        double[] up = pose.up();
        double[] side = pose.side();
        return p.subtract(
            f[0] * du + up[0] * py + side[0] * pz,
            f[1] * du + up[1] * py + side[1] * pz,
            f[2] * du + up[2] * py + side[2] * pz
        );
    }

    /** The lair loops, heard outside the wasteland and the depth. */
    private static void lairs(Minecraft mc, Vec3 ear, boolean world) {
        // A lair report stays fresh for two ticks.
        boolean near = world && lair != null && tick - lairTick <= 2;
        double loud = near ? TrialTone.lair(Math.hypot(ear.x - lair.x(), ear.z - lair.z()), lairRadius, lair.stage(), lairBreath) : 0;
        if (near != lairNear) {
            lairNear = near;
            if (near) mark("lair: stage " + lair.stage());
        }
        LAIR.run(mc, loud, near ? TrialTone.lairPitch(lair.stage(), lairBreath) : 1, near ? new Vec3(lair.x(), lair.y(), lair.z()) : null);

        // The world lair fades out slowly instead of stopping.
        double heard = world && tick - worldLairTick <= 2
            ? TrialTone.worldLair(worldLairOff, worldLairStage, worldLairBreath) : 0;
        // The loudness falls 0.01 per tick, so dropping from 0.8 to nothing takes 80 ticks.
        worldLairLoud = Math.max(heard, worldLairLoud - WORLD_LAIR_SINK);
        WORLD_LAIR.run(
            mc,
            worldLairLoud,
            TrialTone.lairPitch(worldLairStage, worldLairBreath),
            worldLairLoud > 0 ? worldLairAt : null
        );
    }

    /**
     * Mutes the player's cries in the blackout, and replays the oil step
     * with the variant currently picked for it.
     */
    private static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // Cries are checked first, and a muted cry never reaches the step replacement.
        if (sound != null && cry(sound)) {
            TrialSounds.log("skip", sound.getLocation().getPath() + " in the black of a taking");
            event.setSound(null);
            return;
        }
        TrialCue cue = TrialCue.OIL_STEP;
        // A Step is this handler's own replacement, and skipping it keeps the replacement from
        // being replaced again.
        if (sound == null || sound instanceof Step) return;
        if (!sound.getLocation().getNamespace().equals("tremor")
            || !sound.getLocation().getPath().equals(cue.event(cue.pick))) return;
        char pick = TrialSounds.pick(cue);
        TrialSounds.log("step", cue.id + "." + pick);
        // The sound must resolve before getSound can be read. The volume and pitch are divided by
        // a fresh sample of the resolved sound's own ranges.
        if (sound.resolve(Minecraft.getInstance().getSoundManager()) != null) {
            RandomSource random = SoundInstance.createUnseededRandom();
            event.setSound(new Step(
                ResourceLocation.fromNamespaceAndPath("tremor", cue.event(pick)),
                sound,
                sound.getVolume() / sound.getSound().getVolume().sample(random) * TrialSounds.trim(cue),
                sound.getPitch() / sound.getSound().getPitch().sample(random)
            ));
        }
    }

    /** Whether a player hurt or death sound plays in the blackout of the wasteland or the depth. */
    private static boolean cry(SoundInstance sound) {
        String path = sound.getLocation().getPath();
        Minecraft mc = Minecraft.getInstance();
        // The blackout is read as the eased level dropping below half.
        return (path.startsWith("entity.player.hurt") || path.equals("entity.player.death"))
            && sound.getLocation().getNamespace().equals("minecraft")
            && TrialSounds.place() < 0.5F
            && mc.level != null
            && (mc.level.dimension() == Wasteland.KEY || DepthClient.here());
    }

    /** A replayed sound, keeping the source, attenuation and position of the original. */
    private static final class Step extends SimpleSoundInstance {
        Step(ResourceLocation event, SoundInstance asked, float volume, float pitch) {
            super(event, asked.getSource(), volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, asked.getAttenuation(), asked.getX(), asked.getY(), asked.getZ(), asked.isRelative());
        }
    }

    /** Logs a new mark; only depth marks and clears are kept as the current part. */
    private static void mark(String now) {
        if (!now.equals(part) && !now.isEmpty()) TrialSounds.log("mark", now);
        // Only depth marks and the empty clear become the part; other marks are logged but leave
        // it unchanged.
        part = !now.startsWith("depth") && !now.isEmpty() ? part : now;
    }

    /** Logs the level and the loops that are on. */
    private static void state() {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "place %.2f", place));
        boolean any = false;
        for (Loop loop : LOOPS) {
            if (loop.on) {
                line.append(String.format(Locale.ROOT, " %s %.2f", loop.name, loop.aimed()));
                any = true;
            }
        }
        // Nothing is logged while no loop is on.
        if (any) TrialSounds.log("state", line.toString());
    }
}
