// Stand-in for Minecraft's ItemEntity: a dropped stack (a synced value) that falls, can be picked up, and expires through ItemExpireEvent.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

public class ItemEntity extends Entity {
    private static final int INFINITE_LIFETIME = -32768;
    private static final net.minecraft.network.syncher.EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ItemEntity.class, net.minecraft.network.syncher.EntityDataSerializers.ITEM_STACK);
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNeverPickUp() {
        pickupDelay = Short.MAX_VALUE;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }

    public void setThrower(Entity entity) {
        thrower = entity == null ? null : entity.getUUID();
    }

    public Entity getOwner() {
        return thrower == null || !(level() instanceof net.minecraft.server.level.ServerLevel s) ? null : s.getEntity(thrower);
    }

    @Override
    public void tick() {
        super.tick();
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        // Minecraft never counts down a delay of Short.MAX_VALUE (32767), but this stub does, so
        // setNeverPickUp only lasts 32767 ticks here.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        }
        move(MoverType.SELF, getDeltaMovement());
        // Ground friction is fixed at 0.588 here; Minecraft uses the friction of the block below
        // times 0.98, which is 0.588 for most blocks and higher on ice.
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.588 : 0.98, 0.98, onGround() ? 0.588 : 0.98));
        if (!level().isClientSide && age != INFINITE_LIFETIME && ++age >= lifespan) {
            ItemExpireEvent event = NeoForge.EVENT_BUS.post(new ItemExpireEvent(this));
            if (event.getExtraLife() > 0) {
                lifespan += event.getExtraLife();
            } else {
                discard();
            }
        }
    }

    /** A player touching the item picks it up once the delay is over. */
    public void playerTouch(Player player) {
        ItemStack item = getItem();
        if (!level().isClientSide && pickupDelay == 0 && !item.isEmpty() && player.getInventory().add(item)) {
            if (item.isEmpty()) {
                discard();
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        lifespan = tag.contains("Lifespan") ? tag.getInt("Lifespan") : 6000;
        setItem(ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item")));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        // The thrower is neither saved nor read in this stub; Minecraft stores it as a UUID.
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(level().registryAccess()));
        }
    }
}
