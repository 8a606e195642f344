// Stand-in for Minecraft's ChestMenu: a chest-like container's rows above the player's inventory; a shift-click moves a container slot's stack into the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;
    private final int containerRows;

    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        this.container = container;
        this.playerInventory = playerInventory;
        this.containerRows = rows;
    }

    public int getRowCount() {
        return containerRows;
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Only shift-clicks on container slots act here, whereas the game also moves stacks from
        // the player's inventory into the chest and handles other click types.
        if (type == ClickType.QUICK_MOVE && slot >= 0 && slot < containerRows * 9) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty() && playerInventory.add(stack.copy())) {
                container.setItem(slot, ItemStack.EMPTY);
                container.setChanged();
            }
        }
    }
}
