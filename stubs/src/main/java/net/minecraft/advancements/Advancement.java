// Stand-in for Minecraft's Advancement: its parent, its display and its criteria (each criterion's name to its trigger's id).
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Map<String, ResourceLocation> criteria) {
    /** The title in square brackets, as chat names it. */
    public Optional<Component> name() {
        return display.map(d -> Component.literal("[").append(d.title()).append("]"));
    }
}
