// Stand-in for Minecraft's MusicManager: plays the music the situation calls for (as SelectMusicEvent leaves it), waiting between tracks, and stops a track when the choice turns to none or to one that replaces it.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private final RandomSource random = RandomSource.create();
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        Music music = minecraft.getSituationalMusic();
        if (currentMusic != null) {
            if (music == null || !music.getEvent().value().getLocation().equals(currentMusic.getLocation()) && music.replaceCurrentMusic()) {
                minecraft.getSoundManager().stop(currentMusic);
                currentMusic = null;
                // Both random gaps in this method leave out their upper end (half the minimum
                // delay here, the maximum delay when a track ends), unlike Minecraft, which draws
                // both with Mth.nextInt and includes it.
                nextSongDelay = music == null ? 100 : random.nextInt(Math.max(1, music.getMinDelay() / 2));
            } else if (!minecraft.getSoundManager().isActive(currentMusic)) {
                currentMusic = null;
                nextSongDelay = Math.min(nextSongDelay, music.getMinDelay() + random.nextInt(Math.max(1, music.getMaxDelay() - music.getMinDelay())));
            }
        }
        if (music != null) {
            nextSongDelay = Math.min(nextSongDelay, music.getMaxDelay());
            if (currentMusic == null && nextSongDelay-- <= 0) {
                startPlaying(music);
            }
        }
    }

    public void startPlaying(Music music) {
        currentMusic = SimpleSoundInstance.forMusic(music.getEvent().value());
        minecraft.getSoundManager().play(currentMusic);
        nextSongDelay = Integer.MAX_VALUE;
    }

    public SoundInstance getCurrentMusic() {
        return currentMusic;
    }
}
