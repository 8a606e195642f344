// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode, and breaking blocks the way a player does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Adventure players are always refused here, while Minecraft lets them break a block when the held
 * item's can-break rule allows it.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) {
            return false;
        }
        gameMode = type;
        type.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    public boolean isCreative() {
        return gameMode.isCreative();
    }

    /** Breaks a block as the player: BreakEvent may stop it; the block's own hooks drop what it drops. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameMode == GameType.SPECTATOR || gameMode == GameType.ADVENTURE) {
            return false;
        }
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        boolean harvest = !isCreative() && player.hasCorrectToolForDrops(state, level, pos);
        boolean removed = state.getBlock().onDestroyedByPlayer(state, level, pos, player, harvest, level.getFluidState(pos));
        // Minecraft also calls mineBlock on the held tool before this, which wears the tool down
        // and counts the use; this stub never does.
        if (removed && !isCreative()) {
            var tool = player.getMainHandItem();
            if (harvest) {
                state.getBlock().playerDestroy(level, player, pos, state, be, tool.copy());
            }
        }
        return removed;
    }

    // ---- what the client asks for ----

    private BlockPos destroyPos;

    /**
     * Breaking as the client reports it: START (LeftClickBlock may stop it; creative players, and blocks that break in one
     * hit, break at once), STOP (the client's progress reached the end: the block breaks), ABORT (the player gave up).
     */
    public void handleBlockBreakAction(BlockPos pos,
            net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action, net.minecraft.core.Direction face,
            int maxBuildHeight, int sequence) {
        ServerLevel level = player.serverLevel();
        if (pos.getY() >= maxBuildHeight || !player.canInteractWithBlock(pos, 1.0)) {
            return;
        }
        var click = switch (action) {
            case START_DESTROY_BLOCK -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START;
            case STOP_DESTROY_BLOCK -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.STOP;
            default -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.ABORT;
        };
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face, click);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        switch (action) {
            case START_DESTROY_BLOCK -> {
                BlockState state = level.getBlockState(pos);
                if (isCreative() || !state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyPos = null;
                    destroyBlock(pos);
                } else {
                    destroyPos = pos.immutable();
                }
            }
            case STOP_DESTROY_BLOCK -> {
                // Breaks whenever the position matches, while Minecraft also checks the mining
                // progress since START and refuses a block that has not been mined long enough.
                if (pos.equals(destroyPos)) {
                    destroyPos = null;
                    level.destroyBlockProgress(player.getId(), pos, -1);
                    destroyBlock(pos);
                }
            }
            default -> {
                destroyPos = null;
                level.destroyBlockProgress(player.getId(), pos, -1);
            }
        }
    }

    /** A right click on a block: RightClickBlock may stop it, else the held item acts on the block. */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (gameMode == GameType.SPECTATOR) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return event.getCancellationResult();
        }
        // Minecraft first tries the block's own use (useItemOn, then useWithoutItem), but this
        // stub skips it, so an empty hand always passes and only the item acts.
        if (stack.isEmpty()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        int count = stack.getCount();
        var result = stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        if (isCreative()) {
            stack.setCount(count);
        }
        return result;
    }

    /** A right click with an item at the air: RightClickItem may stop it, else the item is used. */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        // This stub has no item cooldown check, unlike Minecraft, which passes while the item is
        // cooling down.
        if (gameMode == GameType.SPECTATOR || stack.isEmpty()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return event.getCancellationResult();
        }
        var held = stack.use(level, player, hand);
        var after = held.getObject();
        if (after != stack || after.getCount() != stack.getCount()) {
            player.setItemInHand(hand, after);
        }
        if (after.isEmpty()) {
            player.setItemInHand(hand, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return held.getResult();
    }
}
