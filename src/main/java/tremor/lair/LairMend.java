package tremor.lair;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.lair.Grip;
import tremor.core.lair.LairShape;
import tremor.depth.Slides;
import tremor.network.TremorLairPayload;
import tremor.sound.TremorSounds;

/**
 * Keeps living lairs whole: lair blocks broken by players, blasted or moved by pistons are kept
 * and regrow, either held by a vine mend or refilled through {@link Slides}.
 */
public final class LairMend {

    /** How long a vine-mended block is held, in ticks. */
    static final int MEND_TICKS = 42;

    private LairMend() {}

    /**
     * Listens on the game bus.
     */
    static void register(net.neoforged.bus.api.IEventBus game) {
        game.addListener(LairMend::onBlockBreak);
        game.addListener(LairMend::onExplosion);
        game.addListener(LairMend::onPiston);
        // Drops lair blocks still held by Slides when the server stops.
        game.addListener(LairMend::onServerStopping);
    }

    /** A player breaking a sleeper's knot or a block of a living lair is cancelled and the block regrows. */
    private static void onBlockBreak(BlockEvent.BreakEvent broken) {
        // Only players outside spectator mode breaking blocks in a server level are handled.
        if (!(broken.getLevel() instanceof ServerLevel level)
                || !(broken.getPlayer() instanceof ServerPlayer player) || player.isSpectator()) return;
        BlockPos pos = broken.getPos();
        BlockState state = broken.getState();
        // The knot lookup runs only for natural blocks.
        SleeperEntity knot = WorldLairs.natural(state) ? WorldLairs.knot(level, pos) : null;
        if (knot == null && !swallows(level, pos, state)) return; // an ordinary block, and not lair space
        // Cancelling keeps the break from going through; regrow then brings the block back.
        broken.setCanceled(true);
        if (knot != null) WorldLairs.dug(level, knot, player);
        // The block still counts as destroyed for game event listeners.
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
        // The player's eyes are the source of the refill.
        regrow(level, pos, state, player.getEyePosition());
    }

    /**
     * Brings a single lair block back: players nearby are told of the mend, then the block is
     * either held for {@link #MEND_TICKS} as a vine mend or refilled through {@link Slides#refill}.
     */
    public static void regrow(ServerLevel level, BlockPos pos, BlockState state, Vec3 from) {
        // A lair vein comes back with its pulse reset to 0, unless its pulse is 3.
        BlockState back = (state.is(TremorBlocks.LAIR_VEIN.get())
                && state.getValue(LairVeinBlock.PULSE) != 3)
                ? state.setValue(LairVeinBlock.PULSE, 0)
                : state;
        boolean vine = TremorConfig.COMMON.worldLair.vineMending.get();
        // Players within 64 blocks are told in both modes. null excludes no one.
        PacketDistributor.sendToPlayersNear(level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                64, TremorLairPayload.mend(pos, vine));
        if (!vine) {
            Slides.refill(level, pos, back, from);
            return;
        }
        // Pitch varies between 0.85 and 1.15.
        level.playSound(null, pos, TremorSounds.GRIP_MEND.get(), SoundSource.HOSTILE,
                0.9F, 0.85F + 0.3F * level.random.nextFloat());
        Slides.hold(level, pos, back, MEND_TICKS);
    }

    /** Guarded blocks are taken out of a blast and regrow. */
    private static void onExplosion(ExplosionEvent.Detonate detonate) {
        if (!(detonate.getLevel() instanceof ServerLevel level)) return;
        Vec3 from = detonate.getExplosion().center();
        // Guarded positions are removed from the blast's list, so the explosion leaves them and
        // each one regrows.
        detonate.getAffectedBlocks().removeIf(pos -> {
            BlockState state = level.getBlockState(pos);
            if (!guarded(level, pos, state)) return false;
            regrow(level, pos, state, from);
            return true;
        });
    }

    /** A piston that would push or destroy a guarded block does not move. */
    private static void onPiston(PistonEvent.Pre pre) {
        var helper = pre.getStructureHelper();
        // A piston whose move cannot be resolved, or that has no helper, is left alone.
        if (!(pre.getLevel() instanceof ServerLevel level) || helper == null || !helper.resolve()) return;
        // Both the blocks to push and the blocks to destroy are checked. The first guarded one
        // cancels the piston.
        for (List<BlockPos> part : List.of(helper.getToPush(), helper.getToDestroy())) {
            for (BlockPos pos : part) {
                if (guarded(level, pos, level.getBlockState(pos))) {
                    pre.setCanceled(true);
                    return;
                }
            }
        }
    }

    /** Whether the block is a sleeper's knot or part of a living lair. */
    public static boolean guarded(ServerLevel level, BlockPos pos, BlockState state) {
        // && binds tighter than ||, so this is (natural and a knot) or swallowed.
        return WorldLairs.natural(state) && WorldLairs.knot(level, pos) != null || swallows(level, pos, state);
    }

    /** Drops every held block that lies in a lair or at a sleeper's knot. */
    private static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent stopping) {
        for (ServerLevel level : stopping.getServer().getAllLevels()) {
            // alive=false covers every formed lair, living or not, for both the heart's ground and
            // the socket.
            Slides.drop(level, pos -> in(level, pos, true, false) || in(level, pos, false, false)
                    || WorldLairs.knot(level, pos) != null);
        }
    }

    /**
     * Whether the block belongs to a living lair: natural ground under a heart, or natural stone,
     * oiled stone or a lair vein in a lair's socket.
     */
    static boolean swallows(ServerLevel level, BlockPos pos, BlockState state) {
        // Ground under a heart counts only for natural blocks. The socket also takes oiled stone
        // and lair veins.
        if (WorldLairs.natural(state) && in(level, pos, true, true)) return true;
        if ((WorldLairs.natural(state) || state.is(TremorBlocks.OILED_STONE.get())
                || state.is(TremorBlocks.LAIR_VEIN.get())) && in(level, pos, false, true)) return true;
        return false;
    }

    private static boolean in(ServerLevel level, BlockPos pos, boolean ground, boolean alive) {
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            // Unformed lairs never count. Lairs that are not alive are skipped only when alive is
            // asked for.
            if (!lair.formed || (alive && !WorldLairs.alive(level, lair))) continue;
            int[] box = WorldLairs.outlineNow(lair);
            // Positions are made relative to the lair's origin, the frame the outline and shape
            // use.
            int x = pos.getX() - lair.x, y = pos.getY() - lair.y, z = pos.getZ() - lair.z;
            // Only lairs whose outline, widened by one block, holds the position.
            if (x < box[0] - 1 || x > box[3] + 1 || y < box[1] - 1
                    || y > box[4] + 1 || z < box[2] - 1 || z > box[5] + 1) continue;
            LairShape shape = WorldLairs.shape(lair);
            // Ground means the heart's ground; otherwise the lair's socket.
            if (ground ? shape.heartGround(x, y, z) : socket(lair, shape).contains(LairShape.key(x, y, z))) return true;
        }
        return false;
    }

    private static java.util.Set<Long> socket(WorldLairData.Lair lair, LairShape shape) {
        // The socket is worked out once from the shape and seed, then kept on the lair.
        if (lair.socket == null) lair.socket = Grip.socket(shape, lair.seed);
        return lair.socket;
    }
}
