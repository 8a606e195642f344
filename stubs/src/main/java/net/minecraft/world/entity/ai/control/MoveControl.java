// Stand-in for Minecraft's MoveControl: steers a mob toward a wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speed;
    private boolean active;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speed = speed;
        this.active = true;
    }

    /** One step toward the wanted position, then done. */
    public void tick() {
        if (!active) {
            return;
        }
        active = false;
        mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speed);
    }
}
