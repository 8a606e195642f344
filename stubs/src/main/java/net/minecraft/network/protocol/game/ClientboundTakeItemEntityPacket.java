// Stand-in for Minecraft's ClientboundTakeItemEntityPacket: shows an item flying to whoever picked it up.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) implements Packet<ClientGamePacketListener> {
}
