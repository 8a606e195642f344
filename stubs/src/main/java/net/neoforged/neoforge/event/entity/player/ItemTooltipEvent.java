// Stand-in for NeoForge's ItemTooltipEvent: the lines of an item's tooltip, which listeners may add to.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    private final TooltipFlag flags;
    private final Item.TooltipContext context;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip, TooltipFlag flags, Item.TooltipContext context) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
        this.flags = flags;
        this.context = context;
    }

    /**
     * There is no getFlags or getContext here, though NeoForge's event has both.
     */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
