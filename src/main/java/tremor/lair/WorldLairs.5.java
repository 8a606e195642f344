package tremor.lair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import tremor.Tremor;
import tremor.advancement.TremorTriggers;
import tremor.block.LairVeinBlock;
import tremor.block.NodeBlock;
import tremor.block.TremorBlocks;
import tremor.core.lair.Grip;
import tremor.core.lair.LairShape;
import tremor.core.lair.RaidRules;
import tremor.entity.Belly;
import tremor.sound.TremorSounds;

/**
 * The lairs built of blocks out in the world: the raid on the grip, the node
 * falling loose, the escape with it, and the small ones that mend the grip.
 */
public final class WorldLairs {

    /** Where a lair is in its run. */
    enum Phase {
        ASLEEP,
        RAID,
        LOOSE,
        ESCAPE,
        CLOSING,
        SPENT
    }

    // ──────────────────────────── live state ────────────────────────────

    /** The running lairs, by dimension and lair id. */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();
    /** Players currently taking a node. */
    private static final Set<UUID> TAKING = new HashSet<>();

    /** Whether the player is currently taking a node. */
    public static boolean taking(ServerPlayer player) {
        return TAKING.contains(player.getUUID());
    }

    /** The lair data, kept on the overworld. */
    private static WorldLairData trialData(MinecraftServer server) {
        // Lair data for every dimension is stored on the overworld.
        return WorldLairData.get(server.overworld());
    }

    /** A block sliding into place, shown by a block display while it moves. */
    private record Slide(ServerLevel level, BlockPos pos, BlockState state, Display.BlockDisplay shown, long at, int ticks, float[] start) {}

    private static final List<Slide> SLIDES = new ArrayList<>();
    static final double SLOWED = 0.04;
    /**
     * 2,000,000 ns is 2 ms.
     */
    static final long FLOOD_NANOS = 2_000_000L;

    static final int MARGIN = 8;
    static final long SUB = 16L;
    static final int BOWL_HEALS = 6;

    // ────────────────────────── the escape seam ──────────────────────────

    /**
     * The last finger is gone: the small ones sink away, the socket's veins pulse,
     * the heart crumbles and the node drops out at the socket's foot.
     */
    static void loose(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        for (MiniTremor mini : live.minis) {
            mini.sinkAway();
        }
        live.minis.clear();
        // Only the first two socket veins pulse, and the socket must hold at least two entries or
        // subList throws.
        for (int[] s : live.shape.socket.subList(0, 2)) {
            BlockPos pos = at(lair, s[0], s[1], s[2]);
            if (level.getBlockState(pos).is(TremorBlocks.LAIR_VEIN.get())) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(pos, level.getBlockState(pos).setValue(LairVeinBlock.PULSE, 3), 2);
            }
        }
        BlockPos heart = heart(lair);
        crumble(level, heart);
        // The node is tossed out along the last broken finger.
        int[] out = live.fingers.get(Math.max(0, live.lastGone)).out();
        ItemEntity node = new ItemEntity(level, heart.getX() + 0.5, heart.getY() + 0.35, heart.getZ() + 0.5, node(lair));
        // out gives the horizontal direction: an out of (1, 0) moves the node 0.07 blocks per tick
        // along x, with 0.12 upward.
        node.setDeltaMovement(out[0] * 0.07, 0.12, out[1] * 0.07);
        // 20 ticks, one second, before anyone can pick the node up.
        node.setPickUpDelay(20);
        // The node never despawns while it lies in the world.
        node.setUnlimitedLifetime();
        level.addFreshEntity(node);
        live.node = node;
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 2.6F, 0.45F);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
        live.phase = Phase.LOOSE;
        live.looseAt = now;
        live.side = -1;
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the last finger is gone; the heart lets go and the node falls out at the socket's foot", lair.id);
        status(level, "worldlair: LOOSE");
    }

    /**
     * Keeps a light block on the node while it lies in the world: 15 for the first
     * ticks after it falls, then 13, and out once the node is gone.
     */
    static void glow(ServerLevel level, Live live, long now) {
        ItemEntity nearest = live.node != null && live.node.isAlive() ? live.node : null;
        BlockPos want = nearest != null ? nearest.blockPosition() : null;
        // The node moved: put the old light out and follow it where there is air.
        if (want != null && !want.equals(live.glow)) {
            unglow(level, live);
            // The light only follows into air; otherwise no light is kept until the node moves on.
            if (level.getBlockState(want).isAir()) live.glow = want;
        }
        if (live.glow == null) return;
        int level2 = nearest == null ? 0
                : now - live.looseAt < 6 ? 15 : 13;
        BlockState warm = level2 == 0 ? Blocks.CAVE_AIR.defaultBlockState()
                : Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level2);
        // Block states are shared instances, so comparing by reference finds whether the light
        // already has this level; the block is only rewritten when it differs.
        if (level.getBlockState(live.glow) != warm) level.setBlock(live.glow, warm, 2);
        if (level2 == 0) live.glow = null;
    }

    /** Puts the node's light out and forgets it. */
    static void unglow(ServerLevel level, Live live) {
        // Only clear the block if it is still a light block.
        if (live.glow != null && level.getBlockState(live.glow).is(Blocks.LIGHT)) {
            level.setBlock(live.glow, Blocks.CAVE_AIR.defaultBlockState(), 2);
        }
        live.glow = null;
    }

    // ──────────────────────────── the flood ────────────────────────────

    /**
     * The node is taken: the lair floods, its sleepers and sentries stir and sink,
     * and its closing sets out.
     */
    static void escape(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer who, long now) {
        live.phase = Phase.ESCAPE;
        live.escapeAt = now;
        long begun = System.nanoTime();
        flood(lair, live);
        floodOn(level, lair, live);
        // worst holds how many nanoseconds the flood took to set up.
        live.worst = System.nanoTime() - begun;
        live.most = 0;
        Arrays.fill(live.laid, 0);
        live.carrierTaken = false;
        live.carrierOut = false;
        // The front starts 6 blocks below the shape's foot.
        live.front = live.shape.foot - 6.0;
        unglow(level, live);
        List<SleeperEntity> all = new ArrayList<>(live.sleepers);
        all.addAll(live.sentries.values());
        for (SleeperEntity s : all) {
            s.stir(now);
            // Sinking starts 16 ticks after the stir, so with the 110-tick tail each sleeper is
            // gone 126 ticks after the node is taken.
            s.sunkAt = now + 16;
        }
        BlockPos heart = heart(lair);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, heart, TremorSounds.CRACK.get(), SoundSource.HOSTILE, 2.0F, 0.55F);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 2.2F, 0.4F);
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: {} takes the node; the lair flinches (its {} sleepers clench and sink), its closing sets out in {} s",
                lair.id, who.getGameProfile().getName(), all.size(), 2.5);
        TremorTriggers.fire(TremorTriggers.ESCAPE, who);
        status(level, "worldlair: ESCAPE");
    }

    /**
     * Sleepers whose sink time has come lose their mass and are discarded 110 ticks
     * later; removed ones drop out of the lists.
     */
    static void sinking(Live live, long now) {
        // A sunkAt below 0 means the sleeper is not sinking. Its mass is dropped only once, and it
        // is discarded 110 ticks after sunkAt.
        Predicate<SleeperEntity> sunk = s -> {
            if (s.sunkAt >= 0 && now >= s.sunkAt && s.mass() > 0) s.setMass(0);
            if (s.sunkAt >= 0 && now - s.sunkAt >= 110L) s.discard();
            return s.isRemoved();
        };
        live.sleepers.removeIf(sunk);
        // removeIf on the values view drops the matching entries from the map itself.
        live.sentries.values().removeIf(sunk);
    }

    // ────────────────────────── the mending ──────────────────────────

    /**
     * Sets small ones to mend open cracks and, while nobody is at the grip, to feed
     * broken fingers back.
     */
    static void mending(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        int[] heart = new int[] { lair.x + live.shape.heartAt[0], lair.y + live.shape.heartAt[1],
                lair.z + live.shape.heartAt[2] };
        boolean quiet = nobodyAtGrip(level, lair, live);
        // Each mini takes at most one finger per pass; the ones left out are released below.
        Set<MiniTremor> given = new HashSet<>();
        for (int f = 0; f < live.fingers.size(); f++) {
            Grip.Crack c = live.cracks[f];
            // A broken finger is fed back only while nobody is at the grip.
            boolean feed = c.gone() && quiet;
            if (feed || (!c.gone() && c.open())) {
                Grip.Finger finger = live.fingers.get(f);
                int[] tip = finger.points().get(c.points - 1);
                // Mending latches near the crack's front; feeding part way along the finger.
                int k = c.shown() > c.burst() + 1 ? c.shown() - 1 : Math.max(0, c.burst() - 1);
                double hieght = feed ? 0.45 : finger.pointT(k);
                double[] inward = finger.side(hieght, heart, 0.5);
                double[] neutral = finger.at(hieght, heart);
                BlockPos foot = at(lair, tip[0], tip[1], tip[2]);
                // The labelled block lets a finger with no free mender skip the assignment with
                // break.
                one:
                {
                // One per finger: the mender already on it, else the nearest free one.
                int fingerIndex = f;
                MiniTremor one = live.minis.stream()
                        .filter(m -> m.mender && m.mendFor == fingerIndex && !given.contains(m))
                        .findFirst()
                        .orElseGet(() -> live.minis.stream()
                                .filter(m -> m.mender && m.mendFor < 0 && !given.contains(m))
                                .min(Comparator.comparingDouble(m ->
                                        m.distanceToSqr(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5)))
                                .orElse(null));
                if (one == null) break one;
                given.add(one);
                one.mendFor = f;
                one.feeds = feed;
                one.mendAt = foot;
                one.latch = new Vec3(
                        inward[0], inward[1] - 0.3, inward[2]);
                one.face = new Vec3(neutral[0], neutral[1], neutral[2]);
                // A crack that has shut on the current side re-arms the reopening.
                if (one.state() == 4 && f == live.side && !c.open()) {
                    // 80 ticks, four seconds, until the reopening.
                    live.reopenAt = now + 80L;
                }
                }
            }
        }
        // Every mini that got no finger this pass is let go.
        for (MiniTremor m : live.minis) {
            if (!given.contains(m)) {
                m.mendFor = -1;
                m.feeds = false;
                m.mendAt = null;
                m.latch = null;
                m.face = null;
            }
        }
    }

    /** Whether no living, non-spectating player stands within 6 blocks of the heart, near its floor. */
    static boolean nobodyAtGrip(ServerLevel level, WorldLairData.Lair lair, Live live) {
        int[] h = live.shape.heartAt;
        double floor = lair.y + live.shape.heart.y;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            // Horizontal distance to the centre of the heart column.
            double dist = Math.hypot(p.getX() - lair.x - h[0] - 0.5, p.getZ() - lair.z - h[2] - 0.5);
            // The vertical window runs from more than 2 blocks below the floor up to 2.5 above it.
            if (dist <= 6.0 && p.getY() - floor <= 2.5 && p.getY() > floor - 2.0) return false;
        }
        return true;
    }

    /**
     * A small one has fed its finger back: the finger stands again, one point from
     * broken, and the heart gains strength.
     */
    static void fed(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        WorldLairData.Lair lair = live == null ? null : lair(level, live.id);
        int f = mini.mendFor;
        // revive() is checked last, so the crack is only revived once every other condition holds;
        // if it reports nothing to revive, nothing else changes.
        if (lair == null || live.phase != Phase.RAID || f < 0 || !nobodyAtGrip(level, lair, live)
                || !live.cracks[f].revive()) return;
        // Clears bit f of the broken mask, e.g. finger 2 turns 0b0110 into 0b0010.
        lair.gone &= ~(1 << f);
        WorldLairData.get(level).setDirty();
        show(level, lair, live, f);
        List<int[]> pts = live.fingers.get(f).points();
        BlockPos tip = at(lair, pts.get(pts.size() - 1)[0], pts.get(pts.size() - 1)[1], pts.get(pts.size() - 1)[2]);
        level.playSound(null, tip, TremorSounds.GRIP_MEND.get(), SoundSource.HOSTILE,
                1.8F, 0.7F);
        level.playSound(null, heart(lair), TremorSounds.THUMP.get(), SoundSource.HOSTILE, 1.2F, 0.6F);
        Tremor.LOGGER.info("Lair #{}: a small one feeds finger {} of the grip back: it stands again, one point from broken",
                lair.id, f + 1);
        // Fingers are numbered from 1 in messages and from 0 in the mask.
        status(level, "worldlair: FED " + (f + 1));
        gains(level, lair, live);
    }

    /** A small one has mended one point of its crack, and the heart gains strength. */
    static void mended(ServerLevel level, MiniTremor mini) {
        Live live = LIVE.getOrDefault(level.dimension(), Map.of()).get(mini.lair);
        var lair = live == null ? null : lair(level, live.id);
        if (lair == null || live.phase != Phase.RAID || mini.mendFor < 0) return;
        int f = mini.mendFor;
        var crack = live.cracks[f];
        if (!crack.mend()) return;
        long now = level.getGameTime();
        var finger = live.fingers.get(f);
        show(level, lair, live, f);
        // A crack that has shut on the current side re-arms the reopening.
        if (!crack.open() && f == live.side) live.reopenAt = now + 80L;
        BlockPos tip = at(lair, finger.points().get(finger.points().size() - 1)[0],
                finger.points().get(finger.points().size() - 1)[1], finger.points().get(finger.points().size() - 1)[2]);
        level.playSound(null, tip, TremorSounds.GRIP_MEND.get(), SoundSource.HOSTILE,
                1.4F, 0.9F + 0.2F * level.random.nextFloat());
        Tremor.LOGGER.info("Lair #{}: a small one mends finger {} of the grip: {}", lair.id, f + 1,
                crack.open() ? "its crack down to point " + crack.shown() + " of " + crack.points + ", " + crack.burst() + " burst" : "its crack swells shut");
        gains(level, lair, live);
    }

    /**
     * The heart grows stronger: a harder beat right away, dust over the heart, and
     * a surge of small ones at the nearest player, scaled to the party.
     */
    static void gains(ServerLevel level, WorldLairData.Lair lair, Live live) {
        long now = level.getGameTime();
        BlockPos heart = heart(lair);
        // Setting the next beat to now makes it fall on the next beat check.
        live.nextBeat = now;
        tell(level, lair, live, now);
        level.playSound(null, heart, TremorSounds.THUMP.get(), SoundSource.HOSTILE, 3.0F, 0.42F);
        level.playSound(null, heart, TremorSounds.RUMBLE.get(), SoundSource.HOSTILE, 1.6F, 0.55F);
        level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        TremorBlocks.OILED_STONE.get().defaultBlockState()),
                heart.getX() + 0.5, heart.getY() + 0.05, heart.getZ() + 0.5, 18, 1.2, 0.05, 1.2, 0.08);
        // The surge scales with the party.
        List<ServerPlayer> party = party(level, lair, live);
        ServerPlayer nearest = nearest(level, lair, live, Vec3.atCenterOf(heart));
        int before = live.minis.size();
        // With nobody near, no small ones are released; otherwise the surge size comes from the
        // party size.
        for (int n = 0; nearest != null && n < RaidRules.surge(party.size()); n++) release(level, lair, live, nearest, now);
        Tremor.LOGGER.info("Lair #{}: the heart gains strength from it: a harder beat, {} more small one(s) out ({} in the raid)",
                lair.id, live.minis.size() - before, party.size());
        status(level, "worldlair: STRONGER");
    }

    // ────────────────────────── the re-entry ──────────────────────────

    /** Reshapes the grip with extra fingers for past failures and stands every finger whole again. */
    static void regrip(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // Built from the same seed, the layout stays the same apart from the extra fingers added
        // for past failures.
        live.shape(live.shape, lair.seed, RaidRules.moreFingers(lair.failed));
        live.side = -1;
        // Both masks are cleared, so every finger counts as whole and nothing as crumbled.
        lair.gone = 0;
        lair.crumbled = 0;
        WorldLairData.get(level).setDirty();
        for (int f = 0; f < live.fingers.size(); f++) show(level, lair, live, f);
    }

    /**
     * Brings the stored broken fingers into the cracks, reading them off the grip's
     * blocks the first time.
     */
    static void kept(ServerLevel level, WorldLairData.Lair lair, Live live) {
        // A finger with no grip block left standing counts as gone.
        if (!lair.gripRead) {
            for (int f = 0; f < live.fingers.size(); f++) {
                boolean fresh = false;
                for (int[] p : live.fingers.get(f).points())
                    fresh |= level.getBlockState(at(lair, p[0], p[1], p[2])).is(TremorBlocks.LAIR_GRIP.get());
                if (!fresh) lair.gone |= 1 << f;
            }
            // The grip is read off the blocks only once; after that the stored mask is used.
            lair.gripRead = true;
            WorldLairData.get(level).setDirty();
            Tremor.LOGGER.info("Lair #{}: its grip read off its old blocks: fingers broken away {}", lair.id, Integer.toBinaryString(lair.gone));
        }
        // The mask is an int, so only fingers 0 to 31 can be stored as broken.
        for (int f = 0; f < live.cracks.length; f++) if ((lair.gone >> f & 1) != 0) live.cracks[f].lost();
    }

    // ──────────────────────────── small truths ────────────────────────────

    /** Turns a block to cave air with its break particles. */
    static void crumble(ServerLevel level, BlockPos pos) {
        BlockState block = level.getBlockState(pos);
        if (block.isAir()) return;
        // The particles are sent before the block changes, because they take their look from the
        // old state's id.
        level.levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(block));
        // Flag 18 is 2 | 16: sent to clients, with neighbour shape updates skipped.
        level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), 18);
    }

    // ──────────────────────── the node: a real item ────────────────────────

    /** A node item tagged with its lair's id. */
    static ItemStack node(WorldLairData.Lair lair) {
        ItemStack stack = NodeBlock.item(0);
        CustomData.update(
                DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("tremor_lair", lair.id));
        return stack;
    }

    /** Whether the stack is the node of the given lair. */
    static boolean isNode(ItemStack stack, int lair) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return stack.is(TremorBlocks.NODE_ITEM.get())
                && data != null && data.copyTag().getInt("tremor_lair") == lair;
    }

    /** Whether the lair's node is in the player's inventory or on the cursor. */
    static boolean holds(ServerPlayer player, int lair) {
        for (int s = 0; s < player.getInventory().getContainerSize(); s++)
            if (isNode(player.getInventory().getItem(s), lair)) return true;
        return isNode(player.containerMenu.getCarried(), lair);
    }

    /** Takes one of the lair's nodes from the player's inventory, ender chest or cursor. */
    static boolean takeNode(ServerPlayer player, int lair) {
        // Only the first match is taken, looking in the inventory, then the ender chest, and the
        // cursor last.
        for (Container inv : List.of(player.getInventory(), player.getEnderChestInventory())) {
            for (int s = 0; s < inv.getContainerSize(); s++) {
                ItemStack stack = inv.getItem(s);
                if (isNode(stack, lair)) {
                    stack.shrink(1);
                    inv.setChanged();
                    return true;
                }
            }
        }
        if (isNode(player.containerMenu.getCarried(), lair)) {
            player.containerMenu.getCarried().shrink(1);
            return true;
        }
        return false;
    }

    /**
     * Swallows the lair's nodes into the belly: only from the ender chest when
     * {@code then} is set, otherwise from the inventory, the ender chest and the
     * cursor.
     *
     * <p>Returns how many were taken.
     */
    static int swallowNodes(ServerLevel level, ServerPlayer player, int lair, boolean then) {
        int taken = 0;
        // With then set, only the ender chest is searched and the cursor is left alone.
        for (Container inv : then ? List.of(player.getEnderChestInventory())
                : List.of(player.getInventory(), player.getEnderChestInventory())) {
            for (int s = 0; s < inv.getContainerSize(); s++) {
                ItemStack stack = inv.getItem(s);
                if (isNode(stack, lair)) {
                    // The copy goes to the belly before the slot is emptied, and the count is read
                    // before the slot is cleared.
                    Belly.keep(level, stack.copy(), null);
                    taken += stack.getCount();
                    inv.setItem(s, ItemStack.EMPTY);
                }
            }
        }
        if (!then && isNode(player.containerMenu.getCarried(), lair)) {
            Belly.keep(level, player.containerMenu.getCarried().copy(), null);
            taken += player.containerMenu.getCarried().getCount();
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return taken;
    }

    /** The lair's bounds widened by {@code margin}, reaching {@code up} above its origin. */
    static AABB reach(WorldLairData.Lair lair, LairShape shape, double margin, double up) {
        // The max corner adds 1 so the last block is included; the top is lair.y plus up, not the
        // shape's own top.
        return new AABB(lair.x + shape.min[0] - margin, lair.y + shape.min[1] - margin,
                lair.z + shape.min[2] - margin,
                lair.x + shape.max[0] + 1 + margin, lair.y + up, lair.z + shape.max[2] + 1 + margin);
    }

    /**
     * Swallows every one of the lair's nodes lying around it into the belly.
     *
     * <p>Returns how many were taken.
     */
    static int sweepNodes(ServerLevel level, WorldLairData.Lair lair, LairShape shape) {
        int taken = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                reach(lair, shape, 16.0, 48.0), e -> isNode(e.getItem(), lair.id))) {
            Belly.keep(level, item.getItem().copy(), null);
            taken += item.getItem().getCount();
            item.discard();
        }
        return taken;
    }

    // ──────────────────────────── lifecycle ────────────────────────────

    /** The loose or escaping lair this player is the runner of, with its level put in {@code where[0]}. */
    private static Live heldBy(ServerLevel[] where, ServerPlayer player) {
        // Every level is searched and the first matching lair wins; its level comes back through
        // where[0].
        for (ServerLevel level : player.server.getAllLevels())
            for (Live live : LIVE.getOrDefault(level.dimension(), Map.of()).values())
                if ((live.phase == Phase.LOOSE || live.phase == Phase.ESCAPE)
                        && player.getUUID().equals(live.runner) && lair(level, live.id) != null) {
                    where[0] = level;
                    return live;
                }
        return null;
    }

    /** A runner logging out loses the lair's nodes to the belly, and the run is over. */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players can hold a lair's node.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ServerLevel[] level = new ServerLevel[1];
        Live live = heldBy(level, player);
        if (live == null) return;
        WorldLairData.Lair lair = lair(level[0], live.id);
        // Passing false takes nodes from the inventory, the ender chest and the cursor.
        int taken = swallowNodes(level[0], player, lair.id, false);
        Tremor.LOGGER.info("Lair #{}: {} logs out with its heart torn off: {} node(s) go into the belly",
                lair.id, player.getGameProfile().getName(), taken);
        over(level[0], lair, live, level[0].getGameTime(), "its player logged out", false);
    }
}
