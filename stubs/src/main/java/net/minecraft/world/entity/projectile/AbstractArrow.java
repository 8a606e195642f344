// Stand-in for Minecraft's AbstractArrow: flies under gravity, hits blocks and living entities, and can be picked up.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    private ItemStack pickupItemStack;
    private ItemStack firedFromWeapon;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player) {
            pickup = Pickup.ALLOWED;
        }
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // An arrow in the ground stays forever in this stub, whereas the game's arrow despawns
        // after it has lain there for a while.
        if (inGround) {
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        for (Entity e : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1))) {
            // Only living entities are hit here, whereas the game's arrows also strike other
            // entities that projectiles can hit.
            if (e instanceof LivingEntity && e != getOwner() && e.getBoundingBox().inflate(0.3).clip(from, to).isPresent()) {
                hit = new EntityHitResult(e);
                break;
            }
        }
        if (hit.getType() != HitResult.Type.MISS && !level().isClientSide) {
            hitTargetOrDeflectSelf(hit);
            if (isRemoved()) {
                return;
            }
        }
        if (!inGround) {
            setPos(to.x, to.y, to.z);
            setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -0.05, 0));
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) {
            Entity target = e.getEntity();
            float damage = (float) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0));
            // The damage is typed as a mob attack here, where the game uses its arrow damage type.
            if (target.hurt(level().damageSources().source(net.minecraft.world.damagesource.DamageTypes.MOB_ATTACK, this, getOwner()), damage)) {
                discard();
            } else {
                setDeltaMovement(getDeltaMovement().scale(-0.1));
            }
        } else if (hit instanceof BlockHitResult b) {
            setPos(b.getLocation().x, b.getLocation().y, b.getLocation().z);
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike the game, the firing weapon stack is not saved here, so it is lost on reload.
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.put("item", pickupItemStack.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[tag.getByte("pickup")];
        baseDamage = tag.getDouble("damage");
        pickupItemStack = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("item"));
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
