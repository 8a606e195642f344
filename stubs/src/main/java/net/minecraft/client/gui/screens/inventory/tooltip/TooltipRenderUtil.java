// Stand-in for Minecraft's TooltipRenderUtil: a tooltip's background and border, drawn as fills.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    private TooltipRenderUtil() {
    }

    /** NeoForge's form with the colours given: the box three pixels around the content, a one-pixel border inside it. */
    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z, int backgroundTop,
            int backgroundBottom, int borderTop, int borderBottom) {
        int minX = x - 3, minY = y - 3, maxX = x + width + 3, maxY = y + height + 3;
        graphics.fillGradient(minX, minY + 1, maxX, maxY - 1, backgroundTop, backgroundBottom);
        graphics.fill(minX + 1, minY, maxX - 1, minY + 1, z, backgroundTop);
        graphics.fill(minX + 1, maxY - 1, maxX - 1, maxY, z, backgroundBottom);
        graphics.fillGradient(minX + 1, minY + 1, minX + 2, maxY - 1, borderTop, borderBottom);
        graphics.fillGradient(maxX - 2, minY + 1, maxX - 1, maxY - 1, borderTop, borderBottom);
        graphics.fill(minX + 1, minY + 1, maxX - 1, minY + 2, z, borderTop);
        graphics.fill(minX + 1, maxY - 2, maxX - 1, maxY - 1, z, borderBottom);
    }
}
