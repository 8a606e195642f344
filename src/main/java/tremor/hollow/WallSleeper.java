package tremor.hollow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import tremor.sound.TremorSounds;

/**
 * A sleeper inside a wall: it hears sounds, flinches or wakes, and swells out of
 * the wall face toward the room. It has no drawn form of its own and is never
 * saved with the world.
 */
public final class WallSleeper extends Entity {
    static final EntityDataAccessor<Integer> FACING = SynchedEntityData.defineId(
            WallSleeper.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Float> REACH = SynchedEntityData.defineId(
            WallSleeper.class, EntityDataSerializers.FLOAT);

    /** Game tick it last woke, far in the past while asleep. */
    static final EntityDataAccessor<Integer> WOKE = SynchedEntityData.defineId(
            WallSleeper.class, EntityDataSerializers.INT);
    /** Game tick of the last flinch. */
    static final EntityDataAccessor<Integer> FLINCHED = SynchedEntityData.defineId(
            WallSleeper.class, EntityDataSerializers.INT);

    /** Half its width along the wall. */
    public static final double HALF_WIDTH = 1.5;

    /** Its height. */
    public static final double HEIGHT = 2.0;

    /** Swell below which it still counts as inside the wall. */
    private static final double SHY = 0.02;

    private final SleeperEar ear = new SleeperEar();

    /** Last flinch particled for, so each hit puffs exactly once. */
    private int puffed = -100_000;

    public WallSleeper(final EntityType<? extends WallSleeper> type, final Level level) {
        super(type, level);
        // No physics and no gravity, so it stays wherever place puts it inside the wall.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder data) {
        data.define(FACING, Direction.NORTH.get2DDataValue());
        data.define(REACH, 1f);
        // Far in the past, so a new sleeper starts asleep, with sinceWoke large.
        data.define(WOKE, -100_000);
        data.define(FLINCHED, -100_000);
    }

    /**
     * Put it in the wall at the given position, looking out toward
     * {@code facing}, coming out at most as far as {@code reach}.
     */
    public void place(final double x, final double floor, final double z,
            final Direction facing, final float reach) {
        // Facing and reach are set before setPos, so the box that setPos rebuilds already uses
        // them.
        entityData.set(FACING, facing.get2DDataValue());
        entityData.set(REACH, reach);
        setPos(x, floor, z);
    }

    /** The way out of the wall. */
    public Direction facing() {
        return Direction.from2DDataValue(entityData.get(FACING));
    }

    /** How far it comes, at most, this sleeper's reach. */
    public float reach() {
        return entityData.get(REACH);
    }

    /** Wake it at tick {@code now}. */
    public void wake(final long now) {
        entityData.set(WOKE, (int) now);
    }

    /** How long it has been awake. */
    public double sinceWoke(final double now) {
        return now - entityData.get(WOKE);
    }

    /**
     * Hear a sound coming from {@code at}. A wake answer wakes it, a flinch
     * answer records the flinch.
     */
    public SleeperEar.Answer hear(final long now, final net.minecraft.world.phys.Vec3 at,
            final boolean dangerous) {
        final SleeperEar.Answer a = ear.hear(now,
                at.distanceTo(middle()), dangerous);
        if (a == SleeperEar.Answer.WAKE)
            wake(now);
        else if (a == SleeperEar.Answer.FLINCH)
            entityData.set(FLINCHED, (int) now);
        return a;
    }

    /** How far it has swelled, from how long it has been awake. */
    public double swell(final double now) {
        return SleeperSwell.share(sinceWoke(now));
    }

    /** Ticks since it last flinched. */
    public double sinceFlinch(final double now) {
        return now - entityData.get(FLINCHED);
    }

    /**
     * How far its face stands out from the plane of the wall this tick, held
     * back by the players standing in front of it.
     */
    public double out(final double now) {
        final double[] room = room();
        final double swell = swell(now);

        // The face never passes the hard room. The soft room loosens by (reach + 0.3) times the
        // swell, so a swelling sleeper can push past players standing off to the side.
        return Math.min(SleeperSwell.out(now, getId(), sinceWoke(now), sinceFlinch(now), reach()),
                Math.min(room[0], room[1] + (reach() + 0.3) * swell));
    }

    /**
     * The room in front, twice.
     *
     * <p>HARD is how far the face may come before it meets a player standing
     * square in front of it.
     *
     * <p>SOFT is a looser limit that eases off for players standing off to the
     * side, fading out over {@link #YIELD} blocks.
     */
    private double[] room() {
        final Direction out = facing();
        // With nobody in front, both limits are reach + 0.3.
        double hard = reach() + 0.3, soft = hard;

        for (final net.minecraft.world.entity.player.Player p : level().players()) {
            final net.minecraft.world.phys.AABB b = p.getBoundingBox();
            // Only players overlapping its height band can block it.
            if (b.maxY <= getY() || b.minY >= getY() + HEIGHT)
                continue;
            //  distance from the wall's plane to the near side of the player
            final double near =
                    out.getStepX() > 0 ? b.minX - getX()
                            : out.getStepX() < 0 ? getX() - b.maxX
                                    : out.getStepZ() > 0 ? b.minZ - getZ() : getZ() - b.maxZ;
            // Players more than 0.3 behind the wall plane are ignored.
            if (near <= -0.3)
                continue;
            //  how far the player stands to the side, past the face's edge
            final double off =
                    out.getStepX() != 0
                            ? b.minZ - getZ() : b.minX - getX();
            final double offEast =
                    out.getStepX() != 0
                            ? b.maxZ - getZ() : b.maxX - getX();
            // How far the player's box lies past either edge of the face, measured against 1.45
            // rather than 1.5. Zero means they stand square in front.
            final double side = Math.max(0, Math.max(
                    off - (WallSleeper.HALF_WIDTH - 0.05),
                    -(WallSleeper.HALF_WIDTH - 0.05) - offEast));
            // Keeps a 0.02 gap to the player and never goes below zero, so a player standing in
            // the plane pins the face flat.
            final double live = Math.max(0, near - 0.02);
            if (side <= 0)
                hard = Math.min(hard, live);
            if (side < YIELD)
                soft = Math.min(soft, live + side / YIELD * 0.34 * 2);
        }
        return new double[] { hard, soft };
    }

    private static final double YIELD = 0.8;

    /** The middle of its face. */
    public net.minecraft.world.phys.Vec3 middle() {
        // Half of HEIGHT above the floor position.
        return position().add(0, 1, 0);
    }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        //  called from Entity's constructor, before the synched data exists
        if (entityData == null)
            return super.makeBoundingBox();

        final Direction out = facing();
        final double along = out(level().getGameTime());
        //  full width along the wall, reaching out as far as the face
        final double x = getX(), y = getY(), z = getZ();
        final double dx = out.getStepX(), dz = out.getStepZ();
        // Facing east (dx 1, dz 0) at x 10 with the face 0.8 out, the box runs x 10 to 10.8 and z
        // from z - 1.5 to z + 1.5. Facing west, it runs x 9.2 to 10 instead.
        final double minX = x + Math.min(0, dx * along) - (dz != 0 ? HALF_WIDTH : 0);
        final double maxX = x + Math.max(0, dx * along) + (dz != 0 ? HALF_WIDTH : 0);
        final double minZ = z + Math.min(0, dz * along) - (dx != 0 ? HALF_WIDTH : 0);
        final double maxZ = z + Math.max(0, dz * along) + (dx != 0 ? HALF_WIDTH : 0);
        return new net.minecraft.world.phys.AABB(minX, y, minZ, maxX, y + HEIGHT, maxZ);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        //  keep the box in step with the synced facing and reach
        if (entityData != null)
            setBoundingBox(makeBoundingBox());
    }

    @Override
    public void tick() {
        super.tick();
        //  the box follows the face every tick
        setBoundingBox(makeBoundingBox());

        // The server only keeps the box. Sound and particles are client-side.
        if (!level().isClientSide)
            return;

        final long now = level().getGameTime();
        final double swell = swell(now);
        final double slack = SleeperSwell.slack(sinceWoke(now));
        final int flinched = entityData.get(FLINCHED);
        final Direction out = facing();
        //  the wall block right behind where it stands
        final BlockPos wall = BlockPos.containing(
                getX() - out.getStepX() * 0.5, getY() + 1, getZ() - out.getStepZ() * 0.5);
        final BlockState block = level().getBlockState(wall);

        //  a fresh flinch: a hit sound and a burst of wall particles, once per hit
        if (flinched != puffed) {
            // Recorded even when nothing is shown, so the same flinch is never handled twice.
            puffed = flinched;
            // A flinch that is already 8 or more ticks old when it arrives gives no puff.
            if (!block.isAir() && now - flinched < 8) {
                final net.minecraft.world.phys.Vec3 at = middle();
                level().playLocalSound(at.x, at.y, at.z, block.getSoundType().getHitSound(),
                        SoundSource.HOSTILE, 1, 0.55f + random.nextFloat() * 0.1f, false);
                final double face = out(now) + 0.05;
                for (int i = 0; i < 8; i++) {
                    final double along = (random.nextDouble() - 0.5) * 2.2;
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, block),
                            getX() + out.getStepX() * face + out.getStepZ() * along,
                            getY() + 0.3 + random.nextDouble() * 1.4,
                            getZ() + out.getStepZ() * face + out.getStepX() * along,
                            out.getStepX() * 0.12, 0.05, out.getStepZ() * 0.12);
                }
            }
        }

        //  grains trickling off the face, more often the further it has swelled
        if (!block.isAir() && random.nextFloat() < 0.05 * (1 - slack) + 0.3 * swell) {
            final double along = (random.nextDouble() - 0.5) * 1.6;
            final double out1 = out(now) + 0.05 + random.nextDouble() * 0.15;
            level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, block),
                    getX() + out.getStepX() * out1 + out.getStepZ() * along,
                    getY() + 0.4 + random.nextDouble() * 1.2,
                    getZ() + out.getStepZ() * out1 + out.getStepX() * along,
                    out.getStepX() * 0.06, 0.1, out.getStepZ() * 0.06);
        }

        //  a faint sigh now and then while it lies calm, staggered per sleeper by id
        if ((now + getId() * 13L) % 76 == 0
                && swell < 0.05 && slack < 0.1 && sinceFlinch(now) > 28)
            level().playLocalSound(
                    middle().x, middle().y, middle().z, TremorSounds.SIGH.get(),
                    SoundSource.HOSTILE, 0.4f, 0.5f + random.nextFloat() * 0.06f, false);
    }

    /**
     * It cannot be hurt.
     */
    @Override
    public boolean hurt(final net.minecraft.world.damagesource.DamageSource source,
            final float amount) {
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

    @Override
    public boolean canBeCollidedWith() {
        //  only once it has swelled out of the wall
        return swell(level().getGameTime()) > SHY;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag nbt) {
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag nbt) {
    }

}
