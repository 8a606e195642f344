// Stand-in for Minecraft's Horse: tamed by a player, saddled.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Horse extends Animal implements OwnableEntity {
    private UUID owner;
    private ItemStack saddle = ItemStack.EMPTY;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    /**
     * Only the owner is recorded here; Minecraft's tameWithName also marks the horse as tamed.
     */
    public boolean tameWithName(Player player) {
        owner = player.getUUID();
        return true;
    }

    @Override
    public UUID getOwnerUUID() {
        return owner;
    }

    /**
     * The sound source is ignored here; Minecraft plays the saddle sound when the source is not
     * null.
     */
    public void equipSaddle(ItemStack stack, SoundSource source) {
        saddle = stack.copy();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (!saddle.isEmpty()) {
            tag.put("SaddleItem", saddle.save(level().registryAccess()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        saddle = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("SaddleItem"));
    }
}
