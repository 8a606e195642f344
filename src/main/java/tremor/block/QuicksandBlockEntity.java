/*
 * Keeps the original block state and a softness from 0 to 32 for one quicksand block, saves both
 * to NBT and syncs them to clients. set clamps the softness and does nothing when neither value
 * changes. Otherwise it marks the entity dirty and, on the server, sends a block update so the
 * data packet reaches clients. Update tags reuse the full saved data.
 */
package tremor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stores the block a quicksand block stands in for, and how soft it is. */
public final class QuicksandBlockEntity extends BlockEntity {

    /** Air until set. */
    private BlockState original = Blocks.AIR.defaultBlockState();
    /**
     * Kept within 0 to 32 by set and loadAdditional, because QuicksandBlock indexes its shape
     * table with this value.
     */
    private int softness;

    public QuicksandBlockEntity(BlockPos pos, BlockState state) {
        super(TremorBlocks.QUICKSAND_ENTITY.get(), pos, state);
    }

    public BlockState original() {
        return original;
    }

    public int softness() {
        return softness;
    }

    public void set(BlockState original, int softness) {
        // Clamping before the equality check means calling set(state, 40) when the softness is
        // already 32 is a no-op.
        softness = Math.max(0, Math.min(32, softness));
        if (original.equals(this.original) && softness == this.softness) return;
        this.original = original;
        this.softness = softness;
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 2 sends the change to clients. Old and new states are the same because only the
            // entity data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.original = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("original"));
        // Clamped on load as well, so a saved number out of range cannot index past the shape
        // table.
        this.softness = Math.max(0, Math.min(32, tag.getInt("softness")));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("original", NbtUtils.writeBlockState(original));
        tag.putInt("softness", softness);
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
