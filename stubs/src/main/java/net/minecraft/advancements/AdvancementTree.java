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
    private final List<AdvancementNode> roots = new ArrayList<>();

    /** Adds advancements whose parents are known (or that are roots). */
    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> left = new ArrayList<>(holders);
        boolean added = true;
        while (!left.isEmpty() && added) {
            added = left.removeIf(this::tryInsert);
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
        } else {
            roots.add(node);
        }
        nodes.put(holder.id(), node);
        return true;
    }

    public void clear() {
        nodes.clear();
        roots.clear();
    }

    public Iterable<AdvancementNode> roots() {
        return roots;
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }

    public AdvancementNode get(ResourceLocation id) {
        return nodes.get(id);
    }

    public AdvancementNode get(AdvancementHolder holder) {
        return nodes.get(holder.id());
    }
}
