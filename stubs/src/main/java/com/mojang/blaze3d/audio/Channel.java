// Stand-in for Mojang's sound Channel: one playing source; no audio device, so it keeps the pitch and volume set on it.
package com.mojang.blaze3d.audio;

public class Channel {
    private float pitch = 1.0F;
    private float volume = 1.0F;
    private boolean stopped;

    private Channel() {
    }

    public static Channel create() {
        return new Channel();
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public String toString() {
        return "Channel[pitch " + pitch + ", volume " + volume + (stopped ? ", stopped" : "") + "]";
    }
}
