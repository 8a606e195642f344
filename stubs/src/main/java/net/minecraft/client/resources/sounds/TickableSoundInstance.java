// Stand-in for Minecraft's TickableSoundInstance: a sound ticked by the sound engine while it plays.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
