// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack have = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return have;
    }

    /** Merges the stack into matching slots, then the first free main slot; what fits is taken from it. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack have = items.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int move = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                if (move > 0) {
                    have.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copyAndClear());
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (test.test(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).is(item)) {
                n += getItem(i).getCount();
            }
        }
        return n;
    }

    /** Removes up to {@code max} matching items (all when max is -1) and returns how many matched. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container crafting) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && test.test(s)) {
                int take = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
                n += take;
                if (max != 0) {
                    s.shrink(take);
                }
            }
        }
        return n;
    }

    /**
     * Minecraft checks the selected hotbar slot and then the offhand first; this stub scans main
     * slots 0-35 in order only.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack have = items.get(i);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) {
                return i;
            }
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) {
                    player.drop(list.get(i), true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /**
     * Does nothing here; Minecraft increments a change counter that other code polls.
     */
    @Override
    public void setChanged() {
    }

    /** The stacks held, each with its "Slot": 0-35 the main slots, 100-103 the armour, 150 the offhand. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                CompoundTag tag = (CompoundTag) getItem(i).save(player.level().registryAccess());
                tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            setItem(slot < 36 ? slot : slot < 150 ? 36 + slot - 100 : 40, ItemStack.parseOptional(player.level().registryAccess(), tag));
        }
    }
}
