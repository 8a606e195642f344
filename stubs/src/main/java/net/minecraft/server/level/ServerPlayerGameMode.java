// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode, and breaking blocks the way a player does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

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

    public boolean isSurvival() {
        return gameMode.isSurvival();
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
        if (removed && !isCreative()) {
            var tool = player.getMainHandItem();
            if (harvest) {
                state.getBlock().playerDestroy(level, player, pos, state, be, tool.copy());
            }
        }
        return removed;
    }
}
