package tremor.block;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.core.behavior.TrapRules;
import tremor.core.lair.LairRules;
import tremor.entity.Traps;
import tremor.network.TremorLairPayload;

/**
 * A {@link NodeBlock node}'s state: the count it holds, the pool it shows to nearby players, and the
 * crack animations it puts on the surrounding surface.
 */
public final class NodeBlockEntity extends BlockEntity implements Clearable {
    static final String HELD = "Held";
    /** How long the pool takes to grow or shrink to a new radius. */
    private static final int POOL_TICKS = 100;
    /** Players within this distance receive the pool. */
    private static final double POOL_TRACK = 96.0;
    /** How often the pool is re-broadcast and the cracks updated. */
    private static final int REFRESH_TICKS = 40;
    /** The crack reach: surface cells within this radius of the node can show it. */
    private static final int CRACK_REACH = 5;
    /** How far above and below the node {@link #top} looks for a surface. */
    private static final int CRACK_UP = 2;
    private static final int CRACK_DOWN = 2;
    /** Width of the per-node crack grid. */
    private static final int CRACK_SPAN = 2 * CRACK_REACH + 1;
    /** Base {@code destructionId} for this node's crack animations. */
    private static final int BREAKER = -2030043136;
    /** Minimum ticks between heartbeat sounds. */
    private static final int HEARTBEAT_TICKS = 10;

    /** The count this node holds. */
    private int held;
    /** Set by a silk-touch harvest in progress, read by the block's drop. */
    boolean carried;
    private double r0;
    private double r1;
    private long t0;
    private long t1;
    private long refreshedAt = Long.MIN_VALUE / 2;
    /** When the heartbeat last sounded. Half of Long.MIN_VALUE, so now - heardAt cannot overflow. */
    private long heardAt = Long.MIN_VALUE / 2;
    /** The cells this node currently shows cracks on (bit per grid index). */
    private final BitSet cracked = new BitSet();

    public NodeBlockEntity(BlockPos pos, BlockState state) {
        super(TremorBlocks.NODE_ENTITY.get(), pos, state);
    }

    /** The count this node holds. */
    public int held() {
        return held;
    }

    /** Sets the held count and broadcasts the change. */
    public void setHeld(int held) {
        this.held = Math.max(0, held);
        setChanged();
        changed();
    }

    /**
     * Keeps the block's fill stage, the comparator output and the pool in step with {@link #held}.
     *
     * @see #refresh(ServerLevel)
     */
    void changed() {
        if (!(level instanceof ServerLevel server)) return;
        BlockState state = getBlockState();
        int stage = TrapRules.stage(held, NodeBlock.capacity());
        if (state.hasProperty(NodeBlock.FILL) && state.getValue(NodeBlock.FILL) != stage) {
            server.setBlock(worldPosition, state.setValue(NodeBlock.FILL, stage), Block.UPDATE_ALL);
        }
        server.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        refresh(server);
    }

    /** One beat: the heartbeat sound, dust particles around the node, and a periodic refresh. */
    void beat(ServerLevel level, RandomSource random) {
        long now = level.getGameTime();
        int stage = TrapRules.stage(held, NodeBlock.capacity());
        if (stage > 0 && now - heardAt >= HEARTBEAT_TICKS) {
            heardAt = now;
            level.playSound(null, worldPosition, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS,
                    0.35F + 0.12F * stage, 0.6F + 0.08F * stage);
        }
        for (int i = 0; i < stage; i++) {
            int dx = random.nextInt(5) - 2;
            int dz = random.nextInt(5) - 2;
            BlockPos at = top(level, worldPosition.getX() + dx, worldPosition.getZ() + dz);
            if (at == null || (dx == 0 && dz == 0)) {
                continue;
            }
            // Dust of the surface block rising from its top face.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(at)),
                    at.getX() + random.nextDouble(), at.getY() + 1.02, at.getZ() + random.nextDouble(),
                    1, 0.0, 0.0, 0.0, 0.05);
        }
        if (now - refreshedAt >= REFRESH_TICKS) {
            refresh(level);
        }
    }

    /**
     * Re-broadcasts the pool's radius to nearby players and updates the crack animations on the surface
     * cells around the node, using the current surface height of each cell.
     */
    private void refresh(ServerLevel level) {
        long now = level.getGameTime();
        refreshedAt = now;
        double target = TrapRules.poolRadius(held, NodeBlock.capacity());
        if (target != r1) {
            r0 = LairRules.radiusAt(r0, t0, r1, t1, now);
            r1 = target;
            t0 = now;
            t1 = now + POOL_TICKS;
        }
        double x = worldPosition.getX() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        PacketDistributor.sendToPlayersNear(level, null, x, worldPosition.getY(), z, POOL_TRACK,
                new TremorLairPayload(0, poolId(),
                        x, worldPosition.getY() - 2, z, worldPosition.asLong() ^ level.getSeed(),
                        (float) r0, t0, (float) r1, t1, 0, 0.0f, 0));
        double progress = (double) held / NodeBlock.capacity();
        int salt = Long.hashCode(worldPosition.asLong() * -7046029254386353131L);
        for (int dx = -CRACK_REACH; dx <= CRACK_REACH; dx++) {
            for (int dz = -CRACK_REACH; dz <= CRACK_REACH; dz++) {
                int i = (dx + CRACK_REACH) * CRACK_SPAN + (dz + CRACK_REACH);
                BlockPos at = (dx == 0 && dz == 0) ? null
                        : top(level, worldPosition.getX() + dx, worldPosition.getZ() + dz);
                // Stable per-cell pseudo-random roll in [0, 1).
                double r = 0xFFFF & (salt ^ i * 0x45D9F3B) * 0x27D4EB2D >>> 8;
                double roll = r / (1 << 16);
                double distance = Math.hypot(dx, dz) + 0.5 * Math.abs(at == null ? 0 : at.getY() - worldPosition.getY());
                int stage = at == null ? -1 : TrapRules.crack(progress, distance, roll);
                if (stage >= 0 || cracked.get(i)) {
                    level.destroyBlockProgress(breaker(i), at != null ? at : worldPosition.offset(dx, 0, dz), stage);
                    cracked.set(i, stage >= 0);
                }
            }
        }
    }

    /** The node is removed: clears its cracks, shrinks the pool to nothing, and bursts if asked to. */
    void gone(ServerLevel level, boolean burst) {
        for (int i = cracked.nextSetBit(0); i >= 0; i = cracked.nextSetBit(i + 1)) {
            int dx = i / CRACK_SPAN - CRACK_REACH;
            int dz = i % CRACK_SPAN - CRACK_REACH;
            BlockPos at = top(level, worldPosition.getX() + dx, worldPosition.getZ() + dz);
            level.destroyBlockProgress(breaker(i), at != null ? at : worldPosition.offset(dx, 0, dz), -1);
        }
        cracked.clear();
        long now = level.getGameTime();
        r0 = LairRules.radiusAt(r0, t0, r1, t1, now);
        r1 = 0;
        t0 = now;
        t1 = now + 50L;
        refreshedAt = now;
        double x = worldPosition.getX() + 0.5;
        double z = worldPosition.getZ() + 0.5;
        PacketDistributor.sendToPlayersNear(level, null, x, worldPosition.getY(), z, POOL_TRACK,
                new TremorLairPayload(0, poolId(),
                        x, worldPosition.getY() - 2, z, worldPosition.asLong() ^ level.getSeed(),
                        (float) r0, t0, (float) r1, t1, 0, 0.0f, 0));
        if (burst && held > 0) {
            int bursting = held;
            held = 0;
            Traps.burst(level, worldPosition, bursting);
        }
    }

    /**
     * Scanning down from {@link #CRACK_UP} above the node to {@link #CRACK_DOWN} below it, the first full
     * block with a non-full block above it, or {@code null}.
     */
    private BlockPos top(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x,
                worldPosition.getY() + CRACK_UP + 1, z);
        boolean empty = !level.getBlockState(at).isCollisionShapeFullBlock(level, at);
        for (int y = worldPosition.getY() + CRACK_UP; y >= worldPosition.getY() - CRACK_DOWN; y--) {
            at.setY(y);
            boolean solid = level.getBlockState(at).isCollisionShapeFullBlock(level, at);
            if (solid && empty) {
                return at.immutable();
            }
            empty = !solid;
        }
        return null;
    }

    /** The id of this node's pool. */
    private int poolId() {
        return Integer.MIN_VALUE + (Long.hashCode(worldPosition.asLong()) & 0x3FFFFFFF);
    }

    /** A destroyBlockProgress id for one crack cell of this node. */
    private int breaker(int i) {
        return (BREAKER - (Long.hashCode(worldPosition.asLong()) & 0xFFFF) * 128) - i;
    }

    @Override
    public void clearContent() {
        held = 0;
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        held = Math.max(0, tag.getInt(HELD));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(HELD, held);
    }
}
