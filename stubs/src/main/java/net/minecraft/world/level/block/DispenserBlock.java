// Stand-in for Minecraft's DispenserBlock: a dispenser facing one way; a rising redstone signal has it fire, 4 ticks
// later, a projectile item registered with it from a random one of its slots.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Only items that are both in PROJECTILES and ProjectileItems are fired; registering just adds to
 * a set, not a dispense behaviour as in Minecraft.
 */
public class DispenserBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");
    /** The items a dispenser fires as projectiles. */
    public static final Set<Item> PROJECTILES = new HashSet<>();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    @Override
    protected MapCodec<? extends DispenserBlock> codec() {
        return simpleCodec(DispenserBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DispenserBlockEntity(pos, state);
    }

    public static void registerProjectileBehavior(ItemLike item) {
        PROJECTILES.add(item.asItem());
    }

    /** Powered (beside or above) where it was not: it fires soon; unpowered, it may fire again. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moved) {
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
        if (powered && !state.getValue(TRIGGERED)) {
            level.scheduleTick(pos, this, 4);
            level.setBlock(pos, state.setValue(TRIGGERED, true), UPDATE_INVISIBLE);
        } else if (!powered && state.getValue(TRIGGERED)) {
            level.setBlock(pos, state.setValue(TRIGGERED, false), UPDATE_INVISIBLE);
        }
    }

    /** Fires one projectile from a random filled slot out of its front, or clicks when it has none to fire. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser)) {
            return;
        }
        int slot = dispenser.getRandomSlot(random);
        ItemStack stack = slot < 0 ? ItemStack.EMPTY : dispenser.getItem(slot);
        // Any other stack, or none, only plays the fail click 1001, where Minecraft throws an
        // unregistered item out as a dropped item.
        if (!PROJECTILES.contains(stack.getItem()) || !(stack.getItem() instanceof ProjectileItem item)) {
            level.levelEvent(1001, pos, 0);
            return;
        }
        Direction facing = state.getValue(FACING);
        var projectile = item.asProjectile(level, Vec3.atCenterOf(pos).add(facing.getStepX() * 0.7, facing.getStepY() * 0.7,
                facing.getStepZ() * 0.7), stack, facing);
        projectile.shoot(facing.getStepX(), facing.getStepY(), facing.getStepZ(), 1.1F, 6.0F);
        level.addFreshEntity(projectile);
        stack.shrink(1);
        dispenser.setChanged();
        level.levelEvent(1002, pos, 0);
    }
}
