// Stand-in for Minecraft's LocalPlayer: the client's own player: it moves by the movement keys through the client level; the server's player gives it its inventory, health and effects.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    private boolean crouching;
    private int jumpDelay;
    /** Fall distance the client landed with, for the server to judge (the client takes no fall damage itself). */
    private float pendingFall;
    private boolean jumped;
    private InteractionHand swingingArm;
    public boolean swinging;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public boolean isSpectator() {
        return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == GameType.CREATIVE;
    }

    @Override
    public boolean hasPermissions(int level) {
        return connection.serverPlayer() != null && connection.serverPlayer().hasPermissions(level);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }

    @Override
    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        if (connection.serverPlayer() != null) {
            connection.serverPlayer().closeContainer();
        }
        minecraft.setScreen(null);
    }

    public boolean isMovingSlowly() {
        return isCrouching();
    }

    @Override
    public boolean isCrouching() {
        return crouching;
    }

    @Override
    public void tick() {
        noPhysics = isSpectator();
        swinging = false;
        super.tick();
    }

    /** Reads the input, then moves: walking, sprinting, sneaking (in water: sinking), jumping, swimming, flying, falling. */
    @Override
    public void aiStep() {
        if (jumpDelay > 0) {
            jumpDelay--;
        }
        input.tick(isMovingSlowly(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        boolean flying = getAbilities().flying || isSpectator();
        setShiftKeyDown(input.shiftKeyDown && !flying);
        crouching = isShiftKeyDown() && !isSwimming();
        // A swim goes on through any bump, until out of the water or the forward key is let go; in water a sprint
        // starts only with the eyes under.
        if (isSprinting() && (isSwimming() ? !isInWater() || !input.hasForwardImpulse()
                : !input.hasForwardImpulse() || horizontalCollision || crouching || isInWater() && !isUnderWater())) {
            setSprinting(false);
        } else if (!isSprinting() && input.hasForwardImpulse() && minecraft.options.keySprint.isDown() && !crouching
                && !isUsingItem() && (!isInWater() || isUnderWater())) {
            setSprinting(true);
        }
        if (isDeadOrDying()) {
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.jumping = false;
        }
        if (flying) {
            double up = (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0);
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, up * getAbilities().getFlyingSpeed() * 3, m.z);
        } else if (input.jumping && (isInWater() || isInLava())) {
            setDeltaMovement(getDeltaMovement().add(0, 0.04, 0));
        } else if (input.jumping && onGround() && jumpDelay == 0) {
            jumpFromGround();
            jumpDelay = 10;
        }
        if (!flying && input.shiftKeyDown && isInWater()) {
            // Sneaking in water goes down.
            setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        }
        travel(new Vec3(input.leftImpulse * 0.98, 0, input.forwardImpulse * 0.98), flying);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        jumped = true;
        if (isSprinting()) {
            float yaw = (float) Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
    }

    private void travel(Vec3 wish, boolean flying) {
        boolean water = isInWater() || isInLava() || isInFluidType();
        if (water && isSwimming()) {
            // A swimmer rises or sinks the way it looks (not up out of the surface unless jumping).
            double look = getLookAngle().y;
            if (look <= 0 || input.jumping || !level().getFluidState(net.minecraft.core.BlockPos.containing(getX(), getY() + 0.9, getZ())).isEmpty()) {
                Vec3 m = getDeltaMovement();
                setDeltaMovement(m.add(0, (look - m.y) * (look < -0.2 ? 0.085 : 0.06), 0));
            }
        }
        float walk = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        float speed = water ? 0.02F : onGround() ? walk : 0.02F;
        if (flying) {
            speed = getAbilities().getFlyingSpeed() * 2.5F;
        }
        if (isSprinting() && !water) {
            speed *= 1.3F;
        }
        moveRelative(speed, wish);
        double y0 = getY();
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        boolean slowFall = m.y <= 0 && hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING);
        if (slowFall) {
            resetFallDistance();
        }
        if (flying) {
            setDeltaMovement(m.x * 0.6, 0, m.z * 0.6);
        } else if (water) {
            // Water's drag (less for a swimmer), a sixteenth of gravity unless swimming, and a hop out at the edge.
            double drag = isSprinting() ? 0.9 : 0.8;
            m = new Vec3(m.x * drag, m.y * 0.8 - (isNoGravity() || isSprinting() ? 0 : 0.005), m.z * drag);
            if (horizontalCollision && level().noCollision(this, getBoundingBox().move(m.x, m.y + 0.6 - getY() + y0, m.z))
                    && !level().containsAnyLiquid(getBoundingBox().move(m.x, m.y + 0.6 - getY() + y0, m.z))) {
                m = new Vec3(m.x, 0.3, m.z);
            }
            setDeltaMovement(m);
        } else {
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(m.x * friction, (m.y - (isNoGravity() ? 0 : slowFall ? 0.01 : 0.08)) * 0.98, m.z * friction);
        }
    }

    /** The local player's own sounds play at once for its client. */
    @Override
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level().playSound(this, getX(), getY(), getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
        }
    }

    /** Adds the wish, turned by the player's yaw and scaled to the speed, to the motion. */
    public void moveRelative(float speed, Vec3 wish) {
        double len = wish.lengthSqr();
        if (len < 1.0E-7) {
            return;
        }
        Vec3 w = (len > 1 ? wish.normalize() : wish).scale(speed);
        float yaw = (float) Math.toRadians(getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        setDeltaMovement(getDeltaMovement().add(w.x * cos - w.z * sin, w.y, w.z * cos + w.x * sin));
    }

    /** The client judges no fall damage: it keeps the distance for the server. */
    @Override
    protected void checkFallDamage() {
        pendingFall = Math.max(pendingFall, fallDistance);
        resetFallDistance();
    }

    /** The fall distance landed with since last asked, and whether the player jumped. */
    public float takePendingFall() {
        float f = pendingFall;
        pendingFall = 0;
        return f;
    }

    public boolean takeJumped() {
        boolean j = jumped;
        jumped = false;
        return j;
    }
}
