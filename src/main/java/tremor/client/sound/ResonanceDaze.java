package tremor.client.sound;

import com.mojang.blaze3d.audio.Channel;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

import tremor.Tremor;
import tremor.effect.TremorEffects;
import tremor.sound.TremorSounds;

/** Detunes, echoes and muffles the sounds while the Resonance effect is on, easing in and out. */
public final class ResonanceDaze {
    /** Ticks for the daze to swell fully in, and to ebb fully out; strength also fades over the effect's last EBB_TICKS. */
    static final int SWELL_TICKS = 6;

    /**
     * Also caps the ease-out at 1/30 per tick, so a full daze takes 30 ticks to ebb away.
     */
    static final int EBB_TICKS = 30;

    /** How far past the highest source id seen new sources are looked for. */
    private static final int SOURCE_MARGIN = 64;

    /**
     * Source ids are never probed above this.
     */
    private static final int MAX_SOURCE = 4096;

    /**
     * The low-pass high-frequency gain at full strength.
     */
    private static final float MUFFLED_HF = 0.2f;

    private static final float ECHO_GAIN = 0.9f;

    private static final float SWEEP_GAIN = 0.7f;

    /**
     * Written each tick and read when sounds start, so the latest value must be visible to both.
     */
    private static volatile float strength;

    /** Whether the effect was on, or the strength above zero, last tick. */
    private static boolean was;

    /** The sound engine's channel access, found by its type and not by its name. */
    private static ChannelAccess channels;

    /**
     * The lookup runs once per engine load. A failure is not retried until the next reload.
     */
    private static boolean looked;

    /** Set when the sound engine reloads, so the EFX objects are built again for the new context. */
    private static volatile boolean reloaded;

    /**
     * The context the EFX objects were built for; 0 when none.
     */
    private static long context;

    private static int echoSlot;

    /** The flanger slot, 0 where the device has only one send per source. */
    private static int sweepSlot;

    private static int muffle;

    private static int sends;

    /**
     * Stays set until the next engine reload.
     */
    private static boolean noEfx;

    /** The sources the effects were set on, so they can be cleared again. */
    private static final IntOpenHashSet taken = new IntOpenHashSet();

    /**
     * Starts at 256, so the first scan probes ids 1 to 320.
     */
    private static int highest = 256;

    private ResonanceDaze() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        MobEffectInstance mood = player == null ? null : player.getEffect(TremorEffects.RESONANCE);
        boolean up = mood != null;
        // A rising edge only. Since was stays true while the strength ebbs, a Resonance effect
        // that returns during the ebb plays no sound.
        if (up && !was) {
            // played as a UI sound, not at a position in the world
            mc.getSoundManager().play(SimpleSoundInstance.forUI(TremorSounds.RESONANCE_DAZE.get(), 1f, 0.9f));
        }
        float target = up ? strength(mood.getDuration(), mood.isInfiniteDuration()) : 0f;
        // eases toward the target: quickly in, slowly out
        float s = strength + Math.max(-1 / (float) EBB_TICKS, Math.min(1 / (float) SWELL_TICKS, target - strength));
        strength = s;
        // one more pass at zero clears the effects from the sources
        if (s > 0 || was) {
            ChannelAccess access = channels(mc);
            // applied on the sound thread
            if (access != null)
                access.executeOnChannels(playing -> apply(s));
        }
        was = up || s > 0;
    }

    /** The target strength for the effect's remaining ticks: full when infinite, fading over the last EBB_TICKS. */
    static float strength(int duration, boolean infinite) {
        // 15 ticks left gives 0.5. At 30 or more the strength is full.
        return infinite ? 1f : Math.min(1f, duration / (float) EBB_TICKS);
    }

    public static void onSoundStarted(PlaySoundSourceEvent event) {
        started(event.getSound(), event.getChannel(), true);
    }

    public static void onStreamStarted(PlayStreamingSourceEvent event) {
        started(event.getSound(), event.getChannel(), false);
    }

    public static void onEngineLoaded(SoundEngineLoadEvent event) {
        reloaded = true;
        looked = false; // the engine is new, so its channel access is looked up again
    }

    /** Detunes a newly started sound (not looping ones, nor the daze's own) and sets the effects on its source. */
    private static void started(SoundInstance sound, Channel channel, boolean detune) {
        float s = strength;
        // While the strength is zero nothing is set, so sources started then are not taken.
        if (s <= 0 || sound == null || channel == null) return;
        if (detune && !sound.isLooping() && !sound.getLocation().equals(TremorSounds.RESONANCE_DAZE.get().getLocation())) {
            // Uses wall-clock time, so sounds started at different moments get different detunes.
            double t = System.nanoTime() / 1e9;
            // a lowered pitch with a slow and a fast wobble, scaled by the strength
            double wave = 1 - s * (0.32 - 0.1 * Math.sin(t * 2 * Math.PI * 0.7)
                    - 0.04 * Math.sin(t * 2 * Math.PI * 3.1));
            // The pitch is never set below 0.3.
            channel.setPitch((float) Math.max(0.3, sound.getPitch() * wave));
        }
        apply(s); // the new source gets the effects at once
    }

    // === the sound engine's channels ===

    private static ChannelAccess channels(Minecraft mc) {
        if (!looked) {
            looked = true;
            try {
                // The sound manager holds the engine, and the engine holds the channel access.
                channels = (ChannelAccess) fieldOfType(fieldOfType(mc.getSoundManager(), SoundEngine.class),
                        ChannelAccess.class);
            } catch (ReflectiveOperationException | RuntimeException e) {
                channels = null;
                Tremor.LOGGER.warn("Resonance: the sound thread is out of reach ({}), the sounds are only detuned", e.toString());
            }
        }
        return channels;
    }

    /** Reads the first non-static field assignable to {@code type}, searching up the class hierarchy. */
    static Object fieldOfType(Object owner, Class<?> type) throws ReflectiveOperationException {
        // The subclass is searched before its superclasses.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(type.getSimpleName() + " in " + owner.getClass().getName());
    }

    // === OpenAL EFX: an echo send, a flanger send, a low-pass on the direct path ===

    private static synchronized void apply(float s) {
        if (!ready()) return;
        // the gains follow the strength
        EXTEfx.alAuxiliaryEffectSlotf(echoSlot, EXTEfx.AL_EFFECTSLOT_GAIN, ECHO_GAIN * s);
        if (sweepSlot != 0) EXTEfx.alAuxiliaryEffectSlotf(sweepSlot, EXTEfx.AL_EFFECTSLOT_GAIN, SWEEP_GAIN * s);
        // s = 1 gives 0.2, s = 0.5 gives 0.6, and s = 0 gives 1, which is no muffle.
        EXTEfx.alFilterf(muffle, EXTEfx.AL_LOWPASS_GAINHF, 1 - (1 - MUFFLED_HF) * s);
        if (s <= 0) {
            // the daze is over: the sources that had the effects are cleared
            for (int src : taken) if (AL10.alIsSource(src)) set(src, 0, 0, 0);
            taken.clear();
        } else {
            // The window grows as higher ids turn up, staying 64 past the highest one seen, up to
            // 4096.
            int top = Math.min(MAX_SOURCE, highest + SOURCE_MARGIN);
            for (int src = 1; src <= top; src++) {
                if (!AL10.alIsSource(src)) continue;
                set(src, muffle, echoSlot, sweepSlot);
                taken.add(src);
                if (src > highest) highest = src;
            }
        }
        AL10.alGetError(); // clears errors from sources gone between the check and the setting
    }

    private static void set(int source, int filter, int echo, int sweep) {
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
        // Send 0 is the echo. Send 1 is the flanger.
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, echo, 0, EXTEfx.AL_FILTER_NULL);
        // the second send only where the device has one
        if (sends > 1 && sweepSlot != 0) AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, sweep, 1, EXTEfx.AL_FILTER_NULL);
    }

    /** Builds the EFX objects once per OpenAL context; false where EFX is not available. */
    private static boolean ready() {
        if (reloaded) {
            reloaded = false;
            context = 0;
            noEfx = false; // the new context may support EFX
            // Source ids from the old context no longer refer to anything.
            taken.clear();
        }
        if (noEfx) return false;
        long current = ALC10.alcGetCurrentContext();
        // With no current context nothing is built, and the next call tries again.
        if (current == 0) return false;
        // The objects for this context are already built.
        if (current == context) return true;
        long device = ALC10.alcGetContextsDevice(current);
        if (!ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
            noEfx = true;
            Tremor.LOGGER.info("Resonance: no OpenAL EFX, the sounds are only detuned");
            return false;
        }
        AL10.alGetError(); // clears any earlier error
        sends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
        int echo = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(echo, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_ECHO);
        EXTEfx.alEffectf(echo, EXTEfx.AL_ECHO_DELAY, 0.16f);
        EXTEfx.alEffectf(echo, EXTEfx.AL_ECHO_LRDELAY, 0.12f);
        EXTEfx.alEffectf(echo, EXTEfx.AL_ECHO_DAMPING, 0.45f);
        EXTEfx.alEffectf(echo, EXTEfx.AL_ECHO_FEEDBACK, 0.62f);
        EXTEfx.alEffectf(echo, EXTEfx.AL_ECHO_SPREAD, -0.9f);
        echoSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(echoSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, echo);
        sweepSlot = 0;
        if (sends > 1) {
            // a second send: a flanger with a triangle wave
            int sweep = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(sweep, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_FLANGER);
            EXTEfx.alEffecti(sweep, EXTEfx.AL_FLANGER_WAVEFORM, EXTEfx.AL_FLANGER_WAVEFORM_TRIANGLE);
            EXTEfx.alEffectf(sweep, EXTEfx.AL_FLANGER_RATE, 0.45f);
            EXTEfx.alEffectf(sweep, EXTEfx.AL_FLANGER_DEPTH, 0.9f);
            EXTEfx.alEffectf(sweep, EXTEfx.AL_FLANGER_FEEDBACK, 0.75f);
            EXTEfx.alEffectf(sweep, EXTEfx.AL_FLANGER_DELAY, 0.004f);
            sweepSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            EXTEfx.alAuxiliaryEffectSloti(sweepSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, sweep);
        }
        // the low-pass on the direct path; its high-frequency gain follows the strength
        muffle = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(muffle, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        EXTEfx.alFilterf(muffle, EXTEfx.AL_LOWPASS_GAIN, 1);
        // A single check covers every call since the clear above.
        int error = AL10.alGetError();
        if (error != 0) {
            noEfx = true;
            Tremor.LOGGER.warn("Resonance: OpenAL EFX failed ({}), the sounds are only detuned", error);
            return false;
        }
        // Recorded only on success, so a failed build is never taken as ready.
        context = current;
        taken.clear();
        Tremor.LOGGER.info("Resonance: OpenAL EFX ready, {} sends per source", sends);
        return true;
    }
}
