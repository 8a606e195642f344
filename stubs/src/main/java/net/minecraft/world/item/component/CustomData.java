// Stand-in for Minecraft's CustomData: an item's free-form NBT, copied on the way in and out.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public CustomData update(Consumer<CompoundTag> change) {
        CompoundTag copy = tag.copy();
        change.accept(copy);
        return new CustomData(copy);
    }

    public static void update(net.minecraft.core.component.DataComponentType<CustomData> type,
            net.minecraft.world.item.ItemStack stack, Consumer<CompoundTag> change) {
        CustomData now = stack.getOrDefault(type, EMPTY).update(change);
        if (now.tag.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, now);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData c && c.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
