package tremor.lair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.awakening.AwakeningManager;
import tremor.block.NodeBlock;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.lair.LairClaims;
import tremor.depth.Depth;
import tremor.depth.TrialRuns;
import tremor.entity.PerchBuild;
import tremor.entity.TremorEntity;
import tremor.wasteland.Wasteland;

/**
 * Lairs that are live each tick, with their sliding and waiting blocks. All of the state is static
 * and shared across dimensions, so each entry holds its own level.
 */
public final class WorldLairs {

    /**
     * The order is relied on: raids() treats RAID through ESCAPE as one range by ordinal, so
     * inserting or moving a phase changes which lairs count as raiding.
     */
    enum Phase {
        ASLEEP,
        RAID,
        LOOSE,
        ESCAPE,
        CLOSING,
        SPENT
    }

    private static final Map<ResourceKey<Level>, Map<Integer, Live>> LIVE = new HashMap<>();

    public static volatile boolean blots = true;

    /**
     * About 0.342. A point is in view when it lies within 70 degrees of a player's look direction.
     */
    static final double SLIDE_VIEW = Math.cos(Math.toRadians(70.0));

    private static final Set<UUID> TAKING = new HashSet<>();

    private record Slide(ServerLevel level, BlockPos pos, BlockState state, Display.BlockDisplay shown,
            long at, int ticks, float[] start) {}

    private static final List<Slide> SLIDES = new ArrayList<>();

    static boolean fillable(BlockState state) { return state.isAir() || state.getBlock() instanceof LiquidBlock; }

    // Returns 0 when the block slides in (or waits to), 1 when laid where nobody sees it, 2 when laid in sight.
    static int slide(ServerLevel level, BlockPos pos, long now, boolean heals, boolean top,
            double scarred, boolean slow) {
        Direction from = null;
        BlockState state = sealing(level, pos);
        // A scar keeps the sealing block instead of copying a neighbour. It is certain when the
        // lair does not heal, has the chance "scarred" on the top layer, and a 1 in 4 chance
        // elsewhere.
        boolean scar = !heals || (top ? level.random.nextDouble() < scarred : level.random.nextInt(4) == 0);
        if (heals && top) {
            int first = level.random.nextInt(4);
            // On a healing top layer, the source is searched sideways up to 8 blocks out. The
            // search starts from a random side so the sources don't all share one direction.
            for (int reach = 1; reach <= 8 && from == null; reach++)
                for (int i = 0; i < 4 && from == null; i++) {
                    Direction d = Direction.from2DDataValue((first + i) % 4);
                    BlockPos n = pos.relative(d, reach);
                    BlockState there = level.getBlockState(n);
                    if (there.isCollisionShapeFullBlock(level, n) && natural(there) && !there.isAir()
                            && !there.is(TremorBlocks.OILED_STONE.get())) {
                        from = d;
                        state = scar ? state
                                : there.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                                        ? net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState() : there;
                    }
                }
        }
        // A scar skips pass 0. Pass 0 never takes oiled stone; pass 1 takes it only while blots is
        // off. Grass copies as dirt in both searches.
        for (int pass = scar ? 1 : 0; pass < 2 && from == null; pass++)
            for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST,
                    Direction.WEST, Direction.DOWN, Direction.UP }) {
                BlockPos n = pos.relative(d);
                BlockState there = level.getBlockState(n);
                if (there.isCollisionShapeFullBlock(level, n) && !there.hasBlockEntity() && natural(there)
                        && !there.isAir() && (pass == 1 && !blots
                        || !there.is(TremorBlocks.OILED_STONE.get()))) {
                    from = d;
                    state = there.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                            ? net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState() : there;
                    break;
                }
            }
        int seen = seen(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Blocks a player stands near always slide. Blocks that are only looked at slide while
        // fewer than 320 slides run, and past that they are laid at once. That cap is the 320
        // reported in over().
        if (seen != 0 && (seen != 1 || SLIDES.size() < 320)) {
            Direction side = solidSide(level, pos, from);
            // With no full block on any side there is nothing to slide out of. The block waits,
            // and slides() starts it once a side turns solid.
            if (side == null) {
                WAITING.add(new Waiting(level, pos.immutable(), state, slow));
                return 0;
            }
            start(level, pos, state, side, now, slow);
            return 0;
        }
        level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        return seen == 0 ? 1 : 2;
    }

    // 2 when a player is close by, 1 when one looks towards the point, else 0.
    static int seen(ServerLevel level, double x, double y, double z) {
        int seen = 0;
        for (ServerPlayer player : level.players()) {
            // The distance is measured from the eye. Within 6 blocks the answer is 2 at once,
            // whatever the other players see.
            double dx = x - player.getX(), dy = y - player.getEyeY(), dz = z - player.getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d <= 6) return 2;
            Vec3 look = player.getLookAngle();
            // getLookAngle is a unit vector, so the dot product is d times the cosine of the angle
            // off the look line.
            if (d <= 64 && look.x * dx + look.y * dy + look.z * dz >= SLIDE_VIEW * d) seen = 1;
        }
        return seen;
    }

    private static void unwait(ServerLevel level, WorldLairData.Lair lair, Live live) {
        AABB box = reach(lair, live.shape, 2.0, 2.0);
        // The trailing "|| true" drops every waiting entry in the box. Its block is laid only if
        // the cell is still air or liquid.
        WAITING.removeIf(w -> w.level == level && box.contains(w.pos.getX() + 0.5, w.pos.getY() + 0.5, w.pos.getZ() + 0.5)
                && ((fillable(level.getBlockState(w.pos))
                        && level.setBlock(w.pos, w.state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE)) || true));
    }

    private record Waiting(ServerLevel level, BlockPos pos, BlockState state, boolean slow) {}

    private static final List<Waiting> WAITING = new ArrayList<>();

    private static boolean tint;

    private static final long SLIDE_SALT = 6036960L;
    static final double RAID_CALM = 48.0;

    static final int PATCHES = 10;
    static final int SAGS = 4;
    static final int SEEPS = 14;
    static final int SEEP_TRIES = 6000;

    static final int EAT_WAIT = 60;
    static final int EAT_TICKS = 100;
    static final int EATER = 1526726656;
    static final int VEIN_AGAIN = 160, VEIN_MORE = 100;
    static final double VEIN_REACH = 32.0;

    private static Direction solidSide(ServerLevel level, BlockPos pos, Direction first) {
        if (first != null && level.getBlockState(pos.relative(first)).isCollisionShapeFullBlock(level, pos.relative(first)))
            return first;
        for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST,
                Direction.WEST, Direction.DOWN, Direction.UP })
            if (level.getBlockState(pos.relative(d)).isCollisionShapeFullBlock(level, pos.relative(d)))
                return d;
        return null;
    }

    private static void start(ServerLevel level, BlockPos pos, BlockState state, Direction from, long now, boolean slow) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        float size = 0.7F;
        // The display begins 0.95 blocks out, inside the source neighbour, at 0.7 size.
        float out = 0.6F + size / 2;
        double axis = 2 * Math.PI * unit(SLIDE_SALT + 1, x, y, z);
        // Layout: 0-2 starting offset, 3 starting size, 4-5 cosine and sine of a per-block axis, 6
        // a tilt from -0.12 to 0.12 when unit gives 0..1.
        float[] start = { from.getStepX() * out, from.getStepY() * out, from.getStepZ() * out, size,
                (float) Math.cos(axis), (float) Math.sin(axis), (float) (0.24 * unit(SLIDE_SALT + 2, x, y, z) - 0.12) };
        // The start delay mixes 65% smooth noise with 35% per-block randomness. Nearby blocks
        // therefore start at similar times, with a little jitter.
        int delay = (int) Math.round(12 * (0.65 * noise(SLIDE_SALT, x * 0.35, y * 0.35, z * 0.35)
                + 0.35 * unit(SLIDE_SALT, x, y, z)));
        // A slow slide takes 2.5 times as long. For example, a base of 10 ticks becomes 25.
        int ticks = (int) ((10 + 10 * unit(SLIDE_SALT + 3, x, y, z)) * (slow ? 2.5 : 1));
        Display.BlockDisplay shown = PerchBuild.made(level, state, pos, 0, 0, 0);
        PerchBuild.move(shown, start[0], start[1], start[2], start[4], start[5], start[6], size, 0);
        net.minecraft.nbt.CompoundTag tag = shown.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        net.minecraft.nbt.CompoundTag lit = new net.minecraft.nbt.CompoundTag();
        // The display takes the light of the cell it fills. The light at its own spot inside the
        // neighbour does not apply.
        lit.putInt("block", level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos));
        lit.putInt("sky", level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
        tag.put("brightness", lit);
        // Debug glow: red for slow slides, yellow for the rest.
        if (tint) {
            tag.putBoolean("Glowing", true);
            tag.putInt("glow_color_override", slow ? 0xFF3030 : 0xFFD040);
        }
        shown.load(tag);
        SLIDES.add(new Slide(level, pos, state, shown, now + delay, ticks, start));
    }

    static double front(Live live, long now) {
        // The front is non-zero only while escaping, or while closing with blocks still left. It
        // is never below 0.5 then.
        boolean on = live.phase == Phase.ESCAPE
                || live.phase == Phase.CLOSING && live.closeOrder != null
                        && live.closed < live.closeOrder.size();
        return on ? Math.max(0.5, live.front) : 0.0;
    }

    private static void slides() {
        WAITING.removeIf(w -> {
            if (!fillable(w.level.getBlockState(w.pos))) return true;
            Direction side = solidSide(w.level, w.pos, null);
            if (side != null) start(w.level, w.pos, w.state, side, w.level.getGameTime(), w.slow);
            return side != null;
        });
        SLIDES.removeIf(s -> {
            if (s.shown.isRemoved()) return true;
            // Each step fires on an exact tick count, so this must run on every game tick or a
            // step is skipped. Before the start time, t is negative and nothing happens.
            long t = s.level.getGameTime() - s.at;
            int fast = s.ticks * 3 / 5;
            float[] f = s.start;
            if (t == 0) {
                PerchBuild.join(s.shown);
                if (s.level.random.nextInt(4) == 0)
                    s.level.playSound(null, s.pos, s.state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8F, 0.6F);
            } else if (t == 1) {
                // The display covers 85% of the way over the first 3/5 of the time. For example,
                // size 0.7 grows to about 0.958.
                PerchBuild.move(s.shown, f[0] * 0.15F, f[1] * 0.15F, f[2] * 0.15F, f[4], f[5], f[6] * 0.15F, f[3] + (1.004F - f[3]) * 0.85F, fast);
            } else if (t == 1 + fast) {
                PerchBuild.move(s.shown, 0, 0, 0, f[4], f[5], 0, 1.004F, s.ticks - fast);
            } else if (t == 1 + s.ticks) {
                // The block is laid only if the cell is still fillable and no player stands in it.
                // Otherwise the display slides back out over 6 ticks. Either way it is discarded 6
                // ticks later.
                if (fillable(s.level.getBlockState(s.pos)) && s.level.getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                        new AABB(s.pos)).isEmpty())
                    s.level.setBlock(s.pos, s.state, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                else
                    PerchBuild.move(s.shown, f[0], f[1], f[2], f[4], f[5], f[6], f[3], 6);
            } else if (t >= 1 + s.ticks + 6) {
                s.shown.discard();
                return true;
            }
            return false;
        });
    }

    static void caught(ServerLevel level, WorldLairData.Lair lair, Live live, ServerPlayer player,
            long now, String why, boolean ends) {
        boolean had = takeNode(player, lair.id);
        // TAKING holds the player only while Wasteland.enter runs.
        TAKING.add(player.getUUID());
        boolean taken = Wasteland.enter(player, null, true);
        TAKING.remove(player.getUUID());
        if (taken) {
            WorldLairData data = trialData(level.getServer());
            data.claims.caught(player.getUUID(), lair.id, had);
            data.setDirty();
            Tremor.LOGGER.info("Lair #{}: {} is caught ({}){}; the trial takes them", lair.id,
                    player.getGameProfile().getName(), why,
                    had ? " with the node" : ", the node not on them");
            status(level, "worldlair: CAUGHT");
        } else {
            // The trial could not take the player, so the node takeNode removed goes back to them.
            if (had) player.getInventory().placeItemBackInInventory(node(lair));
            Tremor.LOGGER.info("Lair #{}: {} is caught ({}), but the trial cannot take them now: let go", lair.id,
                    player.getGameProfile().getName(), why);
        }
        if (ends) over(level, lair, live, now, why, false);
    }

    static void over(ServerLevel level, WorldLairData.Lair lair, Live live, long now, String why, boolean shut) {
        // Read before order(), since it tells whether closing had already begun. Only then is the
        // front kept.
        boolean sagging = live.closeOrder != null || live.flooding != null || live.ordering != null;
        order(level, lair, live);
        if (!sagging) live.front = live.shape.foot;
        if (!shut) {
            // A lost raid stops closing where it was. It keeps only the blocks already closed and
            // drops blocks still waiting nearby.
            live.closeOrder = new ArrayList<>(live.closeOrder.subList(0, live.closed));
            AABB box = reach(lair, live.shape, 2, 2);
            WAITING.removeIf(w -> w.level == level
                    && box.contains(w.pos.getX() + 0.5, w.pos.getY() + 0.5, w.pos.getZ() + 0.5));
        }
        live.phase = Phase.CLOSING;
        live.overAt = now;
        live.ghosts.clear();
        unglow(level, live);
        int swept = sweepNodes(level, lair, live.shape);
        ServerPlayer runner = live.runner == null ? null : level.getServer().getPlayerList().getPlayer(live.runner);
        if (runner != null && shut) swept += swallowNodes(level, runner, lair.id, true);
        if (swept > 0) Tremor.LOGGER.info("Lair #{}: {} node(s) not carried out go into the belly", lair.id, swept);
        for (MiniTremor mini : live.minis) mini.sinkAway();
        lair.spent = true;
        lair.won = shut; lair.wonKnown = true; lair.wonAt = now;
        // 24000 ticks to a Minecraft day. For example, 3 days gives 72000.
        lair.cleansedUntil = now + (long) (TremorConfig.COMMON.worldLair.cleansedDays.get() * 24000L);
        WorldLairData.get(level).setDirty();
        tell(level, lair, live, now);
        Tremor.LOGGER.info("Lair #{}: the raid is over ({}, {}); cleansed for {} days", lair.id, why,
                shut ? "won: it stays shut" : "lost: it comes alive again after them",
                TremorConfig.COMMON.worldLair.cleansedDays.get());
        if (live.closeOrder != null)
            Tremor.LOGGER.info("Lair #{}: its closing slid {} blocks in where a player would see them, laid {} where nobody would and {} in sight past {} at once ({} sliding or waiting at most)", lair.id,
                    live.laid[0], live.laid[1], live.laid[2], 320, live.most);
    }

    private static void closing(ServerLevel level, WorldLairData.Lair lair, Live live, long now) {
        // Each call moves the front about 0.69 blocks further.
        live.front += 0.6900000000000001;
        close(level, lair, live, now, 84);
        if (live.closed >= live.closeOrder.size()) {
            live.phase = Phase.SPENT;
            // Needs at least two socket entries. The first two veins are reset to the default vein
            // state.
            for (int[] stalk : live.shape.socket.subList(0, 2)) {
                BlockPos pos = at(lair, stalk[0], stalk[1], stalk[2]);
                if (level.getBlockState(pos).is(TremorBlocks.LAIR_VEIN.get()))
                    level.setBlock(pos, TremorBlocks.LAIR_VEIN.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // Lays whatever is still waiting before the live state is forgotten.
            unwait(level, lair, live);
            forget(live);
            Tremor.LOGGER.info("Lair #{}: shut and spent", lair.id);
        }
    }

    public static Vec3 home(ServerPlayer player, ServerLevel level, Vec3 pos) {
        for (WorldLairData.Lair lair : WorldLairData.get(level).lairs()) {
            // Only for won, spent lairs, and only when the point is below the lair's base.
            int[] o = lair.spent && lair.won && pos.y < lair.y ? outlineNow(lair) : null;
            if (o != null && new AABB(lair.x + o[0], lair.y + o[1], lair.z + o[2],
                    lair.x + o[3] + 1, lair.y + o[4] + 1, lair.z + o[5] + 1).inflate(8).contains(pos)) {
                double[] at = beforeMouth(lair, shape(lair), 9);
                BlockPos column = BlockPos.containing(at[0], 0, at[1]);
                // Loads the chunk so the heightmap read next is real.
                level.getChunkAt(column);
                double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                Tremor.LOGGER.info(String.format(Locale.ROOT,
                                "Lair #%d: %s, taken in it, comes home at its mouth, %.1f %.1f %.1f: it is shut for good",
                        lair.id, player.getGameProfile().getName(), at[0], y, at[1]));
                return new Vec3(at[0], y, at[1]);
            }
        }
        return pos;
    }

    public static void trialOver(ServerPlayer player, boolean won) {
        WorldLairData data = trialData(player.server);
        LairClaims.Claim claim = data.claims.over(player.getUUID(), won);
        if (claim != null) data.setDirty();
        if (claim != null && won)
            Tremor.LOGGER.info(claim.carried()
                            ? "Lair #{}: {} won the trial it took them into: the node is theirs"
                            : "Lair #{}: {} won the trial it took them into, but did not carry its node: nothing owed",
                    claim.lair(), player.getGameProfile().getName());
    }

    private static void reward(MinecraftServer server) {
        WorldLairData data = trialData(server);
        // A node is handed over only to a player who is online, alive and outside the trial
        // dimensions. Otherwise it stays owed.
        boolean changed = data.claims.owed().removeIf(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null || !player.isAlive() || inTrial(player)) return false;
            player.getInventory().placeItemBackInInventory(NodeBlock.item(0));
            Tremor.LOGGER.info("World lairs: {} is home and has the node", player.getGameProfile().getName());
            return true;
        });
        changed |= data.claims.claims().entrySet().removeIf(e -> {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // Claims with no win are dropped once the player is back and in no trial run.
            if (player == null || inTrial(player) || TrialRuns.of(player) != null) return false;
            Tremor.LOGGER.info("Lair #{}: {} is home with no win of the trial it took them into: nothing owed",
                    e.getValue().lair(), player.getGameProfile().getName());
            return true;
        });
        if (changed) data.setDirty();
    }

    private static boolean inTrial(ServerPlayer player) {
        return Wasteland.is(player.level()) || Depth.is(player.level());
    }

    private static void cleanse(ServerLevel level) {
        for (var runtime : tremor.entity.TremorManager.runtimes(level)) {
            TremorEntity entity = runtime.entity();
            if (entity == null || entity.leaving() || entity.absorbed()) continue;
            tremor.core.math.Vec3 at = entity.crawler().position();
            boolean raid = raiding(level, at.x(), at.z())
                    || inLair(level, at.x(), at.y(), at.z());
            // Near a raiding lair, every tremor is sent down. Elsewhere only a calm, natural,
            // AI-driven tremor goes, and only where mayRise is false.
            if (!raid && (entity.frenzy() || entity.released() || !entity.aiEnabled()
                    || !entity.natural() || mayRise(level, at.x(), at.z()))) continue;
            entity.setLeaving(true);
            runtime.stop();
            Tremor.LOGGER.info(raid
                            ? "Tremor #{} is by a lair whose raid is on: it goes down under the ground"
                            : "Tremor #{} came into a lair or a place its raid cleansed: it sinks away",
                    entity.instance());
        }
        for (ServerPlayer player : level.players()) {
            // The Awakening is called off only near a raid or inside a lair, and logged only if
            // callOff reports it.
            if ((!raiding(level, player.getX(), player.getZ())
                    && !inLair(level, player.getX(), player.getY(), player.getZ()))
                    || !AwakeningManager.callOff(player,
                            "a lair's raid is on round them, or they are in one")) continue;
            Tremor.LOGGER.info("World lairs: the Awakening on {} is called off, a lair's raid is on round them",
                    player.getGameProfile().getName());
        }
    }

    static boolean raids(Live live) {
        return live.phase.ordinal() >= Phase.RAID.ordinal() && live.phase.ordinal() <= Phase.ESCAPE.ordinal();
    }

    static boolean inLair(ServerLevel level, double x, double y, double z) {
        for (var live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = lair(level, live.id);
            // level() gives Integer.MIN_VALUE for a point outside the lair's shape plus 8 blocks.
            // Unformed lairs never count.
            if (lair != null && lair.formed && level(lair, live.shape, x, y, z, 8.0) != Integer.MIN_VALUE) return true;
        }
        return false;
    }

    public static boolean raiding(ServerLevel level, double x, double z) {
        for (var live : LIVE.getOrDefault(level.dimension(), Map.of()).values()) {
            WorldLairData.Lair lair = raids(live) ? lair(level, live.id) : null;
            // RAID_CALM: within 48 blocks of a raiding lair's position, measured on x and z only.
            if (lair != null && about(lair, x, z, RAID_CALM)) return true;
        }
        return false;
    }

}
