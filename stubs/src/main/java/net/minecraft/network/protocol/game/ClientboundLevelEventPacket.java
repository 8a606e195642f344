// Stand-in for Minecraft's ClientboundLevelEventPacket: a level event (a block breaking, a door, a fizz) for a nearby client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) implements Packet<ClientGamePacketListener> {
    public int getType() {
        return type;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getData() {
        return data;
    }
}
