package tremor.client.sound;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.client.ClientTremor;
import tremor.core.math.Vec3;

/**
 * The rustle of the ground a tremor moves through: a loop of the ground's own step sound at each
 * tremor within hearing, louder the faster and the higher it goes, pitched by its stage and pace.
 * Voice and pitch ease toward their aims (see {@link RustleTone}). Only tremors rustle; the minor
 * bumps keep still.
 */
public final class RustleSound {

    /** The rustle's own volume before its voice; above 1 it carries farther. */
    static final double VOLUME = 1.5;

    /** How far it is heard: the engine's linear falloff reaches 16 blocks per unit of volume. */
    static final double RANGE = 16 * VOLUME;

    /** Seconds a client tick lasts. */
    private static final double TICK_SECONDS = 0.05;

    /** The rustles playing, by tremor instance. */
    private static final Map<Integer, Rustle> PLAYING = new HashMap<>();

    /** Each tremor's centre last tick and its eased speed, by instance. */
    private static final Map<Integer, double[]> PACE = new HashMap<>();

    private static ClientLevel level;

    private RustleSound() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            stopAll();
            level = mc.level;
        }
        if (level == null || mc.isPaused()) return;
        net.minecraft.world.phys.Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        double own = RustleTone.base(VOLUME, mc.options.getSoundSourceVolume(SoundSource.HOSTILE));
        Set<Integer> seen = new HashSet<>();
        for (ClientTremor.RenderState state : ClientTremor.lastStates()) {
            int instance = state.instance();
            if (instance <= 0) continue;
            seen.add(instance);
            Vec3 at = state.frame().center();
            double speed = pace(instance, at);
            double distance = Math.sqrt(ear.distanceToSqr(at.x(), at.y(), at.z()));
            Rustle rustle = PLAYING.get(instance);
            if (rustle != null && rustle.isStopped()) {
                PLAYING.remove(instance);
                rustle = null;
            }
            if (!RustleTone.inHearing(distance, RANGE, rustle != null)) {
                if (rustle != null) PLAYING.remove(instance).end();
                continue;
            }
            double volume = RustleTone.volume(own, state.stage(), speed, state.params().amplitude());
            double pitch = RustleTone.pitch(state.stage(), speed);
            if (rustle == null) {
                rustle = new Rustle(ground(level, at, state.frame().normal()), at, pitch);
                PLAYING.put(instance, rustle);
                mc.getSoundManager().play(rustle);
            }
            rustle.aim(at, volume, pitch);
        }
        // Tremors gone from sight fall silent.
        for (Iterator<Map.Entry<Integer, Rustle>> it = PLAYING.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Rustle> entry = it.next();
            if (!seen.contains(entry.getKey())) {
                entry.getValue().end();
                it.remove();
            }
        }
        PACE.keySet().retainAll(seen);
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAll();
        level = null;
    }

    private static void stopAll() {
        Minecraft mc = Minecraft.getInstance();
        for (Rustle rustle : PLAYING.values()) mc.getSoundManager().stop(rustle);
        PLAYING.clear();
        PACE.clear();
    }

    /** The tremor's speed in blocks a second, from how far its centre moved since last tick, eased. */
    private static double pace(int instance, Vec3 at) {
        double[] last = PACE.get(instance);
        if (last == null) {
            PACE.put(instance, new double[] {at.x(), at.y(), at.z(), 0});
            return 0;
        }
        double moved = Math.sqrt((at.x() - last[0]) * (at.x() - last[0]) + (at.y() - last[1]) * (at.y() - last[1])
                + (at.z() - last[2]) * (at.z() - last[2]));
        last[0] = at.x();
        last[1] = at.y();
        last[2] = at.z();
        last[3] = RustleTone.approach(last[3], moved / TICK_SECONDS, TICK_SECONDS);
        return last[3];
    }

    /** The step sound of the ground under the bump; gravel where there is none. */
    private static SoundEvent ground(ClientLevel level, Vec3 at, Vec3 normal) {
        BlockState state = level.getBlockState(BlockPos.containing(at.x() - normal.x() * 0.5,
                at.y() - normal.y() * 0.5, at.z() - normal.z() * 0.5));
        return state.isAir() ? SoundEvents.GRAVEL_STEP : state.getSoundType().getStepSound();
    }

    /** One tremor's rustle: follows it, easing toward the voice and pitch last aimed at. */
    private static final class Rustle extends AbstractTickableSoundInstance {
        private double aimVolume;
        private double aimPitch;
        private double shownVolume;
        private double shownPitch;
        private boolean ending;

        Rustle(SoundEvent sound, Vec3 at, double pitch) {
            super(sound, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.attenuation = Attenuation.LINEAR;
            this.volume = 0;
            this.shownPitch = this.aimPitch = pitch;
            this.pitch = (float) pitch;
            move(at);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        void aim(Vec3 at, double volume, double pitch) {
            move(at);
            aimVolume = volume;
            aimPitch = pitch;
        }

        /** Fades out, then stops. */
        void end() {
            ending = true;
            aimVolume = 0;
        }

        private void move(Vec3 at) {
            this.x = at.x();
            this.y = at.y();
            this.z = at.z();
        }

        @Override
        public void tick() {
            shownVolume = RustleTone.approach(shownVolume, aimVolume, TICK_SECONDS);
            shownPitch = RustleTone.approach(shownPitch, aimPitch, TICK_SECONDS);
            if (ending && shownVolume < 0.01) {
                stop();
                return;
            }
            this.volume = (float) shownVolume;
            this.pitch = (float) shownPitch;
        }
    }
}
