// Stand-in for Minecraft's Musics: the game's music choices (as their sound events), with their waits.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class Musics {
    public static final Music MENU = new Music(event("music.menu"), 20, 600, true);
    public static final Music CREATIVE = new Music(event("music.creative"), 12000, 24000, false);
    public static final Music UNDER_WATER = new Music(event("music.under_water"), 12000, 24000, false);
    public static final Music GAME = new Music(event("music.game"), 12000, 24000, false);

    private Musics() {
    }

    private static Holder<SoundEvent> event(String name) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name)));
    }
}
