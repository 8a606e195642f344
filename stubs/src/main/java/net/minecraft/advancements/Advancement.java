// Stand-in for Minecraft's Advancement: an advancement's parent and its title (the stand-in loads no advancement files).
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<Component> title) {
}
