package tremor.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The stacks a {@link RubbleCacheBlock rubble cache} holds, in the order they were put in. */
public final class RubbleCacheBlockEntity extends BlockEntity implements Clearable {
    private static final String ITEMS = "Items";

    private final List<ItemStack> stacks = new ArrayList<>();

    public RubbleCacheBlockEntity(BlockPos pos, BlockState state) {
        super(TremorBlocks.RUBBLE_CACHE_ENTITY.get(), pos, state);
    }

    /**
     * Puts copies of the stacks in, after those already held. Empty stacks are left out: they are
     * nothing to hold, and could not be saved.
     */
    public void add(List<ItemStack> more) {
        for (ItemStack stack : more) {
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
            }
        }
        setChanged();
    }

    /** What the cache holds; empty once spilled or cleared. */
    public List<ItemStack> stacks() {
        return stacks;
    }

    @Override
    public void clearContent() {
        stacks.clear();
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        stacks.clear();
        ListTag list = tag.getList(ITEMS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // A stack whose item no longer exists is dropped.
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(stacks::add);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            list.add(stack.save(registries));
        }
        tag.put(ITEMS, list);
    }
}
