// Stand-in for Minecraft's WeighedSoundEvents: the sounds a sound event may pick from, by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public int getWeight() {
        int total = 0;
        for (Sound s : list) {
            total += s.getWeight();
        }
        return total;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        if (list.isEmpty() || total == 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(total);
        for (Sound s : list) {
            pick -= s.getWeight();
            if (pick < 0) {
                return s.getSound(random);
            }
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }
}
