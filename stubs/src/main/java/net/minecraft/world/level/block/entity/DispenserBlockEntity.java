// Stand-in for Minecraft's DispenserBlockEntity: the 9 slots of a dispenser.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BlockEntity implements Container {
    public static final BlockEntityType<DispenserBlockEntity> TYPE = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("dispenser"),
            BlockEntityType.Builder.<DispenserBlockEntity>of(DispenserBlockEntity::new, net.minecraft.world.level.block.Blocks.DISPENSER).build(null));
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** A random slot that holds something, or -1. */
    public int getRandomSlot(RandomSource random) {
        int slot = -1;
        int filled = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && random.nextInt(++filled) == 0) {
                slot = i;
            }
        }
        return slot;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                CompoundTag c = (CompoundTag) items.get(i).save(registries);
                c.putByte("Slot", (byte) i);
                list.add(c);
            }
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        items.clear();
        ListTag list = tag.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            items.set(c.getByte("Slot") & 255, ItemStack.parseOptional(registries, c));
        }
    }
}
