// Stand-in for Minecraft's BarrelBlockEntity: the 27 slots of a barrel.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<BarrelBlockEntity> TYPE = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("barrel"),
            BlockEntityType.Builder.<BarrelBlockEntity>of(BarrelBlockEntity::new, net.minecraft.world.level.block.Blocks.BARREL).build(null));

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 27);
    }
}
