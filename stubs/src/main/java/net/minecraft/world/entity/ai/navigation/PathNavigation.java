// Stand-in for Minecraft's PathNavigation: walks a mob straight toward a target point.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public void stop() {
        target = null;
    }

    /** One step toward the target, at the mob's movement speed times the asked-for speed. */
    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 to = target.subtract(mob.position());
        double flat = to.horizontalDistance();
        if (flat < 0.5) {
            target = null;
            return;
        }
        double step = speed * mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) * 0.15;
        mob.setDeltaMovement(to.x / flat * step, mob.getDeltaMovement().y, to.z / flat * step);
    }
}
