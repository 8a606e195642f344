// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the hotbar slot the client selected, sent before it acts with the item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
}
