// Stand-in for Minecraft's ServerGamePacketListenerImpl: a server player's connection; packets are handed to the client in process.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
    /** Where this connection's packets go; the launcher's client sets it, else the last ones are kept in {@link #sent}. */
    public static Consumer<Packet<?>> clientSink;
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (clientSink != null) {
            clientSink.accept(packet);
        } else {
            if (sent.size() >= 256) {
                sent.remove(0);
            }
            sent.add(packet);
        }
    }

    /** The client selected another hotbar slot: the player stops using the item it held and holds the new one. */
    public void handleSetCarriedItem(net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) {
            if (player.getInventory().selected != packet.slot() && player.isUsingItem()) {
                player.stopUsingItem();
            }
            player.getInventory().selected = packet.slot();
        }
    }

    /** Breaking, dropping and swapping hands, as the client asked. */
    @Override
    public void handlePlayerAction(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                var main = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                        player.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND));
                player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, main);
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                var held = player.getInventory().getSelected();
                if (!held.isEmpty()) {
                    var thrown = packet.getAction() == net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                            ? held.copy() : held.split(1);
                    if (packet.getAction() == net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
                        player.getInventory().setItem(player.getInventory().selected, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                    player.drop(thrown, true);
                }
            }
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            default -> player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(), packet.getDirection(),
                    player.level().getMaxBuildHeight(), packet.getSequence());
        }
    }
}
