// Stand-in for Minecraft's BlockItem: the item form of a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.BY_BLOCK.put(block, this);
    }

    /** Stores a block entity's data on a stack, for when the block is placed. */
    public static void setBlockEntityData(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        } else {
            net.minecraft.nbt.CompoundTag data = tag.copy();
            data.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
            stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                    net.minecraft.world.item.component.CustomData.of(data));
        }
    }

    /**
     * Places the block where the click points (into the clicked block when it can be replaced), unless
     * EntityPlaceEvent is cancelled; the block entity takes the stack's saved data, the block is told who placed it.
     */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        var place = new net.minecraft.world.item.context.BlockPlaceContext(context.getPlayer(), context.getHand(),
                new net.minecraft.world.phys.BlockHitResult(context.getClickedPos().getCenter(), context.getClickedFace(),
                        context.getClickedPos(), false));
        var level = context.getLevel();
        var pos = place.getClickedPos();
        // Only replaceability is checked here, whereas the game also refuses a spot where an
        // entity's collision box would block the new state.
        if (!level.getBlockState(pos).canBeReplaced()) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        var state = block.getStateForPlacement(place);
        if (state == null) {
            return net.minecraft.world.InteractionResult.FAIL;
        }
        if (level.isClientSide) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        var old = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, state,
                level.getBlockState(context.getClickedPos()), context.getPlayer());
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
            level.setBlock(pos, old, Block.UPDATE_ALL);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        var data = stack.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA);
        // The saved data loads into whatever block entity stands there, whereas the game checks
        // that its type matches and keeps non-operators from setting data on operator-only blocks.
        if (data instanceof net.minecraft.world.item.component.CustomData custom && level.getBlockEntity(pos) != null) {
            level.getBlockEntity(pos).loadWithComponents(custom.copyTag(), level.registryAccess());
        }
        // The stack's block-state component is not applied here, unlike in the game.
        block.setPlacedBy(level, pos, state, context.getPlayer(), stack);
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(context.getPlayer(), state));
        var sound = state.getSoundType();
        level.playSound(null, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS, sound.getVolume(), sound.getPitch());
        stack.consume(1, context.getPlayer());
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
