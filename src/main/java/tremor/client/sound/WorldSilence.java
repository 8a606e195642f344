package tremor.client.sound;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import tremor.Tremor;
import tremor.client.ClientBlackout;
import tremor.depth.Depth;
import tremor.hollow.HollowDimension;
import tremor.wasteland.Wasteland;

/**
 * Quiets the world's own sounds. As the screen goes black (a taking, a passage) the world's sounds
 * fade with it, leaving only the mod's own; in the mod's places (the hollow, the wasteland, the
 * depth) the game's music fades out and stays off. Interface sounds, voices and every sound of the
 * mod are never touched. Playing sounds are reached through the sound engine's channels, which
 * {@link #channels()} also lends to {@link SoundFades}.
 */
public final class WorldSilence {

    /** Ticks the music takes to fade out on arriving in one of the mod's places, and back in on leaving. */
    static final int MUSIC_FADE_TICKS = 40;

    /** How much of the world's sounds is taken away now, 0 to 1; read on the sound thread too. */
    private static volatile float world;

    /** How much of the music is taken away now, 0 to 1. */
    private static volatile float music;

    /** The sounds whose volume was lowered, so it can be given back. */
    private static final Set<SoundInstance> LOWERED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The engine's playing sounds with their channels, found by type once. */
    private static Map<SoundInstance, ChannelAccess.ChannelHandle> channels;
    private static boolean looked;

    private WorldSilence() {}

    /**
     * The sounds playing now with their channels, the engine's own map (read it on the client
     * thread, do not change it); null when the engine is out of reach.
     */
    @Nullable
    public static Map<SoundInstance, ChannelAccess.ChannelHandle> channels() {
        if (!looked) {
            looked = true;
            try {
                Object engine = ResonanceDaze.fieldOfType(Minecraft.getInstance().getSoundManager(), SoundEngine.class);
                channels = playing(engine);
            } catch (ReflectiveOperationException | RuntimeException e) {
                channels = null;
                Tremor.LOGGER.warn("Silence: the playing sounds are out of reach ({}); sounds are only kept from starting",
                        e.toString());
            }
        }
        return channels;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float black = level == null ? 0 : (float) Mth.clamp(ClientBlackout.opacity(), 0, 1);
        world = black;
        float away = level != null && modPlace(level) ? 1 : 0;
        float step = 1f / MUSIC_FADE_TICKS;
        music = Math.max(black, music + Mth.clamp(away - music, -step, step));
        if (world <= 0 && music <= 0 && LOWERED.isEmpty()) return;
        Map<SoundInstance, ChannelAccess.ChannelHandle> playing = channels();
        if (playing == null) return;
        LOWERED.retainAll(playing.keySet());
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : playing.entrySet()) {
            SoundInstance sound = entry.getKey();
            if (!silenced(sound)) continue;
            float share = share(sound);
            if (share > 0) {
                LOWERED.add(sound);
            } else if (!LOWERED.remove(sound)) {
                continue;
            }
            float volume = volume(sound, share);
            entry.getValue().execute(channel -> channel.setVolume(volume));
        }
    }

    /** Last of all listeners: a world sound is not started at all while it would be silent. */
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound != null && silenced(sound) && share(sound) >= 1) event.setSound(null);
    }

    /** No music chosen while it is away, whatever other listeners chose. */
    public static void onSelectMusic(SelectMusicEvent event) {
        if (music >= 1) event.setMusic(null);
    }

    /** A world sound that does start starts as quiet as the rest. */
    public static void onSoundStarted(PlaySoundSourceEvent event) {
        started(event.getSound(), event.getChannel());
    }

    public static void onStreamStarted(PlayStreamingSourceEvent event) {
        started(event.getSound(), event.getChannel());
    }

    /** The old level's sounds go with it. */
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) LOWERED.clear();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        world = 0;
        music = 0;
        LOWERED.clear();
    }

    /** On the sound thread, as the channel starts. */
    private static void started(SoundInstance sound, Channel channel) {
        if (sound == null || channel == null || !silenced(sound)) return;
        float share = share(sound);
        if (share > 0) channel.setVolume(volume(sound, share));
    }

    /** A sound of the world: not the mod's own, not the interface's, not a voice. */
    private static boolean silenced(SoundInstance sound) {
        SoundSource source = sound.getSource();
        return source != SoundSource.MASTER && source != SoundSource.VOICE
                && !sound.getLocation().getNamespace().equals("tremor");
    }

    private static float share(SoundInstance sound) {
        return sound.getSource() == SoundSource.MUSIC ? music : world;
    }

    /** The volume the engine gives the sound, less the share taken away. */
    private static float volume(SoundInstance sound, float share) {
        Minecraft mc = Minecraft.getInstance();
        float full = Mth.clamp(sound.getVolume() * mc.options.getSoundSourceVolume(sound.getSource()), 0, 1);
        return full * (1 - share);
    }

    /** The hollow, the wasteland or the depth. */
    private static boolean modPlace(ClientLevel level) {
        return level.dimension() == HollowDimension.KEY || level.dimension() == Wasteland.KEY
                || level.dimension() == Depth.KEY;
    }

    /** The engine's map from playing sounds to their channels, known by its type arguments. */
    @SuppressWarnings("unchecked")
    private static Map<SoundInstance, ChannelAccess.ChannelHandle> playing(Object engine) throws ReflectiveOperationException {
        for (Class<?> c = engine.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !Map.class.isAssignableFrom(f.getType())) continue;
                if (!(f.getGenericType() instanceof ParameterizedType type)) continue;
                Type[] args = type.getActualTypeArguments();
                if (args.length == 2 && args[0] == SoundInstance.class && args[1] == ChannelAccess.ChannelHandle.class) {
                    f.setAccessible(true);
                    return (Map<SoundInstance, ChannelAccess.ChannelHandle>) f.get(engine);
                }
            }
        }
        throw new NoSuchFieldException("Map<SoundInstance, ChannelHandle> in " + engine.getClass().getName());
    }
}
