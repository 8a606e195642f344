package tremor.depth;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.core.math.SeedMix;
import tremor.entity.PerchBuild;
import tremor.wasteland.BellyEnding;

/**
 * Blocks that slide back into place as block displays before the real block
 * is set again.
 */
public final class Slides {
    /** How a refilled block drifts back into place. */
    public enum Look {
        /** Slides straight in. */
        SMOOTH,
        /** Swaps looks between random blocks before it settles. */
        HUNT
    }
    /**
     * Read at each refill, so changing it only affects slides started afterwards.
     */
    public static Look refill = Look.HUNT;

    /**
     * One block on its way back into a gap. With no display it is a plain timed hold.
     */
    private static final class Slide {
        final ServerLevel level;
        final BlockPos pos;
        final BlockState state;
        final net.minecraft.world.entity.Display.BlockDisplay shown;
        /**
         * Laid out as x, y, z offset, scale, turn-axis cosine, turn-axis sine, turn angle.
         */
        final float[] start;
        final int ticks;
        /** The real block replaces the barrier placeholder in the gap. */
        final boolean refill;
        /** Whether it swaps looks before settling. */
        final boolean hunt;
        /**
         * Starts at -1 so the first step brings it to 0, the tick on which the sound plays.
         */
        int t = -1;
        /** What the slide currently looks like, and when it last changed. */
        BlockState looks;
        /**
         * Tick of the last look change, which paces the hunt.
         */
        int changed;

        Slide(ServerLevel level, BlockPos pos, BlockState state,
                net.minecraft.world.entity.Display.BlockDisplay shown,
                float[] start, int ticks, boolean refill, boolean hunt) {
            this.level = level;
            this.pos = pos;
            this.state = state;
            this.shown = shown;
            this.start = start;
            this.ticks = ticks;
            this.refill = refill;
            this.hunt = hunt;
            this.looks = state;
        }
    }

    /** Ticks a blocked slide takes to back out before it is removed. */
    static final int HOLD = 6;
    /** Ticks a smooth slide takes. */
    static final int SMOOTH_TICKS = 12;
    /** Ticks a hunting slide takes. */
    static final int HUNT_TICKS = 26;
    /** Where the hunt stops looking; the settling takes what is left of it. */
    static final int FOUND = 19;
    /** Sent to clients without neighbour updates. */
    static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * Stepped once per server tick and dropped once step returns true.
     */
    private static final List<Slide> SLIDES = new ArrayList<>();
    /**
     * Null until first built by looks().
     */
    private static List<BlockState> looks;

    private Slides() {}

    /** Slides a block into a gap; the real block is set only if the gap is still open. */
    public static boolean close(ServerLevel level, BlockPos pos, BlockState state,
            Direction from, int ticks) {
        if (busy(level, pos)) return false; // never two slides in one gap
        // A close neither holds the gap nor hunts.
        SLIDES.add(new Slide(level, pos.immutable(), state,
                display(level, pos, state, from), start(pos, from), ticks, false, false));
        return true;
    }

    public static boolean busy(ServerLevel level, BlockPos pos) {
        for (Slide s : SLIDES) if (s.level == level && s.pos.equals(pos)) return true;
        return false;
    }

    /** Holds the gap with a barrier and slides the block back from the solid
        neighbour that faces most away from the eye. */
    public static void refill(ServerLevel level, BlockPos pos, BlockState state, Vec3 eye) {
        // The barrier is set first so the gap stays filled while the display slides in. solid()
        // rejects barriers, so another refill's gap never becomes a source face.
        level.setBlock(pos, Blocks.BARRIER.defaultBlockState(), FLAGS);
        Vec3 away = Vec3.atCenterOf(pos).subtract(eye);
        Direction from = null;
        // Below any cosine, which is never under -1, so the first solid neighbour always wins. If
        // none is solid, from stays null and the block grows in place.
        double best = -2;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!solid(level, n)) continue;
            double along = d.getStepX() * away.x + d.getStepY() * away.y
                    + d.getStepZ() * away.z;
            // Turns along into the cosine between the face and the away vector. The floor avoids
            // dividing by zero when the eye sits at the block centre.
            along /= Math.max(1e-6, away.length());
            if (along > best) { best = along; from = d; }
        }
        boolean hunt = refill == Look.HUNT;
        Slide s = new Slide(level, pos.immutable(), state,
                display(level, pos, state, from), start(pos, from),
                hunt ? HUNT_TICKS : SMOOTH_TICKS, true, hunt);
        SLIDES.add(s);
        Tremor.LOGGER.info("slides: {} broken at {} {} {} comes back ({})",
                BuiltInRegistries.BLOCK.getKey(state.getBlock()), pos.getX(),
                pos.getY(), pos.getZ(), hunt ? "hunt" : "smooth");
    }

    /** Put the real block back after a delay, with no display in between. */
    public static void hold(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
        // No display is made; step only waits out the delay and then sets the block.
        level.setBlock(pos, Blocks.BARRIER.defaultBlockState(), FLAGS);
        SLIDES.add(new Slide(level, pos.immutable(), state, null, null, ticks, true, false));
        Tremor.LOGGER.info("slides: {} broken at {} {} {} comes back (held)",
                BuiltInRegistries.BLOCK.getKey(state.getBlock()), pos.getX(),
                pos.getY(), pos.getZ());
    }

    /** Blocks broken where the depth or the belly swallows them come back. */
    public static void onBlockBreak(BlockEvent.BreakEvent broken) {
        if (!(broken.getLevel() instanceof ServerLevel level)
                || !(broken.getPlayer() instanceof ServerPlayer player)
                || player.isSpectator()) return;
        BlockPos pos = broken.getPos();
        // Checked before the block-entity test, so no sliding gap can be broken, whatever it
        // holds.
        if (busy(level, pos)) {
            // A gap that is already sliding cannot be broken again.
            broken.setCanceled(true);
            return;
        }
        // Blocks with block entities break normally and never come back.
        if (broken.getState().hasBlockEntity()) return;
        if (Depth.swallows(level, pos) || BellyEnding.swallows(level, pos)) {
            broken.setCanceled(true);
            refill(level, pos, broken.getState(), player.getEyePosition());
        }
    }

    /** What a slide may come back into: air, light or fluid. */
    public static boolean open(BlockState here) {
        // A close only places its block when the gap is still one of these.
        return here.isAir() || here.is(Blocks.LIGHT) || !here.getFluidState().isEmpty();
    }

    /**
     * Only such neighbours can be the face a refill slides out from.
     */
    static boolean solid(ServerLevel level, BlockPos pos) {
        BlockState there = level.getBlockState(pos);
        return !there.isAir() && there.getFluidState().isEmpty()
                && !there.hasBlockEntity() && !there.is(Blocks.BARRIER)
                && there.isCollisionShapeFullBlock(level, pos);
    }

    private static float[] start(BlockPos pos, Direction from) {
        // With size 0.7, out is 0.6 + 0.35 = 0.95 blocks from the gap.
        float size = 0.7f;
        // Starts just outside the face it comes from; without one it grows in place.
        float out = from == null ? 0 : (0.6f + size / 2);
        // Turn axis and angle hashed from the position.
        double axis = Math.PI * 2 * unit(pos, 1);
        // Gives a tilt in [-0.12, 0.12) radians. axis spans [0, 2π).
        double angle = 0.24 * unit(pos, 2) - 0.12;
        int fx = from == null ? 0 : from.getStepX();
        int fy = from == null ? 0 : from.getStepY();
        int fz = from == null ? 0 : from.getStepZ();
        // Without a face it starts at scale 0.05 and grows to full size.
        return new float[] {fx * out, fy * out, fz * out, from == null ? 0.05f : size,
                (float) Math.cos(axis), (float) Math.sin(axis), (float) angle};
    }

    private static net.minecraft.world.entity.Display.BlockDisplay display(
            ServerLevel level, BlockPos pos, BlockState state, Direction from) {
        float[] f = start(pos, from);
        // Made at the gap, then moved to the start pose with a duration of 0, so it appears there
        // at once.
        var shown = PerchBuild.made(level, state, pos, 0f, 0f, 0f);
        PerchBuild.move(shown, f[0], f[1], f[2], f[4], f[5], f[6], f[3], 0);
        // Sample the light around where it stands.
        CompoundTag tag = shown.saveWithoutId(new CompoundTag());
        CompoundTag lit = new CompoundTag();
        lit.putInt("block", light(level, pos, LightLayer.BLOCK));
        lit.putInt("sky", light(level, pos, LightLayer.SKY));
        tag.put("brightness", lit);
        shown.load(tag);
        return PerchBuild.join(shown);
    }

    private static int light(ServerLevel level, BlockPos pos, LightLayer layer) {
        // Neighbours count one level lower. A gap at 0 beside an open cell at 12 shows at 11, so a
        // display inside dark solid blocks is still lit from the open side.
        int most = level.getBrightness(layer, pos);
        for (Direction d : Direction.values()) {
            most = Math.max(most, level.getBrightness(layer, pos.relative(d)) - 1);
        }
        return most;
    }

    public static void onServerTick(ServerTickEvent.Post tick) {
        SLIDES.removeIf(Slides::step);
    }

    private static boolean step(Slide s) {
        if (s.shown == null) {
            // Held blocks have no display; they just wait out the delay.
            if (++s.t == 1 + s.ticks && s.level.getBlockState(s.pos).is(Blocks.BARRIER)) {
                s.level.setBlock(s.pos, s.state, FLAGS);
                s.level.playSound(null, s.pos, s.state.getSoundType().getPlaceSound(),
                        SoundSource.BLOCKS, 0.8f, 0.6f);
            }
            return s.t >= 1 + s.ticks;
        }
        // If the display has gone, a refill still puts its block back.
        if (s.shown.isRemoved()) {
            if (s.refill && s.level.getBlockState(s.pos).is(Blocks.BARRIER)) {
                s.level.setBlock(s.pos, s.state, FLAGS);
            }
            return true;
        }
        s.t++;
        float[] f = s.start;
        // Most of the way in over the first three fifths, the rest after.
        int fast = s.ticks * 3 / 5;
        if (s.t == 0 && (s.refill || s.level.random.nextInt(4) == 0)) {
            // A refill always sounds; a close only now and then.
            s.level.playSound(null, s.pos, s.state.getSoundType().getPlaceSound(),
                    SoundSource.BLOCKS, 0.8f, 0.6f);
        }
        // Covers 85% of the way in over fast ticks. A start scale of 0.7 reaches 0.7 + 0.304 ×
        // 0.85 ≈ 0.958.
        if (s.t == 1) {
            PerchBuild.move(s.shown, f[0] * 0.15f, f[1] * 0.15f, f[2] * 0.15f,
                    f[4], f[5], f[6] * 0.15f, f[3] + (1.004f - f[3]) * 0.85f, fast);
        } else if (s.t == 1 + fast) {
            // The remainder runs over ticks - fast, which is 11 for a hunting slide.
            PerchBuild.move(s.shown, 0, 0, 0, f[4], f[5], 0, 1.004f, s.ticks - fast);
        }
        // The hunt stops once the slide reaches its full length.
        if (s.hunt && s.t < s.ticks) hunt(s);
        // The block is set only once the motion has had time to finish.
        if (s.t == 1 + s.ticks) {
            BlockState here = s.level.getBlockState(s.pos);
            boolean free = s.level.getEntitiesOfClass(ServerPlayer.class,
                    new net.minecraft.world.phys.AABB(s.pos)).isEmpty();
            // A refill goes back only while its barrier still holds the gap.
            if (s.refill && here.is(Blocks.BARRIER)) {
                s.level.setBlock(s.pos, s.state, FLAGS);
            } else if (!s.refill && free && open(here)) {
                // The gap is still open and nobody stands in it.
                s.level.setBlock(s.pos, s.state, FLAGS);
            } else if (!s.refill) {
                // Blocked: the display backs out to where it started.
                PerchBuild.move(s.shown, f[0], f[1], f[2], f[4], f[5], f[6], f[3], HOLD);
            }
        } else if (s.t >= 1 + s.ticks + HOLD) {
            // Six ticks after the settle tick. This lets a blocked slide back out and leaves a
            // placed block covered by its display until then.
            s.shown.discard();
            return true;
        }
        return false;
    }

    /** Swaps the display between random full blocks, more slowly as it goes,
        until it settles on its own block. */
    private static void hunt(Slide s) {
        BlockState want;
        // With 26 ticks, ticks 19 to 25 show the real block.
        if (s.t >= FOUND) {
            want = s.state; // it has found its block
        } else {
            // Quick at first, then lingering on each.
            int every = 1 + s.t * s.t / 60;
            // At t = 0 changed is also 0; the t > 0 test lets the first swap happen anyway.
            if (s.t - s.changed < every && s.t > 0) return;
            List<BlockState> pool = looks();
            want = pool.isEmpty() ? s.state
                    : pool.get(s.level.random.nextInt(pool.size()));
        }
        // Block states are shared instances, so identity skips rewriting an unchanged look.
        if (want == s.looks) return;
        s.looks = want;
        s.changed = s.t;
        CompoundTag tag = s.shown.saveWithoutId(new CompoundTag());
        tag.put("block_state", NbtUtils.writeBlockState(want));
        s.shown.load(tag);
    }

    /** Blocks to hunt through, built once: solid, ordinary, full cubes. */
    static List<BlockState> looks() {
        // Built from the block registry on first use and then kept.
        if (looks != null) return looks;
        List<BlockState> all = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            if (state.isAir() || !state.getFluidState().isEmpty()
                    || state.hasBlockEntity()
                    || "tremor".equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace())
                    || state.getRenderShape() != RenderShape.MODEL
                    || state.is(Blocks.GRASS_BLOCK)) continue;
            // Tested against an empty world at the origin, independent of any real position.
            if (!state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                    || !Block.isShapeFullBlock(
                        state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) continue;
            all.add(state);
        }
        // Kept as an unmodifiable copy.
        return looks = List.copyOf(all);
    }

    /** Drops matching slides at once, putting refilled blocks back. */
    public static void drop(ServerLevel level, java.util.function.Predicate<BlockPos> where) {
        // drop(s) runs only for matching slides and always returns true, so every match is
        // removed.
        SLIDES.removeIf(s -> s.level == level && where.test(s.pos) && drop(s));
    }

    private static boolean drop(Slide s) {
        // Held slides have no display to discard.
        if (s.shown != null) s.shown.discard();
        if (s.refill && s.level.getBlockState(s.pos).is(Blocks.BARRIER)) {
            s.level.setBlock(s.pos, s.state, FLAGS);
        }
        return true;
    }

    /** Drops every slide before the world is saved, so no barrier or display is saved in place
        of its block. */
    public static void onServerStopping(ServerStoppingEvent stopping) {
        SLIDES.removeIf(Slides::drop);
    }

    private static double unit(BlockPos pos, long salt) {
        // The top 53 bits of the 64-bit mix, scaled into [0, 1).
        return (SeedMix.of(salt, pos.asLong()) >>> 11) * 0x1.0p-53;
    }
}
