// Stand-in for Minecraft's AdvancementTree: the advancements known, as nodes under their roots.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** Every node, each after its parent. */
    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }

    /** Adds the advancements whose parent is known or absent, in as many passes as the parents take; the rest are left out. */
    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> left = new ArrayList<>(holders);
        while (left.removeIf(this::tryInsert)) {
        }
    }

    private boolean tryInsert(AdvancementHolder holder) {
        AdvancementNode parent = holder.value().parent().map(nodes::get).orElse(null);
        if (parent == null && holder.value().parent().isPresent()) {
            return false;
        }
        AdvancementNode node = new AdvancementNode(holder, parent);
        if (parent != null) {
            parent.addChild(node);
        }
        nodes.put(holder.id(), node);
        return true;
    }

    public void clear() {
        nodes.clear();
    }
}
