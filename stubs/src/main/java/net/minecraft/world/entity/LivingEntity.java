// Stand-in for Minecraft's LivingEntity: health, damage and death through NeoForge's events, effects, equipment, air.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    private float absorption;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int airSupply = 300;
    protected boolean dead;
    public int hurtTime;
    public float yBodyRot;
    public float yHeadRot;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;
    private DamageSource lastDamageSource;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.contains("Health") ? tag.getFloat("Health") : getMaxHealth();
        airSupply = tag.getInt("Air");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putInt("Air", airSupply);
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // A missing instance is created at the attribute's default; Minecraft returns null for an
        // attribute the entity type does not have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.value().getDefaultValue()));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        // Absorption is only floored at zero; Minecraft also caps it at the max absorption
        // attribute.
        this.absorption = Math.max(0, amount);
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /**
     * Takes damage through NeoForge's damage events: LivingIncomingDamageEvent may cancel it, LivingDamageEvent.Pre may
     * change it, LivingDamageEvent.Post tells of it; at zero health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled() || incoming.getAmount() <= 0) {
            return false;
        }
        var pre = new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, incoming.getAmount());
        NeoForge.EVENT_BUS.post(pre);
        float dealt = pre.getNewDamage();
        if (dealt <= 0) {
            return false;
        }
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTime = tickCount;
        }
        hurtTime = 10;
        // The raw damage comes straight off health, with none of Minecraft's armor, enchantment,
        // absorption or shield reduction and no invulnerability window after a hit.
        setHealth(getHealth() - dealt);
        level().gameEvent(source.getEntity(), net.minecraft.world.level.gameevent.GameEvent.ENTITY_DAMAGE, position());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, dealt));
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) {
            die(source);
        }
        return true;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || isInvulnerable() && !source.isCreativePlayer();
    }

    /** A held totem saves its holder, unless LivingUseTotemEvent is cancelled. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (stack.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) {
                var event = new net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent(this, source, stack, hand);
                if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                    return false;
                }
                stack.shrink(1);
                // Only the stack and health change; Minecraft's totem also clears effects, grants
                // regeneration, absorption and fire resistance, and does nothing against damage
                // that bypasses invulnerability.
                setHealth(1);
                return true;
            }
        }
        return false;
    }

    /** Who is credited with this one's death: what last hurt it, in the last 100 ticks. */
    public LivingEntity getKillCredit() {
        return lastHurtByMob != null && tickCount - lastHurtByMobTime <= 100 ? lastHurtByMob : null;
    }

    /** Dies through LivingDeathEvent (cancelling keeps it alive), then drops through LivingDropsEvent. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0) {
                setHealth(1);
            }
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            server.broadcastEntityEvent(this, (byte) 3);
        }
        onDied();
    }

    /** What happens once death went through: a mob is removed, a player waits for respawn. */
    protected void onDied() {
        // The entity is removed at once; Minecraft plays a twenty-tick dying animation before
        // removing it.
        remove(RemovalReason.KILLED);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : collectDrops()) {
            if (!stack.isEmpty()) {
                ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
                item.setDefaultPickUpDelay();
                drops.add(item);
            }
        }
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, lastHurtByMob != null);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            for (ItemEntity item : event.getDrops()) {
                level.addFreshEntity(item);
            }
        }
        // One orb carries the whole amount, and no attacking player is given to the event;
        // Minecraft splits experience over several orbs and, for most mobs, drops it only after a
        // recent player hit.
        int xp = getBaseExperienceReward();
        var exp = new net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent(this, null, xp);
        if (!NeoForge.EVENT_BUS.post(exp).isCanceled() && exp.getDroppedExperience() > 0) {
            level.addFreshEntity(new ExperienceOrb(level, getX(), getY(), getZ(), exp.getDroppedExperience()));
        }
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    /** The stacks this entity drops on death: its equipment. */
    protected List<ItemStack> collectDrops() {
        List<ItemStack> out = new ArrayList<>();
        // Every equipped stack drops and is taken off the entity; Minecraft rolls a loot table and
        // drops a mob's equipment only by per-slot chances.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = equipment.remove(slot);
            if (s != null && !s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return false;
        }
        // The safe distance is a fixed three blocks; Minecraft takes it from the safe fall
        // distance attribute and jump boost, scaled by the fall damage multiplier attribute.
        int damage = (int) Math.ceil((event.getDistance() - 3) * event.getDamageMultiplier());
        return damage > 0 && hurt(source, damage);
    }

    @Override
    protected void checkFallDamage() {
        if (fallDistance > 0) {
            causeFallDamage(fallDistance, 1, level().damageSources().fall());
        }
        resetFallDistance();
    }

    @Override
    public float maxUpStep() {
        return 0.6F;
    }

    private float moveDist;
    private float nextStep = 1.0F;

    /**
     * Moves; every so far the feet travel, a step on the block below (its step sound) or a stroke in water, and the
     * level hears it. Careful (sneaking) steps make neither.
     */
    @Override
    public void move(MoverType type, Vec3 by) {
        Vec3 from = position();
        super.move(type, by);
        if (noPhysics || isSpectator() || isSteppingCarefully()) {
            return;
        }
        moveDist += (float) position().subtract(from).horizontalDistance() * 0.6F;
        if (moveDist > nextStep) {
            var under = level().getBlockState(getOnPos());
            if (onGround() && !under.isAir()) {
                nextStep = moveDist + 1.0F;
                var sound = under.getSoundType(level(), getOnPos(), this);
                playSound(sound.getStepSound(), sound.getVolume() * 0.15F, sound.getPitch());
                level().gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.STEP, position());
            } else if (isInWater()) {
                nextStep = moveDist + 1.0F;
                level().gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.SWIM, position());
            }
        }
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0) {
            hurtMarked = true;
            var d = new net.minecraft.world.phys.Vec3(x, 0, z).normalize().scale(strength);
            var m = getDeltaMovement();
            setDeltaMovement(m.x / 2 - d.x, onGround() ? Math.min(0.4, m.y / 2 + strength) : m.y, m.z / 2 - d.z);
        }
    }

    public void jumpFromGround() {
        // Jump speed is the jump strength attribute alone; Minecraft also adds jump boost, applies
        // the block's jump factor and pushes forward when sprinting.
        setDeltaMovement(getDeltaMovement().x, getAttributeValue(Attributes.JUMP_STRENGTH), getDeltaMovement().z);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance have = effects.get(effect.getEffect());
        // A new instance simply replaces a weaker or equal one; Minecraft merges it into the
        // existing effect, and NeoForge posts MobEffectEvent.Applicable and Added.
        if (have != null && have.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return effects;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Does nothing here; Minecraft starts the arm swing and tells watching players.
     */
    public void swing(InteractionHand hand) {
    }

    // ---- item use ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            var event = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack,
                    stack.getUseDuration(this));
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                return;
            }
            useItem = stack;
            useItemRemaining = event.getDuration();
            usedHand = hand;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    protected void updateUsingItem() {
        if (isUsingItem()) {
            // No use Tick or Finish events are posted, and nothing checks that the used item is
            // still in hand, unlike NeoForge.
            useItem.onUseTick(level(), this, useItemRemaining);
            if (--useItemRemaining <= 0) {
                ItemStack rest = useItem.finishUsingItem(level(), this);
                setItemInHand(usedHand, rest);
                stopUsingItem();
            }
        }
    }

    // ---- air ----

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /** Air runs out while the eyes are in a fluid that drowns (unless breathing water): at none, two damage a second. */
    @Override
    public void baseTick() {
        super.baseTick();
        var eyes = level().getFluidState(net.minecraft.core.BlockPos.containing(getEyePosition()));
        if (isAlive() && !eyes.isEmpty() && eyes.getFluidType().canDrownIn(this) && !hasEffect(MobEffects.WATER_BREATHING)
                && !(this instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().invulnerable)) {
            if (--airSupply == -20) {
                airSupply = 0;
                hurt(damageSources().drown(), 2.0F);
            }
        } else if (airSupply < getMaxAirSupply()) {
            airSupply = Math.min(airSupply + 4, getMaxAirSupply());
        }
    }

    /** Eats a food: one of the stack goes, and the level hears it. */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        level.gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.EAT, position());
        stack.consume(1, this);
        return stack;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            effects.values().removeIf(e -> !e.tick(this));
            updateUsingItem();
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        aiStep();
    }

    /**
     * Movement: collision with blocks, then gravity (slow falling: a little, and no fall counted; in water a sixteenth)
     * and drag (water's, in water or any other fluid) on the motion.
     */
    public void aiStep() {
        move(MoverType.SELF, getDeltaMovement());
        var m = getDeltaMovement();
        boolean slowFall = m.y <= 0 && hasEffect(MobEffects.SLOW_FALLING);
        if (slowFall) {
            resetFallDistance();
        }
        // Gravity is fixed instead of read from the gravity attribute, and ground friction is
        // always an ordinary block's (0.6 × 0.91), not that of the block underfoot.
        double gravity = isNoGravity() ? 0 : slowFall ? 0.01 : 0.08;
        if (isInWater() || isInFluidType()) {
            double drag = isSprinting() ? 0.9 : 0.8;
            setDeltaMovement(m.x * drag, m.y * 0.8 - (isSprinting() ? 0 : gravity / 16), m.z * drag);
        } else {
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(m.x * friction, (m.y - gravity) * 0.98, m.z * friction);
        }
    }

    public boolean isFallFlying() {
        // Always false here; Minecraft reports elytra gliding.
        return false;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }
}
