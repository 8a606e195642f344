// Stand-in for Minecraft's AbstractButton: a widget pressed by a click; it draws its face (counted as a fill) and its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A plain fill stands in for the sprite Minecraft blits for the normal, hovered or
        // disabled button.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isHovered ? 0xFF8080A0 : active ? 0xFF6F6F6F : 0xFF2F2F2F);
        int colour = active ? 0xFFFFFF : 0xA0A0A0;
        renderString(graphics, Minecraft.getInstance().font, colour | (int) Math.ceil(alpha * 255.0F) << 24);
    }

    public void renderString(GuiGraphics graphics, Font font, int colour) {
        renderScrollingString(graphics, font, 2, colour);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }
}
