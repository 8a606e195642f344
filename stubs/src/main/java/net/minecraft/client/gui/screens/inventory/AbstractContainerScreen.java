// Stand-in for Minecraft's AbstractContainerScreen: the screen of an open container menu; closing it closes the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Only the title is drawn here, while vanilla also draws the background, slots, items, the
        // inventory label and the carried stack.
        graphics.drawString(font, title, (width - imageWidth) / 2 + 8, (height - imageHeight) / 2 + 6, 0x404040, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }
}
