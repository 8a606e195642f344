// Stand-in for Minecraft's AdvancementsScreen: the selected tab's advancements laid out as widgets (a column per depth, a row per leaf), those on the page drawn as their frame (obtained or not) and icon, the hovered one's title drawn as its tooltip.
package net.minecraft.client.gui.screens.advancements;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Map<AdvancementHolder, AdvancementWidget> widgets = new HashMap<>();
    private AdvancementHolder laidOut;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
    }

    public AdvancementWidget getAdvancementWidget(AdvancementNode node) {
        layout();
        return widgets.get(node.holder());
    }

    private void layout() {
        AdvancementHolder tab = advancements.getSelectedTab();
        if (tab == laidOut) {
            return;
        }
        laidOut = tab;
        widgets.clear();
        AdvancementNode root = tab == null ? null : advancements.getTree().get(tab);
        if (root != null) {
            place(root, 0, new int[] {0});
        }
    }

    private void place(AdvancementNode node, int depth, int[] row) {
        widgets.put(node.holder(), new AdvancementWidget(node, depth, row[0]));
        boolean any = false;
        for (AdvancementNode child : node.children()) {
            if (any) {
                row[0]++;
            }
            place(child, depth + 1, row);
            any = true;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        layout();
        int left = (width - 252) / 2;
        int top = (height - 140) / 2;
        graphics.drawString(font, title, left + 8, top + 6, 0x404040, false);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (AdvancementWidget w : widgets.values()) {
            minX = Math.min(minX, w.getX());
            maxX = Math.max(maxX, w.getX() + 28);
            minY = Math.min(minY, w.getY());
            maxY = Math.max(maxY, w.getY() + 27);
        }
        if (widgets.isEmpty()) {
            return;
        }
        // The view stays where this centring puts it, while vanilla starts centred the same way
        // but lets the player drag to scroll.
        int originX = left + 9 + 117 - (minX + maxX) / 2;
        int originY = top + 18 + 56 - (minY + maxY) / 2;
        for (AdvancementWidget w : widgets.values()) {
            int x = originX + w.getX();
            int y = originY + w.getY();
            // Only what lies on the tab's page, 234 by 113, is drawn.
            if (x + 26 <= left + 9 || x >= left + 9 + 234 || y + 26 <= top + 18 || y >= top + 18 + 113) {
                continue;
            }
            var display = w.getNode().advancement().display();
            var progress = advancements.getProgress(w.getNode().holder());
            // Vanilla also draws the lines joining advancements, the tab's background and the
            // window frame, while here only frames and icons are drawn.
            if (display.isPresent()) {
                graphics.blitSprite(net.minecraft.resources.ResourceLocation.withDefaultNamespace("advancements/" + display.get().frame()
                        + "_frame_" + (progress != null && progress.isDone() ? "obtained" : "unobtained")), x, y, 26, 26);
                graphics.renderItem(display.get().icon(), x + 5, y + 5);
            }
            if (mouseX >= x && mouseX < x + 26 && mouseY >= y && mouseY < y + 26) {
                Component name = display.map(d -> d.title()).orElse(Component.literal(w.getNode().holder().id().toString()));
                // Vanilla's hover box adds the description and criteria progress, while here only
                // the title is shown, or the id when there is no display.
                graphics.renderTooltip(font, name, mouseX, mouseY);
            }
        }
    }
}
