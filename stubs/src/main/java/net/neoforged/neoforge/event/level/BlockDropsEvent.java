// Stand-in for NeoForge's BlockDropsEvent: the items a broken block is about to drop; cancelling drops none.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final List<ItemEntity> drops;
    private final BlockEntity blockEntity;
    private final Entity breaker;
    private final ItemStack tool;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops,
            Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.drops = drops;
        this.blockEntity = blockEntity;
        this.breaker = breaker;
        this.tool = tool;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /**
     * Only the drops are exposed; NeoForge's event also gives the block entity, breaker, tool and
     * experience to drop.
     */
    public List<ItemEntity> getDrops() {
        return drops;
    }
}
