// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a message, hover state, tooltip and click.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget, and its tooltip while hovered. */
    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        // Minecraft also requires the point to lie inside the current scissor area; this stub
        // checks the rectangle alone.
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            // The tooltip's text is drawn as given, split only at newlines, where Minecraft wraps
            // it to a fixed width and positions it to stay on screen.
            graphics.renderComponentTooltip(Minecraft.getInstance().font, List.of(tooltip.message()), mouseX, mouseY);
        }
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** Text in a box, centred; too wide text is cut (the game would scroll it). */
    protected static void renderScrollingString(GuiGraphics graphics, Font font, Component text, int minX, int minY, int maxX, int maxY,
            int colour) {
        renderScrollingString(graphics, font, text, (minX + maxX) / 2, minX, minY, maxX, maxY, colour);
    }

    protected static void renderScrollingString(GuiGraphics graphics, Font font, Component text, int centerX, int minX, int minY,
            int maxX, int maxY, int colour) {
        int width = font.width(text);
        int y = (minY + maxY - 9) / 2 + 1;
        if (width > maxX - minX) {
            graphics.drawString(font, font.plainSubstrByWidth(text.getString(), maxX - minX), minX, y, colour);
        } else {
            int x = Math.max(minX, Math.min(centerX - width / 2, maxX - width));
            graphics.drawString(font, text, x, y, colour);
        }
    }

    protected void renderScrollingString(GuiGraphics graphics, Font font, int margin, int colour) {
        renderScrollingString(graphics, font, getMessage(), x + margin, y, x + width - margin, y + height, colour);
    }

    public void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && button == 0 && isMouseOver(mouseX, mouseY)) {
            // No click sound plays here, whereas Minecraft plays the UI button click before
            // handling the press.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
