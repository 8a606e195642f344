package tremor.client.hollow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.core.math.Vec3;
import tremor.hollow.HollowDimension;

/**
 * The wake a walking player leaves in the hollow. The hollow hears steps as its server counts them:
 * walking on the ground, not sneaking, one step every {@link #STEP_TICKS} ticks. Each such step
 * stirs the floor at the player's feet, and stirs every part or membrane near enough to have heard
 * it, so the player sees what standing still would have spared.
 */
public final class HollowWake {

    /** Ticks of walking per step, as the hollow's server counts them. */
    static final int STEP_TICKS = 7;
    /** Less horizontal movement than this in a tick is standing. */
    static final double MOVED = 0.02;

    private static double lastX = Double.NaN, lastZ;
    private static int stepTicks;

    private HollowWake() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || !HollowDimension.is(level) || ClientHollow.state() == null) {
            lastX = Double.NaN;
            stepTicks = 0;
            return;
        }
        if (mc.isPaused()) return;
        double moved = Double.isNaN(lastX) ? 0 : Math.hypot(player.getX() - lastX, player.getZ() - lastZ);
        lastX = player.getX();
        lastZ = player.getZ();
        if (player.onGround() && moved > MOVED && !player.isShiftKeyDown()
                && !player.isCreative() && !player.isSpectator() && ++stepTicks >= STEP_TICKS) {
            stepTicks = 0;
            wake(level, player);
        }
    }

    /** One heard step: the floor under the feet stirs, and so does each source near enough. */
    private static void wake(ClientLevel level, LocalPlayer player) {
        RandomSource random = level.random;
        BlockPos below = player.blockPosition().below();
        BlockState floor = level.getBlockState(below);
        if (!floor.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, floor);
            for (int i = 0; i < 3; i++) {
                level.addParticle(dust, player.getX() + (random.nextDouble() - 0.5) * 0.6, below.getY() + 1.02,
                        player.getZ() + (random.nextDouble() - 0.5) * 0.6, 0, 0.05, 0);
            }
        }
        double[] near = HollowStill.near(level, new Vec3(player.getX(), player.getY(), player.getZ()), HollowStill.STILL);
        for (int i = 0; i + 3 < near.length; i += 4) {
            double reach = near[i + 3];
            for (int k = 0; k < 4; k++) {
                // Spread over the source's own reach, rising slowly.
                level.addParticle(ParticleTypes.SQUID_INK,
                        near[i] + (random.nextDouble() - 0.5) * reach, near[i + 1] + (random.nextDouble() - 0.5) * reach,
                        near[i + 2] + (random.nextDouble() - 0.5) * reach, 0, 0.02, 0);
            }
        }
    }
}
