// Stand-in for Minecraft's ExperienceOrb: an amount of experience lying in the world.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public static final EntityType<ExperienceOrb> TYPE = new EntityType<>((t, l) -> new ExperienceOrb(l, 0, 0, 0, 0),
            MobCategory.MISC, 0.5F, 0.5F, false, true);
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(TYPE, level);
        // Minecraft also gives a new orb a random yaw and a small random scatter motion.
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getShort("Value");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Value", (short) value);
    }
}
