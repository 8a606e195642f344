// Stand-in for Minecraft's Entity: position, motion with block collision, bounding box, tags, NBT and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SynchedEntityData.SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY =
            SynchedEntityData.defineId(Entity.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    /** A block's hold on the next move (cobweb, quicksand); zero when none. */
    private Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public float fallDistance;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private boolean silent;
    private RemovalReason removalReason;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int remainingFireTicks;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Raw longs, without the version and variant bits of Minecraft's createInsecureUUID.
        this.uuid = new UUID(random.nextLong(), random.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return level.damageSources();
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    /** The block the entity looks at within a distance (fluids counted when asked). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** Where the entity is drawn at a partial tick: between its last and its present position. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        // Always 0.2 below; Minecraft prefers the supporting block when it knows one.
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 v) {
        setPos(v.x, v.y, v.z);
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        moveTo(x, y, z);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        // Moves on either side and leaves passengers behind; Minecraft moves only on a server
        // level, passengers too.
        moveTo(x, y, z);
    }

    /** Moves the entity to another level (or within this one); the stand-in keeps the same object. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        if (to != level) {
            level.removeEntityQuietly(this);
            this.level = to;
            moveTo(x, y, z, yRot, xRot);
            to.addFreshEntity(this);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        return true;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        // Clamped on every call; Minecraft's setXRot stores the angle as given.
        this.xRot = Math.max(-90, Math.min(90, xRot));
    }

    public float getYHeadRot() {
        // Body yaw here; Minecraft's base Entity gives 0 and ignores setYHeadRot, while this turns
        // the whole entity.
        return yRot;
    }

    public void setYHeadRot(float rot) {
        setYRot(rot);
    }

    public float getViewYRot(float partial) {
        // Partial tick ignored here and in getViewXRot; Minecraft interpolates from yRotO and
        // xRotO.
        return yRot;
    }

    public float getViewXRot(float partial) {
        return xRot;
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Vec3 getViewVector(float partial) {
        return getLookAngle();
    }

    public Direction getDirection() {
        return Direction.from2DDataValue(Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4));
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        this.deltaMovement = v;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /**
     * Moves by a vector, stopped by the collision boxes of the blocks in the way, one axis at a time; an entity on the
     * ground steps up a rise no higher than {@link #maxUpStep()}; a block that holds the entity scales this move and
     * stops its motion. Then the blocks it is inside act on it.
     */
    public void move(MoverType type, Vec3 by) {
        if (noPhysics) {
            setPos(getX() + by.x, getY() + by.y, getZ() + by.z);
            return;
        }
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            by = by.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            deltaMovement = Vec3.ZERO;
        }
        // No entity shapes are passed, so boats and shulkers never block; Minecraft passes the
        // entity collisions here.
        Vec3 moved = collideBoundingBox(this, by, bb, level, List.of());
        if (maxUpStep() > 0 && (onGround || moved.y != by.y && by.y < 0) && (moved.x != by.x || moved.z != by.z)) {
            // Up by the step, across, then down again onto what is there.
            Vec3 step = collideBoundingBox(this, new Vec3(by.x, maxUpStep(), by.z), bb, level, List.of());
            step = step.add(collideBoundingBox(this, new Vec3(0, by.y - step.y, 0), bb.move(step.x, step.y, step.z), level, List.of()));
            if (step.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) {
                moved = step;
            }
        }
        double dx = moved.x, dy = moved.y, dz = moved.z;
        horizontalCollision = dx != by.x || dz != by.z;
        verticalCollision = dy != by.y;
        // A move a client reports carries no fall: without one, a player stays on the ground it stood on.
        onGround = verticalCollision && by.y < 0 || type == MoverType.PLAYER && by.y == 0 && onGround;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        if (onGround) {
            if (fallDistance > 0) {
                fluidFall();
                // The landed-on block's fallOn isn't called, so hay or slime can't change the
                // landing, unlike Minecraft.
                checkFallDamage();
            }
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
        setDeltaMovement(dx != by.x ? 0 : deltaMovement.x, dy != by.y ? 0 : deltaMovement.y, dz != by.z ? 0 : deltaMovement.z);
        // Read and dropped: the block walked on never gets stepOn, as it does in Minecraft.
        level.getBlockState(getOnPos());
        AABB inside = bb.deflate(1.0E-5, 1.0E-5, 1.0E-5);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(inside.minX, inside.minY, inside.minZ),
                BlockPos.containing(inside.maxX, inside.maxY, inside.maxZ))) {
            level.getBlockState(p).entityInside(level, p.immutable(), this);
        }
    }

    /** How high a rise the entity walks up without a jump; none but living ones do. */
    public float maxUpStep() {
        return 0;
    }

    /** How far a box can move by a vector before the given shapes and the level's blocks stop it, one axis at a time. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level,
            List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        double dx = movement.x, dy = movement.y, dz = movement.z;
        List<AABB> boxes = new java.util.ArrayList<>(level.getBlockCollisions(entity, box.expandTowards(dx, dy, dz)));
        for (net.minecraft.world.phys.shapes.VoxelShape s : shapes) {
            boxes.addAll(s.toAabbs());
        }
        for (AABB b : boxes) {
            dy = clipAxis(box, b, dy, 1);
        }
        box = box.move(0, dy, 0);
        // Always X before Z; Minecraft takes Z first when |z| > |x|, which can change where a
        // diagonal move stops at a corner.
        for (AABB b : boxes) {
            dx = clipAxis(box, b, dx, 0);
        }
        box = box.move(dx, 0, 0);
        for (AABB b : boxes) {
            dz = clipAxis(box, b, dz, 2);
        }
        return new Vec3(dx, dy, dz);
    }

    /** Called when the entity lands after a fall. */
    protected void checkFallDamage() {
        resetFallDistance();
    }

    private static double clipAxis(AABB self, AABB other, double d, int axis) {
        boolean overlap = switch (axis) {
            case 0 -> self.maxY > other.minY && self.minY < other.maxY && self.maxZ > other.minZ && self.minZ < other.maxZ;
            case 1 -> self.maxX > other.minX && self.minX < other.maxX && self.maxZ > other.minZ && self.minZ < other.maxZ;
            default -> self.maxX > other.minX && self.minX < other.maxX && self.maxY > other.minY && self.minY < other.maxY;
        };
        if (!overlap) {
            return d;
        }
        double sMin = axis == 0 ? self.minX : axis == 1 ? self.minY : self.minZ;
        double sMax = axis == 0 ? self.maxX : axis == 1 ? self.maxY : self.maxZ;
        double oMin = axis == 0 ? other.minX : axis == 1 ? other.minY : other.minZ;
        double oMax = axis == 0 ? other.maxX : axis == 1 ? other.maxY : other.maxZ;
        if (d > 0 && sMax <= oMin) {
            return Math.min(d, oMin - sMax);
        }
        if (d < 0 && sMin >= oMax) {
            return Math.max(d, oMax - sMin);
        }
        return d;
    }

    /** Slows the entity inside a block (cobweb, berry bush): its next move is scaled by the factor. */
    public void makeStuckInBlock(BlockState state, Vec3 factor) {
        resetFallDistance();
        stuckSpeedMultiplier = factor;
    }

    /** How deep the entity stands in a fluid type, from its feet. */
    public double getFluidTypeHeight(net.neoforged.neoforge.fluids.FluidType type) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double height = 0;
        // Only the column at the entity's x and z; NeoForge takes every block the box overlaps.
        for (int y = (int) Math.floor(bb.minY); y < Math.ceil(bb.maxY); y++) {
            var fluid = level.getFluidState(p.set(Math.floor(getX()), y, Math.floor(getZ())));
            if (fluid.getFluidType() == type && !fluid.isEmpty()) {
                height = Math.max(height, y + fluid.getOwnHeight() - bb.minY);
            }
        }
        return height;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Nothing removes an entity below the world, as Minecraft's base tick does.
        setOldPosAndRot();
        tickCount++;
        boolean was = wasTouchingWater;
        // Feet block only; Minecraft tests every block the box touches.
        wasTouchingWater = level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER);
        if (wasTouchingWater && !was && tickCount > 1) {
            level.gameEvent(this, net.minecraft.world.level.gameevent.GameEvent.SPLASH, position);
        }
        fluidFall();
        pushByFluids();
        // Counts down only: no burn damage every 20 ticks and no putting out in water, unlike
        // Minecraft.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    /** In a fluid, the fall so far counts only as much as the fluid's type lets it (water and oil: not at all). */
    private void fluidFall() {
        var fluid = level.getFluidState(blockPosition);
        if (!fluid.isEmpty()) {
            fallDistance *= fluid.getFluidType().getFallDistanceModifier(this);
        }
    }

    /** The fluids the entity is in push it along their flow, by their type's motion scale. */
    private void pushByFluids() {
        if (noPhysics) {
            return;
        }
        AABB box = bb.deflate(0.001, 0.001, 0.001);
        Vec3 push = Vec3.ZERO;
        double scale = 0;
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.floor(box.maxX), (int) Math.floor(box.maxY), (int) Math.floor(box.maxZ))) {
            var fluid = level.getFluidState(p);
            if (!fluid.isEmpty() && p.getY() + fluid.getHeight(level, p) >= box.minY) {
                push = push.add(fluid.getFlow(level, p));
                scale = fluid.getFluidType().motionScale(this);
                n++;
            }
        }
        if (push.lengthSqr() > 0) {
            push = push.scale(1.0 / n);
            // No floor on a weak push: Minecraft raises it to 0.0045 for a nearly still entity, so
            // such an entity drifts slower here.
            setDeltaMovement(deltaMovement.add((this instanceof net.minecraft.world.entity.player.Player ? push : push.normalize()).scale(scale)));
        }
    }

    // ---- box ----

    protected AABB makeBoundingBox() {
        // The type's size in every pose, unlike Minecraft's per-pose dimensions.
        double w = type.getWidth() / 2;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + type.getHeight(), position.z + w);
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getBbWidth() {
        return (float) bb.getXsize();
    }

    public float getBbHeight() {
        return (float) bb.getYsize();
    }

    public float getEyeHeight() {
        return getEyeHeight(getPose());
    }

    public float getEyeHeight(Pose pose) {
        // Ignores the pose and any eye height the type sets; Minecraft reads it from the pose's
        // dimensions.
        return type.getHeight() * 0.85F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partial) {
        return getEyePosition();
    }

    public Pose getPose() {
        // From the shift key alone; Minecraft keeps the pose as synced data, swimming and sleeping
        // included.
        return isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING;
    }

    // ---- distance ----

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 v) {
        return position.distanceToSqr(v);
    }

    public double distanceToSqr(Entity e) {
        return position.distanceToSqr(e.position);
    }

    // ---- state flags ----

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return getPose() == Pose.CROUCHING;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        // The whole eye block counts, even above a low fluid's surface; Minecraft compares the
        // fluid's height with the eye.
        return level.getFluidState(BlockPos.containing(getEyePosition())).is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        return level.getFluidState(BlockPos.containing(getEyePosition())).is(tag);
    }

    public boolean isEyeInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
        return level.getFluidState(BlockPos.containing(getEyePosition())).getFluidType() == type;
    }

    /** Whether the entity is in any fluid but air. */
    public boolean isInFluidType() {
        return !level.getFluidState(blockPosition).isEmpty();
    }

    /** A status byte sent for the entity (death, hurt, ...); the stand-in's entities show nothing for it. */
    public void handleEntityEvent(byte id) {
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition);
    }

    public boolean isInLava() {
        return false;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean shouldBeSaved() {
        // Any removal stops saving, even UNLOADED_TO_CHUNK, whose save flag Minecraft honours.
        return !isRemoved() && !isPassenger();
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        // Leaves hurtMarked unset; Minecraft's base hurt marks it unless the entity is
        // invulnerable to the source.
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- removal ----

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            ejectPassengers();
            // Ends the ride for any reason; Minecraft only when the reason destroys.
            stopRiding();
            level.onEntityRemoved(this);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        // No ENTITY_DIE game event, unlike Minecraft.
        remove(RemovalReason.KILLED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Clears the removal mark when an entity is carried to another level. */
    public void unsetRemoved() {
        removalReason = null;
    }

    // ---- riding ----

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) {
            p.stopRiding();
        }
    }

    // ---- names, tags, data ----

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        // No 1024-tag cap, unlike Minecraft.
        return tags.add(tag);
    }

    /** NeoForge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean hasPermissions(int level) {
        // False even for level 0, which Minecraft's base Entity grants.
        return false;
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!silent) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    // ---- saving ----

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        // Separate Yaw and Pitch, where Minecraft writes a two-float "Rotation" list; fire, air,
        // silence and no-gravity aren't saved either.
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (customName != null) {
            // Plain text, losing styling; Minecraft stores JSON text, and load here reads back a
            // literal.
            tag.putString("CustomName", customName.getString());
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(net.minecraft.nbt.StringTag.valueOf(t));
            }
            tag.put("Tags", list);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Writes the entity with its type's "id", as a chunk keeps it; false (nothing written) for one not to be saved. */
    public boolean save(CompoundTag tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (!shouldBeSaved() || id == null) {
            return false;
        }
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        ListTag motion = tag.getList("Motion", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (motion.size() == 3) {
            // Kept beyond 10 per axis; Minecraft zeroes such a component on load.
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("CustomName")) {
            customName = Component.literal(tag.getString("CustomName"));
        }
        tags.clear();
        ListTag list = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }
    }
}
