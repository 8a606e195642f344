// Stand-in for Minecraft's ServerGamePacketListenerImpl: a server player's connection; packets are handed to the client in process.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Where this connection's packets go; the launcher's client sets it, else they are kept in {@link #sent}. */
    public static Consumer<Packet<?>> clientSink;
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();
    private boolean disconnected;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (clientSink != null) {
            clientSink.accept(packet);
        } else {
            sent.add(packet);
        }
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        disconnected = true;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
