// Stand-in for Minecraft's ClientboundBossEventPacket: a boss bar shown to or taken from a client; in process the client keeps the server's bar object and reads its name and progress from it.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(UUID id, BossEvent event, boolean remove) implements Packet<ClientGamePacketListener> {
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), event, false);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, null, true);
    }
}
