// Stand-in for NeoForge's ItemExpireEvent: a dropped item at the end of its life; extra life keeps it.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;

public class ItemExpireEvent extends ItemEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity item) {
        super(item);
    }

    public int getExtraLife() {
        return extraLife;
    }
}
