package tremor.entity;

import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import tremor.core.behavior.PoliceRules;

/**
 * How one sleuth shows itself: the id the players know it by, and a crumb of
 * the block under it now and then while it moves.
 */
final class SleuthLook {

    /** The id the players know it by, or zero when it has none. */
    private int pixel;

    /** Where it stood last tick, for telling whether it moved. */
    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;

    /** Game time of the next crumb. */
    private long dustAt;

    /**
     * Keep the sleuth's look for this tick, maybe crumbing.
     *
     * @return its pace through this tick
     */
    double tick(ServerLevel level, PoliceRules.Dust d, SplittableRandom rng, long now) {
        // The id is taken on the first tick, not at creation. A sleuth stopped before it ever
        // ticks keeps zero, and gone() then says nothing.
        if (pixel == 0) {
            pixel = MinorIds.next();
        }
        // On the first tick lastX is still NaN, so it never counts as moving. Below 0.01 blocks a
        // tick it counts as standing still.
        boolean moved = !Double.isNaN(lastX) && Math.sqrt(
                (d.x() - lastX) * (d.x() - lastX)
                + (d.y() - lastY) * (d.y() - lastY)
                + (d.z() - lastZ) * (d.z() - lastZ)) > 0.01;
        if (moved && now >= dustAt) {
            // nextInt(8) gives 0 to 7, so crumbs come 5 to 12 ticks apart while it keeps moving.
            dustAt = now + 5 + rng.nextInt(8);
            crumb(level, d, rng);
        }
        lastX = d.x();
        lastY = d.y();
        lastZ = d.z();
        // The pace is always full here, so the caller always steps it.
        return 1.0;
    }

    int pixel() {
        return pixel;
    }

    /** Stop for good, telling the players it is gone. */
    void gone(PoliceRules.Dust d) {
        // Zeroing the id makes a second call tell the players nothing more.
        if (pixel != 0) {
            Sleuths.gone(pixel, d);
            pixel = 0;
        }
    }

    /** Shed a crumb of the block it stands on. */
    private static void crumb(ServerLevel level, PoliceRules.Dust d, SplittableRandom rng) {
        double[] p = {d.x(), d.y(), d.z()};
        // Jitters up to 0.3 of a block either way along the two axes PoliceRules gives for this
        // face.
        p[PoliceRules.AXIS_A[d.face()]] += (rng.nextDouble() - 0.5) * 0.6;
        p[PoliceRules.AXIS_B[d.face()]] += (rng.nextDouble() - 0.5) * 0.6;
        int[] n = PoliceRules.NORMAL[d.face()];
        // Half a block against the face normal is the block it stands on. A crumb is shed only
        // when that is not air.
        BlockState ground = level.getBlockState(BlockPos.containing(
                p[0] - n[0] * 0.5, p[1] - n[1] * 0.5, p[2] - n[2] * 0.5));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    p[0] + n[0] * 0.1, p[1] + n[1] * 0.1, p[2] + n[2] * 0.1,
                    1, 0.02, 0.01, 0.02, 0.02);
        }
    }

    /**
     * Kick up a puff of the block this place stands on: a small one, or a wider
     * cloud when the count is larger.
     */
    static void puff(ServerLevel level, PoliceRules.Dust d, int count) {
        int[] n = PoliceRules.NORMAL[d.face()];
        BlockState ground = level.getBlockState(BlockPos.containing(
                d.x() - n[0] * 0.5, d.y() - n[1] * 0.5, d.z() - n[2] * 0.5));
        if (ground.isAir()) {
            return;
        }
        // Above 4 the puff is a wide cloud, spread 0.25 at speed 0.15. Along the normal the spread
        // stays 0.02, so the puff hugs the face.
        double spread = count > 4 ? 0.25 : 0.06;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                d.x() + n[0] * 0.05, d.y() + n[1] * 0.05, d.z() + n[2] * 0.05,
                count, n[0] != 0 ? 0.02 : spread, n[1] != 0 ? 0.02 : spread,
                n[2] != 0 ? 0.02 : spread, count > 4 ? 0.15 : 0.04);
    }
}
