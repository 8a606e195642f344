package tremor.client.awakening;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.awakening.AwakeningRules;
import tremor.core.math.Vec3;
import tremor.network.TremorAwakeningPayload;

/**
 * While an awakened tremor rises round its rooted player, the ground it breaks through crumbles:
 * crumbs of the ground's own block spring up on a ring round the player, more and farther out as
 * the rising goes on.
 */
public final class ClientEmerge {

    /** Awakenings farther than this from the camera throw no crumbs. */
    private static final double SEEN = 48;

    /** Crumbs a tick at the start of the rising, and added by its end. */
    private static final int LEAST = 2;
    private static final int MORE = 8;

    /** The ring's radius at the start and at the end of the rising, in blocks. */
    private static final double INNER = 1.0;
    private static final double OUTER = 3.0;

    private ClientEmerge() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        net.minecraft.world.phys.Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        long now = level.getGameTime();
        for (ClientAwakening.Known known : ClientAwakening.known()) {
            TremorAwakeningPayload state = known.state();
            if (state.phase() != TremorAwakeningPayload.Phase.EMERGING) continue;
            Vec3 focus = state.focus();
            if (eye.distanceToSqr(focus.x(), focus.y(), focus.z()) > SEEN * SEEN) continue;
            double progress = Math.max(0, Math.min(1, (now - known.since()) / (double) AwakeningRules.EMERGE_TICKS));
            crumble(level, focus, progress);
        }
    }

    /** This tick's crumbs round the focus. */
    private static void crumble(ClientLevel level, Vec3 focus, double progress) {
        BlockState ground = level.getBlockState(BlockPos.containing(focus.x(), focus.y() - 0.5, focus.z()));
        if (ground.isAir()) return;
        BlockParticleOption crumb = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        RandomSource random = level.getRandom();
        int count = LEAST + (int) Math.round(MORE * progress);
        double radius = INNER + (OUTER - INNER) * progress;
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double r = radius * (0.8 + 0.4 * random.nextDouble());
            double dx = Math.cos(angle), dz = Math.sin(angle);
            level.addParticle(crumb, focus.x() + dx * r, focus.y() + 0.1, focus.z() + dz * r,
                    dx * 0.05, 0.15 + 0.2 * random.nextDouble() * (0.5 + progress), dz * 0.05);
        }
    }
}
