// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity the client starts to see: its type, id, uuid, place, turn and motion.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float xRot, float yRot,
        Vec3 motion) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.getUUID(), entity.getType(), entity.getX(), entity.getY(), entity.getZ(), entity.getXRot(),
                entity.getYRot(), entity.getDeltaMovement());
    }
}
