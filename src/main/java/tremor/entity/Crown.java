package tremor.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import tremor.config.TremorConfig;
import tremor.world.TremorTags;

/**
 * Shakes leaves out of a tree canopy the player stands on.
 *
 * {@link #shake} clears a whole natural crown around the player; {@link #funnel} clears a narrowing
 * column of leaves beneath the player; {@link #under} tells whether the player stands on leaves.
 * Leaves are not broken at once but scheduled and destroyed over the following ticks.
 */
public final class Crown {
    /** Base canopy radius around the player, in blocks. */
    static final int RADIUS = 6;

    /** Wobble of the canopy's outline, in blocks. */
    static final double LOBES = 1.5;

    /** Hard ceiling on one shake's leaves. */
    static final int MAX_LEAVES = 1500;

    /** Ticks over which one shaken crown drains. */
    static final int SHAKE_TICKS = 80;

    /** Ticks over which a funnel drains. */
    static final int FUNNEL_TICKS = 20;

    /** Funnel radius at the player's feet. */
    static final double FUNNEL_RADIUS = 2.5;

    /** Radius shrinks by this much per block down the column. */
    static final double FUNNEL_NARROWING = 0.3;

    /** The funnel never narrows past this radius. */
    static final double FUNNEL_MIN_RADIUS = 1.4;

    /** How many levels down the funnel reaches. */
    static final int MAX_DEPTH = 12;

    /** Random jitter on reach and ordering, in blocks. */
    static final double RAGGED = 0.9;

    private record Due(BlockPos pos, long at) {}

    private record Keyed(BlockPos pos, double key) {}

    /** Scheduled leaf breaks, bucketed per level. */
    private static final Map<ServerLevel, List<Due>> DUE = new WeakHashMap<>();

    private Crown() {}

    /** Is the player standing on leaves. */
    public static boolean under(Player player) {
        return player.level().getBlockState(player.getOnPos()).is(BlockTags.LEAVES);
    }

    /**
     * Clears the natural leaves connected to the block under the player within a lobed radius,
     * spread over {@link #SHAKE_TICKS}, outermost first. Falls back to {@link #funnel} when the
     * player isn't standing on natural leaves.
     */
    public static void shake(ServerLevel level, Player player) {
        var origin = player.getOnPos();
        if (!natural(level.getBlockState(origin))) {
            funnel(level, player);
            return;
        }

        var random = level.getRandom();
        // Random phases for the three- and five-fold lobes, so each shake cuts a differently
        // shaped outline.
        double w3 = random.nextDouble() * 2 * Math.PI;
        double w5 = random.nextDouble() * 2 * Math.PI;

        // Flood fill through connected natural leaves inside the lobed outline.
        List<BlockPos> crown = new ArrayList<>();
        // The origin goes into seen up front so that no neighbour can queue it a second time.
        var seen = new HashSet<>(List.of(origin));
        var queue = new ArrayDeque<>(List.of(origin));
        // Stops at MAX_LEAVES even if positions remain queued, so a huge canopy is only partly
        // cleared.
        while (!queue.isEmpty() && crown.size() < MAX_LEAVES) {
            var pos = queue.poll();
            var state = level.getBlockState(pos);
            int dx = pos.getX() - origin.getX();
            int dz = pos.getZ() - origin.getZ();
            double angle = Math.atan2(dz, dx);
            // Three- and five-lobed outline with random phase, plus per-block jitter.
            double reach = RADIUS + LOBES * (0.6 * Math.sin(3 * angle + w3) + 0.4 * Math.sin(5 * angle + w5))
                    + (random.nextDouble() * 2 - 1) * RAGGED;
            // A rejected block adds no neighbours, so the fill never crosses a gap or an edge. It
            // also stays in seen, so its jittered reach is never rolled again.
            if (!natural(state) || kept(level, pos, state) || Math.hypot(dx, dz) > reach) continue;
            crown.add(pos);
            // Visits all 26 neighbours, diagonals included, since leaves often touch only at
            // corners.
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    for (int x = -1; x <= 1; x++) {
                        var next = pos.offset(x, y, z);
                        if (seen.add(next)) queue.add(next);
                    }
        }
        // The origin is always within reach, because reach is at least 6 - 1.5 - 0.9 = 3.6. So
        // this is empty only when the origin itself is kept.
        if (crown.isEmpty()) return;

        // Horizontal centre of the crown, taken as the trunk position.
        double cx = 0, cz = 0;
        for (var pos : crown) {
            cx += pos.getX() + 0.5;
            cz += pos.getZ() + 0.5;
        }
        cx /= crown.size();
        cz /= crown.size();

        var leaves = new ArrayList<Keyed>(crown.size());
        for (var pos : crown) {
            double d = Math.hypot(pos.getX() + 0.5 - cx, pos.getZ() + 0.5 - cz);
            // Negative distance sorts the farthest leaves first, so the crown drains from the rim
            // inward. The ±1.8 jitter blurs the rings.
            leaves.add(new Keyed(pos, -d + (random.nextDouble() * 2 - 1) * RAGGED * 2));
        }
        schedule(level, leaves, SHAKE_TICKS);

        // The trunk sound plays at the crown's centroid at the origin's height.
        var trunk = BlockPos.containing(cx, origin.getY(), cz);
        level.playSound(null, trunk, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.5f, 0.5f);
        level.playSound(null, trunk, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 2.0f, 0.6f);
    }

    /**
     * Clears leaves in a narrowing column under and around the player, shed over
     * {@link #FUNNEL_TICKS} from the top down. Returns the positions it scheduled.
     */
    public static Set<BlockPos> funnel(ServerLevel level, Player player) {
        double px = player.getX(), pz = player.getZ();
        double half = player.getBbWidth() / 2f;
        int top = player.getOnPos().getY();
        // ceil(2.5 + 0.9) = 4, a 9×9 scan. It covers the largest funnel reach of 3.4.
        int r = (int) Math.ceil(FUNNEL_RADIUS + RAGGED);
        int cx = (int) Math.floor(px), cz = (int) Math.floor(pz);
        var random = level.getRandom();

        var keyed = new ArrayList<Keyed>();
        var columns = new HashSet<BlockPos>();
        for (int dy = 0; dy < MAX_DEPTH; dy++) {
            boolean any = false;
            for (int x = cx - r; x <= cx + r; x++)
                for (int z = cz - r; z <= cz + r; z++) {
                    var pos = new BlockPos(x, top - dy, z);
                    var state = level.getBlockState(pos);
                    // Unlike shake, this takes any leaves, persistent ones included.
                    if (!state.is(BlockTags.LEAVES) || kept(level, pos, state)) continue;

                    // True when the block's 1×1 column overlaps the player's footprint. Such
                    // blocks are taken regardless of reach, so the player always drops through.
                    boolean underFeet = x + 1 > px - half && x < px + half && z + 1 > pz - half && z < pz + half;
                    double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
                    // Shrinking radius with random jitter on its edge.
                    double reach = Math.max(FUNNEL_MIN_RADIUS, FUNNEL_RADIUS - dy * FUNNEL_NARROWING)
                            + (random.nextDouble() * 2 - 1) * RAGGED;
                    if (!underFeet && d > reach) continue;

                    // Depth dominates the key, so upper layers shed first. Within a layer, nearer
                    // blocks go earlier.
                    keyed.add(new Keyed(pos, dy + d * 0.5 + random.nextDouble() * 1.2));
                    columns.add(pos);
                    any = true;
                }
            // A layer with nothing to clear ends the funnel early, even before MAX_DEPTH.
            if (!any) break;
        }

        schedule(level, keyed, FUNNEL_TICKS);
        level.playSound(null, player.getOnPos(), SoundEvents.AZALEA_LEAVES_BREAK,
                SoundSource.BLOCKS, 2.0f, 0.5f);
        return columns;
    }

    private static void schedule(ServerLevel level, List<Keyed> leaves, int spreadTicks) {
        // Entry i lands on tick now + 1 + i·spread/total. With 40 leaves over 20 ticks, the first
        // falls on now + 1 and the last on now + 20. Nothing lands on the current tick. An empty
        // list adds nothing and never divides.
        leaves.sort(Comparator.comparingDouble(Keyed::key));
        long now = level.getGameTime();
        // Queues are keyed weakly by level, so a level that is no longer referenced elsewhere can
        // drop out together with its queue.
        var queue = DUE.computeIfAbsent(level, l -> new ArrayList<>());
        int total = leaves.size();
        for (int i = 0; i < total; i++) {
            queue.add(new Due(leaves.get(i).pos(), now + 1 + (long) i * spreadTicks / total));
        }
    }

    /**
     * Entries from separate calls are not merged in time order, so every entry is scanned each
     * tick. Only the due ones are removed.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var queue = DUE.get(level);
        if (queue == null || queue.isEmpty()) return;
        long now = level.getGameTime();
        var it = queue.iterator();
        while (it.hasNext()) {
            var leaf = it.next();
            if (leaf.at() > now) continue;
            it.remove();
            // Recheck: the block may have changed since it was scheduled.
            var state = level.getBlockState(leaf.pos());
            // The same position may be queued by overlapping shakes. Once broken, the later entry
            // finds no leaves here and is skipped.
            if (!state.is(BlockTags.LEAVES) || kept(level, leaf.pos(), state)) continue;
            level.destroyBlock(leaf.pos(), true);
        }
    }

    /** Natural leaves only: persistent (player-placed) ones are left alone. */
    private static boolean natural(BlockState state) {
        return state.is(BlockTags.LEAVES)
                && (!state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT));
    }

    /**
     * Blocks that must not be broken: block entities, protected or unbreakable blocks, anything
     * outside the world border, and anything inside spawn protection.
     */
    private static boolean kept(Level level, BlockPos pos, BlockState state) {
        if (state.hasBlockEntity()
                || state.is(TremorTags.PROTECTED)
                || state.getDestroySpeed(level, pos) < 0
                || !level.getWorldBorder().isWithinBounds(pos)) return true;
        int protect = TremorConfig.spawnProtection(level);
        var spawn = level.getSharedSpawnPos();
        // Spawn protection is a square around the world spawn, checked by the larger of the x and
        // z distances. With 16, any block within ±16 on both axes is kept. Zero or less turns it
        // off.
        return protect > 0
                && Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ())) <= protect;
    }
}
