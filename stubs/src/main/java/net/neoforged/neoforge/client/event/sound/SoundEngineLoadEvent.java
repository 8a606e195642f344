// Stand-in for NeoForge's SoundEngineLoadEvent: the sound engine (re)loaded; posted on the mod bus.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.fml.event.IModBusEvent;

public class SoundEngineLoadEvent extends SoundEvent implements IModBusEvent {
    public SoundEngineLoadEvent(SoundEngine engine) {
        super(engine);
    }
}
