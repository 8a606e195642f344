// Stand-in for Minecraft's ClientboundEntityEventPacket: a status byte for an entity (hurt, death, or a mod's own).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundEntityEventPacket(int entityId, byte eventId) implements Packet<ClientGamePacketListener> {
    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this(entity.getId(), eventId);
    }
}
