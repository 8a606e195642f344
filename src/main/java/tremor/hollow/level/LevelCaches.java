package tremor.hollow.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

import tremor.block.RubbleCacheBlockEntity;
import tremor.block.TremorBlocks;
import tremor.entity.Belly;

/**
 * Laying the player's kept stacks into the level's rubble caches and releasing them when a
 * cache spills or the level is cleared. Which stacks sit where is kept in a {@link CacheLedger}.
 */
final class LevelCaches {

    /** How many kept entries one cache takes. */
    static final int STACKS = 3;

    private final CacheLedger<BlockPos, Belly.KeptItem> ledger = new CacheLedger<>();
    /**
     * Report lines only for caches that were actually filled. They are kept through clear().
     */
    private final List<String> laid = new ArrayList<>();
    /**
     * Counts spills of held caches only.
     */
    private int opened;

    /**
     * Place a rubble cache at each end, in order, filled with up to {@link #STACKS} of the
     * player's kept entries, until they run out.
     * @return the positions that were filled
     */
    List<BlockPos> lay(ServerLevel hollow, UUID player, List<Long> ends, List<Integer> steps) {
        // ends and steps are parallel lists. The step for a spot is looked up by its index in
        // spots, so both must share order and length.
        List<BlockPos> spots = ends.stream().map(BlockPos::of).toList();
        // Entries are claimed in the ledger before any block is placed, so a spot that gets no
        // container must be dropped again below.
        Map<BlockPos, List<Belly.KeptItem>> taken = ledger.lay(
                spots, Belly.forCache(hollow.getServer(), player), STACKS);
        List<BlockPos> changed = new ArrayList<>();
        for (Map.Entry<BlockPos, List<Belly.KeptItem>> cache : taken.entrySet()) {
            BlockPos at = cache.getKey();
            List<Belly.KeptItem> take = cache.getValue();
            // Flags 18: send to clients, skip neighbour shape updates.
            hollow.setBlock(at, TremorBlocks.RUBBLE_CACHE.get().defaultBlockState(), 18);
            if (hollow.getBlockEntity(at) instanceof RubbleCacheBlockEntity entity) {
                // hold is called only for spots that actually got a container.
                Belly.hold(take);
                entity.add(take.stream().map(Belly.KeptItem::stack).toList());
                changed.add(at);
                // Locale.ROOT keeps the numbers the same whatever the server locale.
                laid.add(String.format(Locale.ROOT, "%d %d %d (%d steps off the way, %s)",
                        at.getX(), at.getY(), at.getZ(), steps.get(spots.indexOf(at)),
                        String.join(", ", take.stream()
                                .map(k -> k.stack().getCount() + " "
                                        + BuiltInRegistries.ITEM.getKey(k.stack().getItem()).getPath()
                                        + (k.player() == null ? " of nobody" : "")).toList())));
            } else {
                // No container came out: drop the spot from the ledger.
                ledger.spilled(at);
            }
        }
        return changed;
    }

    /**
     * A cache at {@code pos} spilled: its entries leave the ledger and are forgotten from the
     * belly. False if no cache is held there.
     */
    boolean spilled(ServerLevel hollow, BlockPos pos) {
        // A second spill of the same spot returns false and does not count as opened again.
        if (!ledger.holds(pos)) return false;
        for (Belly.KeptItem entry : ledger.spilled(pos)) {
            Belly.forget(hollow.getServer(), entry);
        }
        opened++;
        return true;
    }

    /**
     * Empty every remaining cache and release all held entries back to the belly.
     */
    void clear(ServerLevel hollow) {
        // Caches are emptied before the entries are released, so no stack stays in a cache once
        // its entry is released.
        for (BlockPos at : ledger.spots()) {
            // Spots that no longer hold a cache block are skipped, but their entries are still
            // released.
            if (hollow.getBlockEntity(at) instanceof RubbleCacheBlockEntity entity) {
                entity.clearContent();
            }
        }
        Belly.release(ledger.clear());
    }

    boolean holds(BlockPos pos) {
        return ledger.holds(pos);
    }

    List<BlockPos> positions() {
        return ledger.spots();
    }

    /** A one-line report of the caches wanted, dug, laid and opened. */
    String describe(int wanted, int dug) {
        // Zero wanted reports nothing further, even if pockets were dug.
        if (wanted == 0) return "no caches";
        return String.format(Locale.ROOT, "caches: %d wanted, %d pockets dug, %d laid%s, %d opened",
                wanted, dug, laid.size(),
                laid.isEmpty() ? (dug > 0 ? " (nothing in the belly for this player)" : "") : ": "
                        + String.join("; ", laid),
                opened);
    }
}
