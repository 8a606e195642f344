// Stand-in for Minecraft's FallingBlockEntity: a block falling under gravity that lands as a block again.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    public static final EntityType<FallingBlockEntity> TYPE = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("falling_block"),
            EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.98F, 0.98F).build("falling_block"));

    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block out of the world at pos and lets it fall. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(TYPE, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        time++;
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide) {
            return;
        }
        if (onGround()) {
            BlockPos at = blockPosition();
            if (level().getBlockState(at).canBeReplaced()) {
                level().setBlock(at, blockState, Block.UPDATE_ALL);
            } else if (dropItem) {
                Block.popResource(level(), at, new net.minecraft.world.item.ItemStack(blockState.getBlock()));
            }
            discard();
        } else if (time > 600) {
            discard();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // An air state stays air here; Minecraft replaces a loaded air state with sand.
        blockState = NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        // A missing DropItem key reads as false here; Minecraft keeps its default of true unless
        // the key is present.
        dropItem = tag.getBoolean("DropItem");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
    }
}
