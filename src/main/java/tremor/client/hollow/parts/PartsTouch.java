package tremor.client.hollow.parts;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.PartRules;

/**
 * Keeps the local player out of the chains of seen tentacles and doors, on the client only, by pushing them
 * sideways.
 */
public final class PartsTouch {
    private PartsTouch() {
    }

    /**
     * After the player's tick: gathers the push out of every touched chain and applies it where it fits.
     */
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        // Only the local, colliding player, and only while some part is seen.
        if (!(event.getEntity() instanceof LocalPlayer player) || player.isSpectator() || player.noPhysics || PartsRenderer.SEEN.isEmpty()) return;
        AABB pad = player.getBoundingBox();
        double[] push = new double[6];
        for (HollowPart part : PartsRenderer.SEEN) {
            PartsRenderer.Built built = PartsRenderer.BUILT.get(part.getId());
            // Gone parts still block when they are kind 3.
            if (built == null || built.chain == null || part.isRemoved() || part.level() != player.level()
                    || part.gone() && part.kind() != 3) continue;
            if (!part.geom().getBoolean("tentacle") && !EventLooks.door(player.clientLevel, part)) continue;
            // keepOff accumulates into push. Only slots 2 to 5 are read below, so any vertical
            // push is ignored.
            PartRules.keepOff(built.chain, pad.minX, pad.minY, pad.minZ,
                    pad.maxX, pad.maxY, pad.maxZ, push);
        }
        // Opposite pushes cancel out.
        double dx = push[5] - push[4], dz = push[3] - push[2];
        if (dx == 0 && dz == 0) return;
        // Halve the push until it fits, giving up after three tries.
        for (int fit = 0; ; fit++) {
            if (player.level().noCollision(player, pad.move(dx, 0, dz))) break;
            if (fit == 3) return;
            dx /= 2;
            dz /= 2;
        }
        // Y is left as it is.
        player.setPos(player.getX() + dx, player.getY(), player.getZ() + dz);
        // Cancel only the motion that heads back against the push.
        Vec3 v = player.getDeltaMovement();
        player.setDeltaMovement(dx != 0 && v.x * dx < 0 ? 0 : v.x, v.y, dz != 0 && v.z * dz < 0 ? 0 : v.z);
    }
}
