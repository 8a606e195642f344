// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server half.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    /** The stack held on the cursor. */
    public net.minecraft.world.item.ItemStack getCarried() {
        return carried;
    }

    public void setCarried(net.minecraft.world.item.ItemStack stack) {
        this.carried = stack;
    }

    /** A click on a slot of the menu; the plain menu takes none. */
    public void clicked(int slot, int button, ClickType type, net.minecraft.world.entity.player.Player player) {
    }

    /** Called when the menu closes for a player. */
    public void removed(net.minecraft.world.entity.player.Player player) {
    }

    /** Sends the whole menu to the client again (the stand-in's client reads the server's objects). */
    public void sendAllDataToRemote() {
    }
}
