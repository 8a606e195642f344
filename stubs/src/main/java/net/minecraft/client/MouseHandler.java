// Stand-in for Minecraft's MouseHandler: where the cursor is on the window, whether it is grabbed by the game, and the wheel (InputEvent.MouseScrollingEvent, then the hotbar).
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Moves the cursor to a window position. */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** The wheel turned by the amount: mods may take it; else an open screen ignores it and the game turns the hotbar. */
    public void onScroll(double amount) {
        double gx = xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double gy = ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, amount, gx, gy)).isCanceled()) {
            return;
        }
        if (minecraft.screen == null && minecraft.player != null && amount != 0) {
            var inv = minecraft.player.getInventory();
            inv.selected = Math.floorMod(inv.selected - (int) Math.signum(amount), 9);
        }
    }
}
