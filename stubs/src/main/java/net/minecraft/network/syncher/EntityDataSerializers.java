// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced values the mod and the stand-in's entities use.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>(CompoundTag::copy);
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>(ItemStack::copy);
    public static final EntityDataSerializer<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE = new EntityDataSerializer<>(v -> v);

    private EntityDataSerializers() {
    }
}
