// Stand-in for Minecraft's Projectile: an entity in flight with an owner; what it hits goes through ProjectileImpactEvent;
// the level hears it shot and landing.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity owner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (owner == null && ownerId != null && level() instanceof ServerLevel s) {
            owner = s.getEntity(ownerId);
        }
        return owner;
    }

    /** Sends it off along a direction at a speed, with some spread. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
    }

    /** Sends it off the way a shooter faces (tilted up by the roll), carrying the shooter's own motion along. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double x = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double y = -Math.sin(Math.toRadians(xRot + roll));
        double z = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0 : m.y, m.z));
    }

    /** Its first tick, the level hears it shot by its owner. */
    @Override
    public void tick() {
        if (!hasBeenShot) {
            hasBeenShot = true;
            level().gameEvent(getOwner(), GameEvent.PROJECTILE_SHOOT, position());
        }
        super.tick();
    }

    /** What happens on a hit, unless ProjectileImpactEvent was cancelled; the level hears it land. */
    protected void hitTargetOrDeflectSelf(HitResult hit) {
        if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            onHit(hit);
            level().gameEvent(this, GameEvent.PROJECTILE_LAND, hit.getLocation());
        }
    }

    protected void onHit(HitResult hit) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerId = tag.getUUID("Owner");
        }
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
