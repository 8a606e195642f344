// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // A null level passes null registries here, where Minecraft throws.
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(),
                be.getUpdateTag(be.getLevel() == null ? null : be.getLevel().registryAccess()));
    }
}
