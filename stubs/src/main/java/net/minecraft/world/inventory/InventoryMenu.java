// Stand-in for Minecraft's InventoryMenu: a player's own inventory screen, always open behind others.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public static final net.minecraft.resources.ResourceLocation BLOCK_ATLAS =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final net.minecraft.world.SimpleContainer craftSlots = new net.minecraft.world.SimpleContainer(4);

    public InventoryMenu(Player owner) {
        super(0);
    }

    public net.minecraft.world.Container getCraftSlots() {
        return craftSlots;
    }
}
