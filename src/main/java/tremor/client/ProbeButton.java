package tremor.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A button showing an item icon and, when labelled, its name to the right of it. A labelled
 * button draws the icon at its left edge, an unlabelled one centres it.
 */
final class ProbeButton extends Button {

    private final ItemStack icon;
    private final boolean labelled;

    private final boolean selected;

    ProbeButton(int x, int y, int width, int height, ItemStack icon, Component name,
                Component description, boolean selected, boolean labelled, OnPress onPress) {
        super(x, y, width, height, name, onPress, DEFAULT_NARRATION);
        this.icon = icon;
        this.labelled = labelled;
        this.selected = selected;
        // With no description the tooltip is the name alone. Otherwise it is the name, a line
        // break, then the description.
        setTooltip(Tooltip.create(
                description == null ? name : Component.empty()
                        .append(name).append("\n").append(description)));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        // 16 is the item icon's size. A labelled icon sits 3 px from the left edge. A 20 px wide
        // unlabelled button centres it at x + 2.
        int itemX = labelled ? getX() + 3 : getX() + (width - 16) / 2;
        graphics.renderItem(icon, itemX, getY() + (height - 16) / 2);
        // The outline is drawn after the icon, so it lies on top of it.
        if (selected) {
            graphics.renderOutline(getX(), getY(), width, height, 0xFFFFFFFF);
        }
    }

    @Override
    public void renderString(GuiGraphics graphics, Font font, int colour) {
        // The text runs from x + 21, which leaves a 2 px gap after the icon at x + 3 to x + 19,
        // and ends 3 px before the right edge.
        if (!labelled) {
            return;
        }
        // Labels that do not fit scroll back and forth rather than being cut off at the
        // button's edge.
        renderScrollingString(graphics, font, Component.empty()
                .append(getMessage()), getX() + 21, getY(), getX() + width - 3, getY() + height, colour);
    }
}
