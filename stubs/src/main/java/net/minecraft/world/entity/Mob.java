// Stand-in for Minecraft's Mob: a living entity with a target, navigation and look control, ticked by its own AI step.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    protected final net.minecraft.world.entity.ai.control.MoveControl moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
    }

    private final net.minecraft.world.entity.ai.Brain<Mob> brain = new net.minecraft.world.entity.ai.Brain<>();

    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        return brain;
    }

    /** Sets the mob up as freshly spawned; the stand-in's mobs need nothing more. */
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason, net.minecraft.world.entity.SpawnGroupData data) {
        // The data is returned untouched; Minecraft's mob also adds a random follow range bonus
        // and may make the mob left-handed.
        return data;
    }

    private net.minecraft.core.BlockPos restrictCenter = net.minecraft.core.BlockPos.ZERO;
    private float restrictRadius = -1;

    /** Keeps the mob's wandering within a radius of a point. */
    public void restrictTo(net.minecraft.core.BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public void setTarget(LivingEntity target) {
        // The target is set directly; NeoForge posts LivingChangeTargetEvent first, which can
        // change or cancel it.
        this.target = target;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public void aiStep() {
        if (!noAi && !level().isClientSide) {
            // Only move control and navigation tick; Minecraft's mob also runs its goal and target
            // selectors and look control.
            moveControl.tick();
            navigation.tick();
        }
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
