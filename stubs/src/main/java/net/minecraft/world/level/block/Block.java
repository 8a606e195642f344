// Stand-in for Minecraft's Block: a registered kind of block with its states, drops and item form.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds its states from createBlockStateDefinition, numbers every state in one shared list, and
 * gives the drop and break hooks.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;

    /** Every state of every block, numbered in order of creation. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(stateDefinition.getPossibleStates());
        }
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(Block::new);
    }

    /**
     * Decoding ignores the data and makes a new block with default properties, where Minecraft's
     * simpleCodec reads the properties.
     */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            int i = STATE_IDS.indexOf(state);
            return Math.max(i, 0);
        }
    }

    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * Only the bounds are checked, so a bottom slab plus a full-height post spans 1×1×1 and counts
     * as full here, though Minecraft wants exactly the unit cube.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !shape.isEmpty() && shape.bounds().getXsize() >= 1 && shape.bounds().getYsize() >= 1 && shape.bounds().getZsize() >= 1;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Override
    public Item asItem() {
        if (item == null) {
            item = Item.byBlock(this);
        }
        return item;
    }

    public ResourceLocation builtInKey() {
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = builtInKey();
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    /** Pushes entities standing in the way of a block that grows from one shape to another. */
    public static BlockState pushEntitiesUp(BlockState from, BlockState to, LevelAccessor level, BlockPos pos) {
        // The from state is ignored and the whole new shape counts, where Minecraft pushes only
        // for the part the block gained; an entity at y+0.3 under a top of 1 rises by 0.701.
        VoxelShape grown = to.getCollisionShape(level, pos);
        if (grown.isEmpty()) {
            return to;
        }
        double top = grown.max(net.minecraft.core.Direction.Axis.Y);
        for (Entity e : level.getEntities(null, new AABB(pos).setMaxY(pos.getY() + top))) {
            double lift = pos.getY() + top - e.getY();
            if (lift > 0) {
                e.teleportTo(e.getX(), e.getY() + lift + 0.001, e.getZ());
            }
        }
        return to;
    }

    /**
     * Both overloads ignore be, entity and tool, though Minecraft passes them to the loot table.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be) {
        return state.getDrops(level, pos);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity entity,
            ItemStack tool) {
        return state.getDrops(level, pos);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY);
    }

    /** What the block drops, through NeoForge's BlockDropsEvent (cancelled: nothing drops). */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : getDrops(state, server, pos, be, entity, tool)) {
                if (!stack.isEmpty()) {
                    ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                    drop.setDefaultPickUpDelay();
                    drops.add(drop);
                }
            }
            var event = new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, be, drops, entity, tool);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
                event.getDrops().forEach(level::addFreshEntity);
            }
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) {
            return;
        }
        // The drop sits at the exact centre, with no random offset and no block-drops game rule
        // check as in Minecraft.
        ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** The block is about to be broken by a player: the others nearby see it break (the breaker's client already did); the level hears it. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, getId(state));
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity be, ItemStack tool) {
        // Unlike Minecraft, no stat is awarded and no hunger exhaustion is added.
        if (!player.isCreative()) {
            dropResources(state, level, pos, be, player, tool);
        }
    }

    /** NeoForge's hook for a player breaking the block: removes it unless overridden. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
            FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? UPDATE_ALL | UPDATE_IMMEDIATE : UPDATE_ALL);
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        ResourceLocation id = builtInKey();
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
