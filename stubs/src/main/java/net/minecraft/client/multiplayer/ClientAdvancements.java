// Stand-in for Minecraft's ClientAdvancements: the advancements the server has shown this player (the stand-in's server sends none, so the tree stays as filled by whoever adds to it) and the selected tab.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.ResourceLocation;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private AdvancementHolder selectedTab;

    public AdvancementTree getTree() {
        return tree;
    }

    public AdvancementHolder get(ResourceLocation id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }

    public void setSelectedTab(AdvancementHolder tab, boolean tellServer) {
        this.selectedTab = tab;
    }

    public AdvancementHolder getSelectedTab() {
        return selectedTab;
    }
}
