// Stand-in for Minecraft's AdvancementTree: the advancements known, as nodes under their roots.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();

    public AdvancementNode get(ResourceLocation id) {
        return nodes.get(id);
    }

    public AdvancementNode get(AdvancementHolder holder) {
        return nodes.get(holder.id());
    }
}
