package tremor.client.sound;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Fades playing sounds out over a number of ticks instead of stopping them at once. */
public final class SoundFades {
    /** The sounds being faded, each with its ticks left and its total ticks. */
    private static final Map<SoundInstance, int[]> FADING = new IdentityHashMap<>();

    private SoundFades() {}

    /**
     * Fades every playing instance of {@code sound} out over {@code ticks}, then stops it.
     * An instance already fading keeps its first fade.
     */
    public static void fadeOut(ResourceLocation sound, int ticks) {
        // When this is null, the playing sounds cannot be reached.
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels = WorldSilence.channels();
        if (channels == null) {
            // without the channels the sound is stopped at once
            Minecraft.getInstance().getSoundManager().stop(sound, null);
            return;
        }
        for (SoundInstance instance : channels.keySet())
            if (instance.getLocation().equals(sound))
                FADING.putIfAbsent(instance, new int[] {ticks, ticks}); // [left, from]
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (FADING.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels = WorldSilence.channels();
        for (Iterator<Map.Entry<SoundInstance, int[]>> it = FADING.entrySet().iterator(); it.hasNext();) {
            Map.Entry<SoundInstance, int[]> entry = it.next();
            SoundInstance sound = entry.getKey();
            int[] t = entry.getValue();
            ChannelAccess.ChannelHandle handle = channels == null ? null : channels.get(sound);
            // The decrement comes first, so a fade of 20 plays 19 steps down to 1/20. A fade of 1
            // or less stops on the next tick.
            if (handle == null || --t[0] <= 0) {
                mc.getSoundManager().stop(sound); // gone, or its time is up
                it.remove();
                continue;
            }
            // The volume is recomputed each tick, so category changes are followed. Volume 1 at
            // category 0.5, with 10 of 20 ticks left, gives 0.25.
            float volume = Mth.clamp(sound.getVolume() * mc.options.getSoundSourceVolume(sound.getSource()), 0, 1)
                    * t[0] / (float) t[1];
            // volume is captured as a final value for the channel's own thread.
            handle.execute(channel -> channel.setVolume(volume));
        }
    }

    static void clear() {
        // Dropped sounds are not stopped and keep their current volume.
        FADING.clear();
    }
}
