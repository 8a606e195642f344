// Stand-in for Minecraft's SoundEngine: plays sounds on OpenAL sources (no sound files, so silent ones), posts NeoForge's sound events, ticks tickable sounds and logs what was played.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class SoundEngine {
    /** Ticks a one-shot sound stays active (a streamed one, music, a minute): the stand-in has no audio data to know its length. */
    static final int ONE_SHOT_TICKS = 20;
    static final int STREAM_TICKS = 1200;

    private final SoundManager soundManager;
    private final Options options;
    private boolean loaded;
    private long device;
    private long context;
    /** Channel work runs at once on the client thread; what fails there is logged, as the sound thread would. */
    private final ChannelAccess channelAccess = new ChannelAccess(task -> {
        try {
            task.run();
        } catch (Throwable t) {
            org.slf4j.LoggerFactory.getLogger(SoundEngine.class).warn("Sound channel task failed: {}", t.toString());
        }
    });
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final Map<SoundInstance, Integer> soundDeleteTime = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private int tickCount;
    private Vec3 listener = Vec3.ZERO;
    /** Every sound started, one line each, for whoever looks ("sound" lines of the launcher). */
    public final List<String> played = new ArrayList<>();

    public SoundEngine(SoundManager soundManager, Options options) {
        this.soundManager = soundManager;
        this.options = options;
    }

    /** (Re)loads the engine: the channels are dropped, OpenAL opened again and SoundEngineLoadEvent goes to the mods; where no device opens, sound stays off. */
    public void reload() {
        destroy();
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                throw new IllegalStateException("no OpenAL device");
            }
            var caps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
        } catch (Throwable t) {
            org.slf4j.LoggerFactory.getLogger(SoundEngine.class).error("Error starting the sound system, turning off sounds ({})", t.toString());
            return;
        }
        loaded = true;
        ModLoader.postModEvent(new SoundEngineLoadEvent(this));
    }

    public void destroy() {
        if (loaded) {
            stopAll();
            channelAccess.clear();
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
            loaded = false;
        }
    }

    private float getVolume(SoundSource source) {
        return source == null || source == SoundSource.MASTER ? 1F : options.getSoundSourceVolume(source);
    }

    private float calculateVolume(SoundInstance sound) {
        return Mth.clamp(sound.getVolume() * getVolume(sound.getSource()), 0F, 1F);
    }

    private float calculatePitch(SoundInstance sound) {
        return Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
    }

    public void stop(SoundInstance sound) {
        // releasing the channel stops and deletes its source
        if (loaded && instanceToChannel.containsKey(sound)) {
            release(sound);
        }
    }

    public void stopAll() {
        if (loaded) {
            for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
                stop(sound);
            }
            tickingSounds.clear();
            queuedSounds.clear();
        }
    }

    public void stop(net.minecraft.resources.ResourceLocation location, SoundSource source) {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            if ((source == null || sound.getSource() == source) && (location == null || sound.getLocation().equals(location))) {
                stop(sound);
            }
        }
    }

    private void release(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) {
            handle.release();
        }
        soundDeleteTime.remove(sound);
        if (sound instanceof TickableSoundInstance t) {
            tickingSounds.remove(t);
        }
    }

    public boolean isActive(SoundInstance sound) {
        if (!loaded) {
            return false;
        }
        return soundDeleteTime.containsKey(sound) && soundDeleteTime.get(sound) > tickCount || queuedSounds.containsKey(sound)
                || instanceToChannel.containsKey(sound) && !soundDeleteTime.containsKey(sound);
    }

    /** One client tick: tickable sounds move and may stop, one-shots that have run their time end, queued ones start. */
    public void tick(boolean paused) {
        // While paused this returns before channelAccess.scheduleTick; Minecraft's engine skips
        // only the unpaused work and still schedules the channel tick.
        if (paused) {
            return;
        }
        tickCount++;
        for (TickableSoundInstance t : List.copyOf(tickingSounds)) {
            if (!t.canPlaySound()) {
                stop(t);
                continue;
            }
            t.tick();
            if (t.isStopped()) {
                stop(t);
                continue;
            }
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(t);
            if (handle != null) {
                float volume = calculateVolume(t);
                float pitch = calculatePitch(t);
                handle.execute(c -> {
                    c.setVolume(volume);
                    c.setPitch(pitch);
                });
            }
        }
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = soundDeleteTime.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> e = it.next();
            if (e.getValue() <= tickCount) {
                it.remove();
                ChannelAccess.ChannelHandle handle = instanceToChannel.remove(e.getKey());
                if (handle != null) {
                    handle.release();
                }
            }
        }
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = queuedSounds.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> e = it.next();
            if (e.getValue() <= tickCount) {
                it.remove();
                play(e.getKey());
            }
        }
        channelAccess.scheduleTick();
    }

    /** Plays a sound: PlaySoundEvent may swap or drop it, then it starts on a channel with PlaySound(Streaming)SourceEvent. */
    public void play(SoundInstance asked) {
        if (!loaded) {
            return;
        }
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(this, asked));
        SoundInstance sound = event.getSound();
        if (sound == null || !sound.canPlaySound()) {
            return;
        }
        WeighedSoundEvents events = sound.resolve(soundManager);
        if (events == null) {
            // Minecraft's engine logs a warning for an unknown sound event; here it is only
            // recorded in played.
            played.add("unknown " + sound.getLocation());
            return;
        }
        Sound file = sound.getSound();
        if (file == SoundManager.INTENTIONALLY_EMPTY_SOUND || file == SoundManager.EMPTY_SOUND) {
            return;
        }
        float volume = calculateVolume(sound);
        float pitch = calculatePitch(sound);
        if (volume == 0F && !sound.canStartSilent()) {
            return;
        }
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        if (handle == null) {
            return;
        }
        Vec3 at = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        boolean looping = sound.isLooping() && sound.getDelay() == 0;
        // Only pitch and volume reach the channel; Minecraft also sets its position, attenuation
        // and relative mode and attaches the audio buffer or stream.
        handle.execute(c -> {
            c.setPitch(pitch);
            c.setVolume(volume);
        });
        instanceToChannel.put(sound, handle);
        // A looping sound with a delay is treated here as a one-shot, and this class never puts
        // anything in queuedSounds; Minecraft's engine queues such a sound again with its delay
        // once it ends.
        if (!looping && !(sound instanceof TickableSoundInstance)) {
            soundDeleteTime.put(sound, tickCount + (file.shouldStream() ? STREAM_TICKS : ONE_SHOT_TICKS));
        }
        if (sound instanceof TickableSoundInstance t) {
            tickingSounds.add(t);
        }
        played.add(String.format(java.util.Locale.ROOT, "%s %s volume %.2f pitch %.2f%s%s", sound.getLocation(),
                sound.getSource().getName(), volume, pitch, looping ? " looping" : "",
                sound.isRelative() ? "" : String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f", at.x, at.y, at.z)));
        handle.execute(c -> {
            if (file.shouldStream()) {
                NeoForge.EVENT_BUS.post(new PlayStreamingSourceEvent(this, sound, c));
            } else {
                NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(this, sound, c));
            }
        });
    }

    /** Each playing sound and what its source holds. */
    public List<String> playing() {
        List<String> lines = new ArrayList<>();
        instanceToChannel.forEach((sound, handle) -> {
            if (handle.channel != null) {
                lines.add(sound.getLocation() + " " + handle.channel);
            }
        });
        return lines;
    }

    /** The listener follows the camera. */
    public void updateSource(Camera camera) {
        if (loaded && camera.isInitialized()) {
            // Only this field changes, and nothing in the class reads it; Minecraft also moves and
            // turns the OpenAL listener to match the camera.
            listener = camera.getPosition();
        }
    }
}
