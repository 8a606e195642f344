// Stand-in for Minecraft's KeyboardInput: the movement wish read from the movement key mappings.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float calculateImpulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }

    @Override
    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        forwardImpulse = calculateImpulse(up, down);
        leftImpulse = calculateImpulse(left, right);
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        if (isSneaking) {
            leftImpulse *= sneakingSpeedMultiplier;
            forwardImpulse *= sneakingSpeedMultiplier;
        }
    }
}
