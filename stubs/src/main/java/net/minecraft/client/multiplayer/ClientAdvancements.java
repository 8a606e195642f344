// Stand-in for Minecraft's ClientAdvancements: the advancements the server has shown this player, its progress on them, and the selected tab.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private AdvancementHolder selectedTab;

    public AdvancementTree getTree() {
        return tree;
    }

    public AdvancementHolder get(ResourceLocation id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }

    /** The progress on a shown advancement, or null. */
    public AdvancementProgress getProgress(AdvancementHolder advancement) {
        return progress.get(advancement);
    }

    /** What the server sent: the tree from scratch or added to, and the progress. */
    public void update(ClientboundUpdateAdvancementsPacket packet) {
        if (packet.reset()) {
            tree.clear();
            progress.clear();
        }
        tree.addAll(packet.added());
        packet.progress().forEach((id, p) -> {
            AdvancementHolder holder = get(id);
            if (holder != null) {
                progress.put(holder, p);
            }
        });
    }

    public void setSelectedTab(AdvancementHolder tab, boolean tellServer) {
        this.selectedTab = tab;
    }

    public AdvancementHolder getSelectedTab() {
        return selectedTab;
    }
}
