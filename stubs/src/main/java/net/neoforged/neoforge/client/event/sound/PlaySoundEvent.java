// Stand-in for NeoForge's PlaySoundEvent: a sound is about to play; listeners replace it, or set null to play nothing, and the engine plays getSound.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

public class PlaySoundEvent extends SoundEvent {
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        super(engine);
        this.originalSound = sound;
        this.sound = sound;
    }

    /** The sound that will play; null for none. */
    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance newSound) {
        this.sound = newSound;
    }
}
