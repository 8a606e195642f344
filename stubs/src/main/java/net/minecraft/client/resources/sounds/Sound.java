// Stand-in for Minecraft's Sound: one concrete sound file of a sound event, with its volume and pitch ranges.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

/**
 * Keeps type, preload and attenuation distance but gives no getter for them or the location,
 * unlike Minecraft's Sound, which has them.
 */
public class Sound {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Sound.Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Sound.Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public SampledFloat getVolume() {
        return volume;
    }

    public SampledFloat getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public Sound getSound(RandomSource random) {
        return this;
    }

    public boolean shouldStream() {
        return stream;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
