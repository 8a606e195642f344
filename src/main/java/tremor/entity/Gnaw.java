package tremor.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import tremor.Tremor;
import tremor.awakening.AwakeningManager;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.math.VoxelPos;
import tremor.core.motion.Crawler;
import tremor.world.TremorTags;

/**
 * Eating through what stands between the mob and a prey it has heard. The bite
 * is chosen and sized by {@link GnawRules}; this class does the work - break
 * times, cracking, the drops running into the belly, the fall.
 */
public final class Gnaw {
    /** How fresh the last hearing must be, in ticks. */
    static final int RECENT_TICKS = 1200;
    /** How far the prey may have walked from where the mob heard it, in blocks. */
    static final double MOVED = 4.0;
    /** Ticks below {@link #STILL_SPEED} before it counts as cornered. */
    static final int SETTLE_TICKS = 40;
    /** The frenzy has no patience to wait with. */
    static final int FRENZY_SETTLE_TICKS = 10;
    /** Below this speed the body counts as standing still. */
    static final double STILL_SPEED = 0.3;
    static final int CHEW_TICKS = 6;
    /** Three minutes; after this it gives up and moves on. */
    static final int MAX_TICKS = 3600;
    /** How long it rests after giving up. */
    static final int REST_TICKS = 600;
    /** How long it rests after a block it cannot eat stood in the way. */
    static final int BLOCKED_TICKS = 200;
    /** How long the approach order lasts before the mob trusts the path alone. */
    static final int APPROACH_TICKS = 200;
    /** Ticks between re-issued approach orders. */
    static final int APPROACH_EVERY = 20;
    /** How much bigger the eye is while gnawing. */
    static final double SWELL = 1.3;
    /** How much it breathes while gnawing. */
    static final double BREATH = 0.15;
    /** The breathing cycle, in ticks. */
    static final int BREATH_TICKS = 36;
    /** How far an eaten block sinks first, in blocks. */
    static final float SAG = 0.14f;
    /** The slide's starting lean, in radians. */
    static final float SAG_TILT = 0.12f;
    /** The extra spin added for the slide, in radians. */
    static final float DRAWN_TILT = 0.9f;
    /** The scale a block has by the end of its slide. */
    static final float SHRINK = 0.3f;

    /** Base of the breaker ids passed to {@code destroyBlockProgress}. */
    private static final int BREAKER = -2046820352;
    /** Drops are caught here instead of becoming entities during the bite's removal. */
    private static List<ItemStack> catching;

    /** One cell in the bite: when it falls, and with which progress id it cracks. */
    private static final class Bitten {
        final BlockPos pos;
        final int breaker;
        /** When the first crack appears. */
        final long from;
        /**
         * When the cell is eaten.
         */
        final long due;
        /**
         * The last crack stage sent; -1 means none is shown.
         */
        int crack = -1;

        Bitten(BlockPos pos, int breaker, long from, long due) {
            this.pos = pos;
            this.breaker = breaker;
            this.from = from;
            this.due = due;
        }
    }

    /** An eaten block, shown as a display sliding toward the body. */
    private static final class Drawn {
        final Display.BlockDisplay shown;
        final BlockState state;
        final BlockPos pos;
        /** The offset toward the body, in blocks. */
        final float dx;
        final float dy;
        final float dz;
        /** The axis of tip, across the fall. */
        final float ax;
        final float az;
        /** Its lean, in radians. */
        final float tilt;
        /**
         * Ticks of the sink, then of the slide.
         */
        final int sag;
        final int slide;
        int ticks;

        Drawn(Display.BlockDisplay shown, BlockState state, BlockPos pos, float dx, float dy, float dz, float ax, float az, float tilt, int sag, int slide) {
            this.shown = shown;
            this.state = state;
            this.pos = pos;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.ax = ax;
            this.az = az;
            this.tilt = tilt;
            this.sag = sag;
            this.slide = slide;
        }
    }

    private final TremorRuntime runtime;
    private final ServerLevel level;
    private final TremorEntity entity;
    private final Random random = new Random();

    private UUID prey;
    /** Where the prey was heard. */
    private Vec3 heardWhere;
    private long heardAt = Long.MIN_VALUE;
    private int still;
    private boolean gnawing;
    /** Standing still at the wall with the sound cut: the target is dropped. */
    private boolean settling;
    /** This tick has a prey with something to eat in the way. */
    private boolean presses;
    /** The approach order is out. */
    private boolean approaching;
    /** Where the approach order says to go; null means the player itself. */
    private Vec3 approachTo;
    private long since, nextChew;
    private int eaten;
    private long restUntil = Long.MIN_VALUE;
    /** The approach order is true until this tick; re-issued while it walks. */
    private long approachUntil = Long.MIN_VALUE;
    private long nextApproach;
    private final List<Bitten> bite = new ArrayList<>();
    private final List<Drawn> drawn = new ArrayList<>();

    Gnaw(TremorRuntime runtime, TremorEntity entity) {
        this.runtime = runtime;
        this.level = runtime.level();
        this.entity = entity;
    }

    /** It heard (or keeps hearing) this player here: the trail to eat along. */
    void heard(UUID player, Vec3 at, long now) {
        prey = player;
        heardWhere = at;
        heardAt = now;
    }

    /** Gnawing, approaching or settling. */
    boolean holds() {
        return gnawing || approaching || settling;
    }

    /** There is a prey with something to eat in the way right now. */
    boolean presses() {
        return presses;
    }

    /** The eye's growth while it works: large and breathing while gnawing, 1.0 otherwise. */
    double swell(long now) {
        // Breathes around SWELL with BREATH_TICKS as the period; at now % 36 = 9 the sine is 1 and
        // the eye is 1.45, and over the cycle it runs from 1.15 to 1.45.
        return gnawing ? SWELL + BREATH * Math.sin(2.0 * Math.PI * (now % BREATH_TICKS) / BREATH_TICKS) : 1.0;
    }

    /**
     * When held, no prey is sought, so any gnawing stops below this tick; slides already under way
     * still run.
     */
    void tick(long now, Stage stage, boolean held) {
        if (!drawn.isEmpty()) tickDrawn();

        ServerPlayer player = held ? null : preyNear(now, stage);
        // Long.MIN_VALUE stands for "nothing in the way" here and in every check below.
        long block = player == null ? Long.MIN_VALUE : blocking(player);
        /* A prey high above is only gnawed toward when the bite brings falling
         * blocks down on it. */
        if (block != Long.MIN_VALUE && high(player) && !bringsDown(block, player)) {
            player = null;
            block = Long.MIN_VALUE;
        }
        // A bite still open keeps the pressure on even when the ray finds no block this tick.
        presses = player != null && (block != Long.MIN_VALUE || !bite.isEmpty());

        if (block == Long.MIN_VALUE && bite.isEmpty()) {
            if (gnawing && player != null) {
                /* Through: walk on to the prey for a while. */
                approachUntil = now + APPROACH_TICKS;
                approachTo = null;
                // The first order after breaking through goes out two ticks later, then every
                // APPROACH_EVERY ticks.
                nextApproach = now + 2;
                stop(now, "through to " + player.getGameProfile().getName());
            } else if (gnawing) {
                stop(now, "the prey is gone or out of reach");
            } else if (approachTo != null) {
                approachUntil = Long.MIN_VALUE;
                approachTo = null;
            }
            still = 0;
            settling = false;
        } else if (player == null) {
            stop(now, "the prey is gone or out of reach");
            settling = false;
        }

        /* While the approach order lasts, it is re-issued every APPROACH_EVERY ticks. */
        boolean order = player != null && now < approachUntil && !gnawing && !entity.frenzy();
        approaching = order;
        if (order && now >= nextApproach) {
            nextApproach = now + APPROACH_EVERY;
            runtime.brainGo(entity,
                    approachTo != null ? approachTo : new Vec3(player.getX(), player.getY(), player.getZ()),
                    TremorEntity.TargetKind.ROAM, 0, false);
        }

        // Past this point there is a prey and either a blocking block or an open bite.
        if (player == null || block == Long.MIN_VALUE && bite.isEmpty()) return;

        if (!gnawing) {
            /* Count the ticks standing still; once cornered it starts to gnaw. */
            still = entity.crawler().speed() < STILL_SPEED ? still + 1 : 0;
            if (still == 0) {
                settling = false;
            } else if (!settling && !approaching && !entity.frenzy() && runtime.soundCut()) {
                /* Standing still with the sound cut: settle and drop the target. */
                settling = true;
                runtime.dropTarget(entity);
            }
            // Cornered after 40 still ticks, or 10 in the frenzy.
            boolean stuck = still >= (entity.frenzy() ? FRENZY_SETTLE_TICKS : SETTLE_TICKS);
            Vec3 at = entity.crawler().position();

            if (Math.hypot(player.getX() - at.x(), player.getZ() - at.z()) > GnawRules.range(entity.frenzy())) {
                /* Too far from the prey to gnaw: when stuck or idle, walk up to
                 * the near side of the blocking block first. */
                if ((stuck || still >= 5 && runtime.bodyIdle(entity)) && !approaching) {
                    still = 0;
                    Vec3 c = VoxelPos.center(block);
                    double dx = at.x() - c.x(), dz = at.z() - c.z();
                    // The floor on d avoids dividing by zero when the body stands over the block's
                    // center. With the body 3 blocks east of the center, the goal is 1.2 blocks
                    // east of it, on the near side.
                    double d = Math.max(1.0E-6, Math.hypot(dx, dz));
                    approachTo = new Vec3(c.x() + dx / d * 1.2, c.y(), c.z() + dz / d * 1.2);
                    approachUntil = now + APPROACH_TICKS;
                    nextApproach = now;
                }
                return;
            }
            if (!stuck) return;
            gnawing = true;
            settling = false;
            approaching = false;
            approachUntil = Long.MIN_VALUE;
            approachTo = null;
            since = now;
            eaten = 0;
            /* Outside the frenzy it drops its target while it works. */
            if (!entity.frenzy()) runtime.dropTarget(entity);
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Tremor #%d (mass %d%s) gnaws its way to %s, %.1f blocks off",
                    entity.instance(), entity.mass(), entity.frenzy() ? ", frenzy" : "",
                    player.getGameProfile().getName(), Math.sqrt(player.distanceToSqr(at.x(), at.y(), at.z()))));
        }

        // since is set when gnawing starts, so the 3600 ticks are 180 seconds at 20 ticks a
        // second.
        if (now - since > MAX_TICKS) {
            stop(now, "it gave up");
            restUntil = now + REST_TICKS;
            return;
        }

        // A false return has already stopped and set the rest time.
        if (bite.isEmpty() && !startBite(now, block, player)) return;
        work(now);
    }

    /**
     * Removes every slide display and crack now. The prey and trail are kept.
     */
    void discard() {
        clearBite();
        for (Drawn d : drawn) {
            d.shown.discard();
        }
        drawn.clear();
        settling = false;
        approaching = false;
        gnawing = false;
    }

    /**
     * While a bite's block is removed, dropped items go into {@link #catching}
     * instead of the world, and experience orbs are cancelled.
     */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // A null catching means no bite is being removed, and client-side joins are never touched.
        if (catching == null || event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ItemEntity item) {
            catching.add(item.getItem());
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ExperienceOrb) {
            event.setCanceled(true);
        }
    }

    // -- the prey -----------------------------------------------------------------

    private ServerPlayer preyNear(long now, Stage stage) {
        boolean frenzy = entity.frenzy();
        Crawler crawler = entity.crawler();
        if (!TremorConfig.COMMON.eatBlocks.get()
                || entity.leaving()
                || entity.absorbed()
                || crawler.diving()
                || now < restUntil
                || !frenzy && (stage != Stage.HUNTING && stage != Stage.AWAKENING
                        || !entity.aiEnabled()
                        || entity.targetKind() == TremorEntity.TargetKind.MANUAL)) {
            return null;
        }
        /* The frenzy's own player; otherwise the heard prey while gnawing,
         * approaching or while the trail is fresh. */
        UUID id = frenzy ? Frenzy.playerOf(level, entity)
                : gnawing || now < approachUntil || now - heardAt <= RECENT_TICKS ? prey : null;
        if (id == null) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        if (player == null || player.level() != level || !AwakeningManager.takeable(player)) return null;

        // Outside the frenzy, a prey that walked more than 4 blocks from where it was heard is let
        // go, unless the mob is gnawing or approaching.
        if (!frenzy && !gnawing && now >= approachUntil && heardWhere != null
                && heardWhere.distance(new Vec3(player.getX(), player.getY(), player.getZ())) > MOVED) {
            return null;
        }
        /* Within reach horizontally, and not too far above or below. */
        Vec3 at = crawler.position();
        double up = player.getY() - at.y();
        // The horizontal search reaches at least 16 blocks even when the gnaw range is shorter.
        // Vertically it allows GnawRules.height above and 5 below.
        return Math.hypot(player.getX() - at.x(), player.getZ() - at.z()) <= Math.max(16.0, GnawRules.range(frenzy))
                && up <= GnawRules.height(frenzy) && up >= -5.0 ? player : null;
    }

    /** Where the mouth aims: the player's middle, or just under its feet when it is high above. */
    private Vec3 aim(ServerPlayer player) {
        return new Vec3(player.getX(), high(player)
                ? player.getY() - 0.5
                : player.getY() + player.getBbHeight() / 2, player.getZ());
    }

    /** The player is more than five blocks above the body. */
    private boolean high(ServerPlayer player) {
        return player.getY() - entity.crawler().position().y() > 5;
    }

    /**
     * Whether the block lies in the player's column and, per {@link GnawRules},
     * eating it brings falling blocks down toward the player.
     */
    private boolean bringsDown(long block, ServerPlayer player) {
        int x = VoxelPos.x(block), z = VoxelPos.z(block);
        if (x != (int) Math.floor(player.getX()) || z != (int) Math.floor(player.getZ())) {
            return false;
        }
        // The floor of y - 0.5 is the block under the player's feet.
        return GnawRules.bringsDown(VoxelPos.y(block), (int) Math.floor(player.getY() - 0.5),
                y -> level.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof FallingBlock);
    }

    /** The first solid block between the body and where the mouth aims. */
    private long blocking(ServerPlayer player) {
        Crawler crawler = entity.crawler();
        Vec3 at = crawler.position();
        // The ray starts 0.75 along the body's normal, and the voxel holding the body is passed to
        // firstSolid as well.
        Vec3 from = at.add(crawler.normal().normalize().scale(0.75));
        return GnawRules.firstSolid(runtime.liveView(), from, aim(player), VoxelPos.containing(at));
    }

    // -- the bite ----------------------------------------------------------------

    private boolean startBite(long now, long block, ServerPlayer player) {
        BlockPos first = pos(block);
        if (!eatable(first)) {
            stop(now, "a block it cannot eat in the way at " + first.toShortString());
            restUntil = now + BLOCKED_TICKS;
            return false;
        }
        boolean frenzy = entity.frenzy();
        double mass = entity.shownMass();
        int size = GnawRules.biteSize(mass, frenzy, random);
        List<Long> cells = GnawRules.bite(block, aim(player), size, frenzy, random, voxel ->
                runtime.liveView().isSolid(VoxelPos.x(voxel), VoxelPos.y(voxel), VoxelPos.z(voxel)) && eatable(pos(voxel)));
        for (int i = 0; i < cells.size(); i++) {
            BlockPos p = pos(cells.get(i));
            float dig = level.getBlockState(p).getDestroySpeed(level, p);
            // Seconds become ticks at 20 a tick-second, and never fewer than 1. For example, 0.8 s
            // is 16 ticks.
            long need = Math.max(1, Math.round(20.0
                    * GnawRules.blockSeconds(dig, mass, frenzy, random.nextDouble())));
            /* The first cell starts at once, the others a little later. */
            long from = now + (i == 0 ? 0 : Math.round(random.nextDouble() * 0.6 * need));
            // Each instance owns a run of 16 ids below BREAKER, and cell i takes the i-th.
            // Instance 2, cell 3 gets BREAKER - 35.
            bite.add(new Bitten(p, BREAKER - entity.instance() * 16 - i, from, from + need));
        }
        entity.crawler().face(VoxelPos.center(block).sub(entity.crawler().position()));
        return true;
    }

    private void work(long now) {
        Vec3 at = entity.crawler().position();
        List<Bitten> working = new ArrayList<>();
        for (Iterator<Bitten> it = bite.iterator(); it.hasNext();) {
            Bitten b = it.next();
            // The world can change between ticks, so every cell is checked again each tick.
            if (level.getBlockState(b.pos).isAir() || !eatable(b.pos)) {
                /* Gone already or no longer eatable: the bite leaves it. */
                showCrack(b, -1);
                it.remove();
                continue;
            }
            if (now >= b.due) {
                showCrack(b, -1);
                it.remove();
                // The state is read before eat turns the cell to air; the log needs its name.
                BlockState state = level.getBlockState(b.pos);
                eat(b.pos);
                eaten++;
                double seconds = (now - since) / 20.0;
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                        "Tremor #%d eats %s at %d %d %d: %d blocks in %.1f s, %.2f a second",
                        entity.instance(), BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(),
                        b.pos.getX(), b.pos.getY(), b.pos.getZ(), eaten, seconds,
                        seconds > 0 ? eaten / seconds : 0.0));
            } else if (now >= b.from) {
                /* The crack grows with the share of the time already spent. */
                showCrack(b, (int) Math.min(9, (now - b.from) * 10 / Math.max(1, b.due - b.from)));
                working.add(b);
            }
        }
        if (now >= nextChew && !working.isEmpty()) {
            // A chew comes every 3 to 9 ticks, from one cell that is cracking.
            nextChew = now + 3 + random.nextInt(7);
            /* A hit sound and particles from the block itself, thrown toward the
             * crawler's body. */
            BlockPos p = working.get(random.nextInt(working.size())).pos;
            BlockState state = level.getBlockState(p);
            level.playSound(null, p, state.getSoundType().getHitSound(), SoundSource.BLOCKS,
                    0.7f, 0.45f + random.nextFloat() * 0.2f);
            double x = p.getX() + 0.5, y = p.getY() + 0.5, z = p.getZ() + 0.5;
            /* The particles start a little way from the block's center, toward the body. */
            Vec3 toward = new Vec3(at.x() - x, at.y() + 0.5 - y, at.z() - z).normalize().scale(0.55);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x + toward.x(), y + toward.y(), z + toward.z(), 3 + random.nextInt(4), 0.25, 0.25, 0.25, 0.05);
        }
    }

    /**
     * Removes the block, sends a block entity's contents and drops into the belly
     * and shows the block sliding toward the body.
     */
    private void eat(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        List<ItemStack> into = new ArrayList<>();
        BlockEntity holds = level.getBlockEntity(pos);
        if (holds != null) {
            /* A container's contents go into the belly first, then the block's
             * own drops. */
            if (holds instanceof Container box) {
                for (int i = 0; i < box.getContainerSize(); i++) {
                    // Emptying the slots means the block's removal finds nothing left in them to
                    // spill.
                    ItemStack stack = box.removeItemNoUpdate(i);
                    if (!stack.isEmpty()) into.add(stack);
                }
            }
            /* Silk touch: the block drops as the block itself, not as its parts. */
            ItemStack pick = new ItemStack(Items.NETHERITE_PICKAXE);
            pick.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolderOrThrow(Enchantments.SILK_TOUCH), 1);
            // Drops are computed only for blocks with a block entity. setBlock, unlike breaking,
            // spawns no drops of the block itself, so a plain block gives the belly only what its
            // removal spawns.
            into.addAll(Block.getDrops(state, level, pos, holds, null, pick));
        }
        // catching is static and shared by every instance. It is set only around this one
        // setBlock, and the finally clears it even if setBlock throws. Otherwise every later item
        // spawn would be swallowed.
        catching = into;
        try {
            // Flag 3 updates neighbours and sends the change to clients. Items popped by
            // neighbours during the update are caught too.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        } finally {
            catching = null;
        }
        if (!into.isEmpty()) {
            into.forEach(item -> Belly.keep(level, item, null));
            Tremor.LOGGER.info("Tremor #{} swallows into the belly {}", entity.instance(), into);
        }

        level.playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                0.9f, 0.5f + random.nextFloat() * 0.15f);
        crumble(state, pos, 6);
        Vec3 at = entity.crawler().position();
        // The offset runs from the block's center to the body, with up to 0.3 of jitter sideways
        // and up to 0.3 extra downward.
        float dx = (float) (at.x() - pos.getX() - 0.5 + (random.nextDouble() - 0.5) * 0.6);
        float dy = (float) (at.y() - pos.getY() - 0.5 - 0.3 * random.nextDouble());
        float dz = (float) (at.z() - pos.getZ() - 0.5 + (random.nextDouble() - 0.5) * 0.6);
        /* The tip axis lies across the slide, turned a little at random. */
        double across = Math.hypot(dx, dz);
        double turn = random.nextDouble() * 0.6 - 0.3;
        // The axis is perpendicular to the horizontal slide, turned by up to 0.3 radians. A slide
        // that is almost straight down uses the x axis.
        float ax = (float) (across < 0.001 ? 1.0 : -dz / across * Math.cos(turn) - dx / across * Math.sin(turn));
        float az = (float) (across < 0.001 ? 0.0 : dx / across * Math.cos(turn) - dz / across * Math.sin(turn));
        float sign = random.nextBoolean() ? 1f : -1f;
        /* The slide lasts longer the farther the block has to go. */
        int slide = Math.min(30, 8 + (int) Math.round(2.0 * Math.sqrt(dx * dx + dy * dy + dz * dz)) + random.nextInt(6));
        drawn.add(new Drawn(PerchBuild.display(level, state, pos, 0, 0, 0),
                state, pos, dx, dy, dz, ax, az,
                sign * SAG_TILT * (1.0f + random.nextFloat()), 3 + random.nextInt(4), slide));
    }

    /**
     * Two moves: first a small sink, then the slide toward the body, shrinking;
     * the display is discarded once the slide is done.
     */
    private void tickDrawn() {
        for (Iterator<Drawn> it = drawn.iterator(); it.hasNext();) {
            Drawn d = it.next();
            d.ticks++;
            if (d.ticks == 1) {
                // The sink drifts 6% of the way toward the body.
                PerchBuild.move(d.shown, d.dx * 0.06f, -SAG, d.dz * 0.06f, d.ax, d.az, d.tilt, 1.0f, d.sag);
            } else if (d.ticks == d.sag + 2) {
                /* The slide, with some extra spin. */
                PerchBuild.move(d.shown, d.dx, d.dy, d.dz, d.ax, d.az,
                        d.tilt + Math.signum(d.tilt) * DRAWN_TILT * (0.4f + random.nextFloat() * 0.6f), SHRINK, d.slide);
                crumble(d.state, d.pos, 3);
            } else if (d.ticks == d.sag + 2 + d.slide / 2) {
                crumble(d.state, d.pos, 2);
            } else if (d.ticks > d.sag + d.slide + 3) {
                d.shown.discard();
                it.remove();
            }
        }
    }

    /** Block and falling-dust particles at the block. */
    private void crumble(BlockState state, BlockPos pos, int count) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.3;
        double z = pos.getZ() + 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x, y + 0.2, z, count, 0.3, 0.3, 0.3, 0.05);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
                x, y, z, count, 0.35, 0.2, 0.35, 0.0);
    }

    private boolean eatable(BlockPos p) {
        if (level.isOutsideBuildHeight(p.getY()) || !level.getWorldBorder().isWithinBounds(p)) return false;
        /* Chunks that are not loaded are never eaten from. */
        if (level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) return false;
        /* Nothing inside the spawn protection radius is eaten. */
        int spawn = TremorConfig.spawnProtection(level);
        BlockPos s = level.getSharedSpawnPos();
        // The protected area is a square. With a radius of 16 around 0,0, x = 16 is protected and
        // x = 17 is not.
        if (spawn > 0 && Math.max(Math.abs(p.getX() - s.getX()), Math.abs(p.getZ() - s.getZ())) <= spawn) {
            return false;
        }
        BlockState state = level.getBlockState(p);
        return GnawRules.eatable(state.isAir(), state.getDestroySpeed(level, p),
                state.is(TremorTags.PROTECTED),
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("tremor"),
                state.hasBlockEntity(),
                TremorConfig.COMMON.eatContainers.get());
    }

    private static BlockPos pos(long voxel) {
        return new BlockPos(VoxelPos.x(voxel), VoxelPos.y(voxel), VoxelPos.z(voxel));
    }

    private void showCrack(Bitten b, int stage) {
        // A stage is sent only when it changes, and -1 clears the crack.
        if (stage != b.crack) {
            level.destroyBlockProgress(b.breaker, b.pos, stage);
            b.crack = stage;
        }
    }

    private void clearBite() {
        // Cracks are cleared before the cells are dropped; otherwise their overlays would stay on
        // clients.
        for (Bitten b : bite) showCrack(b, -1);
        bite.clear();
    }

    /**
     * The rest time and the approach order are left to the callers; the log line appears only if
     * it was gnawing.
     */
    private void stop(long now, String why) {
        clearBite();
        if (gnawing) {
            Tremor.LOGGER.info(String.format(Locale.ROOT,
                    "Tremor #%d stops gnawing: %s (%d blocks in %.1f s)",
                    entity.instance(), why, eaten, (now - since) / 20.0));
        }
        gnawing = false;
        still = 0;
    }
}
