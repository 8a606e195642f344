// Stand-in for Minecraft's InventoryMenu: a player's own inventory screen, always open behind others.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Player owner) {
        super(0);
    }
}
