package tremor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Tracks the timing of a thumper's strikes. */
public final class ThumperBlockEntity extends BlockEntity {
    /**
     * Half of Long.MIN_VALUE keeps gameTime - NEVER from overflowing: it stays a huge positive
     * gap, so NEVER reads as "long ago".
     */
    private static final long NEVER = Long.MIN_VALUE / 2;

    private long stroke = NEVER;
    /** When the beating started — calls only come once it has gone on a while. */
    private long since = NEVER;
    private long called = NEVER; // last time a tremor was called

    public ThumperBlockEntity(BlockPos pos, BlockState state) {
        super(TremorBlocks.THUMPER_ENTITY.get(), pos, state);
    }

    /** Game time the current blow began, or NEVER. */
    public long stroke() {
        return stroke;
    }

    void begin(long gameTime) {
        // A gap of over 100 ticks, more than two 40-tick cycles, starts a new beat. The first
        // stroke after NEVER always does.
        if (gameTime - stroke > 100L) since = gameTime; // a long gap restarts the beat
        stroke = gameTime;
        setChanged();
        // Only called from the server tick, where level is set. Clients need the new stroke to
        // time their clicks.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** True once the beat has gone on for three minutes, at most once every two minutes. */
    boolean calls(long gameTime) {
        // 3600 ticks of beating (three minutes) before a call, and 2400 ticks (two minutes)
        // between calls.
        if (gameTime - since < 60 * 60 || gameTime - called < 40 * 60) return false;
        called = gameTime;
        setChanged();
        return true;
    }

    /** Rising clicks while the hammer travels. */
    void click() {
        // With stroke at NEVER, t is huge and no click plays.
        long t = level.getGameTime() - stroke;
        // Clicks fall at t = 0, 5, ..., 25 (six of them), with pitch rising from 0.5 to about
        // 0.88, all before the strike at 32.
        if (t >= 0 && t < ThumperBlock.STRIKE_TICKS - 14 && t % 5 == 0) {
            level.playLocalSound(worldPosition, SoundEvents.COMPARATOR_CLICK, SoundSource.BLOCKS,
                    0.25f, 0.5f + 0.4f * t / (ThumperBlock.STRIKE_TICKS - 14f), false);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as NEVER, so old or empty data counts as no beat.
        stroke = tag.contains("stroke") ? tag.getLong("stroke") : NEVER;
        since = tag.contains("since") ? tag.getLong("since") : NEVER;
        called = tag.contains("called") ? tag.getLong("called") : NEVER;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("stroke", stroke);
        tag.putLong("since", since);
        tag.putLong("called", called);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
