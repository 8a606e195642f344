// Stand-in for NeoForge's PacketDistributor: sends payloads to players or to the server, through the in-process
// NetworkRegistry; a payload reaches the client handler only for the player the local client plays.
package net.neoforged.neoforge.network;

import java.util.function.Function;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /**
     * The side that receives client-bound payloads: given the server player they are for, it answers the client's own
     * player when that client plays it, or null when no client does (a dedicated server, or another player).
     */
    public static Function<ServerPlayer, Player> clientFor = p -> null;
    /** The server player that the local client's payloads come from. */
    public static java.util.function.Supplier<ServerPlayer> serverPlayer = () -> null;
    /** How many payloads went to each side, counted for whoever looks. */
    public static int sentToClients;
    public static int sentToServer;

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload p : more) {
            send(player, p);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) {
            sendToPlayer(p, payload, more);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(p, payload, more);
            }
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ServerPlayer sender = serverPlayer.get();
        if (sender == null) {
            return;
        }
        sentToServer++;
        NetworkRegistry.deliver(payload, false, sender);
        for (CustomPacketPayload p : more) {
            NetworkRegistry.deliver(p, false, sender);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        Player client = clientFor.apply(player);
        sentToClients++;
        if (client != null) {
            NetworkRegistry.deliver(payload, true, client);
        }
    }
}
