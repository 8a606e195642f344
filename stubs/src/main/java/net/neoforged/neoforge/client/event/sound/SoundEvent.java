// Stand-in for NeoForge's sound SoundEvent: the base of the sound engine's events, carrying the engine.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

public abstract class SoundEvent extends Event {
    private final SoundEngine engine;

    protected SoundEvent(SoundEngine engine) {
        this.engine = engine;
    }

    /** A sound was given a channel and started on it. */
    public abstract static class SoundSourceEvent extends SoundEvent {
        private final SoundInstance sound;
        private final Channel channel;

        protected SoundSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
            super(engine);
            this.sound = sound;
            this.channel = channel;
        }

        public SoundInstance getSound() {
            return sound;
        }

        public Channel getChannel() {
            return channel;
        }
    }
}
