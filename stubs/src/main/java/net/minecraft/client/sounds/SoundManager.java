// Stand-in for Minecraft's SoundManager: the client's sound front: it resolves sound events (each event is one sound of its own name, the stand-in carrying no sound list) and hands playing to its SoundEngine.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), ConstantFloat.of(1F),
            ConstantFloat.of(1F), 1, Sound.Type.FILE, false, false, 16);
    public static final ResourceLocation INTENTIONALLY_EMPTY_SOUND_LOCATION = ResourceLocation.withDefaultNamespace("intentionally_empty");
    public static final WeighedSoundEvents INTENTIONALLY_EMPTY_SOUND_EVENT = new WeighedSoundEvents(INTENTIONALLY_EMPTY_SOUND_LOCATION, null);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(INTENTIONALLY_EMPTY_SOUND_LOCATION, ConstantFloat.of(1F),
            ConstantFloat.of(1F), 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(this, options);
    }

    /** The event's sounds: one sound file of the event's own name, full volume and pitch. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.computeIfAbsent(location, id -> {
            WeighedSoundEvents events = new WeighedSoundEvents(id, "subtitles." + id.getPath());
            events.addSound(new Sound(id, ConstantFloat.of(1F), ConstantFloat.of(1F), 1, Sound.Type.FILE,
                    id.getPath().startsWith("music") || id.getPath().startsWith("record"), false, 16));
            return events;
        });
    }

    public void reload() {
        soundEngine.reload();
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public void stop(ResourceLocation location, SoundSource source) {
        soundEngine.stop(location, source);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public void updateSource(Camera camera) {
        soundEngine.updateSource(camera);
    }

    /** The engine, for the launcher's log of what was played. */
    public SoundEngine engine() {
        return soundEngine;
    }
}
