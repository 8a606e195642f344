/*
 * Replaces vanilla client interpolation for a floor creature. `lerpTo` records the server's target
 * and step count. Each client tick then pulls the body toward that target with a damped pace,
 * snapping when the gap exceeds three blocks. The yaw turns by an even share of the remaining
 * angle per step. The lerpTarget accessors expose the goal, falling back to the current position
 * or yaw when there is none.
 */
package tremor.lair;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A small creature riding the floor. On the client, each tick the body eases toward the {@linkplain #lerpTo goal}
 * the server sets, instead of the vanilla entity-lerp; a goal too far away is snapped to. The committed rotation
 * is followed over the given steps.
 */
abstract class Crawler extends Entity {
    static final double FOLLOW = 0.55;
    static final double FAR = 3.0;

    private double lerpX, lerpY, lerpZ;
    private double paceX, paceY, paceZ;
    private float lerpYRot;
    private int lerpSteps;
    /**
     * Set by the first lerpTo; until then the client tick leaves the position untouched and the
     * accessors report the current position.
     */
    private boolean told;

    Crawler(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yaw;
        lerpSteps = steps;
        told = true;
        if (MotionTrace.ON && this instanceof MiniTremor mini) {
            MotionTrace.line("U", mini, 0.0, x, y, z, Integer.toString(steps));
        }
    }

    public double lerpTargetX() {
        return told ? lerpX : getX();
    }

    public double lerpTargetY() {
        return told ? lerpY : getY();
    }

    public double lerpTargetZ() {
        return told ? lerpZ : getZ();
    }

    public float lerpTargetYRot() {
        // Once the steps are used up this reports the current yaw, not the last target.
        return lerpSteps > 0 ? lerpYRot : getYRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && told) {
            double gx = lerpX - getX();
            double gy = lerpY - getY();
            double gz = lerpZ - getZ();
            // Compares squared lengths to avoid a square root; with FAR = 3 the threshold is 9, so
            // a gap over 3 blocks snaps and clears the pace.
            if (gx * gx + gy * gy + gz * gz > FAR * FAR) {
                setPos(lerpX, lerpY, lerpZ);
                paceZ = paceY = paceX = 0.0;
            } else {
                // With FOLLOW = 0.55, each tick keeps 0.3025 of the previous pace and adds 0.2025
                // of the gap. From rest, a 1-block gap moves 0.2025 on the first tick. On the next
                // tick it moves 0.3025 × 0.2025 + 0.2025 × 0.7975 ≈ 0.223.
                double damp = FOLLOW * FOLLOW;
                double pull = (1.0 - FOLLOW) * (1.0 - FOLLOW);
                paceX = damp * paceX + pull * gx;
                paceY = damp * paceY + pull * gy;
                paceZ = damp * paceZ + pull * gz;
                setPos(getX() + paceX, getY() + paceY, getZ() + paceZ);
            }
            if (lerpSteps > 0) {
                // With 3 steps left it turns a third of the way, then half, then the rest, landing
                // on the target yaw at the last step along the shorter arc.
                setYRot(Mth.rotLerp(1.0F / lerpSteps, getYRot(), lerpYRot));
                lerpSteps--;
            }
        }
        if (MotionTrace.ON && this instanceof MiniTremor mini) {
            MotionTrace.line(level().isClientSide ? "T" : "S", mini, 0.0, getX(), getY(), getZ(), Integer.toString(lerpSteps));
        }
    }
}
