// Stand-in for Minecraft's TamableAnimal: an animal a player can tame, and tell to sit.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean orderedToSit;
    private boolean sitting;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        // Only the owner is stored, so being tame just means having one; Minecraft also sets a
        // tame flag and awards the tame advancement.
        owner = player.getUUID();
    }

    public boolean isTame() {
        return owner != null;
    }

    @Override
    public UUID getOwnerUUID() {
        return owner;
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setInSittingPose(boolean sitting) {
        this.sitting = sitting;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        orderedToSit = tag.getBoolean("Sitting");
        sitting = orderedToSit;
    }
}
