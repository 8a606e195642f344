// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of breaking, using and attacking; progress counted here, the rest done by the server's player in process.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private float destroyProgress;
    private int destroyDelay;
    private boolean isDestroying;
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    private ServerPlayer server() {
        return connection.serverPlayer();
    }

    public GameType getPlayerMode() {
        // The mode is read from the server player's game mode, or is survival when there is none,
        // rather than from a field the client keeps as in the game.
        return server() == null ? GameType.SURVIVAL : server().gameMode.getGameModeForPlayer();
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    /** The slot the player selected reaches the server before the player acts with its item. */
    private void ensureHasSentCarriedItem() {
        int selected = minecraft.player.getInventory().selected;
        if (selected != carriedIndex) {
            carriedIndex = selected;
            connection.send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(carriedIndex));
        }
    }

    /** The server's own entity that a client copy stands for (the same id). */
    private Entity onServer(Entity target) {
        ServerPlayer server = server();
        return server == null ? null : server.serverLevel().getEntity(target.getId());
    }

    // ---- breaking ----

    private boolean leftClick(BlockPos pos, Direction face, PlayerInteractEvent.LeftClickBlock.Action action) {
        return !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, face, action)).isCanceled();
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || !level.getWorldBorder().isWithinBounds(pos) || getPlayerMode() == GameType.SPECTATOR
                || getPlayerMode() == GameType.ADVENTURE) {
            return false;
        }
        ensureHasSentCarriedItem();
        if (getPlayerMode().isCreative()) {
            // In creative the block is not broken on the client first, as the game's prediction
            // does. Only the start packet goes out, and the server does the breaking.
            if (leftClick(pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)) {
                connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
                destroyDelay = 5;
            }
            return true;
        }
        if (isDestroying && pos.equals(destroyBlockPos)) {
            return true;
        }
        if (isDestroying) {
            connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, face));
        }
        if (!leftClick(pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
        if (!state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) {
            isDestroying = false;
            // An instant break only plays the break particles here. The game also destroys the
            // block on the client before the server answers.
            level.levelEvent(player, net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, pos,
                    net.minecraft.world.level.block.Block.getId(state));
        } else if (!state.isAir()) {
            isDestroying = true;
            destroyBlockPos = pos.immutable();
            destroyProgress = 0;
        }
        return true;
    }

    /** One tick of holding attack on a block: the progress grows; at the end the server is told to break it. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (getPlayerMode().isCreative()) {
            destroyDelay = 5;
            return startDestroyBlock(pos, face);
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            return startDestroyBlock(pos, face);
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        // No crack overlay or hitting sounds come while the progress builds. The game draws the
        // cracks and plays the block's hit sound every few ticks.
        destroyProgress += state.getDestroyProgress(player, level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face));
            if (level.getBlockState(pos).isAir()) {
                level.levelEvent(player, net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, pos,
                        net.minecraft.world.level.block.Block.getId(state));
            }
            destroyProgress = 0;
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        // Unlike the game, stopping neither resets the player's attack strength ticker nor clears
        // the crack overlay.
        if (isDestroying) {
            connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos,
                    Direction.DOWN));
        }
        isDestroying = false;
        destroyProgress = 0;
    }

    public void tick() {
        ensureHasSentCarriedItem();
        if (isDestroying && minecraft.level != null && minecraft.level.getBlockState(destroyBlockPos).isAir()) {
            isDestroying = false;
        }
    }

    // ---- using ----

    /** A right click on a block: RightClickBlock on this side, the held item on the client, then the server does the same. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        var event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.getItemInHand(hand);
        // On the client only the held item's useOn runs, not the clicked block's own use as in the
        // game. The server's game mode is then called directly instead of a use-on packet being
        // sent.
        InteractionResult local = stack.isEmpty() ? InteractionResult.PASS
                : stack.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        ServerPlayer server = server();
        InteractionResult result = server == null ? local
                : server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, hit);
        return local.consumesAction() ? local : result;
    }

    /** A right click with the held item: RightClickItem and the item's use on the client, then on the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        ensureHasSentCarriedItem();
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        var event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> local = stack.use(player.level(), player, hand);
        ServerPlayer server = server();
        if (server != null) {
            // The way the player looks goes with the use, as the game sends it just before.
            server.setYRot(player.getYRot());
            server.setXRot(player.getXRot());
            server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        }
        return local.getResult();
    }

    public void releaseUsingItem(Player player) {
        if (server() != null) {
            server().releaseUsingItem();
        }
        player.releaseUsingItem();
    }

    /** A right click on an entity: EntityInteract on both sides (on the server, with its own entity). */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ensureHasSentCarriedItem();
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        var event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return event.getCancellationResult();
        }
        // Apart from the two events, no interaction runs on either side, and the result is PASS
        // unless an event cancels. The game calls the player's interactOn and sends an interact
        // packet.
        ServerPlayer server = server();
        Entity there = onServer(target);
        if (server != null && there != null) {
            var event2 = new PlayerInteractEvent.EntityInteract(server, hand, there);
            if (NeoForge.EVENT_BUS.post(event2).isCanceled()) {
                return event2.getCancellationResult();
            }
        }
        return InteractionResult.PASS;
    }

    /** A left click on an entity: the server's player hits the server's own entity. */
    public void attack(Player player, Entity target) {
        ensureHasSentCarriedItem();
        if (getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        ServerPlayer server = server();
        Entity there = onServer(target);
        if (server != null && there != null) {
            // Only the server's entity is hit, and the client player does not attack its own copy.
            // The game attacks locally as well as sending the attack packet.
            server.attack(there);
        }
        player.resetAttackStrengthTicker();
    }

    /** A click on a slot of the open container: the server's menu of that id takes it. */
    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType type, Player player) {
        ServerPlayer server = server();
        if (server != null) {
            // Only the server's menu takes the click, and the client's own menu is not clicked
            // first. The game clicks its own menu before sending a container click packet.
            AbstractContainerMenu menu = server.containerMenu;
            if (menu.containerId == containerId) {
                menu.clicked(slot, button, type, server);
            }
        }
    }
}
