// Stand-in for Minecraft's Villager: keeps its profession and level.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return data;
    }

    public void setVillagerData(VillagerData data) {
        this.data = data;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stored as separate Profession and Level keys here; Minecraft writes the whole
        // VillagerData, including its type, as one VillagerData compound.
        tag.putString("Profession", data.getProfession().name());
        tag.putInt("Level", data.getLevel());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        data = new VillagerData(new VillagerProfession(tag.getString("Profession")), Math.max(1, tag.getInt("Level")));
    }
}
