// Stand-in for NeoForge's EntityTeleportEvent: an entity about to teleport; cancelling keeps it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private double targetX;
    private double targetY;
    private double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    /**
     * NeoForge also has setters for the target; this stub only reads it.
     */
    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;
        private final ThrownEnderpearl pearl;
        private float attackDamage;
        private final HitResult hit;

        public EnderPearl(ServerPlayer player, double x, double y, double z, ThrownEnderpearl pearl, float attackDamage, HitResult hit) {
            super(player, x, y, z);
            this.player = player;
            this.pearl = pearl;
            this.attackDamage = attackDamage;
            this.hit = hit;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public ThrownEnderpearl getPearlEntity() {
            return pearl;
        }

        /**
         * NeoForge can also set this damage and return the hit result; this stub has neither.
         */
        public float getAttackDamage() {
            return attackDamage;
        }
    }
}
