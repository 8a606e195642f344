// Stand-in for Minecraft's DefaultTooltipPositioner: a tooltip to the right of and above the mouse, flipped left or moved down to stay on the screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        Vector2i at = new Vector2i(mouseX, mouseY).add(12, -12);
        if (at.x + tooltipWidth > screenWidth) {
            at.x = Math.max(at.x - 24 - tooltipWidth, 4);
        }
        int height = tooltipHeight + 3;
        if (at.y + height > screenHeight) {
            at.y = screenHeight - height;
        }
        at.y = Math.max(at.y, 4);
        return at;
    }
}
