// Stand-in for Minecraft's SoundEvent: a named sound, with its hearing range.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** How far the sound carries at a volume: 16 blocks per unit above 1, unless fixed. */
    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1 ? 16 * volume : 16F);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
