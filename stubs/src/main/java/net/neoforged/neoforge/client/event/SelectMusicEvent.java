// Stand-in for NeoForge's SelectMusicEvent: the music the game would start now; listeners replace it (null: none), and cancelling keeps what they chose.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final Music originalMusic;
    private final SoundInstance playingMusic;
    private Music music;

    public SelectMusicEvent(Music music, SoundInstance playingMusic) {
        this.originalMusic = music;
        this.music = music;
        this.playingMusic = playingMusic;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music newMusic) {
        this.music = newMusic;
    }
}
