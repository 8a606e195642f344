// Stand-in for Minecraft's ServerEntity (with the chunk map's tracking of it): which players see an entity, and what
// their clients are sent of it: the entity when they start to see it, its synced values as they change, where it is
// every few ticks, and its removal when they stop.
package net.minecraft.server.level;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    final Set<ServerPlayer> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());
    private Vec3 sentPos;
    private float sentYRot;
    private float sentXRot;
    private Vec3 sentMotion;
    private int tickCount;

    ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
        this.sentPos = entity.position();
        this.sentYRot = entity.getYRot();
        this.sentXRot = entity.getXRot();
        this.sentMotion = entity.getDeltaMovement();
    }

    Entity entity() {
        return entity;
    }

    /** Each player of the level starts or stops seeing the entity by its distance; players gone from the level (whose client left it) stop. */
    void updatePlayers(List<ServerPlayer> players) {
        seenBy.removeIf(p -> p.level() != level || p.isRemoved());
        double range = Math.min(entity.getType().clientTrackingRange(), ServerChunkCache.VIEW_DISTANCE) * 16;
        for (ServerPlayer p : players) {
            if (p == entity) {
                continue;
            }
            double dx = p.getX() - entity.getX();
            double dz = p.getZ() - entity.getZ();
            if (dx * dx + dz * dz <= range * range) {
                if (seenBy.add(p)) {
                    p.connection.send(new ClientboundAddEntityPacket(entity));
                    List<SynchedEntityData.DataValue<?>> values = entity.getEntityData().getNonDefaultValues();
                    if (values != null) {
                        p.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), values));
                    }
                }
            } else if (seenBy.remove(p)) {
                p.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }
    }

    /** What changed since last tick: where it is and how it moves (every update interval, or with changed values), then its changed values. */
    void sendChanges() {
        if (tickCount++ % entity.getType().updateInterval() == 0 || entity.getEntityData().isDirty()) {
            if (!entity.position().equals(sentPos) || entity.getYRot() != sentYRot || entity.getXRot() != sentXRot) {
                broadcast(new ClientboundTeleportEntityPacket(entity));
                sentPos = entity.position();
                sentYRot = entity.getYRot();
                sentXRot = entity.getXRot();
            }
            if (!(entity instanceof ServerPlayer) && !entity.getDeltaMovement().equals(sentMotion)) {
                broadcast(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(entity));
                sentMotion = entity.getDeltaMovement();
            }
        }
        List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
        if (dirty != null) {
            broadcast(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
        }
    }

    void broadcast(Packet<?> packet) {
        for (ServerPlayer p : seenBy) {
            p.connection.send(packet);
        }
    }

    /** Every player that saw it, still in this level, is told it is gone. */
    void broadcastRemoved() {
        seenBy.removeIf(p -> p.level() != level || p.isRemoved());
        broadcast(new ClientboundRemoveEntitiesPacket(entity.getId()));
        seenBy.clear();
    }
}
