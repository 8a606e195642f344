/*
 * Acts as the block side of a node whose held count lives in NodeBlockEntity. Placing it starts a
 * tick loop that keeps rescheduling itself: each tick runs the entity's beat and queues the next
 * tick at an interval taken from TrapRules.beatTicks of the fill stage. On a player break,
 * playerWillDestroy flags a correct-tool silk-touch harvest as carried, onRemove bursts the count
 * unless carried, and playerDestroy drops a node item holding the count. The item and held helpers
 * keep that count under the entity's HELD key in block-entity data, and setPlacedBy reconciles it
 * through changed().
 */
package tremor.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import tremor.config.TremorConfig;
import tremor.core.behavior.TrapRules;
import tremor.sound.TremorSounds;

/**
 * A node: a block that holds a count, beats on a schedule that depends on how full it is, and bursts what
 * it holds when broken without silk touch.
 */
public final class NodeBlock extends Block implements EntityBlock {
    public static final MapCodec<NodeBlock> CODEC = simpleCodec(NodeBlock::new);

    /** Fill stage, 0..4, derived from the held count. */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 4);

    public NodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FILL, 0));
    }

    @Override
    protected MapCodec<NodeBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NodeBlockEntity(pos, state);
    }

    /** The most one node can hold, from the config. */
    public static int capacity() {
        return TremorConfig.COMMON.nodeCapacity.get();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // A FILL change from changed() swaps the state of the same block and passes this check, so
        // it does not queue a second tick beside the running loop.
        if (!level.isClientSide && !old.is(this)) {
            // The beat interval depends on the fill stage.
            level.scheduleTick(pos, this, TrapRules.beatTicks(state.getValue(FILL)));
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
            // Bring fill stage and pool in line with the count restored from the item.
            node.changed();
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
            // With no entity present, the beat is skipped but the loop still goes on.
            node.beat(level, random);
        }
        // The interval comes from this tick's FILL, so a fill change takes effect from the next
        // scheduled tick.
        level.scheduleTick(pos, this, TrapRules.beatTicks(state.getValue(FILL)));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A correct-tool silk-touch break carries the node away instead of bursting it.
        if (level.getBlockEntity(pos) instanceof NodeBlockEntity node
                && player.hasCorrectToolForDrops(state, level, pos)
                && EnchantmentHelper.getItemEnchantmentLevel(
                        level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                                .getHolderOrThrow(Enchantments.SILK_TOUCH), player.getMainHandItem()) > 0) {
            // The block is removed, and onRemove runs, between this call and playerDestroy, so the
            // flag must be set here to stop the burst.
            node.carried = true;
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool) {
        // The entity is passed in because the block is already gone; the node item is dropped in
        // addition to the normal loot.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        if (blockEntity instanceof NodeBlockEntity node && node.carried) {
            popResource(level, pos, item(node.held()));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Changes that keep this block, such as a FILL update, are not a removal and never burst
        // the node.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof NodeBlockEntity node) {
            // Anything but a silk-touch harvest bursts what the node holds.
            node.gone(server, !node.carried);
        }
        // super.onRemove removes the block entity, so it must run after the lookup above.
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Without an entity the comparator reads 0.
        return level.getBlockEntity(pos) instanceof NodeBlockEntity node
                ? TrapRules.comparator(node.held(), capacity())
                : 0;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        int fill = state.getValue(FILL);
        // nextInt(6) gives 0..5, so a sound plays with chance fill/6: none at fill 0, two in six
        // at fill 2, four in six at fill 4.
        if (fill == 0 || random.nextInt(6) >= fill) {
            return;
        }
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        // Fuller nodes sound more often and louder.
        level.playLocalSound(x, y, z,
                random.nextInt(3) == 0 ? TremorSounds.RUMBLE.get() : TremorSounds.PULL.get(),
                SoundSource.BLOCKS, 0.15F + 0.1F * fill, 0.55F + random.nextFloat() * 0.25F, false);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.translatable("block.tremor.node.opens").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("block.tremor.node.bursts").withStyle(ChatFormatting.GRAY));
        // A carried node shows what it is holding.
        int held = held(stack);
        // An empty node adds no holds line.
        if (held > 0) {
            tooltip.add(Component.translatable("block.tremor.node.holds", held, capacity())
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /** A node item holding {@code held}. */
    public static ItemStack item(int held) {
        ItemStack stack = new ItemStack(TremorBlocks.NODE_ITEM.get());
        // A count of 0 or less stores no data, so fresh nodes stack with plain node items and read
        // back as 0.
        if (held > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt(NodeBlockEntity.HELD, held);
            BlockItem.setBlockEntityData(stack, TremorBlocks.NODE_ENTITY.get(), tag);
        }
        return stack;
    }

    /** The count a node item holds; 0 for a fresh node. */
    public static int held(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // A missing HELD key reads as 0.
        return data == null ? 0 : data.copyTag().getInt(NodeBlockEntity.HELD);
    }
}
