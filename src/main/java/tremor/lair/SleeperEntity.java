package tremor.lair;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A sleeper: an unwoken tremor held under a lair.
 *
 * <p>Its mass is synced and the view grows it from that. It cannot be
 * hurt, picked or pushed.
 */
public final class SleeperEntity extends Crawler {
    /**
     * Starts at 1.
     */
    static final EntityDataAccessor<Integer> MASS =
            SynchedEntityData.defineId(SleeperEntity.class, EntityDataSerializers.INT);
    /** The game tick of the last stir, or far in the past. */
    static final EntityDataAccessor<Integer> STIR =
            SynchedEntityData.defineId(SleeperEntity.class, EntityDataSerializers.INT);

    /** The display mass the client eases toward the synced one. */
    public double shownMass;

    int lair;
    /** The lair's slot. */
    int index = -1;
    /** Where the lair set it. */
    double homeX, homeY, homeZ;
    /** The game tick of the last stir; far past when dormant. */
    long stirredAt = -10_000;
    long sunkAt = -1;

    public SleeperEntity(EntityType<? extends SleeperEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MASS, 1);
        // The far-past default keeps stirred at 0 until the first stir.
        builder.define(STIR, -10_000);
    }

    public int mass() {
        return entityData.get(MASS);
    }

    void setMass(int mass) {
        entityData.set(MASS, mass);
    }

    /** Stirred at the game tick: the view swells it for a few seconds. */
    void stir(long now) {
        stirredAt = now;
        // Only the low 32 bits of the tick are synced.
        entityData.set(STIR, (int) now);
    }

    /**
     * The stirred swell at the given tick, from the synced stamp:
     * 0..12 ease in, 12..30 held, 30..70 ease out, 0 outside.
     */
    public double stirred(double now) {
        // Six ticks after a stir gives 0.5 on the way in, and 50 ticks after gives 0.5 on the way
        // out. A stamp ahead of now gives 0.
        double since = now - entityData.get(STIR);
        if (since < 0 || since > 70) {
            return 0;
        }
        return since < 12 ? smooth(since / 12.0)
                : since < 30 ? 1.0
                : 1.0 - smooth((since - 30) / 40.0);
    }

    public static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3 - 2 * t);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the client eases shownMass. Each tick closes 3.5 percent of the gap, or 3 percent
        // from near zero. A mass of 10 shown from 0 gains 0.3 on the first tick.
        if (!level().isClientSide) {
            return;
        }
        // Eases the shown mass toward the synced one, a little slower when starting from nothing.
        shownMass += (mass() - shownMass) * (shownMass < 0.01 && mass() > 0 ? 0.030 : 0.035);
    }

    /**
     * It can never be damaged.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Never saved with the chunk, so its fields are lost on unload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
