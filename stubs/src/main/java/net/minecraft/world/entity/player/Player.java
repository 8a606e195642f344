// Stand-in for Minecraft's Player: inventory, abilities, game profile, mining speed and dropping items.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest =
            new net.minecraft.world.inventory.PlayerEnderChestContainer();
    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private boolean sprinting;
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(this);
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {
            }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    private boolean swimming;
    private net.minecraft.world.entity.Pose pose;

    /** Sprinting with the eyes under water starts a swim; it lasts while sprinting in water. */
    @Override
    public boolean isSwimming() {
        return swimming;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        swimming = isSprinting() && !isSpectator() && (swimming ? isInWater() : isUnderWater());
    }

    @Override
    public net.minecraft.world.entity.Pose getPose() {
        return pose == null ? net.minecraft.world.entity.Pose.STANDING : pose;
    }

    /** Swimming, crouching or standing, or else the lowest of those that fits where the player is. */
    protected void updatePlayerPose() {
        // Only swimming, crouching and standing are chosen here; Minecraft also picks the
        // sleeping, fall-flying, spin-attack and dying poses.
        var want = isSwimming() ? net.minecraft.world.entity.Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING;
        if (!isSpectator() && !fits(want)) {
            want = fits(net.minecraft.world.entity.Pose.CROUCHING) ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.SWIMMING;
        }
        if (want != getPose()) {
            pose = want;
            setBoundingBox(makeBoundingBox());
        }
    }

    private boolean fits(net.minecraft.world.entity.Pose pose) {
        return level().noCollision(this, box(pose).deflate(1.0E-7, 1.0E-7, 1.0E-7));
    }

    /** 0.6 wide; 1.8 high standing, 1.5 crouching, 0.6 swimming. */
    private net.minecraft.world.phys.AABB box(net.minecraft.world.entity.Pose pose) {
        double h = pose == net.minecraft.world.entity.Pose.SWIMMING ? 0.6 : pose == net.minecraft.world.entity.Pose.CROUCHING ? 1.5 : 1.8;
        return new net.minecraft.world.phys.AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + h, getZ() + 0.3);
    }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        return box(getPose());
    }

    @Override
    public float getEyeHeight(net.minecraft.world.entity.Pose pose) {
        return pose == net.minecraft.world.entity.Pose.SWIMMING ? 0.4F : pose == net.minecraft.world.entity.Pose.CROUCHING ? 1.27F : 1.62F;
    }

    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected void onDied() {
        // A player stays in the world until it respawns.
        inventory.dropAll();
    }

    /**
     * Always false here; Minecraft compares the level with the player's operator permission level
     * on the server.
     */
    @Override
    public boolean hasPermissions(int level) {
        return false;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    /**
     * Level and position are ignored here; NeoForge also posts PlayerEvent.HarvestCheck, which can
     * change the result.
     */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        return hasCorrectToolForDrops(state);
    }

    /**
     * Only the tool, water and being off the ground count here; Minecraft also applies haste,
     * mining fatigue, efficiency and the mining speed attributes.
     */
    public float getDestroySpeed(BlockState state) {
        float speed = inventory.getSelected().getDestroySpeed(state);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
            speed /= 5;
        }
        if (!onGround()) {
            speed /= 5;
        }
        return speed;
    }

    /** NeoForge: the destroy speed after PlayerEvent.BreakSpeed (cancelled: -1, the block cannot be broken). */
    public float getDigSpeed(BlockState state, BlockPos pos) {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, getDestroySpeed(state), pos);
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled() ? -1 : event.getNewSpeed();
    }

    /** A melee hit: the attack damage, scaled by how charged the swing is, unless the target skips it. */
    public void attack(net.minecraft.world.entity.Entity target) {
        // No critical hits, sweeping, knockback or enchantment damage here, unlike Minecraft. For
        // example, 5 attack damage at half charge does 5 × (0.2 + 0.5 × 0.5 × 0.8) = 2.
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                * (0.2F + getAttackStrengthScale(0.5F) * getAttackStrengthScale(0.5F) * 0.8F);
        resetAttackStrengthTicker();
        if (damage > 0) {
            target.hurt(damageSources().playerAttack(this), damage);
        }
    }

    public double blockInteractionRange() {
        return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double r = blockInteractionRange() + extra;
        // Distance is measured to the block's centre here; Minecraft measures to the nearest point
        // of the block's box, so it reaches somewhat further.
        return pos.distToCenterSqr(getX(), getEyeY(), getZ()) < r * r;
    }

    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        return drop(stack, false, traceItem);
    }

    /** Throws a stack from the eyes (or scatters it, when dying); ItemTossEvent may keep it from the world. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean traceItem) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (traceItem) {
            item.setThrower(this);
        }
        if (!dropAround) {
            item.setDeltaMovement(getLookAngle().scale(0.3));
        }
        if (!level().isClientSide) {
            var toss = new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, this);
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(toss).isCanceled()) {
                return null;
            }
            level().addFreshEntity(item);
        }
        return item;
    }

    /** The ammunition a weapon would fire: the offhand first, then the inventory; creative players always have some. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem w)) {
            return ItemStack.EMPTY;
        }
        if (w.getAllSupportedProjectiles().test(getOffhandItem())) {
            return getOffhandItem();
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (w.getAllSupportedProjectiles().test(inventory.getItem(i))) {
                return inventory.getItem(i);
            }
        }
        return abilities.instabuild ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Counts a statistic up (the stand-in keeps the counts with the player). */
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    private int attackStrengthTicker;

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** How charged the next attack is, 0..1, from the ticks since the last swing. */
    public float getAttackStrengthScale(float partial) {
        // A fixed 12.5-tick charge here, whatever is held; Minecraft uses 20 divided by the attack
        // speed attribute, and 12.5 matches an attack speed of 1.6.
        return Math.max(0, Math.min(1, (attackStrengthTicker + partial) / 12.5F));
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /**
     * Does nothing here; Minecraft clears the fall-flying flag.
     */
    public void stopFallFlying() {
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void tick() {
        attackStrengthTicker++;
        super.tick();
        if (!level().isClientSide) {
            // Spectators and dead players pick up items here too; Minecraft skips item touching
            // for both.
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1, 0.5, 1))) {
                item.playerTouch(this);
            }
        }
        updatePlayerPose();
    }

    /** The player's own sounds: the others hear them; its own client plays them itself. */
    @Override
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level().playSound(this, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
        }
    }

    /** Hungry, or a food that is always eaten, or not to be hurt. */
    public boolean canEat(boolean always) {
        return abilities.invulnerable || always || foodData.getFoodLevel() < 20;
    }

    @Override
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the inventory and the selected slot are read here; Minecraft also loads experience,
        // food, abilities and the ender chest.
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Likewise only these two are written here.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
    }
}
