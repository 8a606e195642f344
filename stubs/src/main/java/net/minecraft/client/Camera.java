// Stand-in for Minecraft's Camera: where the view is (the entity's eyes, or behind it when detached), its angles and direction vectors, and what fluid it is in; set up by the game renderer each frame.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private boolean detached;
    private float partialTickTime;

    /**
     * Places the camera at the entity's eyes (lerped by the partial tick), or, when detached, behind it by the distance
     * CalculateDetachedCameraDistanceEvent settles on (4 blocks unless changed), short of any block in the way.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        double x = entity.xo + (entity.getX() - entity.xo) * partialTick;
        double y = entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight();
        double z = entity.zo + (entity.getZ() - entity.zo) * partialTick;
        setPosition(x, y, z);
        if (detached) {
            if (thirdPersonReverse) {
                setRotation(yRot + 180F, -xRot);
            }
            float distance = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent(this, 4F)).getDistance();
            move(-getMaxZoom(distance), 0, 0);
        }
    }

    /** How far back the camera may go before a block is in the way. */
    protected float getMaxZoom(float max) {
        if (!(level instanceof Level l)) {
            return max;
        }
        Vec3 back = position.subtract(new Vec3(forwards).scale(max));
        HitResult hit = l.clip(new ClipContext(position, back, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? max : (float) Math.max(0, hit.getLocation().distanceTo(position) - 0.1);
    }

    /** Moves along the view: forwards, up and left. */
    protected void move(float forward, float upward, float leftward) {
        setPosition(position.add(forwards.x * forward + up.x * upward + left.x * leftward,
                forwards.y * forward + up.y * upward + left.y * leftward,
                forwards.z * forward + up.z * upward + left.z * leftward));
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        float yaw = (float) Math.toRadians(yRot);
        float pitch = (float) Math.toRadians(xRot);
        forwards.set(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        up.set(-Math.sin(yaw) * Math.cos(pitch - Math.PI / 2), -Math.sin(pitch - Math.PI / 2), Math.cos(yaw) * Math.cos(pitch - Math.PI / 2));
        up.cross(forwards, left);
        rotation.rotationYXZ((float) Math.PI - yaw, -pitch, 0);
    }

    /** NeoForge's hook for the angles ViewportEvent.ComputeCameraAngles settled on. */
    public void setAnglesInternal(float yaw, float pitch) {
        setRotation(yaw, pitch);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        blockPosition.set(pos.x, pos.y, pos.z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    /** Water or lava when the camera is below the fluid's surface in its block (the stand-in has no powder snow). */
    public FogType getFluidInCamera() {
        if (!initialized || level == null) {
            return FogType.NONE;
        }
        FluidState fluid = level.getFluidState(blockPosition);
        if (!fluid.isEmpty() && position.y < blockPosition.getY() + fluid.getOwnHeight()) {
            if (fluid.is(FluidTags.WATER)) {
                return FogType.WATER;
            }
            if (fluid.is(FluidTags.LAVA)) {
                return FogType.LAVA;
            }
        }
        return FogType.NONE;
    }
}
