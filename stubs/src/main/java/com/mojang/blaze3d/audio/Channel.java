// Stand-in for Mojang's sound Channel: one OpenAL source; the mod ships no sound files, so it gets no buffer, only its pitch and gain.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;

    private Channel(int source) {
        this.source = source;
    }

    /** A new source on the current context, or null when OpenAL gives none. */
    public static Channel create() {
        int[] id = new int[1];
        AL10.alGenSources(id);
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(id[0]) : null;
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void stop() {
        AL10.alSourceStop(source);
    }

    /** Stops the source and deletes it. */
    public void destroy() {
        stop();
        AL10.alDeleteSources(source);
    }

    /** What the source holds, read back from OpenAL. */
    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "source %d pitch %.2f gain %.2f", source,
                AL10.alGetSourcef(source, AL10.AL_PITCH), AL10.alGetSourcef(source, AL10.AL_GAIN));
    }
}
