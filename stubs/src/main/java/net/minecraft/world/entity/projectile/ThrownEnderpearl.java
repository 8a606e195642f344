// Stand-in for Minecraft's ThrownEnderpearl: a thrown pearl that teleports its owner where it lands, through
// EntityTeleportEvent.EnderPearl.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class ThrownEnderpearl extends Projectile {
    public static final EntityType<ThrownEnderpearl> TYPE = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("ender_pearl"),
            EntityType.Builder.<ThrownEnderpearl>of(ThrownEnderpearl::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.25F, 0.25F).build("ender_pearl"));

    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity owner) {
        this(TYPE, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        var from = position();
        var to = from.add(getDeltaMovement());
        // Only blocks stop the pearl in this stub, whereas the game's pearl also hits entities.
        HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS && !level().isClientSide) {
            hitTargetOrDeflectSelf(hit);
            return;
        }
        setPos(to.x, to.y, to.z);
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -0.03, 0));
    }

    @Override
    protected void onHit(HitResult hit) {
        Entity owner = getOwner();
        // Only a server player owner is moved here, whereas the game also teleports a non-player
        // owner and sometimes spawns an endermite.
        if (owner instanceof ServerPlayer player && player.level() == level()) {
            var event = new EntityTeleportEvent.EnderPearl(player, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                    this, 5.0F, hit);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
                player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                player.resetFallDistance();
                player.hurt(level().damageSources().fall(), event.getAttackDamage());
            }
        }
        discard();
    }
}
