// Stand-in for Minecraft's AdvancementWidget: one advancement's icon on its tab, placed by its depth and order.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementNode;

public class AdvancementWidget {
    private final AdvancementNode node;
    private final int x;
    private final int y;

    public AdvancementWidget(AdvancementNode node, int column, int row) {
        this.node = node;
        this.x = column * 28;
        this.y = row * 27;
    }

    public AdvancementNode getNode() {
        return node;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
