// Stand-in for Minecraft's Display: entities that only show a block or an item, posed by a transformation; the stand-in
// keeps their pose and item in their saved data, and a block display's block as a synced value its clients draw.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private CompoundTag pose = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag p = pose.copy();
        // Other keys, such as billboard, width, height, shadow_strength and glow_color_override,
        // are dropped on load, though Minecraft reads them.
        for (String key : new String[] {"transformation", "interpolation_duration", "start_interpolation", "brightness",
                "teleport_duration", "view_range", "shadow_radius"}) {
            if (tag.contains(key)) {
                p.put(key, tag.get(key).copy());
            }
        }
        pose = p;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.merge(pose);
    }

    public static class BlockDisplay extends Display {
        private static final net.minecraft.network.syncher.EntityDataAccessor<BlockState> DATA_BLOCK_STATE_ID =
                SynchedEntityData.defineId(BlockDisplay.class, net.minecraft.network.syncher.EntityDataSerializers.BLOCK_STATE);

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_BLOCK_STATE_ID, Blocks.AIR.defaultBlockState());
        }

        public BlockState getBlockState() {
            return entityData.get(DATA_BLOCK_STATE_ID);
        }

        /** What the renderer draws of a block display. */
        public record BlockRenderState(BlockState blockState) {
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("block_state")) {
                entityData.set(DATA_BLOCK_STATE_ID, NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
                        tag.getCompound("block_state")));
            }
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.put("block_state", NbtUtils.writeBlockState(getBlockState()));
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("item")) {
                // Kept as a plain field, not synced to clients, and "item_display" isn't read;
                // Minecraft does both.
                item = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("item"));
            }
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!item.isEmpty()) {
                tag.put("item", item.save(level().registryAccess()));
            }
        }
    }
}
