// Stand-in for Minecraft's DispenserBlockEntity: the 9 slots of a dispenser.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public static final BlockEntityType<DispenserBlockEntity> TYPE = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("dispenser"),
            BlockEntityType.Builder.<DispenserBlockEntity>of(DispenserBlockEntity::new, net.minecraft.world.level.block.Blocks.DISPENSER).build(null));

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state, 9);
    }

    /** A random slot that holds something, or -1. */
    public int getRandomSlot(RandomSource random) {
        // Minecraft first unpacks a pending loot table here; this stub does not.
        int slot = -1;
        int filled = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && random.nextInt(++filled) == 0) {
                slot = i;
            }
        }
        return slot;
    }
}
