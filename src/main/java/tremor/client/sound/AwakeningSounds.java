package tremor.client.sound;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.awakening.AwakeningRules;
import tremor.client.ClientTremor;
import tremor.client.awakening.ClientAwakening;
import tremor.client.hollow.HollowSink;
import tremor.core.math.Vec3;
import tremor.network.TremorAwakeningPayload;
import tremor.sound.TremorSounds;

/**
 * The sounds of an awakening on this client. Under each one near, the ground drones: rising
 * through the build-up, full while the tremor comes up round its player, dying away once the
 * player is going under. Its own target, held in an ambush's sand, also hears the sand pull at
 * them, faster, louder and lower the deeper they sink (see {@link HollowTone}).
 */
public final class AwakeningSounds {

    /** Awakenings farther than this from the camera are not heard, in blocks. */
    static final double HEARD = 48;

    /** The drone's volume at its loudest; above 1 it carries farther. */
    static final float DRONE_VOLUME = 2.0f;

    /** The drone's pitch at the start of the build-up, at the end of it, and once the tremor is up. */
    static final double LOW = 0.6;
    static final double RAISED = 0.85;
    static final double UP = 1.0;

    /** Ticks the drone takes to die away once the player goes under. */
    static final int DIE_TICKS = 40;

    /** The pulls' volume at the weakest sink, before {@link HollowTone#pullVolume}. */
    static final double PULL_VOLUME = 0.8;

    /** Ticks a change of voice takes to glide through. */
    private static final float GLIDE = 1f / 10;

    /** The drones playing, by the player each awakening takes. */
    private static final Map<UUID, Drone> DRONES = new HashMap<>();

    /** Ticks since the last pull. */
    private static int sincePull;

    private static ClientLevel level;

    private AwakeningSounds() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            stopAll();
            level = mc.level;
        }
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        net.minecraft.world.phys.Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        Map<UUID, Drone> left = new HashMap<>(DRONES);
        for (ClientAwakening.Known known : ClientAwakening.known()) {
            TremorAwakeningPayload state = known.state();
            Vec3 focus = state.focus();
            if (ear.distanceToSqr(focus.x(), focus.y(), focus.z()) > HEARD * HEARD) continue;
            long elapsed = now - known.since();
            double loud;
            double pitch;
            switch (state.phase()) {
                case BUILDUP -> {
                    double t = ClientTremor.smoothstep(elapsed / (AwakeningRules.BUILDUP_SECONDS * 20.0));
                    loud = 0.2 + 0.8 * t;
                    pitch = LOW + (RAISED - LOW) * t;
                }
                case EMERGING -> {
                    loud = 1;
                    pitch = RAISED + (UP - RAISED) * ClientTremor.smoothstep(elapsed
                            / (double) AwakeningRules.EMERGE_TICKS);
                }
                case SWALLOWING -> {
                    loud = Math.max(0, 1 - elapsed / (double) DIE_TICKS);
                    pitch = UP;
                }
                default -> {
                    continue;
                }
            }
            Drone drone = DRONES.get(state.target());
            if (drone == null || drone.isStopped()) {
                if (loud <= 0) continue;
                drone = new Drone(focus, pitch);
                DRONES.put(state.target(), drone);
                mc.getSoundManager().play(drone);
            }
            left.remove(state.target());
            drone.aim(focus, loud, pitch);
        }
        // Over, or out of hearing: they die away.
        for (Map.Entry<UUID, Drone> gone : left.entrySet()) {
            gone.getValue().aim(null, 0, gone.getValue().getPitch());
            DRONES.remove(gone.getKey());
        }
        pulls(mc);
    }

    /** The sand's pulls at its own target. */
    private static void pulls(Minecraft mc) {
        TremorAwakeningPayload own = ClientAwakening.isTarget() ? ClientAwakening.state() : null;
        double sink = HollowSink.now();
        if (own == null || !own.ambush() || own.phase() != TremorAwakeningPayload.Phase.SWALLOWING
                || !HollowTone.pulling(sink)) {
            sincePull = 0;
            return;
        }
        if (++sincePull < HollowTone.pullTicks(sink)) return;
        sincePull = 0;
        mc.getSoundManager().play(new SimpleSoundInstance(TremorSounds.PULL.get().getLocation(), SoundSource.HOSTILE,
                (float) HollowTone.pullVolume(PULL_VOLUME, sink), (float) HollowTone.pullPitch(sink),
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
        level = null;
    }

    private static void stopAll() {
        Minecraft mc = Minecraft.getInstance();
        for (Drone drone : DRONES.values()) mc.getSoundManager().stop(drone);
        DRONES.clear();
        sincePull = 0;
    }

    /** The drone under one awakening; it glides toward its aim, and stops once it has died away. */
    private static final class Drone extends AbstractTickableSoundInstance {
        private float aimLoud;
        private float aimPitch;
        private float loud;

        Drone(Vec3 at, double pitch) {
            super(TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 0;
            this.pitch = this.aimPitch = (float) pitch;
            move(at);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        /** Aims at a level (0..1) and a pitch; a null place leaves it where it is. */
        void aim(Vec3 at, double loud, double pitch) {
            if (at != null) move(at);
            this.aimLoud = (float) Math.max(0, Math.min(1, loud));
            this.aimPitch = (float) pitch;
        }

        private void move(Vec3 at) {
            this.x = at.x();
            this.y = at.y();
            this.z = at.z();
        }

        @Override
        public void tick() {
            loud += Math.max(-GLIDE, Math.min(GLIDE, aimLoud - loud));
            pitch += Math.max(-GLIDE * 0.2f, Math.min(GLIDE * 0.2f, aimPitch - pitch));
            if (aimLoud <= 0 && loud <= 0) {
                stop();
                return;
            }
            volume = DRONE_VOLUME * loud;
        }
    }
}
