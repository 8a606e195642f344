// Stand-in for Minecraft's DebugScreenOverlay: the F3 screen: a few facts left and right, which NeoForge's CustomizeGuiOverlayEvent.DebugText lets mods change before they are drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean renderDebug;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen() {
        return renderDebug && !minecraft.options.hideGui;
    }

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        List<String> left = getGameInformation();
        List<String> right = getSystemInformation();
        NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(graphics, delta, left, right));
        int y = 2;
        for (String line : left) {
            if (!line.isEmpty()) {
                graphics.drawString(minecraft.font, line, 2, y, 0xE0E0E0, false);
            }
            y += 9;
        }
        y = 2;
        for (String line : right) {
            if (!line.isEmpty()) {
                graphics.drawString(minecraft.font, line, graphics.guiWidth() - 2 - minecraft.font.width(line), y, 0xE0E0E0, false);
            }
            y += 9;
        }
    }

    protected List<String> getGameInformation() {
        List<String> out = new ArrayList<>();
        out.add("Minecraft 1.21.1 (stand-in)");
        out.add(minecraft.getFps() + " fps");
        if (minecraft.player != null && minecraft.level != null) {
            var p = minecraft.player;
            BlockPos pos = p.blockPosition();
            out.add("");
            out.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", p.getX(), p.getY(), p.getZ()));
            out.add(String.format(Locale.ROOT, "Block: %d %d %d", pos.getX(), pos.getY(), pos.getZ()));
            out.add(String.format(Locale.ROOT, "Facing: %s (%.1f / %.1f)", p.getDirection().getName(), p.getYRot(), p.getXRot()));
            out.add("Dimension: " + minecraft.level.dimension().location());
        }
        return out;
    }

    protected List<String> getSystemInformation() {
        List<String> out = new ArrayList<>();
        out.add("Java: " + System.getProperty("java.version"));
        out.add(String.format(Locale.ROOT, "Mem: %d MB", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20));
        return out;
    }
}
