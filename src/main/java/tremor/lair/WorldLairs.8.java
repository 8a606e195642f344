package tremor.lair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.hearing.Hearing;
import tremor.core.hearing.HearingParams;
import tremor.core.lair.LairShape;
import tremor.core.lair.LairWeb;
import tremor.entity.Belly;
import tremor.hearing.Vibration;
import tremor.world.LevelVoxelView;

/**
 * The world lairs: their marks on the land, the blocks players set inside them, and the sleepers
 * that stir when a player is heard, digs into a knot or steps on the web.
 */
public final class WorldLairs {

    /**
     * Hearing, digging and web steps act only on ASLEEP lairs. Placed blocks are not tracked while
     * CLOSING or SPENT.
     */
    enum Phase { ASLEEP, RAID, LOOSE, ESCAPE, CLOSING, SPENT }

    /**
     * Live lairs per dimension, keyed by lair id.
     */
    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();

    /** When set, the oil seeps in the caves round a lair are left out. */
    public static volatile boolean blots = true;

    // ---- the signs ------------------------------------------------------------------------------

    /**
     * Lays the marks a lair leaves around it — withered patches and sunken ground on the surface
     * over its chambers, and oiled stone on the cave walls near them.
     */
    static void signs(ServerLevel level, WorldLairData.Lair lair, LairShape shape, Random rng) {
        int patches = 0, sags = 0;
        // At most 80 tries. Sags are only tried once ten patches are down, and the loop ends at
        // ten patches and four sags.
        for (int i = 0; i < 80 && (patches < 10 || sags < 4); i++) {
            LairShape.Chamber c = shape.chambers.get(rng.nextInt(shape.chambers.size()));
            double a = rng.nextDouble() * 2 * Math.PI, d = rng.nextDouble() * (c.radius + 6);
            int x = lair.x + c.x + (int) Math.round(d * Math.cos(a));
            int z = lair.z + c.z + (int) Math.round(d * Math.sin(a));
            // Spots in unloaded chunks are skipped, not loaded.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            if (patches < 10) {
                if (wither(level, x, z, 1.5 + rng.nextDouble() * 1.8, rng)) patches++;
            } else if (sag(level, x, z, rng)) {
                sags++;
            }
        }
        int seeps = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Seeps go only into cave air outside the lair's own shape, out of sight of the sky,
        // against the first stone wall found beside it.
        for (int i = 0; !blots && i < 6000 && seeps < 14; i++) {
            LairShape.Chamber c = shape.chambers.get(rng.nextInt(shape.chambers.size()));
            // Seep spots are chamber-relative, up to 24 blocks beyond the chamber radius and 16 up
            // or down. Radius 5 gives a square 59 blocks wide.
            int r = c.radius + 24;
            int x = c.x + rng.nextInt(2 * r + 1) - r;
            int z = c.z + rng.nextInt(2 * r + 1) - r;
            int y = c.y + rng.nextInt(32) - 16;
            // m holds world coordinates; shape.air takes the lair-relative ones.
            m.set(lair.x + x, lair.y + y, lair.z + z);
            if (shape.air(x, y, z) || !level.hasChunk(m.getX() >> 4, m.getZ() >> 4)
                    || !level.getBlockState(m).isAir() || level.canSeeSky(m)) continue;
            for (Direction f : Direction.Plane.HORIZONTAL) {
                BlockPos wall = m.relative(f);
                if (!level.getBlockState(wall).is(BlockTags.BASE_STONE_OVERWORLD)) continue;
                // A streak running down the wall, only where the stone faces open air.
                int len = 2 + rng.nextInt(4);
                for (int k = 0; k < len; k++) {
                    // The streak starts two blocks up and runs down len blocks, at most to two
                    // below the air spot.
                    BlockPos p = wall.above(2 - k);
                    if (!level.getBlockState(p).is(BlockTags.BASE_STONE_OVERWORLD)
                            || !level.getBlockState(p.relative(f.getOpposite())).isAir()) continue;
                    level.setBlock(p, TremorBlocks.OILED_STONE.get().defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
                // One seep per air spot: the first stone side found is used, then the spot is
                // done.
                seeps++;
                break;
            }
        }
        Tremor.LOGGER.info("World lair #{}: {} withered patches, {} sags over it, {} seeps in the caves round it",
                lair.id, patches, sags, seeps);
    }

    /** A spot of dead ground. Returns whether any grass was turned. */
    private static boolean wither(ServerLevel level, int x, int z, double radius, Random rng) {
        boolean any = false;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // The cut-off varies between 70% and 100% of the radius per column, so the patch edge
            // is ragged.
            if (Math.hypot(dx, dz) > radius * (0.7 + 0.3 * rng.nextDouble())) continue;
            // The heightmap gives the first free height; one less is the top block.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) - 1;
            BlockPos top = new BlockPos(x + dx, surface, z + dz);
            BlockState state = level.getBlockState(top);
            BlockPos above = top.above();
            BlockState over = level.getBlockState(above);
            if (state.is(Blocks.GRASS_BLOCK)) {
                level.setBlock(top, rng.nextInt(3) == 0 ? Blocks.PODZOL.defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                any = true;
            }
            // One plant dies; a tall plant loses its top half with it.
            if (!over.isAir() && (over.is(BlockTags.REPLACEABLE) || over.is(BlockTags.FLOWERS))
                    && over.getFluidState().isEmpty() && !over.is(Blocks.SNOW)) {
                boolean dry = rng.nextInt(3) == 0
                        && Blocks.DEAD_BUSH.defaultBlockState().canSurvive(level, above);
                level.setBlock(above, dry ? Blocks.DEAD_BUSH.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Only a block of the same kind directly above counts as the plant's upper half.
                if (level.getBlockState(above.above()).is(over.getBlock()))
                    level.setBlock(above.above(), Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return any;
    }

    /**
     * Sinks loose ground by one block around a spot: the surface block drops into the natural
     * block under it, taking the plant on top with it. Returns whether any column sank.
     */
    private static boolean sag(ServerLevel level, int x, int z, Random rng) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Corners are skipped half the time, and any column but the middle one in five.
            if (Math.abs(dx) + Math.abs(dz) == 2 && rng.nextBoolean()) continue;
            if (rng.nextInt(5) == 0 && !(dx == 0 && dz == 0)) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) - 1;
            BlockPos top = new BlockPos(x + dx, surface, z + dz);
            BlockPos under = top.below();
            BlockState state = level.getBlockState(top);
            BlockState below = level.getBlockState(under);
            if (!(state.is(BlockTags.DIRT) || state.is(Blocks.SAND) || state.is(Blocks.GRAVEL))
                    || !natural(below) || below.isAir()) continue;
            BlockState over = level.getBlockState(top.above());
            if (!over.isAir() && !over.is(BlockTags.REPLACEABLE)) continue;
            // The plant is cleared top half first, then its lower half, before the ground moves.
            // The surface block then replaces the one under it and its old place is left empty, so
            // the column ends one block lower. These flags update clients without notifying
            // neighbours.
            if (level.getBlockState(top.above(2)).is(over.getBlock()))
                level.setBlock(top.above(2), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(top.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(under, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            level.setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            n++;
        }
        return n > 0;
    }

    // ---- placed blocks --------------------------------------------------------------------------

    private static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only players placing on the server are tracked.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer)) return;
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return;
        BlockPos pos = event.getPos();
        // Remember blocks a player sets inside a lair that is not closing or spent.
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            if (lair == null || live.phase == Phase.SPENT || live.phase == Phase.CLOSING) continue;
            if (reach(lair, live.shape, 2.0, 0).contains(pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5)) {
                // The first lair whose reach holds the block's centre claims it. The key is made
                // immutable so the map key cannot change later; the value is the game tick of
                // placement.
                live.placed.put(pos.immutable(), level.getGameTime());
                return;
            }
        }
    }

    /**
     * Eats the blocks players set in the lair, checked every fifth tick: each one shows cracks
     * and then goes, its contents and itself kept in the belly.
     */
    static void eat(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // Works only on ticks divisible by five.
        if (live.placed.isEmpty() || now % 5 != 0) return;
        live.placed.entrySet().removeIf(entry -> {
            BlockPos pos = entry.getKey();
            BlockState state = level.getBlockState(pos);
            // A stable crack id per position: fixed high bits plus the low 24 bits of the packed
            // position. The same id must be used to clear the cracks later, or they stay on the
            // client.
            int breaker = 0x5B000000 + (int) (pos.asLong() & 0xFFFFFF);
            // Already gone, unbreakable or the heart: forget it and clear its cracks.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                    || state.is(TremorBlocks.LAIR_HEART.get())) {
                level.destroyBlockProgress(breaker, pos, -1);
                return true;
            }
            // Sixty ticks of grace, then a hundred of cracking, counted from when the block was
            // set or from live.start, whichever is later.
            long peeled = now - Math.max(entry.getValue(), live.start) - 60;
            if (peeled < 0) return false;
            if (peeled < 100) {
                // Stages run 0 to 9 over the hundred ticks; -1 clears them.
                level.destroyBlockProgress(breaker, pos, (int) (peeled * 10 / 100));
                return false;
            }
            level.destroyBlockProgress(breaker, pos, -1);
            // Contents and the block itself go to the belly.
            BlockEntity taken = level.getBlockEntity(pos);
            if (taken instanceof Container held) {
                for (int j = 0; j < held.getContainerSize(); j++) Belly.keep(level, held.getItem(j), null);
                held.clearContent();
            }
            Belly.keep(level, new ItemStack(state.getBlock().asItem()), null);
            level.levelEvent(2001, pos, Block.getId(state)); // break particles and sound
            // The other half of a two-block block goes too, so no lone half is left.
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
                if (level.getBlockState(other).is(state.getBlock()))
                    level.setBlock(other, Blocks.CAVE_AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            level.setBlock(pos, Blocks.CAVE_AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            Tremor.LOGGER.info("Lair #{}: eats {} at {} {} {}", lair.id,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                    pos.getX(), pos.getY(), pos.getZ());
            // Returning true drops the entry once the block is eaten.
            return true;
        });
    }

    // ---- the hearing ---------------------------------------------------------------------------

    /** Whether any lair in this level is asleep with sleepers that could hear. */
    public static boolean listens(ServerLevel level) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        return lives != null && lives.values().stream().anyMatch(l ->
                l.phase == Phase.ASLEEP && (!l.sleepers.isEmpty() || !l.sentries.isEmpty()));
    }

    /** Near enough that {@link #vibration} could do anything with a noise here. */
    public static boolean wants(ServerLevel level, Vec3 pos) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return false;
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            // Only noises within 16 blocks across and no higher than 16 above the lair pass.
            if (lair != null && live.phase == Phase.ASLEEP && (!live.sleepers.isEmpty() || !live.sentries.isEmpty()) && about(lair, pos.x, pos.z, 16.0)
                    && pos.y <= lair.y + 16) return true;
        }
        return false;
    }

    public static void vibration(ServerLevel level, Vibration v, ServerPlayer player) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        // Mob noises and players in spectator or creative are never heard.
        if (lives == null || player == null || v.mob() || player.isSpectator() || player.isCreative()) return;
        long now = level.getGameTime();
        HearingParams params = TremorConfig.COMMON.hearingParams();
        // Built once, only if some sleeper is in range, and shared by every lair.
        LevelVoxelView terrain = null;
        for (Live live : lives.values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            if (lair == null || live.phase != Phase.ASLEEP) continue;
            // Sleepers and sentries are heard alike.
            List<SleeperEntity> all = new ArrayList<>(live.sleepers);
            all.addAll(live.sentries.values());
            for (SleeperEntity s : all) {
                // 120 ticks between stirs of one sleeper; dug and veinStep keep the same wait.
                if (s.isRemoved() || now - s.stirredAt < 120) continue; // stirred too recently
                // 1024 is 32 squared: sleepers farther than 32 blocks skip the hearing sum.
                if (s.distanceToSqr(v.source().x(), v.source().y(), v.source().z()) > 1024) continue;
                if (terrain == null) terrain = new LevelVoxelView(level);
                // The ear sits half a block above the sleeper's feet.
                double heard = Hearing.perceived(terrain, v.source(),
                        new tremor.core.math.Vec3(s.getX(), s.getY() + 0.5, s.getZ()),
                        v.loudness(), v.footing(), v.foliage(terrain), params);
                if (heard < params.threshold()) continue;
                s.stir(now);
                if (roomFor(live, player)) {
                    mini(level, lair, live, s, player, 1);
                }
                Tremor.LOGGER.info("Lair #{}: a sleeper hears {} ({}, {} heard): it stirs",
                        lair.id, player.getGameProfile().getName(), v.event(),
                        String.format(Locale.ROOT, "%.2f", heard));
            }
        }
    }

    // ---- the nest ------------------------------------------------------------------------------

    /** The live sleeper whose knot covers this block, or null. */
    static SleeperEntity knot(ServerLevel level, BlockPos pos) {
        Map<Integer, Live> lives = LIVE.get(level.dimension());
        if (lives == null) return null;
        for (Live live : lives.values()) {
            List<SleeperEntity> all = new ArrayList<>(live.sleepers);
            all.addAll(live.sentries.values());
            WorldLairData.Lair lair = lair(level, live.id);
            for (SleeperEntity s : all) {
                if (lair == null || s.isRemoved()) continue;
                // A sleeper with no mass or no knot index has no knot to cover the block.
                if (s.mass() <= 0 || s.index < 0) continue;
                // Knots are indexed by sleeper index and take lair-relative coordinates.
                if (live.knots[s.index].covers(pos.getX() - lair.x, pos.getY() - lair.y,
                        pos.getZ() - lair.z)) return s;
            }
        }
        return null;
    }

    /** A player dug into a sleeper's knot: unless it stirred recently, it stirs now. */
    static void dug(ServerLevel level, SleeperEntity s, ServerPlayer player) {
        long now = level.getGameTime();
        if (player.isCreative() || now - s.stirredAt < 120) return;
        // An empty map stands in when the dimension has no live lairs.
        Map<Integer, Live> lives = LIVE.getOrDefault(level.dimension(), Map.of());
        Live live = lives.get(s.lair);
        WorldLairData.Lair lair = live == null ? null : lair(level, live.id);
        if (lair == null || live.phase != Phase.ASLEEP) return;
        s.stir(now);
        if (roomFor(live, player)) {
            mini(level, lair, live, s, player, 1);
        }
        Tremor.LOGGER.info("Lair #{}: {} digs into a sleeper's knot at {} {} {}: it stirs",
                lair.id, player.getGameProfile().getName(), (int) Math.floor(s.homeX),
                (int) Math.round(s.homeY), (int) Math.floor(s.homeZ));
    }

    /**
     * Per player: the earliest tick the web may stir a sleeper again, and the last texel stood
     * on, so standing still is read only once.
     */
    private static final Map<UUID, long[]> STEPS = new HashMap<>();

    /**
     * Reads where each player stands in a sleeping lair: standing on a sleeper's knot stirs that
     * sleeper, and stepping onto the web stirs the nearest one, unless the player sneaks.
     */
    private static void veinStep(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        if (live.phase != Phase.ASLEEP) return;
        List<SleeperEntity> all = new ArrayList<>(live.sleepers);
        all.addAll(live.sentries.values());
        // Removed or massless sleepers cannot be stirred here; with none left nothing is read.
        all.removeIf(s -> s.isRemoved() || s.mass() <= 0);
        if (all.isEmpty()) return;
        for (ServerPlayer p : level.players()) {
            double rx = p.getX() - lair.x, ry = p.getY() - lair.y, rz = p.getZ() - lair.z;
            // The tenth of a block lifts feet resting a hair under a block top back to that
            // block's level.
            int x = (int) Math.floor(rx), y = (int) Math.floor(ry + 0.1), z = (int) Math.floor(rz);
            if (p.isSpectator() || p.isCreative() || !p.onGround() || !live.shape.air(x, y, z)) continue;
            // Only a sleeper within 32 blocks can be the nearest one the web stirs.
            SleeperEntity near = null; double nd = 32.0 * 32.0;
            for (SleeperEntity s : all) {
                // A knot is read one block under the feet. Unlike the web, a knot stirs even a
                // sneaking player and ignores the per-player wait.
                if (s.index >= 0 && now - s.stirredAt >= 120
                        && live.knots[s.index].covers(x, y - 1, z))
                    disturbed(level, lair, live, s, p, now,
                            "steps on a sleeper's knot", "worldlair: NEST");
                double d = s.distanceToSqr(p); if (d < nd) { nd = d; near = s; }
            }
            long[] st = STEPS.computeIfAbsent(p.getUUID(), id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
            // The 1/16-block grid square under the feet; rx = 3.27 gives 52. While it stays the
            // same the web is not read again, but knots above are still checked every call.
            long texel = BlockPos.asLong((int) Math.floor(rx * 16), y, (int) Math.floor(rz * 16));
            if (texel == st[1]) continue;
            st[1] = texel;
            BlockPos under = at(lair, x, y - 1, z);
            // st[0] starts at Long.MIN_VALUE, so a player's first web step may stir at once.
            if (now >= st[0] && near != null && now - near.stirredAt >= 120
                    && !p.isSteppingCarefully()
                    && level.getBlockState(under).isSolidRender(level, under)
                    && LairWeb.on(LairWeb.under(live.shape, x, y, z), rx, rz)) {
                disturbed(level, lair, live, near, p, now, "steps on the web", "worldlair: VEIN");
                // After a web stir this player cannot stir through the web again for 160 to 260
                // ticks.
                st[0] = now + 160 + level.random.nextInt(101);
            }
        }
    }

    /** Stirs a sleeper a player disturbed, raises a wave if there is room, logs it and posts the status. */
    private static void disturbed(ServerLevel level, WorldLairData.Lair lair, Live live, SleeperEntity s,
                                  ServerPlayer p, long now,
                                  String what, String note) {
        s.stir(now);
        if (roomFor(live, p)) mini(level, lair, live, s, p, 1);
        Tremor.LOGGER.info("Lair #{}: {} {} at {} {} {}: the sleeper at {} {} {} stirs",
                lair.id, p.getGameProfile().getName(), what,
                (int) Math.floor(p.getX()), (int) Math.floor(p.getY() + 0.1),
                (int) Math.floor(p.getZ()),
                (int) Math.floor(s.homeX), (int) Math.round(s.homeY),
                (int) Math.floor(s.homeZ));
        status(level, note);
    }

    /** The lair with this id in the level's saved data, or null. */
    static WorldLairData.Lair lair(ServerLevel level, int id) {
        for (WorldLairData.Lair l : WorldLairData.get(level).lairs()) if (l.id == id) return l;
        return null;
    }

    /**
     * Whether something may rise here: not where a lair is being raided, not near a lair that
     * still stands, and not near a spent lair while its cleansed time lasts.
     */
    public static boolean mayRise(ServerLevel level, double px, double pz) {
        if (raiding(level, px, pz)) return false;
        long now = level.getGameTime();
        final int WEDGE_BEYOND = 24;
        int cleansed = TremorConfig.COMMON.worldLair.cleansedDistance.get();
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            // Measured to the lair and to its middle, whichever is nearer.
            double[] mid = middle(lair);
            // The nearer of the lair and its middle counts.
            double out = Math.min(lair.distance(px, pz), Math.hypot(px - mid[0], pz - mid[1]));
            // No rising within 24 blocks of a lair that isn't spent.
            if (!lair.spent && out < WEDGE_BEYOND) return false;
            // Around a spent lair the cleansed distance holds only until cleansedUntil.
            if (lair.spent && now < lair.cleansedUntil && out < cleansed) return false;
        }
        return true;
    }

}
